import javax.microedition.lcdui.Image;

public final class GameFlow {
    private static String[] levelChoices = {"2", "3", "4", "5", "6", "20"};
    private static String[] sizeChoices = {"5", "10", "20"};
    public static int spriteIndex;
    public static int barSpriteIndex;
    public static int screenId;
    private static int previousScreenId;
    public static int ticks;
    public static int elapsedTicks;
    private static int idleTicks;
    private static int introLength;
    private static int introStep;
    public static int level = 1;
    private static MenuItem titleMenu;
    private static MenuItem mainMenu;
    private static MenuItem infoPanel;
    private static MenuItem levelPanel;
    private static MenuItem rewardPanel;
    private static MenuItem scorePanel;
    private static MenuItem promptPanel;
    private static MenuItem textPanel;
    private static MenuItem hintPanel;
    private static int pauseTicks;
    private static int waitTicks;
    public static boolean flipped;
    private static String[] titleLines;
    private static int lineIndex;
    private static String[] hintLines;
    private static int hintIndex;
    private static int pendingScreenId;
    private static boolean wasWon = false;
    private static boolean firstVisit = true;
    private static boolean autoStart = false;

    public static int backgroundColor() {
        if(screenId == 1) return -1;
        return 0x330000;
    }

    public static void init() {
        Objects.reset();
        resetState(true);
        firstVisit = true;
        DifficultyScreen.resetLayout();
    }

    public static void resetState(boolean changeScreen) {
        Objects.reset();
        BowlingGame.reset();
        ticks = 0;
        level = 1;
        wasWon = false;
        elapsedTicks = 0;
        SceneRenderer.labelText = "";
        SpritePool.clearType9Flags();
        if(changeScreen) changeScreen(0);
    }

    public static void restartLevel() {
        pendingScreenId = 7;
        int savedChallenge = BowlingGame.challenge;
        int savedChallengeIndex = BowlingGame.challengeIndex;
        resetState(BowlingGame.type != 1);
        if(BowlingGame.type == 1) {
            BowlingGame.challenge = savedChallenge;
            BowlingGame.challengeIndex = savedChallengeIndex;
        }
        SaveManager.openScreen(BowlingGame.mode);
        changeScreen(1);
    }

    public static void quitToMenu() {
        pendingScreenId = 8;
        autoStart = true;
        Objects.reset();
        SceneRenderer.endMessage();
        ScoreBoard.setFrame(BowlingGame.playerCount);
        continueGame();
    }

    private static void buildLevel(boolean buildScene) {
        SceneRenderer.setupLayout(147456, 43, 198);
        int savedMode = BowlingGame.mode;
        int savedChallengeIndex = BowlingGame.challengeIndex;
        boolean isMainScene = buildScene;
        int sceneType = savedMode;
        SpritePool.clearAll();
        Objects.rollInProgress = false;
        int ballState = 7200;
        int ballExtent = 13;
        if(BowlingGame.challenge == 7) {
            ballState = 1500;
            ballExtent = 26;
        } else if(BowlingGame.challenge == 10) {
            ballState = 3500;
            ballExtent = 26;
        } else if(BowlingGame.challenge == 13) {
            ballState = 20000;
            ballExtent = 26;
        }
        if(isMainScene) {
            spriteIndex = Objects.createBall(1, 1, 89 + BowlingGame.challengeIndex * MathUtil.fixedToInt(32768) * 100, 1800, ballState, ballExtent, 1000, BowlingGame.challengeIndex);
            for(int i = 0; i < SpritePool.slotCount; i++) {
                if(SpritePool.getField(i, 0) == 1 && SpritePool.getField(i, 1) == 2) SpritePool.free(i);
            }
            for(int i = 0; i < BowlingGame.achievementCount; i++) {
                if(i == savedChallengeIndex) {
                    int currentMode = BowlingGame.mode;
                    int currentGroup = BowlingGame.challengeGroup;
                    int rowIndex = i;
                    int achievementCode = 0;
                    if(!BowlingGame.isStandardMode(achievementCode = BowlingGame.achievementCode(currentMode, i))) {
                        if(BowlingGame.isSpecialMode(achievementCode)) {
                            if(currentGroup == 0) {
                                PinRack.spawnRows(rowIndex, 549);
                                PinRack.applyMask(549);
                            } else if(currentGroup == 1) {
                                PinRack.spawnRows(rowIndex, 33);
                                PinRack.applyMask(33);
                            } else if(currentGroup == 2) {
                                PinRack.spawnRows(rowIndex, 749);
                                PinRack.applyMask(549);
                            } else if(currentGroup == 3) {
                                PinRack.spawnRows(rowIndex, 75);
                                PinRack.applyMask(75);
                            } else if(currentGroup == 4) {
                                PinRack.spawnRows(rowIndex, 34);
                                PinRack.applyMask(34);
                            } else if(currentGroup == 5) {
                                PinRack.spawnRows(rowIndex, 875);
                                PinRack.applyMask(75);
                            } else if(currentGroup == 6) {
                                PinRack.spawnRows(rowIndex, 807);
                                PinRack.applyMask(807);
                            } else if(currentGroup == 7) {
                                PinRack.spawnRows(rowIndex, 40);
                                PinRack.applyMask(40);
                            } else if(currentGroup == 8) {
                                PinRack.spawnRows(rowIndex, 1023);
                                PinRack.applyMask(447);
                            } else {
                                PinRack.spawnRows(rowIndex, 1023);
                            }
                        } else if(achievementCode == 6) {
                            PinRack.spawnRows(rowIndex, 1023);
                            int indexValue = rowIndex;
                            Objects.createBall(1, 3, 2 + indexValue * MathUtil.fixedToInt(32768) * 100, MathUtil.fixedToInt(147456) * 100 * 70 / 100, 0, 82, 0, indexValue);
                            Objects.createBall(1, 3, 155 + indexValue * MathUtil.fixedToInt(32768) * 100, MathUtil.fixedToInt(147456) * 100 * 88 / 100, 0, 74, 0, indexValue);
                            SpritePool.collectActive();
                        } else if(achievementCode == 9) {
                            PinRack.spawnRows(rowIndex, 1023);
                            Objects.createBall(1, 5, 80 + rowIndex * MathUtil.fixedToInt(32768) * 100, 1500, 0, 6, 0, rowIndex);
                            Objects.createBall(1, 5, 60 + rowIndex * MathUtil.fixedToInt(32768) * 100, 1000, 0, 6, 0, rowIndex);
                            Objects.createBall(1, 5, 50 + rowIndex * MathUtil.fixedToInt(32768) * 100, 600, 0, 6, 0, rowIndex);
                        } else if(achievementCode == 10) {
                            PinRack.spawnRows(rowIndex, 1023);
                        } else if(achievementCode == 12) {
                            PinRack.spawnRows(rowIndex, 1023);
                            int indexValue = rowIndex;
                            Objects.createBall(1, 4, 23 + indexValue * MathUtil.fixedToInt(32768) * 100, MathUtil.fixedToInt(147456) * 100 * 87 / 100, 0, 32, 0, indexValue);
                            Objects.createBall(1, 4, 150 + indexValue * MathUtil.fixedToInt(32768) * 100, MathUtil.fixedToInt(147456) * 100 * 48 / 100, 0, 50, 0, indexValue);
                            SpritePool.collectActive();
                        } else {
                            PinRack.spawnRows(rowIndex, 1023);
                        }
                    } else {
                        PinRack.spawnRows(rowIndex, 1023);
                    }
                }
            }
        }
        if(sceneType == 2) {
            Objects.createBackdrop(-70000000, 1500, 10480369, 1488855);
            Objects.createBackdrop(-2147481948, 1720, 16777215, 16777215);
            Objects.createBackdrop(-2147481948, 2000, 12756600, 12756600);
            Objects.createTrail(-1100, 1750, 298, 20);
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
            for(int i = 1; i < BowlingGame.achievementCount; i++) Objects.createTrail(85 + i * MathUtil.fixedToInt(32768) * 100, 1, 261, 9);
            Objects.createPin(10, 2000, -700, 3500, 5648801, 6833338);
            if(Objects.active) Objects.createPin(100, 2000, -800, 3500, 9458250, 12222530);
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
            for(int i = 0; i < BowlingGame.achievementCount; i++) Objects.createTrail(90 + i * MathUtil.fixedToInt(32768) * 100, 1, 184, 9);
            Objects.createEffect(90, 100, 183);
        }
        if(screenId == 3) barSpriteIndex = Objects.createMarker(3, 0, MathUtil.fixedToInt((SceneRenderer.rowOffset(BowlingGame.challengeIndex, 0)) * 100), MathUtil.fixedToInt(SceneRenderer.sceneOffsets[0][1] * 100));
        else if(screenId == 2) barSpriteIndex = Objects.createMarker(3, 0, MathUtil.fixedToInt((SceneRenderer.rowOffset(BowlingGame.challengeIndex, 3)) * 100), MathUtil.fixedToInt(SceneRenderer.sceneOffsets[3][1] * 100));
        else if(screenId == 4 || screenId == 5 || screenId == 6) barSpriteIndex = Objects.createMarker(3, 0, MathUtil.fixedToInt((SceneRenderer.rowOffset(BowlingGame.challengeIndex, 3)) * 100), MathUtil.fixedToInt(SceneRenderer.sceneOffsets[3][1] * 100));
        else barSpriteIndex = Objects.createMarker(3, 0, MathUtil.fixedToInt((SceneRenderer.rowOffset(BowlingGame.challengeIndex, 4)) * 100), MathUtil.fixedToInt(SceneRenderer.sceneOffsets[4][1] * 100));
        SpritePool.collectActive();
        if(screenId == 3) SceneRenderer.setFocusRow(1);
        else if(screenId == 4 || screenId == 5 || screenId == 6 || screenId == 2) {} else {
            SpritePool.getPosition(barSpriteIndex)[1] = SceneRenderer.sceneOffsets[3][1];
            SceneRenderer.setFocusRow(3);
            changeScreen(7);
        }
        Objects.fullCollision = false;
        Objects.missCount = 0;
        SceneRenderer.blinkOn = true;
        SceneRenderer.sceneCounter = 0;
        wasWon = false;
    }

    private static void continueGame() {
        if(BowlingGame.type == 0) {
            if(pendingScreenId != 8) {
                BowlingGame.startGame(1, 10, 3);
                elapsedTicks = 0;
                ticks = 0;
                BowlingGame.accuracy = 0;
                SaveManager.save();
            }
            if(pendingScreenId == 7) {
                SaveManager.clearPendingAndSave();
                BowlingGame.running = true;
                SceneRenderer.endMessage();
                SaveManager.save();
            }
            changeScreen(7);
            buildLevel(true);
        } else if(BowlingGame.type == 1) {
            if(pendingScreenId == 8) {
                changeScreen(7);
                buildLevel(true);
            } else if(pendingScreenId == 7) {
                SaveManager.clearPendingAndSave();
                SceneRenderer.setupLayout(147456, 43, 198);
                changeScreen(4);
                buildLevel(false);
            } else {
                int authorId = 104;
                if(BowlingGame.mode == 1) authorId = 138;
                else if(BowlingGame.mode == 2) authorId = 171;
                titleLines = MathUtil.split(ResourceTable.getString(authorId), "###");
                lineIndex = 0;
                changeScreen(3);
                buildLevel(false);
            }
        } else {
            changeScreen(2);
            buildLevel(true);
            SceneRenderer.setFocusRow(3);
        }
        pendingScreenId = 0;
    }

    private static void changeScreen(int newScreenId) {
        if(newScreenId == 0 && DifficultyScreen.mainMenu == null) DifficultyScreen.resetLayout();
        if(screenId == 1) GameMidlet.instance.initTiming();
        if(screenId != 14) previousScreenId = screenId;
        screenId = newScreenId;
        EngineCore.beginBatch();
        if(screenId != 1 && screenId != 11 && screenId != 12 && screenId != 4 && screenId != 2 && screenId != 8 && screenId != 9 && screenId != 10) {
            if(screenId == 0) EngineCore.queueValue(0);
            else EngineCore.queueValue(1);
        }
        if(screenId != 14 && screenId != 1 && screenId != 16) {
            if(screenId == 0) EngineCore.queueValue(13);
            else EngineCore.queueValue(9);
        }
        switch(screenId) {
            case 1:
                introLength = ResourceTable.countItems();
                introStep = 0;
                break;
            case 0:
            default:
                break;
            case 2:
                if(firstVisit || mainMenu == null) {
                    firstVisit = false;
                    mainMenu = new MenuItem();
                    mainMenu.init(0, 3, 0);
                    mainMenu.setFonts(ResourceHelper.getFont(2), ResourceHelper.getFont(2), ResourceHelper.getFont(2));
                    String colorsLabel = Resources.getString(0x6FD6F);
                    mainMenu.setCaption(colorsLabel, (Image)null, 1);
                    Image levelLabel = GraphicsContext.getImage(143);
                    Image[] levelLabels;
                    (levelLabels = new Image[3])[0] = levelLabel;
                    levelLabels[1] = levelLabel;
                    levelLabels[2] = levelLabel;
                    Image levelImages = GraphicsContext.getImage(144);
                    Image[] levelImages2;
                    (levelImages2 = new Image[4])[0] = levelImages;
                    levelImages2[1] = levelImages;
                    levelImages2[2] = levelImages;
                    levelImages2[3] = levelImages;
                    Image sizeLabel = GraphicsContext.getImage(145);
                    Image[] sizeLabels;
                    (sizeLabels = new Image[4])[0] = sizeLabel;
                    sizeLabels[1] = sizeLabel;
                    sizeLabels[2] = sizeLabel;
                    sizeLabels[3] = sizeLabel;
                    mainMenu.setItem(0, 0, ResourceTable.getString(24), levelLabels, 0);
                    mainMenu.setChoiceItem(1, ResourceTable.getString(25), levelImages2, levelChoices, null, 1);
                    mainMenu.setChoiceItem(2, ResourceTable.getString(26), sizeLabels, sizeChoices, null, 2);
                    int levelIdx = 0;
                    int sizeIdx = 0;
                    for(int j = 0; j < levelChoices.length; j++) {
                        if(Integer.parseInt(levelChoices[j]) == BowlingGame.playerCount) {
                            levelIdx = j;
                            break;
                        }
                    }
                    for(int j = 0; j < sizeChoices.length; j++) {
                        if(Integer.parseInt(sizeChoices[j]) == BowlingGame.frameCount) {
                            sizeIdx = j;
                            break;
                        }
                    }
                    mainMenu.selectedIdx[1] = levelIdx;
                    mainMenu.selectedIdx[2] = sizeIdx;
                    int panelWidth = MathUtil.max(mainMenu.getPreferredWidth(GraphicsContext.getScreenWidth()), ScoreBoard.textY);
                    int screenHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
                    int panelHeight = mainMenu.getPreferredHeight(panelWidth, screenHeight);
                    mainMenu.setBounds(GraphicsContext.getScreenWidth() - panelWidth >> 1, screenHeight - panelHeight >> 1, panelWidth, panelHeight);
                }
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
                String levelTitle = ResourceTable.getString(titleIdFor(BowlingGame.challenge));
                String levelDesc = "";
                levelDesc = ResourceTable.getString(BowlingGame.challenge == 0 ? 115 : BowlingGame.challenge == 3 ? 119 : BowlingGame.challenge == 6 ? 116 : BowlingGame.challenge == 7 ? 117 : BowlingGame.challenge == 8 ? 118 : BowlingGame.challenge == 1 ? 148 : BowlingGame.challenge == 4 ? 152 : BowlingGame.challenge == 9 ? 149 : BowlingGame.challenge == 10 ? 150 : BowlingGame.challenge == 11 ? 151 : BowlingGame.challenge == 2 ? 181 : BowlingGame.challenge == 5 ? 185 : BowlingGame.challenge == 12 ? 182 : BowlingGame.challenge == 13 ? 183 : BowlingGame.challenge == 14 ? 184 : 0);
                levelPanel = new MenuItem();
                levelPanel.init(1, 1, 1);
                levelPanel.setCaption(levelTitle, (Image)null, 1);
                levelPanel.setItem(0, 1, levelDesc, (Image[])null, 0);
                int levelPanelHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
                int levelPanelPrefHeight = levelPanel.getPreferredHeight(ScoreBoard.textY, levelPanelHeight - SceneRenderer.maxHudIconId());
                levelPanel.setBounds(GraphicsContext.getScreenWidth() - ScoreBoard.textY >> 1, levelPanelHeight - levelPanelPrefHeight - SceneRenderer.maxHudIconId() >> 1, ScoreBoard.textY, levelPanelPrefHeight);
                levelPanel.prepare();
                EngineCore.beginBatch();
                EngineCore.queueValue(1);
                break;
            case 6:
                int achMode = BowlingGame.challenge;
                int achGroup = BowlingGame.challengeGroup;
                String achTitle = ResourceTable.getString(achGroup == 0 ? 112 : achGroup == 1 ? 113 : achGroup == 2 ? 114 : achGroup == 3 ? 145 : achGroup == 4 ? 146 : achGroup == 5 ? 147 : achGroup == 6 ? 178 : achGroup == 7 ? 179 : achGroup == 8 ? 180 : titleIdFor(achMode));
                String achDesc = "";
                int achGroup2 = BowlingGame.challengeGroup;
                int achDescId = 0;
                if(achGroup2 == 0) achDescId = 120;
                else if(achGroup2 == 1) achDescId = 121;
                else if(achGroup2 == 2) achDescId = 122;
                else if(achGroup2 == 3) achDescId = 153;
                else if(achGroup2 == 4) achDescId = 154;
                else if(achGroup2 == 5) achDescId = 155;
                else if(achGroup2 == 6) achDescId = 186;
                else if(achGroup2 == 7) achDescId = 187;
                else if(achGroup2 == 8) achDescId = 188;
                else achDescId = 120;
                achDesc = ResourceTable.getString(achDescId);
                rewardPanel = new MenuItem();
                rewardPanel.init(1, 1, 1);
                rewardPanel.setCaption(achTitle, (Image)null, 1);
                rewardPanel.setItem(0, 1, achDesc, (Image[])null, 0);
                int rewardPanelHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
                int rewardPanelPrefHeight = rewardPanel.getPreferredHeight(ScoreBoard.textY, rewardPanelHeight - SceneRenderer.maxHudIconId());
                rewardPanel.setBounds(GraphicsContext.getScreenWidth() - ScoreBoard.textY >> 1, rewardPanelHeight - rewardPanelPrefHeight - SceneRenderer.maxHudIconId() >> 1, ScoreBoard.textY, rewardPanelPrefHeight);
                rewardPanel.prepare();
                EngineCore.beginBatch();
                EngineCore.queueValue(1);
                break;
            case 13:
                showResult();
                break;
            case 15:
                String scoreTitle;
                String scoreDesc;
                if(BowlingGame.type != 0) {
                    int standardMode = BowlingGame.mode;
                    int standardChallenge = BowlingGame.getCurrentFrame();
                    int standardIndex = standardMode;
                    int standardScore = BowlingGame.scoreAt(BowlingGame.getCurrentPlayer(), BowlingGame.getCurrentFrame(), false);
                    String standardTitleFallback;
                    if(standardChallenge == 3) standardTitleFallback = standardScore > BowlingGame.EMPTY_MENU[standardIndex][0] ? ResourceTable.getString(133) : standardScore == BowlingGame.EMPTY_MENU[standardIndex][0] ? ResourceTable.getString(99) : ResourceTable.getString(134);
                    else if(standardChallenge == 6) standardTitleFallback = standardScore > BowlingGame.EMPTY_MENU[standardIndex][1] ? ResourceTable.getString(133) : standardScore == BowlingGame.EMPTY_MENU[standardIndex][1] ? ResourceTable.getString(99) : ResourceTable.getString(134);
                    else if(standardChallenge == 9) standardTitleFallback = standardScore > BowlingGame.EMPTY_MENU[standardIndex][2] ? ResourceTable.getString(133) : standardScore == BowlingGame.EMPTY_MENU[standardIndex][2] ? ResourceTable.getString(99) : ResourceTable.getString(134);
                    else standardTitleFallback = ResourceTable.getString(0);
                    scoreTitle = standardTitleFallback;
                    int standardMode2 = BowlingGame.mode;
                    int standardChallenge2 = BowlingGame.getCurrentFrame();
                    int standardIndex2 = standardMode2;
                    int standardScore2 = BowlingGame.scoreAt(BowlingGame.getCurrentPlayer(), BowlingGame.getCurrentFrame(), false);
                    String standardTitleFallback2;
                    if(standardChallenge2 == 3) standardTitleFallback2 = standardScore2 >= BowlingGame.getTableScore(standardIndex2, standardChallenge2) ? ResourceTable.getString(135) : ResourceTable.getString(136);
                    else if(standardChallenge2 == 6) standardTitleFallback2 = standardScore2 >= BowlingGame.getTableScore(standardIndex2, standardChallenge2) ? ResourceTable.getString(168) : ResourceTable.getString(169);
                    else if(standardChallenge2 == 9) standardTitleFallback2 = standardScore2 >= BowlingGame.getTableScore(standardIndex2, standardChallenge2) ? ResourceTable.getString(201) : ResourceTable.getString(202);
                    else standardTitleFallback2 = ResourceTable.getString(0);
                    String fallbackText = "";
                    int fallbackScore = BowlingGame.getTableScore(BowlingGame.mode, BowlingGame.getCurrentFrame());
                    fallbackText = ResourceHelper.formatString(standardTitleFallback2, "" + fallbackScore);
                    scoreDesc = fallbackText;
                } else {
                    if(BowlingGame.mode == 1) scoreTitle = ResourceTable.getString(170);
                    else if(BowlingGame.mode == 2) scoreTitle = ResourceTable.getString(203);
                    else scoreTitle = ResourceTable.getString(137);
                    int firstScore = BowlingGame.getUpcomingRoll(BowlingGame.currentFrame - 1, 0);
                    if(firstScore == 10) scoreDesc = ResourceHelper.formatString(ResourceTable.getString(96), "" + BowlingGame.computePendingScore(BowlingGame.currentFrame - 1));
                    else {
                        int secondScore = BowlingGame.getUpcomingRoll(BowlingGame.currentFrame - 1, 1);
                        if(firstScore + secondScore == 10) scoreDesc = ResourceHelper.formatString(ResourceTable.getString(97), "" + BowlingGame.computePendingScore(BowlingGame.currentFrame - 1));
                        else scoreDesc = Resources.format(ResourceTable.getString(98), new String[]{"" + firstScore, "" + secondScore, "" + BowlingGame.computePendingScore(BowlingGame.currentFrame - 1)});
                    }
                }
                scorePanel = new MenuItem();
                scorePanel.init(1, 1, 1);
                scorePanel.setCaption(scoreTitle, (Image)null, 1);
                scorePanel.setItem(0, 1, scoreDesc, (Image[])null, 0);
                int scorePanelHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
                int scorePanelPrefHeight = scorePanel.getPreferredHeight(ScoreBoard.textY, scorePanelHeight - SceneRenderer.baseIconId());
                scorePanel.setBounds(GraphicsContext.getScreenWidth() - ScoreBoard.textY >> 1, scorePanelHeight - scorePanelPrefHeight - SceneRenderer.baseIconId() >> 1, ScoreBoard.textY, scorePanelPrefHeight);
                scorePanel.prepare();
                EngineCore.queueValue(1);
                break;
            case 17:
                String promptDesc = null;
                if(BowlingGame.claimed[2]) promptDesc = ResourceTable.getString(23);
                else if(BowlingGame.claimed[1]) promptDesc = ResourceTable.getString(22);
                promptPanel = new MenuItem();
                promptPanel.init(1, 1, 1);
                promptPanel.setItem(0, 1, promptDesc, (Image[])null, 0);
                int promptPanelHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
                int promptPanelPrefHeight = promptPanel.getPreferredHeight(ScoreBoard.textY, promptPanelHeight);
                promptPanel.setBounds(GraphicsContext.getScreenWidth() - ScoreBoard.textY >> 1, promptPanelHeight - promptPanelPrefHeight >> 1, ScoreBoard.textY, promptPanelPrefHeight);
                promptPanel.prepare();
                EngineCore.beginBatch();
                EngineCore.queueValue(1);
                break;
        }
        if(screenId != 14 && screenId != 1) {
            checkHintTriggers();
            showNextHint();
        }
        EventHandler.instance.refreshSoftKey(4);
    }

    private static boolean unlockFlag(int flagMask) {
        if((BowlingGame.spare & flagMask) == 0) {
            BowlingGame.spare |= flagMask;
            SaveManager.save();
            return true;
        }
        return false;
    }

    private static void showNextHint() {
        if(hintLines == null || hintLines.length <= 0 || hintIndex >= hintLines.length) return;
        hintPanel = new MenuItem();
        hintPanel.init(1, 1, 1);
        hintPanel.setItem(0, 1, hintLines[hintIndex], (Image[])null, 0);
        int hintPanelHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
        int hintPanelPrefHeight = hintPanel.getPreferredHeight(ScoreBoard.textY, hintPanelHeight - SceneRenderer.baseIconId());
        hintPanel.setBounds(GraphicsContext.getScreenWidth() - ScoreBoard.textY >> 1, hintPanelHeight - hintPanelPrefHeight - SceneRenderer.baseIconId() >> 1, ScoreBoard.textY, hintPanelPrefHeight);
        hintPanel.prepare();
        EngineCore.beginBatch();
        EngineCore.queueValue(1);
        if(screenId != 14) changeScreen(14);
    }

    private static void showLevelInfo() {
        infoPanel = new MenuItem();
        infoPanel.init(1, 4, 1);
        infoPanel.setFonts(ResourceHelper.getFont(2), ResourceHelper.getFont(2), ResourceHelper.getFont(0));
        infoPanel.setItem(0, 1, ResourceTable.getString(95) + " " + (BowlingGame.challengeIndex + 1), (Image[])null, 0);
        infoPanel.setItem(1, 1, ResourceTable.getString(titleIdFor(BowlingGame.challenge)), (Image[])null, 0);
        String scoreText = null;
        if(BowlingGame.isStandardMode(BowlingGame.challenge)) scoreText = ResourceTable.getString(37) + " " + BowlingGame.bestScores[BowlingGame.mode][BowlingGame.challengeIndex];
        else if(!BowlingGame.isSpecialMode(BowlingGame.challenge) && BowlingGame.challenge != 8) scoreText = ResourceTable.getString(36) + " " + BowlingGame.bestScores[BowlingGame.mode][BowlingGame.challengeIndex];
        if(scoreText != null) infoPanel.setItem(3, 1, scoreText, (Image[])null, 0);
        int infoPanelHeight = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
        int infoPanelPrefHeight = infoPanel.getPreferredHeight(ScoreBoard.textY, infoPanelHeight);
        infoPanel.setBounds(GraphicsContext.getScreenWidth() - ScoreBoard.textY >> 1, 0, ScoreBoard.textY, infoPanelPrefHeight);
        infoPanel.prepare();
        EngineCore.beginBatch();
        EngineCore.queueValue(0);
        EngineCore.queueValue(5);
    }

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

    private static void showResult() {
        String resultText = null;
        String bodyText = null;
        if(BowlingGame.type == 0) {
            int score = BowlingGame.scoreAt(BowlingGame.getCurrentPlayer(), BowlingGame.getCurrentFrame(), false);
            int record = BowlingGame.computePendingScore(BowlingGame.getCurrentFrame());
            resultText = score > record ? ResourceTable.getString(29) : (score == record ? ResourceTable.getString(99) : ResourceTable.getString(31));
            bodyText = ResourceTable.getString(32) + " " + score + "\\n";
            bodyText = BowlingGame.mode == 1 ? bodyText + ResourceTable.getString(34) : (BowlingGame.mode == 2 ? bodyText + ResourceTable.getString(35) : bodyText + ResourceTable.getString(33));
            bodyText = bodyText + " " + record;
            if(BowlingGame.newRecord) bodyText = bodyText + "\\n" + ResourceTable.getString(38);
        } else if(BowlingGame.type == 2) {
            String winnerText = ResourceTable.getString(28);
            int[] playerScores = new int[level];
            int[] playerOrder = new int[level];
            int topScore = 0;
            int topPlayerIdx = 0;
            for(int i = 0; i < level; i++) {
                playerScores[i] = BowlingGame.scoreAt(i, BowlingGame.getCurrentFrame(), false);
                if(playerScores[i] > topScore) {
                    topScore = playerScores[i];
                    topPlayerIdx = i;
                }
                playerOrder[i] = i;
            }
            int tieCount = 0;
            for(int i = 0; i < playerScores.length; i++) if(playerScores[i] == topScore) tieCount++;
            MathUtil.quickSortPairs(playerOrder, playerScores, 0, level - 1);
            resultText = tieCount == 1 ? ResourceHelper.formatString(winnerText, "" + (topPlayerIdx + 1)) : ResourceTable.getString(99);
            bodyText = "";
            for(int i = 0; i < level; i++) bodyText += ResourceHelper.formatString(ResourceTable.getString(27), "" + (playerOrder[i] + 1)) + "     " + playerScores[playerOrder[i]] + "\\n";
        } else if(BowlingGame.type == 1) {
            if(BowlingGame.fixedScore) {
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
        int resultPrefHeight = textPanel.getPreferredHeight(ScoreBoard.textY, resultHeight - SceneRenderer.maxHudIconId());
        textPanel.setBounds(GraphicsContext.getScreenWidth() - ScoreBoard.textY >> 1, resultHeight - resultPrefHeight - SceneRenderer.maxHudIconId() >> 1, ScoreBoard.textY, resultPrefHeight);
        textPanel.prepare();
        EngineCore.beginBatch();
        EngineCore.queueValue(1);
    }

    public static void handleKey(int c, int keyCode, int keyState) {
        int keyLogicalId = (keyCode == 53 || keyCode == -32768) && keyState == 0 ? 1 : 0;
        int leftPressed = keyCode == 52 && keyState == 0 ? 1 : 0;
        int rightPressed = keyCode == 54 && keyState == 0 ? 1 : 0;
        idleTicks = 0;
        if(screenId == 14) {
            if(hintPanel != null) hintPanel.keyPressed(keyCode, keyState);
            if(keyLogicalId != 0) {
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
            DifficultyScreen.handleKey(c, keyCode, keyState);
            return;
        }
        if(screenId == 13) {
            textPanel.keyPressed(c, keyState);
            if(keyLogicalId != 0) {
                BowlingGame.checkAchievements(true);
                if(BowlingGame.type != 2) {
                    SaveManager.save();
                }
                if(BowlingGame.type == 0) {
                    if(wasWon) ResourceHelper.quit();
                } else if(BowlingGame.type == 2) {
                    changeScreen(2);
                } else {
                    changeScreen(4);
                    ticks = 0;
                    elapsedTicks = 0;
                }
                wasWon = true;
            }
            return;
        }
        if(screenId == 3) {
            if(SceneRenderer.isCameraMoved()) return;
            titleMenu.keyPressed(c, keyState);
            if(keyLogicalId != 0) {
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
            if(keyState == 0 && keyCode == -32768) mainMenu.keyPressed(c, 3);
            else mainMenu.keyPressed(c, keyState);
            int previousLevelIdx = previousSelection;
            // The last level choice is skipped when cycling through the options
            if(mainMenu.selectedIdx[1] == levelChoices.length - 1) {
                if(previousLevelIdx == 0) mainMenu.selectedIdx[1] = levelChoices.length - 2;
                else mainMenu.selectedIdx[1] = 0;
            }
            EngineCore.beginBatch();
            EngineCore.queueValue(0);
            EngineCore.queueValue(5);
            if(keyLogicalId != 0) {
                if(mainMenu.cursor == 0) {
                    SceneRenderer.setFocusRow(3);
                    String selectedLevel = levelChoices[mainMenu.selectedIdx[1]];
                    String selectedSize = sizeChoices[mainMenu.selectedIdx[2]];
                    level = Integer.parseInt(selectedLevel);
                    BowlingGame.startGame(level, Integer.parseInt(selectedSize), 3);
                    ticks = 0;
                    BowlingGame.accuracy = 0;
                    changeScreen(7);
                }
            } else if(keyState == 0 && keyCode == -32767) changeScreen(0);
            return;
        }
        if(screenId == 4) {
            if(keyLogicalId != 0) {
                BowlingGame.challengeGroup = BowlingGame.challengeCode(BowlingGame.challenge, BowlingGame.extra);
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
                infoPanel.keyPressed(c, keyState);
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
            levelPanel.keyPressed(c, keyState);
            if(keyLogicalId != 0) {
                if(BowlingGame.isSpecialMode(BowlingGame.challenge)) changeScreen(6);
                else beginChallenge();
            }
            return;
        }
        if(screenId == 6) {
            rewardPanel.keyPressed(c, keyState);
            if(keyLogicalId != 0) beginChallenge();
            return;
        }
        if(screenId == 15) {
            scorePanel.keyPressed(c, keyState);
            if(keyLogicalId != 0) changeScreen(7);
            return;
        }
        if(screenId == 17) {
            promptPanel.keyPressed(c, keyState);
            if(keyLogicalId != 0) changeScreen(13);
            return;
        }
        if(screenId == 16) {
            if(keyLogicalId != 0) {
                int[] valuesW = SpritePool.getVelocity(spriteIndex);
                valuesW[0] = 0;
                SceneRenderer.labelText = "";
                SpritePool.clearType9Flags();
                changeScreen(8);
            }
            return;
        }
        if(screenId == 8) {
            if(keyLogicalId != 0) {
                int[] valuesW = SpritePool.getVelocity(spriteIndex);
                valuesW[0] = 0;
                changeScreen(9);
            }
            return;
        }
        if(screenId == 9) {
            if(keyLogicalId != 0) {
                int minChargeValue = 5406;
                int midChargeValue = 6144;
                if(Objects.chargeTime <= MathUtil.fixedMultiply(81920, minChargeValue)) {
                    Objects.pendingBonus = 36;
                } else if(Objects.chargeTime <= MathUtil.fixedMultiply(81920, midChargeValue)) {
                    Objects.pendingBonus = 20 + MathUtil.fixedMultiply(MathUtil.fixedDivide(Objects.chargeTime - MathUtil.fixedMultiply(81920, minChargeValue), MathUtil.fixedMultiply(81920, midChargeValue) - MathUtil.fixedMultiply(81920, minChargeValue)), 8);
                } else {
                    Objects.pendingBonus = 28 + MathUtil.fixedMultiply(MathUtil.fixedDivide(Objects.chargeTime - MathUtil.fixedMultiply(81920, midChargeValue), 81920 - MathUtil.fixedMultiply(81920, midChargeValue)), 17);
                }
                if(Objects.chargeTime <= MathUtil.fixedMultiply(81920, 5406)) {
                    Objects.pendingScore = 1 + MathUtil.fixedMultiply(MathUtil.fixedDivide(Objects.chargeTime, MathUtil.fixedMultiply(81920, 5406) - 16384), 0);
                } else if(Objects.chargeTime <= MathUtil.fixedMultiply(81920, 6144)) {
                    Objects.pendingScore = 1 + MathUtil.fixedMultiply(MathUtil.fixedDivide(Objects.chargeTime - MathUtil.fixedMultiply(81920, 5406), MathUtil.fixedMultiply(81920, 6144) - MathUtil.fixedMultiply(81920, 5406)), 2);
                } else {
                    Objects.pendingScore = 3 + MathUtil.fixedMultiply(MathUtil.fixedDivide(Objects.chargeTime - MathUtil.fixedMultiply(81920, 6144), 81920 - MathUtil.fixedMultiply(81920, 6144)), 2);
                }
                changeScreen(10);
            }
            return;
        }
        if(screenId == 10) {
            if(keyLogicalId != 0) {
                Objects.aimRadius = (16384 + Objects.chargeTime) / 60;
                SpritePool.addFlag(spriteIndex, 4);
                Objects.launch();
                changeScreen(11);
            }
            return;
        }
        if(screenId == 11 || screenId == 12) {
            if(keyLogicalId != 0 && !Objects.rollInProgress) {
                pauseTicks = 0;
                waitTicks = 0;
                finishTurnRoll();
            }
        }
    }

    private static void finishTurnRoll() {
        if(BowlingGame.type == 1) BowlingGame.fixedScore = BowlingGame.isChallengeMet();
        BowlingGame.checkAchievements(false);
        if(BowlingGame.advance()) buildLevel(true);
        else Objects.clearHeld();
        SceneRenderer.setupLayout(147456, 43, 198);
        Objects.active = false;
        SceneRenderer.blinkOn = true;
        SceneRenderer.fadeActive = false;
        SceneRenderer.endMessage();
        if(SceneRenderer.boostActive) {
            int challengeOffset = BowlingGame.challengeIndex;
            PinRack.clearExpired();
            for(int i = 0; i < 55; i++) Objects.createSpinBall(2, -90 + i * (EngineCore.randomInt(16) + 8) + challengeOffset * MathUtil.fixedToInt(32768) * 100, 1000, 0, -200 - EngineCore.randomInt(230), 81, 32, 4, EngineCore.randomInt(100), 0, 1);
        }
        Objects.rollInProgress = false;
        Resources.playSound(3, 0);
        Objects.placeBall(89 + BowlingGame.challengeIndex * MathUtil.fixedToInt(32768) * 100, 1800);
        int[] valuesW = SpritePool.getVelocity(spriteIndex);
        valuesW[0] = 0;
        valuesW[1] = 0;
        SpritePool.getPosition(barSpriteIndex)[0] = SceneRenderer.rowOffset(BowlingGame.challengeIndex, 4);
        int[] valuesM = SpritePool.getPosition(barSpriteIndex);
        if(BowlingGame.type == 1 && BowlingGame.fixedScore && BowlingGame.extra < 2 && BowlingGame.isSpecialMode(BowlingGame.challenge)) {
            BowlingGame.extra++;
            BowlingGame.challengeGroup = BowlingGame.challengeCode(BowlingGame.challenge, BowlingGame.extra);
            SceneRenderer.labelText = "";
            SpritePool.clearType9Flags();
            changeScreen(6);
            BowlingGame.startGame(level, 3, 1);
            BowlingGame.fixedScore = false;
        } else if(BowlingGame.getCurrentRoll() == 0) {
            int savedTurn = BowlingGame.getCurrentFrame();
            SceneRenderer.setFocusRow(3);
            SceneRenderer.flushFocus();
            if((BowlingGame.type != 1 || !BowlingGame.isStandardMode(BowlingGame.challenge) || (savedTurn != 3 && savedTurn != 6 && savedTurn != 9)) && BowlingGame.type != 0) changeScreen(7);
            else changeScreen(15);
        } else {
            valuesM[1] = SceneRenderer.sceneOffsets[4][1];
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
            if(BowlingGame.getCurrentRoll() == 0) SaveManager.save();
        }
        if(BowlingGame.isGameOver() || BowlingGame.fixedScore && BowlingGame.type == 1 && !BowlingGame.isStandardMode(BowlingGame.challenge)) {
            BowlingGame.challengeGroup = 0;
            BowlingGame.extra = 0;
            SceneRenderer.labelText = "";
            SpritePool.clearType9Flags();
            if(BowlingGame.type == 1 && BowlingGame.fixedScore) {
                BowlingGame.markAchieved(BowlingGame.mode, BowlingGame.challenge);
                int remainingTime = BowlingGame.claimReward();
                if(!BowlingGame.isGameOver()) BowlingGame.endGame();
                SaveManager.save();
                if(remainingTime >= 0 && remainingTime < 3) {
                    changeScreen(17);
                    return;
                }
                else changeScreen(13);
            } else changeScreen(13);
        }
        if(SceneRenderer.boostActive) SceneRenderer.boostTimer = 5000;
    }

    public static void tick(int deltaTimeMs, int elapsedMs) {
        ticks += 20;
        idleTicks += 20;
        if(idleTicks < 30000) elapsedTicks += 20;
        if(screenId == 1) {
            if(introLength > 0) {
                if(introStep == 0) ResourceTable.deactivate();
                if(introStep < introLength) {
                    introStep++;
                    ResourceTable.loadAll();
                } else if(!autoStart) changeScreen(0);
                else continueGame();
            } else introLength = 0;
            return;
        }
        if(screenId == 0) {
            DifficultyScreen.update(ticks);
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
        else if(screenId == 6) rewardPanel.update(20);
        else if(screenId == 15) scorePanel.update(20);
        else if(screenId == 17) promptPanel.update(20);
        else if(screenId == 14) {
            hintPanel.update(20);
            return;
        }
        int[] valuesM = SpritePool.getPosition(barSpriteIndex);
        int[] valuesW = SpritePool.getPosition(spriteIndex);
        if(screenId >= 8 && valuesW[1] == 147456) valuesM[0] = valuesW[0];
        if(screenId == 7) {
            SceneRenderer.setFocusRow(4);
            randomizeDirection();
            if(SceneRenderer.labelText != null && SceneRenderer.labelText.length() > 0 && BowlingGame.mode != 2) {
                PinRack.prepareLabel();
                changeScreen(16);
            } else changeScreen(8);
        } else if(screenId == 8) {
            if(Objects.isNear(valuesM[1], SceneRenderer.sceneOffsets[4][1])) {
                checkHintTriggers();
                showNextHint();
                int marginShift = BowlingGame.challengeIndex << 15;
                int maxOffset = 7372;
                int distanceToMax = valuesW[0] - maxOffset - marginShift;
                int[] currentIndex = SpritePool.getVelocity(spriteIndex);
                currentIndex[0] += MathUtil.fixedDivide(MathUtil.fixedMultiply(-distanceToMax, 73), 14745) >> 1;
                currentIndex[0] = MathUtil.fixedMultiply(8192, currentIndex[0]);
                valuesW[0] += currentIndex[0];
                if(valuesW[0] < marginShift + 2457) valuesW[0] = marginShift + 2457;
                if(valuesW[0] > marginShift + 14745 - 2457) valuesW[0] = marginShift + 14745 - 2457;
            }
        } else if(screenId == 9) {
            int chargeStep = 3276;
            if(Objects.finished) chargeStep = -3276;
            Objects.spinRate += chargeStep;
            if(Objects.spinRate < 0) {
                Objects.spinRate = 0;
                Objects.finished = !Objects.finished;
            }
            if(Objects.spinRate > 81920) {
                Objects.spinRate = 81920;
                Objects.finished = !Objects.finished;
            }
            Objects.chargeTime = Objects.spinRate;
        } else if(screenId == 10) {
            valuesM[0] = valuesW[0];
            int tiltStep = Objects.pendingBonus;
            if(Objects.scoreRecorded) tiltStep = -tiltStep;
            Objects.tilt += tiltStep;
            if(Objects.tilt < -655) {
                Objects.tilt = -655;
                Objects.scoreRecorded = !Objects.scoreRecorded;
            } else if(Objects.tilt > 655) {
                Objects.tilt = 655;
                Objects.scoreRecorded = !Objects.scoreRecorded;
            }
            if(Objects.tilt < 2457 && Objects.tilt > -2457) Objects.aimAngle = Objects.tilt;
        } else if(screenId == 11) {
            advanceLevel(deltaTimeMs);
            int[] valuesW2 = SpritePool.getVelocity(spriteIndex);
            SceneRenderer.blendFocus(6, (valuesW[1] << 13) / 147456);
            int currentChallengeIndex = BowlingGame.challengeIndex << 15;
            if(valuesW[0] > currentChallengeIndex && valuesW[0] < currentChallengeIndex + 14745 && valuesW[1] < 34816 && !Objects.active) {
                changeScreen(12);
                PinRack.clearExpired();
                SceneRenderer.setupLayout(18432, 137, 263);
                Objects.active = true;
                SceneRenderer.setFocusRow(7);
                SceneRenderer.flushFocus();
            }
            if(waitTicks >= 1500 && !SpritePool.isBlocked(BowlingGame.challengeIndex) && valuesW2[1] == 0 && !SceneRenderer.animating) {
                waitTicks = 0;
                finishTurnRoll();
            }
        } else if(screenId == 12) {
            advanceLevel(deltaTimeMs);
            if(Objects.rollInProgress && !Objects.fullCollision && valuesW[1] < 18432) Objects.fullCollision = true;
            int[] valuesW3 = SpritePool.getVelocity(spriteIndex);
            if(pauseTicks >= 3500 && !SpritePool.isBlocked(BowlingGame.challengeIndex) && valuesW3[1] == 0 && !SceneRenderer.animating) {
                pauseTicks = 0;
                finishTurnRoll();
            }
        } else if(screenId == 13) {
            textPanel.update(20);
            EngineCore.flushQueue();
        }
        Objects.updatePhysics();
        boolean modeGate = screenId == 11 || screenId == 12;
        Objects.resolveCollisions(screenId, modeGate, true);
        SceneRenderer.tickTimers();
        if(SceneRenderer.animating) SceneRenderer.typeMessage();
        if(BowlingGame.type == 0 && screenId == 8 && BowlingGame.getCurrentFrame() == 0) SceneRenderer.sceneCounter += 20;
        int[] valuesR = SpritePool.getVelocity(spriteIndex);
        if(screenId == 11 && valuesR[1] == 0) waitTicks += 20;
        if(screenId == 12) pauseTicks += 20;
    }

    public static void paint(boolean drawRedPipes, boolean leftHighlight, boolean rightHighlight) {
        int sceneId;
        if((sceneId = screenId) == 14) sceneId = previousScreenId;
        if(sceneId == 0) DifficultyScreen.render();
        else if(sceneId == 1) ResourceHelper.app.drawProgress(GraphicsContext.screenGraphics, 100 * (introStep + 1) / (introLength + 1));
        else if(SpritePool.hasType3() && !drawRedPipes) SceneRenderer.drawScene(sceneId);
        if(sceneId == 3 && !SceneRenderer.isCameraMoved()) {
            ScoreBoard.drawBorderedBoxOf(105, 0xffffff, titleMenu);
            GraphicsContext.drawImage(114, titleMenu.paintX - 10, titleMenu.paintY + (titleMenu.height << 1) / 5);
            titleMenu.paint(GraphicsContext.screenGraphics);
        } else if(sceneId == 2 && !SceneRenderer.isCameraMoved()) {
            mainMenu.paint(GraphicsContext.screenGraphics);
        } else if(sceneId == 4) {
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
            MenuItem panel = infoPanel;
            int achievementIcon = BowlingGame.isAchieved(BowlingGame.mode, BowlingGame.challenge) != 0 ? 147 : 148;
            GraphicsContext.drawImage(achievementIcon, panel.paintX - GraphicsContext.getImageWidth(achievementIcon), GraphicsContext.getScreenHeight() / 14);
            panel.paint(GraphicsContext.screenGraphics);
        } else if(sceneId == 5) {
            SceneRenderer.drawInfoPanel(levelPanel);
            levelPanel.paint(GraphicsContext.screenGraphics);
        } else if(sceneId == 6) {
            SceneRenderer.drawInfoPanel(rewardPanel);
            rewardPanel.paint(GraphicsContext.screenGraphics);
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

    private static void advanceLevel(int deltaTimeMs) {
        int rampDuration = 2;
        if(BowlingGame.challenge == 13) rampDuration = 14;
        if(ticks % (rampDuration * 20) == 0) {
            int wallIndex = Objects.pendingScore;
            SpritePool.getVelocity(spriteIndex)[0] += deltaTimeMs * wallIndex;
        }
    }

    // Returns the same step whatever the argument is
    public static int fixedValue(int value) {
        return 1365;
    }

    private static void beginChallenge() {
        BowlingGame.fixedScore = false;
        buildLevel(true);
        SceneRenderer.setFocusRow(3);
        if(!BowlingGame.running || BowlingGame.gameOver) {
            if(BowlingGame.challenge == 0 || BowlingGame.challenge == 1 || BowlingGame.challenge == 2) BowlingGame.startGame(level, 10, 3);
            else BowlingGame.startGame(level, 3, 1);
            ticks = 0;
            BowlingGame.accuracy = 0;
            elapsedTicks = 0;
            SaveManager.save();
        } else SceneRenderer.flushFocus();
        ScoreBoard.frameIndex = level;
        ScoreBoard.frameData[3] = ScoreBoard.cellHeight + level * ScoreBoard.cellHeight;
        changeScreen(7);
    }

    private static void randomizeDirection() {
        int[] valuesW = SpritePool.getPosition(spriteIndex);
        int randomStep = EngineCore.randomInt(2);
        if(randomStep == 0) {
            valuesW[0] -= 4915;
            flipped = true;
        } else {
            valuesW[0] += 4915;
            flipped = false;
        }
    }

    private static int titleIdFor(int mode) {
        if(mode == 0) return 107;
        if(mode == 3) return 111;
        if(mode == 6) return 108;
        if(mode == 7) return 109;
        if(mode == 8) return 110;
        if(mode == 1) return 107;
        if(mode == 4) return 144;
        if(mode == 9) return 141;
        if(mode == 10) return 142;
        if(mode == 11) return 143;
        if(mode == 2) return 107;
        if(mode == 5) return 177;
        if(mode == 12) return 174;
        if(mode == 13) return 175;
        if(mode == 14) return 176;
        return 0;
    }

    public static String wrapText(int baseId, int count, int maxWidth, int fontId) {
        int i = EngineCore.randomInt(count);
        String firstResult;
        int width;
        do {
            firstResult = ResourceTable.getString(baseId + i);
            width = GraphicsContext.getStringWidth(1, firstResult);
            i++;
        } while(width > maxWidth && i < count);
        if(width > maxWidth) return "";
        return firstResult;
    }

    private static void setHintText(String text) {
        hintLines = MathUtil.split(text, "###");
        hintIndex = 0;
    }

    private static void checkHintTriggers() {
        if(screenId == 0) {
            if(BowlingGame.type == 0 && unlockFlag(1)) {
                setHintText(ResourceTable.getString(204));
            } else if(BowlingGame.type == 1 && unlockFlag(2)) {
                setHintText(ResourceTable.getString(205));
            } else if(BowlingGame.type == 2 && unlockFlag(4)) {
                setHintText(ResourceTable.getString(206));
            }
        } else if(screenId == 7 && unlockFlag(16)) {
            setHintText(ResourceTable.getString(207));
        } else if(screenId == 8 && Objects.isNear(SpritePool.getPosition(barSpriteIndex)[1], SceneRenderer.sceneOffsets[4][1]) && unlockFlag(32)) {
            setHintText(ResourceTable.getString(208));
        } else if(screenId == 10 && unlockFlag(128)) {
            setHintText(ResourceTable.getString(210));
        } else if(screenId == 9 && unlockFlag(64)) {
            setHintText(ResourceTable.getString(209));
        } else if(screenId == 11 && unlockFlag(256)) {
            setHintText(ResourceTable.getString(211));
        }
    }
}
