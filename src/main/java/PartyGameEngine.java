/*
 * Runs a tile-map hub scene that shows seated avatars, fixed places and item markers, lets the
 * user focus and label them, and plays a scripted camera tour. loadLevel reads the map and packs
 * each record into eventSlots, spriteLayout or seats. loadResources then loads sprites in numbered
 * steps, and changeState seats party members and guests; after that each frame calls update and
 * then paintWorld. The shared focusSlot numbers layout places first and seats after them, and the
 * pixel, hit-box, popup, label and pointer code all decode that number the same way. In state 0 a
 * fixed-point cursor scrolls and picks a slot, in state 6 focus cycles through occupied seats, and
 * in state 4 the camera orbits the map while break points from GameTables pause it, show popups
 * and return events; release frees the loaded sprites and zeroes the view size.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Slot numbers below spriteLayout.length name a layout place, and slot spriteLayout.length + n
 * names seat n. The values 106, 107 and 108 taken from flowSlots are replaced in update before
 * they are used for drawing.
 */
public final class PartyGameEngine {
    /**
     * Held key bits from onKeyEvent: 1 left, 2 right, 4 up, 8 down, 16 select and 32 for action
     * 35. Press and release events clear bits 1 to 8 but keep 16 and 32, so a select stays latched
     * until resetInput consumes it.
     */
    private int keyFlags;
    /**
     * Last key from a type 3 event, or -1; handleInput reads it once and then clears it.
     */
    private int pendingKey = -1;
    /**
     * One int per layout place: the kind in the top byte, the tile column in bits 16 to 23 and the
     * tile row plus one in bits 8 to 15.
     */
    private int[] spriteLayout;
    /**
     * One int per seat: the tile column in bits 16 to 23, the tile row plus one in bits 8 to 15,
     * and two per-cent-of-a-tile offsets, x in the top byte and y in the low byte; see pixelX and
     * pixelY.
     */
    private int[] seats;
    /**
     * Item markers packed like spriteLayout, with the item type in the top byte. The array holds
     * one more entry than the level's count; an unfilled entry stays 0, and type 0 has no item
     * image, so it draws nothing.
     */
    private int[] eventSlots;
    /**
     * Codes update returns for a selection, indexed by slotKind % 100, so the seat kinds 106 and
     * 107 use entries 6 and 7.
     */
    private static final int[] selectionCodes;
    /**
     * Focus slot for each flow index passed to setPendingFlow; update moves focus from 106, 107,
     * 108 and 6 to the player's seat after the popup text has been chosen.
     */
    private static final int[] flowSlots;
    /**
     * Image ids indexed by item type. Entries of -1 get no Sprite, and type 7 is drawn and
     * animated through powerUpImages[0] instead of itemImages.
     */
    private static final int[] itemIds = {-1, -1, -1, -1, -1, -1, -1, 5111815, -1, -1, 5111816, 5111817, -1, -1, -1, -1, -1, -1, -1, -1, 5111818, 5111819, -1, -1};
    private static final int[] powerUpIds = {5111815};
    private static final int[] placeIds = {5111820, 5111821, 5111822, 5111823, 5111824, 5111825};
    private static final int[] trophyIconIds = {5111834, 5111835, 5111836, 5111837, 5111838, 5111839, 5111840, 5111841, 5111842, 5111843, 5111844, 5111845, 5111846, 5111847, 5111848, 5111849, 5111850, 5111851, 5111852, 5111853, 5111854, 5111855};
    private static final int[] medalIds = {5046322, 5046310, 5046326, 5046330, 5046314, 5046324, 5046317, 5046319, 5046328, 5046320, 5046331, 5046313, 5046311, 5046327, 5046325, 5046316, 5046312, 5046329, 5046321, 5046318, 5046323, 5046315};
    private static final int[] trophyIds = {5111856, 5111857, 5111858, 5111859, 5111860};
    /**
     * Avatar sprite ids by row, with -1 marking an unused cell. Rows 0 to 7 are body rows of three
     * columns (body, overlay, shadow), row 8 holds the markers, and rows from 9 on are part rows
     * that drawAvatar picks by pose and loadAvatarFrames picks by part slot.
     */
    private static final int[][] animFrames;
    /**
     * Body column that drawAvatar uses when it is asked for a shadow.
     */
    private static final int shadowColumn;
    /**
     * Scene mode set by changeState. The code handles 0 (cursor), 6 (seat cycling) and 4 (intro
     * tour), and it draws the HUD bar in states 0, 6, 2 and 3.
     */
    private int state;
    private CafeManager gameContext;
    /**
     * Party members from the context followed by the restored guests; assignSlots relies on the
     * guests being the last GameTables.guestAvatars.length entries.
     */
    private GameSave[] partyAvatars;
    /**
     * Seat occupants indexed by seat, sized to seats.length in loadResources step 1; null means
     * the seat is empty.
     */
    private GameSave[] avatars;
    private GameSave localPlayer;
    /**
     * Seat of the local player. 10 is the ordinary seat, and toggleVipSeat moves the player to 0
     * or 5.
     */
    private int playerSeat = 10;
    private TileRenderer camera;
    private Sprite[] itemImages;
    private Sprite[] powerUpImages;
    private Sprite[] placeImages;
    private Sprite[] trophyIcons;
    private Sprite[] medalImages;
    private Sprite[] trophyImages;
    /**
     * Avatar sprites shaped like animFrames; rows and cells stay null until loadAvatarFrames or
     * loadResources step 5 fills them.
     */
    private Sprite[][] frames;
    private Sprite[] hudImages;
    private Sprite cursor;
    /**
     * Focused slot in the slot numbering, or -1 for none.
     */
    private int focusSlot;
    private String[] labels;
    private BitmapFont[] fonts;
    /**
     * Cursor position in map pixels times 256 (8 fractional bits), clamped in handleInput.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Height kept free at the top for the HUD bar: 22 in states 0, 6, 2 and 3, otherwise 0. It
     * shifts every world draw down and shortens the cursor's vertical range.
     */
    private int hudOffset;
    private int camX;
    private int camY;
    private int startX;
    private int startY;
    /**
     * Milliseconds left of the one-second camera glide from startX/startY to the focus slot.
     */
    private int transitionTimer;
    private MenuItem popup;
    /**
     * Milliseconds a text popup stays up; Integer.MIN_VALUE marks a trophy popup that never times
     * out.
     */
    private int popupTimer;
    private boolean popupDismissed = false;
    private GameSave focusAvatar;
    private boolean skipRequested = false;
    /**
     * Index of the next break point in GameTables.introBreakPoints. It starts at 1, so introPart -
     * 1 is always the previous break point.
     */
    private int introPart;
    /**
     * Milliseconds left to hold at the current break point; Integer.MIN_VALUE holds until select
     * or key 1 sets it to 0.
     */
    private int introWait;
    /**
     * Tour speed in introPosition units per second, where 1024 units make one whole step of the
     * angle.
     */
    private int introSpeed;
    /**
     * Tour angle with 10 fractional bits; its integer part is compared with break-point positions
     * and passed to FixedMath.cos and sin.
     */
    private int introPosition;
    private GameSave[] roster;
    /**
     * Event from the last break point, returned by update once the hold ends; -1 means none, and 0
     * is consumed without being returned.
     */
    private int pendingEvent;
    private int[] focusPoint;
    private int bubbleHeight;
    /**
     * Vertical position used for marker 3, taken from the marker sprite's first part; 0 means it
     * has not been computed yet.
     */
    private int markerY = 0;
    private Sprite titleImage;
    private NumberRenderer scoreBar;
    private MenuItem[] tourBubbles;
    /**
     * String id of a randomly chosen extra line for the player's own popup, or -1.
     */
    private int randomLineId = -1;
    private int cycleIndex;
    private Sprite leftPanel;
    private Sprite rightPanel;
    private int panelWidth;
    /**
     * Set by toggleVipSeat. The next popup for place 2 shows a welcome text once and then clears
     * it.
     */
    private boolean vipWelcomeDue;
    /**
     * Flow index waiting for update to move focus, or -1.
     */
    private int pendingFlow;
    /**
     * Milliseconds left of the tour's fade: fading in while introActive, fading out after the last
     * break point.
     */
    private int introTimer;
    private boolean introActive;
    /**
     * Pose rule for each seat, used by applyAnimKinds.
     */
    private static final int[] slotPoses;
    /**
     * Seats that form a group; when two or more seats of a group are occupied, all occupants get
     * stage 4.
     */
    private static final int[][] groupSlots;

    static {
        selectionCodes = new int[]{73, 74, 75, 76, 78, 79, 77, 72};
        flowSlots = new int[]{0, 107, 108, 3, 1, 2, 4, 106, 5, 6};
        shadowColumn = 2;
        animFrames = new int[][]{{5111861, 5111862, 5111863}, {5111864, 5111865, 5111866}, {5111867, 5111868, 5111869}, {5111870, 5111871, 5111872}, {5111873, 5111874, 5111875}, {5111876, 5111877, 5111878}, {5111879, 5111880, 5111881}, {5111882, 5111883, 5111884}, {5111885, 5111886, 5111887, 5111888, 5111889, 5111890}, {5111892, 5111893, 5111894, 5111895, 5111896, 5111897, 5111898, 5111899}, {5177345, 5177346, 5177347, 5177348, 5177349, 5177350, 5177351, 5177352}, {5177353, 5177354, 5177355, 5177356, -1, -1, 5177357, 5177358, 5177359, 5177360, 5177361, 5177362, 5177363, 5177364, 5177365, 5177366, -1, -1, 5177367, 5177368, 5177369, 5177370, 5177371, 5177372}, {5177373, 5177374, 5177375, 5177376, -1, -1, 5177377, 5177378, 5177379, 5177380, 5177381, 5177382, 5177383, 5177384, 5177385, 5177386, -1, -1, 5177387, 5177388, 5177389, 5177390, 5177391, 5177392}, {5177394, 5177395, 5177396, 5177397, 5177398, 5177399, 5177400, 5177401, 5177402}, {5177404, 5177405, 5177406, 5177407, 5177408, 5177409, 5177410, 5177411, 5177412}, {5177414, -1, -1, 5177415, -1, -1, 5177416, -1, -1, 5177417, -1, -1, 5177418, 5177419, 5177420, 5177421, -1, -1, 5177422, 5177423, 5177424, 5177425, -1, -1, 5177426, -1, -1}, {5177428, -1, -1, 5177429, -1, -1, 5177430, -1, -1, 5177431, -1, -1, 5177432, 5177433, 5177434, 5177435, -1, -1, 5177436, 5177437, 5177438, 5177439, -1, -1, 5177440, -1, -1}, {5177441, 5177442, 5177443, 5177444, 5177445, 5177446}, {5177447, 5177448, 5177449, 5177450, 5177451, 5177452}, {5177453, 5177454, 5177455, 5177456, 5177457, 5177458, 5177459, 5177460, 5177461, 5177462, 5177463, 5177464, 5177465, 5177466}, {5177467, 5177468, 5177469, 5177470, 5177471, 5177472, 5177473, 5177474, 5177475, 5177476, 5177477, 5177478, 5177479, 5177480}, {5177481, 5177482, 5177483, 5177484, 5177485, 5177486, 5177487, 5177488, 5177489, 5177490}, {5177491, 5177492, 5177493, 5177494, 5177495, 5177496, 5177497, 5177498, 5177499, 5177500}, {5177501, 5177502, 5177503, 5177504, 5177505}, {5177506, 5177507, 5177508, 5177509, 5177510}, {5177511, 5177512, 5177513, 5177514, 5177515, 5177516, 5177517, 5177518, 5177519}, {5177520, 5177521, 5177522, 5177523, 5177524, 5177525, 5177526, 5177527, 5177528}};
        slotPoses = new int[]{4, 2, 0, 2, 2, 1, 4, 0, 2, 2, 1, 3, 0, 0, 2, 1, 3, 4, 0, 0, 2, 1, 4, 0};
        groupSlots = new int[][]{{3, 4, 5}, {9, 10}, {11, 12}, {14, 15}, {16, 17, 18}, {20, 21}};
    }

    /**
     * Must run before changeState, loadLevel or anything else that reads the camera or the fonts.
     */
    public final void setContext(CafeManager gameContext, TileRenderer camera, BitmapFont[] fonts) {
        this.gameContext = gameContext;
        this.camera = camera;
        this.fonts = fonts;
    }

    /**
     * Builds a new array holding the current party followed by one GameSave restored for each
     * GameTables guest entry, so each call creates fresh guest objects.
     */
    private void appendGuests() {
        GameSave[] combined = new GameSave[this.partyAvatars.length + GameTables.guestAvatars.length];
        int guest = 0;

        for (int i = 0; i < combined.length; ++i) {
            if (i < this.partyAvatars.length) {
                combined[i] = this.partyAvatars[i];
            } else {
                combined[i] = GameSave.restore(GameTables.guestAvatars[guest], GameTables.guestTrophies[guest]);
                ++guest;
            }
        }

        this.partyAvatars = combined;
    }

    /**
     * Switches mode and reseeds the scene. State 4 builds the intro roster and tour bubbles once
     * and returns early without touching party data; every other state reloads the party from
     * gameContext, appends guests and reseats everyone. flowState 25 drops the focused avatar and
     * any pending flow and, outside state 0, starts a camera glide from the current view.
     */
    public final void changeState(int newState, int flowState) {
        new StringBuffer().append("PartyGameEngine - change state to: ").append(newState).append(", flow handler state: ")
                .append(flowState).toString();
        if (flowState == 25) {
            this.focusAvatar = null;
            this.pendingFlow = -1;
        }

        this.state = newState;
        if (this.state != 0 && this.state != 6 && this.state != 2 && this.state != 3) {
            this.hudOffset = 0;
        } else {
            this.hudOffset = 22;
        }

        int screenWidth = Resources.screenWidth();
        int screenHeight = Resources.screenHeight();
        if (newState == 4) {
            // A roster that already exists means the tour is being resumed, so nothing is rebuilt.
            if (this.roster != null) {
                return;
            }

            this.roster = this.createRoster();

            for (int i = 0; i < this.roster.length; ++i) {
                // Random start times keep the crowd from animating in step.
                this.roster[i].setAnimTime(FixedMath.nextRandom(10000));
            }

            this.tourBubbles = new MenuItem[GameTables.introBubbles.length];

            for (int i = 0; i < this.tourBubbles.length; ++i) {
                // Each bubble belongs to the seat slot given in the table's first column.
                int slot = this.spriteLayout.length + GameTables.introBubbles[i][0];
                int textId = GameTables.introBubbles[i][1];
                MenuItem item = new MenuItem();
                item.init(1, 1, 3);
                item.setStyle(15);
                item.setItem(0, 1, Resources.getString(textId), (Image[]) null, -1);
                int width = item.getPreferredWidth(screenWidth);
                int height = item.getPreferredHeight(width, screenHeight);
                // Centres the bubble on the seat and keeps it inside the map width; for example, a
                // 100-pixel bubble over x 30 would start at -20, so it is moved to 1.
                int x = this.pixelX(slot) - (width >> 1);
                int mapPixelWidth = this.camera.mapWidth << 5;
                if (x < 0) {
                    x = 1;
                } else if (x + width >= mapPixelWidth) {
                    x = mapPixelWidth - width - 1;
                }

                // The bubble's bottom sits above the seat by one avatar height plus a sixteenth of
                // the screen height.
                item.setBounds(x, this.pixelY(slot) - this.bubbleHeight - height - (screenHeight >> 4), width, height);
                this.tourBubbles[i] = item;
            }

            // The tour restarts at angle 0 with a two-second fade-in.
            this.introWait = 0;
            this.introPart = 1;
            this.introSpeed = GameTables.introFullSpeed;
            this.introPosition = 0;
            this.introTimer = 2000;
            this.introActive = true;
            this.focusPoint = new int[2];
            return;
        }

        // Party data is refreshed on every non-intro change, so seating follows the current
        // playerSeat and party.
        this.localPlayer = this.gameContext.getPlayerAvatar();
        this.partyAvatars = this.gameContext.getAvatars();
        this.appendGuests();
        this.assignSlots();
        // Stages, poses and animation times are recomputed only when the context reports a change,
        // which keeps poses stable across plain state changes.
        if (this.gameContext.consumeRefreshFlag()) {
            this.applyAnimKinds();

            for (int i = 0; i < this.partyAvatars.length; ++i) {
                this.partyAvatars[i].setAnimTime(FixedMath.nextRandom(10000));
            }
        }

        // In cursor mode the cursor shape shows whether something is under it, and the camera
        // follows the cursor at once instead of gliding.
        if (newState == 0) {
            if (this.focusSlot >= 0) {
                this.cursor.setSequence(0, -1, true);
            } else {
                this.cursor.setSequence(1, -1, true);
            }

            this.transitionTimer = 0;
        } else if (flowState == 25) {
            this.startX = this.camera.viewX;
            this.startY = this.camera.viewY;
            this.transitionTimer = 1000;
        }

        this.buildPopup();
        // Both panels restart their idle sequence; paintHud uses panelWidth to place them.
        this.leftPanel.setSequence(0, 1, true);
        this.rightPanel.setSequence(0, 1, true);
        this.panelWidth = this.leftPanel.getWidth();
    }

    /**
     * Creates one crowd member per seat, cycling through GameTables.introCrowd when there are more
     * seats than entries; for example, 24 seats with 10 entries reuse entry 3 for seats 3, 13 and
     * 23.
     */
    private GameSave[] createRoster() {
        GameSave[] result = new GameSave[this.seats.length];

        for (int i = 0; i < result.length; ++i) {
            result[i] = GameSave.restore(GameTables.introCrowd[i % GameTables.introCrowd.length], null);
        }

        return result;
    }

    /**
     * Drops the intro data, so the next changeState(4) builds it again.
     */
    public final void clearRoster() {
        this.roster = null;
        this.tourBubbles = null;
        this.focusPoint = null;
    }

    /**
     * Frees the scene's sprites and data. It uses cursor, scoreBar, titleImage, both panels and
     * frames without null checks, so the loading steps that create them must have run first.
     * Zeroing the camera's view size makes the next loadLevel rebuild the tile buffer.
     */
    public final void release() {
        this.clearRoster();
        this.labels = null;
        this.cursor.release();
        this.cursor = null;
        this.avatars = null;
        NumberRenderer renderer = this.scoreBar;
        renderer.font.release();
        renderer.font = null;
        renderer.cachedDigits = null;
        this.scoreBar = null;
        this.eventSlots = null;
        this.spriteLayout = null;
        this.seats = null;
        releaseFrames(this.itemImages);
        this.itemImages = null;
        releaseFrames(this.powerUpImages);
        this.powerUpImages = null;
        releaseFrames(this.placeImages);
        this.placeImages = null;
        this.titleImage.release();
        this.titleImage = null;
        this.leftPanel.release();
        this.leftPanel = null;
        this.rightPanel.release();
        this.rightPanel = null;
        releaseFrames(this.trophyIcons);
        this.trophyIcons = null;
        releaseFrames(this.medalImages);
        this.medalImages = null;
        releaseFrames(this.trophyImages);
        this.trophyImages = null;

        for (int i = 0; i < this.frames.length; ++i) {
            releaseFrames(this.frames[i]);
        }

        this.frames = null;
        releaseFrames(this.hudImages);
        this.hudImages = null;
        this.camera.viewWidth = 0;
        this.camera.viewHeight = 0;
    }

    /**
     * Releases each non-null sprite; a null array is ignored.
     */
    private static void releaseFrames(Sprite[] sprites) {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; ++i) {
                if (sprites[i] != null) {
                    sprites[i].release();
                }
            }
        }
    }

    /**
     * Loads only the sprites needed to draw one avatar with one part changed, without the full
     * step 5 load. Part slot n maps to animFrames row 9 + 2n, the pose-0 row of that part. Slots 1
     * and 3 are hand rows that hold three sprites per item, the other slots one. It also loads the
     * marker used for marker 3, a gender-dependent entry of row 19, and the gender's default top,
     * hand and pose-0 body sprites unless the changed part replaces them.
     */
    public final void loadAvatarFrames(GameSave avatar, int slot) {
        if (this.frames == null) {
            this.frames = new Sprite[animFrames.length][];
        }

        // Item index of the part in this slot; it selects the column within the part row.
        int item = avatar.getTopByte(slot);
        int row;
        // Row = 9 + 2 * slot; for example, slot 4 gives row 17, the row drawAvatar uses for
        // getTopByte(4) at pose 0.
        switch (slot) {
            case 0:
                row = 9;
                break;
            case 1:
                row = 11;
                break;
            case 2:
                row = 13;
                break;
            case 3:
                row = 15;
                break;
            case 4:
                row = 17;
                break;
            case 5:
                row = 19;
                break;
            case 6:
                row = 21;
                break;
            case 7:
                row = 23;
                break;
            case 8:
                row = 25;
                break;
            default:
                row = -1;
        }

        if (this.frames[row] == null) {
            this.frames[row] = new Sprite[animFrames[row].length];
        }

        // Hand rows hold three layers per item, matching drawAvatar's handItem * 3, handItem * 3 +
        // 1 and handItem * 3 + 2.
        if (slot == 1 || slot == 3) {
            this.frames[row][item * 3] = new Sprite(ImageCache.loadSequence(animFrames[row][item * 3], true));
            this.frames[row][item * 3 + 1] = new Sprite(ImageCache.loadSequence(animFrames[row][item * 3 + 1], true));
            this.frames[row][item * 3 + 2] = new Sprite(ImageCache.loadSequence(animFrames[row][item * 3 + 2], true));
        } else {
            this.frames[row][item] = new Sprite(ImageCache.loadSequence(animFrames[row][item], true));
        }

        if (this.frames[19] == null) {
            this.frames[19] = new Sprite[animFrames[19].length];
        }

        if (avatar.getGender() == 0) {
            this.frames[19][4] = new Sprite(ImageCache.loadSequence(animFrames[19][4], true));
        } else {
            this.frames[19][1] = new Sprite(ImageCache.loadSequence(animFrames[19][1], true));
        }

        if (this.frames[8] == null) {
            this.frames[8] = new Sprite[animFrames[8].length];
        }

        // The marker-3 sprite is needed both for drawing and for updateMarkerY.
        this.frames[8][5] = new Sprite(ImageCache.loadSequence(animFrames[8][5], true));
        if (avatar.getGender() == 0) {
            // Loads the default top (index 1 for gender 0) unless the top is the part being
            // changed; these indexes match drawAvatar's fallbacks when getTopByte returns -1.
            if (slot != 0) {
                if (this.frames[9] == null) {
                    this.frames[9] = new Sprite[animFrames[9].length];
                }

                this.frames[9][1] = new Sprite(ImageCache.loadSequence(animFrames[9][1], true));
            }

            // Default hand is item 1, which means cells 3 to 5 of the hand row.
            if (slot != 1) {
                if (this.frames[11] == null) {
                    this.frames[11] = new Sprite[animFrames[11].length];
                }

                this.frames[11][3] = new Sprite(ImageCache.loadSequence(animFrames[11][3], true));
                this.frames[11][4] = new Sprite(ImageCache.loadSequence(animFrames[11][4], true));
                this.frames[11][5] = new Sprite(ImageCache.loadSequence(animFrames[11][5], true));
            }

            // Loads the pose-0 body and overlay for the avatar's body type: rows 0 and 2 for
            // gender 0, rows 4 and 6 for gender 1.
            if (avatar.getBodyType() == 0) {
                if (this.frames[0] == null) {
                    this.frames[0] = new Sprite[animFrames[0].length];
                }

                this.frames[0][0] = new Sprite(ImageCache.loadSequence(animFrames[0][0], true));
                this.frames[0][1] = new Sprite(ImageCache.loadSequence(animFrames[0][1], true));
            } else {
                if (this.frames[2] == null) {
                    this.frames[2] = new Sprite[animFrames[2].length];
                }

                this.frames[2][0] = new Sprite(ImageCache.loadSequence(animFrames[2][0], true));
                this.frames[2][1] = new Sprite(ImageCache.loadSequence(animFrames[2][1], true));
            }
        } else {
            // Gender 1 defaults are top 0 and hand item 0, which means cells 0 to 2.
            if (slot != 0) {
                if (this.frames[13] == null) {
                    this.frames[13] = new Sprite[animFrames[13].length];
                }

                this.frames[13][0] = new Sprite(ImageCache.loadSequence(animFrames[13][0], true));
            }

            if (slot != 1) {
                if (this.frames[15] == null) {
                    this.frames[15] = new Sprite[animFrames[15].length];
                }

                this.frames[15][0] = new Sprite(ImageCache.loadSequence(animFrames[15][0], true));
                this.frames[15][1] = new Sprite(ImageCache.loadSequence(animFrames[15][1], true));
                this.frames[15][2] = new Sprite(ImageCache.loadSequence(animFrames[15][2], true));
            }

            if (avatar.getBodyType() == 0) {
                if (this.frames[4] == null) {
                    this.frames[4] = new Sprite[animFrames[4].length];
                }

                this.frames[4][0] = new Sprite(ImageCache.loadSequence(animFrames[4][0], true));
                this.frames[4][1] = new Sprite(ImageCache.loadSequence(animFrames[4][1], true));
            } else {
                if (this.frames[6] == null) {
                    this.frames[6] = new Sprite[animFrames[6].length];
                }

                this.frames[6][0] = new Sprite(ImageCache.loadSequence(animFrames[6][0], true));
                this.frames[6][1] = new Sprite(ImageCache.loadSequence(animFrames[6][1], true));
            }
        }

        // markerY can be computed only once frames[8][5] exists.
        if (this.markerY == 0) {
            this.updateMarkerY();
        }

    }

    /**
     * Loads scene sprites in numbered steps so a loader can spread the work over several calls.
     * For flowState 4, step 1 needs seats from loadLevel to size avatars, and step 5 keeps any
     * frame cell already filled by loadAvatarFrames. flowState 8 and 23 load only the medal
     * images, at step 1.
     */
    public final void loadResources(int flowState, int step) {
        if (flowState == 4) {
            switch (step) {
                case 0:
                    return;
                case 1:
                    this.labels = new String[6];
                    this.labels[0] = Resources.getString(15);
                    this.labels[1] = Resources.getString(16);
                    this.labels[2] = Resources.getString(18);
                    this.labels[3] = Resources.getString(17);
                    this.labels[4] = Resources.getString(22);
                    this.labels[5] = Resources.getString(65575);
                    // Cursor sequence 0 is shown over a selectable slot and sequence 1 elsewhere.
                    this.cursor = new Sprite(ImageCache.loadSequences(new int[]{5046339, 5046340}, false), true);
                    CafeManager.setWaitSprite(new Sprite(ImageCache.loadSequence(5046341, false)));
                    this.avatars = new GameSave[this.seats.length];
                    return;
                case 2:
                    // The index follows the item type; -1 entries stay null, and paintWorld skips
                    // them.
                    this.itemImages = new Sprite[itemIds.length];

                    for (int i = 0; i < itemIds.length; ++i) {
                        if (itemIds[i] != -1) {
                            this.itemImages[i] = new Sprite(ImageCache.loadSequence(itemIds[i], false));
                        }
                    }

                    this.powerUpImages = new Sprite[powerUpIds.length];

                    for (int i = 0; i < powerUpIds.length; ++i) {
                        this.powerUpImages[i] = new Sprite(ImageCache.loadSequence(powerUpIds[i], false));
                    }

                    // A repeated step 2 keeps the existing place images; release nulls them, so a
                    // later load creates them again.
                    if (this.placeImages == null) {
                        this.placeImages = new Sprite[placeIds.length];

                        for (int i = 0; i < placeIds.length; ++i) {
                            this.placeImages[i] = new Sprite(ImageCache.loadSequence(placeIds[i], false));
                        }
                    }
                    break;
                case 3:
                    this.titleImage = new Sprite(ImageCache.loadSequence(5111828, false));
                    this.scoreBar = new NumberRenderer(new Sprite(ImageCache.loadSequence(5111829, false)));
                    this.leftPanel = new Sprite(ImageCache.loadSequences(new int[]{5111830, 5111831}, false), true);
                    this.rightPanel = new Sprite(ImageCache.loadSequences(new int[]{5111832, 5111833}, false), true);
                    return;
                case 4:
                    this.trophyIcons = new Sprite[trophyIconIds.length];

                    for (int i = 0; i < trophyIconIds.length; ++i) {
                        this.trophyIcons[i] = new Sprite(ImageCache.loadSequence(trophyIconIds[i], false));
                    }

                    this.trophyImages = new Sprite[trophyIds.length];

                    for (int i = 0; i < trophyIds.length; ++i) {
                        this.trophyImages[i] = new Sprite(ImageCache.loadSequence(trophyIds[i], false));
                    }
                    break;
                case 5:
                    if (this.frames == null) {
                        this.frames = new Sprite[animFrames.length][];
                    }

                    for (int row = 0; row < animFrames.length; ++row) {
                        if (this.frames[row] == null) {
                            this.frames[row] = new Sprite[animFrames[row].length];
                        }

                        for (int column = 0; column < animFrames[row].length; ++column) {
                            // Cells filled earlier, for example by loadAvatarFrames, are kept.
                            if (animFrames[row][column] != -1 && this.frames[row][column] == null) {
                                this.frames[row][column] = new Sprite(ImageCache.loadSequence(animFrames[row][column], false));
                            }
                        }
                    }

                    if (this.markerY == 0) {
                        this.updateMarkerY();
                    }

                    // The tour bubbles and the glide's upward lift use the first body sprite's
                    // height, and changeState(4) relies on this value being set.
                    this.bubbleHeight = this.frames[0][0].getHeight();
                    this.setRandomConversation();
                    return;
                case 6:
                    // hudImages: 0 is the bar tile, 1 is drawn at the right edge, 2 and 3 are the
                    // locked and unlocked goal tokens, and 4 is the sprite beside the HUD score.
                    this.hudImages = new Sprite[5];
                    this.hudImages[0] = new Sprite(ImageCache.loadSequence(5177529, true));
                    this.hudImages[1] = new Sprite(ImageCache.loadSequence(5177530, true));
                    this.hudImages[2] = new Sprite(ImageCache.loadSequence(5177531, true));
                    this.hudImages[3] = new Sprite(ImageCache.loadSequence(5177532, true));
                    this.hudImages[4] = new Sprite(ImageCache.loadSequence(5111828, true));
                    break;
                default:
                    break;
            }
            return;
        }

        if (flowState == 8 || flowState == 23) {
            switch (step) {
                case 1:
                    this.medalImages = new Sprite[medalIds.length];

                    for (int i = 0; i < medalIds.length; ++i) {
                        this.medalImages[i] = new Sprite(ImageCache.loadSequence(medalIds[i], false));
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Collects the player's applicable extra lines and picks one at random: 1 when there are fewer
     * than 30 avatars, 2 when the group is below GameSave.groups.length, and 0 when the player is
     * not fully unlocked. With no candidate, randomLineId becomes -1 and the player's popup always
     * shows the status.
     */
    private void setRandomConversation() {
        Vector candidates = new Vector(3);
        GameSave player = this.gameContext.getPlayerAvatar();
        if (this.gameContext.getAvatarCount() < 30) {
            candidates.addElement(new Integer(1));
        }

        if (player.getCurrentGroup() < GameSave.groups.length) {
            candidates.addElement(new Integer(2));
        }

        if (!player.isFullyUnlocked()) {
            candidates.addElement(new Integer(0));
        }

        if (candidates.size() == 0) {
            this.randomLineId = -1;
            return;
        }

        switch ((Integer) candidates.elementAt(FixedMath.nextRandom(candidates.size()))) {
            case 0:
                this.randomLineId = 131089;
                return;
            case 1:
                this.randomLineId = 131090;
                return;
            case 2:
                this.randomLineId = 131091;
                break;
            default:
                break;
        }
    }

    /**
     * Marker 3 is drawn at the negative of the y offset of part 0 in frames[8][5]'s current frame
     * data.
     */
    private void updateMarkerY() {
        Sprite sprite = this.frames[8][5];
        this.markerY = -sprite.getFrameData()[sprite.findPart(0) + 1];
    }

    /**
     * Height of that same part, taken from its fourth value.
     */
    public final int getMarkerHeight() {
        Sprite sprite = this.frames[8][5];
        return sprite.getFrameData()[sprite.findPart(0) + 3];
    }

    /**
     * Turns raw key events into keyFlags or pendingKey; the actual handling happens in handleInput
     * during update. In state 4 an open popup also receives every event first.
     */
    public final void onKeyEvent(int key, int type) {
        if (this.state == 4 && this.popup != null) {
            this.popup.keyPressed(key, type);
        }

        if (type == 0) {
            // A press replaces any held direction with the new one, while bits 16 and 32 survive
            // until they are consumed.
            this.keyFlags &= 48;
            int action = Resources.keyToAction(key);
            int flag = 0;
            switch (action) {
                case 35:
                    flag = 32;
                    break;
                case 50:
                    flag = 4;
                    break;
                case 52:
                    flag = 1;
                    break;
                case 53:
                    flag = 16;
                    break;
                case 54:
                    flag = 2;
                    break;
                case 56:
                    flag = 8;
                    break;
                default:
                    break;
            }

            this.keyFlags |= flag;
            return;
        }

        if (type == 1) {
            // A release stops scrolling but keeps a latched select.
            this.keyFlags &= 48;
            return;
        }

        if (type == 3) {
            this.pendingKey = key;
        }

    }

    /**
     * Consumes pendingKey and keyFlags for one frame, moves and clamps the cursor, and returns a
     * selection code or 80, otherwise 0.
     */
    private int handleInput(int elapsed) {
        // Scroll step in 1/256 pixels is elapsed * 64, a quarter pixel per millisecond; for
        // example, 40 ms moves 2560 units, which is 10 pixels.
        int step = elapsed << 5 << 1;
        // Half the cursor size in 1/256 pixels (width * 128), used as the margin that keeps the
        // cursor inside the map.
        int minX = this.cursor.getWidth() << 7;
        int minY = this.cursor.getHeight() << 7;
        if (this.pendingKey != -1) {
            int key = this.pendingKey;
            this.resetInput();
            // Key 5 returns 80 at once; keys 0 and 5 are the soft keys that updateSoftKeys adds.
            if (key == 5) {
                return 80;
            }

            // Key 0 selects the focused slot; with nothing focused it does nothing.
            if (key == 0) {
                if (this.focusSlot >= 0) {
                    int kind = this.slotKind(this.focusSlot);
                    return selectionCodes[kind % 100];
                }
            } else if (key == 14) {
                if (this.state == 4) {
                    this.skipRequested = true;
                }
            } else if (key == 1 && this.state == 4) {
                this.introWait = 0;
            }
        }

        if (this.keyFlags != 0) {
            // In the intro, select either releases a hold of Integer.MIN_VALUE or asks to skip to
            // the next break point that carries an event; elsewhere it selects the focused slot.
            if ((this.keyFlags & 16) != 0) {
                this.resetInput();
                if (this.state == 4) {
                    if (this.introWait == Integer.MIN_VALUE) {
                        this.introWait = 0;
                    } else {
                        this.skipRequested = true;
                    }
                } else if (this.focusSlot >= 0) {
                    int kind = this.slotKind(this.focusSlot);
                    return selectionCodes[kind % 100];
                }
            } else if (this.state == 0) {
                // Only one direction moves per frame, checked in the order up, down, left, right.
                if ((this.keyFlags & 4) != 0) {
                    this.scrollY -= step;
                } else if ((this.keyFlags & 8) != 0) {
                    this.scrollY += step;
                } else if ((this.keyFlags & 1) != 0) {
                    this.scrollX -= step;
                } else if ((this.keyFlags & 2) != 0) {
                    this.scrollX += step;
                }
            } else if (this.state == 6) {
                if ((this.keyFlags & 1) != 0) {
                    this.selectNeighbour(2, this.leftPanel);
                } else if ((this.keyFlags & 2) != 0) {
                    this.selectNeighbour(1, this.rightPanel);
                }

                this.resetInput();
            }
        }

        // Clamping runs in every state. For example, a map 20 tiles high (640 pixels), hudOffset
        // 22 and a 16-pixel cursor give maxY = (618 << 8) - 2048 = 156160, which is pixel 610.
        if (this.scrollY < minY) {
            this.scrollY = minY;
        }

        int maxY = ((this.camera.mapHeight << 5) - this.hudOffset << 8) - minY;
        if (this.scrollY > maxY) {
            this.scrollY = maxY;
        }

        if (this.scrollX < minX) {
            this.scrollX = minX;
        }

        int mapPixelWidth = this.camera.mapWidth << 5;
        if (this.scrollX > (mapPixelWidth << 8) - minX) {
            this.scrollX = (mapPixelWidth << 8) - minX;
        }

        return 0;
    }

    /**
     * Moves focus one occupied seat in the given direction and plays the pressed sequence of the
     * matching panel.
     */
    private void selectNeighbour(int direction, Sprite panel) {
        this.cycleFocus(direction);
        panel.setSequence(1, 1, true);
    }

    private void resetInput() {
        this.pendingKey = -1;
        this.keyFlags = 0;
    }

    /**
     * Advances one frame of elapsed milliseconds and returns 0 or a code for the caller. In states
     * 0 and 6 that is a selection code or 80 from handleInput; in state 4 it is an intro event, or
     * 33 when the tour ends. Camera glides, animations, the pending flow and popup expiry are
     * handled before the mode-specific part.
     */
    public final int update(int elapsed) {
        Resources.screenWidth();
        Resources.screenHeight();
        int result = 0;
        // For the glide, the camera is first set to the target so the position it accepted can be
        // read back, then placed at target + (start - target) * timeLeft / 1000. For example,
        // start 0, target 300 and 750 ms left give 75, and at 0 ms it reaches 300.
        if (this.state != 4 && this.transitionTimer > 0 && this.focusSlot >= 0) {
            int lift = -(this.bubbleHeight >> 1);
            int targetX = this.pixelX(this.focusSlot) - (Resources.screenWidth() >> 1);
            int targetY = this.pixelY(this.focusSlot) - (Resources.screenHeight() >> 1) + lift;
            this.camera.setViewport(targetX, targetY);
            int viewX = this.camera.viewX;
            int viewY = this.camera.viewY;
            this.camX = viewX;
            this.camY = viewY;
            this.transitionTimer -= elapsed;
            this.camX += (this.startX - viewX) * this.transitionTimer / 1000;
            this.camY += (this.startY - viewY) * this.transitionTimer / 1000;
            this.camera.setViewport(this.camX, this.camY);
            // The cursor is kept at the view centre, so cursor mode resumes from wherever the
            // glide is.
            this.scrollX = this.camera.viewX + (Resources.screenWidth() >> 1) << 8;
            this.scrollY = this.camera.viewY + (Resources.screenHeight() - this.hudOffset >> 1) << 8;
        }

        GameSave[] actors;
        if (this.state == 4) {
            actors = this.roster;
        } else {
            actors = this.partyAvatars;
        }

        if (actors != null) {
            // Only actors that have a seat are animated.
            for (int i = 0; i < actors.length && i < this.seats.length; ++i) {
                actors[i].addAnimTime(elapsed);
            }
        }

        if (this.localPlayer != null) {
            this.localPlayer.addAnimTime(elapsed);
        }

        if (this.itemImages != null) {
            for (int i = 0; i < this.itemImages.length; ++i) {
                // Type 7 is animated through the power-up sprite, matching how paintWorld draws
                // it.
                if (i == 7) {
                    this.powerUpImages[0].update(elapsed);
                } else if (this.itemImages[i] != null) {
                    this.itemImages[i].update(elapsed);
                }
            }
        }

        if (this.placeImages != null) {
            // Place 5 always animates; place 0 animates only while focused and otherwise rests on
            // frame 0.
            this.placeImages[5].update(elapsed);
            if (this.focusSlot == 0) {
                this.placeImages[0].update(elapsed);
            } else {
                this.placeImages[0].setFrameIndex(0);
            }
        }

        if (this.frames != null) {
            for (int i = 0; i < this.frames[8].length; ++i) {
                this.frames[8][i].update(elapsed);
            }
        }

        // A pending flow moves focus to its slot, with a glide only if the slot changes, and
        // builds the popup for that slot. For 106, 107, 108 and 6 it then moves focus to the
        // player's seat, so the glide and the pointer go there while the popup keeps that slot's
        // text.
        if (this.pendingFlow != -1) {
            int slot = flowSlots[this.pendingFlow];
            if (slot != this.focusSlot) {
                this.focusSlot = slot;
                this.startX = this.camera.viewX;
                this.startY = this.camera.viewY;
                this.transitionTimer = 1000;
                this.focusAvatar = null;
            }

            this.buildPopup();
            if (this.focusSlot == 106 || this.focusSlot == 107 || this.focusSlot == 108 || this.focusSlot == 6) {
                if (this.focusSlot == 106) {
                    this.focusAvatar = this.localPlayer;
                }

                this.focusSlot = this.spriteLayout.length + this.playerSeat;
            }

            this.pendingFlow = -1;
        }

        if (this.popup != null) {
            int[] response = this.popup.update(elapsed);
            // A scrollable popup is dismissed when its update reports 2.
            if (this.popup.isScrollable() && response != null && response[0] == 2) {
                this.popupDismissed = true;
            }

            // Expiry applies only in states 0, 6, 3 and 1; in state 4 the tour clears its own
            // popups.
            if ((this.state == 0 || this.state == 6 || this.state == 3 || this.state == 1) && this.popupTimer != Integer.MIN_VALUE) {
                if (this.popupTimer > 0) {
                    this.popupTimer -= elapsed;
                }

                if (!this.popup.isScrollable() && this.popupTimer <= 0 || this.popup.isScrollable() && this.popupDismissed) {
                    this.popup = null;
                }
            }
        }

        // In cursor mode, focus is recomputed every frame from the slot under the cursor.
        if (this.state == 0) {
            result = this.handleInput(elapsed);
            this.cursor.update(elapsed);
            int previousSlot = this.focusSlot;
            this.focusSlot = -1;
            this.focusAvatar = null;
            int pointerX = this.scrollX >> 8;
            int pointerY = this.scrollY >> 8;
            int hitSlot = -1;

            // The first hit wins in slot order, so places are tested before seats; the bounds are
            // strict, so a pointer exactly on an edge misses.
            for (int slot = 0; slot < this.spriteLayout.length + this.seats.length; ++slot) {
                int width = this.hitWidth(slot);
                int height = this.hitHeight(slot);
                int left = this.hitLeft(slot);
                int top = this.hitTop(slot);
                if (pointerX < left + width && pointerX > left && pointerY < top + height && pointerY > top) {
                    hitSlot = slot;
                    break;
                }
            }

            if (hitSlot != -1) {
                // Seats can take focus only when occupied, and places 3 and 4 only when their
                // feature flag is on.
                if (hitSlot >= this.spriteLayout.length) {
                    if (this.avatars[hitSlot - this.spriteLayout.length] != null) {
                        this.focusSlot = hitSlot;
                        this.focusAvatar = this.avatars[hitSlot - this.spriteLayout.length];
                    }
                } else if ((GameMenuController.extraFeatureEnabled || hitSlot != 3) && (GameMenuController.linkFeatureEnabled || hitSlot != 4)) {
                    this.focusSlot = hitSlot;
                }
            }

            // Popup and soft keys are rebuilt only when focus changes, so a timed popup is not
            // restarted every frame.
            if (previousSlot != this.focusSlot) {
                if (this.focusSlot >= 0) {
                    this.cursor.setSequence(0, -1, true);
                } else {
                    this.cursor.setSequence(1, -1, true);
                }

                this.buildPopup();
                this.updateSoftKeys();
            }

            // Without a glide the view centres on the cursor, with the HUD height taken off the
            // screen height.
            if (this.transitionTimer <= 0) {
                this.camera.setViewport((this.scrollX >> 8) - (Resources.screenWidth() >> 1), (this.scrollY >> 8) - (Resources.screenHeight() - this.hudOffset >> 1));
            }

            return result;
        }

        if (this.state == 6) {
            result = this.handleInput(elapsed);
            this.leftPanel.update(elapsed);
            this.rightPanel.update(elapsed);
            // Each panel returns to idle once its pressed sequence finishes.
            if (this.leftPanel.getSequenceIndex() == 1 && this.leftPanel.isFinished()) {
                this.leftPanel.setSequence(0, 1, true);
            }

            if (this.rightPanel.getSequenceIndex() == 1 && this.rightPanel.isFinished()) {
                this.rightPanel.setSequence(0, 1, true);
            }
        } else if (this.state == 4) {
            this.handleInput(elapsed);
            // Counts down the intro fade. After the last break point (introActive false), the tour
            // ends with 33 once the fade-out completes.
            if (this.introTimer > 0) {
                this.introTimer -= elapsed;
                if (!this.introActive && this.introTimer <= 0) {
                    return 33;
                }
            }

            if (this.introWait != Integer.MIN_VALUE) {
                // A hold counts down unless a skip is requested; a hold of Integer.MIN_VALUE skips
                // this whole block until it is cleared.
                if (this.introWait > 0 && !this.skipRequested) {
                    this.introWait -= elapsed;
                } else if (this.introActive || this.introTimer <= 0) {
                    // The event of the break point just left is returned first; 0 is dropped and
                    // the script continues.
                    if (this.pendingEvent != -1) {
                        int event = this.pendingEvent;
                        this.pendingEvent = -1;
                        if (event != 0) {
                            return event;
                        }
                    }

                    this.popup = null;
                    // A skip finds the next break point at or after introPart that carries an
                    // event and jumps the position to it; with none left, the tour ends with 33.
                    if (this.skipRequested) {
                        boolean found = false;

                        while (this.introPart < GameTables.introBreakPoints.length) {
                            if (GameTables.introBreakPoints[this.introPart][4] != -1) {
                                found = true;
                                break;
                            }

                            ++this.introPart;
                        }

                        this.skipRequested = false;
                        if (!found) {
                            return 33;
                        }

                        new StringBuffer().append("Skipping current intro part to break point: ").append(this.introPart)
                                .toString();
                        this.introPosition = GameTables.introBreakPoints[this.introPart][0] << 10;
                    }

                    // Reaching the last break point starts the fade-out; reaching any other sets
                    // its hold, event, focus and popup, then advances introPart.
                    if (this.introPosition >> 10 >= GameTables.introBreakPoints[this.introPart][0]) {
                        new StringBuffer().append("Break point reached at: ").append(this.introPosition >> 10).toString();
                        if (this.introPart == GameTables.introBreakPoints.length - 1) {
                            this.introTimer = 2000;
                            this.introActive = false;
                        } else {
                            this.introWait = GameTables.introBreakPoints[this.introPart][1];
                            this.pendingEvent = GameTables.introBreakPoints[this.introPart][4];
                            this.focusSlot = GameTables.introBreakPoints[this.introPart][2];
                            this.buildPopup();
                            ++this.introPart;
                            new StringBuffer().append("Waiting for: ").append(this.introWait).toString();
                            new StringBuffer().append("Event after stop time: ").append(this.pendingEvent).toString();
                            new StringBuffer().append("Next break point: ").append(this.introPart).toString();
                        }

                        this.updateSoftKeys();
                    } else {
                        // slow down near the previous and the next break point
                        int distanceBack = Math.abs((this.introPosition >> 10) - GameTables.introBreakPoints[this.introPart - 1][0]);
                        int distanceAhead = Math.abs((this.introPosition >> 10) - GameTables.introBreakPoints[this.introPart][0]);
                        int distance;
                        int range;
                        if (distanceBack < distanceAhead) {
                            distance = distanceBack;
                            range = GameTables.introRangeAfterBreak;
                        } else {
                            distance = distanceAhead;
                            range = GameTables.introRangeBeforeBreak;
                        }

                        // Speed scales with the distance to the nearer break point while inside
                        // that break point's range, but never drops below 2048, two position steps
                        // a second; for example, distance 5 in range 10 gives half of
                        // introFullSpeed.
                        if (distance < range) {
                            this.introSpeed = GameTables.introFullSpeed * distance / range;
                            this.introSpeed = Math.max(2048, this.introSpeed);
                        } else {
                            this.introSpeed = GameTables.introFullSpeed;
                        }

                        // Position grows by speed per second; for example, 40 ms at 2048 adds 81
                        // units, less than a tenth of a step.
                        this.introPosition += elapsed * this.introSpeed / 1000;
                    }
                }
            }

            // camera circles around the map centre
            int halfScreenWidth = Resources.screenWidth() >> 1;
            int halfScreenHeight = Resources.screenHeight() >> 1;
            int centerX = this.camera.mapWidth << 5 >> 1;
            int centerY = this.camera.mapHeight << 5 >> 1;
            // The radii leave a quarter screen of margin on each axis, and the view is centred on
            // the orbit point stored in focusPoint.
            int radiusX = (this.camera.mapWidth << 5 >> 1) - (halfScreenWidth >> 1);
            int radiusY = (this.camera.mapHeight << 5 >> 1) - (halfScreenHeight >> 1);
            int angle = this.introPosition >> 10;
            this.focusPoint[0] = centerX + radiusX * -FixedMath.cos(angle) / 1024;
            this.focusPoint[1] = centerY + radiusY * FixedMath.sin(angle) / 1024;
            this.camera.setViewport(this.focusPoint[0] - halfScreenWidth, this.focusPoint[1] - halfScreenHeight);
        }

        return result;
    }

    /**
     * Rebuilds popup for the current state and focus, or clears it. Only states 0, 6 and 4 with a
     * focused slot, and state 3 with a focused avatar or a valid slot kind, get a popup. State 3
     * with a focused avatar gets style 12, a name with five trophy icons that never times out;
     * every other case gets style 15, a timed text bubble. It also resets popupDismissed.
     */
    private void buildPopup() {
        if ((this.state != 0 && this.state != 6 && this.state != 4 || this.focusSlot < 0) && (this.state != 3 || this.focusAvatar == null && this.slotKind(this.focusSlot) == -1)) {
            this.popup = null;
            return;
        }

        this.popup = new MenuItem();
        int hFlags;
        if (this.state == 4 && this.focusSlot == 2) {
            hFlags = 1;
        } else {
            hFlags = 5;
        }

        this.popup.init(hFlags, 1, 3);
        if (this.state != 0 && this.state != 6 && this.state != 4 && (this.state != 3 || this.slotKind(this.focusSlot) == -1 || this.focusAvatar != null)) {
            if (this.state == 3) {
                this.popup.setStyle(12);
            }
        } else {
            this.popup.setStyle(15);
        }

        int screenWidth = Resources.screenWidth();
        int screenHeight = Resources.screenHeight();
        int width = screenWidth - 18;
        int height = 0;
        int y = 11;
        // Chooses the text: the tour's break-point text, else a fixed text per focused place or
        // flow slot, else the avatar's status. For the player's own popup, randomLineId is used
        // when it exists and nextRandom(2) returns 1.
        if (this.popup.style == 15) {
            boolean centered = false;
            int textId = -1;
            String text = "";
            if (this.state == 4) {
                int introTextId = GameTables.introBreakPoints[this.introPart][3];
                // This tour text has the player's name inserted.
                if (introTextId == 327701) {
                    text = Resources.format(Resources.getString(introTextId), new String[]{this.gameContext.getPlayerAvatar().getName()});
                } else {
                    textId = introTextId;
                }
            } else if (this.focusSlot == 5) {
                textId = 65595;
                centered = true;
            } else if (this.focusSlot == 3) {
                text = Resources.format(Resources.getString(65596), new String[]{this.gameContext.getPlayerAvatar().getName()});
                centered = true;
            } else if (this.focusSlot == 2) {
                // The welcome text is shown once after a seat change; after that, place 2 shows
                // its usual text.
                if (this.vipWelcomeDue) {
                    this.vipWelcomeDue = false;
                    textId = 131088;
                } else {
                    textId = 65593;
                }
            } else if (this.focusSlot == 106) {
                if (GameMenuController.extraFeatureEnabled) {
                    textId = 131077;
                } else {
                    textId = 131078;
                }
            } else if (this.focusSlot == 107) {
                textId = 131075;
            } else if (this.focusSlot == 108) {
                textId = 131076;
            } else if (this.focusSlot == 4) {
                if (GameMenuController.extraFeatureEnabled) {
                    textId = 131072;
                } else {
                    textId = 131073;
                }
            } else if (this.focusSlot == 1) {
                textId = 65594;
            } else if (this.focusSlot == 6) {
                textId = 458855;
            } else if (this.focusSlot == 0) {
                text = Resources.format(Resources.getString(131074), new String[]{this.gameContext.getPlayerAvatar().getName(), Resources.getString(458859)});
            } else if (this.focusAvatar != null || this.slotKind(this.focusSlot) == 106) {
                if (this.focusAvatar != this.localPlayer && this.slotKind(this.focusSlot) != 106) {
                    text = this.focusAvatar.getStatus();
                } else if (this.randomLineId != -1 && FixedMath.nextRandom(2) == 1) {
                    textId = this.randomLineId;
                } else {
                    text = this.localPlayer.getStatus();
                }
            }

            // A missing or empty text drops the popup instead of showing an empty bubble.
            if (textId != -1) {
                text = Resources.getString(textId);
            } else if (text == null || text.equals("")) {
                this.popup = null;
                return;
            }

            this.popup.setItem(0, 1, text, (Sprite) null, 0);
            // The height is measured with half the screen height passed as the second argument.
            height = this.popup.getPreferredHeight(width, screenHeight * 50 / 100);
            // By default the bubble sits at the top. If the focused slot lies in the top half of
            // the screen, it moves to the bottom above the bottom bar so it does not cover the
            // target; otherwise centred texts sit mid-screen.
            if (this.state != 1 && this.state != 3 && this.pixelY(this.focusSlot) - this.camera.viewY < screenHeight >> 1) {
                y = screenHeight - Resources.getBottomBarHeight() - 11 - height;
            } else if (centered) {
                y = screenHeight - Resources.getBottomBarHeight() - height >> 1;
            }

            // Four seconds pass before update removes it.
            this.popupTimer = 4000;
        } else if (this.popup.style == 12) {
            String name = this.focusAvatar.getName();
            Enumeration entries = this.focusAvatar.listEntries().elements();
            Sprite[] icons = new Sprite[5];

            // Five icon cells are filled from the avatar's first five entries and padded with
            // trophyIcons[0].
            for (int i = 0; i < icons.length; ++i) {
                if (entries.hasMoreElements()) {
                    icons[i] = this.getTrophySprite((Attributes) entries.nextElement(), false, false);
                } else {
                    icons[i] = this.trophyIcons[0];
                }
            }

            this.popup.setCaption(name, (Image) null, 0);
            this.popup.setGridItem(0, new int[]{20, 20, 20, 20, 20}, new int[]{3, 3, 3, 3, 3}, null, new Sprite[]{icons[0], icons[1], icons[2], icons[3], icons[4]});
            height = this.popup.getPreferredHeight(width, screenHeight);
            this.popupTimer = Integer.MIN_VALUE;
        }

        this.popup.setBounds(9, y, width, height);
        this.popupDismissed = false;
    }

    /**
     * Draws the player's points right-aligned with a margin of half the digit height, with the
     * title sprite just to their left. The digit run is digits * (digit width + 1) - 1 wide; for
     * example, 3 digits of width 7 take 23 pixels.
     */
    public final void paintScoreBar(Graphics graphics) {
        int points = this.gameContext.getPlayerAvatar().getPoints();
        NumberRenderer renderer = this.scoreBar;
        int margin = (renderer.font == null ? 0 : renderer.font.getHeight()) >> 1;
        int screenWidth = Resources.screenWidth();
        int x = screenWidth - (renderer.font == null ? 0 : renderer.digitsOf(points).length * (renderer.font.getWidth() + 1) - 1) - margin;
        this.scoreBar.drawNumber(graphics, x, margin, points);
        this.titleImage.paint(graphics, x - this.titleImage.getWidth(), margin + this.titleImage.getY());
    }

    /**
     * Points the given popup at the focused slot.
     */
    public final void paintPopup(Graphics graphics, MenuItem item) {
        this.paintPopupPointer(graphics, item, this.focusSlot, 0, 0);
    }

    /**
     * Draws a tail from the popup toward the slot's label point, only when that point is on screen
     * and lies above or below the popup. The tail leaves the popup edge nearer the target, and its
     * tip stops at the target's near edge (half the target height away) but at least gap pixels
     * from the popup. It is drawn only when that gap fits on screen. The offsets convert map-space
     * bubbles to screen space.
     */
    private void paintPopupPointer(Graphics graphics, MenuItem item, int slot, int offsetX, int offsetY) {
        int screenWidth = Resources.screenWidth();
        int screenHeight = Resources.screenHeight();
        int baseWidth = screenWidth >> 4;
        int gap = baseWidth;
        int targetX = this.labelX(slot) - this.camera.viewX;
        int targetY = this.labelY(slot) - this.camera.viewY + this.hudOffset;
        int targetHeight = this.frameHeight(slot);
        int top = item.paintY + offsetY;
        int left = item.paintX + offsetX;
        int width = item.width;
        int height = item.height;
        if ((targetY < top || targetY > top + height) && targetY > 0 && targetY < screenHeight && targetX > 0 && targetX < screenWidth) {
            int bottom = top + height;
            boolean below;
            int tipY;
            int baseY;
            // The target counts as below when it is lower than the popup's vertical middle.
            if (top + bottom >> 1 < targetY) {
                below = true;
                tipY = targetY - (targetHeight >> 1);
                baseY = top + height - 1;
            } else {
                below = false;
                tipY = targetY + (targetHeight >> 1);
                baseY = top + 1;
            }

            // Places 2 and 4 pull the tip up further when below, by an eighth and a quarter of
            // their height respectively.
            if (slot == 2) {
                if (below) {
                    tipY -= targetHeight >> 3;
                }
            } else if (slot == 4 && below) {
                tipY -= targetHeight >> 2;
            }

            if (below) {
                tipY = Math.max(tipY, top + height + gap);
            } else {
                tipY = Math.min(tipY, top - gap);
            }

            if (!below && top - gap > 0 || below && bottom + gap < screenHeight - Resources.getBottomBarHeight()) {
                int itemCenterX = left + (width >> 1);
                // The base centre lies halfway between the popup centre and the target; for
                // example, popup centre 120 and target 200 give 160, and the base is a sixteenth
                // of the screen width wide.
                int baseCenterX = itemCenterX + (targetX - itemCenterX >> 1);
                int baseLeft = baseCenterX - (baseWidth >> 1);
                int baseRight = baseCenterX + (baseWidth >> 1);
                graphics.setColor(16777215);
                graphics.fillTriangle(baseLeft, baseY, baseRight, baseY, targetX, tipY);
                // For tails above the popup, the outline's base moves up one row so the lines
                // start at the popup's top row while the fill began one row inside.
                if (!below) {
                    --baseY;
                }

                graphics.setColor(3948585);
                graphics.drawLine(baseLeft, baseY, targetX, tipY);
                graphics.drawLine(baseRight, baseY, targetX, tipY);
            }
        }
    }

    /**
     * Paints the tile map below the HUD, the item markers and the places. It then paints either
     * the intro crowd with tour bubbles and fade, or the seated avatars, and finally the HUD;
     * state 2 adds a dimming fill over everything with a fixed strength of 179.
     */
    public final void paintWorld(Graphics graphics) {
        int screenWidth = Resources.screenWidth();
        int screenHeight = Resources.screenHeight();
        paintTileMap(graphics, this.camera, 0, this.hudOffset);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < this.eventSlots.length; ++i) {
            // Unpacks the type, tile column and stored row (tile row plus one), so items are
            // placed at the lower edge of the tile read from the level.
            int type = this.eventSlots[i] >>> 24;
            int tileX = this.eventSlots[i] >> 16 & 0xff;
            int tileY = this.eventSlots[i] >> 8 & 0xff;
            Sprite image;
            if (type == 7) {
                image = this.powerUpImages[0];
            } else {
                image = this.itemImages[type];
            }

            int x = (tileX << 5) - this.camera.viewX;
            int y = (tileY << 5) - this.camera.viewY;
            if (image != null) {
                drawFrame(graphics, image, x, y + this.hudOffset);
            }
        }

        // Place i takes its position from layout entry i, so the first placeImages.length layout
        // entries are the places.
        for (int i = 0; i < this.placeImages.length; ++i) {
            Sprite image = this.placeImages[i];
            drawFrame(graphics, image, this.pixelX(i) - this.camera.viewX, this.pixelY(i) - this.camera.viewY + this.hudOffset);
        }

        if (this.state == 4 && this.roster != null && this.tourBubbles != null) {
            for (int i = 0; i < this.seats.length && i < this.roster.length; ++i) {
                // Seats 0 to 2 are drawn through the shadow column, which leaves out most layers.
                this.drawActor(graphics, this.roster[i], this.spriteLayout.length + i, 0, i < 3);
            }

            // Tour bubbles show only during the first break points with no popup open, and only
            // when fully on screen.
            if (this.popup == null && this.introPart <= 2) {
                for (int i = 0; i < this.tourBubbles.length; ++i) {
                    MenuItem item = this.tourBubbles[i];
                    int viewX = this.camera.viewX;
                    int viewY = this.camera.viewY;
                    int x = item.paintX - viewX;
                    int y = item.paintY - viewY;
                    int width = item.width;
                    int height = item.height;
                    if (x > 0 && x + width < screenWidth && y > 0 && y + height < screenHeight) {
                        item.paintAt(graphics, x, y);
                        this.paintPopupPointer(graphics, item, this.spriteLayout.length + GameTables.introBubbles[i][0], -viewX, -viewY);
                    }
                }
            }

            if (this.introTimer > 0) {
                int alpha;
                if (this.introActive) {
                    // Fade strength runs from 255 to 0 while fading in and from 0 to 255 while
                    // fading out; for example, 500 ms left gives 63 or 192.
                    alpha = this.introTimer * 255 / 2000;
                } else {
                    alpha = 255 - this.introTimer * 255 / 2000;
                }

                FixedMath.fillBackground(graphics, 0, 0, screenWidth, screenHeight, 16777215, alpha);
            }
        } else {
            for (int i = 0; i < this.avatars.length; ++i) {
                if (this.avatars[i] != null) {
                    int marker;
                    // Marker 2 marks the focused seat, 1 the player's seat and 0 any other; focus
                    // wins when both apply.
                    if (i == this.focusSlot - this.spriteLayout.length) {
                        marker = 2;
                    } else if (i == this.playerSeat) {
                        marker = 1;
                    } else {
                        marker = 0;
                    }

                    this.drawActor(graphics, this.avatars[i], this.spriteLayout.length + i, marker, i < 3);
                }
            }
        }

        this.paintHud(graphics);
        if (this.state == 2) {
            FixedMath.fillBackground(graphics, 0, 0, Resources.screenWidth(), Resources.screenHeight(), 6590684, 179);
        }
    }

    /**
     * Keeps a wrap-around tile buffer one tile larger than the view on each axis and blits it.
     * Unless the buffer is dirty, it steps drawnColumn/drawnRow one tile per loop toward the
     * view's tile and redraws only the strip that step uncovers, moving both axes in the same step
     * on diagonal scrolls. A dirty buffer is redrawn whole in four blocks split at the wrap column
     * and row.
     */
    private static void paintTileMap(Graphics graphics, TileRenderer view, int left, int top) {
        int viewWidth = view.viewWidth;
        int viewHeight = view.viewHeight;
        int viewX = view.viewX;
        int viewY = view.viewY;
        int column = viewX / 32;
        int row = viewY / 32;
        int columnDelta = column - view.drawnColumn;
        int rowDelta = row - view.drawnRow;
        if (!view.dirty) {
            // redraw only the tile strips uncovered by scrolling
            while (columnDelta != 0 || rowDelta != 0) {
                column = view.drawnColumn;
                row = view.drawnRow;
                // Each pass moves the drawn tile position by at most one column and one row.
                if (columnDelta > 0) {
                    ++column;
                } else if (columnDelta < 0) {
                    --column;
                }

                if (rowDelta > 0) {
                    ++row;
                } else if (rowDelta < 0) {
                    --row;
                }

                if (columnDelta > 0) {
                    --columnDelta;
                    view.drawTiles((column - 1) % view.columns << 5, row % view.rows << 5, view.drawnColumn + view.columns, row, column - view.drawnColumn, view.drawnRow + view.rows - row);
                } else if (columnDelta < 0) {
                    ++columnDelta;
                    view.drawTiles(column % view.columns << 5, row % view.rows << 5, column, row, view.drawnColumn - column, view.drawnRow + view.rows - row);
                }

                if (rowDelta > 0) {
                    --rowDelta;
                    view.drawTiles(column % view.columns << 5, (row - 1) % view.rows << 5, column, view.drawnRow + view.rows, view.columns, row - view.drawnRow);
                } else if (rowDelta < 0) {
                    ++rowDelta;
                    view.drawTiles(column % view.columns << 5, row % view.rows << 5, column, row, view.columns, view.drawnRow - row);
                }

                view.drawnColumn = column;
                view.drawnRow = row;
            }
        } else {
            int wrapColumn = column % view.columns;
            int wrapRow = row % view.rows;
            int restColumns = view.columns - wrapColumn;
            int restRows = view.rows - wrapRow;
            int pixelX = column << 5;
            int pixelY = row << 5;
            view.drawTiles(pixelX, pixelY, column, row, restColumns, restRows);
            view.drawTiles(pixelX, pixelY - (wrapRow << 5), column, row + restRows, restColumns, wrapRow);
            view.drawTiles(pixelX - (wrapColumn << 5), pixelY, column + restColumns, row, wrapColumn, restRows);
            view.drawTiles(pixelX - (wrapColumn << 5), pixelY - (wrapRow << 5), column + restColumns, row + restRows, wrapColumn, wrapRow);
            view.dirty = false;
        }

        view.drawnColumn = column;
        view.drawnRow = row;
        int bufferWidth = view.columns << 5;
        int bufferHeight = view.rows << 5;
        // The buffer is drawn at four offsets so its wrap seam lands correctly; for example, a
        // 288-pixel buffer and viewX 300 give copies at x -12 and 276.
        int offsetX = viewX % bufferWidth;
        int offsetY = viewY % bufferHeight;
        int firstX = -offsetX;
        int firstY = -offsetY;
        int secondX = bufferWidth - offsetX;
        int secondY = bufferHeight - offsetY;
        graphics.setClip(left, top, viewWidth, viewHeight);
        graphics.drawImage(view.buffer, firstX + left, top + firstY, 20);
        graphics.drawImage(view.buffer, secondX + left, top + firstY, 20);
        graphics.drawImage(view.buffer, firstX + left, top + secondY, 20);
        graphics.drawImage(view.buffer, secondX + left, top + secondY, 20);
    }

    /**
     * Draws the focused slot's name, the cursor, the HUD bar with score, trophy and goal tokens,
     * the seat panels and the popup, in that order, so later items cover earlier ones.
     */
    private void paintHud(Graphics graphics) {
        int screenWidth = Resources.screenWidth();
        int screenHeight = Resources.screenHeight();
        int viewX = this.camera.viewX;
        int viewY = this.camera.viewY;
        if ((this.state == 0 || this.state == 6) && this.focusSlot >= 0) {
            String label = null;
            if (this.focusAvatar != null) {
                label = this.focusAvatar.getName();
            } else if (this.slotKind(this.focusSlot) < this.labels.length) {
                label = this.labels[this.slotKind(this.focusSlot)];
            }

            int textX = this.labelX(this.focusSlot);
            // The name sits below the label point by half the hit height, in screen coordinates
            // except for x, which is clamped to the map first.
            int textY = this.labelY(this.focusSlot) - this.camera.viewY + (this.hitHeight(this.focusSlot) >> 1) + this.hudOffset;
            BitmapFont font = this.fonts[1];
            if (label != null) {
                int textWidth = font.stringWidth(label);
                int mapPixelWidth = this.camera.mapWidth << 5;
                // Keeps the whole name inside the map width before converting it to screen x.
                if (textX - (textWidth >> 1) < 0) {
                    textX = (textWidth >> 1) + 1;
                } else if (textX + (textWidth >> 1) > mapPixelWidth) {
                    textX = mapPixelWidth - (textWidth >> 1) - 1;
                }

                textX -= this.camera.viewX;
                // Place 1's name moves up by its frame height if it would run into the bottom bar.
                if (this.focusSlot == 1 && textY + font.getHeight() > screenHeight - Resources.getBottomBarHeight()) {
                    textY -= this.frameHeight(this.focusSlot);
                }
            }

            font.drawString(graphics, label, textX, textY, 17);
        }

        if (this.state == 0) {
            this.cursor.paint(graphics, (this.scrollX >> 8) - viewX, (this.scrollY >> 8) - viewY + this.hudOffset);
        }

        if (this.state == 0 || this.state == 6 || this.state == 2 || this.state == 3) {
            int width = Resources.screenWidth();
            GameSave player = this.gameContext.getPlayerAvatar();

            // The bar tile repeats across the full width.
            for (int x = 0; x < width; x += this.hudImages[0].getWidth()) {
                this.hudImages[0].paint(graphics, x, 0);
            }

            this.hudImages[1].paint(graphics, width, 0);
            this.hudImages[4].paint(graphics, this.hudImages[4].getWidth(), this.hudImages[0].getHeight() >> 1);
            this.scoreBar.drawNumber(graphics, this.hudImages[4].getWidth() << 1, this.hudImages[0].getHeight() >> 2, player.getPoints());
            int group = player.getCurrentGroup();
            // Shows the trophy for the current group, or the last one for groups past the end of
            // the table.
            this.trophyImages[Math.min(group, this.trophyImages.length - 1)].paint(graphics, width, 0);
            int tokenCount = player.getGroupSize();

            // Goal tokens run right to left and end at the trophy's left edge; token i is placed
            // (tokenCount - i) token widths left of it.
            for (int i = 0; i < tokenCount; ++i) {
                if (player.isGoalUnlocked(i)) {
                    this.hudImages[3].paint(graphics, width - this.trophyImages[group].getWidth() - (tokenCount - i) * this.hudImages[3].getWidth(), 0);
                } else {
                    this.hudImages[2].paint(graphics, width - this.trophyImages[group].getWidth() - (tokenCount - i) * this.hudImages[3].getWidth(), 0);
                }
            }
        }

        if (this.state == 6) {
            this.leftPanel.paint(graphics, this.panelWidth + 3, screenHeight >> 1);
            this.rightPanel.paint(graphics, screenWidth - this.panelWidth - 3, screenHeight >> 1);
        }

        if (this.popup != null) {
            this.popup.paint(graphics);
            if (this.popup.style != 12) {
                this.paintPopup(graphics, this.popup);
            } else if (this.focusAvatar != null && this.state == 3) {
                int count = this.focusAvatar.getProgressValue();
                if (this.focusAvatar == this.localPlayer) {
                    count = this.focusAvatar.getCurrentGroup();
                }

                for (int i = 0; i < Math.min(count, this.trophyImages.length); ++i) {
                    this.trophyImages[i].paint(graphics, this.popup.paintX + this.popup.width - (count - 1 - i) * 5, this.popup.paintY);
                }
            }
        }
    }

    /**
     * Paints a sprite only if its box, offset by the sprite's anchor getX/getY, overlaps the
     * screen.
     */
    private static void drawFrame(Graphics graphics, Sprite sprite, int x, int y) {
        int width = sprite.getWidth();
        int height = sprite.getHeight();
        int left = x - sprite.getX();
        int top = y - sprite.getY();
        if (left + width - 1 >= 0 && left < Resources.screenWidth() && top + height - 1 >= 0 && top < Resources.screenHeight()) {
            sprite.paint(graphics, x, y);
        }

    }

    /**
     * Converts the slot's position to screen space, with the HUD offset added.
     */
    private void drawActor(Graphics graphics, GameSave avatar, int slot, int marker, boolean isShadow) {
        this.drawAvatar(graphics, avatar, this.pixelX(slot) - this.camera.viewX, this.pixelY(slot) - this.camera.viewY + this.hudOffset, marker, isShadow);
    }

    /**
     * Draws an avatar at x, y from back to front: marker, back item, badge, body, top, back hand,
     * hand, body overlay, front hand, then hair, glasses and hat. Gender picks the row bases (body
     * 0, top 9, hand 11 for gender 0; 4, 13, 15 otherwise), and bodyType * 2 + pose picks the body
     * row. The body frame's data supplies anchor points for the parts. With isShadow the shadow
     * column is used, and only the marker variant and the head items are added.
     */
    public final void drawAvatar(Graphics g, GameSave avatar, int x, int y, int marker, boolean isShadow) {
        int timer = avatar.getAnimTime();
        int firstBodyRow = 4;
        int gender = avatar.getGender();
        int bodyType = avatar.getBodyType();
        int pose = avatar.getPose();
        // Marker 3 forces pose 0.
        if (marker == 3) {
            pose = 0;
        }

        int column = 0;
        if (isShadow) {
            column = shadowColumn;
        }

        int topRow = pose + 13;
        int handRow = pose + 15;
        int topIdx = avatar.getTopByte(0);
        int handItem = avatar.getTopByte(1);
        // A missing top or hand falls back to item 1 for gender 0 and item 0 for gender 1, the
        // same defaults loadAvatarFrames loads.
        if (topIdx == -1 && gender == 0) {
            topIdx = 1;
        } else if (topIdx == -1 && gender == 1) {
            topIdx = 0;
        }

        if (handItem == -1 && gender == 0) {
            handItem = 1;
        } else if (handItem == -1 && gender == 1) {
            handItem = 0;
        }

        if (gender == 0) {
            firstBodyRow = 0;
            topRow = pose + 9;
            handRow = pose + 11;
        }

        // For example, gender 1, bodyType 1 and pose 1 give body row 4 + 2 + 1 = 7.
        int bodyRow = firstBodyRow + ((bodyType << 1) + pose);
        Sprite mainFrame = this.frames[bodyRow][column];
        // Each part sprite seeks to the avatar's own clock, so every avatar animates
        // independently.
        mainFrame.seekTo(timer % mainFrame.getDuration());
        short[] frameData = this.frames[bodyRow][column].getFrameData();
        int frameOffset = this.frames[bodyRow][column].getFrameOffset();
        // If the first value of the body frame's data is below 5, the anchors read later are
        // absent, so a non-shadow avatar is skipped with a log line.
        if (!isShadow && frameData[frameOffset] < 5) {
            System.out.println(new StringBuffer().append("Avatar animation ").append(bodyRow).append(":").append(column)
                    .append(" is missing collision boxes from frame ").append(this.frames[bodyRow][column].getFrameIndex()).toString());
            return;
        }

        if (marker == 0) {
            if (!isShadow) {
                drawFrame(g, this.frames[8][4], x, y);
            }
        } else if (marker == 1) {
            if (isShadow) {
                drawFrame(g, this.frames[8][1], x, y);
            } else {
                drawFrame(g, this.frames[8][0], x, y);
            }
        } else if (marker == 2) {
            if (isShadow) {
                drawFrame(g, this.frames[8][3], x, y);
            } else {
                drawFrame(g, this.frames[8][2], x, y);
            }
        } else if (marker == 3) {
            // Marker 3 replaces y with markerY for every layer that follows.
            y = this.markerY;
            drawFrame(g, this.frames[8][5], x, y);
        }

        int backIdx = avatar.getTopByte(8);
        if (backIdx >= 0 && !isShadow) {
            Sprite backFrame = this.frames[pose + 25][backIdx];
            backFrame.seekTo(timer % backFrame.getDuration());
            drawFrame(g, backFrame, x, y);
        }

        int badgeIdx = avatar.getTopByte(4);
        if (badgeIdx >= 0 && !isShadow) {
            // Anchor records are five values apart, with x at +2 and y at +3. Record 1 (offset 5)
            // serves the badge and the hand, record 2 the front hand, record 3 the back hand,
            // record 4 the top, and record 0 the head.
            int badgeX = x + frameData[frameOffset + 5 + 2];
            int badgeY = y + frameData[frameOffset + 5 + 3];
            Sprite badgeFrame = this.frames[pose + 17][badgeIdx];
            badgeFrame.setFrameIndex(0);
            drawFrame(g, badgeFrame, badgeX, badgeY);
        }

        drawFrame(g, this.frames[bodyRow][column], x, y);
        if (topIdx >= 0 && !isShadow) {
            // The top picks its frame from the anchor record's second value modulo 10.
            int topFrameIndex = frameData[frameOffset + 20 + 1] % 10;
            int topX = x + frameData[frameOffset + 20 + 2];
            int topY = y + frameData[frameOffset + 20 + 3];
            Sprite topFrame = this.frames[topRow][topIdx];
            topFrame.setFrameIndex(topFrameIndex);
            drawFrame(g, topFrame, topX, topY);
        }

        if (handItem >= 0 && !isShadow) {
            int backHandX = x + frameData[frameOffset + 15 + 2];
            int backHandY = y + frameData[frameOffset + 15 + 3];
            // Back and front hand layers are optional per item; a null cell is skipped.
            if (this.frames[handRow][handItem * 3 + 1] != null) {
                Sprite backHandFrame = this.frames[handRow][handItem * 3 + 1];
                backHandFrame.setFrameIndex(0);
                drawFrame(g, backHandFrame, backHandX, backHandY);
            }

            int handX = x + frameData[frameOffset + 5 + 2];
            int handY = y + frameData[frameOffset + 5 + 3];
            Sprite handFrame = this.frames[handRow][handItem * 3];
            handFrame.setFrameIndex(0);
            drawFrame(g, handFrame, handX, handY);
        }

        if (!isShadow) {
            Sprite overlayFrame = this.frames[bodyRow][column + 1];
            overlayFrame.seekTo(timer % overlayFrame.getDuration());
            drawFrame(g, overlayFrame, x, y);
        }

        if (handItem >= 0 && !isShadow) {
            int frontHandX = x + frameData[frameOffset + 10 + 2];
            int frontHandY = y + frameData[frameOffset + 10 + 3];
            if (this.frames[handRow][handItem * 3 + 2] != null) {
                Sprite frontHandFrame = this.frames[handRow][handItem * 3 + 2];
                frontHandFrame.setFrameIndex(0);
                drawFrame(g, frontHandFrame, frontHandX, frontHandY);
            }
        }

        int headX = x + frameData[frameOffset + 2];
        int headY = y + frameData[frameOffset + 3];
        int hairIdx = avatar.getTopByte(5);
        int glassesIdx = avatar.getTopByte(7);
        int hatIdx = avatar.getTopByte(6);
        if (hairIdx >= 0) {
            Sprite hairFrame = this.frames[pose + 19][hairIdx];
            // Hair uses frame 1 when a hat is worn.
            hairFrame.setFrameIndex(hatIdx >= 0 ? 1 : 0);
            drawFrame(g, hairFrame, headX, headY);
        }

        if (glassesIdx >= 0) {
            Sprite glassesFrame = this.frames[pose + 23][glassesIdx];
            glassesFrame.setFrameIndex(0);
            drawFrame(g, glassesFrame, headX, headY);
        }

        if (hatIdx >= 0) {
            Sprite hatFrame = this.frames[pose + 21][hatIdx];
            hatFrame.setFrameIndex(0);
            drawFrame(g, hatFrame, headX, headY);
        }
    }

    /**
     * During the tour, the previous break point's command (column 5) is offered unless it is -1.
     * Otherwise soft key 0 appears only when something is focused, and soft key 5 always appears.
     */
    public final void updateSoftKeys() {
        Device.stopSounds();
        if (this.state == 4) {
            int command = GameTables.introBreakPoints[this.introPart - 1][5];
            if (command != -1) {
                Device.addSoftKey(command, 0);
            }
        } else {
            if (this.focusSlot >= 0) {
                Device.addSoftKey(0, 0);
            }

            Device.addSoftKey(5, 0);
        }

    }

    /**
     * Seats add their top byte as a per-cent of a tile; for example, column 5 with 50 gives 160 +
     * 1600 / 100 = 176.
     */
    private int pixelX(int slot) {
        if (slot >= this.spriteLayout.length) {
            int seat = slot - this.spriteLayout.length;
            return ((this.seats[seat] >> 16 & 0xff) << 5) + (this.seats[seat] >>> 24 << 5) / 100;
        }

        return (this.spriteLayout[slot] >> 16 & 0xff) << 5;
    }

    /**
     * Seats rise by their low byte as a per-cent of a tile from the stored row, which is the tile
     * row plus one, so the base is the tile's lower edge; for example, row 3 (stored 4) with 25
     * gives 128 - 8 = 120.
     */
    private int pixelY(int slot) {
        if (slot >= this.spriteLayout.length) {
            int seat = slot - this.spriteLayout.length;
            return ((this.seats[seat] >> 8 & 0xff) << 5) - ((this.seats[seat] & 0xff) << 5) / 100;
        }

        return (this.spriteLayout[slot] >> 8 & 0xff) << 5;
    }

    /**
     * Seats share the first body sprite's size; layout entries past the place images have no size.
     */
    private int frameWidth(int slot) {
        if (slot >= this.spriteLayout.length) {
            return this.frames[0][0].getWidth();
        } else {
            return slot < this.placeImages.length ? this.placeImages[slot].getWidth() : 0;
        }
    }

    private int frameHeight(int slot) {
        if (slot >= this.spriteLayout.length) {
            return this.frames[0][0].getHeight();
        } else {
            return slot < this.placeImages.length ? this.placeImages[slot].getHeight() : 0;
        }
    }

    /**
     * A place's hit box is its sprite's part 0 when the frame defines one, offset from the slot
     * position; otherwise it is the sprite's frame placed by its anchor.
     */
    private int hitLeft(int slot) {
        if (slot < this.placeImages.length) {
            Sprite sprite = this.placeImages[slot];
            short[] frameData = sprite.getFrameData();
            int part = sprite.findPart(0);
            if (part != -1) {
                return this.pixelX(slot) + frameData[part];
            }
        }

        int x = this.pixelX(slot);
        return x - (slot >= this.spriteLayout.length ? this.frames[0][0].getX() : (slot < this.placeImages.length ? this.placeImages[slot].getX() : 0));
    }

    private int hitTop(int slot) {
        if (slot < this.placeImages.length) {
            Sprite sprite = this.placeImages[slot];
            short[] frameData = sprite.getFrameData();
            int part = sprite.findPart(0);
            if (part != -1) {
                return this.pixelY(slot) + frameData[part + 1];
            }
        }

        int y = this.pixelY(slot);
        return y - (slot >= this.spriteLayout.length ? this.frames[0][0].getY() : (slot < this.placeImages.length ? this.placeImages[slot].getY() : 0));
    }

    /**
     * Matches hitLeft: the part 0 width when defined, else the frame width; layout entries without
     * a place image get 0 and can never be hit.
     */
    private int hitWidth(int slot) {
        if (slot >= this.spriteLayout.length) {
            return this.frameWidth(slot);
        } else if (slot < this.placeImages.length) {
            Sprite sprite = this.placeImages[slot];
            short[] frameData = sprite.getFrameData();
            int part = sprite.findPart(0);
            return part != -1 ? frameData[part + 2] : this.frameWidth(slot);
        } else {
            return 0;
        }
    }

    /**
     * Same rule as hitWidth, applied to the height.
     */
    private int hitHeight(int slot) {
        if (slot >= this.spriteLayout.length) {
            return this.frameHeight(slot);
        } else if (slot < this.placeImages.length) {
            Sprite sprite = this.placeImages[slot];
            short[] frameData = sprite.getFrameData();
            int part = sprite.findPart(0);
            return part != -1 ? frameData[part + 3] : this.frameHeight(slot);
        } else {
            return 0;
        }
    }

    /**
     * Returns the centre of the hit box, or 0 for layout entries without an image.
     */
    private int labelX(int slot) {
        return slot < this.spriteLayout.length && slot >= this.placeImages.length ? 0 : this.hitLeft(slot) + (this.hitWidth(slot) >> 1);
    }

    private int labelY(int slot) {
        return slot < this.spriteLayout.length && slot >= this.placeImages.length ? 0 : this.hitTop(slot) + (this.hitHeight(slot) >> 1);
    }

    /**
     * Seat kinds are 106 for the player's seat and 107 for the others, places use the layout
     * entry's top byte, and negative slots give -1.
     */
    private int slotKind(int slot) {
        if (slot >= this.spriteLayout.length) {
            return slot - this.spriteLayout.length == this.playerSeat ? 106 : 107;
        } else {
            return slot < 0 ? -1 : this.spriteLayout[slot] >>> 24;
        }
    }

    /**
     * Reads a level in this order: a skipped byte, a length-prefixed block that is skipped, map
     * width and height bytes, width * height tile bytes, counts for items, layout and seats, a
     * short record count, then records made of an ignored byte, a type byte and the payload. The
     * view buffer is rebuilt only when the screen size has changed or release has zeroed it. An
     * IOException stops reading with whatever was set so far.
     */
    public final void loadLevel(DataInputStream stream, int levelIndex) {
        int screenWidth = Resources.screenWidth();
        int screenHeight = Resources.screenHeight();
        TileRenderer view = this.camera;
        if (view.viewWidth != screenWidth || view.viewHeight != screenHeight) {
            view.viewWidth = screenWidth;
            view.viewHeight = screenHeight;
            // Buffer size in tiles is the screen size rounded up to whole tiles, plus one; for
            // example, 240 x 320 gives 9 x 11 tiles, a 288 x 352 image.
            int columns = screenWidth / 32;
            int rows = screenHeight / 32;
            if (screenWidth % 32 != 0) {
                ++columns;
            }

            if (screenHeight % 32 != 0) {
                ++rows;
            }

            view.columns = columns + 1;
            view.rows = rows + 1;
            view.buffer = Image.createImage(view.columns << 5, view.rows << 5);
            view.dirty = true;
        }

        try {
            this.camera.setMap(0, 0, null, null);
            stream.read();
            stream.skip(0L);
            stream.skip(stream.readInt());
            int mapWidth = stream.read();
            int mapHeight = stream.read();
            int tileCount = mapWidth * mapHeight;
            byte[] tiles = new byte[tileCount];
            stream.read(tiles, 0, tileCount);
            // Holds one spare item entry beyond the stated count.
            this.eventSlots = new int[stream.read() + 1];
            this.spriteLayout = new int[stream.read()];
            this.seats = new int[stream.read()];
            short objectCount = stream.readShort();
            int eventCount = 0;
            int layoutCount = 0;
            int seatCount = 0;

            // each record packs its kind and tile position into one int
            for (int i = 0; i < objectCount; ++i) {
                stream.read();
                // Type 1 is an item, 2 a layout place and 3 a seat; other types consume no
                // payload.
                switch (stream.read()) {
                    case 1:
                        this.eventSlots[eventCount++] = stream.read() << 24 | stream.read() << 16 | stream.read() + 1 << 8;
                        break;
                    case 2:
                        this.spriteLayout[layoutCount++] = stream.read() << 24 | stream.read() << 16 | stream.read() + 1 << 8;
                        break;
                    case 3:
                        // Seat bytes arrive as column, row, x per-cent and y per-cent. Java
                        // evaluates the reads left to right, so they land in bits 16, 8 (plus
                        // one), 24 and 0.
                        this.seats[seatCount++] = stream.read() << 16 | stream.read() + 1 << 8 | stream.read() << 24 | stream.read();
                        break;
                    default:
                        break;
                }
            }

            stream.close();
            this.camera.setMap(mapWidth, mapHeight, tiles, Resources.getImage(3932160));
            // With no focus yet, the view centres on place 0.
            if (this.focusSlot == -1) {
                this.focusSlot = 0;
            }

            this.camera.setViewport(this.pixelX(this.focusSlot) - (screenWidth >> 1), this.pixelY(this.focusSlot) - (screenHeight >> 1));
        } catch (IOException e) {
        }
    }

    /**
     * The next update consumes it.
     */
    public final void setPendingFlow(int pendingFlow) {
        this.pendingFlow = pendingFlow;
    }

    public final GameSave getFocusAvatar() {
        return this.focusAvatar;
    }

    /**
     * Moves focus to the next occupied seat, forward for 1 and backward for any other non-zero
     * value, wrapping around, then starts a glide and builds the popup. Direction 0 restarts the
     * search so seat 0 is tried first. Empty seats are skipped, and with none occupied nothing
     * changes; for example, with 24 seats, going back from seat 0 checks seat 23 first.
     */
    public final void cycleFocus(int direction) {
        if (direction == 0) {
            this.cycleIndex = -1;
            direction = 1;
        }

        for (int i = 0; i < this.avatars.length; ++i) {
            if (direction == 1) {
                this.cycleIndex = (this.cycleIndex + 1) % this.avatars.length;
            } else {
                this.cycleIndex = (this.cycleIndex + this.avatars.length - 1) % this.avatars.length;
            }

            if (this.avatars[this.cycleIndex] != null) {
                this.focusAvatar = this.avatars[this.cycleIndex];
                this.focusSlot = this.spriteLayout.length + this.cycleIndex;
                this.startX = this.camera.viewX;
                this.startY = this.camera.viewY;
                this.transitionTimer = 1000;
                this.buildPopup();
                return;
            }
        }

    }

    /**
     * Picks an index from the trophy's tag, asking CafeManager first and EventHandler when that
     * gives -1. With fresh false it returns the cached medal or icon sprite, which this class
     * frees in release; cached medals exist only after loadResources for flow 8 or 23. With fresh
     * true it loads a new Sprite on each call.
     */
    public final Sprite getTrophySprite(Attributes trophy, boolean medal, boolean fresh) {
        int index = CafeManager.getTrophyImageId(trophy.getTag());
        if (index == -1) {
            index = EventHandler.getIconId(trophy.getTag());
        }

        if (medal) {
            return fresh ? new Sprite(ImageCache.loadSequence(medalIds[index], true)) : this.medalImages[index];
        } else {
            return fresh ? new Sprite(ImageCache.loadSequence(trophyIconIds[index], true)) : this.trophyIcons[index];
        }
    }

    /**
     * Seats the player at playerSeat, then seats party members by progress value: above 3 from
     * seat 0, 1 to 3 from seat 3, and 0 from seat 8. Each group continues after the previous one
     * if that one ran past these starts, and every group steps over the player's seat; for
     * example, two members above 3 take seats 0 and 1, and the next group starts at 3. Members
     * left once seats run out are not shown. Guests then take their preferred seat (column 11 of
     * their table entry) if it is free, and the remaining guests fill the first empty seats in
     * order.
     */
    private void assignSlots() {
        for (int i = 0; i < this.avatars.length; ++i) {
            this.avatars[i] = null;
        }

        this.avatars[this.playerSeat] = this.localPlayer;
        int next = 0;

        for (int pass = 0; pass < 3; ++pass) {
            for (int i = 0; i < this.partyAvatars.length - GameTables.guestAvatars.length && next < this.avatars.length; ++i) {
                if (next == this.playerSeat) {
                    ++next;
                    if (next >= this.avatars.length) {
                        break;
                    }
                }

                int progress = this.partyAvatars[i].getProgressValue();
                if (pass == 0 && progress > 3 || pass == 1 && progress > 0 && progress <= 3 || pass == 2 && progress == 0) {
                    this.avatars[next] = this.partyAvatars[i];
                    ++next;
                }
            }

            if (pass == 0 && next < 3) {
                next = 3;
            } else if (pass == 1 && next < 8) {
                next = 8;
            }
        }

        int guestStart = this.partyAvatars.length - GameTables.guestAvatars.length;
        boolean[] placed = new boolean[GameTables.guestAvatars.length];

        for (int pass = 0; pass < 2; ++pass) {
            for (int slot = 0; slot < this.avatars.length; ++slot) {
                if (this.avatars[slot] == null) {
                    for (int guest = 0; guest < GameTables.guestAvatars.length; ++guest) {
                        if (!placed[guest] && (pass == 1 || slot == GameTables.guestAvatars[guest][11])) {
                            this.avatars[slot] = this.partyAvatars[guestStart + guest];
                            placed[guest] = true;
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Moves the player between seat 10 and a better seat: 0 for groups above 3, 5 for groups 1 to
     * 3. Group 0 stays at 10, though the welcome still becomes due. Toggling again returns the
     * player to 10, and seating and poses are then recomputed.
     */
    public final void toggleVipSeat() {
        if (this.playerSeat == 10) {
            this.vipWelcomeDue = true;
            if (this.localPlayer.getCurrentGroup() > 3) {
                this.playerSeat = 0;
            } else if (this.localPlayer.getCurrentGroup() > 0) {
                this.playerSeat = 5;
            }
        } else {
            this.playerSeat = 10;
        }

        this.assignSlots();
        this.applyAnimKinds();
    }

    public final boolean hasVipSeat() {
        return this.playerSeat != 10;
    }

    /**
     * Resets every occupant to stage 0, sets stage 4 on the occupants of any group with two or
     * more people, then sets poses from slotPoses. Rules 1 and 3 read the pose the avatar already
     * has, so calling this twice can change their result; for example, rule 1 gives 3 from pose 0
     * and then 1 on the next call.
     */
    private void applyAnimKinds() {
        for (int i = 0; i < this.avatars.length; ++i) {
            if (this.avatars[i] != null) {
                this.avatars[i].setStage(0);
            }
        }

        for (int group = 0; group < groupSlots.length; ++group) {
            int[] slots = groupSlots[group];
            int occupied = 0;

            for (int i = 0; i < slots.length; ++i) {
                if (this.avatars[slots[i]] != null) {
                    ++occupied;
                }
            }

            if (occupied > 1) {
                for (int i = 0; i < slots.length; ++i) {
                    if (this.avatars[slots[i]] != null) {
                        this.avatars[slots[i]].setStage(4);
                    }
                }
            }
        }

        for (int i = 0; i < this.avatars.length; ++i) {
            if (this.avatars[i] != null) {
                switch (slotPoses[i]) {
                    case 0:
                        this.avatars[i].setPose(1);
                        break;
                    case 1:
                        if (this.avatars[i].getPose() == 0) {
                            this.avatars[i].setPose(3);
                            break;
                        }
                        this.avatars[i].setPose(1);
                        break;
                    case 2:
                        this.avatars[i].setPose(0);
                        break;
                    case 3:
                        if (this.avatars[i].getPose() == 0) {
                            this.avatars[i].setPose(3);
                            break;
                        }
                        this.avatars[i].setPose(0);
                        break;
                    case 4:
                        this.avatars[i].setPose(3);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Restarts a timed popup's four seconds and its scroll state; trophy popups are left
     * unchanged.
     */
    public final void refreshPopupTimer() {
        if (this.popup != null && this.popupTimer != Integer.MIN_VALUE) {
            this.popupTimer = 4000;
            this.popup.scrollOffset = 0;
            this.popup.holdTimer = 0;
            this.popup.scrollDirection = 0;
        }

    }

    /**
     * Writes playerSeat and then vipWelcomeDue, the order restoreState reads; write errors are
     * ignored.
     */
    public final void saveState(DataOutputStream stream) {
        try {
            stream.writeInt(this.playerSeat);
            stream.writeBoolean(this.vipWelcomeDue);
        } catch (IOException e) {
        }

    }

    /**
     * Reads in saveState's order; after a read error, any field already read keeps its new value.
     */
    public final void restoreState(DataInputStream stream) {
        try {
            this.playerSeat = stream.readInt();
            this.vipWelcomeDue = stream.readBoolean();
        } catch (IOException e) {
        }

    }
}
