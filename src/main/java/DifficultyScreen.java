/*
 * Runs a screen for choosing among three modes, indexed 0 to 2, over a panorama picture. Keys
 * change the selection. Each selection sets a target rectangle and target slot widths, and
 * computeLayout turns the rectangle into a fixed-point scroll target. Each update eases the scroll
 * and the slot sizes toward their targets, and render draws the scene from the resulting integer
 * offsets. Firing on a claimed mode starts a 600-tick blink, after which finished is set. Firing
 * on an unclaimed mode opens a dialog that takes all keys until fire closes it. resetLayout must
 * run before the other calls, because it builds mainMenu.
 */
import javax.microedition.lcdui.Image;

public final class DifficultyScreen {
  /**
   * Selection rectangle in panorama pixels (x, y, width, height), set by computeLayout for the
   * current selection.
   */
  private static int[] selRect = new int[4];
  
  private static int[] selRectCopy = new int[4];
  
  /**
   * Panorama bounds passed to stepSprings; the width 322 matches the base width render uses for
   * the scene layers.
   */
  private static int[] panoramaBounds = { 0, 0, 322, 294 };
  
  private static int[] screenSize = new int[2];
  
  /**
   * Current scroll position in fixed point, eased toward scrollTarget; scrollOffset holds its
   * integer form.
   */
  private static int[] scrollPos = new int[2];
  
  private static int[] scrollOffset = new int[2];
  
  /**
   * Current slot sizes in fixed point, eased toward slotTargets; slotWidths holds their integer
   * forms for render.
   */
  private static int[] slotSizes = new int[3];
  
  private static int[] slotWidths = new int[3];
  
  private static int[] scrollTarget = new int[2];
  
  private static int[] slotTargets = new int[3];
  
  private static int selected;
  
  private static boolean busy;
  
  /**
   * 1 draws the selection highlight and 0 hides it; it toggles only while busy.
   */
  private static int blink = 1;
  
  private static int startTime;
  
  public static boolean finished;
  
  private static boolean showingDialog;
  
  public static MenuItem mainMenu;
  
  private static MenuItem dialog;
  
  public static void resetLayout() {
    screenSize[0] = GraphicsContext.getScreenWidth();
    screenSize[1] = GraphicsContext.getScreenHeight();
    selected = 0;
    buildMenu();
  }
  
  public static void handleKey(int rawKey, int keyCode, int keyState) {
    boolean fire = false;
    // In MIDP numbering, key 53 is the 5 key; together with −32768, it counts as fire only on key
    // state 0.
    if ((keyCode == 53 || keyCode == -32768) && keyState == 0)
      fire = true; 
    // While the dialog is open, keys reach only the dialog, and selection changes and layout are
    // skipped.
    if (showingDialog) {
      dialog.keyPressed(rawKey, keyState);
      if (fire) {
        showingDialog = false;
        buildMenu();
      } 
      return;
    } 
    if (keyState == 0) {
      // Key 1 claims every mode, but only while EngineCore reports ready.
      if (keyCode == 49 && EngineCore.isReady())
        BowlingGame.claimAll(); 
      int lastSel = selected;
      // Key 6 moves right and key 4 moves left, clamped to 0–2; the menu is rebuilt only when the
      // index changes.
      if (keyCode == 54) {
        if (selected < 2)
          selected++; 
      } else if (keyCode == 52 && 
        selected > 0) {
        selected--;
      } 
      if (lastSel != selected)
        buildMenu(); 
    } 
    // Layout and slot targets are recomputed on every key event, including states other than 0.
    computeLayout();
    if (selected == 0) {
      slotTargets[0] = 573440;
      slotTargets[1] = 245760;
      slotTargets[2] = -491520;
    } else if (selected == 1) {
      slotTargets[0] = -491520;
      slotTargets[1] = -245760;
      slotTargets[2] = 491520;
    } else if (selected == 2) {
      slotTargets[0] = 0;
      slotTargets[1] = 0;
      slotTargets[2] = 0;
    } 
    mainMenu.keyPressed(rawKey, keyState);
    if (keyState == 0) {
      if (fire) {
        // A claimed mode starts the blink timer, stores the mode and its challenge code, loads the
        // mode's location, and returns without passing through the dialog path.
        if (BowlingGame.claimed[selected]) {
          busy = true;
          startTime = GameFlow.ticks;
          BowlingGame.mode = selected;
          BowlingGame.challenge = BowlingGame.achievementCode(BowlingGame.mode, BowlingGame.challengeIndex);
          SaveManager.loadLocation(BowlingGame.mode);
          return;
        }  
        dialog = new MenuItem();
        dialog.init(1, 1, 1);
        dialog.setFonts(ResourceHelper.getFont(2), ResourceHelper.getFont(0), ResourceHelper.getFont(0));
        String buf = "";
        // For selection 0 the dialog text stays empty, because only 1 and 2 pick a message.
        if (selected == 1) {
          buf = ResourceHelper.formatString(ResourceTable.getString(102), "3");
        } else if (selected == 2) {
          buf = ResourceHelper.formatString(ResourceTable.getString(103), "3");
        } 
        dialog.setItem(0, 1, buf, (Image[])null, 0);
        int width = GraphicsContext.getScreenWidth() * 2 / 3;
        int height = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
        int prefHeight = dialog.getPreferredHeight(width, height);
        // Centred in the area above the bottom bar: the shift applies after the subtraction, so a
        // 240-wide screen gives width 160 and x 40.
        dialog.setBounds(GraphicsContext.getScreenWidth() - width >> 1, height - prefHeight >> 1, width, prefHeight);
        dialog.prepare();
        EngineCore.beginBatch();
        EngineCore.queueValue(1);
        showingDialog = true;
        return;
      }  
      // Key −32767 quits only when the event is not a fire.
      if (keyCode == -32767)
        ResourceHelper.quit(); 
    } 
  }
  
  public static void update(int time) {
    computeLayout();
    // Both the scroll and the slot sizes move toward their targets with a step of 512 per call.
    MathUtil.moveTowards(scrollPos, scrollTarget, 512, 0);
    scrollOffset[0] = MathUtil.fixedToInt(scrollPos[0]);
    scrollOffset[1] = MathUtil.fixedToInt(scrollPos[1]);
    MathUtil.moveTowards(slotSizes, slotTargets, 512, 0);
    slotWidths[0] = MathUtil.fixedToInt(slotSizes[0]);
    slotWidths[1] = MathUtil.fixedToInt(slotSizes[1]);
    slotWidths[2] = MathUtil.fixedToInt(slotSizes[2]);
    if (busy) {
      blink = 1;
      // Within each 200-tick cycle, the highlight is hidden for the first 100 ticks; at 150 ticks
      // elapsed, 150 % 200 ≥ 100, so blink stays 1.
      if ((time - startTime) % 200 < 100)
        blink = 0; 
      // After 600 ticks, that is three blink cycles, finished is set and the blink state is reset.
      if (time - startTime >= 600) {
        finished = true;
        busy = false;
        startTime = 0;
        blink = 1;
      } 
    } 
    if (showingDialog) {
      // The menus always advance by a fixed 20, not by the time passed in.
      dialog.update(20);
    } else {
      mainMenu.update(20);
    } 
  }
  
  public static void render() {
    ScoreBoard.drawGradient(0, GraphicsContext.getScreenWidth(), GraphicsContext.getScreenHeight() / 3, 6083327, 10216703);
    ScoreBoard.drawGradient(GraphicsContext.getScreenHeight() / 3, GraphicsContext.getScreenWidth(), GraphicsContext.getScreenHeight(), 6345727, 112639);
    // Each layer is widened by its slot width and shifted left by half of it, so it grows about
    // its centre.
    SceneRenderer.drawRoadSegment(154, -scrollOffset[1], -scrollOffset[1], -scrollOffset[0] - (slotWidths[0] >> 1), 322 + slotWidths[0], 17, 146);
    SceneRenderer.drawRoadSegment(155, -scrollOffset[1], -scrollOffset[1], -scrollOffset[0] - (slotWidths[2] >> 1), 322 + slotWidths[2], 156, 321);
    SceneRenderer.drawRoadSegment(156, -scrollOffset[1], -scrollOffset[1], -scrollOffset[0] - (slotWidths[1] >> 1), 322 + slotWidths[1], 2, 281);
    GraphicsContext.drawImage(157, -scrollOffset[0] - slotWidths[0] / 7, -scrollOffset[1]);
    GraphicsContext.drawImage(158, -scrollOffset[0], -scrollOffset[1]);
    GraphicsContext.drawImage(159, -scrollOffset[0] - (slotWidths[1] >> 1), -scrollOffset[1]);
    if (blink == 1)
      if (selected == 1) {
        GraphicsContext.drawImage(160, -scrollOffset[0] - (slotWidths[1] >> 1), -scrollOffset[1]);
      } else if (selected == 2) {
        GraphicsContext.drawImage(162, -scrollOffset[0], -scrollOffset[1]);
      } else {
        GraphicsContext.drawImage(161, -scrollOffset[0] - slotWidths[0] / 7, -scrollOffset[1]);
      }  
    if (BowlingGame.type == 1) {
      int base = 168;
      int index = 163;
      int cardHeight = GraphicsContext.getImageHeight(168);
      int cardWidth = GraphicsContext.getImageWidth(168);
      if (selected == 1) {
        base = 174;
        index = 169;
      } else if (selected == 2) {
        base = 180;
        index = 175;
      } 
      // The card row's top is the smaller of 80% of the screen height and the top of the bottom
      // bar, minus the card height.
      int y = MathUtil.min((GraphicsContext.getScreenHeight() << 3) / 10, GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight()) - cardHeight;
      int space = GraphicsContext.getScreenWidth() * 9 / 10;
      // achievementCount divides here, so it must be non-zero. Screen 240, 3 cards of width 50:
      // spacing max(72, 51) = 72, total 194, first x (240 − 194) >> 1 = 23.
      int spacing = MathUtil.max(space / BowlingGame.achievementCount, cardWidth + 1);
      // If the spaced cards would exceed the screen width, the whole row is skipped.
      if (spacing * BowlingGame.achievementCount <= GraphicsContext.getScreenWidth()) {
        int totalWidth = spacing * (BowlingGame.achievementCount - 1) + cardWidth;
        for (int i = 0; i < BowlingGame.achievementCount; i++) {
          int x = (GraphicsContext.getScreenWidth() - totalWidth >> 1) + spacing * i;
          int h = GraphicsContext.getImageHeight(index + i);
          int w = GraphicsContext.getImageWidth(index + i);
          GraphicsContext.drawImage(base, x, y);
          GraphicsContext.drawImage(index + i, x + (cardWidth - w >> 1), y + (cardHeight - h >> 1));
          // An achieved challenge gets mark 147; otherwise, an unclaimed mode gets mark 181 on
          // every card.
          if (BowlingGame.isAchieved(selected, BowlingGame.achievementCode(selected, i)) == 1) {
            GraphicsContext.drawImage(147, x + (cardWidth - GraphicsContext.getImageWidth(147) >> 1), y + (cardHeight - GraphicsContext.getImageHeight(147) >> 1));
          } else if (!BowlingGame.claimed[selected]) {
            GraphicsContext.drawImage(181, x + (cardWidth - GraphicsContext.getImageWidth(181) >> 1), y + (cardHeight - GraphicsContext.getImageHeight(181) >> 1));
          } 
        } 
      } 
    } 
    // The arrows and the menu are hidden on screen 14; each arrow shows only when moving in its
    // direction is possible.
    if (GameFlow.screenId != 14) {
      if (selected > 0)
        GraphicsContext.drawImage(149, GraphicsContext.getScreenWidth() / 12, GraphicsContext.getScreenHeight() / 12); 
      if (selected < 2)
        GraphicsContext.drawImage(150, GraphicsContext.getScreenWidth() * 11 / 12 - 11, GraphicsContext.getScreenHeight() / 12); 
      mainMenu.paint(GraphicsContext.screenGraphics);
    } 
    // The dialog is drawn last, so it covers everything else.
    if (showingDialog) {
      ScoreBoard.drawBorderedBoxOf(105, 16777215, dialog);
      dialog.paint(GraphicsContext.screenGraphics);
    } 
  }
  
  /**
   * Chooses the fixed rectangle for the selection and copies it, so selRect stays intact. The copy
   * is passed with the bounds and the screen size to stepSprings, and its first two entries become
   * the fixed-point scroll target.
   */
  private static void computeLayout() {
    if (selected == 1) {
      selRect[0] = 222;
      selRect[1] = 95;
      selRect[2] = 68;
      selRect[3] = 28;
    } else if (selected == 2) {
      selRect[0] = 100;
      selRect[1] = 21;
      selRect[2] = 97;
      selRect[3] = 35;
    } else {
      selRect[0] = 47;
      selRect[1] = 136;
      selRect[2] = 47;
      selRect[3] = 44;
    } 
    EngineCore.arraycopy(selRect, 0, selRectCopy, 0, 4);
    MathUtil.stepSprings(selRectCopy, panoramaBounds, screenSize, 20);
    scrollTarget[0] = MathUtil.intToFixed(selRectCopy[0]);
    scrollTarget[1] = MathUtil.intToFixed(selRectCopy[1]);
  }
  
  private static void buildMenu() {
    mainMenu = new MenuItem();
    mainMenu.init(1, 1, 1);
    mainMenu.setFonts(ResourceHelper.getFont(2), ResourceHelper.getFont(2), ResourceHelper.getFont(0));
    // Uses the title string 16, 17 or 18 for selection 0, 1 or 2; for game type 0, the best score
    // follows after a backslash-n sequence.
    String buf = ResourceTable.getString((selected == 2) ? 18 : ((selected == 1) ? 17 : 16));
    if (BowlingGame.type == 0)
      buf = buf + "\\n" + ResourceTable.getString(37) + " " + BowlingGame.bestScore[selected]; 
    mainMenu.setItem(0, 1, buf, (Image[])null, 0);
    int width = GraphicsContext.getScreenWidth() * 2 / 3;
    int height = GraphicsContext.getScreenHeight() - Resources.getBottomBarHeight();
    height = mainMenu.getPreferredHeight(width, height);
    // Centred horizontally at two thirds of the screen width, placed 1% of the screen height from
    // the top, with its preferred height.
    mainMenu.setBounds(GraphicsContext.getScreenWidth() - width >> 1, GraphicsContext.getScreenHeight() / 100, width, height);
    mainMenu.prepare();
    EngineCore.beginBatch();
    EngineCore.queueValue(0);
    EngineCore.queueValue(13);
  }
}
