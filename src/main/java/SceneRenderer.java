// Projects lane geometry and pool entities to screen space and draws the lane scene,
// its overlays and the menu info panels.
public final class SceneRenderer {

    // Stripe colours for the aim band while charging.
    private static final int[] chargeColors = {16640574, 16640574, 7655955, 7655955, 16640574, 16640574,
            16640574, 16640574, 16640574, 16640574, 16640574, 16640574, 16640574};
    // Stripe colours for the plain aim band.
    private static final int[] blankColors = {16777215, 16777215, 16777215};

    // Size thresholds for picking a scaled ball frame (default challenges and ball overlays).
    private static final int[] radiusSteps = {32, 27, 22, 19, 16};
    // Size thresholds for challenges 7, 10 and 13.
    private static final int[] distanceStepsA = {64, 53, 45, 38, 32};
    /**
     * Used for challenge 10: the ball frame is 239 plus the index of the first threshold that the
     * projected size exceeds.
     */
    private static final int[] distanceStepsB = {64, 54, 45, 38, 33};
    /**
     * Used for challenge 13, with frames counted from 306 in the same way.
     */
    private static final int[] distanceStepsC = {64, 54, 45, 38, 33};

    // Camera anchor points, one {x, y, z} row per scene anchor.
    public static int[][] sceneOffsets = new int[8][3];

    // Current camera focus.
    public static int[] focusPoint = new int[3];
    // Projection scratch vectors.
    private static int[] pointScratch = new int[3];
    /**
     * Filled with the projection at the entity's height field; its y sets the top edge of the ball
     * and pin sprites.
     */
    private static int[] pointTop = new int[3];
    /**
     * Projection at z -6144, the point where the marker under a puzzle pin is drawn.
     */
    private static int[] pointSide = new int[3];
    /**
     * Projection of a scenery entity; for kind 2 it is reused for the end point of the tiled row.
     */
    private static int[] pointMid = new int[3];
    // Projected lane corners, filled by setupCameraSlot.
    private static int[] leftEdgeNear = new int[3];
    private static int[] rightEdgeNear = new int[3];
    /**
     * Set by setupCameraSlot to the lane start plus 18432 in depth while a shot is active, and
     * otherwise to the far end given by laneBounds[3].
     */
    private static int[] leftEdge = new int[3];
    private static int[] rightEdge = new int[3];
    /**
     * Filled only in mode 2 while no shot is active, at height 1228.
     */
    private static int[] leftEdgeTop = new int[3];
    private static int[] rightEdgeTop = new int[3];
    /**
     * Far end at height 1228, set only in mode 2 without a shot; its x places strip 303 in the
     * walls section.
     */
    private static int[] leftEdgeFar = new int[3];
    private static int[] rightEdgeFar = new int[3];
    /**
     * Projection of the lane start moved 24576 short of laneBounds[1]; only its y is read, as the
     * lower edge of the mode-1 fill band.
     */
    private static int[] horizonLeft = new int[3];
    /**
     * End points of the aim line in drawScene: the ball's x at depth 147456, and a point 98304
     * further along the aim angle.
     */
    private static int[] markerA = new int[3];
    private static int[] markerB = new int[3];
    // Projected positions of the eight lane-side markers.
    private static int[][] markerPoints = new int[8][3];
    // Sprite id per lane-side marker (0 = none).
    private static int[] markerSprites = new int[8];

    // Perspective parameters derived by setupLayout.
    private static int cameraDistance;
    /**
     * Depth of the eye: every projection measures depth as cameraHeight minus the world depth.
     */
    private static int cameraHeight;
    // True while the message reveal is running.
    public static boolean animating;
    // Clock of the message reveal, advanced by 20 per tick.
    private static int elapsedTicks;

    // Message revealed character by character.
    public static String messageText;
    // Index of the last revealed character and the x of the next one.
    public static int typeIndex;
    /**
     * typeMessage advances typeX by the width of each revealed character; beginMessage leaves
     * typeIndex and typeX as they are.
     */
    public static int typeX;
    // Impact flash animation.
    private static boolean flashActive;
    /**
     * Counts up from 0 after startFlash; drawScene picks a frame per 100 ticks and stops the flash
     * once the timer passes 700.
     */
    private static int flashTimer;
    // Blink animation; blinkOn toggles every 200 ticks while it runs.
    public static boolean fadeActive;
    /**
     * Counts to 1300 in steps of 20, after which the fade ends with blinkOn false.
     */
    private static int fadeTimer;
    /**
     * Starts true; while it is false and a shot is active, drawScene skips pins whose flag 1 is
     * set and flag 2 is clear.
     */
    public static boolean blinkOn = true;
    // Boost state counted down by boostTimer.
    public static boolean boostActive;
    /**
     * Decremented by 20 per tick only while boostActive is set and the timer is positive; reaching
     * zero or below clears boostActive.
     */
    public static int boostTimer;
    // Clock of the lane-side marker cycle.
    private static int spinTimer;
    /**
     * While true, tickTimers advances spinTimer by 20 per call.
     */
    private static boolean spinEnabled = true;
    /**
     * Text placed in the label box over each flagged type 9 entity in scene type 16.
     */
    public static String labelText;
    public static int sceneCounter;

    /**
     * Derives cameraDistance and cameraHeight from zoom and the screen split, then fills all eight
     * sceneOffsets rows; projections and setFocusRow read these values, so this must run first.
     * midY equal to halfHeight divides by zero and throws.
     */
    public static void setupLayout(int zoom, int halfHeight, int midY) {
        // The ratio halfHeight / (midY - halfHeight) scales both values; here the integer division
        // happens before the final multiply by midY, so truncation occurs at that point.
        cameraDistance =
                (MathUtil.fixedDivide(zoom, 14745) * halfHeight) / (midY - halfHeight) * midY;
        // cameraHeight is zoom times (1 + halfHeight / (midY - halfHeight)); e.g. zoom 8192,
        // halfHeight 40, midY 120 gives 8192 + 327680 / 80 = 12288.
        cameraHeight = zoom + (halfHeight * zoom) / (midY - halfHeight);

        // Needs the two values computed just above; depth 151552 at y 573 gives the value that
        // rows 0 to 6 derive their y from.
        int depthForFoulLine = computeHorizonY(151552, 573);
        // Row 0 uses five times the negated value in y, while rows 1 to 6 use it once.
        sceneOffsets[0][0] = -115508;
        sceneOffsets[0][1] = depthForFoulLine * -5;
        sceneOffsets[0][2] = 573;
        sceneOffsets[1][0] = -90932;
        sceneOffsets[1][1] = -depthForFoulLine;
        sceneOffsets[1][2] = 573;
        sceneOffsets[2][0] = -41780;
        sceneOffsets[2][1] = -depthForFoulLine;
        sceneOffsets[2][2] = 573;
        sceneOffsets[3][0] = 7372;
        sceneOffsets[3][1] = -depthForFoulLine;
        // Rows 3 and 6 take a further 8192 off y; row 6 also sits higher, at 1392 in z instead of
        // 573.
        sceneOffsets[3][1] += -8192;
        sceneOffsets[3][2] = 573;
        sceneOffsets[4][0] = 7372;
        sceneOffsets[4][1] = -depthForFoulLine;
        sceneOffsets[4][2] = 573;
        sceneOffsets[5][0] = 7372;
        sceneOffsets[5][1] = -depthForFoulLine;
        sceneOffsets[5][2] = 573;
        sceneOffsets[6][0] = 7372;
        sceneOffsets[6][1] = -depthForFoulLine;
        sceneOffsets[6][1] += -8192;
        sceneOffsets[6][2] = 1392;
        sceneOffsets[7][0] = 7372;
        // Row 7 is the only row with its own depth and y pair, 16384 and 3276.
        sceneOffsets[7][1] = -computeHorizonY(16384, 3276);
        sceneOffsets[7][2] = 3276;
    }

    // Jump the camera focus to an anchor row on the current lane.
    public static void setFocusRow(int row) {
        // x comes from rowOffset, so the anchor is shifted onto the current lane; y and z are
        // copied from the anchor row unchanged.
        int[] offsets = sceneOffsets[row];
        int blendX = rowOffset(BowlingGame.challengeIndex, row);
        focusPoint[0] = blendX;
        focusPoint[1] = offsets[1];
        focusPoint[2] = offsets[2];
    }

    // Blend y and z of the focus between anchors 6 and 4; x is left as it is.
    public static void blendFocus(int fromRow, int t) {
        for (int axis = 0; axis < 3; axis++) {
            // Skipping axis 0 keeps the lane x that setFocusRow wrote.
            if (axis == 0) continue;
            // t is a fraction with 8192 as one: t 0 gives row 6, t 8192 gives row 4, and t 4096
            // lands midway between them.
            focusPoint[axis] = MathUtil.fixedMultiply(sceneOffsets[6][axis], 8192 - t) + MathUtil.fixedMultiply(sceneOffsets[4][axis], t);
        }
    }

    public static void flushFocus() {
        // setFocusRow and blendFocus only write focusPoint; this call passes the array on to
        // Objects.setPosition.
        Objects.setPosition(focusPoint);
    }

    // X of an anchor row on the given lane.
    public static int rowOffset(int lane, int row) {
        // Each lane is 1 << 15 = 32768 units wide in x, so lane 2 adds 65536 to the row's x.
        return sceneOffsets[row][0] + (lane << 15);
    }

    /**
     * Draws one frame in layers: sky, ground and background fills, wall and lane strips, aim band,
     * impact flash, pool entities, lane-side markers, HUD overlays, and type 8 sprites last, so
     * each later layer covers the earlier ones.
     */
    public static void drawScene(int sceneType) {
        // Called first, before any pool positions or fields are read for this frame.
        SpritePool.prepareFrame();

        // Horizon row: the screen middle moved up by cameraDistance times the z level, converted
        // back to pixels.
        int horizonY = (GraphicsContext.getScreenHeight() >> 1)
                - MathUtil.fixedToInt(MathUtil.fixedMultiply(cameraDistance, Objects.getZLevel()));

        // Sky gradient.
        if (!Objects.active) {
            // Mode 1 uses its own sky colours; every other mode shares the second pair.
            if (BowlingGame.mode == 1) {
                ScoreBoard.drawGradient(0, GraphicsContext.getScreenWidth(), horizonY, 16757831, 15034448);
            } else {
                ScoreBoard.drawGradient(0, GraphicsContext.getScreenWidth(), horizonY, 7657727, 12774135);
            }
        }

        // Projects the corners of lane BowlingGame.challenge; the corner rows read below come from
        // this call.
        setupCameraSlot(BowlingGame.challenge);

        // Only the y of horizonLeft is used, as the lower edge of the mode-1 band.
        projectPoint(horizonLeft, Objects.laneBounds[0], Objects.laneBounds[1] - 24576, 0);
        int horizonYAt = horizonLeft[1];


        // The corner rows are copied into locals now because the setupCameraSlot calls in the
        // walls section overwrite the shared arrays.
        int midYAt = leftEdge[1];

        int edgeTopY = leftEdgeTop[1];

        int edgeFarY = leftEdgeFar[1];

        int sidewalkY = leftEdgeNear[1];

        // Ground below the lane start.
        if (!Objects.active || BowlingGame.mode != 2) {
            // Runs unless a shot is active in mode 2; fills from the projected lane start down to
            // the bottom of the screen.
            if (BowlingGame.mode == 1) GraphicsContext.setColor(11185101);
            else GraphicsContext.setColor(16444301);
            GraphicsContext.fillRect(0, sidewalkY, GraphicsContext.getScreenWidth(), GraphicsContext.getScreenHeight() - sidewalkY);
        }

        // While a shot is active the whole screen is filled with one colour per mode, covering the
        // sky and ground drawn above.
        if (Objects.active) {
            if (BowlingGame.mode == 1) {
                GraphicsContext.setColor(1184546);
                GraphicsContext.fillRect(0, 0, GraphicsContext.getScreenWidth(), GraphicsContext.getScreenHeight());
            } else if (BowlingGame.mode == 2) {
                GraphicsContext.setColor(1881821);
                GraphicsContext.fillRect(0, 0, GraphicsContext.getScreenWidth(), GraphicsContext.getScreenHeight());
            } else {
                GraphicsContext.setColor(1685718);
                GraphicsContext.fillRect(0, 0, GraphicsContext.getScreenWidth(), GraphicsContext.getScreenHeight());
            }
        } else {
            if (BowlingGame.mode == 1) {
                GraphicsContext.setColor(4266560);
                // Fills between the horizon and the projected row of horizonLeft.
                GraphicsContext.fillRect(0, horizonY, GraphicsContext.getScreenWidth(), horizonYAt - horizonY);
            }

            // Gradient areas (pool type 6), drawn row by row.
            int screenW = GraphicsContext.getScreenWidth();
            // Each type 6 slot keeps its depth range in the position pair, an x edge in field 2, a
            // width in field 3 and the two end colours in fields 4 and 5.
            for (int i = 0; i < SpritePool.slotCount; i++) {
                if (SpritePool.getField(i, 0) == 6) {
                    int[] pt = SpritePool.getPosition(i);
                    int fromY = pt[0];
                    int toY = pt[1];
                    int bandWidth = SpritePool.getField(i, 3);
                    int colorA = SpritePool.getField(i, 4);
                    int colorB = SpritePool.getField(i, 5);

                    int yBase0 = projectY(fromY, 0);
                    int yBase1 = projectY(toY, 0);
                    // Inclusive row count; if yBase1 lies above yBase0 it is zero or negative and
                    // the row loops below draw nothing.
                    int rowCount = yBase1 - yBase0 + 1;

                    // Width 0 gives full-screen rows; otherwise each row is placed and sized from
                    // the projected edge and width.
                    if (bandWidth == 0) {
                        for (int r = 0; r < rowCount; r++) {
                            // The blend weight r * 256 / rowCount rises from 0 toward 256; e.g. 10
                            // rows give 0, 25, 51 up to 230, so the last row's weight stays below
                            // 256.
                            GraphicsContext.setColor(MathUtil.blendColor(colorA, colorB, (r << 8) / rowCount));
                            GraphicsContext.drawHLine(0, r + yBase0, screenW);
                        }
                    } else {
                        int edge = SpritePool.getField(i, 2);
                        int fromEdgeX = projectX(edge, fromY);
                        int toEdgeX = projectX(edge, toY);
                        int sizeA = scaleAt(bandWidth, fromY);
                        int sizeB = scaleAt(bandWidth, toY);
                        for (int r = 0; r < rowCount; r++) {
                            // The weights r and rowCount - r - 1 sum to rowCount - 1; e.g.
                            // rowCount 4, fromEdgeX 100 and toEdgeX 200 give cx 75, 100, 125 and
                            // 150.
                            int cx = (toEdgeX * r + fromEdgeX * (rowCount - r - 1)) / rowCount;
                            int sizeRow = (sizeB * r + sizeA * (rowCount - r - 1)) / rowCount;
                            GraphicsContext.setColor(MathUtil.blendColor(colorA, colorB, (r << 8) / rowCount));
                            GraphicsContext.drawHLine(cx, r + yBase0, sizeRow);
                        }
                    }
                }
            }
        }

        // Lane side walls.
        if (sidewalkY - horizonY > 0 && midYAt - horizonY > 0 && sidewalkY != midYAt) {
            // Walls are skipped when the lane start or end row is at or above the horizon, or both
            // rows coincide, since drawRowStrip divides by these row spans. With a shot active,
            // walls use the current lane; otherwise one strip per lane is drawn.
            if (Objects.active) {
                // Reprojects for the current lane, so leftEdge and rightEdge now sit 18432 past
                // the lane start.
                setupCameraSlot(BowlingGame.challengeIndex);
                int leftX = leftEdge[0];
                int rightX = rightEdge[0];
                int bottomY = midYAt;
                // bottomY becomes the larger of the lane-end row and the screen height.
                if (bottomY < GraphicsContext.getScreenHeight()) bottomY = GraphicsContext.getScreenHeight();
                // By operator precedence, bottomY - horizonY is shifted left by 13 before the
                // multiply by 18 and divide by 216; the result then goes through fixedToInt twice.
                int baseY = bottomY - MathUtil.fixedToInt(8192 * (bottomY - (sidewalkY - MathUtil.fixedToInt(((bottomY - horizonY << 13) * 18 / 216)))) * 216 / 147);
                // themeOffsets shifts each sprite id into the set for the current mode.
                int leftWall = 228 + ScoreBoard.themeOffsets[BowlingGame.mode];
                int rightWall = 229 + ScoreBoard.themeOffsets[BowlingGame.mode];
                // The left wall is tiled from x 0 to the lane's left edge, and the right wall from
                // the right edge to the screen width.
                drawRepeatedSprite(leftWall, 0, leftX, baseY, bottomY);
                drawRepeatedSprite(rightWall, rightX, GraphicsContext.getScreenWidth(), baseY, bottomY);
                // The lane surface as a perspective strip starting at sprite row 88, its rows
                // spread from the lane start row down to bottomY.
                drawRowStrip(227 + ScoreBoard.themeOffsets[BowlingGame.mode], 88, leftX, horizonY, sidewalkY - horizonY, bottomY - horizonY);
            } else {
                // Without an active shot, each lane up to achievementCount is reprojected with
                // setupCameraSlot(i), while the row values taken from the challenge lane are kept.
                for (int i = 0; i < BowlingGame.achievementCount; i++) {
                    setupCameraSlot(i);
                    int aL = leftEdge[0];
                    int aR = leftEdgeFar[0];
                    if (BowlingGame.mode == 2) {
                        // Mode 2 adds an upper strip at height 1228, spanning from the raised
                        // lane-start row to the raised far row.
                        drawRowStrip(303, 0, aR, horizonY, edgeTopY - horizonY, edgeFarY - horizonY);
                    }
                    drawRowStrip(230 + ScoreBoard.themeOffsets[BowlingGame.mode], 0, aL, horizonY, sidewalkY - horizonY, midYAt - horizonY);
                    // Achievement codes 6 and 12 lay an extra strip, 182 or 304, over the lane
                    // surface.
                    if (BowlingGame.achievementCode(BowlingGame.mode, i) == 6) {
                        drawRowStrip(182, 0, aL, horizonY, sidewalkY - horizonY, midYAt - horizonY);
                    } else if (BowlingGame.achievementCode(BowlingGame.mode, i) == 12) {
                        drawRowStrip(304, 0, aL, horizonY, sidewalkY - horizonY, midYAt - horizonY);
                    }
                }
            }
        }

        // Aim band from the ball along the aim angle.
        if (sceneType != 8 && sceneType != 10) {
            // Scene types 8 and 10 draw the plain white band, type 9 draws the charging band, and
            // any other scene type draws no band.
            if (sceneType == 9) {
                int[] origin = SpritePool.getPosition(0);
                // The band runs from the ball's x at depth 147456 to a point 98304 further on,
                // with sin of the aim angle giving the x step and cos giving the depth step.
                projectPoint(markerA, origin[0], 147456, 0);
                projectPoint(markerB, origin[0] + MathUtil.fixedMultiply(MathUtil.sin(Objects.aimAngle), 98304), 147456 - MathUtil.fixedMultiply(MathUtil.cos(Objects.aimAngle), 98304), 0);
                int lineX1 = markerA[0];
                int lineY1 = markerA[1];
                int lineX2 = markerB[0];
                int lineY2 = markerB[1];
                int bandW = GraphicsContext.getScreenWidth() / 7;
                // sy is the band's height in screen rows; drawStripedSegment draws from the far
                // end at lineY2 toward the ball.
                int sy = lineY1 - lineY2;
                // Charging hides rows at the ball end: phase = chargeTime * sy / 81920, and the
                // band is drawn from the far end for sy - phase rows; e.g. sy 100 and chargeTime
                // 40960 hide 50 rows.
                int phase = Objects.chargeTime * sy / 81920;
                // Shifts the band left by 45% of its width to centre it on the line; screens under
                // 128 rows use 38% instead.
                int bottomX = lineX1 - bandW * 45 / 100;
                int topX = lineX2 - bandW * 45 / 100;
                if (GraphicsContext.getScreenHeight() < 128) {
                    bottomX = lineX1 - bandW * 38 / 100;
                    topX = lineX2 - bandW * 38 / 100;
                }
                drawStripedSegment(topX, bottomX, lineY2, bandW, sy, 0, sy - phase, chargeColors);
            }
        } else {
            int[] origin = SpritePool.getPosition(0);
            // Same geometry as the charging band, but projected at z -1638 and always drawn in
            // full with the white colours.
            projectPoint(markerA, origin[0], 147456, -1638);
            projectPoint(markerB, origin[0] + MathUtil.fixedMultiply(MathUtil.sin(Objects.aimAngle), 98304), 147456 - MathUtil.fixedMultiply(MathUtil.cos(Objects.aimAngle), 98304), -1638);
            int lineX1 = markerA[0];
            int lineY1 = markerA[1];
            int lineX2 = markerB[0];
            int lineY2 = markerB[1];
            int bandW = GraphicsContext.getScreenWidth() / 7;
            int sy = lineY1 - lineY2;
            int bottomX = lineX1 - bandW * 45 / 100;
            int topX = lineX2 - bandW * 45 / 100;
            if (GraphicsContext.getScreenHeight() < 128) {
                bottomX = lineX1 - bandW * 38 / 100;
                topX = lineX2 - bandW * 38 / 100;
            }
            drawStripedSegment(topX, bottomX, lineY2, bandW, sy, 0, sy, blankColors);
        }

        // Impact flash frames.
        if (flashActive) {
            // Frames 202 to 208 each cover 100 ticks; e.g. flashTimer 250 picks 204, while a timer
            // of exactly 0 leaves stageId at 0.
            if (flashTimer > 700) {
                // Past 700 the flash ends without drawing on that frame.
                flashActive = false;
            } else {
                int[] ballPos = SpritePool.getPosition(GameFlow.ballIndex);
                projectPoint(pointScratch, ballPos[0], ballPos[1], 0);
                int stageId = 0;
                if (flashTimer > 600) stageId = 208;
                else if (flashTimer > 500) stageId = 207;
                else if (flashTimer > 400) stageId = 206;
                else if (flashTimer > 300) stageId = 205;
                else if (flashTimer > 200) stageId = 204;
                else if (flashTimer > 100) stageId = 203;
                else if (flashTimer > 0) stageId = 202;
                // The frame is placed 36 pixels left of and 26 pixels above the ball's projected
                // ground point.
                GraphicsContext.drawImage(stageId, pointScratch[0] - 36, pointScratch[1] - 26);
            }
        }

        // Active pool entities.
        int count = SpritePool.getActiveCount();
        // x where the current lane starts; a ball is tested against the span laneBase to laneBase
        // + 14745 before any clip is set.
        int laneBase = BowlingGame.challengeIndex << 15;
        for (int n = 0; n < count; n++) {
            // Iterates only the active slots, through the pool's index list.
            int i = SpritePool.getActiveIndex(n);
            int type = SpritePool.getField(i, 0);
            int kind = SpritePool.getField(i, 1);
            int[] pt = SpritePool.getPosition(i);

            if (type == 1) {
                // Field 10 is the entity's height, used for the pointTop projection and for the
                // raised-pin test.
                int z = SpritePool.getField(i, 10);
                // leftEdgeNear is overwritten here with the projection of the world origin, and
                // the mode-2 ball clip below reads it.
                projectPoint(leftEdgeNear, 0, 0, 0);
                projectPoint(pointScratch, pt[0], pt[1], 0);
                projectPoint(pointTop, pt[0], pt[1], z);
                // pointSide is only read for the puzzle marker under a pin.
                projectPoint(pointSide, pt[0], pt[1], -6144);

                // Screen size s comes from twice field 3 at the entity's depth; it picks the ball
                // frame and gives the drawPanel size.
                int s = scaleAt(SpritePool.getField(i, 3) << 1, pt[1]);
                if (SpritePool.getField(i, 1) == 1) {
                    // Ball.
                    if (MathUtil.abs(z) <= 2867) {
                        int ballImage;
                        // The labelled block lets a threshold match break out with ballImage
                        // already set; each branch otherwise falls through to its last frame.
                        pick:
                        {
                            // Off screens 11 and 12 the challenge's first frame is used at its own
                            // size; on those screens the first threshold that s exceeds gives the
                            // frame offset.
                            if (BowlingGame.challenge == 7) {
                                if (GameFlow.screenId != 11 && GameFlow.screenId != 12) {
                                    ballImage = 196;
                                } else {
                                    for (int j = 0; j < 5; j++) {
                                        if (s > distanceStepsA[j]) {
                                            ballImage = j + 196;
                                            break pick;
                                        }
                                    }
                                    // No threshold exceeded, so the sixth frame, at offset 5, is
                                    // used.
                                    ballImage = 196 + 6 - 1;
                                }
                            } else if (BowlingGame.challenge == 10) {
                                if (GameFlow.screenId != 11 && GameFlow.screenId != 12) {
                                    ballImage = 239;
                                } else {
                                    for (int j = 0; j < 5; j++) {
                                        if (s > distanceStepsB[j]) {
                                            ballImage = j + 239;
                                            break pick;
                                        }
                                    }
                                    ballImage = 239 + 6 - 1;
                                }
                            } else if (BowlingGame.challenge == 13) {
                                if (GameFlow.screenId != 11 && GameFlow.screenId != 12) {
                                    ballImage = 306;
                                } else {
                                    for (int j = 0; j < 5; j++) {
                                        if (s > distanceStepsC[j]) {
                                            ballImage = j + 306;
                                            break pick;
                                        }
                                    }
                                    ballImage = 306 + 6 - 1;
                                }
                            } else if (GameFlow.screenId != 11 && GameFlow.screenId != 12) {
                                ballImage = 1;
                            } else {
                                // e.g. s 30 fails 32 but exceeds 27 at index 1, giving frame 2; s
                                // of 16 or less falls through to frame 6.
                                for (int j = 0; j < 5; j++) {
                                    if (s > radiusSteps[j]) {
                                        ballImage = j + 1;
                                        break pick;
                                    }
                                }
                                ballImage = 1 + 6 - 1;
                            }
                        }
                        // Clipping applies only while the ball's x is inside the current lane
                        // span.
                        if (pt[0] > laneBase && pt[0] < laneBase + 14745) {
                            if (pt[1] < 0 && BowlingGame.mode == 2) {
                                // In mode 2 a ball at negative depth is clipped to the rows above
                                // the projected origin, plus one row.
                                GraphicsContext.setClip(0, 0, GraphicsContext.getScreenWidth(), leftEdgeNear[1] + 1);
                            } else if (GameFlow.screenId == 11 || GameFlow.screenId == 12) {
                                // On screens 11 and 12 the clip ends at the ball's ground row, so
                                // nothing at or below that row is drawn.
                                GraphicsContext.setClip(0, 0, GraphicsContext.getScreenWidth(), pointScratch[1]);
                            }
                        }
                        // The ball is centred horizontally on its ground point, and its top sits s
                        // rows above the raised point pointTop.
                        int drawX = pointScratch[0] - (s >> 1);
                        int drawY = pointTop[1] - s;
                        // On screens 11 and 12 drawPanel receives the s by s size; elsewhere the
                        // image is drawn at its own size.
                        if (GameFlow.screenId != 11 && GameFlow.screenId != 12)
                            GraphicsContext.drawImage(ballImage, drawX, drawY);
                        else GraphicsContext.drawPanel(ballImage, drawX, drawY, s, s);

                        // Spin overlay on the ball.
                        int[] vel = SpritePool.getVelocity(i);
                        // The spin overlay runs only for challenges other than 7, 10 and 13, on
                        // screens 11 and 12, and with nonzero depth velocity.
                        if (BowlingGame.challenge != 7 && BowlingGame.challenge != 10 && BowlingGame.challenge != 13 &&
                                (GameFlow.screenId == 11 || GameFlow.screenId == 12) && MathUtil.abs(vel[1]) != 0) {
                            int frameBase = 8;
                            // Faster motion toward negative depth shortens the cycle: below -1392
                            // the cycle has 5 slots of 80 ticks, and anything slower than -983,
                            // including positive speeds, has 8.
                            if (vel[1] < -1392) frameBase = 5;
                            else if (vel[1] < -1228) frameBase = 6;
                            else if (vel[1] < -983) frameBase = 7;
                            // The overlay set depends on size: s above 27 uses 7, s from 20 to 27
                            // uses 10, and s of 19 or less uses 13.
                            int base = s <= radiusSteps[0] && s <= radiusSteps[1] ? (s <= radiusSteps[2] && s <= radiusSteps[3] ? 13 : 10) : 7;
                            // Only the first three 80-tick slots of each cycle draw a frame; e.g.
                            // frameBase 5 gives a 400-tick cycle with 240 ticks of overlay and 160
                            // ticks without.
                            int tick = GameFlow.ticks % (frameBase * 80);
                            int overlay = -1;
                            if (tick < 80) overlay = 0;
                            else if (tick < 160) overlay = 1;
                            else if (tick < 240) overlay = 2;
                            if (overlay >= 0)
                                GraphicsContext.drawPanel(base + overlay, drawX, drawY, s, s);
                        }
                        // Resets any clip set above so that later drawing covers the full screen.
                        GraphicsContext.setClip(0, 0, GraphicsContext.getScreenWidth(), GraphicsContext.getScreenHeight());
                    }
                } else if (kind == 2 && !SpritePool.hasFlag(i, 2)) {
                    // Pin; while a shot is active the frame follows its fall direction.
                    int pinImage = 231;
                    // Outside a shot, pins use sprite 231 with offset 3; during a shot the offset
                    // is 25 and the frame comes from the fall direction.
                    int yOffset = 3;
                    if (Objects.active) {
                        // Hidden during the blink's off phase when flag 1 is set and flag 2 is
                        // clear.
                        if (!blinkOn && SpritePool.hasFlag(i, 1) && !SpritePool.hasFlag(i, 2)) continue;
                        if (SpritePool.hasFlag(i, 1) || SpritePool.hasFlag(i, 2)) {
                            // Fields 7 and 8 give the fall direction, and field 6 gives the fall
                            // angle.
                            int dirX = SpritePool.getField(i, 7);
                            int dirY = SpritePool.getField(i, 8);
                            int fallAngle = SpritePool.getField(i, 6);
                            int dirAngle = -12867;
                            // An x smaller than 819 in size is taken as straight along depth:
                            // 12867 for positive dirY and -12867 otherwise, which falls in the 223
                            // sector.
                            if (MathUtil.abs(dirX) < 819) {
                                if (dirY > 0) dirAngle = 12867;
                            } else {
                                dirAngle = MathUtil.angleBetween(dirY, dirX);
                            }
                            // The three sectors between 3216 and 22518 also choose by fallAngle;
                            // e.g. dirAngle 10000 with fallAngle 5000 gives 214, with 8000 gives
                            // 217, and with 12000 gives 219.
                            if (dirAngle >= 9650 && dirAngle < 16084) {
                                if (fallAngle > 2144 && fallAngle < 10722) {
                                    if (fallAngle < 6433) pinImage = 214;
                                    else pinImage = 217;
                                } else pinImage = 219;
                            } else if (dirAngle >= 3216 && dirAngle < 9650) {
                                if (fallAngle > 2144 && fallAngle < 10722) {
                                    if (fallAngle < 6433) pinImage = 215;
                                    else pinImage = 218;
                                } else pinImage = 220;
                            } else if (dirAngle >= -3216 && dirAngle < 3216) pinImage = 221;
                            else if (dirAngle >= -9650 && dirAngle < -3216) pinImage = 222;
                            else if (dirAngle >= -16084 && dirAngle < -9650) pinImage = 223;
                            else if (dirAngle >= 16084 && dirAngle < 22518) {
                                if (fallAngle > 2144 && fallAngle < 10722) {
                                    if (fallAngle < 6433) pinImage = 213;
                                    else pinImage = 216;
                                } else pinImage = 226;
                            } else if ((dirAngle >= 22518 && dirAngle < 25735) || (dirAngle < -22518 && dirAngle >= -25735)) pinImage = 225;
                            else if (dirAngle >= -22518 && dirAngle < -16084) pinImage = 224;
                            else pinImage = 212;
                        } else pinImage = 212;
                        // The larger offset applies to every pin drawn while a shot is active,
                        // whichever frame was chosen.
                        yOffset = 25;
                    }
                    // The theme offset is added to the pin frame whichever branch chose it.
                    int sprite = pinImage + ScoreBoard.themeOffsets[BowlingGame.mode];
                    // Anchors the sprite at its bottom centre on the projected point.
                    int boardX = -(GraphicsContext.getImageWidth(sprite) >> 1);
                    int boardY = -GraphicsContext.getImageHeight(sprite);
                    // z is the field 10 height read at the start of this entity; a raised pin is
                    // cut at its ground row, as the ball is.
                    boolean raised = z > 0;
                    if (raised) {
                        GraphicsContext.setClip(0, 0, GraphicsContext.getScreenWidth(), pointScratch[1]);
                    }
                    GraphicsContext.drawImage(sprite, pointScratch[0] + boardX, pointTop[1] + boardY + yOffset);
                    if (raised)
                        GraphicsContext.setClip(0, 0, GraphicsContext.getScreenWidth(), GraphicsContext.getScreenHeight());

                    // Puzzle challenges mark each pin at pointSide: 123 when field 12 is 1, and
                    // 122 otherwise.
                    if (Objects.active && BowlingGame.isPuzzleChallenge(BowlingGame.challenge)) {
                        int px = pointSide[0];
                        int py = pointSide[1];
                        if (SpritePool.getField(i, 12) == 1)
                            GraphicsContext.drawImage(123, px - 7, py);
                        else GraphicsContext.drawImage(122, px - 7, py);
                    }
                } else if (SpritePool.getField(i, 1) == 5 && SpritePool.hasFlag(i, 4) && !Objects.active) {
                    int bx = pointScratch[0];
                    int by = pointScratch[1];
                    int spinImg = 251;
                    int spinW = GraphicsContext.getImageWidth(251);
                    int spinPhase = 0;
                    // Beyond depth 114688 the frames start at 245 instead of 251, while spinW is
                    // still taken from 251.
                    if (pt[1] > 114688) spinImg = 245;
                    // A 1200-tick cycle of six phases; the loop finds the highest j with spinTick
                    // above j * 200, e.g. 450 gives phase 2, and both 200 and 0 give phase 0.
                    int spinTick = GameFlow.ticks % 1200;
                    for (int j = 5; j >= 0; j--) {
                        if (spinTick > j * 200) {
                            spinPhase = j;
                            break;
                        }
                    }
                    GraphicsContext.drawImage(spinImg + spinPhase, bx - (spinW >> 1), by);
                }
            } else if (type == 2 && !Objects.active) {
                // Scenery sprite.
                int z = SpritePool.getField(i, 5);
                // Field 5 is the scenery height.
                projectPoint(pointMid, pt[0], pt[1], z);
                int finalX = pointMid[0];
                int finalY = pointMid[1];
                int sprite = SpritePool.getField(i, 2);
                int h = GraphicsContext.getImageHeight(sprite);
                int w = GraphicsContext.getImageWidth(sprite);
                // Kind 1 is a single sprite, kind 2 a row tiled to the length in field 6, kind 3 a
                // four-frame sprite driven by a timer and the boost, and kind 4 an animation over
                // 600 ticks.
                if (kind == 1) {
                    int drawY = finalY - h;
                    // Sprites 187, 263 and 305 are pushed down so their bottom meets the screen's
                    // bottom edge whenever they would end above it.
                    if ((sprite == 187 || sprite == 263 || sprite == 305) && drawY + h < GraphicsContext.getScreenHeight()) {
                        drawY = GraphicsContext.getScreenHeight() - h;
                    }
                    GraphicsContext.drawImage(sprite, finalX - (w >> 1), drawY);
                } else if (kind == 2) {
                    int length = SpritePool.getField(i, 6);
                    projectPoint(pointMid, pt[0] + length, pt[1], z);
                    int endX = pointMid[0];
                    int offset;
                    // Tiles rightward in steps of the sprite width; when the last tile overshoots,
                    // one more copy is placed flush against endX. If finalX is already past endX,
                    // only that flush copy is drawn.
                    for (offset = 0; finalX + offset < endX; offset += w) {
                        GraphicsContext.drawImage(sprite, finalX + offset, finalY - h);
                    }
                    if (finalX + offset > endX) {
                        GraphicsContext.drawImage(sprite, endX - w, finalY - h);
                    }
                } else if (kind == 3) {
                    // Field 7 is a timer: below 300 the frame is 0, or 2 with boost; from 300 it
                    // is 1, or 3 with boost.
                    int timer = SpritePool.getField(i, 7);
                    int frame = 0;
                    if (timer >= 300) {
                        if (boostActive) {
                            frame = 3;
                        } else {
                            frame = 1;
                        }
                    } else if (boostActive) {
                        frame = 2;
                    }
                    GraphicsContext.drawImage(sprite + frame, finalX - (w >> 1), finalY - h);
                } else if (kind == 4) {
                    int timer = SpritePool.getField(i, 7);
                    int frames = SpritePool.getField(i, 8);
                    // Splits 600 ticks evenly over the field 8 frame count, which must be
                    // positive; a timer of 600 or more matches no slot and shows frame 0.
                    int step = 600 / frames;
                    int frame = 0;
                    for (int f = 0; f < frames; f++) {
                        if (timer < (f + 1) * step && timer >= f * step) {
                            frame = f;
                            break;
                        }
                    }
                    GraphicsContext.drawImage(sprite + frame, finalX - (w >> 1), finalY - h);
                }
            }
        }

        // Lane-side markers cycling along both gutters.
        if (BowlingGame.running && !BowlingGame.gameOver && !Objects.active && BowlingGame.mode == 1) {
            int laneX = BowlingGame.challengeIndex << 15;
            // Sixteen 100-tick steps per 1600-tick cycle; markers 3 and 7 run frames 266 to 269
            // from step 0, markers 2 and 6 from step 1, 1 and 5 from step 2, 0 and 4 from step 3,
            // and steps 7 to 15 show none.
            int markerStep = spinTimer % 1600 / 100;
            // Left markers sit 163 in from the lane's x, right markers 163 in from x + 14745, each
            // at the same four depths.
            projectPoint(markerPoints[0], laneX + 163, 50135, 0);
            projectPoint(markerPoints[1], laneX + 163, 89948, 0);
            projectPoint(markerPoints[2], laneX + 163, 117964, 0);
            projectPoint(markerPoints[3], laneX + 163, 138608, 0);
            projectPoint(markerPoints[4], laneX + 14745 - 163, 50135, 0);
            projectPoint(markerPoints[5], laneX + 14745 - 163, 89948, 0);
            projectPoint(markerPoints[6], laneX + 14745 - 163, 117964, 0);
            projectPoint(markerPoints[7], laneX + 14745 - 163, 138608, 0);
            // Cleared on every frame so that a marker outside its run fails the sprite > 0 test
            // below.
            for (int i = 0; i < markerSprites.length; i++) markerSprites[i] = 0;
            if (markerStep >= 0 && markerStep < 4) {
                markerSprites[3] = markerStep + 266;
                markerSprites[7] = markerStep + 266;
            }
            if (markerStep >= 1 && markerStep < 5) {
                markerSprites[2] = markerStep + 266 - 1;
                markerSprites[6] = markerStep + 266 - 1;
            }
            if (markerStep >= 2 && markerStep < 6) {
                markerSprites[1] = markerStep + 266 - 2;
                markerSprites[5] = markerStep + 266 - 2;
            }
            if (markerStep >= 3 && markerStep < 7) {
                markerSprites[0] = markerStep + 266 - 3;
                markerSprites[4] = markerStep + 266 - 3;
            }
            for (int i = 0; i < markerSprites.length; i++) {
                int sprite = markerSprites[i];
                if (sprite > 0) {
                    GraphicsContext.drawImage(sprite,
                            markerPoints[i][0] - (GraphicsContext.getImageWidth(sprite) >> 1),
                            markerPoints[i][1] - (GraphicsContext.getImageHeight(sprite) >> 1));
                }
            }
        }

        // The tracked sprite's position; its y, compared with anchor row 4 within 409, decides
        // between the score frame and the pin rack for scene type 8.
        int[] camera = SpritePool.getPosition(GameFlow.cameraIndex);

        // Score frame in the top right corner.
        if (BowlingGame.running && !BowlingGame.gameOver && (sceneType == 7 || sceneType == 11 && !Objects.rollInProgress || sceneType == 12 && !Objects.rollInProgress || sceneType == 8 && MathUtil.abs(camera[1] - sceneOffsets[4][1]) > 409)) {
            // Shown for scene type 7, for types 11 and 12 between rolls, and for type 8 while the
            // camera y is more than 409 from anchor row 4; the pin rack below covers the other
            // cases of types 8, 11 and 12.
            int ty = 2;
            // A box 30% of the screen width, placed 2 pixels in from the right edge.
            int tx = GraphicsContext.getScreenWidth() - 2 - GraphicsContext.getScreenWidth() * 3 / 10;
            boolean noBonus = BowlingGame.isBonusChallenge();

            ScoreBoard.drawFrameNumber(BowlingGame.getCurrentFrame(), tx, ty, true);
            // Roll marks go one cell below the frame number.
            int dotY = ty + ScoreBoard.cellHeight;

            // Between rolls on types 11 and 12, strike, roll and frame choose the flags; e.g. roll
            // 1 in frame 3 without a strike takes the else branch, while roll 1 in frame 9 takes
            // the inner roll-1 call. Otherwise only the roll number decides.
            if (!Objects.rollInProgress && (sceneType == 11 || sceneType == 12)) {
                if (!BowlingGame.isStrike() && (BowlingGame.getCurrentRoll() != 1 || BowlingGame.getCurrentFrame() == 9) && BowlingGame.getCurrentRoll() != 2) {
                    if (BowlingGame.getCurrentRoll() == 0)
                        ScoreBoard.drawFrame(BowlingGame.getCurrentPlayer(), BowlingGame.rolls[BowlingGame.getCurrentPlayer()], BowlingGame.getCurrentFrame(), BowlingGame.getCurrentRoll(), tx, dotY, true, false, false, false, true, noBonus);
                    else if (BowlingGame.getCurrentRoll() == 1)
                        ScoreBoard.drawFrame(BowlingGame.getCurrentPlayer(), BowlingGame.rolls[BowlingGame.getCurrentPlayer()], BowlingGame.getCurrentFrame(), BowlingGame.getCurrentRoll(), tx, dotY, true, true, false, false, true, noBonus);
                } else {
                    ScoreBoard.drawFrame(BowlingGame.getCurrentPlayer(), BowlingGame.rolls[BowlingGame.getCurrentPlayer()], BowlingGame.getCurrentFrame(), BowlingGame.getCurrentRoll(), tx, dotY, true, true, true, true, true, noBonus);
                }
            } else if (BowlingGame.getCurrentRoll() == 1) {
                ScoreBoard.drawFrame(BowlingGame.getCurrentPlayer(), BowlingGame.rolls[BowlingGame.getCurrentPlayer()], BowlingGame.getCurrentFrame(), BowlingGame.getCurrentRoll(), tx, dotY, true, false, false, false, true, noBonus);
            } else if (BowlingGame.getCurrentRoll() == 2) {
                ScoreBoard.drawFrame(BowlingGame.getCurrentPlayer(), BowlingGame.rolls[BowlingGame.getCurrentPlayer()], BowlingGame.getCurrentFrame(), BowlingGame.getCurrentRoll(), tx, dotY, true, true, false, false, true, noBonus);
            } else {
                ScoreBoard.drawFrame(BowlingGame.getCurrentPlayer(), BowlingGame.rolls[BowlingGame.getCurrentPlayer()], BowlingGame.getCurrentFrame(), BowlingGame.getCurrentRoll(), tx, dotY, false, false, false, false, true, noBonus);
            }
        }

        // Running score.
        if (BowlingGame.running && !BowlingGame.gameOver && BowlingGame.challenge != 6 && BowlingGame.challenge != 7 && BowlingGame.challenge != 8 && BowlingGame.challenge != 9 && BowlingGame.challenge != 10 && BowlingGame.challenge != 12 && BowlingGame.challenge != 13 && BowlingGame.challenge != 14 && !BowlingGame.isPuzzleChallenge(BowlingGame.challenge))
            GraphicsContext.drawString(2, Integer.toString(BowlingGame.scoreAt(BowlingGame.getCurrentPlayer(), BowlingGame.getCurrentFrame(), BowlingGame.isBonusChallenge())), GraphicsContext.getScreenWidth() / 38 + (GraphicsContext.getImageWidth(116) * 3 >> 1), 5 - (GraphicsContext.getFontHeight(2) >> 2));

        // Pin rack: one dot per pin of the current lane.
        if (sceneType == 8 && MathUtil.abs(camera[1] - sceneOffsets[4][1]) <= 409 || sceneType == 9 || sceneType == 10 || sceneType == 11 && Objects.rollInProgress || sceneType == 12 && Objects.rollInProgress) {
            // The rack is placed 41 pixels in from the right edge; pins 6 to 9 form the top row,
            // then 3 to 5, then 1 and 2, with pin 0 at the bottom, 10 pixels apart and 8 rows per
            // step.
            int rackX = GraphicsContext.getScreenWidth() - 30 - 5 - 6;
            // Finds the first slot that is a type 1 pin, with field 1 equal to 2, on the current
            // lane given by field 11; if none is found, the scan starts at slot 0.
            int firstPin = 0;
            for (int idx = 0; idx < SpritePool.slotCount; idx++) {
                if (SpritePool.getField(idx, 0) == 1 && BowlingGame.challengeIndex == SpritePool.getField(idx, 11) && SpritePool.getField(idx, 1) == 2) {
                    firstPin = idx;
                    break;
                }
            }
            // Reads the ten slots from firstPin onward; slots in that range that are not pins are
            // skipped.
            for (int i = firstPin; i < firstPin + 10; i++) {
                if (SpritePool.getField(i, 0) == 1 && SpritePool.getField(i, 1) == 2) {
                    int pin = i - firstPin;
                    int dotX = rackX;
                    int dotY = 5;
                    if (pin != 6) {
                        if (pin == 7) {
                            dotX += 10;
                        } else if (pin == 8) {
                            dotX += 20;
                        } else if (pin == 9) {
                            dotX += 30;
                        } else if (pin == 3) {
                            dotX += 5;
                            dotY += 8;
                        } else if (pin == 4) {
                            dotX += 15;
                            dotY += 8;
                        } else if (pin == 5) {
                            dotX += 25;
                            dotY += 8;
                        } else if (pin == 1) {
                            dotX += 10;
                            dotY += 16;
                        } else if (pin == 2) {
                            dotX += 20;
                            dotY += 16;
                        } else if (pin == 0) {
                            dotX += 15;
                            dotY += 24;
                        }
                    }
                    // Flag 1 set gives dot 101; otherwise the dot is 102, or in puzzle challenges
                    // 103 when field 12 is 1, 104 when flag 2 is clear, and 101 when it is set.
                    if (!SpritePool.hasFlag(i, 1)) {
                        int dotImage = 102;
                        if (BowlingGame.isPuzzleChallenge(BowlingGame.challenge)) {
                            if (SpritePool.getField(i, 12) == 1) {
                                dotImage = 103;
                            } else if (!SpritePool.hasFlag(i, 2) && !SpritePool.hasFlag(i, 1)) {
                                dotImage = 104;
                            } else {
                                dotImage = 101;
                            }
                        }
                        GraphicsContext.drawPanel(dotImage, dotX, dotY, 6, 6);
                    } else {
                        GraphicsContext.drawPanel(101, dotX, dotY, 6, 6);
                    }
                }
            }
        }

        // Label boxes over type 9 entities.
        if (sceneType == 16 && BowlingGame.mode != 2) {
            // Scans every slot, not only the active ones, for flagged type 9 entities; each one
            // gets the same labelText.
            for (int i = 0; i < SpritePool.slotCount; i++) {
                int type = SpritePool.getField(i, 0);
                int[] pos = SpritePool.getPosition(i);
                int z = SpritePool.getField(i, 2);
                if (type == 9 && SpritePool.hasFlag(i, 4)) {
                    projectPoint(pointScratch, pos[0], pos[1], z);
                    int px = pointScratch[0];
                    int labelW = GraphicsContext.getStringWidth(1, labelText);
                    int cx = px - labelW / 2;
                    // Keeps the box between 10% and 95% of the screen width and no higher than 10%
                    // of the height; e.g. on a 240-wide screen, a 100-wide label centred at x 30
                    // moves from -20 to 24.
                    if (cx < GraphicsContext.getScreenWidth() * 10 / 100)
                        cx = GraphicsContext.getScreenWidth() * 10 / 100;
                    if (cx + labelW > GraphicsContext.getScreenWidth() * 95 / 100)
                        cx = GraphicsContext.getScreenWidth() * 95 / 100 - labelW;
                    int cy = pointScratch[1];
                    if (cy < GraphicsContext.getScreenHeight() * 10 / 100)
                        cy = GraphicsContext.getScreenHeight() * 10 / 100;
                    int boxH = GraphicsContext.getFontHeight(1) + 4;
                    ScoreBoard.drawLabel(105, 16777215, cx, cy, boxH, labelText);
                    // Image 115 is drawn at the entity's x, 10 pixels above the box's bottom edge.
                    GraphicsContext.drawImage(115, px, cy + boxH - 10);
                }
            }
        }

        // Player and frame banner.
        if ((sceneType == 8 || sceneType == 16) && BowlingGame.getCurrentRoll() == 0 && MathUtil.abs(camera[1] - sceneOffsets[4][1]) > 409) {
            // Shown on scene types 8 and 16 before the first roll while the camera is away from
            // anchor row 4; the player line appears only with more than one player, and both lines
            // are centred from 40% of the screen height.
            GraphicsContext.setColor(16777215);
            if (BowlingGame.playerCount > 1) {
                // Players and frames are counted from 0, so one is added for display.
                String text = ResourceHelper.formatString(ResourceTable.getString(11), Integer.toString(BowlingGame.getCurrentPlayer() + 1));
                int sw = GraphicsContext.getStringWidth(2, text);
                GraphicsContext.drawString(2, text, (GraphicsContext.getScreenWidth() - sw) / 2, (GraphicsContext.getScreenHeight() << 2) / 10);
            }
            String text = ResourceHelper.formatString(ResourceTable.getString(10), Integer.toString(BowlingGame.getCurrentFrame() + 1));
            int sw = GraphicsContext.getStringWidth(2, text);
            GraphicsContext.drawString(2, text, (GraphicsContext.getScreenWidth() - sw) / 2, (GraphicsContext.getScreenHeight() << 2) / 10 + 15);
        }

        // Single characters of type 7 entities.
        for (int i = 0; i < SpritePool.slotCount; i++) {
            // Field 2 holds the character code, which is drawn at the raw pool position without
            // projection.
            if (SpritePool.getField(i, 0) == 7 && SpritePool.hasFlag(i, 4)) {
                int[] pos = SpritePool.getPosition(i);
                String s = "" + (char) SpritePool.getField(i, 2);
                GraphicsContext.setColor(16763904);
                GraphicsContext.drawString(4, s, pos[0], pos[1]);
            }
        }

        // Drawn last, over all HUD elements.
        drawOverlaySprites();
    }

    // Animated type 8 entities.
    private static void drawOverlaySprites() {
        // Fields used: 2 base frame, 3 and 4 size, 5 height, 7 frame duration, 8 delay, 9 life, 10
        // frame count, 11 rise, and 12 loop flag.
        for (int idx = 0; idx < SpritePool.slotCount; idx++) {
            int type = SpritePool.getField(idx, 0);
            if (type == 8) {
                int life = SpritePool.getField(idx, 9);
                int dur = SpritePool.getField(idx, 7);
                int delay = SpritePool.getField(idx, 8);
                int frames = SpritePool.getField(idx, 10);
                int loop = SpritePool.getField(idx, 12);
                // Visible from life equal to delay until life + delay passes dur * frames, or
                // always while looping; e.g. dur 100, frames 4 and delay 50 show life 50 to 350.
                if (life >= delay && life + delay <= dur * frames || loop == 1) {
                    int[] pos = SpritePool.getPosition(idx);
                    int base = SpritePool.getField(idx, 2);
                    int w = SpritePool.getField(idx, 3);
                    int h = SpritePool.getField(idx, 4);
                    int height = SpritePool.getField(idx, 5);
                    // Elapsed frames wrap at the frame count; with the numbers above, life 260
                    // gives (260 - 50) / 100 = 2.
                    int frame = (life - delay) / dur % frames;
                    int rise = SpritePool.getField(idx, 11);
                    projectPoint(pointScratch, pos[0], pos[1], height);
                    // Centred on the projected point and lifted 10 pixels plus the rise field.
                    GraphicsContext.drawImage(base + frame, pointScratch[0] - (w >> 1), pointScratch[1] - (h >> 1) - 10 - rise);
                }
            }
        }
    }

    public static void beginMessage() {
        // Restarts the reveal clock from zero.
        elapsedTicks = 0;
        animating = true;
    }

    public static void endMessage() {
        // Calls clearType7Flags, the same step typeMessage takes when the reveal times out.
        SpritePool.clearType7Flags();
        animating = false;
    }

    public static void startFlash() {
        // tickTimers adds 20 per call, so the flash frames run until the timer passes 700 on the
        // 36th tick.
        flashTimer = 0;
        flashActive = true;
    }

    public static void startFade() {
        // blinkOn is first updated on the next tick, and the fade runs until fadeTimer reaches
        // 1300, which takes 65 ticks.
        fadeTimer = 0;
        fadeActive = true;
    }

    // Advances all animation clocks by one tick.
    public static void tickTimers() {
        // elapsedTicks and flashTimer advance on every call, whether or not their animation is
        // running.
        elapsedTicks += 20;
        flashTimer += 20;
        // The decrement inside the condition runs only while boost is active with time left; e.g.
        // boostTimer 30 becomes 10, then -10, which resets it to 0 and ends the boost.
        if (boostActive && boostTimer > 0 && (boostTimer -= 20) <= 0) {
            boostTimer = 0;
            boostActive = false;
        }
        if (fadeActive) {
            if (fadeTimer < 1300) {
                fadeTimer += 20;
                // blinkOn is true for timer values 0 to 199, false for 200 to 399, and so on; e.g.
                // fadeTimer 420 gives 2, which is even, so blinkOn is true.
                blinkOn = ((fadeTimer / 200) & 1) == 0;
            } else {
                // Ends with blinkOn false, so pins hidden by the blink test stay hidden until
                // blinkOn is set again.
                fadeActive = false;
                blinkOn = false;
            }
        }
        if (spinEnabled) spinTimer += 20;
    }

    // Reveals the next character of messageText every 80 ticks; ends after 2000 ticks.
    public static void typeMessage() {
        // Each label starts at half the screen height, with one fifth of the height as its target.
        int startY = GraphicsContext.getScreenHeight() >> 1;
        int targetY = GraphicsContext.getScreenHeight() / 5;
        int i, idx;
        // i becomes the first index whose 80-tick slot is still running, which is elapsedTicks /
        // 80 for times in range; the scan stops before index 24, so characters past index 23 are
        // never revealed.
        for (i = -1, idx = 0; idx < SceneRenderer.messageText.length(); idx++) {
            if ((idx + 1) * 80 >= 2000) break;
            if (elapsedTicks < (idx + 1) * 80) {
                i = idx;
                break;
            }
        }
        // No running slot was found; the reveal ends only once elapsedTicks reaches 2000.
        if (i == -1) {
            if (elapsedTicks >= 2000) {
                SpritePool.clearType7Flags();
                animating = false;
            }
        } else if (i > typeIndex) {
            Objects.createLabel(new StringBuffer().append("").append(SceneRenderer.messageText.charAt(i)).toString(), typeX, startY, typeX, targetY, 950);
            // The same character's width is added so that the next label starts right after it.
            typeX += GraphicsContext.getCharWidth(SceneRenderer.messageText.charAt(i));
            typeIndex = i;
        }
    }

    public static int cornerImageHeight() {
        // Height 119 for mode 1, 122 for mode 2, and 103 for any other mode.
        if (BowlingGame.mode == 1) return 119;
        if (BowlingGame.mode == 2) return 122;
        return 103;
    }

    // Largest of cornerImageHeight() and the mode's fixed values.
    public static int iconRowHeight() {
        // One row of eight heights per mode, indexed 0 to 2; e.g. for mode 0 the row maximum is
        // 85, below 103, so 103 is returned.
        int[][] heights = {{85, 75, 75, 77, 78, 81, 63, 57}, {85, 76, 76, 78, 86, 84, 82, 57}, {85, 75, 76, 76, 74, 83, 97, 57}};
        int max = cornerImageHeight();
        for (int i = heights[BowlingGame.mode].length - 1; i >= 0; i--) {
            if (heights[BowlingGame.mode][i] > max) max = heights[BowlingGame.mode][i];
        }
        return max;
    }

    // Panel with the challenge icon and the mode icon.
    public static void drawInfoPanel(MenuItem mi) {
        // icon stays 0 for a puzzle challenge whose group is outside 0 to 8, and for a challenge
        // that matches no branch.
        int icon = 0;
        int x = mi.paintX;
        int y = mi.paintY;
        int w = mi.width;
        int h = iconRowHeight();
        // The box height is the item height plus the icon row.
        ScoreBoard.drawBorderedBox(105, 16777215, x, y, w, mi.height + h);
        // Score challenges take the themed icon 232, puzzle challenges pick by challengeGroup 0 to
        // 8, and challenges 6 to 14 each have a fixed icon.
        if (BowlingGame.isScoreChallenge(BowlingGame.challenge))
            icon = 232 + ScoreBoard.themeOffsets[BowlingGame.mode];
        else if (BowlingGame.isPuzzleChallenge(BowlingGame.challenge)) {
            if (BowlingGame.challengeGroup == 0) icon = 233;
            else if (BowlingGame.challengeGroup == 1) icon = 234;
            else if (BowlingGame.challengeGroup == 2) icon = 235;
            else if (BowlingGame.challengeGroup == 3) icon = 292;
            else if (BowlingGame.challengeGroup == 4) icon = 293;
            else if (BowlingGame.challengeGroup == 5) icon = 294;
            else if (BowlingGame.challengeGroup == 6) icon = 338;
            else if (BowlingGame.challengeGroup == 7) icon = 339;
            else if (BowlingGame.challengeGroup == 8) icon = 340;
        } else if (BowlingGame.challenge == 6) icon = 236;
        else if (BowlingGame.challenge == 7) icon = 237;
        else if (BowlingGame.challenge == 8) icon = 238;
        else if (BowlingGame.challenge == 9) icon = 295;
        else if (BowlingGame.challenge == 10) icon = 296;
        else if (BowlingGame.challenge == 11) icon = 297;
        else if (BowlingGame.challenge == 12) icon = 341;
        else if (BowlingGame.challenge == 13) icon = 342;
        else if (BowlingGame.challenge == 14) icon = 343;
        // The right-hand icon is the current mode's corner image.
        drawPanelRow(icon, ScoreBoard.cornerImageIds[BowlingGame.mode], mi);
    }

    // Left icon centred in the space left of the right icon, right icon in the bottom right corner.
    private static void drawPanelRow(int leftIcon, int rightIcon, MenuItem panel) {
        int x = panel.paintX;
        int y = panel.paintY;
        int w = panel.width;
        int h = iconRowHeight();
        // Bottom of the panel, measured from y: the item height plus the icon row.
        int topAdvance = panel.height + h;
        int vSpan = GraphicsContext.getImageWidth(rightIcon);
        int lh = GraphicsContext.getImageHeight(leftIcon);
        int lw = GraphicsContext.getImageWidth(leftIcon);
        // Half the width left after a 2-pixel margin and both icons; e.g. w 200, a right icon 40
        // wide and a left icon 60 wide give midGap 49, so the left icon is drawn at x + 51.
        int midGap = (w - 2 - vSpan - lw) >> 1;
        // Vertically centred in the icon row at the panel's bottom.
        GraphicsContext.drawImage(leftIcon, x + midGap + 2, y + topAdvance - h + ((h - lh) >> 1));
        // Placed 2 pixels in from both the right and bottom edges.
        GraphicsContext.drawImage(rightIcon, x + w - vSpan - 2, y + topAdvance - GraphicsContext.getImageHeight(rightIcon) - 2);
    }

    // Panel with only the mode icon.
    public static void drawInfoBadge(MenuItem mi) {
        int icon = 0;
        int x = mi.paintX;
        int y = mi.paintY;
        int w = mi.width;
        // Uses the corner image height, not iconRowHeight, since only the mode icon is drawn.
        int h = cornerImageHeight();
        ScoreBoard.drawBorderedBox(105, 16777215, x, y, w, mi.height + h);
        icon = ScoreBoard.cornerImageIds[BowlingGame.mode];
        GraphicsContext.drawImage(icon, x + w - GraphicsContext.getImageWidth(icon) - 2, y + h + mi.height - GraphicsContext.getImageHeight(icon) - 2);
    }

    // Panel with icon 124 and the mode icon.
    public static void drawInfoTimer(MenuItem mi) {
        int icon = 0;
        int x = mi.paintX;
        int y = mi.paintY;
        int w = mi.width;
        int h = iconRowHeight();
        ScoreBoard.drawBorderedBox(105, 16777215, x, y, w, mi.height + h);
        // Icon 124 takes the left slot that drawInfoPanel fills with the challenge icon.
        icon = 124;
        drawPanelRow(icon, ScoreBoard.cornerImageIds[BowlingGame.mode], mi);
    }

    // Panel with icon 151 in the bottom right corner.
    public static void drawInfoMedal(MenuItem mi) {
        int icon = 0;
        int x = mi.paintX;
        int y = mi.paintY;
        int w = mi.width;
        int h = cornerImageHeight();
        ScoreBoard.drawBorderedBox(105, 16777215, x, y, w, mi.height + h);
        // Placed 2 pixels in from the bottom-right corner, like the mode icon in drawInfoBadge.
        icon = 151;
        GraphicsContext.drawImage(icon, x + w - GraphicsContext.getImageWidth(icon) - 2, y + h + mi.height - GraphicsContext.getImageHeight(icon) - 2);
    }

    // Tiles a sprite band horizontally from fromX to toX.
    private static void drawRepeatedSprite(int sprite, int fromX, int toX, int topY, int bottomY) {
        // Each tile is drawn by drawVerticalBands with equal start and end x, squeezing the sprite
        // into the rows from topY to bottomY.
        int tw = GraphicsContext.getImageWidth(sprite);
        int i = fromX;
        while (i < toX) {
            drawVerticalBands(sprite, i, i, topY, bottomY - topY);
            i += tw;
        }
        // A last tile that overruns toX is redrawn flush against toX; e.g. tile width 30 from 0 to
        // 100 draws at 0, 30, 60 and 90, then again at 70.
        if (i > toX) {
            drawVerticalBands(sprite, toX - tw, toX - tw, topY, bottomY - topY);
        }
    }

    // Projects (worldX, worldY, worldZ) relative to the tracked sprite into screen x and y.
    private static void projectPoint(int[] pt, int worldX, int worldY, int worldZ) {
        // The tracked sprite's x and y offset the screen x and the height, while the fixed
        // cameraHeight gives the eye depth.
        int[] camera = SpritePool.getPosition(GameFlow.cameraIndex);
        pt[0] = -(worldX - camera[0]);
        pt[1] = -(worldZ - camera[1]);
        pt[2] = -(worldY - cameraHeight);
        // Adds the z level times the depth to the height offset before scaling.
        pt[1] += MathUtil.fixedMultiply(Objects.getZLevel(), pt[2]);
        // Perspective scale is cameraDistance / depth, so smaller depths give larger scales.
        int scale = MathUtil.fixedDivide(cameraDistance, pt[2]);
        int gx = GraphicsContext.getScreenWidth() >> 1;
        int gy = GraphicsContext.getScreenHeight() >> 1;
        // Negated twice, so screen x equals the centre plus (worldX - camera x) times scale.
        pt[0] = gx + MathUtil.fixedToInt(-MathUtil.fixedMultiply(pt[0], scale));
        pt[1] = gy + MathUtil.fixedToInt(-MathUtil.fixedMultiply(pt[1], scale));
    }

    // Screen y of a point at depth worldY; the second argument is not used.
    private static int projectY(int worldY, int worldZ) {
        // Matches projectPoint's y with worldZ 0, so the height offset is the camera y.
        int up = -(0 - SpritePool.getPosition(GameFlow.cameraIndex)[1]);
        int depth = -(worldY - cameraHeight);
        int scale = MathUtil.fixedDivide(cameraDistance, depth);
        return (GraphicsContext.getScreenHeight() >> 1) + MathUtil.fixedToInt(-MathUtil.fixedMultiply(up + MathUtil.fixedMultiply(Objects.getZLevel(), depth), scale));
    }

    // Screen x of a point at worldX and depth worldY.
    private static int projectX(int worldX, int worldY) {
        // Matches projectPoint's x for the same world x and depth.
        int side = -(worldX - SpritePool.getPosition(GameFlow.cameraIndex)[0]);
        int depth = -(worldY - cameraHeight);
        int scale = MathUtil.fixedDivide(cameraDistance, depth);
        return (GraphicsContext.getScreenWidth() >> 1) + MathUtil.fixedToInt(-MathUtil.fixedMultiply(side, scale));
    }

    // Screen size of a world size at the given depth.
    private static int scaleAt(int size, int depth) {
        // Size times cameraDistance / depth, the same scale projectPoint uses, so sizes match
        // projected positions at that depth.
        depth = -(depth - cameraHeight);
        return MathUtil.fixedToInt(MathUtil.fixedMultiply(size, MathUtil.fixedDivide(cameraDistance, depth)));
    }

    // Draws a sprite one screen row at a time from row bottomRow - 1 upward, converging toward the screen centre.
    private static void drawRowStrip(int sprite, int topSpriteRow, int bottomX, int horizonY, int topRow, int bottomRow) {
        int halfW = GraphicsContext.getImageWidth(sprite) >> 1;
        int h = GraphicsContext.getImageHeight(sprite);
        int w = GraphicsContext.getScreenWidth();
        // Sprite rows from topSpriteRow to the bottom are spread over screen rows topRow to
        // bottomRow.
        int spriteRows = h - topSpriteRow;
        int bottomCentreX = bottomX + halfW;
        int offset;
        // Walks up from bottomRow - 1; offset shifts the sprite so the matching sprite row lands
        // on this screen row, e.g. topSpriteRow 0, height 40, rows 10 to 50: at i 30 the offset is
        // -20, showing sprite row 20. The loop stops once offset turns positive.
        for (int i = bottomRow - 1; (offset = -topSpriteRow - (i - topRow) * spriteRows / (bottomRow - topRow)) <= 0; i--) {
            // alpha is (i + 1) / bottomRow with 8192 as one; it is 8192 on the bottom row and
            // shrinks toward the horizon, so x slides from bottomX toward the screen centre.
            int alpha = MathUtil.intToFixed(i + 1) / bottomRow;
            int drawX = MathUtil.fixedToInt(alpha * bottomCentreX + (8192 - alpha) * (w >> 1)) - halfW;
            if (drawX < w) {
                // A one-row clip, so each drawImage call paints only this screen row.
                GraphicsContext.setClip(0, horizonY + i, w, 1);
                GraphicsContext.drawImage(sprite, drawX, horizonY + i + offset);
            }
        }
        GraphicsContext.setClip(0, 0, GraphicsContext.getScreenWidth(), GraphicsContext.getScreenHeight());
    }

    // Draws a sprite squeezed into rowCount rows starting at y, x moving from fromX to toX.
    private static void drawVerticalBands(int sprite, int fromX, int toX, int y, int rowCount) {
        int h = GraphicsContext.getImageHeight(sprite);
        int w = GraphicsContext.getScreenWidth();
        for (int i = 0; i < rowCount; i++) {
            // t runs from 0 toward 8192 across the rows; with equal fromX and toX, as
            // drawRepeatedSprite passes them, x stays fixed.
            int t = (i << 13) / rowCount;
            int xFixed = t * toX + (8192 - t) * fromX;
            GraphicsContext.setClip(0, y, w, 1);
            // The image is shifted up so that sprite row i * h / rowCount lands on this screen
            // row; with rowCount equal to 2h each sprite row is shown twice.
            int dh = i * h / rowCount;
            GraphicsContext.drawImage(sprite, MathUtil.fixedToInt(xFixed), y - dh);
            y = y + 1;
        }
        GraphicsContext.setClip(0, 0, GraphicsContext.getScreenWidth(), GraphicsContext.getScreenHeight());
    }

    // Draws a sprite in 4 pixel wide columns, merging columns that sample the same sprite position.
    public static void drawRoadSegment(int sprite, int rightY, int leftY, int x, int width, int spriteFromX, int spriteToX) {
        int w = GraphicsContext.getImageWidth(sprite);
        int screenW = GraphicsContext.getScreenWidth();
        int screenH = GraphicsContext.getScreenHeight();
        int column = 0;
        // A negative x is handled by turning the skipped width into the starting column and
        // drawing from screen x 0.
        if (x < 0) {
            column = -x;
            x = 0;
        }
        // Fraction of the width already skipped, with 8192 as one; one drawY for the whole call
        // interpolates from leftY to rightY by it, and width 0 divides by zero.
        int fraction = (column << 13) / width;
        int drawY = MathUtil.fixedToInt(fraction * rightY + (8192 - fraction) * leftY);
        int stripWidth;
        // column advances by 4 plus any merged width, keeping pace with x.
        for (; column < width; column += stripWidth, column += 4) {
            int step = 4;
            boolean last = false;
            // The final column takes the remaining width and ends the loop after drawing.
            if (column + 4 >= width) {
                step = width - column;
                last = true;
            }
            stripWidth = 0;
            // sampleX places sprite column column * w / width at screen x; e.g. w 64, width 128,
            // column 40 and x 40 give sprite column 20 and sampleX 20.
            int sampleX = x - column * w / width;
            // Skips the draw unless the sprite's spriteFromX to spriteToX range overlaps this
            // strip.
            if (sampleX + spriteToX > x && sampleX + spriteFromX < x + step) {
                if (!last) {
                    int nextColumn = column + 4;
                    int nextX = x + 4;
                    // Extends the strip while following columns would give the same sampleX, so
                    // one drawImage covers them; it stops at width, at the screen edge, or at a
                    // different sample.
                    while (!last && nextColumn < width && nextX < screenW) {
                        int grow = 4;
                        if (column + 4 >= width) {
                            grow = 4 + (width - column);
                            last = true;
                        }
                        if (nextX - nextColumn * w / width != sampleX) {
                            break;
                        }
                        nextColumn += grow;
                        nextX += grow;
                        stripWidth += grow;
                    }
                }
                step += stripWidth;
                // Clips to the strip so only its columns are painted.
                GraphicsContext.setClip(x, 0, step, screenH);
                GraphicsContext.drawImage(sprite, sampleX, drawY);
            }
            // Stops at the screen's right edge or after the last column.
            if ((x += step) >= screenW || last) {
                break;
            }
        }
        GraphicsContext.setClip(0, 0, GraphicsContext.getScreenWidth(), GraphicsContext.getScreenHeight());
    }

    // Draws the aim band in 3-row steps, coloured by the band the row falls into.
    private static void drawStripedSegment(int topX, int bottomX, int topY, int width, int height, int slA, int visibleRows, int[] colors) {
        int screenW = GraphicsContext.getScreenWidth();
        // widthFixed is the near-end width; the far end is one seventh of it.
        int widthFixed = MathUtil.intToFixed(width);
        int topWidthFixed = widthFixed / 7;
        for (int i = 0; i < visibleRows; i += 3) {
            // Fraction of the way from the far end at topX to the near end at bottomX, with 8192
            // as one; height must be nonzero whenever rows are visible.
            int t = (i << 13) / height;
            int leftFixed = t * bottomX + (8192 - t) * topX;
            // A 3-row clip per step, matching the loop's stride.
            GraphicsContext.setClip(0, topY + i, screenW, 3);
            int baseY = topY + i;
            // This reduces to height + 1.
            int rowCount = topY + height - topY + 1;
            // The far edge is shifted right by half the width lost at the far end, centring the
            // narrower top.
            int farEdge = leftFixed + (widthFixed - topWidthFixed >> 1);
            int nearEdge = leftFixed;
            int bands = colors.length;
            // Rows are split evenly among the colour bands; e.g. height 129 with the 13 charge
            // colours gives bands 10 rows tall.
            int bandH = rowCount / bands;
            int firstLine = 0;
            int lastLine = topY + rowCount;
            // firstLine is this step's row offset from topY, and lastLine is capped at the step's
            // clip end 3 rows lower.
            if (topY < baseY) {
                firstLine = baseY - topY;
            }
            int clipEnd = baseY + 3;
            if (lastLine > clipEnd) {
                lastLine -= lastLine - clipEnd;
            }
            int firstX = 0;
            int firstWidth = 0;
            int lastX = 0;
            int lastWidth = 0;
            int bandColor = 0;
            // Takes the colour of the band holding firstLine; rows past the last full band, or a
            // matched colour of 0, fall back to the last colour.
            for (int bandI = 0; bandI < bands; bandI++) {
                if (firstLine < (bandI + 1) * bandH && firstLine >= bandI * bandH) {
                    bandColor = colors[bandI];
                    break;
                }
            }
            if (bandColor == 0) {
                bandColor = colors[bands - 1];
            }
            // A colour of -1 would skip the step; neither colour table here holds -1.
            if (bandColor != -1) {
                GraphicsContext.setColor(bandColor);
                // Draws each row of the step at the interpolated x and width, whose weights sum to
                // rowCount - 1.
                for (; topY + firstLine < lastLine; firstLine++) {
                    int rowX = MathUtil.fixedToInt((nearEdge * firstLine + farEdge * (rowCount - firstLine - 1)) / rowCount);
                    int rowWidth = MathUtil.fixedToInt((widthFixed * firstLine + topWidthFixed * (rowCount - firstLine - 1)) / rowCount);
                    GraphicsContext.drawHLine(rowX, topY + firstLine, rowWidth);
                    // The step's first row sets the first edge point, and every later row
                    // overwrites the last edge point.
                    if (firstLine != 0 && firstLine != baseY - topY) {
                        lastX = rowX;
                        lastWidth = rowWidth;
                    } else {
                        firstX = rowX;
                        firstWidth = rowWidth;
                    }
                }
                GraphicsContext.setColor(bandColor);
                // Edge lines of the band.
                GraphicsContext.drawLine(lastX, lastLine, firstX, topY);
                // The right edge is drawn three times, one pixel apart, from the step's last row
                // up to topY, all inside the 3-row clip.
                GraphicsContext.drawLine(lastX + lastWidth, lastLine, firstX + firstWidth, topY);
                GraphicsContext.drawLine(lastX + lastWidth - 1, lastLine, firstX + firstWidth - 1, topY);
                GraphicsContext.drawLine(lastX + lastWidth - 2, lastLine, firstX + firstWidth - 2, topY);
            }
        }
        GraphicsContext.setClip(0, 0, GraphicsContext.getScreenWidth(), GraphicsContext.getScreenHeight());
    }

    // True while the tracked sprite still moves or is away from the camera focus.
    public static boolean isCameraMoved() {
        // A speed above 81 on either axis counts as moving.
        int[] vel = SpritePool.getVelocity(GameFlow.cameraIndex);
        if (MathUtil.abs(vel[0]) > 81 || MathUtil.abs(vel[1]) > 81) {
            return true;
        }
        // A focus of 0 on both x and y counts as no focus, so only velocity decides.
        if (focusPoint[0] != 0 || focusPoint[1] != 0) {
            int[] camera = SpritePool.getPosition(GameFlow.cameraIndex);
            // Away means more than 819 off on x or on y.
            if (MathUtil.abs(camera[0] - focusPoint[0]) > 819 || MathUtil.abs(camera[1] - focusPoint[1]) > 819) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Projects the corners of the given lane.
    private static void setupCameraSlot(int slot) {
        // Converts a lane index to x: one lane is 32768 wide, as in rowOffset.
        slot = slot << 15;
        // laneBounds holds the left x in 0, the start depth in 1, the width in 2 and the length in
        // 3.
        projectPoint(leftEdgeNear, slot + Objects.laneBounds[0], Objects.laneBounds[1], 0);
        projectPoint(rightEdgeNear, slot + Objects.laneBounds[0] + Objects.laneBounds[2], Objects.laneBounds[1], 0);
        // With a shot active, the end row sits 18432 past the lane start instead of at the lane's
        // full length.
        if (Objects.active) {
            projectPoint(leftEdge, slot + Objects.laneBounds[0], Objects.laneBounds[1] + 18432, 0);
            projectPoint(rightEdge, slot + Objects.laneBounds[0] + Objects.laneBounds[2], Objects.laneBounds[1] + 18432, 0);
        } else {
            if (BowlingGame.mode == 2) {
                projectPoint(leftEdgeTop, slot + Objects.laneBounds[0], Objects.laneBounds[1], 1228);
                projectPoint(rightEdgeTop, slot + Objects.laneBounds[0] + Objects.laneBounds[2], Objects.laneBounds[1], 1228);
                projectPoint(leftEdgeFar, slot + Objects.laneBounds[0], Objects.laneBounds[1] + Objects.laneBounds[3], 1228);
                projectPoint(rightEdgeFar, slot + Objects.laneBounds[0] + Objects.laneBounds[2], Objects.laneBounds[1] + Objects.laneBounds[3], 1228);
            }
            projectPoint(leftEdge, slot + Objects.laneBounds[0], Objects.laneBounds[1] + Objects.laneBounds[3], 0);
            projectPoint(rightEdge, slot + Objects.laneBounds[0] + Objects.laneBounds[2], Objects.laneBounds[1] + Objects.laneBounds[3], 0);
        }
    }

    /**
     * Depth from the eye is cameraHeight minus z; the result is half the screen height times depth
     * / cameraDistance, plus y times depth, and setupLayout uses it for the anchor rows.
     */
    private static int computeHorizonY(int z, int y) {
        z = cameraHeight - z;
        return (GraphicsContext.getScreenHeight() / 2) * MathUtil.fixedDivide(z, cameraDistance) + MathUtil.fixedMultiply(y, z);
    }

    // Offset that grows with the distance of the screen height from 208, up to its value at a height of 320.
    public static int computeCameraOffset() {
        int screenH = GraphicsContext.getScreenHeight();
        int offset = 0;
        // e.g. 240 rows give 8192 * 32 * 28 / 112 / 100 = 655, 160 rows give 8192 * 48 * 18 / 80 /
        // 100 = 884, and exactly 208 rows give 0.
        if (screenH >= 320)
            offset = 2293;
        else if (screenH > 208)
            offset = 8192 * (screenH - 208) * 28 / 112 / 100;
        else if (screenH < 208)
            offset = 8192 * (208 - screenH) * 18 / 80 / 100;
        return offset;
    }
}
