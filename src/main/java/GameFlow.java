/*
 * Runs a bowling game as one static state machine keyed by screenId. changeScreen switches
 * screens, queues soft-key values via EngineCore and builds each screen's MenuItem panel.
 * handleKey reacts to fire, left, right and back. tick advances loading, meters, steering and
 * timers by 20 per call, and paint draws the scene and the panel. buildLevel creates the ball,
 * pins, scenery and camera; each roll then cycles screens 7 to 12 until finishTurnRoll picks the
 * next screen and saves, possibly opening the score, reward or result screen. buildLevel must set
 * ballIndex and cameraIndex before the rolling screens run. Hints overlay any screen as screen 14.
 */
import javax.microedition.lcdui.Image;

public final class GameFlow {
    /**
     * Shown as the choices of main-menu item 1. The chosen string is parsed with Integer.parseInt
     * into the player count. Its index lives in mainMenu.selectedIdx[1] and is matched back
     * against BowlingGame.playerCount when the menu is built.
     */
    private static String[] playerChoices = {"2", "3", "4", "5", "6", "20"};
    /**
     * Choices of main-menu item 2. The selected entry is parsed into the frame count passed to
     * BowlingGame.startGame. A stored frameCount not in this list leaves the selection at index 0.
     */
    private static String[] frameChoices = {"5", "10", "20"};
    /**
     * SpritePool slot of the player's ball, set by buildLevel(true). The ball's position and
     * velocity reads in tick, handleKey and finishTurnRoll index through it.
     */
    public static int ballIndex;
    /**
     * SpritePool slot of the camera created at the end of buildLevel. tick and finishTurnRoll
     * write its x and y directly, either to follow the ball or to jump between scene rows.
     */
    public static int cameraIndex;
    /**
     * Number of the active screen, which tick, handleKey and paint dispatch on. It is written only
     * by changeScreen.
     */
    public static int screenId;
    /**
     * Screen underneath the hint overlay. changeScreen does not overwrite it when leaving screen
     * 14, so after several hint pages, dismissal returns to the screen that raised the first one.
     */
    private static int previousScreenId;
    /**
     * Grows by 20 on every tick and is reset to 0 when a game starts. It therefore stays a
     * multiple of 20, which steerBall's modulus test relies on.
     */
    public static int ticks;
    /**
     * Play time. It grows by 20 per tick only while idleTicks is below 30000, so counting stops
     * after 1500 ticks without a key press and resumes after the next key.
     */
    public static int elapsedTicks;
    /**
     * Cleared by every handleKey call and advanced by tick.
     */
    private static int idleTicks;
    /**
     * Number of loading steps, taken from ResourceTable.countItems on entering screen 1. Zero
     * means nothing to load, and the loading screen then stays put.
     */
    private static int loadSteps;
    /**
     * Loading steps done so far. tick performs one ResourceTable.loadAll per step, and paint turns
     * the count into a progress percentage.
     */
    private static int loadStep;
    /**
     * Player count from the main menu. showResult sizes its score arrays with it, and
     * beginChallenge copies it to ScoreBoard.playerRows.
     */
    public static int players = 1;
    /**
     * Each panel field here is rebuilt by changeScreen or its helpers on entering its screen, then
     * fed keys, updates and paints for that screen. mainMenu is the one panel reused across
     * visits.
     */
    private static MenuItem titleMenu;
    private static MenuItem mainMenu;
    private static MenuItem infoPanel;
    private static MenuItem levelPanel;
    private static MenuItem puzzlePanel;
    private static MenuItem scorePanel;
    private static MenuItem promptPanel;
    private static MenuItem textPanel;
    private static MenuItem hintPanel;
    /**
     * Ticks counted on screen 12 before the turn may end. It is reset when the turn finishes by
     * fire or by timeout.
     */
    private static int pauseTicks;
    /**
     * Ticks on screen 11 during which the ball's vertical velocity was zero. finishTurnRoll runs
     * once 1500 of these have accumulated.
     */
    private static int waitTicks;
    /**
     * Records which side randomizeDirection last shifted the ball to; true means the negative x
     * shift.
     */
    public static boolean flipped;
    /**
     * Story pages: the resource string for the current mode split on "###". lineIndex selects the
     * page shown by showTitleText.
     */
    private static String[] titleLines;
    private static int lineIndex;
    /**
     * Pages of the pending hint, split on "###" by setHintText. It becomes null once dismissed,
     * which makes showNextHint do nothing.
     */
    private static String[] hintLines;
    private static int hintIndex;
    /**
     * Tells continueGame which path to take: 7 after restartLevel, 8 after resumeSavedGame, 0 for
     * a fresh start. continueGame resets it to 0 when done.
     */
    private static int pendingScreenId;
    /**
     * Set by every fire on the result screen. For game type 0, a second fire finds it already true
     * and quits.
     */
    private static boolean resultConfirmed = false;
    /**
     * Forces the main menu to be rebuilt on the next entry to screen 2; it is cleared once the
     * menu is built.
     */
    private static boolean firstVisit = true;
    /**
     * Decides what the loading screen does when it finishes: true runs continueGame, false returns
     * to screen 0.
     */
    private static boolean autoStart = false;

    /**
     * The loading screen gets -1; every other screen gets the same fixed music id.
     */
    public static int musicId() {
        if(screenId == 1) return -1;
        return 0x330000;
    }

    /**
     * The resets go through resetState(true), which switches to screen 0. firstVisit is then set
     * so the next main-menu visit rebuilds its panel.
     */
    public static void init() {
        Objects.reset();
        resetState(true);
        firstVisit = true;
        DifficultyScreen.resetLayout();
    }

    /**
     * Clears game, object, label and sprite type-9 flag state, and restores a single player. With
     * changeScreen false the current screen is kept, which restartLevel uses for challenge games.
     */
    public static void resetState(boolean changeScreen) {
        Objects.reset();
        BowlingGame.reset();
        ticks = 0;
        players = 1;
        resultConfirmed = false;
        elapsedTicks = 0;
        SceneRenderer.labelText = "";
        SpritePool.clearType9Flags();
        // With changeScreen true the game returns to screen 0, and that changeScreen call may also
        // raise screen 0's hint.
        if(changeScreen) changeScreen(0);
    }

    /**
     * Restarts the current location. pendingScreenId 7 steers the later continueGame into its
     * restart path. For type 1, challenge and challengeIndex are captured before resetState and
     * written back, so the player stays on the selected challenge; other types go through screen
     * 0.
     */
    public static void restartLevel() {
        pendingScreenId = 7;
        int savedChallenge = BowlingGame.challenge;
        int savedChallengeIndex = BowlingGame.challengeIndex;
        resetState(BowlingGame.type != 1);
        if(BowlingGame.type == 1) {
            BowlingGame.challenge = savedChallenge;
            BowlingGame.challengeIndex = savedChallengeIndex;
        }
        // Loads the saved location for the current mode, then enters loading screen 1. Whether
        // loading ends in continueGame or screen 0 depends on autoStart at that time.
        SaveManager.loadLocation(BowlingGame.mode);
        changeScreen(1);
    }

    /**
     * Resumes a saved game directly. pendingScreenId 8 makes continueGame skip starting a new game
     * for type 0, and go straight to the rolling screens for type 1. autoStart is set so any later
     * loading pass also continues the game.
     */
    public static void resumeSavedGame() {
        pendingScreenId = 8;
        autoStart = true;
        Objects.reset();
        SceneRenderer.endMessage();
        // ScoreBoard rows are sized from the restored player count before the scene is rebuilt.
        ScoreBoard.setPlayerRows(BowlingGame.playerCount);
        continueGame();
    }

    /**
     * Rebuilds the whole scene for the current mode and lane. buildScene true also creates the
     * ball, the pins of the selected lane and any challenge extras; false keeps only scenery and
     * camera, as used behind the story and level-select screens. The camera row and the resulting
     * screen depend on screenId at call time, so callers set the screen first.
     */
    private static void buildLevel(boolean buildScene) {
        SceneRenderer.setupLayout(147456, 43, 198);
        // Captured before SpritePool.clearAll. Pins are spawned only for the loop index equal to
        // this value.
        int savedChallengeIndex = BowlingGame.challengeIndex;
        int sceneType = BowlingGame.mode;
        SpritePool.clearAll();
        Objects.rollInProgress = false;
        // Default ball. Challenges 7, 10 and 13 double the radius to 26 and use masses 1500, 3500
        // and 20000.
        int ballMass = 7200;
        int ballRadius = 13;
        if(BowlingGame.challenge == 7) {
            ballMass = 1500;
            ballRadius = 26;
        } else if(BowlingGame.challenge == 10) {
            ballMass = 3500;
            ballRadius = 26;
        } else if(BowlingGame.challenge == 13) {
            ballMass = 20000;
            ballRadius = 26;
        }
        if(buildScene) {
            // Start x is 89 plus challengeIndex times fixedToInt(32768)*100. This is the same lane
            // offset used for pins, scenery and placeBall in finishTurnRoll, so the ball starts
            // and is reset at the same spot in the chosen lane.
            ballIndex = Objects.createBall(1, 1, 89 + BowlingGame.challengeIndex * MathUtil.fixedToInt(32768) * 100, 1800, ballMass, ballRadius, 1000, BowlingGame.challengeIndex);
            // Frees every slot whose field 0 is 1 and field 1 is 2 before the pins are added.
            for(int i = 0; i < SpritePool.slotCount; i++) {
                if(SpritePool.getField(i, 0) == 1 && SpritePool.getField(i, 1) == 2) SpritePool.free(i);
            }
            // Loops over every lane, but only the lane equal to savedChallengeIndex receives pins
            // and extras; the other lanes stay empty.
            for(int i = 0; i < BowlingGame.achievementCount; i++) {
                if(i == savedChallengeIndex) {
                    int currentGroup = BowlingGame.challengeGroup;
                    int challenge = BowlingGame.achievementCode(BowlingGame.mode, i);
                    if(!BowlingGame.isScoreChallenge(challenge)) {
                        // Puzzle challenges spawn a group-specific rack and then mask it. Groups
                        // 2, 5 and 8 spawn with one value and mask with a different one. Groups
                        // beyond 8 spawn 1023 without a mask.
                        if(BowlingGame.isPuzzleChallenge(challenge)) {
                            if(currentGroup == 0) {
                                PinRack.spawnRows(i, 549);
                                PinRack.applyMask(549);
                            } else if(currentGroup == 1) {
                                PinRack.spawnRows(i, 33);
                                PinRack.applyMask(33);
                            } else if(currentGroup == 2) {
                                PinRack.spawnRows(i, 749);
                                PinRack.applyMask(549);
                            } else if(currentGroup == 3) {
                                PinRack.spawnRows(i, 75);
                                PinRack.applyMask(75);
                            } else if(currentGroup == 4) {
                                PinRack.spawnRows(i, 34);
                                PinRack.applyMask(34);
                            } else if(currentGroup == 5) {
                                PinRack.spawnRows(i, 875);
                                PinRack.applyMask(75);
                            } else if(currentGroup == 6) {
                                PinRack.spawnRows(i, 807);
                                PinRack.applyMask(807);
                            } else if(currentGroup == 7) {
                                PinRack.spawnRows(i, 40);
                                PinRack.applyMask(40);
                            } else if(currentGroup == 8) {
                                PinRack.spawnRows(i, 1023);
                                PinRack.applyMask(447);
                            } else {
                                PinRack.spawnRows(i, 1023);
                            }
                        } else if(challenge == 6) {
                            PinRack.spawnRows(i, 1023);
                            Objects.createBall(1, 3, 2 + i * MathUtil.fixedToInt(32768) * 100, MathUtil.fixedToInt(147456) * 100 * 70 / 100, 0, 82, 0, i);
                            Objects.createBall(1, 3, 155 + i * MathUtil.fixedToInt(32768) * 100, MathUtil.fixedToInt(147456) * 100 * 88 / 100, 0, 74, 0, i);
                            SpritePool.collectActive();
                        } else if(challenge == 9) {
                            PinRack.spawnRows(i, 1023);
                            Objects.createBall(1, 5, 80 + i * MathUtil.fixedToInt(32768) * 100, 1500, 0, 6, 0, i);
                            Objects.createBall(1, 5, 60 + i * MathUtil.fixedToInt(32768) * 100, 1000, 0, 6, 0, i);
                            Objects.createBall(1, 5, 50 + i * MathUtil.fixedToInt(32768) * 100, 600, 0, 6, 0, i);
                        } else if(challenge == 10) {
                            PinRack.spawnRows(i, 1023);
                        } else if(challenge == 12) {
                            PinRack.spawnRows(i, 1023);
                            Objects.createBall(1, 4, 23 + i * MathUtil.fixedToInt(32768) * 100, MathUtil.fixedToInt(147456) * 100 * 87 / 100, 0, 32, 0, i);
                            Objects.createBall(1, 4, 150 + i * MathUtil.fixedToInt(32768) * 100, MathUtil.fixedToInt(147456) * 100 * 48 / 100, 0, 50, 0, i);
                            SpritePool.collectActive();
                        } else {
                            PinRack.spawnRows(i, 1023);
                        }
                    } else {
                        // Score challenges get the plain rack 1023.
                        PinRack.spawnRows(i, 1023);
                    }
                }
            }
        }
        // Scenery depends only on the mode: modes 2 and 1 get their own sets, and any other mode
        // gets the default set.
        if(sceneType == 2) {
            Objects.createBackdrop(-70000000, 1500, 10480369, 1488855);
            Objects.createBackdrop(-2147481948, 1720, 16777215, 16777215);
            Objects.createBackdrop(-2147481948, 2000, 12756600, 12756600);
            Objects.createTrail(-1100, 1750, 298, 20);
            // The last argument depends on SceneRenderer.computeCameraOffset, so it follows the
            // layout set at the top of buildLevel.
            Objects.createTrail(-1120, 1950, 305, 8 - MathUtil.fixedToInt(SceneRenderer.computeCameraOffset() * 100));
            Objects.createTrail(90, -201, 313, -282);
            Objects.createTrail(90, -200, 312, -200);
            Objects.createSpark(90, -199, 314, -200, 3);
        } else if(sceneType == 1) {
            Objects.createFlash(-700, 0, 257, 9, 5500);
            Objects.createBackdrop(2147483388, 2000, 5922173, 14393343);
            Objects.createFlash(-1800, -900, 258, 0, 4500);
            Objects.createFlash(-1800, -110, 259, 0, 4500);
            Objects.createTrail(-190, 700, 265, -310);
            Objects.createTrail(700, 700, 265, -310);
            Objects.createTrail(1490, 700, 265, -310);
            Objects.createTrail(-190, 701, 264, -200);
            Objects.createTrail(700, 701, 264, -200);
            Objects.createTrail(1490, 701, 264, -200);
            Objects.createTrail(-1140, 1940, 263, 8 - MathUtil.fixedToInt(SceneRenderer.computeCameraOffset() * 100));
            Objects.createBurst(-1000, 1650, 65, 0);
            Objects.createBurst(-900, 1600, 77, 0);
            Objects.createBurst(-130, 1650, 73, 0);
            Objects.createTrail(-70, 1640, 60, 0);
            Objects.createBurst(-70, 1641, 61, 0);
            Objects.createBurst(-20, 1690, 65, 0);
            Objects.createBurst(-30, 1450, 85, 0);
            Objects.createBurst(190, 1600, 97, 0);
            Objects.createBurst(230, 1570, 93, 0);
            Objects.createBurst(340, 1690, 81, 0);
            Objects.createBurst(380, 1600, 77, 0);
            Objects.createBurst(600, 1750, 65, 0);
            Objects.createBurst(600, 1450, 85, 0);
            Objects.createBurst(780, 1620, 73, 0);
            Objects.createTrail(1050, 1650, 60, 0);
            Objects.createBurst(1050, 1651, 61, 0);
            Objects.createEffect(220, 1650, 51);
            Objects.createBurst(1180, 1650, 56, 0);
            Objects.createBurst(1400, 1600, 93, 0);
            Objects.createBurst(1460, 1700, 89, 0);
            Objects.createBurst(1570, 1650, 52, 0);
            Objects.createBurst(1795, 1450, 85, 0);
            Objects.createBurst(1795, 1700, 97, 0);
            Objects.createEffect(-1100, 1200, 46);
            Objects.createEffect(-1200, 1200, 47);
            Objects.createEffect(-610, 1200, 49);
            Objects.createEffect(-60, 1200, 45);
            Objects.createEffect(210, 1200, 46);
            Objects.createEffect(610, 1200, 47);
            Objects.createEffect(1100, 1200, 48);
            Objects.createEffect(1500, 1200, 49);
            Objects.createEffect(1860, 1200, 45);
            Objects.createEffect(-1250, 600, 44);
            Objects.createEffect(-1100, 700, 41);
            Objects.createEffect(-1000, 700, 43);
            Objects.createEffect(-700, 700, 37);
            Objects.createEffect(-610, 600, 43);
            Objects.createEffect(-200, 700, 42);
            Objects.createEffect(-50, 600, 39);
            Objects.createEffect(230, 700, 38);
            Objects.createEffect(650, 700, 41);
            Objects.createEffect(750, 600, 42);
            Objects.createEffect(1000, 700, 43);
            Objects.createEffect(1150, 600, 44);
            Objects.createEffect(1400, 700, 37);
            Objects.createEffect(1500, 600, 39);
            Objects.createEffect(1820, 700, 38);
            Objects.createTrail(70, 2, 262, -215);
            Objects.createTrail(85, 1, 260, 9);
            // Lane 0's marker is placed at 85 just above. This loop adds one marker for each
            // further lane at the same lane spacing.
            for(int i = 1; i < BowlingGame.achievementCount; i++) Objects.createTrail(85 + i * MathUtil.fixedToInt(32768) * 100, 1, 261, 9);
            Objects.createGradient(10, 2000, -700, 3500, 5648801, 6833338);
            // The second gradient is added only while Objects.active is set, as it is when
            // finishTurnRoll rebuilds from screen 12.
            if(Objects.active) Objects.createGradient(100, 2000, -800, 3500, 9458250, 12222530);
        } else {
            Objects.createBackdrop(-70000000, -2147483648, 10480369, 1488855);
            Objects.createBurst(-1080, 1550, 97, 0);
            Objects.createBurst(-625, 1700, 69, 0);
            Objects.createBurst(-395, 1650, 56, 0);
            Objects.createBurst(-110, 1700, 69, 0);
            Objects.createBurst(-80, 1600, 89, 0);
            Objects.createBurst(-30, 1650, 73, 0);
            Objects.createBurst(200, 1450, 85, 0);
            Objects.createBurst(200, 1700, 56, 0);
            Objects.createBurst(250, 1630, 77, 0);
            Objects.createBurst(290, 1630, 93, 0);
            Objects.createEffect(220, 1650, 51);
            Objects.createBurst(380, 1650, 69, 0);
            Objects.createBurst(600, 1700, 52, 0);
            Objects.createBurst(650, 1650, 97, 0);
            Objects.createBurst(780, 1700, 56, 0);
            Objects.createBurst(1000, 1690, 93, 0);
            Objects.createBurst(1050, 1600, 81, 0);
            Objects.createBurst(1090, 1690, 89, 0);
            Objects.createBurst(1180, 1700, 97, 0);
            Objects.createBurst(1400, 1650, 56, 0);
            Objects.createEffect(1450, 1650, 51);
            Objects.createBurst(1550, 1650, 77, 0);
            Objects.createBurst(1490, 1630, 93, 0);
            Objects.createBurst(1570, 1550, 85, 0);
            Objects.createBurst(1570, 1690, 73, 0);
            Objects.createBurst(1795, 1630, 69, 0);
            Objects.createEffect(-1100, 1200, 46);
            Objects.createEffect(-1200, 1200, 47);
            Objects.createEffect(-610, 1200, 48);
            Objects.createEffect(-60, 1200, 45);
            Objects.createEffect(210, 1200, 50);
            Objects.createEffect(610, 1200, 47);
            Objects.createEffect(1100, 1200, 46);
            Objects.createEffect(1500, 1200, 49);
            Objects.createEffect(1860, 1200, 45);
            Objects.createEffect(-1250, 700, 38);
            Objects.createEffect(-1100, 700, 41);
            Objects.createEffect(-1000, 700, 43);
            Objects.createEffect(-950, 700, 36);
            Objects.createEffect(-700, 700, 37);
            Objects.createEffect(-610, 700, 38);
            Objects.createEffect(-200, 700, 42);
            Objects.createEffect(-50, 700, 38);
            Objects.createEffect(230, 700, 39);
            Objects.createEffect(380, 700, 40);
            Objects.createEffect(650, 700, 41);
            Objects.createEffect(750, 700, 42);
            Objects.createEffect(1000, 700, 43);
            Objects.createEffect(1150, 700, 36);
            Objects.createEffect(1400, 700, 37);
            Objects.createEffect(1500, 700, 39);
            Objects.createEffect(1820, 700, 40);
            Objects.createTrail(-1130, 1845, 186, 40);
            Objects.createTrail(-1130, 1950, 187, 8 - MathUtil.fixedToInt(SceneRenderer.computeCameraOffset() * 100));
            // Mode 0 places a marker for every lane, starting at lane 0.
            for(int i = 0; i < BowlingGame.achievementCount; i++) Objects.createTrail(90 + i * MathUtil.fixedToInt(32768) * 100, 1, 184, 9);
            Objects.createEffect(90, 100, 183);
        }
        // Camera row follows the current screen: screen 3 uses row 0, screens 2 and 4 to 6 use row
        // 3, and every other screen uses row 4.
        if(screenId == 3) cameraIndex = Objects.createCamera(3, 0, MathUtil.fixedToInt((SceneRenderer.rowOffset(BowlingGame.challengeIndex, 0)) * 100), MathUtil.fixedToInt(SceneRenderer.sceneOffsets[0][1] * 100));
        else if(screenId == 2) cameraIndex = Objects.createCamera(3, 0, MathUtil.fixedToInt((SceneRenderer.rowOffset(BowlingGame.challengeIndex, 3)) * 100), MathUtil.fixedToInt(SceneRenderer.sceneOffsets[3][1] * 100));
        else if(screenId == 4 || screenId == 5 || screenId == 6) cameraIndex = Objects.createCamera(3, 0, MathUtil.fixedToInt((SceneRenderer.rowOffset(BowlingGame.challengeIndex, 3)) * 100), MathUtil.fixedToInt(SceneRenderer.sceneOffsets[3][1] * 100));
        else cameraIndex = Objects.createCamera(3, 0, MathUtil.fixedToInt((SceneRenderer.rowOffset(BowlingGame.challengeIndex, 4)) * 100), MathUtil.fixedToInt(SceneRenderer.sceneOffsets[4][1] * 100));
        SpritePool.collectActive();
        // The story screen focuses row 1, and menu screens keep their focus. From any other screen
        // the camera is lifted to row 3's height, row 3 is focused and screen 7 is entered,
        // restarting the approach for the next roll.
        if(screenId == 3) SceneRenderer.setFocusRow(1);
        else if(screenId == 4 || screenId == 5 || screenId == 6 || screenId == 2) {} else {
            SpritePool.getPosition(cameraIndex)[1] = SceneRenderer.sceneOffsets[3][1];
            SceneRenderer.setFocusRow(3);
            changeScreen(7);
        }
        // Per-roll state is cleared so the new scene starts with no collision flag, no misses and
        // no result confirmation.
        Objects.fullCollision = false;
        Objects.missCount = 0;
        SceneRenderer.blinkOn = true;
        SceneRenderer.sceneCounter = 0;
        resultConfirmed = false;
    }

    /**
     * Dispatches a start or resume by BowlingGame.type and pendingScreenId, then clears
     * pendingScreenId. Type 0 starts a 1-player, 10-frame game unless resuming, and goes to screen
     * 7. Type 1 goes to the rolls on resume, to level select on restart, or to the story pages
     * otherwise. Other types go to the main menu.
     */
    private static void continueGame() {
        if(BowlingGame.type == 0) {
            // Resuming (8) keeps the loaded game. Otherwise a fresh game, with timers and pin
            // count cleared, is saved at once.
            if(pendingScreenId != 8) {
                BowlingGame.startGame(1, 10, 3);
                elapsedTicks = 0;
                ticks = 0;
                BowlingGame.pinsKnocked = 0;
                SaveManager.save();
            }
            // On restart the pending save is cleared and the game is marked running before saving
            // again.
            if(pendingScreenId == 7) {
                SaveManager.clearPendingAndSave();
                BowlingGame.running = true;
                SceneRenderer.endMessage();
                SaveManager.save();
            }
            // screenId is 7 when buildLevel runs, so buildLevel creates the camera at row 4, lifts
            // it to row 3 and enters screen 7 again.
            changeScreen(7);
            buildLevel(true);
        } else if(BowlingGame.type == 1) {
            if(pendingScreenId == 8) {
                changeScreen(7);
                buildLevel(true);
            } else if(pendingScreenId == 7) {
                SaveManager.clearPendingAndSave();
                // Level select gets the default layout and a scene with no ball or pins;
                // beginChallenge builds the ball later.
                SceneRenderer.setupLayout(147456, 43, 198);
                changeScreen(4);
                buildLevel(false);
            } else {
                // Story id is 104 for mode 0, 138 for mode 1 and 171 for mode 2. The text is split
                // into pages on "###".
                int storyId = 104;
                if(BowlingGame.mode == 1) storyId = 138;
                else if(BowlingGame.mode == 2) storyId = 171;
                titleLines = MathUtil.split(ResourceTable.getString(storyId), "###");
                lineIndex = 0;
                // Screen 3 is set first so buildLevel places the camera at row 0 and focuses row
                // 1.
                changeScreen(3);
                buildLevel(false);
            }
        } else {
            changeScreen(2);
            buildLevel(true);
            // Row 3 is focused after buildLevel, which leaves focus unchanged for screen 2.
            SceneRenderer.setFocusRow(3);
        }
        pendingScreenId = 0;
    }

    /**
     * Switches to newScreenId and sets up what it needs. Soft-key values are queued in a new
     * EngineCore batch, the target screen's panel or loading counters are built, a hint may be
     * raised, and music is refreshed.
     */
    private static void changeScreen(int newScreenId) {
        // Returning to screen 0 rebuilds DifficultyScreen's layout when its menu has been dropped.
        if(newScreenId == 0 && DifficultyScreen.mainMenu == null) DifficultyScreen.resetLayout();
        // Leaving the loading screen reinitialises GameMidlet timing before the switch.
        if(screenId == 1) GameMidlet.instance.initTiming();
        if(screenId != 14) previousScreenId = screenId;
        screenId = newScreenId;
        EngineCore.beginBatch();
        // First queued value is 0 on screen 0 and 1 on other screens. Screens 1, 2, 4 and 8 to 12
        // queue nothing here.
        if(screenId != 1 && screenId != 11 && screenId != 12 && screenId != 4 && screenId != 2 && screenId != 8 && screenId != 9 && screenId != 10) {
            if(screenId == 0) EngineCore.queueValue(0);
            else EngineCore.queueValue(1);
        }
        // Second queued value is 13 on screen 0 and 9 elsewhere. Screens 1, 14 and 16 queue
        // nothing here.
        if(screenId != 14 && screenId != 1 && screenId != 16) {
            if(screenId == 0) EngineCore.queueValue(13);
            else EngineCore.queueValue(9);
        }
        switch(screenId) {
            case 1:
                // Loading then progresses one item per tick from step 0.
                loadSteps = ResourceTable.countItems();
                loadStep = 0;
                break;
            case 0:
            default:
                break;
            case 2:
                // The main menu is built once and then reused, so its cursor and choices survive
                // later visits. Only firstVisit or a null menu triggers a rebuild.
                if(firstVisit || mainMenu == null) {
                    firstVisit = false;
                    mainMenu = new MenuItem();
                    mainMenu.init(0, 3, 0);
                    mainMenu.setFonts(ResourceHelper.getFont(2), ResourceHelper.getFont(2), ResourceHelper.getFont(2));
                    mainMenu.setCaption(Resources.getString(0x6FD6F), (Image)null, 1);
                    Image startIcon = GraphicsContext.getImage(143);
                    Image[] startIcons = new Image[3];
                    startIcons[0] = startIcon;
                    startIcons[1] = startIcon;
                    startIcons[2] = startIcon;
                    Image playerIcon = GraphicsContext.getImage(144);
                    Image[] playerIcons = new Image[4];
                    playerIcons[0] = playerIcon;
                    playerIcons[1] = playerIcon;
                    playerIcons[2] = playerIcon;
                    playerIcons[3] = playerIcon;
                    Image frameIcon = GraphicsContext.getImage(145);
                    Image[] frameIcons = new Image[4];
                    frameIcons[0] = frameIcon;
                    frameIcons[1] = frameIcon;
                    frameIcons[2] = frameIcon;
                    frameIcons[3] = frameIcon;
                    mainMenu.setItem(0, 0, ResourceTable.getString(24), startIcons, 0);
                    mainMenu.setChoiceItem(1, ResourceTable.getString(25), playerIcons, playerChoices, null, 1);
                    mainMenu.setChoiceItem(2, ResourceTable.getString(26), frameIcons, frameChoices, null, 2);
                    int playerIdx = 0;
                    int frameIdx = 0;
                    // The current player count selects its matching choice. A count not in
                    // playerChoices leaves index 0.
                    for(int j = 0; j < playerChoices.length; j++) {
                        if(Integer.parseInt(playerChoices[j]) == BowlingGame.playerCount) {
                            playerIdx = j;
                            break;
                        }
                    }
                    for(int j = 0; j < frameChoices.length; j++) {
                        if(Integer.parseInt(frameChoices[j]) == BowlingGame.frameCount) {
                            frameIdx = j;
                            break;
                        }
                    }
                    mainMenu.selectedIdx[1] = playerIdx;
                    mainMenu.selectedIdx[2] = frameIdx;
                    // Width is at least ScoreBoard.panelWidth, and the panel is centred in the
                    // screen above the bottom bar. Shift binds looser than minus, so x is
                    // (screenWidth - panelWidth) >> 1: a 240-pixel screen and a 200-pixel panel
                    // give x 20.
                    int panelWidth = MathUtil.max(mainMenu.getPreferredWidth(GraphicsContext.getScreenWidth()), ScoreBoard.panelWidth);
                    int screenHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
                    int panelHeight = mainMenu.getPreferredHeight(panelWidth, screenHeight);
                    mainMenu.setBounds(GraphicsContext.getScreenWidth() - panelWidth >> 1, screenHeight - panelHeight >> 1, panelWidth, panelHeight);
                }
                // prepare and the soft-key setup run on every visit, including reuse. They reset
                // the left soft key to 0 and the right to 5.
                mainMenu.prepare();
                mainMenu.softKeys[0] = 0;
                EngineCore.beginBatch();
                EngineCore.queueValue(0);
                EngineCore.queueValue(5);
                mainMenu.softKeys[1] = 5;
                break;
            case 3:
                showTitleText();
                break;
            case 4:
                showLevelInfo();
                SceneRenderer.setFocusRow(3);
                break;
            case 5:
                // Title and description come from the current challenge code. Codes outside the
                // known set fall back to string 0.
                String levelTitle = ResourceTable.getString(titleIdFor(BowlingGame.challenge));
                String levelDesc = ResourceTable.getString(BowlingGame.challenge == 0 ? 115 : BowlingGame.challenge == 3 ? 119 : BowlingGame.challenge == 6 ? 116 : BowlingGame.challenge == 7 ? 117 : BowlingGame.challenge == 8 ? 118 : BowlingGame.challenge == 1 ? 148 : BowlingGame.challenge == 4 ? 152 : BowlingGame.challenge == 9 ? 149 : BowlingGame.challenge == 10 ? 150 : BowlingGame.challenge == 11 ? 151 : BowlingGame.challenge == 2 ? 181 : BowlingGame.challenge == 5 ? 185 : BowlingGame.challenge == 12 ? 182 : BowlingGame.challenge == 13 ? 183 : BowlingGame.challenge == 14 ? 184 : 0);
                levelPanel = new MenuItem();
                levelPanel.init(1, 1, 1);
                levelPanel.setCaption(levelTitle, (Image)null, 1);
                levelPanel.setItem(0, 1, levelDesc, (Image[])null, 0);
                // The panel is centred in the space left after the bottom bar and the icon row: y
                // = (available - preferred - iconRowHeight) >> 1.
                int levelPanelHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
                int levelPanelPrefHeight = levelPanel.getPreferredHeight(ScoreBoard.panelWidth, levelPanelHeight - SceneRenderer.iconRowHeight());
                levelPanel.setBounds(GraphicsContext.getScreenWidth() - ScoreBoard.panelWidth >> 1, levelPanelHeight - levelPanelPrefHeight - SceneRenderer.iconRowHeight() >> 1, ScoreBoard.panelWidth, levelPanelPrefHeight);
                levelPanel.prepare();
                EngineCore.beginBatch();
                EngineCore.queueValue(1);
                break;
            case 6:
                // Puzzle groups 0 to 8 each have their own title and description. Any other group
                // uses the challenge's title and description 120.
                int group = BowlingGame.challengeGroup;
                String puzzleTitle = ResourceTable.getString(group == 0 ? 112 : group == 1 ? 113 : group == 2 ? 114 : group == 3 ? 145 : group == 4 ? 146 : group == 5 ? 147 : group == 6 ? 178 : group == 7 ? 179 : group == 8 ? 180 : titleIdFor(BowlingGame.challenge));
                int puzzleDescId;
                if(group == 0) puzzleDescId = 120;
                else if(group == 1) puzzleDescId = 121;
                else if(group == 2) puzzleDescId = 122;
                else if(group == 3) puzzleDescId = 153;
                else if(group == 4) puzzleDescId = 154;
                else if(group == 5) puzzleDescId = 155;
                else if(group == 6) puzzleDescId = 186;
                else if(group == 7) puzzleDescId = 187;
                else if(group == 8) puzzleDescId = 188;
                else puzzleDescId = 120;
                String puzzleDesc = ResourceTable.getString(puzzleDescId);
                puzzlePanel = new MenuItem();
                puzzlePanel.init(1, 1, 1);
                puzzlePanel.setCaption(puzzleTitle, (Image)null, 1);
                puzzlePanel.setItem(0, 1, puzzleDesc, (Image[])null, 0);
                int puzzlePanelHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
                int puzzlePanelPrefHeight = puzzlePanel.getPreferredHeight(ScoreBoard.panelWidth, puzzlePanelHeight - SceneRenderer.iconRowHeight());
                puzzlePanel.setBounds(GraphicsContext.getScreenWidth() - ScoreBoard.panelWidth >> 1, puzzlePanelHeight - puzzlePanelPrefHeight - SceneRenderer.iconRowHeight() >> 1, ScoreBoard.panelWidth, puzzlePanelPrefHeight);
                puzzlePanel.prepare();
                EngineCore.beginBatch();
                EngineCore.queueValue(1);
                break;
            case 13:
                showResult();
                break;
            case 15:
                String scoreTitle;
                String scoreDesc;
                // Games other than type 0 compare the current player's score after frame 3, 6 or 9
                // with PACE_TARGETS[mode][0], [1] or [2]. Above shows 133, equal shows 99 and
                // below shows 134; other frames get string 0. For example, a frame-6 score equal
                // to PACE_TARGETS[mode][1] shows 99.
                if(BowlingGame.type != 0) {
                    int location = BowlingGame.mode;
                    int frame = BowlingGame.getCurrentFrame();
                    int score = BowlingGame.scoreAt(BowlingGame.getCurrentPlayer(), BowlingGame.getCurrentFrame(), false);
                    if(frame == 3) scoreTitle = score > BowlingGame.PACE_TARGETS[location][0] ? ResourceTable.getString(133) : score == BowlingGame.PACE_TARGETS[location][0] ? ResourceTable.getString(99) : ResourceTable.getString(134);
                    else if(frame == 6) scoreTitle = score > BowlingGame.PACE_TARGETS[location][1] ? ResourceTable.getString(133) : score == BowlingGame.PACE_TARGETS[location][1] ? ResourceTable.getString(99) : ResourceTable.getString(134);
                    else if(frame == 9) scoreTitle = score > BowlingGame.PACE_TARGETS[location][2] ? ResourceTable.getString(133) : score == BowlingGame.PACE_TARGETS[location][2] ? ResourceTable.getString(99) : ResourceTable.getString(134);
                    else scoreTitle = ResourceTable.getString(0);
                    // The description depends on whether the score reaches getTableScore for this
                    // frame, with a different string pair per checkpoint. It is filled with that
                    // target score.
                    String descFormat;
                    if(frame == 3) descFormat = score >= BowlingGame.getTableScore(location, frame) ? ResourceTable.getString(135) : ResourceTable.getString(136);
                    else if(frame == 6) descFormat = score >= BowlingGame.getTableScore(location, frame) ? ResourceTable.getString(168) : ResourceTable.getString(169);
                    else if(frame == 9) descFormat = score >= BowlingGame.getTableScore(location, frame) ? ResourceTable.getString(201) : ResourceTable.getString(202);
                    else descFormat = ResourceTable.getString(0);
                    int target = BowlingGame.getTableScore(BowlingGame.mode, BowlingGame.getCurrentFrame());
                    scoreDesc = ResourceHelper.formatString(descFormat, "" + target);
                } else {
                    // Type 0 reports the rival's last frame (currentFrame - 1) under a
                    // mode-specific title.
                    if(BowlingGame.mode == 1) scoreTitle = ResourceTable.getString(170);
                    else if(BowlingGame.mode == 2) scoreTitle = ResourceTable.getString(203);
                    else scoreTitle = ResourceTable.getString(137);
                    int firstScore = BowlingGame.getRivalRoll(BowlingGame.currentFrame - 1, 0);
                    // A first roll of 10 uses string 96, two rolls summing to 10 use 97, and
                    // otherwise 98 lists both rolls and the total. Rolls 7 and 2, for example,
                    // become "7", "2" and the rival's running score.
                    if(firstScore == 10) scoreDesc = ResourceHelper.formatString(ResourceTable.getString(96), "" + BowlingGame.rivalScoreAt(BowlingGame.currentFrame - 1));
                    else {
                        int secondScore = BowlingGame.getRivalRoll(BowlingGame.currentFrame - 1, 1);
                        if(firstScore + secondScore == 10) scoreDesc = ResourceHelper.formatString(ResourceTable.getString(97), "" + BowlingGame.rivalScoreAt(BowlingGame.currentFrame - 1));
                        else scoreDesc = Resources.format(ResourceTable.getString(98), new String[]{"" + firstScore, "" + secondScore, "" + BowlingGame.rivalScoreAt(BowlingGame.currentFrame - 1)});
                    }
                }
                scorePanel = new MenuItem();
                scorePanel.init(1, 1, 1);
                scorePanel.setCaption(scoreTitle, (Image)null, 1);
                scorePanel.setItem(0, 1, scoreDesc, (Image[])null, 0);
                int scorePanelHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
                int scorePanelPrefHeight = scorePanel.getPreferredHeight(ScoreBoard.panelWidth, scorePanelHeight - SceneRenderer.cornerImageHeight());
                scorePanel.setBounds(GraphicsContext.getScreenWidth() - ScoreBoard.panelWidth >> 1, scorePanelHeight - scorePanelPrefHeight - SceneRenderer.cornerImageHeight() >> 1, ScoreBoard.panelWidth, scorePanelPrefHeight);
                scorePanel.prepare();
                EngineCore.queueValue(1);
                break;
            case 17:
                String promptDesc = null;
                // claimed[2] takes precedence over claimed[1]. With neither set, the panel's item
                // text is null.
                if(BowlingGame.claimed[2]) promptDesc = ResourceTable.getString(23);
                else if(BowlingGame.claimed[1]) promptDesc = ResourceTable.getString(22);
                promptPanel = new MenuItem();
                promptPanel.init(1, 1, 1);
                promptPanel.setItem(0, 1, promptDesc, (Image[])null, 0);
                int promptPanelHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
                int promptPanelPrefHeight = promptPanel.getPreferredHeight(ScoreBoard.panelWidth, promptPanelHeight);
                promptPanel.setBounds(GraphicsContext.getScreenWidth() - ScoreBoard.panelWidth >> 1, promptPanelHeight - promptPanelPrefHeight >> 1, ScoreBoard.panelWidth, promptPanelPrefHeight);
                promptPanel.prepare();
                EngineCore.beginBatch();
                EngineCore.queueValue(1);
                break;
        }
        // Hints are checked on entering every screen except loading and the hint screen itself.
        // showNextHint's own changeScreen(14) skips this block, so it cannot recurse.
        if(screenId != 14 && screenId != 1) {
            checkHintTriggers();
            showNextHint();
        }
        EventHandler.instance.refreshMusic(4);
    }

    /**
     * Tests and sets one bit of BowlingGame.hintsSeen and saves at once; it returns true only the
     * first time a bit is set. With hintsSeen 1 and mask 2, hintsSeen becomes 3 and true is
     * returned; a second call with mask 2 returns false.
     */
    private static boolean markHintSeen(int flagMask) {
        if((BowlingGame.hintsSeen & flagMask) == 0) {
            BowlingGame.hintsSeen |= flagMask;
            SaveManager.save();
            return true;
        }
        return false;
    }

    /**
     * Shows hintLines[hintIndex] in a fresh centred panel and, if not already there, switches to
     * hint screen 14. Later pages are shown while on 14 without switching again. Nothing happens
     * when no hint lines remain.
     */
    private static void showNextHint() {
        if(hintLines == null || hintLines.length <= 0 || hintIndex >= hintLines.length) return;
        hintPanel = new MenuItem();
        hintPanel.init(1, 1, 1);
        hintPanel.setItem(0, 1, hintLines[hintIndex], (Image[])null, 0);
        int hintPanelHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
        int hintPanelPrefHeight = hintPanel.getPreferredHeight(ScoreBoard.panelWidth, hintPanelHeight - SceneRenderer.cornerImageHeight());
        hintPanel.setBounds(GraphicsContext.getScreenWidth() - ScoreBoard.panelWidth >> 1, hintPanelHeight - hintPanelPrefHeight - SceneRenderer.cornerImageHeight() >> 1, ScoreBoard.panelWidth, hintPanelPrefHeight);
        hintPanel.prepare();
        EngineCore.beginBatch();
        EngineCore.queueValue(1);
        if(screenId != 14) changeScreen(14);
    }

    /**
     * Builds the four-row level-select panel: the level number as challengeIndex + 1, the
     * challenge title, row 2 left unset, and, except for puzzle challenges and challenge 8, the
     * best score for this mode and lane. That score uses label 37 for score challenges and 36
     * otherwise. The panel is rebuilt each time left or right changes the lane.
     */
    private static void showLevelInfo() {
        infoPanel = new MenuItem();
        infoPanel.init(1, 4, 1);
        infoPanel.setFonts(ResourceHelper.getFont(2), ResourceHelper.getFont(2), ResourceHelper.getFont(0));
        infoPanel.setItem(0, 1, ResourceTable.getString(95) + " " + (BowlingGame.challengeIndex + 1), (Image[])null, 0);
        infoPanel.setItem(1, 1, ResourceTable.getString(titleIdFor(BowlingGame.challenge)), (Image[])null, 0);
        String scoreText = null;
        if(BowlingGame.isScoreChallenge(BowlingGame.challenge)) scoreText = ResourceTable.getString(37) + " " + BowlingGame.bestScores[BowlingGame.mode][BowlingGame.challengeIndex];
        else if(!BowlingGame.isPuzzleChallenge(BowlingGame.challenge) && BowlingGame.challenge != 8) scoreText = ResourceTable.getString(36) + " " + BowlingGame.bestScores[BowlingGame.mode][BowlingGame.challengeIndex];
        if(scoreText != null) infoPanel.setItem(3, 1, scoreText, (Image[])null, 0);
        int infoPanelHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
        int infoPanelPrefHeight = infoPanel.getPreferredHeight(ScoreBoard.panelWidth, infoPanelHeight);
        // Placed at the top of the screen and horizontally centred at ScoreBoard.panelWidth.
        infoPanel.setBounds(GraphicsContext.getScreenWidth() - ScoreBoard.panelWidth >> 1, 0, ScoreBoard.panelWidth, infoPanelPrefHeight);
        infoPanel.prepare();
        EngineCore.beginBatch();
        EngineCore.queueValue(0);
        EngineCore.queueValue(5);
    }

    /**
     * Shows the current story page in a panel at most 60 percent of the screen wide, flush right
     * and vertically centred above the bottom bar. On a 240-pixel screen the width limit is 144.
     */
    private static void showTitleText() {
        titleMenu = new MenuItem();
        titleMenu.init(1, 1, 1);
        titleMenu.setItem(0, 1, titleLines[lineIndex], (Image[])null, 0);
        int panelWidth = titleMenu.getPreferredWidth(GraphicsContext.getScreenWidth() * 6 / 10);
        int panelHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
        int panelPrefHeight = titleMenu.getPreferredHeight(panelWidth, panelHeight);
        titleMenu.setBounds(GraphicsContext.getScreenWidth() - panelWidth, panelHeight - panelPrefHeight >> 1, panelWidth, panelPrefHeight);
        titleMenu.prepare();
        EngineCore.beginBatch();
        EngineCore.queueValue(1);
    }

    /**
     * Builds the result panel for the finished game: type 0 compares player and rival, type 2
     * ranks all players, and type 1 reports whether the challenge was met. Lines are joined with
     * the two characters backslash and n. A new record appends string 38 for types 0 and 1.
     */
    private static void showResult() {
        String resultText = null;
        String bodyText = null;
        if(BowlingGame.type == 0) {
            int score = BowlingGame.scoreAt(BowlingGame.getCurrentPlayer(), BowlingGame.getCurrentFrame(), false);
            int rivalScore = BowlingGame.rivalScoreAt(BowlingGame.getCurrentFrame());
            // Win shows 29, tie 99 and loss 31, measured against the rival's score at the same
            // frame.
            resultText = score > rivalScore ? ResourceTable.getString(29) : (score == rivalScore ? ResourceTable.getString(99) : ResourceTable.getString(31));
            bodyText = ResourceTable.getString(32) + " " + score + "\\n";
            bodyText = BowlingGame.mode == 1 ? bodyText + ResourceTable.getString(34) : (BowlingGame.mode == 2 ? bodyText + ResourceTable.getString(35) : bodyText + ResourceTable.getString(33));
            bodyText = bodyText + " " + rivalScore;
            if(BowlingGame.newRecord) bodyText = bodyText + "\\n" + ResourceTable.getString(38);
        } else if(BowlingGame.type == 2) {
            String winnerText = ResourceTable.getString(28);
            int[] playerScores = new int[players];
            int[] playerOrder = new int[players];
            // topPlayerIdx keeps the first player to reach the highest score. If every score is 0,
            // no player raises topScore, so tieCount equals players and the tie text 99 is used.
            int topScore = 0;
            int topPlayerIdx = 0;
            for(int i = 0; i < players; i++) {
                playerScores[i] = BowlingGame.scoreAt(i, BowlingGame.getCurrentFrame(), false);
                if(playerScores[i] > topScore) {
                    topScore = playerScores[i];
                    topPlayerIdx = i;
                }
                playerOrder[i] = i;
            }
            int tieCount = 0;
            for(int i = 0; i < playerScores.length; i++) if(playerScores[i] == topScore) tieCount++;
            // The listing below follows playerOrder as arranged with the scores by
            // MathUtil.quickSortPairs.
            MathUtil.quickSortPairs(playerOrder, playerScores, 0, players - 1);
            // A winner is named only when exactly one player holds the top score.
            resultText = tieCount == 1 ? ResourceHelper.formatString(winnerText, "" + (topPlayerIdx + 1)) : ResourceTable.getString(99);
            bodyText = "";
            for(int i = 0; i < players; i++) bodyText += ResourceHelper.formatString(ResourceTable.getString(27), "" + (playerOrder[i] + 1)) + "     " + playerScores[playerOrder[i]] + "\\n";
        } else if(BowlingGame.type == 1) {
            // A met challenge shows a mode-specific title and a per-lane message, with lanes 4 and
            // above sharing the last one. A failed challenge shows 130 and 131.
            if(BowlingGame.challengeMet) {
                resultText = ResourceTable.getString(BowlingGame.mode == 1 ? 162 : BowlingGame.mode == 2 ? 195 : 129);
                bodyText = ResourceTable.getString(BowlingGame.mode == 1 ? (BowlingGame.challengeIndex == 0 ? 156 : (BowlingGame.challengeIndex == 1 ? 157 : (BowlingGame.challengeIndex == 2 ? 158 : (BowlingGame.challengeIndex == 3 ? 159 : 160)))) : (BowlingGame.mode == 2 ? (BowlingGame.challengeIndex == 0 ? 189 : (BowlingGame.challengeIndex == 1 ? 190 : (BowlingGame.challengeIndex == 2 ? 191 : (BowlingGame.challengeIndex == 3 ? 192 : 193)))) : (BowlingGame.challengeIndex == 0 ? 123 : (BowlingGame.challengeIndex == 1 ? 124 : (BowlingGame.challengeIndex == 2 ? 125 : (BowlingGame.challengeIndex == 3 ? 126 : 127))))));
            } else {
                resultText = ResourceTable.getString(130);
                bodyText = ResourceTable.getString(131);
            }
            if(BowlingGame.newRecord) bodyText = bodyText + "\\n" + ResourceTable.getString(38);
        }
        textPanel = new MenuItem();
        textPanel.init(1, 1, 1);
        textPanel.setCaption(resultText, (Image)null, 1);
        textPanel.setItem(0, 1, bodyText, (Image[])null, 0);
        int resultHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
        int resultPrefHeight = textPanel.getPreferredHeight(ScoreBoard.panelWidth, resultHeight - SceneRenderer.iconRowHeight());
        textPanel.setBounds(GraphicsContext.getScreenWidth() - ScoreBoard.panelWidth >> 1, resultHeight - resultPrefHeight - SceneRenderer.iconRowHeight() >> 1, ScoreBoard.panelWidth, resultPrefHeight);
        textPanel.prepare();
        EngineCore.beginBatch();
        EngineCore.queueValue(1);
    }

    /**
     * Key handler for every screen. Fire is key code 53 or -32768, left is 52 and right is 54,
     * each counted only with keyState 0. Any call resets idleTicks. Each screen branch ends the
     * call, so one key press acts on one screen even if it changes screens.
     */
    public static void handleKey(int rawKey, int keyCode, int keyState) {
        int firePressed = (keyCode == 53 || keyCode == -32768) && keyState == 0 ? 1 : 0;
        int leftPressed = keyCode == 52 && keyState == 0 ? 1 : 0;
        int rightPressed = keyCode == 54 && keyState == 0 ? 1 : 0;
        idleTicks = 0;
        // While a hint is shown, keys go only to the hint panel. Fire shows the next page or, on
        // the last page, clears hintLines and returns to previousScreenId.
        if(screenId == 14) {
            if(hintPanel != null) hintPanel.keyPressed(keyCode, keyState);
            if(firePressed != 0) {
                if(hintLines == null || hintIndex >= hintLines.length - 1) {
                    hintLines = null;
                    changeScreen(previousScreenId);
                } else {
                    hintIndex++;
                    showNextHint();
                }
            }
            return;
        }
        if(screenId == 0) {
            DifficultyScreen.handleKey(rawKey, keyCode, keyState);
            return;
        }
        // Fire checks achievements and saves for types 0 and 1. Type 0 quits only on a later fire,
        // because resultConfirmed is set after the check. Type 2 returns to the main menu, and
        // type 1 returns to level select with timers cleared.
        if(screenId == 13) {
            textPanel.keyPressed(rawKey, keyState);
            if(firePressed != 0) {
                BowlingGame.checkAchievements(true);
                if(BowlingGame.type != 2) {
                    SaveManager.save();
                }
                if(BowlingGame.type == 0) {
                    if(resultConfirmed) ResourceHelper.quit();
                } else if(BowlingGame.type == 2) {
                    changeScreen(2);
                } else {
                    changeScreen(4);
                    ticks = 0;
                    elapsedTicks = 0;
                }
                resultConfirmed = true;
            }
            return;
        }
        if(screenId == 3) {
            // Keys are ignored while the camera is still moving to the story position.
            if(SceneRenderer.isCameraMoved()) return;
            titleMenu.keyPressed(rawKey, keyState);
            if(firePressed != 0) {
                // Fire turns to the next story page. After the last page, row 2 is focused; type 2
                // then goes to the main menu and other types to level select.
                if(lineIndex < titleLines.length - 1) {
                    lineIndex++;
                    showTitleText();
                } else {
                    SceneRenderer.setFocusRow(2);
                    if(BowlingGame.type == 2) changeScreen(2);
                    else changeScreen(4);
                }
            }
            return;
        }
        if(screenId == 2) {
            int previousSelection = mainMenu.selectedIdx[1];
            // The -32768 fire key is forwarded to the menu with state 3 rather than 0.
            if(keyState == 0 && keyCode == -32768) mainMenu.keyPressed(rawKey, 3);
            else mainMenu.keyPressed(rawKey, keyState);
            // The last player choice is skipped when cycling through the options
            if(mainMenu.selectedIdx[1] == playerChoices.length - 1) {
                // With six choices the last index is 5. Landing on it from index 0 means the
                // player stepped backwards, so the selection becomes index 4 ("6"); any other
                // origin wraps forward to index 0 ("2").
                if(previousSelection == 0) mainMenu.selectedIdx[1] = playerChoices.length - 2;
                else mainMenu.selectedIdx[1] = 0;
            }
            EngineCore.beginBatch();
            EngineCore.queueValue(0);
            EngineCore.queueValue(5);
            if(firePressed != 0) {
                // Only the first menu item starts a game, using the chosen player and frame
                // counts.
                if(mainMenu.cursor == 0) {
                    SceneRenderer.setFocusRow(3);
                    String selectedPlayers = playerChoices[mainMenu.selectedIdx[1]];
                    String selectedFrames = frameChoices[mainMenu.selectedIdx[2]];
                    players = Integer.parseInt(selectedPlayers);
                    BowlingGame.startGame(players, Integer.parseInt(selectedFrames), 3);
                    ticks = 0;
                    BowlingGame.pinsKnocked = 0;
                    changeScreen(7);
                }
            } else if(keyState == 0 && keyCode == -32767) changeScreen(0);
            return;
        }
        if(screenId == 4) {
            if(firePressed != 0) {
                // Fire picks the puzzle group for this challenge and puzzleIndex, then shows the
                // level description screen 5.
                BowlingGame.challengeGroup = BowlingGame.groupOf(BowlingGame.challenge, BowlingGame.puzzleIndex);
                changeScreen(5);
            } else if(keyState == 0 && keyCode == -32767) {
                BowlingGame.challengeIndex = 0;
                ResourceTable.activate();
                ResourceTable.loadSegment(1);
                ResourceTable.loadSegment(2);
                changeScreen(0);
                changeScreen(1);
                autoStart = false;
            } else {
                infoPanel.keyPressed(rawKey, keyState);
                // Left and right move challengeIndex within 0 to achievementCount - 1, clamping at
                // the ends: right on the last lane keeps it there. The challenge code for the new
                // lane is then fetched and the panel rebuilt.
                if(leftPressed != 0 || rightPressed != 0) {
                    if(keyCode == 54) {
                        ++BowlingGame.challengeIndex;
                        if(BowlingGame.challengeIndex > BowlingGame.achievementCount - 1) BowlingGame.challengeIndex = BowlingGame.achievementCount - 1;
                    } else {
                        --BowlingGame.challengeIndex;
                        if(BowlingGame.challengeIndex < 0) BowlingGame.challengeIndex = 0;
                    }
                    BowlingGame.challenge = BowlingGame.achievementCode(BowlingGame.mode, BowlingGame.challengeIndex);
                    SceneRenderer.setFocusRow(3);
                    showLevelInfo();
                }
            }
            return;
        }
        if(screenId == 5) {
            levelPanel.keyPressed(rawKey, keyState);
            if(firePressed != 0) {
                // Puzzle challenges show puzzle group screen 6 before starting; other challenges
                // start at once.
                if(BowlingGame.isPuzzleChallenge(BowlingGame.challenge)) changeScreen(6);
                else beginChallenge();
            }
            return;
        }
        if(screenId == 6) {
            puzzlePanel.keyPressed(rawKey, keyState);
            if(firePressed != 0) beginChallenge();
            return;
        }
        if(screenId == 15) {
            scorePanel.keyPressed(rawKey, keyState);
            if(firePressed != 0) changeScreen(7);
            return;
        }
        if(screenId == 17) {
            promptPanel.keyPressed(rawKey, keyState);
            if(firePressed != 0) changeScreen(13);
            return;
        }
        // Fire on the label screen stops the ball's sideways speed, clears the label and type-9
        // flags, and moves to aiming.
        if(screenId == 16) {
            if(firePressed != 0) {
                int[] ballVel = SpritePool.getVelocity(ballIndex);
                ballVel[0] = 0;
                SceneRenderer.labelText = "";
                SpritePool.clearType9Flags();
                changeScreen(8);
            }
            return;
        }
        // Fire fixes the aim position by stopping the sideways drift, then opens charge meter
        // screen 9.
        if(screenId == 8) {
            if(firePressed != 0) {
                int[] ballVel = SpritePool.getVelocity(ballIndex);
                ballVel[0] = 0;
                changeScreen(9);
            }
            return;
        }
        // Converts the charge captured by tick into tilt speed and steering step, in three bands
        // split at two points scaled from 81920 by minChargeValue and midChargeValue. A low charge
        // sets tiltSpeed 36, the middle band 20 plus up to 8, and the top band 28 plus up to 17.
        // Each addition is scaled by the charge's position inside its band through MathUtil's
        // fixed-point divide and multiply.
        if(screenId == 9) {
            if(firePressed != 0) {
                int minChargeValue = 5406;
                int midChargeValue = 6144;
                if(Objects.chargeTime <= MathUtil.fixedMultiply(81920, minChargeValue)) {
                    Objects.tiltSpeed = 36;
                } else if(Objects.chargeTime <= MathUtil.fixedMultiply(81920, midChargeValue)) {
                    Objects.tiltSpeed = 20 + MathUtil.fixedMultiply(MathUtil.fixedDivide(Objects.chargeTime - MathUtil.fixedMultiply(81920, minChargeValue), MathUtil.fixedMultiply(81920, midChargeValue) - MathUtil.fixedMultiply(81920, minChargeValue)), 8);
                } else {
                    Objects.tiltSpeed = 28 + MathUtil.fixedMultiply(MathUtil.fixedDivide(Objects.chargeTime - MathUtil.fixedMultiply(81920, midChargeValue), 81920 - MathUtil.fixedMultiply(81920, midChargeValue)), 17);
                }
                // steerStep in the middle band is 1 plus up to 2 by band position; in the top band
                // it is 3 plus up to 2.
                if(Objects.chargeTime <= MathUtil.fixedMultiply(81920, minChargeValue)) {
                    Objects.steerStep = 1 + MathUtil.fixedMultiply(MathUtil.fixedDivide(Objects.chargeTime, MathUtil.fixedMultiply(81920, minChargeValue) - 16384), 0);
                } else if(Objects.chargeTime <= MathUtil.fixedMultiply(81920, midChargeValue)) {
                    Objects.steerStep = 1 + MathUtil.fixedMultiply(MathUtil.fixedDivide(Objects.chargeTime - MathUtil.fixedMultiply(81920, minChargeValue), MathUtil.fixedMultiply(81920, midChargeValue) - MathUtil.fixedMultiply(81920, minChargeValue)), 2);
                } else {
                    Objects.steerStep = 3 + MathUtil.fixedMultiply(MathUtil.fixedDivide(Objects.chargeTime - MathUtil.fixedMultiply(81920, midChargeValue), 81920 - MathUtil.fixedMultiply(81920, midChargeValue)), 2);
                }
                changeScreen(10);
            }
            return;
        }
        if(screenId == 10) {
            if(firePressed != 0) {
                // aimRadius grows with charge: chargeTime 0 gives 16384 / 60 = 273, and a full
                // 81920 gives 98304 / 60 = 1638.
                Objects.aimRadius = (16384 + Objects.chargeTime) / 60;
                // The ball gets flag 4 before Objects.launch, then rolling screen 11 begins.
                SpritePool.addFlag(ballIndex, 4);
                Objects.launch();
                changeScreen(11);
            }
            return;
        }
        // During a roll, fire ends the turn early, but only when Objects.rollInProgress is false.
        // The timers are cleared first.
        if(screenId == 11 || screenId == 12) {
            if(firePressed != 0 && !Objects.rollInProgress) {
                pauseTicks = 0;
                waitTicks = 0;
                finishTurnRoll();
            }
        }
    }

    /**
     * Ends a roll. It records whether a challenge was met, checks achievements, advances the game
     * (rebuilding the scene if BowlingGame.advance returns true), resets ball, camera and render
     * flags, and then picks the next screen. The end-of-game check runs last, so it can replace
     * whichever screen was picked.
     */
    private static void finishTurnRoll() {
        if(BowlingGame.type == 1) BowlingGame.challengeMet = BowlingGame.isChallengeMet();
        BowlingGame.checkAchievements(false);
        // buildLevel(true) runs while screenId is 11 or 12, so it also moves the camera up and
        // enters screen 7 before the choice below.
        if(BowlingGame.advance()) buildLevel(true);
        else Objects.clearHeld();
        SceneRenderer.setupLayout(147456, 43, 198);
        Objects.active = false;
        SceneRenderer.blinkOn = true;
        SceneRenderer.fadeActive = false;
        SceneRenderer.endMessage();
        // With a boost active, 55 particles are scattered along the current lane with random
        // spacing and upward speed.
        if(SceneRenderer.boostActive) {
            int lane = BowlingGame.challengeIndex;
            PinRack.clearParticles();
            for(int i = 0; i < 55; i++) Objects.createParticle(2, -90 + i * (EngineCore.randomInt(16) + 8) + lane * MathUtil.fixedToInt(32768) * 100, 1000, 0, -200 - EngineCore.randomInt(230), 81, 32, 4, EngineCore.randomInt(100), 0, 1);
        }
        Objects.rollInProgress = false;
        Resources.playSound(3, 0);
        // Same start point as buildLevel uses, with both velocity components then zeroed.
        Objects.placeBall(89 + BowlingGame.challengeIndex * MathUtil.fixedToInt(32768) * 100, 1800);
        int[] ballVel = SpritePool.getVelocity(ballIndex);
        ballVel[0] = 0;
        ballVel[1] = 0;
        // Camera x jumps to row 4 of the current lane.
        SpritePool.getPosition(cameraIndex)[0] = SceneRenderer.rowOffset(BowlingGame.challengeIndex, 4);
        int[] cameraPos = SpritePool.getPosition(cameraIndex);
        // A met puzzle challenge with puzzleIndex 0 or 1 moves to the next puzzle stage, shows its
        // description screen 6 and starts a new 3-frame game. At most three stages, 0 to 2, are
        // played this way.
        if(BowlingGame.type == 1 && BowlingGame.challengeMet && BowlingGame.puzzleIndex < 2 && BowlingGame.isPuzzleChallenge(BowlingGame.challenge)) {
            BowlingGame.puzzleIndex++;
            BowlingGame.challengeGroup = BowlingGame.groupOf(BowlingGame.challenge, BowlingGame.puzzleIndex);
            SceneRenderer.labelText = "";
            SpritePool.clearType9Flags();
            changeScreen(6);
            BowlingGame.startGame(players, 3, 1);
            BowlingGame.challengeMet = false;
        } else if(BowlingGame.getCurrentRoll() == 0) {
            int savedTurn = BowlingGame.getCurrentFrame();
            SceneRenderer.setFocusRow(3);
            SceneRenderer.flushFocus();
            // At the start of a new frame, type 0 games and type 1 score challenges at frames 3, 6
            // and 9 show score screen 15; the rest go to screen 7. For a type 1 score challenge,
            // frame 6 gives 15 and frame 5 gives 7.
            if((BowlingGame.type != 1 || !BowlingGame.isScoreChallenge(BowlingGame.challenge) || (savedTurn != 3 && savedTurn != 6 && savedTurn != 9)) && BowlingGame.type != 0) changeScreen(7);
            else changeScreen(15);
        } else {
            // A second roll in the same frame keeps the lane, focuses row 4 and re-randomises the
            // start side before the label or aim screen.
            cameraPos[1] = SceneRenderer.sceneOffsets[4][1];
            SceneRenderer.setFocusRow(4);
            SceneRenderer.flushFocus();
            randomizeDirection();
            if(SceneRenderer.labelText != null && SceneRenderer.labelText.length() > 0 && BowlingGame.mode != 2) {
                PinRack.prepareLabel();
                changeScreen(16);
            } else {
                changeScreen(8);
            }
        }
        if(BowlingGame.type != 2) {
            // Games other than type 2 are saved at the start of each new frame.
            if(BowlingGame.getCurrentRoll() == 0) SaveManager.save();
        }
        // Game over, or a met non-score challenge, ends play. Puzzle progress and label are reset
        // and result screen 13 follows. The exception is a met challenge whose claimReward returns
        // 0 to 2: it shows reward prompt 17 and returns before the boost timer is set.
        if(BowlingGame.isGameOver() || BowlingGame.challengeMet && BowlingGame.type == 1 && !BowlingGame.isScoreChallenge(BowlingGame.challenge)) {
            BowlingGame.challengeGroup = 0;
            BowlingGame.puzzleIndex = 0;
            SceneRenderer.labelText = "";
            SpritePool.clearType9Flags();
            if(BowlingGame.type == 1 && BowlingGame.challengeMet) {
                BowlingGame.markAchieved(BowlingGame.mode, BowlingGame.challenge);
                int unlocked = BowlingGame.claimReward();
                if(!BowlingGame.isGameOver()) BowlingGame.endGame();
                SaveManager.save();
                if(unlocked >= 0 && unlocked < 3) {
                    changeScreen(17);
                    return;
                }
                else changeScreen(13);
            } else changeScreen(13);
        }
        // A boost in progress gets its timer set to 5000 for the next roll.
        if(SceneRenderer.boostActive) SceneRenderer.boostTimer = 5000;
    }

    /**
     * Advances the game by one 20-unit step. The loading, difficulty and hint screens return
     * early, so no physics runs while a hint is shown. Other screens update their panel or
     * per-screen mechanics, then the camera, collisions, renderer timers and roll timers are
     * updated in that order.
     */
    public static void tick(int horizontalDir, int verticalDir) {
        ticks += 20;
        idleTicks += 20;
        if(idleTicks < 30000) elapsedTicks += 20;
        if(screenId == 1) {
            // Step 0 first deactivates ResourceTable; each tick then loads once until loadStep
            // reaches loadSteps, and the following tick leaves the screen. With 3 items the bar
            // reads 25, 50, 75 and 100 percent, and the fourth tick moves on.
            if(loadSteps > 0) {
                if(loadStep == 0) ResourceTable.deactivate();
                if(loadStep < loadSteps) {
                    loadStep++;
                    ResourceTable.loadAll();
                } else if(!autoStart) changeScreen(0);
                else continueGame();
            } else loadSteps = 0;
            return;
        }
        if(screenId == 0) {
            DifficultyScreen.update(ticks);
            // When the difficulty screen finishes, loading starts with autoStart set, so
            // continueGame follows it.
            if(DifficultyScreen.finished) {
                changeScreen(1);
                DifficultyScreen.finished = false;
                autoStart = true;
            }
            return;
        }
        if(screenId == 3) titleMenu.update(20);
        else if(screenId == 2) mainMenu.update(20);
        else if(screenId == 4) infoPanel.update(20);
        else if(screenId == 5) levelPanel.update(20);
        else if(screenId == 6) puzzlePanel.update(20);
        else if(screenId == 15) scorePanel.update(20);
        else if(screenId == 17) promptPanel.update(20);
        else if(screenId == 14) {
            hintPanel.update(20);
            return;
        }
        int[] cameraPos = SpritePool.getPosition(cameraIndex);
        int[] ballPos = SpritePool.getPosition(ballIndex);
        // On screens 8 and later, the camera's x follows the ball while the ball's y equals
        // 147456.
        if(screenId >= 8 && ballPos[1] == 147456) cameraPos[0] = ballPos[0];
        // Screen 7 lasts one tick: row 4 is focused, the start side is randomised, and label
        // screen 16 or aiming screen 8 is entered.
        if(screenId == 7) {
            SceneRenderer.setFocusRow(4);
            randomizeDirection();
            if(SceneRenderer.labelText != null && SceneRenderer.labelText.length() > 0 && BowlingGame.mode != 2) {
                PinRack.prepareLabel();
                changeScreen(16);
            } else changeScreen(8);
        } else if(screenId == 8) {
            // Aiming begins once the camera reaches row 4's height; the pending hint is checked
            // and the ball drifts back towards the lane centre. laneX is challengeIndex << 15. The
            // velocity gets a pull computed from the reversed distance to laneX + 7372 and is
            // scaled by fixedMultiply with 8192. x then moves and is clamped inside the lane: lane
            // 1 gives laneX 32768 and limits 35225 to 45056.
            if(Objects.isNear(cameraPos[1], SceneRenderer.sceneOffsets[4][1])) {
                checkHintTriggers();
                showNextHint();
                int laneX = BowlingGame.challengeIndex << 15;
                int laneCentre = 7372;
                int fromCentre = ballPos[0] - laneCentre - laneX;
                int[] ballVel = SpritePool.getVelocity(ballIndex);
                ballVel[0] += MathUtil.fixedDivide(MathUtil.fixedMultiply(-fromCentre, 73), 14745) >> 1;
                ballVel[0] = MathUtil.fixedMultiply(8192, ballVel[0]);
                ballPos[0] += ballVel[0];
                if(ballPos[0] < laneX + 2457) ballPos[0] = laneX + 2457;
                if(ballPos[0] > laneX + 14745 - 2457) ballPos[0] = laneX + 14745 - 2457;
            }
        } else if(screenId == 9) {
            // Charge bounces between 0 and 81920 in steps of 3276, reversing at each end. From 0
            // it reaches 81900 after 25 ticks and is clamped on the 26th. The value is copied to
            // chargeTime, which handleKey reads when fire is pressed.
            int chargeStep = 3276;
            if(Objects.chargeFalling) chargeStep = -3276;
            Objects.chargeMeter += chargeStep;
            if(Objects.chargeMeter < 0) {
                Objects.chargeMeter = 0;
                Objects.chargeFalling = !Objects.chargeFalling;
            }
            if(Objects.chargeMeter > 81920) {
                Objects.chargeMeter = 81920;
                Objects.chargeFalling = !Objects.chargeFalling;
            }
            Objects.chargeTime = Objects.chargeMeter;
        } else if(screenId == 10) {
            // The camera follows ball x while the tilt swings between -655 and 655 at tiltSpeed
            // per tick, reversing at each clamp. With tiltSpeed 36 it goes from 0 to the clamp on
            // the 19th tick. aimAngle takes each tilt value.
            cameraPos[0] = ballPos[0];
            int tiltStep = Objects.tiltSpeed;
            if(Objects.tiltFalling) tiltStep = -tiltStep;
            Objects.tilt += tiltStep;
            if(Objects.tilt < -655) {
                Objects.tilt = -655;
                Objects.tiltFalling = !Objects.tiltFalling;
            } else if(Objects.tilt > 655) {
                Objects.tilt = 655;
                Objects.tiltFalling = !Objects.tiltFalling;
            }
            if(Objects.tilt < 2457 && Objects.tilt > -2457) Objects.aimAngle = Objects.tilt;
        } else if(screenId == 11) {
            // Rolling: steering input is applied and focus blends with (ballPos[1] << 13) /
            // 147456, so y 73728 gives 4096.
            steerBall(horizontalDir);
            int[] ballVel = SpritePool.getVelocity(ballIndex);
            SceneRenderer.blendFocus(6, (ballPos[1] << 13) / 147456);
            int laneX = BowlingGame.challengeIndex << 15;
            // The first time the ball enters the pin end of its lane (x strictly between laneX and
            // laneX + 14745, y below 34816), screen 12 starts with the pin layout. Setting
            // Objects.active keeps this from triggering again.
            if(ballPos[0] > laneX && ballPos[0] < laneX + 14745 && ballPos[1] < 34816 && !Objects.active) {
                changeScreen(12);
                PinRack.clearParticles();
                SceneRenderer.setupLayout(18432, 137, 263);
                Objects.active = true;
                SceneRenderer.setFocusRow(7);
                SceneRenderer.flushFocus();
            }
            // Screen 11 ends the turn once waitTicks reaches 1500, which takes 75 ticks of zero
            // vertical velocity counted at the end of tick. The lane must also be unblocked and no
            // message animating.
            if(waitTicks >= 1500 && !SpritePool.isBlocked(BowlingGame.challengeIndex) && ballVel[1] == 0 && !SceneRenderer.animating) {
                waitTicks = 0;
                finishTurnRoll();
            }
        } else if(screenId == 12) {
            steerBall(horizontalDir);
            // fullCollision is latched the first time a roll passes y 18432.
            if(Objects.rollInProgress && !Objects.fullCollision && ballPos[1] < 18432) Objects.fullCollision = true;
            int[] ballVel = SpritePool.getVelocity(ballIndex);
            // Screen 12 ends the turn once pauseTicks reaches 3500 (175 ticks on this screen),
            // provided the ball has stopped and nothing is blocking or animating.
            if(pauseTicks >= 3500 && !SpritePool.isBlocked(BowlingGame.challengeIndex) && ballVel[1] == 0 && !SceneRenderer.animating) {
                pauseTicks = 0;
                finishTurnRoll();
            }
        } else if(screenId == 13) {
            textPanel.update(20);
            // The result screen updates its panel and flushes EngineCore's queue each tick.
            EngineCore.flushQueue();
        }
        Objects.updateCamera();
        Objects.resolveCollisions(screenId, screenId == 11 || screenId == 12, true);
        SceneRenderer.tickTimers();
        if(SceneRenderer.animating) SceneRenderer.typeMessage();
        // On type 0's first frame, time spent on the aim screen is added to
        // SceneRenderer.sceneCounter.
        if(BowlingGame.type == 0 && screenId == 8 && BowlingGame.getCurrentFrame() == 0) SceneRenderer.sceneCounter += 20;
        int[] ballVel = SpritePool.getVelocity(ballIndex);
        // waitTicks counts only ticks with zero vertical velocity, while pauseTicks counts every
        // tick on screen 12.
        if(screenId == 11 && ballVel[1] == 0) waitTicks += 20;
        if(screenId == 12) pauseTicks += 20;
    }

    /**
     * Draws one frame. While a hint is shown (screen 14), the screen beneath is drawn through
     * previousScreenId, with the hint panel on top. The scene is drawn only when SpritePool has a
     * type-3 sprite and hideScene is false. leftHighlight and rightHighlight choose the pressed
     * arrow images on level select. The panels of screens 15, 17 and 13 are tested against
     * screenId, so they are not drawn beneath a hint.
     */
    public static void paint(boolean hideScene, boolean leftHighlight, boolean rightHighlight) {
        int sceneId = screenId;
        if(sceneId == 14) sceneId = previousScreenId;
        if(sceneId == 0) DifficultyScreen.render();
        else if(sceneId == 1) ResourceHelper.app.drawProgress(GraphicsContext.screenGraphics, 100 * (loadStep + 1) / (loadSteps + 1));
        else if(SpritePool.hasType3() && !hideScene) SceneRenderer.drawScene(sceneId);
        // Story and menu panels are drawn only after the camera has stopped moving.
        if(sceneId == 3 && !SceneRenderer.isCameraMoved()) {
            ScoreBoard.drawBorderedBoxOf(105, 0xffffff, titleMenu);
            GraphicsContext.drawImage(114, titleMenu.paintX - 10, titleMenu.paintY + (titleMenu.height << 1) / 5);
            titleMenu.paint(GraphicsContext.screenGraphics);
        } else if(sceneId == 2 && !SceneRenderer.isCameraMoved()) {
            mainMenu.paint(GraphicsContext.screenGraphics);
        } else if(sceneId == 4) {
            // The left arrow is hidden on the first lane and the right arrow on the last. Both are
            // vertically centred using image 117's height.
            if(BowlingGame.challengeIndex != 0) {
                int leftSymbol = 117;
                if(leftHighlight) leftSymbol = 119;
                GraphicsContext.drawImage(leftSymbol, GraphicsContext.getScreenWidth() / 30, GraphicsContext.getScreenHeight() - GraphicsContext.getImageHeight(117) >> 1);
            }
            if(BowlingGame.challengeIndex != BowlingGame.achievementCount - 1) {
                int rightSymbol = 118;
                if(rightHighlight) rightSymbol = 120;
                GraphicsContext.drawImage(rightSymbol, GraphicsContext.getScreenWidth() * 29 / 30 - GraphicsContext.getImageWidth(117), GraphicsContext.getScreenHeight() - GraphicsContext.getImageHeight(117) >> 1);
            }
            // Image 147 marks a challenge already achieved in this mode and 148 one not yet
            // achieved; it is drawn left of the info panel.
            int achievementIcon = BowlingGame.isAchieved(BowlingGame.mode, BowlingGame.challenge) != 0 ? 147 : 148;
            GraphicsContext.drawImage(achievementIcon, infoPanel.paintX - GraphicsContext.getImageWidth(achievementIcon), GraphicsContext.getScreenHeight() / 14);
            infoPanel.paint(GraphicsContext.screenGraphics);
        } else if(sceneId == 5) {
            SceneRenderer.drawInfoPanel(levelPanel);
            levelPanel.paint(GraphicsContext.screenGraphics);
        } else if(sceneId == 6) {
            SceneRenderer.drawInfoPanel(puzzlePanel);
            puzzlePanel.paint(GraphicsContext.screenGraphics);
        } else if(screenId == 15) {
            SceneRenderer.drawInfoBadge(scorePanel);
            scorePanel.paint(GraphicsContext.screenGraphics);
        } else if(screenId == 17) {
            ScoreBoard.drawBorderedBoxOf(105, 0xffffff, promptPanel);
            promptPanel.paint(GraphicsContext.screenGraphics);
        } else if(screenId == 13) {
            SceneRenderer.drawInfoTimer(textPanel);
            textPanel.paint(GraphicsContext.screenGraphics);
        }
        if(screenId == 14) {
            SceneRenderer.drawInfoMedal(hintPanel);
            hintPanel.paint(GraphicsContext.screenGraphics);
        }
    }

    /**
     * Adds horizontalDir * steerStep to the ball's sideways velocity once every rampDuration
     * ticks. ticks grows by 20, so the modulus 40 fires every 2nd tick and challenge 13's 280
     * every 14th.
     */
    private static void steerBall(int horizontalDir) {
        int rampDuration = 2;
        if(BowlingGame.challenge == 13) rampDuration = 14;
        if(ticks % (rampDuration * 20) == 0) {
            SpritePool.getVelocity(ballIndex)[0] += horizontalDir * Objects.steerStep;
        }
    }

    // Returns the same step whatever the argument is
    public static int speedCap(int value) {
        return 1365;
    }

    /**
     * Starts the chosen challenge by building the full scene. A new game starts only if none is
     * running or the last is over: challenges 0, 1 and 2 get 10 frames and others 3, with timers
     * cleared and a save. Otherwise the running game is kept. The score sheet is then resized and
     * screen 7 entered.
     */
    private static void beginChallenge() {
        BowlingGame.challengeMet = false;
        buildLevel(true);
        SceneRenderer.setFocusRow(3);
        if(!BowlingGame.running || BowlingGame.gameOver) {
            if(BowlingGame.challenge == 0 || BowlingGame.challenge == 1 || BowlingGame.challenge == 2) BowlingGame.startGame(players, 10, 3);
            else BowlingGame.startGame(players, 3, 1);
            ticks = 0;
            BowlingGame.pinsKnocked = 0;
            elapsedTicks = 0;
            SaveManager.save();
        } else SceneRenderer.flushFocus();
        ScoreBoard.playerRows = players;
        // Sheet height is one header cell plus one per player: two players with cellHeight 12 give
        // 36.
        ScoreBoard.sheetRect[3] = ScoreBoard.cellHeight + players * ScoreBoard.cellHeight;
        changeScreen(7);
    }

    /**
     * Shifts the ball 4915 to one side, chosen by EngineCore.randomInt(2), and records the side in
     * flipped.
     */
    private static void randomizeDirection() {
        int[] ballPos = SpritePool.getPosition(ballIndex);
        if(EngineCore.randomInt(2) == 0) {
            ballPos[0] -= 4915;
            flipped = true;
        } else {
            ballPos[0] += 4915;
            flipped = false;
        }
    }

    /**
     * Maps challenge codes to title string ids. Codes 0, 1 and 2 share 107, and unknown codes give
     * 0.
     */
    private static int titleIdFor(int challenge) {
        if(challenge == 0) return 107;
        if(challenge == 3) return 111;
        if(challenge == 6) return 108;
        if(challenge == 7) return 109;
        if(challenge == 8) return 110;
        if(challenge == 1) return 107;
        if(challenge == 4) return 144;
        if(challenge == 9) return 141;
        if(challenge == 10) return 142;
        if(challenge == 11) return 143;
        if(challenge == 2) return 107;
        if(challenge == 5) return 177;
        if(challenge == 12) return 174;
        if(challenge == 13) return 175;
        if(challenge == 14) return 176;
        return 0;
    }

    /**
     * Picks a random start among count consecutive resources from baseId, then steps forward until
     * a string is at most maxWidth wide as measured by getStringWidth(1, ...). The search does not
     * wrap: starting at index 2 of 4 tries only baseId + 2 and baseId + 3. It returns "" if the
     * last string tried is still too wide.
     */
    public static String pickFittingText(int baseId, int count, int maxWidth, int fontId) {
        int i = EngineCore.randomInt(count);
        String text;
        int width;
        do {
            text = ResourceTable.getString(baseId + i);
            width = GraphicsContext.getStringWidth(1, text);
            i++;
        } while(width > maxWidth && i < count);
        if(width > maxWidth) return "";
        return text;
    }

    /**
     * Pages are split on "###" and shown starting from the first.
     */
    private static void setHintText(String text) {
        hintLines = MathUtil.split(text, "###");
        hintIndex = 0;
    }

    /**
     * Raises at most one hint per call, each tied to a hintsSeen bit. On screen 0 the game type
     * picks bit 1, 2 or 4. Screen 7 uses 16, screen 8 uses 32 once the camera reaches row 4,
     * screen 9 uses 64, screen 10 uses 128 and screen 11 uses 256. markHintSeen is evaluated last
     * in each test, so a bit is consumed only when its screen and condition match.
     */
    private static void checkHintTriggers() {
        if(screenId == 0) {
            if(BowlingGame.type == 0 && markHintSeen(1)) {
                setHintText(ResourceTable.getString(204));
            } else if(BowlingGame.type == 1 && markHintSeen(2)) {
                setHintText(ResourceTable.getString(205));
            } else if(BowlingGame.type == 2 && markHintSeen(4)) {
                setHintText(ResourceTable.getString(206));
            }
        } else if(screenId == 7 && markHintSeen(16)) {
            setHintText(ResourceTable.getString(207));
        } else if(screenId == 8 && Objects.isNear(SpritePool.getPosition(cameraIndex)[1], SceneRenderer.sceneOffsets[4][1]) && markHintSeen(32)) {
            setHintText(ResourceTable.getString(208));
        } else if(screenId == 10 && markHintSeen(128)) {
            setHintText(ResourceTable.getString(210));
        } else if(screenId == 9 && markHintSeen(64)) {
            setHintText(ResourceTable.getString(209));
        } else if(screenId == 11 && markHintSeen(256)) {
            setHintText(ResourceTable.getString(211));
        }
    }
}
