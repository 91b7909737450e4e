/**
 * Keeps the global state and per-tick physics for a bowling scene whose objects live in SpritePool
 * slots. Field 0 of a slot holds its category, field 1 its kind, and field 11 ties category-1
 * slots to a challenge lane. The factory methods allocate slots and write their fields, scaling
 * integer inputs through MathUtil.intToFixed and then dividing by 100 or 1000. launch turns the
 * aim and charge state into ball velocity and sets rollInProgress. resolveCollisions then moves,
 * damps and collides the slots each tick, and once the ball stops it records the roll in
 * BowlingGame and sets the SceneRenderer messages. reset restores the static fields.
 */
public final class Objects {

    /**
     * Elements 0 and 2 place the second strip in laneSegments. resolveCollisions writes the same
     * 14745 as a literal for the lane's right edge relative to laneOrigin.
     */
    public static int[] laneBounds = new int[]{0, 0, 14745, 147456};

    /**
     * Each row is read only at [0] (x start relative to laneOrigin) and [2] (width). That gives
     * two 2457-wide strips at the lane edges: 0 to 2457, and 0 + 14745 - 2457 = 12288 to 14745.
     */
    private static int[][] laneSegments = new int[][]{
        {0, 0, 2457, 147456},
        {laneBounds[0] + laneBounds[2] - 2457, 0, 2457, 147456}
    };

    public static boolean rollInProgress;
    /**
     * Counts the slots given a heading by pair contacts during a roll. It is clamped to 10 when
     * the roll ends, passed to BowlingGame, and then zeroed.
     */
    private static int pinCount;
    public static int aimAngle;
    public static int aimRadius;
    /**
     * Camera depth. setPosition sets it directly, and updateCamera eases it toward
     * SceneRenderer.focusPoint[2].
     */
    private static int zLevel;
    public static boolean active;
    public static int chargeTime;
    public static int chargeMeter;
    public static boolean chargeFalling;
    public static int tilt;
    public static boolean tiltFalling;
    /**
     * Scratch vectors for the pair-collision code, allocated in the static block. impulseA and
     * impulseB may be replaced by the arrays that projectVector returns.
     */
    private static int[] normalVec;
    private static int[] impulseA;
    private static int[] impulseB;
    private static int[] tmpNormal;
    private static int[] tmpDelta;
    private static int[] offsetVec;
    /**
     * When false, the pair pass skips every pair that involves a kind-2 slot. The pass resolves
     * those pairs only while this is true, and it is cleared again at roll end.
     */
    public static boolean fullCollision;
    public static int tiltSpeed;
    public static int steerStep;
    /**
     * Counts contacts in which a kind-5 slot still carried flag 4. Those contacts clear the flag,
     * so the same slot is counted again only after something wakes it.
     */
    public static int missCount;

    /**
     * Restores only the static fields to their start values (zLevel 573, aimRadius 1638). Slots in
     * SpritePool are left as they are.
     */
    public static void reset() {
        active = false;
        rollInProgress = false;
        zLevel = 573;
        aimAngle = 0;
        aimRadius = 1638;
        chargeTime = 0;
        chargeMeter = 0;
        chargeFalling = false;
        tilt = 0;
        tiltFalling = false;
        fullCollision = false;
        pinCount = 0;
        missCount = 0;
    }

    /**
     * Allocates a category-1 slot whose kind is the type argument. Mass and friction are given in
     * thousandths and radius, x and y in hundredths, so they are divided after intToFixed. Field
     * 10 (height, raised later by resolveCollisions) starts at 0. Field 11 is the lane group that
     * resolveCollisions compares with BowlingGame.challengeIndex.
     */
    public static int createBall(int reserved, int type, int x, int y,
                                 int mass, int radius, int friction, int group) {
        int idx = SpritePool.allocate(1, type);
        SpritePool.setField(idx, 2, MathUtil.intToFixed(mass) / 1000);
        SpritePool.setField(idx, 3, MathUtil.intToFixed(radius) / 100);
        SpritePool.setField(idx, 5, MathUtil.intToFixed(friction) / 1000);
        int[] pos = SpritePool.getPosition(idx);
        pos[0] = MathUtil.intToFixed(x) / 100;
        pos[1] = MathUtil.intToFixed(y) / 100;
        SpritePool.setField(idx, 10, 0);
        SpritePool.setField(idx, 11, group);
        // For kind 2, flags 1 and 2 are cleared, so the slot starts outside the fallen state and
        // takes part in pair collisions and isLaneClear.
        if (type == 2) {
            SpritePool.clearFlag(idx, 1);
            SpritePool.clearFlag(idx, 2);
        }
        // Flag 4 marks a slot as moving. resolveCollisions integrates only flagged slots, so a new
        // ball or pin is processed on the next tick.
        SpritePool.addFlag(idx, 4);
        return idx;
    }

    /**
     * Camera slot (category 3). Field 2 is the per-tick velocity damping factor that updateCamera
     * multiplies in, set to 750 thousandths.
     */
    public static int createCamera(int unusedA, int unusedB, int x, int y) {
        int idx = SpritePool.allocate(3, 0);
        SpritePool.setField(idx, 2, MathUtil.intToFixed(750) / 1000);
        int[] pos = SpritePool.getPosition(idx);
        pos[0] = MathUtil.intToFixed(x) / 100;
        pos[1] = MathUtil.intToFixed(y) / 100;
        return idx;
    }

    /**
     * An effect is a trail sprite at depth 0.
     */
    public static int createEffect(int x, int y, int imageId) {
        return createTrail(x, y, imageId, 0);
    }

    /**
     * Category 2 kind 1 sprite. The image's width and height are cached in fields 3 and 4, and
     * field 5 holds the scaled depth.
     */
    public static int createTrail(int x, int y, int imageId, int z) {
        int idx = SpritePool.allocate(2, 1);
        SpritePool.setField(idx, 2, imageId);
        SpritePool.setField(idx, 3, GraphicsContext.getImageWidth(imageId));
        SpritePool.setField(idx, 4, GraphicsContext.getImageHeight(imageId));
        SpritePool.setField(idx, 5, MathUtil.intToFixed(z) / 100);
        int[] pos = SpritePool.getPosition(idx);
        pos[0] = MathUtil.intToFixed(x) / 100;
        pos[1] = MathUtil.intToFixed(y) / 100;
        return idx;
    }

    /**
     * Same layout as createTrail with kind 2, plus field 6 holding the scaled length.
     */
    public static int createFlash(int x, int y, int imageId, int z, int length) {
        int idx = SpritePool.allocate(2, 2);
        SpritePool.setField(idx, 2, imageId);
        SpritePool.setField(idx, 3, GraphicsContext.getImageWidth(imageId));
        SpritePool.setField(idx, 4, GraphicsContext.getImageHeight(imageId));
        SpritePool.setField(idx, 5, MathUtil.intToFixed(z) / 100);
        SpritePool.setField(idx, 6, MathUtil.intToFixed(length) / 100);
        int[] pos = SpritePool.getPosition(idx);
        pos[0] = MathUtil.intToFixed(x) / 100;
        pos[1] = MathUtil.intToFixed(y) / 100;
        return idx;
    }

    /**
     * Kind 3 sprite. Field 7 is a timer starting at 600, which the last loop of resolveCollisions
     * lowers at random and wraps back to 600.
     */
    public static int createBurst(int x, int y, int imageId, int unusedC) {
        int idx = SpritePool.allocate(2, 3);
        SpritePool.setField(idx, 2, imageId);
        SpritePool.setField(idx, 3, GraphicsContext.getImageWidth(imageId));
        SpritePool.setField(idx, 4, GraphicsContext.getImageHeight(imageId));
        SpritePool.setField(idx, 5, MathUtil.intToFixed(0) / 100);
        SpritePool.setField(idx, 7, 600);
        int[] pos = SpritePool.getPosition(idx);
        pos[0] = MathUtil.intToFixed(x) / 100;
        pos[1] = MathUtil.intToFixed(y) / 100;
        return idx;
    }

    /**
     * Kind 4 sprite built entirely from constants: image id 314, a fixed position and depth, and
     * the same 600 timer in field 7 that resolveCollisions cycles. Field 8 is set to 3.
     */
    public static int createSpark(int unusedA, int unusedB, int unusedC,
                                  int unusedD, int unusedE) {
        int idx = SpritePool.allocate(2, 4);
        SpritePool.setField(idx, 2, 314);
        SpritePool.setField(idx, 3, GraphicsContext.getImageWidth(314));
        SpritePool.setField(idx, 4, GraphicsContext.getImageHeight(314));
        SpritePool.setField(idx, 5, MathUtil.intToFixed(-200) / 100);
        SpritePool.setField(idx, 7, 600);
        SpritePool.setField(idx, 8, 3);
        int[] pos = SpritePool.getPosition(idx);
        pos[0] = MathUtil.intToFixed(90) / 100;
        pos[1] = MathUtil.intToFixed(-199) / 100;
        return idx;
    }

    /**
     * Category 6 slot. Edge and width are scaled by 100, while the two colors are stored raw in
     * fields 4 and 5.
     */
    public static int createGradient(int fromY, int toY, int edge, int width,
                                     int colorA, int colorB) {
        int idx = SpritePool.allocate(6, 1);
        SpritePool.setField(idx, 2, MathUtil.intToFixed(edge) / 100);
        SpritePool.setField(idx, 3, MathUtil.intToFixed(width) / 100);
        SpritePool.setField(idx, 4, colorA);
        SpritePool.setField(idx, 5, colorB);
        int[] pos = SpritePool.getPosition(idx);
        // Integer.MIN_VALUE is passed through unscaled, so that sentinel keeps its exact value in
        // pos[0].
        pos[0] = fromY == Integer.MIN_VALUE
                ? Integer.MIN_VALUE
                : MathUtil.intToFixed(fromY) / 100;
        pos[1] = MathUtil.intToFixed(toY) / 100;
        return idx;
    }

    /**
     * A gradient with zero edge and zero width.
     */
    public static int createBackdrop(int fromY, int toY, int colorA, int colorB) {
        return createGradient(fromY, toY, 0, 0, colorA, colorB);
    }

    /**
     * Category 8 particle. Field 5 is the scaled height, and resolveCollisions adds field 6
     * (fallSpeed) to it every tick. Frames, delay, rise and loop go raw into fields 10, 8, 11 and
     * 12. Field 7 is set to 100.
     */
    public static int createParticle(int kind, int x, int y, int unusedA,
                                     int height, int fallSpeed, int imageId,
                                     int frames, int delay, int rise, int loop) {
        int idx = SpritePool.allocate(8, kind);
        SpritePool.setField(idx, 2, imageId);
        SpritePool.setField(idx, 3, GraphicsContext.getImageWidth(imageId));
        SpritePool.setField(idx, 4, GraphicsContext.getImageHeight(imageId));
        SpritePool.setField(idx, 5, MathUtil.intToFixed(height) / 100);
        SpritePool.setField(idx, 6, fallSpeed);
        SpritePool.setField(idx, 7, 100);
        SpritePool.setField(idx, 8, delay);
        SpritePool.setField(idx, 10, frames);
        SpritePool.setField(idx, 11, rise);
        SpritePool.setField(idx, 12, loop);
        int[] pos = SpritePool.getPosition(idx);
        pos[0] = MathUtil.intToFixed(x) / 100;
        pos[1] = MathUtil.intToFixed(y) / 100;
        // Velocity starts at zero, so the particle stays in place until other code sets its
        // velocity.
        int[] vel = SpritePool.getVelocity(idx);
        vel[0] = MathUtil.intToFixed(0);
        vel[1] = MathUtil.intToFixed(0);
        return idx;
    }

    /**
     * Category 9 slot with flag 4. Only x comes from the arguments; the y position and field 2 are
     * constants.
     */
    public static int createLabelAnchor(int x, int y, int z) {
        int idx = SpritePool.allocate(9, 0);
        int[] pos = SpritePool.getPosition(idx);
        pos[0] = MathUtil.intToFixed(x) / 100;
        pos[1] = MathUtil.intToFixed(-800) / 100;
        SpritePool.setField(idx, 2, MathUtil.intToFixed(-340) / 100);
        SpritePool.addFlag(idx, 4);
        return idx;
    }

    /**
     * Copies x and y into the camera slot and zeroes its velocity, so updateCamera restarts from
     * rest. The array needs at least three elements, because element 2 becomes zLevel.
     */
    public static void setPosition(int[] position) {
        EngineCore.arraycopy(position, 0,
                SpritePool.getPosition(GameFlow.cameraIndex), 0, 2);
        EngineCore.clearInts(SpritePool.getVelocity(GameFlow.cameraIndex), 0, 2, 0);
        zLevel = position[2];
    }

    public static int getZLevel() {
        return zLevel;
    }

    /**
     * Position is advanced by the previous velocity first. Velocity then gains fixedMultiply(139,
     * offset) toward the focus point, a spring, and is finally scaled by the camera's damping
     * field. For example, a focus 1000 units ahead adds fixedMultiply(139, 1000) to that axis.
     */
    public static void updateCamera() {
        int[] pos = SpritePool.getPosition(GameFlow.cameraIndex);
        int[] vel = SpritePool.getVelocity(GameFlow.cameraIndex);
        pos[0] += vel[0];
        pos[1] += vel[1];
        // A focus point at (0, 0) counts as "no target". In that case velocity only decays and
        // zLevel is not eased.
        if (SceneRenderer.focusPoint[0] != 0 || SceneRenderer.focusPoint[1] != 0) {
            vel[0] += MathUtil.fixedMultiply(139,
                    SceneRenderer.focusPoint[0] - pos[0]);
            vel[1] += MathUtil.fixedMultiply(139,
                    SceneRenderer.focusPoint[1] - pos[1]);
            zLevel += MathUtil.fixedMultiply(819,
                    SceneRenderer.focusPoint[2] - zLevel);
        }
        vel[0] = MathUtil.fixedMultiply(SpritePool.getField(GameFlow.cameraIndex, 2), vel[0]);
        vel[1] = MathUtil.fixedMultiply(SpritePool.getField(GameFlow.cameraIndex, 2), vel[1]);
    }

    /**
     * Runs one simulation tick in five passes: per-slot motion, the edge strips in modes 0 and 1,
     * pairwise contacts, the category-2 timers, and the roll-end check that scores the roll.
     */
    public static void resolveCollisions(int phase, boolean pairs, boolean unusedFlag) {
        // Each challenge's lane sits 32768 units further along x. Challenge 2 starts at 65536, and
        // its lane spans laneOrigin to laneOrigin + 14745.
        int laneOrigin = BowlingGame.challengeIndex << 15;
        for (int i = 0; i < SpritePool.slotCount; i++) {
            int type = SpritePool.getField(i, 0);
            // In phases 8 through 11 the first pass moves only the ball slot and categories 7 and
            // 8; every other slot keeps its state for that tick.
            if (phase >= 8 && phase <= 11 && i != GameFlow.ballIndex && type != 8 && type != 7) {
                continue;
            }
            int kind = SpritePool.getField(i, 1);
            // Only category-1 kinds 1 and 2 in the current lane group are integrated, and only
            // while flag 4 is set.
            if (type == 1 && (kind == 1 || kind == 2)
                    && BowlingGame.challengeIndex == SpritePool.getField(i, 11)) {
                if (SpritePool.hasFlag(i, 4)) {
                    int[] pos = SpritePool.getPosition(i);
                    int[] vel = SpritePool.getVelocity(i);
                    // At most one axis is snapped to zero per tick when its speed is below 24. For
                    // kind 1 the x axis is snapped only once pos[1] is negative.
                    if (MathUtil.abs(vel[0]) < 24 && (kind != 1 || pos[1] < 0)) {
                        vel[0] = 0;
                    } else if (MathUtil.abs(vel[1]) < 24) {
                        vel[1] = 0;
                    }
                    // The crossing from y ≥ 0 to y < 0 is tested before the position moves, so
                    // SceneRenderer.startFlash fires on the single tick of the crossing.
                    if (BowlingGame.mode == 0 && pos[1] >= 0 && pos[1] + vel[1] < 0) {
                        SceneRenderer.startFlash();
                    }
                    pos[0] += vel[0];
                    pos[1] += vel[1];
                    int fallAngle;
                    int spinStep;
                    // rotate the offset vector while spin remains, decaying the spin each step
                    if ((fallAngle = SpritePool.getField(i, 6)) <= 12867
                            && (spinStep = SpritePool.getField(i, 9)) != 0) {
                        int ox = SpritePool.getField(i, 7);
                        int oy = SpritePool.getField(i, 8);
                        offsetVec[0] = ox;
                        offsetVec[1] = oy;
                        MathUtil.rotateVector(offsetVec, spinStep);
                        MathUtil.normalizeVector(offsetVec);
                        SpritePool.setField(i, 7, offsetVec[0]);
                        SpritePool.setField(i, 8, offsetVec[1]);
                        SpritePool.setField(i, 9,
                                MathUtil.fixedMultiply(7864, spinStep));
                    }
                    int z;
                    // While flag 1 is set, field 6 rises by 514 per tick and stops at 12867. For
                    // example, 12500 becomes 13014, which is clamped to 12867. Once it reaches
                    // 12867, the spin branch above stops as well.
                    if (fallAngle >= 0 && fallAngle <= 12867 && SpritePool.hasFlag(i, 1)) {
                        z = 0;
                        fallAngle += 514;
                        if (fallAngle > 12867) {
                            fallAngle = 12867;
                        }
                        SpritePool.setField(i, 6, fallAngle);
                    }
                    // Field 10 grows each tick under a mode-dependent rule. In mode 2, a kind-1
                    // slot outside the lane's x range gains 245. Otherwise, past y = 0, the gain
                    // is 81 in mode 0 outside challenge 7 (which also zeroes the spin), 327 in
                    // mode 1, and 245 in mode 2.
                    if (kind == 1
                            && (pos[0] < laneOrigin
                            || pos[0] > laneOrigin + 14745)
                            && BowlingGame.mode == 2) {
                        z = SpritePool.getField(i, 10);
                        z += 245;
                        SpritePool.setField(i, 10, z);
                    } else if (pos[1] < 0) {
                        if (BowlingGame.mode == 0
                                && BowlingGame.challenge != 7) {
                            z = SpritePool.getField(i, 10);
                            z += 81;
                            SpritePool.setField(i, 10, z);
                            SpritePool.setField(i, 9, 0);
                        } else if (BowlingGame.mode == 1) {
                            z = SpritePool.getField(i, 10);
                            z += 327;
                            SpritePool.setField(i, 10, z);
                        } else if (BowlingGame.mode == 2) {
                            z = SpritePool.getField(i, 10);
                            z += 245;
                            SpritePool.setField(i, 10, z);
                        }
                    }
                    // During phases 11 and 12 of a roll, challenges 7 and 10 nudge the ball's x
                    // velocity at random when randomInt(10) < 3. The nudge is (randomInt(10) - 5)
                    // shifted left by 2 or by 3; a draw of 7 adds 8 or 16.
                    if (kind == 1
                            && (phase == 11 || phase == 12)
                            && rollInProgress) {
                        if (BowlingGame.challenge == 7 && rollInProgress) {
                            if (EngineCore.randomInt(10) < 3) {
                                vel[0] = vel[0] + ((EngineCore.randomInt(10) - 5)
                                        << 2);
                            }
                        } else if (BowlingGame.challenge == 10
                                && EngineCore.randomInt(10) < 3) {
                            vel[0] = vel[0] + ((EngineCore.randomInt(10) - 5)
                                    << 3);
                        }
                    }
                    // Past y = 0, modes 0 and 2 add extra damping. A slot beyond -16384 in y, or
                    // outside the lane's x range, is stopped outright.
                    if (pos[1] < 0) {
                        if (BowlingGame.mode == 0) {
                            vel[0] = MathUtil.fixedMultiply(7536, vel[0]);
                            vel[1] = MathUtil.fixedMultiply(7536, vel[1]);
                        } else if (BowlingGame.mode == 2) {
                            vel[0] = MathUtil.fixedMultiply(8028, vel[0]);
                            vel[1] = MathUtil.fixedMultiply(8028, vel[1]);
                        }
                        if (pos[1] < -16384
                                || pos[0] < laneOrigin
                                || pos[0] > laneOrigin + 14745) {
                            vel[0] = 0;
                            vel[1] = 0;
                        }
                    }
                    // Field 5 is the per-slot friction set by createBall. When both axes fall
                    // below 24, flag 4 is cleared, so the slot leaves the moving set until a
                    // contact sets the flag again.
                    int friction = SpritePool.getField(i, 5);
                    vel[0] = MathUtil.fixedMultiply(friction, vel[0]);
                    vel[1] = MathUtil.fixedMultiply(friction, vel[1]);
                    if (MathUtil.abs(vel[0]) < 24
                            && MathUtil.abs(vel[1]) < 24) {
                        SpritePool.clearFlag(i, 4);
                        vel[0] = 0;
                        vel[1] = 0;
                    }
                }
            } else if (type == 7 && SpritePool.getField(i, 8) == 0) {
                // Label spring for category 7 with field 8 at 0. Velocity gains 3276 times the
                // distance to the target in fields 5 and 6. Position moves by fixedToInt of that
                // velocity, so velocity is kept at a larger scale than position. Field 7 (950
                // thousandths from createLabel) then damps the velocity.
                int targetX = SpritePool.getField(i, 5);
                int targetY = SpritePool.getField(i, 6);
                int stiffness = SpritePool.getField(i, 7);
                int[] pos = SpritePool.getPosition(i);
                int[] vel = SpritePool.getVelocity(i);
                vel[0] += 3276 * (targetX - pos[0]);
                vel[1] += 3276 * (targetY - pos[1]);
                pos[0] += MathUtil.fixedToInt(vel[0]);
                pos[1] += MathUtil.fixedToInt(vel[1]);
                vel[0] = MathUtil.fixedMultiply(stiffness, vel[0]);
                vel[1] = MathUtil.fixedMultiply(stiffness, vel[1]);
            } else if (type == 8) {
                int life = SpritePool.getField(i, 9);
                life += 20;
                SpritePool.setField(i, 9, life);
                int[] vel = SpritePool.getVelocity(i);
                int[] pos = SpritePool.getPosition(i);
                pos[0] += MathUtil.fixedToInt(vel[0]);
                pos[1] += MathUtil.fixedToInt(vel[1]);
                int height = SpritePool.getField(i, 5);
                height += SpritePool.getField(i, 6);
                SpritePool.setField(i, 5, height);
                if (kind == 2 && MathUtil.abs(height) < 1638) {
                    SpritePool.free(i);
                }
            }
        }
        // In modes 0 and 1, any kind-1 or kind-2 slot of the lane whose x lies strictly inside an
        // edge strip is slowed, whether or not it is flagged as moving. Mode 0 scales x velocity
        // by 4915 and y by 7782; mode 1 scales only x.
        if (BowlingGame.mode == 0 || BowlingGame.mode == 1) {
            for (int i = 0; i < SpritePool.slotCount; i++) {
                int idx = SpritePool.getField(i, 11);
                if (BowlingGame.challengeIndex != idx) {
                    continue;
                }
                int[] pos = SpritePool.getPosition(i);
                int[] vel = SpritePool.getVelocity(i);
                int kind = SpritePool.getField(i, 1);
                if (SpritePool.getField(i, 0) != 1
                        || (kind != 1 && kind != 2)) {
                    continue;
                }
                for (int s = 0; s < 2; s++) {
                    int slop = 0;
                    if (pos[0] > laneOrigin + laneSegments[s][0]
                            && pos[0] < laneOrigin + laneSegments[s][0]
                            + laneSegments[s][2]) {
                        slop = 0 / laneSegments[s][2];
                        vel[0] = vel[0] - slop;
                        if (BowlingGame.mode == 0) {
                            vel[0] = MathUtil.fixedMultiply(4915, vel[0]);
                            vel[1] = MathUtil.fixedMultiply(7782, vel[1]);
                        } else if (BowlingGame.mode == 1) {
                            vel[0] = MathUtil.fixedMultiply(4915, vel[0]);
                        }
                    }
                }
            }
        }
        // Pairwise pass over category-1 slots in the current lane group that lack flag 2. Each
        // unordered pair is visited once, because j starts at i + 1.
        if (pairs) {
            boolean allowPairs = fullCollision;
            for (int i = 0; i < SpritePool.slotCount; i++) {
                if (SpritePool.getField(i, 0) != 1
                        || SpritePool.hasFlag(i, 2)
                        || BowlingGame.challengeIndex != SpritePool.getField(i, 11)) {
                    continue;
                }
                int kindA = SpritePool.getField(i, 1);
                if (allowPairs || kindA != 2) {
                    int[] posA = SpritePool.getPosition(i);
                    int[] velA = SpritePool.getVelocity(i);
                    for (int j = i + 1; j < SpritePool.slotCount; j++) {
                        if (SpritePool.getField(j, 0) != 1
                                || SpritePool.hasFlag(j, 2)
                                || BowlingGame.challengeIndex
                                != SpritePool.getField(j, 11)) {
                            continue;
                        }
                        int kindB = SpritePool.getField(j, 1);
                        if (!allowPairs && kindB == 2) {
                            continue;
                        }
                        int[] posB = SpritePool.getPosition(j);
                        int[] velB = SpritePool.getVelocity(j);
                        int offAx = SpritePool.getField(i, 7);
                        int offAy = SpritePool.getField(i, 8);
                        int radA = SpritePool.getField(i, 3);
                        int offBx = SpritePool.getField(j, 7);
                        int offBy = SpritePool.getField(j, 8);
                        int radB = SpritePool.getField(j, 3);
                        // The contact test shifts each center along its offset vector (fields 7
                        // and 8) by fallOffset, and grows each radius by the same amount. A slot
                        // that is tipping over therefore reaches further, up to twice its radius
                        // at 12867.
                        int fallOffsetA = fallOffset(i);
                        int fallOffsetB = fallOffset(j);
                        int dist = ScoreBoard.distanceSquared(
                                posA[0] + MathUtil.fixedMultiply(fallOffsetA, offAx),
                                posA[1] + MathUtil.fixedMultiply(fallOffsetA, offAy),
                                posB[0] + MathUtil.fixedMultiply(fallOffsetB, offBx),
                                posB[1] + MathUtil.fixedMultiply(fallOffsetB, offBy));
                        int combined = radA + fallOffsetA + radB + fallOffsetB;
                        // Contact means the squared center distance is below the square of the
                        // combined reach, and at least one of the two slots is moving. Two resting
                        // slots never interact.
                        if (dist < MathUtil.fixedMultiply(combined, combined)
                                && (SpritePool.hasFlag(i, 4)
                                || SpritePool.hasFlag(j, 4))) {
                            // A contact wakes both slots, except that kind 5 never gets flag 4
                            // here.
                            if (kindA != 5) {
                                SpritePool.addFlag(i, 4);
                            }
                            if (kindB != 5) {
                                SpritePool.addFlag(j, 4);
                            }
                            // Kind 3 does not bounce anything. It scales the other slot's velocity
                            // by 7946, or by 7208 when the squared distance is under half the
                            // threshold. Two kind-3 slots leave each other unchanged.
                            if (kindA == 3 || kindB == 3) {
                                int decay = 7946;
                                if (dist < MathUtil.fixedMultiply(combined, combined) >> 1) {
                                    decay = 7208;
                                }
                                if (kindA == 3 && kindB != 3) {
                                    velB[0] = MathUtil.fixedMultiply(decay, velB[0]);
                                    velB[1] = MathUtil.fixedMultiply(decay, velB[1]);
                                } else if (kindA != 3 && kindB == 3) {
                                    velA[0] = MathUtil.fixedMultiply(decay, velA[0]);
                                    velA[1] = MathUtil.fixedMultiply(decay, velA[1]);
                                }
                                continue;
                            }
                            // A kind-4 contact raises the other slot's field 10 by 245, scales its
                            // x velocity by 7454 and multiplies its y velocity by 0. No impulse is
                            // exchanged.
                            if (kindA == 4 || kindB == 4) {
                                if (kindA == 4 && kindB != 4) {
                                    SpritePool.setField(j, 10,
                                            SpritePool.getField(j, 10) + 245);
                                    velB[0] = MathUtil.fixedMultiply(7454, velB[0]);
                                    velB[1] = MathUtil.fixedMultiply(0, velB[1]);
                                } else if (kindA != 4 && kindB == 4) {
                                    SpritePool.setField(i, 10,
                                            SpritePool.getField(i, 10) + 245);
                                    velA[0] = MathUtil.fixedMultiply(7454, velA[0]);
                                    velA[1] = MathUtil.fixedMultiply(0, velA[1]);
                                }
                                continue;
                            }
                            // A kind-5 slot counts a miss only if it was moving, and then it is
                            // stopped. The other slot is left untouched.
                            if (kindA == 5 || kindB == 5) {
                                if (kindA == 5) {
                                    if (SpritePool.hasFlag(i, 4)) {
                                        missCount++;
                                    }
                                    SpritePool.clearFlag(i, 4);
                                } else {
                                    if (SpritePool.hasFlag(j, 4)) {
                                        missCount++;
                                    }
                                    SpritePool.clearFlag(j, 4);
                                }
                                continue;
                            }
                            // The normal is the unnormalized center difference from A to B. A
                            // negative dot product with the relative velocity means the slots are
                            // separating, and that pair is skipped.
                            int dx = posB[0] - posA[0];
                            int dy = posB[1] - posA[1];
                            normalVec[0] = dx;
                            normalVec[1] = dy;
                            int along = MathUtil.dotProduct(
                                    MathUtil.subtractVectors(velA, velB), normalVec);
                            if (along < 0) {
                                continue;
                            }
                            // From here on, radA and radB hold field 6 (the fall angle), not
                            // radii. The checks below read them in that sense.
                            radA = SpritePool.getField(i, 6);
                            radB = SpritePool.getField(j, 6);
                            if (along == 0 && radA >= 12867 && radB >= 12867) {
                                continue;
                            }
                            // Velocity components along the normal. A zero velocity gets a zero
                            // projection without calling projectVector.
                            if (velA[0] != 0 || velA[1] != 0) {
                                impulseA = MathUtil.projectVector(velA, normalVec);
                            } else {
                                impulseA[0] = impulseA[1] = 0;
                            }
                            if (velB[0] != 0 || velB[1] != 0) {
                                impulseB = MathUtil.projectVector(velB, normalVec);
                            } else {
                                impulseB[0] = impulseB[1] = 0;
                            }
                            // Mass-weighted exchange along the normal. Each slot receives the
                            // difference of normal components times 2·m_other/(mA+mB), then scaled
                            // by 4096. With equal masses the factor is fixedDivide(m, 2m) << 1, so
                            // each slot takes the other's normal component.
                            int massA = SpritePool.getField(i, 2);
                            int massB = SpritePool.getField(j, 2);
                            int[] deltaA = MathUtil.scaleVector(
                                    MathUtil.scaleVector(
                                            MathUtil.subtractVectors(impulseB, impulseA),
                                            MathUtil.fixedDivide(massB, massA + massB) << 1),
                                    4096);
                            int[] deltaB = MathUtil.scaleVector(
                                    MathUtil.scaleVector(
                                            MathUtil.subtractVectors(impulseA, impulseB),
                                            MathUtil.fixedDivide(massA, massA + massB) << 1),
                                    4096);
                            // tmpNormal is the same array as normalVec, so rotate90 turns
                            // normalVec itself. The spin is the length of the tangential relative
                            // velocity, given the sign of its x component.
                            tmpNormal = normalVec;
                            MathUtil.rotate90(tmpNormal);
                            int spin = MathUtil.vectorLength(
                                    tmpDelta = MathUtil.subtractVectors(
                                            MathUtil.projectVector(velA, tmpNormal),
                                            MathUtil.projectVector(velB, tmpNormal)));
                            if (tmpDelta[0] < 0) {
                                spin = -spin;
                            }
                            // Each velocity component is clamped on its own to ±speedCap(81920),
                            // so a diagonal speed can exceed the cap.
                            int cap = GameFlow.speedCap(81920);
                            MathUtil.addVector(velA, deltaA);
                            MathUtil.addVector(velB, deltaB);
                            if (velA[0] > cap) {
                                velA[0] = cap;
                            } else if (velA[0] < -cap) {
                                velA[0] = -cap;
                            }
                            if (velA[1] > cap) {
                                velA[1] = cap;
                            } else if (velA[1] < -cap) {
                                velA[1] = -cap;
                            }
                            if (velB[0] > cap) {
                                velB[0] = cap;
                            } else if (velB[0] < -cap) {
                                velB[0] = -cap;
                            }
                            if (velB[1] > cap) {
                                velB[1] = cap;
                            } else if (velB[1] < -cap) {
                                velB[1] = -cap;
                            }
                            // The >> operator binds looser than +, so each coordinate is the
                            // average of the two centers. This unshifted midpoint is where the hit
                            // particle spawns.
                            int midX = posA[0] + posB[0] >> 1;
                            int midY = posA[1] + posB[1] >> 1;
                            // Slot 0 is exempt. Any other slot not yet in flag 1 gets a heading
                            // when it is moving at 98 or more, or when its partner has not fully
                            // fallen. That bumps pinCount and spawns a kind-1 particle.
                            // Coordinates are multiplied by 100 before fixedToInt, the inverse of
                            // the /100 scaling in the factories.
                            if (i != 0) {
                                int speed = MathUtil.vectorLength(velA);
                                if ((speed >= 98 || radB < 12867)
                                        && !SpritePool.hasFlag(i, 1)) {
                                    int z = SpritePool.getField(i, 10);
                                    SpritePool.setHeading(i, velA, spin);
                                    pinCount++;
                                    createParticle(1, MathUtil.fixedToInt(midX * 100),
                                            MathUtil.fixedToInt(midY * 100), 0,
                                            MathUtil.fixedToInt(z * 100), 0, 23, 3,
                                            EngineCore.randomInt(100),
                                            EngineCore.randomInt(10), 0);
                                } else if (speed < 98
                                        && SpritePool.getField(i, 4) == 0) {
                                    velA[0] = 0;
                                    velA[1] = 0;
                                }
                            }
                            if (j != 0) {
                                int speed = MathUtil.vectorLength(velB);
                                if ((speed >= 98 || radA < 12867)
                                        && !SpritePool.hasFlag(j, 1)) {
                                    int z = SpritePool.getField(j, 10);
                                    SpritePool.setHeading(j, velB, spin);
                                    pinCount++;
                                    createParticle(1, MathUtil.fixedToInt(midX * 100),
                                            MathUtil.fixedToInt(midY * 100), 0,
                                            MathUtil.fixedToInt(z * 100), 0, 23, 3,
                                            EngineCore.randomInt(100),
                                            EngineCore.randomInt(10), 0);
                                } else if (speed < 98
                                        && SpritePool.getField(j, 4) == 0) {
                                    velB[0] = 0;
                                    velB[1] = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Category-2 kinds 3 and 4 count field 7 down by a random step below 40 each tick. A timer
        // at or below zero restarts at 600; for example, 15 - 20 = -5 becomes 600.
        for (int i = SpritePool.slotCount; --i >= 0; ) {
            if (SpritePool.getField(i, 0) != 2) {
                continue;
            }
            int kind = SpritePool.getField(i, 1);
            if (kind == 3 || kind == 4) {
                int timer = SpritePool.getField(i, 7);
                timer -= EngineCore.randomInt(40);
                if (timer <= 0) {
                    timer = 600;
                }
                SpritePool.setField(i, 7, timer);
            }
        }
        // A roll ends on the first tick when a roll is active, SpritePool.isBlocked is false for
        // the lane, and the ball's y velocity is exactly zero. The snapping and friction steps
        // above are what bring it to zero.
        int[] vel = SpritePool.getVelocity(GameFlow.ballIndex);
        if (rollInProgress
                && !SpritePool.isBlocked(BowlingGame.challengeIndex)
                && vel[1] == 0) {
            Resources.onRollEnd();
            // pinCount counts contacts, not distinct pins, so it is clamped to 10 before
            // recordRoll.
            if (pinCount > 10) {
                pinCount = 10;
            }
            rollInProgress = false;
            BowlingGame.recordRoll(pinCount);
            // Game type 0 starts the next frame's rolls after a first-roll strike, or after any
            // second roll except in frame index 9 when it was a strike or a spare, or after a
            // third roll in frame 9. For example, 7 then 3 in frame 9 sums to 10, so nothing is
            // generated yet.
            if (BowlingGame.type == 0
                    && (BowlingGame.currentRoll == 0 && pinCount == 10
                    || BowlingGame.currentRoll == 1
                    && (BowlingGame.currentFrame != 9 || BowlingGame.rolls[0][18] != 10 && BowlingGame.rolls[0][18] + BowlingGame.rolls[0][19] != 10)
                    || BowlingGame.currentRoll == 2
                    && BowlingGame.currentFrame == 9)) {
                BowlingGame.generateRolls();
            }
            BowlingGame.pinsKnocked += pinCount;
            // Label text is chosen by result: text 53 with the boost for a spare or strike, 70 for
            // 7 to 9 pins, 83 for fewer than 7. The width limit is (screenWidth << 3) / 10, which
            // is 192 on a 240-pixel screen.
            if (BowlingGame.isSpare() || BowlingGame.isStrike()) {
                SceneRenderer.boostActive = true;
                SceneRenderer.labelText = GameFlow.pickFittingText(53, 17,
                        (GraphicsContext.getScreenWidth() << 3) / 10, 1);
            } else if (pinCount >= 7 && pinCount < 10) {
                SceneRenderer.labelText = GameFlow.pickFittingText(70, 13,
                        (GraphicsContext.getScreenWidth() << 3) / 10, 1);
            } else if (pinCount < 7) {
                SceneRenderer.labelText = GameFlow.pickFittingText(83, 12,
                        (GraphicsContext.getScreenWidth() << 3) / 10, 1);
            }
            // pinCount is cleared before the message is built, so the message reads the pin total
            // from BowlingGame.getCurrentPins.
            pinCount = 0;
            SceneRenderer.typeX = 0;
            SceneRenderer.typeIndex = -1;
            if (BowlingGame.isSpare()) {
                SceneRenderer.messageText = "SPARE!";
            } else if (BowlingGame.getCurrentPins() == 10) {
                SceneRenderer.messageText = "STRIKE!";
            } else {
                SceneRenderer.messageText = new StringBuffer().append("+")
                        .append(BowlingGame.getCurrentPins()).toString();
            }
            // Centers the message. The subtraction is evaluated before the shift, so a 240-pixel
            // screen with 100-pixel text gives 70.
            SceneRenderer.typeX = GraphicsContext.getScreenWidth()
                    - GraphicsContext.getStringWidth(4, SceneRenderer.messageText) >> 1;
            SceneRenderer.beginMessage();
            SceneRenderer.startFade();
            fullCollision = false;
        }
    }

    /**
     * Category-7 label slot that resolveCollisions springs toward (targetX, targetY). Only the
     * first character's code is stored, so text must be non-empty or charAt throws. x, y and the
     * targets are stored without scaling, unlike the other factories.
     */
    public static int createLabel(String text, int x, int y, int targetX, int targetY, int unusedA) {
        int idx = SpritePool.allocate(7, 0);
        SpritePool.setField(idx, 2, text.charAt(0));
        SpritePool.setField(idx, 7, MathUtil.intToFixed(950) / 1000);
        int[] pos = SpritePool.getPosition(idx);
        pos[0] = x;
        pos[1] = y;
        SpritePool.setField(idx, 5, targetX);
        SpritePool.setField(idx, 6, targetY);
        SpritePool.addFlag(idx, 4);
        return idx;
    }

    /**
     * Puts slot 0 at the scaled x and a fixed y of 1800 hundredths, and resets its field-10 height
     * to 0.
     */
    public static void placeBall(int x, int unusedA) {
        int[] spawnPos = new int[2];
        spawnPos[0] = MathUtil.intToFixed(x) / 100;
        spawnPos[1] = MathUtil.intToFixed(1800) / 100;
        SpritePool.setBallPosition(spawnPos);
        SpritePool.setField(0, 10, 0);
    }

    /**
     * Gives flag 2 to every kind-2 slot that has flag 1. That removes those slots from pair
     * collisions and from isLaneClear.
     */
    public static void clearHeld() {
        for (int i = 0; i < SpritePool.slotCount; i++) {
            if (SpritePool.getField(i, 0) == 1
                    && SpritePool.getField(i, 1) == 2
                    && SpritePool.hasFlag(i, 1)) {
                SpritePool.addFlag(i, 2);
            }
        }
    }

    /**
     * True when no kind-2 slot in the group lacks both flags 1 and 2. An empty pool also gives
     * true.
     */
    public static boolean isLaneClear(int group) {
        for (int i = 0; i < SpritePool.slotCount; i++) {
            if (SpritePool.getField(i, 0) == 1
                    && SpritePool.getField(i, 1) == 2
                    && group == SpritePool.getField(i, 11)
                    && !SpritePool.hasFlag(i, 1)
                    && !SpritePool.hasFlag(i, 2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * False as soon as a kind-2 slot with flag 1 has field 12 equal to 0, or one without flag 1
     * has field 12 equal to 1. Otherwise, including when no slots match, it returns true.
     */
    public static boolean allSettled() {
        for (int i = 0; i < SpritePool.slotCount; i++) {
            if (SpritePool.getField(i, 0) != 1
                    || SpritePool.getField(i, 1) != 2) {
                continue;
            }
            if (SpritePool.hasFlag(i, 1)) {
                if (SpritePool.getField(i, 12) == 0) {
                    return false;
                }
            } else if (SpritePool.getField(i, 12) == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scales twice the radius by fallAngle/12867. An upright slot (0) gives 0, a fallAngle of
     * 12867 gives 2·radius, and about 6433 gives roughly one radius.
     */
    private static int fallOffset(int index) {
        int radius = SpritePool.getField(index, 3);
        int fallAngle = SpritePool.getField(index, 6);
        return MathUtil.fixedMultiply(
                MathUtil.fixedDivide(fallAngle, 12867), radius << 1);
    }

    /**
     * A charge held longer than fixedMultiply(81920, 6144) jitters the aim by (jitter << 13) /
     * 100, with jitter = randomInt(6) - 3. Velocity is (sin, -cos) of the angle times aimRadius,
     * so angle 0 rolls straight toward negative y. The charge and aim state is then cleared, and
     * rollInProgress hands the roll to resolveCollisions.
     */
    public static void launch() {
        int[] vel = SpritePool.getVelocity(GameFlow.ballIndex);
        if (chargeTime > MathUtil.fixedMultiply(81920, 6144)) {
            int jitter = EngineCore.randomInt(6) - 3;
            aimAngle += (jitter << 13) / 100;
        }
        vel[0] = MathUtil.fixedMultiply(MathUtil.sin(aimAngle), aimRadius);
        vel[1] = MathUtil.fixedMultiply(-MathUtil.cos(aimAngle), aimRadius);
        chargeMeter = 0;
        tilt = 0;
        chargeTime = 0;
        aimAngle = 0;
        rollInProgress = true;
    }

    /**
     * True when |a - b| < 409. For example, 1000 and 1400 match, but 1000 and 1409 do not.
     */
    public static boolean isNear(int a, int b) {
        int diff;
        if ((diff = a - b) >= 0) {
            if (diff < 409) {
                return true;
            }
        } else if (-diff < 409) {
            return true;
        }
        return false;
    }

    static {
        // The scratch vectors are created once at class load and reused by every pair in
        // resolveCollisions.
        normalVec = new int[2];
        impulseA = new int[2];
        impulseB = new int[2];
        tmpNormal = new int[2];
        tmpDelta = new int[2];
        offsetVec = new int[2];
    }
}
