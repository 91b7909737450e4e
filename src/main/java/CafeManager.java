/*
 * Runs the game's online party features. Server calls are queued as step lists and sent through
 * CookieHttpClient, at most one request in flight. Each reply is merged into the player's avatar,
 * the party member list, leaderboards, trophy names and a chat log. Public actions such as
 * loginAccount or joinParty load requestSteps and set state 3; the caller must then keep calling
 * update, which runs runNextRequest, polls the client and passes results to handleResponse until
 * the state settles at 4 or 5. Step 6 opens a batch whose endpoints travel as one "*chain*"
 * request, flushed by step 114 and split again by dispatchResponses. saveState and loadState share
 * one field order and must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CafeManager {

    /**
     * clientId and deviceId are parsed from resource settings, while appId is parsed from a fixed
     * string. All three go out as cid, did and aid with every request, and appId is also the first
     * path segment of each URL.
     */
    private int clientId;
    private int deviceId;
    private int appId;
    /**
     * Read from the MIDlet-Version descriptor property and sent as "ver" only when it is non-null.
     */
    private String appVersion;
    private String countryCode;
    private String locale;

    /**
     * Set from the "tok" field of an account-creation or login reply and sent as "tok" on later
     * requests. null means no session; initSession stores "-" here for demo mode.
     */
    private String authToken;
    private String serverUrl;
    private String accountName;
    private String pin;
    /**
     * These three are static, so every instance shares them. The hot chocolate and
     * leaderboard-detail replies overwrite them, and hasHotChocolateLink treats the link as
     * present only when both link and label are non-empty.
     */
    private static String hotChocolateText;
    private static String hotChocolateLink = "";
    private static String hotChocolateLabel = "";
    private String cafeName;
    private String partyName;
    private int partyId;
    private String passcode;
    /**
     * Passcode for the next joinCafe step; null leaves the "passcode" parameter out of the
     * request, which joinPublicParty relies on.
     */
    private String joinPasscode;
    /**
     * Raw party data from the last cafe reply: a property map read by getPartyScore, getNumTables
     * and getPartyLevel, and a Vector holding one profile Hashtable per member.
     */
    private Hashtable partyProperties;
    private Vector partyAvatars;
    /**
     * Built lazily by getAvatars from partyAvatars. It is set back to null wherever handleResponse
     * or initSession replaces partyAvatars, so the next call rebuilds it.
     */
    private GameSave[] avatarCache;
    /**
     * Raised by the constructor, by every cafe reply and by initSession; consumeRefreshFlag reads
     * and lowers it.
     */
    private boolean refreshPending;
    /**
     * Member list as it was before the latest cafe reply. buildChangeLog and buildSummaryLines
     * compare against this field, and updateChatLog against previousAvatars, which handleResponse
     * sets to the same Vector.
     */
    private Vector previousPartyAvatars;
    /**
     * Both vectors alternate a display String with the member's gender as an Integer, so readers
     * must walk them two elements at a time.
     */
    private Vector changeLog;
    private Vector summaryLines;
    private GameSave playerAvatar;
    /**
     * Signature of the last profile known to match the server. handleProfileUpdate skips an
     * incoming profile whose signature equals it.
     */
    private String lastProfileSignature;
    /**
     * savedLinksOpened and savedQuizzesPlayed hold the counter values already included in the last
     * profile sent. handleProfileUpdate replays only the local increase beyond them onto a fresh
     * server profile.
     */
    private int savedLinksOpened;
    private int savedQuizzesPlayed;
    private Vector previousAvatars;
    /**
     * Sent as "ucnt" with each stats report and incremented after use. It is reset to 1 by account
     * creation, login, initSession and a reply code of 11.
     */
    private int updateCounter;
    /**
     * Chips earned locally that have not yet gone out in a stats report.
     */
    private int pendingChips;
    /**
     * Resource ids that loadUiStrings resolves into uiStrings at matching indices. The code below
     * refers to these texts only by index, for example 18 as the title of every error popup and 1
     * as the title of every wait screen.
     */
    private static final int[] uiStringKeys = {393262, 393263, 393265, 393266, 393268, 393270, 393271, 393272, 393273, 393274, 393275, 393276, 393277, 393278, 393279, 393280, 393281, 393282, 393264, 393269, -1, 458858};
    private static String[] uiStrings;
    /**
     * Maps a board name to a Hashtable holding "description" and "groupId" from the list call. The
     * detail call later adds "playerRank", "table", "rows" and "cols". leaderBoardNames keeps the
     * server's order, and that order gives the board index used by getLeaderBoardText.
     */
    private Hashtable leaderBoards;
    private Vector leaderBoardNames;
    /**
     * Sixteen rows of [name, passcode]. Row 0 is the current party and rows 1 to 15 are earlier
     * ones, newest first. Cells hold "" rather than null once the constructor or clearSession has
     * filled them.
     */
    private String[][] recentParties;
    /**
     * Holds the newest messages last and is capped at 16 entries by updateChatLog. That cap lets
     * saveState write the count as a single byte.
     */
    private Vector chatLog;
    /**
     * Player's own message, appended under the player's name at the next cafe reply and then
     * cleared.
     */
    private String pendingChat;
    private CookieHttpClient request;
    /**
     * Step machine state. 0 means ready for the next step and 3 means a fresh step list; both make
     * update call runNextRequest. 1 shows a popup, 2 becomes 4 on the next update, and 4 and 5
     * leave update idle. 100 or more is the step whose reply is awaited.
     */
    private int state;
    private GameMenuController canvas;
    /**
     * Step codes for the current action and the position of the next one to run. Codes from 100 up
     * are endpoints, 6 opens a batch and 114 sends it.
     */
    private int[] requestSteps;
    private int stepIndex;
    /**
     * Parameters for the request being built. Inside a batch, every chained step writes into this
     * one map, so a key set by two steps keeps the later value.
     */
    private Hashtable requestParams;
    private boolean chaining;
    /**
     * Chips and avatar score captured when the last stats report went out. They stay non-zero
     * until the server confirms, so an unconfirmed report can be detected and resent.
     */
    private int reportedChips;
    private int reportedBalance;
    /**
     * mainScreen is the wait screen shown while a request runs, and dialogScreen is the popup;
     * each show method builds a new MenuItem.
     */
    private MenuItem mainScreen;
    private MenuItem dialogScreen;
    private static Sprite waitSprite;
    /**
     * Set whenever a screen is rebuilt, so that the next paint lays it out once before drawing.
     */
    private boolean screenNeedsRedraw;
    /**
     * Indexed by step code minus 100, so 100 is account creation and 114 is the batch call. Paths
     * repeat at 104/105 and 101/114, and dispatchResponses maps a path back to its first index.
     */
    private static String[] endpointPaths = {
        "/reg/newAccount",
        "/account/login",
        "/cafe/createCafe",
        "/avatar/createAvatar",
        "/cafe/joinCafe",
        "/cafe/joinCafe",
        "/avatar/updateAvatar",
        "/cafe/getCafe",
        "/avatar/getAvatar",
        "/stats/reportStats",
        "/stats/getLeaderBoardList",
        "/stats/getLeaderBoard",
        "/cafe/getTrophyNames",
        "/misc/getHotChocolate",
        "/account/login",
    };
    /**
     * Both maps are keyed by the trophy tag in decimal. Values come from the "name" and "desc"
     * fields of the trophy reply, and saveState keeps them across restarts.
     */
    private static Hashtable trophyNames;
    private static Hashtable trophyImageIds;
    /**
     * Time of the last successful leaderboard list fetch; 0 forces the next refresh to go to the
     * server.
     */
    private long lastRequestTime;

    /**
     * Joins the inventory size and a fixed set of props values into one string so two profiles can
     * be compared cheaply. An inventory of 4 items followed by gen 1 starts the string "41";
     * changes to item contents that keep the count are not detected. A missing key throws, which
     * handleResponse's catch turns into the error popup.
     */
    private static String buildProfileSignature(final Hashtable profile) {
        String sig = "";
        final Vector inventory = (Vector)profile.get("inv");
        sig += inventory.size();
        final Hashtable props = (Hashtable)profile.get("props");
        sig += ((Integer)props.get("gen")).toString();
        sig += ((Integer)props.get("cig")).toString();
        sig += ((Integer)props.get("sfg")).toString();
        sig += ((Integer)props.get("sc")).toString();
        sig += ((Integer)props.get("ss")).toString();
        sig += ((Integer)props.get("ps")).toString();
        sig += ((Integer)props.get("st")).toString();
        sig += ((Integer)props.get("hr")).toString();
        sig += ((Integer)props.get("ht")).toString();
        sig += (String)props.get("gr");
        sig += (String)props.get("ta");
        sig += ((Integer)props.get("scr")).toString();
        return sig;
    }

    /**
     * Adds chips still waiting to chips sent in a report the server has not yet confirmed; a
     * successful report zeroes both.
     */
    public final int getTotalChips() {
        return this.pendingChips + this.reportedChips;
    }

    public static String getHotChocolateText() {
        return CafeManager.hotChocolateText;
    }

    public static String getHotChocolateLabel() {
        return CafeManager.hotChocolateLabel;
    }

    public static String getHotChocolateLink() {
        return CafeManager.hotChocolateLink;
    }

    public static boolean hasHotChocolate() {
        return hasHotChocolateLink();
    }

    /**
     * Both strings must be non-null and non-empty; either one empty makes the feature count as
     * absent.
     */
    public static boolean hasHotChocolateLink() {
        return CafeManager.hotChocolateLabel != null && !CafeManager.hotChocolateLabel.equals("") && CafeManager.hotChocolateLink != null && !CafeManager.hotChocolateLink.equals("");
    }

    /**
     * Row 0 is the current party, so only rows 1 to 15 are checked; a row counts once its passcode
     * is non-empty.
     */
    public final boolean hasRecentParties() {
        boolean ret = false;
        for (int i = 1; i < this.recentParties.length; ++i) {
            if (!this.recentParties[i][1].equals("")) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns a fresh 15 by 2 array copied from rows 1 to 15, newest first. The String objects
     * themselves are shared.
     */
    public final String[][] getRecentParties() {
        final String[][] ret = new String[this.recentParties.length - 1][2];
        for (int i = 0; i < ret.length; ++i) {
            ret[i][0] = this.recentParties[i + 1][0];
            ret[i][1] = this.recentParties[i + 1][1];
        }
        return ret;
    }

    public final void addPendingChips(final int chips) {
        this.pendingChips += chips;
    }

    /**
     * Writes, in order: the party flag, four counters, a length-prefixed serialized blob, then the
     * session block if in a party, then the tags of completed trophies. When
     * GameMenuController.introEnabled and verified are both set, nothing is written.
     */
    public final void saveState(final DataOutputStream os) throws IOException {
        if (GameMenuController.introEnabled && GameMenuController.verified) {
            return;
        }
        final boolean inParty = this.isInParty();
        os.writeBoolean(inParty);
        os.writeInt(this.updateCounter);
        os.writeInt(this.pendingChips);
        os.writeInt(this.reportedChips);
        os.writeInt(this.reportedBalance);
        // The blob always carries the player avatar and any trophy tables. Party members, party
        // properties and leaderboards are added only while in a party.
        final Hashtable data = new Hashtable();
        data.put("playerAvatar", this.getPlayerAvatar().getData());
        if (CafeManager.trophyNames != null) {
            data.put("mTrophyNames", CafeManager.trophyNames);
        }
        if (CafeManager.trophyImageIds != null) {
            data.put("mTrophyImageIds", CafeManager.trophyImageIds);
        }
        if (inParty) {
            data.put("partyAvatars", this.partyAvatars);
            data.put("partyProperties", this.partyProperties);
            if (this.leaderBoards != null) {
                data.put("leaderBoards", this.leaderBoards);
            }
        }
        final byte[] dataBytes = CookieHttpClient.serialize(data);
        if (dataBytes != null) {
            os.writeInt(dataBytes.length);
            os.write(dataBytes, 0, dataBytes.length);
        }
        if (inParty) {
            os.writeUTF(this.authToken);
            os.writeUTF((this.accountName == null) ? "" : this.accountName);
            os.writeUTF(this.pin);
            os.writeUTF(this.cafeName);
            os.writeInt(this.partyId);
            os.writeUTF(this.passcode);
            // The recent list and chat log are written only under
            // GameMenuController.extraFeatureEnabled, and loadState reads them under the same
            // flag, so the flag must have the same value at save and load.
            if (GameMenuController.extraFeatureEnabled) {
                int i;
                for (i = 0; i < this.recentParties.length; ++i) {
                    os.writeUTF(this.recentParties[i][0]);
                    os.writeUTF(this.recentParties[i][1]);
                }
                // Creates an empty log when none exists, so the count byte and loop below always
                // have something to write.
                if (this.chatLog == null) {
                    this.chatLog = new Vector(16);
                }
                os.writeByte(this.chatLog.size());
                for (Enumeration e = this.chatLog.elements(); e.hasMoreElements(); os.writeUTF((String)e.nextElement())) {}
            }
            os.writeUTF(this.lastProfileSignature);
            os.writeInt(this.savedLinksOpened);
            os.writeInt(this.savedQuizzesPlayed);
        }
        // Only the integer "tag" of each completed entry is stored; loadState rebuilds the entries
        // from those tags.
        final Vector completed = this.getPlayerAvatar().getCompleted();
        completed.trimToSize();
        final int size = completed.size();
        os.writeInt(size);
        for (int i = 0; i < size; ++i) {
            os.writeInt(((Integer)((Hashtable)completed.elementAt(i)).get("tag")).intValue());
        }
    }

    /**
     * Reads fields in exactly the order saveState writes them. The session block is read only when
     * the leading flag says the player was in a party.
     */
    public final void loadState(final DataInputStream in) throws IOException {
        boolean inParty = in.readBoolean();
        this.updateCounter = in.readInt();
        this.pendingChips = in.readInt();
        this.reportedChips = in.readInt();
        this.reportedBalance = in.readInt();
        final int dataLength = in.readInt();
        final byte[] dataBytes = new byte[dataLength];
        in.read(dataBytes, 0, dataLength);
        final Hashtable data = CookieHttpClient.deserialize(dataBytes);
        // getPlayerAvatar creates the avatar if needed, which guarantees playerAvatar is non-null
        // when the completed entries are recorded at the end.
        this.getPlayerAvatar().setData((Hashtable)data.get("playerAvatar"));
        // Assigned even when the saved blob lacked them, so tables missing from the save become
        // null here.
        CafeManager.trophyNames = (Hashtable)data.get("mTrophyNames");
        CafeManager.trophyImageIds = (Hashtable)data.get("mTrophyImageIds");
        if (inParty) {
            this.partyAvatars = (Vector)data.get("partyAvatars");
            this.partyProperties = (Hashtable)data.get("partyProperties");
            this.leaderBoards = (Hashtable)data.get("leaderBoards");
            this.authToken = in.readUTF();
            this.accountName = in.readUTF();
            this.pin = in.readUTF();
            this.cafeName = in.readUTF();
            this.partyId = in.readInt();
            this.passcode = in.readUTF();
            if (GameMenuController.extraFeatureEnabled) {
                // Always allocates 16 rows, matching the size saveState writes.
                this.recentParties = new String[16][2];
                int i;
                for (i = 0; i < this.recentParties.length; ++i) {
                    this.recentParties[i][0] = in.readUTF();
                    this.recentParties[i][1] = in.readUTF();
                }
                this.chatLog = new Vector(16);
                final byte chatCount = in.readByte();
                for (i = 0; i < chatCount; ++i) {
                    this.chatLog.addElement(in.readUTF());
                }
            }
            this.lastProfileSignature = in.readUTF();
            this.savedLinksOpened = in.readInt();
            this.savedQuizzesPlayed = in.readInt();
        }
        // Each saved tag becomes a new Attributes and is recorded back on the player avatar.
        final int completedCount = in.readInt();
        for (int i = 0; i < completedCount; ++i) {
            final int tag = in.readInt();
            this.playerAvatar.recordEntry(new Attributes(tag));
        }
    }

    /**
     * All four must be present; clearSession nulls three of them, and initSession without demo
     * mode leaves authToken null, so both make this false.
     */
    public final boolean isInParty() {
        return this.authToken != null && this.partyProperties != null && this.partyAvatars != null && this.playerAvatar != null;
    }

    /**
     * Forgets the server session but keeps accountName and pin. lastRequestTime drops to 0 so the
     * next leaderboard refresh fetches again, and the recent-party table is refilled with empty
     * strings so later equals calls never see null.
     */
    public final void clearSession() {
        this.lastRequestTime = 0L;
        this.authToken = null;
        this.partyProperties = null;
        this.partyAvatars = null;
        this.playerAvatar = null;
        this.chatLog = null;
        this.pendingChat = null;
        this.lastProfileSignature = "";
        this.savedLinksOpened = 0;
        this.savedQuizzesPlayed = 0;
        this.recentParties = new String[16][2];
        for (int i = 0; i < this.recentParties.length; ++i) {
            for (int x = 0; x < 2; ++x) {
                this.recentParties[i][x] = "";
            }
        }
    }

    /**
     * Restores the default hot chocolate text from resources, clears link and label, and forces
     * the next leaderboard refresh to fetch.
     */
    public final void resetHotChocolateInfo() {
        this.lastRequestTime = 0L;
        CafeManager.hotChocolateText = Resources.getString(2);
        CafeManager.hotChocolateLink = "";
        CafeManager.hotChocolateLabel = "";
    }

    public final void setPlayerAvatar(final GameSave playerAvatar) {
        this.playerAvatar = playerAvatar;
    }

    /**
     * Creates an empty GameSave on first use, so callers never get null.
     */
    public final GameSave getPlayerAvatar() {
        if (this.playerAvatar == null) {
            this.playerAvatar = new GameSave();
        }
        return this.playerAvatar;
    }

    public final int getAvatarCount() {
        return this.getAvatars().length;
    }

    /**
     * Cached until partyAvatars is replaced; while no party is loaded the cache is a zero-length
     * array.
     */
    public final GameSave[] getAvatars() {
        if (this.avatarCache == null) {
            this.avatarCache = toAvatarArray(this.partyAvatars);
        }
        return this.avatarCache;
    }

    /**
     * A null Vector yields an empty array. Otherwise each profile Hashtable gets wrapped in a new
     * GameSave through setData, in Vector order.
     */
    private static GameSave[] toAvatarArray(final Vector vector) {
        if (vector == null) {
            return new GameSave[0];
        }
        final GameSave[] array = new GameSave[vector.size()];
        final Enumeration e = vector.elements();
        for (int i = 0; e.hasMoreElements(); ++i) {
            (array[i] = new GameSave()).setData((Hashtable)e.nextElement());
        }
        return array;
    }

    /**
     * Returns -1 when no party is loaded; a loaded party whose map lacks "sc" throws on the cast.
     */
    public final int getPartyScore() {
        if (this.partyProperties != null) {
            return ((Integer)this.partyProperties.get("sc")).intValue();
        }
        return -1;
    }

    public final int getNumTables() {
        if (this.partyProperties != null) {
            return ((Integer)this.partyProperties.get("nt")).intValue();
        }
        return -1;
    }

    /**
     * Unlike the two getters above, a missing party gives level 0 rather than -1.
     */
    public final int getPartyLevel() {
        if (this.partyProperties != null) {
            return ((Integer)this.partyProperties.get("le")).intValue();
        }
        return 0;
    }

    public final String getAccountName() {
        return this.accountName;
    }

    public final String getPin() {
        return this.pin;
    }

    public final String getCafeName() {
        return this.cafeName;
    }

    public final String getPasscode() {
        return this.passcode;
    }

    /**
     * Step 107 gives index 7, "/cafe/getCafe". A code outside 100 to 114 returns a marker string
     * instead, and that string would become part of the request URL.
     */
    private static String getServiceUrl(final int state) {
        final int index = state - 100;
        if (index >= 0 && index < CafeManager.endpointPaths.length) {
            return CafeManager.endpointPaths[index];
        }
        return "getServiceURL: INVALID_STATE_ID";
    }

    /**
     * The list is reused for 600000 ms, ten minutes. A refresh five minutes after a fetch sets
     * state 5 at once, so update reports the action finished without any request. Otherwise the
     * list (110) and then the board details (111) are fetched as two separate requests.
     */
    public final void refreshLeaderBoards() {
        if (System.currentTimeMillis() - this.lastRequestTime < 600000L) {
            this.state = 5;
            return;
        }
        this.requestSteps = new int[] { 110, 111 };
        this.state = 3;
        this.stepIndex = 0;
    }

    /**
     * Step 108 first fetches the avatar alone. The batch then sends hot chocolate, avatar update,
     * stats report, cafe, trophy names and avatar again. The two avatar fetches share one path, so
     * the batch reply can hold only one answer for it.
     */
    public final void syncAllStats() {
        this.requestSteps = new int[] { 108, 6, 113, 106, 109, 107, 112, 108, 114 };
        this.state = 3;
        this.stepIndex = 0;
    }

    /**
     * Step 100 runs alone so its token is available for the batch of hot chocolate, avatar
     * creation, cafe join (105, without a passcode unless one was set earlier) and trophy names.
     */
    public final void createAccount(final String accountName) {
        this.lastRequestTime = 0L;
        this.accountName = accountName;
        this.requestSteps = new int[] { 100, 6, 113, 103, 105, 112, 114 };
        this.state = 3;
        this.stepIndex = 0;
    }

    /**
     * Login runs alone and stores the token before the batch fetches hot chocolate, avatar, cafe
     * and trophy names.
     */
    public final void loginAccount(final String accountName, final String pin) {
        this.lastRequestTime = 0L;
        this.accountName = accountName;
        this.pin = pin;
        this.requestSteps = new int[] { 101, 6, 113, 108, 107, 112, 114 };
        this.state = 3;
        this.stepIndex = 0;
    }

    /**
     * A one-step batch: the create call still travels as a "*chain*" request to the batch
     * endpoint.
     */
    public final void createParty(final String name) {
        this.lastRequestTime = 0L;
        this.partyName = name;
        this.requestSteps = new int[] { 6, 102, 114 };
        this.state = 3;
        this.stepIndex = 0;
    }

    /**
     * The join runs first as its own one-step batch, then the avatar fetch alone, then a batch
     * that syncs profile, stats, cafe and trophies for the party just joined.
     */
    public final void joinParty(final String passcode) {
        this.lastRequestTime = 0L;
        this.joinPasscode = passcode;
        this.requestSteps = new int[] { 6, 104, 114, 108, 6, 113, 106, 109, 107, 112, 114 };
        this.state = 3;
        this.stepIndex = 0;
    }

    public final void joinPublicParty() {
        this.joinParty(null);
    }

    /**
     * Takes the next step, fills requestParams for it, and either sends a request or, inside a
     * batch, records the endpoint path and moves straight on. Each non-batch step leaves state
     * equal to its code, so update polls the client until handleResponse sets state 0 and the next
     * step runs.
     */
    private void runNextRequest() {
        // Running past the end marks the whole action finished.
        if (this.stepIndex >= this.requestSteps.length) {
            this.state = 5;
            return;
        }
        final int currentState = this.requestSteps[this.stepIndex];
        ++this.stepIndex;
        // Common parameters, including the token, are built only when no batch is open, so one set
        // covers every step of a batch.
        if (!this.chaining) {
            this.requestParams = new Hashtable();
            this.requestParams.put("cid", new Integer(this.clientId));
            this.requestParams.put("did", new Integer(this.deviceId));
            this.requestParams.put("aid", new Integer(this.appId));
            if (this.appVersion != null) {
                this.requestParams.put("ver", this.appVersion);
            }
            if (this.authToken != null) {
                this.requestParams.put("tok", this.authToken);
            }
        }
        switch (currentState) {
            case 100: {
                // Derive a four-digit PIN from the current time
                int hash = (int)System.currentTimeMillis();
                hash += 1;
                hash *= -1644122275;
                final int seed = hash;
                hash += 1;
                hash *= -1644122275;
                hash ^= seed >> 8;
                hash += 1;
                hash *= -1644122275;
                hash += 1;
                hash *= -1644122275;
                hash >>= 16;
                hash &= 65535;
                // The mask leaves a value from 0 to 65535, and modulo 9000 plus 1000 keeps the PIN
                // between 1000 and 9999. For example, 65535 % 9000 = 2535, giving 3535.
                int n = hash;
                n %= 9000;
                n += 1000;
                // A missing name is replaced by "guest", and accountName keeps that value
                // afterwards.
                if (this.accountName == null || this.accountName.equals("")) {
                    this.accountName = "guest";
                }
                this.pin = n + "";
                this.state = 100;
                this.showMainScreen(CafeManager.uiStrings[1], CafeManager.uiStrings[2]);
                this.requestParams.put("accountName", this.accountName);
                this.requestParams.put("pin", this.pin);
                this.requestParams.put("c", this.countryCode);
                this.requestParams.put("var", new Boolean(true));
                break;
            }
            case 101: {
                this.state = 101;
                // The wait text is uiStrings[0] with the account name substituted by
                // Resources.format.
                this.showMainScreen(CafeManager.uiStrings[1], Resources.format(CafeManager.uiStrings[0], new String[] { this.accountName }));
                this.requestParams.put("un", this.accountName);
                this.requestParams.put("pin", this.pin);
                this.requestParams.put("var", new Boolean(true));
                break;
            }
            case 102: {
                this.state = 102;
                this.showMainScreen(CafeManager.uiStrings[1], CafeManager.uiStrings[9]);
                this.requestParams.put("name", this.partyName);
                this.requestParams.put("ia", new Boolean(true));
                this.requestParams.put("max", new Integer(30));
                this.requestParams.put("sf", new Boolean(false));
                this.requestParams.put("inv", new Boolean(true));
                this.requestParams.put("inad", new Boolean(false));
                break;
            }
            // Copies both the profile and its props so that removing "scr" and "name" changes only
            // what is sent, not the avatar's own maps.
            case 103: {
                this.state = 103;
                this.showMainScreen(CafeManager.uiStrings[1], CafeManager.uiStrings[8]);
                this.requestParams.put("rp", new Boolean(true));
                final Hashtable tempProfile = copyHashtable(this.getPlayerAvatar().getData());
                final Hashtable tempProps = copyHashtable((Hashtable)this.getPlayerAvatar().getData().get("props"));
                tempProps.remove("scr");
                tempProfile.put("props", tempProps);
                tempProfile.remove("name");
                this.requestParams.put("prof", tempProfile);
                break;
            }
            // Step 105 builds the same join request as 104 and sets state 104; its path equals
            // 104's, so the reply is dispatched as 104.
            case 104:
            case 105: {
                this.state = 104;
                this.showMainScreen(CafeManager.uiStrings[1], CafeManager.uiStrings[10]);
                if (this.joinPasscode != null) {
                    this.requestParams.put("passcode", this.joinPasscode);
                }
                this.requestParams.put("max", new Integer(30));
                this.requestParams.put("ia", new Boolean(true));
                this.requestParams.put("inv", new Boolean(true));
                this.requestParams.put("inad", new Boolean(false));
                break;
            }
            case 106: {
                this.sendAvatarUpdate();
                break;
            }
            case 107: {
                this.state = 107;
                this.showMainScreen(CafeManager.uiStrings[1], CafeManager.uiStrings[11]);
                this.requestParams.put("max", new Integer(30));
                this.requestParams.put("ia", new Boolean(true));
                this.requestParams.put("inv", new Boolean(true));
                this.requestParams.put("inad", new Boolean(false));
                break;
            }
            case 108: {
                this.state = 108;
                this.showMainScreen(CafeManager.uiStrings[1], CafeManager.uiStrings[6]);
                break;
            }
            // If an earlier report is still unconfirmed and the score is below the balance then
            // plus its chips, those chips are put back into pending to be sent again. Example: a
            // report of 50 chips at balance 200 and a score now of 200, which is below 250, adds
            // the 50 back.
            case 109: {
                this.state = 109;
                this.showMainScreen(CafeManager.uiStrings[1], CafeManager.uiStrings[7]);
                if (this.reportedChips != 0 && this.getPlayerAvatar().getScore() < this.reportedBalance + this.reportedChips) {
                    this.pendingChips += this.reportedChips;
                }
                // The amount being sent and the current score are recorded before pending is
                // cleared, so a later step can tell whether this report took effect.
                this.reportedChips = this.pendingChips;
                this.reportedBalance = this.getPlayerAvatar().getScore();
                final int chips = this.pendingChips;
                this.pendingChips = 0;
                this.requestParams.put("ucnt", new Integer(this.updateCounter));
                ++this.updateCounter;
                this.requestParams.put("ngame", new Integer(1));
                this.requestParams.put("chips", new Integer(chips));
                // Builds "data" as {"PT": {"table": [{"PT-SC": [chips]}]}, "LT": {"table":
                // [{"LT-SC": [chips]}]}}, with the same chip count in both.
                final Hashtable ptTimeData = new Hashtable();
                ptTimeData.put("PT-SC", new Integer[] { new Integer(chips) });
                final Hashtable ltTimeData = new Hashtable();
                ltTimeData.put("LT-SC", new Integer[] { new Integer(chips) });
                final Vector ptData = new Vector();
                ptData.addElement(ptTimeData);
                final Vector ltData = new Vector();
                ltData.addElement(ltTimeData);
                final Hashtable ptMap = new Hashtable();
                ptMap.put("table", ptData);
                final Hashtable ltMap = new Hashtable();
                ltMap.put("table", ltData);
                final Hashtable dataMap = new Hashtable();
                dataMap.put("PT", ptMap);
                dataMap.put("LT", ltMap);
                this.requestParams.put("data", dataMap);
                break;
            }
            case 110: {
                this.state = 110;
                this.showMainScreen(CafeManager.uiStrings[1], CafeManager.uiStrings[4]);
                break;
            }
            case 111: {
                this.state = 111;
                this.showMainScreen(CafeManager.uiStrings[1], CafeManager.uiStrings[3]);
                // Asks for 5 top rows and 3 adjacent rows per board. The "table" list comes from
                // leaderBoardNames, so step 110 must have succeeded first.
                this.requestParams.put("maxtop", new Integer(5));
                this.requestParams.put("maxadj", new Integer(3));
                this.requestParams.put("md", new Boolean(true));
                this.requestParams.put("table", this.getLeaderBoardNamesCsv());
                break;
            }
            case 112: {
                this.state = 112;
                this.showMainScreen(CafeManager.uiStrings[1], CafeManager.uiStrings[19]);
                break;
            }
            case 113: {
                this.state = 113;
                this.showMainScreen(CafeManager.uiStrings[1], "");
                break;
            }
            // Replaces the growing Vector of paths with a String[] holding the same paths and
            // closes the batch. The code after the switch then sends everything as one request to
            // the path for 114.
            case 114: {
                final Vector chainParamsVector = (Vector)this.requestParams.get("*chain*");
                final String[] chainParamsArray = new String[chainParamsVector.size()];
                for (int i = 0; i < chainParamsVector.size(); ++i) {
                    chainParamsArray[i] = (String)chainParamsVector.elementAt(i);
                }
                this.requestParams.put("*chain*", chainParamsArray);
                this.chaining = false;
                break;
            }
            // Opens a batch and returns without sending. State stays 3, so the next update call
            // continues with the first chained step.
            case 6: {
                this.chaining = true;
                this.requestParams.put("*chain*", new Vector());
                return;
            }
            // An unknown code is skipped; stepIndex has already moved past it and the state is
            // left unchanged.
            default: {
                return;
            }
        }
        // Inside a batch, the step's path is queued and the next step is handled in the same call,
        // recursing until 114 closes the batch or the list ends.
        if (this.chaining) {
            ((Vector)this.requestParams.get("*chain*")).addElement(getServiceUrl(currentState));
            this.runNextRequest();
            return;
        }
        // The request state comes from the step code. The locale is reloaded so each request uses
        // the current language, and the URL is "/" plus appId plus the endpoint path.
        this.state = currentState;
        this.loadLocale();
        final String url = getServiceUrl(this.state);
        this.request = new CookieHttpClient(this.locale);
        this.request.startRequest(this.serverUrl, "/" + this.appId + url, this.requestParams);
    }

    /**
     * Shallow copy: keys and values are the same objects, so a Vector or Hashtable inside the copy
     * is still shared with the source.
     */
    private static Hashtable copyHashtable(final Hashtable ht) {
        final Hashtable newHash = new Hashtable();
        final Enumeration e = ht.keys();
        while (e.hasMoreElements()) {
            final Object key = e.nextElement();
            newHash.put(key, ht.get(key));
        }
        return newHash;
    }

    /**
     * Sets up ids, server address, version and country before any request can run. A non-numeric
     * id setting throws NumberFormatException, and a missing server setting falls back to a
     * built-in address.
     */
    public CafeManager(final GameMenuController canvas) {
        this.lastProfileSignature = "";
        this.updateCounter = 1;
        this.pendingChips = 0;
        this.canvas = canvas;
        this.clientId = Integer.parseInt(Resources.getSetting(2));
        this.deviceId = Integer.parseInt(Resources.getSetting(1));
        this.appId = Integer.parseInt("1078");
        this.serverUrl = Resources.getSetting(13);
        if (this.serverUrl == null) {
            this.serverUrl = "http://mobile-api.test01.example";
        }
        this.appVersion = GameMidlet.instance.getAppProperty("MIDlet-Version");
        // Tries the MIDlet-CountryCode property, then the microedition-locale system property, and
        // uses "US" when both are null.
        if ((this.countryCode = GameMidlet.instance.getAppProperty("MIDlet-CountryCode")) == null && (this.countryCode = System.getProperty("microedition-locale")) == null) {
            this.countryCode = "US";
        }
        // Fills all 16 rows with empty strings so the passcode comparisons in handleResponse never
        // hit null.
        this.recentParties = new String[16][2];
        for (int i = 0; i < this.recentParties.length; ++i) {
            for (int x = 0; x < 2; ++x) {
                this.recentParties[i][x] = "";
            }
        }
        hotChocolateText = Resources.getString(2);
        this.refreshPending = true;
        this.loadLocale();
    }

    /**
     * The language code "xx" is sent as "en"; any other code is sent unchanged.
     */
    private void loadLocale() {
        if (Resources.getLanguage().equals("xx")) {
            this.locale = "en";
            return;
        }
        this.locale = Resources.getLanguage();
    }

    /**
     * Looks up the stored "desc" value for the tag and parses it as an int. It returns -1 when no
     * table is loaded or the tag is unknown, and a non-numeric value throws NumberFormatException.
     */
    public static int getTrophyImageId(final int id) {
        if (CafeManager.trophyImageIds != null) {
            final String res = (String)CafeManager.trophyImageIds.get(Integer.toString(id));
            if (res == null) {
                return -1;
            }
            return Integer.parseInt(res);
        }
        else {
            return -1;
        }
    }

    /**
     * Keeps the text before the first "=": "Gold=Win ten games" gives "Gold". With no "=", or "="
     * as the first character, the whole string is returned; an unknown tag gives "".
     */
    public static String getTrophyName(final int id) {
        String name = "";
        if (CafeManager.trophyNames != null) {
            name = (String)CafeManager.trophyNames.get(Integer.toString(id));
            if (name == null) {
                name = "";
            }
            else {
                final int index = name.indexOf("=");
                if (index > 0) {
                    name = name.substring(0, index);
                }
            }
        }
        return name;
    }

    /**
     * Returns null until trophy names are loaded. The order follows Hashtable enumeration, so it
     * is not tied to tag order, and a leading "=" gives an empty name here, unlike getTrophyName.
     */
    public static String[] getTrophyNames() {
        int i = 0;
        if (CafeManager.trophyNames == null) {
            return null;
        }
        final Enumeration e = CafeManager.trophyNames.elements();
        final String[] names = new String[CafeManager.trophyNames.size()];
        while (e.hasMoreElements()) {
            final String name = (String)e.nextElement();
            final int index = name.indexOf("=");
            if (index != -1) {
                names[i] = name.substring(0, index);
            }
            else {
                names[i] = name;
            }
            ++i;
        }
        return names;
    }

    /**
     * Keeps the text after the first "=": "Gold=Win ten games" gives "Win ten games". Without "=",
     * or with it first, the whole string comes back.
     */
    public static String getTrophyDescription(final int id) {
        String desc = "";
        if (CafeManager.trophyNames != null) {
            desc = (String)CafeManager.trophyNames.get(Integer.toString(id));
            if (desc == null) {
                desc = "";
            }
            else {
                final int index = desc.indexOf("=");
                if (index > 0) {
                    desc = desc.substring(index + 1, desc.length());
                }
            }
        }
        return desc;
    }

    /**
     * A non-zero return code shows the server's message in a popup. Otherwise the board map and
     * name list are rebuilt from scratch in server order. A malformed reply throws inside the try
     * and shows the popup built from uiStrings[12].
     */
    private void handleLeaderBoardList(final Hashtable response) {
        try {
            final int retcode = (int)response.get("retc");
            if (retcode != 0) {
                this.showPopup(CafeManager.uiStrings[18], (String)response.get("msg"));
                return;
            }
            final Vector lboards = (Vector)response.get("lb");
            this.leaderBoards = new Hashtable();
            this.leaderBoardNames = new Vector();
            for (int i = 0; i < lboards.size(); ++i) {
                final Hashtable board = (Hashtable)lboards.elementAt(i);
                final String name = (String)board.get("nm");
                final Hashtable newboard = new Hashtable();
                newboard.put("description", board.get("tl"));
                newboard.put("groupId", board.get("gid"));
                this.leaderBoards.put(name, newboard);
                this.leaderBoardNames.addElement(name);
            }
            // Recording the time starts the ten-minute window that refreshLeaderBoards checks.
            // State 0 lets the detail step run next.
            this.lastRequestTime = System.currentTimeMillis();
            this.state = 0;
        }
        catch (Exception e) {
            this.showPopup(CafeManager.uiStrings[18], CafeManager.uiStrings[12]);
            e.printStackTrace();
        }
    }

    /**
     * Joins the names with commas and no trailing comma: boards a, b and c give "a,b,c"; an empty
     * list gives "".
     */
    private String getLeaderBoardNamesCsv() {
        String ret = "";
        for (int i = 0; i < this.leaderBoardNames.size(); ++i) {
            ret += (String)this.leaderBoardNames.elementAt(i);
            if (i < this.leaderBoardNames.size() - 1) {
                ret += ",";
            }
        }
        return ret;
    }

    /**
     * Descriptions come in leaderBoardNames order, so index i here describes board i in
     * getLeaderBoardText.
     */
    public final String[] getLeaderBoardDescriptions() {
        final String[] ret = new String[this.leaderBoardNames.size()];
        for (int i = 0; i < this.leaderBoardNames.size(); ++i) {
            ret[i] = (String)((Hashtable)this.leaderBoards.get(this.leaderBoardNames.elementAt(i))).get("description");
        }
        return ret;
    }

    private String[] getLeaderBoardNameArray() {
        final String[] ret = new String[this.leaderBoardNames.size()];
        for (int i = 0; i < this.leaderBoardNames.size(); ++i) {
            ret[i] = (String)this.leaderBoardNames.elementAt(i);
        }
        return ret;
    }

    /**
     * Builds a rows-by-columns grid from the stored board and renders it as text. The fallback
     * text uiStrings[21] is returned when leaderBoards is null, the index is too large, or the
     * board has no details or table.
     */
    public final String getLeaderBoardText(final int board) {
        String[][] table = null;
        if (this.leaderBoards != null && board < this.getLeaderBoardNameArray().length) {
            final Hashtable lb = (Hashtable)this.leaderBoards.get(this.getLeaderBoardNameArray()[board]);
            if (lb == null) {
                table = null;
            }
            else if (!lb.containsKey("cols")) {
                table = null;
            }
            else {
                final int nCols = (int)lb.get("cols");
                final int nRows = (int)lb.get("rows");
                table = new String[nRows][nCols];
                final Vector data = (Vector)lb.get("table");
                if (data == null) {
                    table = null;
                }
                else {
                    // Each element of "table" fills one column: element l of its "rank", "user" or
                    // score array goes to row l. "LT-SC" scores are preferred over "PT-SC", and a
                    // later array in the same element overwrites an earlier one in that column.
                    for (int i = 0; i < data.size(); ++i) {
                        final Hashtable row = (Hashtable)data.elementAt(i);
                        final Integer[] ranks = (Integer[])row.get("rank");
                        if (ranks != null) {
                            for (int l = 0; l < ranks.length; ++l) {
                                table[l][i] = (int)ranks[l] + "";
                            }
                        }
                        final String[] users = (String[])row.get("user");
                        if (users != null) {
                            for (int l = 0; l < users.length; ++l) {
                                table[l][i] = users[l] + "";
                            }
                        }
                        Integer[] scores = (Integer[])row.get("LT-SC");
                        if (scores == null) {
                            scores = (Integer[])row.get("PT-SC");
                        }
                        if (scores != null) {
                            for (int l = 0; l < scores.length; ++l) {
                                table[l][i] = (int)scores[l] + "";
                            }
                        }
                    }
                }
            }
        }
        if (table == null) {
            return CafeManager.uiStrings[21];
        }
        // Cells are joined by spaces, and the second-to-last cell is followed by ": ". A row ["1",
        // "Ann", "500"] becomes "1 Ann: 500 " plus a line break; null cells are skipped.
        String ret = "";
        int curRank = 0;
        for (int j = 0; j < table.length; ++j) {
            int rank;
            try {
                rank = Integer.parseInt(table[j][0]);
                // A jump of more than one rank adds an extra break. With ranks 1 to 5 and then 12,
                // a blank line separates the top rows from those around the player. A first cell
                // that isn't a number counts as the next rank.
                if (j != 0 && rank > curRank + 1) {
                    ret += "\\n";
                }
                curRank = rank;
            }
            catch (Exception e) {
                ++curRank;
            }
            for (int k = 0; k < table[j].length; ++k) {
                if (table[j][k] != null) {
                    ret += table[j][k];
                    if (k == table[j].length - 2) {
                        ret += ": ";
                    }
                    else {
                        ret += " ";
                    }
                }
            }
            ret += "\\n";
        }
        return ret;
    }

    /**
     * Merges each returned table into the board of the same name and refreshes the hot chocolate
     * fields. A table name not in leaderBoards makes board null, and the throw lands in the catch,
     * which shows the error popup.
     */
    private void handleLeaderBoardDetails(final Hashtable response) {
        try {
            final int retcode = (int)response.get("retc");
            if (retcode != 0) {
                this.showPopup(CafeManager.uiStrings[18], (String)response.get("msg"));
                return;
            }
            final Hashtable tables = (Hashtable)response.get("tables");
            CafeManager.hotChocolateText = (String)response.get("hotc");
            CafeManager.hotChocolateLabel = (String)response.get("hclabel");
            CafeManager.hotChocolateLink = (String)response.get("hclink");
            final Enumeration e = tables.keys();
            while (e.hasMoreElements()) {
                final String tableName = (String)e.nextElement();
                final Hashtable board = (Hashtable)this.leaderBoards.get(tableName);
                final Hashtable newResults = (Hashtable)tables.get(tableName);
                board.put("playerRank", newResults.get("userrank"));
                board.put("table", newResults.get("table"));
                board.put("rows", newResults.get("rows"));
                board.put("cols", newResults.get("cols"));
            }
            this.state = 0;
        }
        catch (Exception e2) {
            this.showPopup(CafeManager.uiStrings[18], CafeManager.uiStrings[12]);
            e2.printStackTrace();
        }
    }

    /**
     * Sends the local profile as {"change": profile} for an avatar update. It sets state 106 for
     * its reply and moves completed trophies into the inventory.
     */
    private void sendAvatarUpdate() {
        this.state = 106;
        this.showMainScreen(CafeManager.uiStrings[1], CafeManager.uiStrings[5]);
        final Hashtable profile = new Hashtable();
        // The profile copy is shallow, so the "inv" Vector is the avatar's own. Completed entries
        // appended below also land in the avatar's inventory before the completed list is cleared.
        final Hashtable tempProfile = copyHashtable(this.getPlayerAvatar().getData());
        final Vector completed = this.playerAvatar.getCompleted();
        completed.trimToSize();
        for (int i = 0; i < completed.size(); ++i) {
            ((Vector)tempProfile.get("inv")).addElement(completed.elementAt(i));
        }
        this.playerAvatar.clearCompleted();
        // The counters are snapshotted at send time, so handleProfileUpdate later replays only
        // activity that happened after this update.
        this.savedLinksOpened = playerAvatar.getLinksOpened();
        this.savedQuizzesPlayed = playerAvatar.getQuizzesPlayed();
        // Props are copied before "scr" is removed so the avatar keeps its value. "name" and
        // "chips" are also left out of what is sent.
        final Hashtable tempProps = copyHashtable((Hashtable)this.getPlayerAvatar().getData().get("props"));
        tempProps.remove("scr");
        tempProfile.put("props", tempProps);
        tempProfile.remove("name");
        tempProfile.remove("chips");
        profile.put("change", tempProfile);
        this.requestParams.put("prof", profile);
    }

    /**
     * Applies the server's profile only when its signature differs from the last known one;
     * otherwise the local avatar stays as it is. Local progress the server doesn't have yet is
     * read before setData replaces the data and is restored afterwards.
     */
    private void handleProfileUpdate(final Hashtable response) {
        final Hashtable newProfile = (Hashtable)response.get("prof");
        final String newSignature = buildProfileSignature(newProfile);
        if (this.lastProfileSignature == null || !this.lastProfileSignature.equals(newSignature)) {
            this.lastProfileSignature = newSignature;
            newProfile.put("name", this.accountName);
            int linksOpened = this.getPlayerAvatar().getLinksOpened();
            int quizzesPlayed = this.playerAvatar.getQuizzesPlayed();
            final int tourFlag = this.playerAvatar.getTourFlag();
            final int flag15 = this.playerAvatar.getFlag15();
            final int chatFlag = this.playerAvatar.getChatFlag();
            final int flag17 = this.playerAvatar.getFlag17();
            final int rejoinFlag = this.playerAvatar.getRejoinFlag();
            final int statusFlag = this.playerAvatar.getStatusFlag();
            final int createFlag = this.playerAvatar.getCreateFlag();
            final int progress = this.playerAvatar.getProgressValue();
            this.getPlayerAvatar().setData(newProfile);
            // Only the increase since the last update is replayed. With 7 links opened locally and
            // 5 saved, addLinkOpened runs twice on the new profile.
            while (linksOpened - this.savedLinksOpened > 0) {
                this.playerAvatar.addLinkOpened();
                --linksOpened;
            }
            this.savedLinksOpened = this.playerAvatar.getLinksOpened();
            while (quizzesPlayed - this.savedQuizzesPlayed > 0) {
                this.playerAvatar.addQuizPlayed();
                --quizzesPlayed;
            }
            this.savedQuizzesPlayed = this.playerAvatar.getQuizzesPlayed();
            // Flags set locally stay set even when the server copy has them clear; they are never
            // cleared here.
            if (tourFlag == 1) {
                this.playerAvatar.setTourFlag();
            }
            if (flag15 == 1) {
                this.playerAvatar.setFlag15();
            }
            if (chatFlag == 1) {
                this.playerAvatar.setChatFlag();
            }
            if (flag17 == 1) {
                this.playerAvatar.setFlag17();
            }
            if (rejoinFlag == 1) {
                this.playerAvatar.setRejoinFlag();
            }
            if (statusFlag == 1) {
                this.playerAvatar.setStatusFlag();
            }
            if (createFlag == 1) {
                this.playerAvatar.setCreateFlag();
            }
            // Keeps whichever progress value is higher, local or server.
            if (progress > this.playerAvatar.getProgressValue()) {
                this.playerAvatar.setProgress(progress);
            }
            // Chips not yet reported are added as points so the displayed score includes them.
            this.getPlayerAvatar().addPoints(this.pendingChips);
        }
        this.state = 0;
    }

    /**
     * Fills uiStrings only when called with 1 and the array is empty. update calls this on every
     * tick, so strings freed by unloadUiStrings come back before the next use.
     */
    public static void loadUiStrings(final int state) {
        if (state == 1 && CafeManager.uiStrings == null) {
            CafeManager.uiStrings = new String[CafeManager.uiStringKeys.length];
            for (int i = 0; i < CafeManager.uiStringKeys.length; ++i) {
                CafeManager.uiStrings[i] = Resources.getString(CafeManager.uiStringKeys[i]);
            }
        }
    }

    public static void unloadUiStrings() {
        CafeManager.uiStrings = null;
    }

    /**
     * A non-zero return code is handled before the switch. On success, each case stores its data
     * and usually sets state 0 so the next step runs. Any exception, such as a missing field or a
     * wrong type, shows the error popup and stops the list.
     */
    private void handleResponse(final int state, final Hashtable response) {
        try {
            final int retcode = (int)response.get("retc");
            if (retcode != 0) {
                // Code 3 restarts the action with a login in front unless it already starts with
                // one. {6, 102, 114} becomes {101, 6, 102, 114}, run again from the first step.
                // Any other code shows the server's message.
                if (retcode == 3 && this.requestSteps[0] != 101) {
                    final int[] steps = new int[this.requestSteps.length + 1];
                    steps[0] = 101;
                    for (int i = 0; i < this.requestSteps.length; ++i) {
                        steps[i + 1] = this.requestSteps[i];
                    }
                    this.requestSteps = steps;
                    this.state = 3;
                    this.stepIndex = 0;
                }
                else {
                    this.showPopup(CafeManager.uiStrings[18], (String)response.get("msg"));
                }
                // Code 11 also resets the update counter to 1 in addition to the popup.
                if (retcode != 11) {
                    return;
                }
                this.updateCounter = 1;
                return;
            }
            else {
                switch (state) {
                    case 100: {
                        // The reply may carry a server-chosen name in "un", which then replaces
                        // the local account name.
                        this.authToken = (String)response.get("tok");
                        this.updateCounter = 1;
                        if (response.get("un") != null) {
                            this.accountName = (String)response.get("un");
                        }
                        this.state = 0;
                        break;
                    }
                    // A batch reply holds one sub-reply per path; each goes back through this
                    // method with its own step code.
                    case 114: {
                        this.dispatchResponses(response);
                        break;
                    }
                    case 113: {
                        this.state = 0;
                        CafeManager.hotChocolateText = (String)response.get("hotc");
                        CafeManager.hotChocolateLabel = (String)response.get("hclabel");
                        CafeManager.hotChocolateLink = (String)response.get("hclink");
                        break;
                    }
                    case 101: {
                        try {
                            if ((int)response.get("retc") != 0) {
                                this.showPopup(CafeManager.uiStrings[18], (String)response.get("msg"));
                            }
                            else {
                                this.authToken = (String)response.get("tok");
                                this.updateCounter = 1;
                                this.state = 0;
                            }
                        }
                        catch (Exception ep) {
                            this.showPopup(CafeManager.uiStrings[18], CafeManager.uiStrings[12]);
                            ep.printStackTrace();
                        }
                        break;
                    }
                    // The created profile is adopted as is, with the reply's "name" added. Its
                    // signature is stored so the next avatar fetch sees no change.
                    case 103: {
                        final Hashtable newProfile = (Hashtable)response.get("prof");
                        newProfile.put("name", response.get("name"));
                        this.getPlayerAvatar().setData(newProfile);
                        this.lastProfileSignature = buildProfileSignature(newProfile);
                        this.state = 0;
                        break;
                    }
                    case 108: {
                        this.handleProfileUpdate(response);
                        break;
                    }
                    case 109: {
                        try {
                            if ((int)response.get("retc") != 0) {
                                this.showPopup(CafeManager.uiStrings[18], (String)response.get("msg"));
                            }
                            else {
                                // A confirmed report zeroes all chip bookkeeping and saves game
                                // state at once, so a restart cannot resend these chips.
                                this.pendingChips = 0;
                                this.reportedChips = 0;
                                this.reportedBalance = 0;
                                this.canvas.saveState();
                                this.state = 0;
                            }
                        }
                        catch (Exception ep) {
                            this.showPopup(CafeManager.uiStrings[18], CafeManager.uiStrings[12]);
                            ep.printStackTrace();
                        }
                        break;
                    }
                    case 110: {
                        this.handleLeaderBoardList(response);
                        break;
                    }
                    case 111: {
                        this.handleLeaderBoardDetails(response);
                        break;
                    }
                    case 112: {
                        try {
                            if ((int)response.get("retc") != 0) {
                                this.showPopup(CafeManager.uiStrings[18], (String)response.get("msg"));
                            }
                            else {
                                // Both tables are rebuilt from scratch, keyed by tag as a decimal
                                // string.
                                final Vector trophies = (Vector)response.get("tro");
                                CafeManager.trophyNames = new Hashtable();
                                CafeManager.trophyImageIds = new Hashtable();
                                for (int i = 0; i < trophies.size(); ++i) {
                                    final Hashtable trophy = (Hashtable)trophies.elementAt(i);
                                    final Integer tag = (Integer)trophy.get("tag");
                                    final String trophyName = (String)trophy.get("name");
                                    final String trophyDesc = (String)trophy.get("desc");
                                    CafeManager.trophyNames.put(tag.intValue() + "", trophyName);
                                    CafeManager.trophyImageIds.put(tag.intValue() + "", trophyDesc);
                                }
                                this.state = 0;
                            }
                        }
                        catch (Exception ep) {
                            this.showPopup(CafeManager.uiStrings[18], CafeManager.uiStrings[12]);
                            ep.printStackTrace();
                        }
                        break;
                    }
                    case 106: {
                        if ((int)response.get("retc") != 0) {
                            this.showPopup(CafeManager.uiStrings[18], (String)response.get("msg"));
                        }
                        else {
                            // After a successful update, the local profile counts as the server's,
                            // so an identical profile in the next fetch is skipped.
                            this.lastProfileSignature = buildProfileSignature(this.getPlayerAvatar().getData());
                            this.state = 0;
                        }
                        break;
                    }
                    case 102:
                    case 104:
                    case 107: {
                        // Keeps the old member list for the comparisons below, then replaces party
                        // id, passcode, name, properties and members with the reply's values.
                        this.previousPartyAvatars = this.partyAvatars;
                        this.previousAvatars = this.partyAvatars;
                        this.partyId = (int)response.get("cafeid");
                        this.passcode = (String)response.get("passcode");
                        this.cafeName = (String)response.get("name");
                        this.partyProperties = (Hashtable)response.get("pr");
                        this.partyAvatars = (Vector)response.get("ava");
                        this.state = 0;
                        final String name = this.cafeName;
                        final String code = this.passcode;
                        // If row 0 already has this passcode, nothing changes. If the old row 0
                        // passcode is not among rows 1 to 15, rows shift down one and the last
                        // drops off. Row 0 then becomes the new party. On a first join, row 0's
                        // passcode "" matches the empty rows, so no empty entry is pushed into
                        // history.
                        final String previousPasscode = this.recentParties[0][1];
                        if (!previousPasscode.equals(code)) {
                            boolean append = true;
                            for (int k = 1; k < this.recentParties.length; ++k) {
                                if (this.recentParties[k][1].equals(previousPasscode)) {
                                    append = false;
                                    break;
                                }
                            }
                            if (append) {
                                new StringBuffer().append("Addding old party to visited parties list. Name: ")
                                        .append(name).append(", passcode: ").append(code).toString();
                                for (int l = this.recentParties.length - 1; l > 0; --l) {
                                    this.recentParties[l][0] = this.recentParties[l - 1][0];
                                    this.recentParties[l][1] = this.recentParties[l - 1][1];
                                }
                            }
                            this.recentParties[0][0] = name;
                            this.recentParties[0][1] = code;
                        }
                        // The change log, summary and chat log must be built while
                        // previousPartyAvatars still holds the old list.
                        this.buildChangeLog();
                        this.buildSummaryLines();
                        if (GameMenuController.extraFeatureEnabled) {
                            this.updateChatLog();
                        }
                        // Drops the cached wrappers, tells the UI to refresh, and saves so the new
                        // party survives a restart.
                        this.avatarCache = null;
                        this.refreshPending = true;
                        this.canvas.saveState();
                    }
                }
            }
        }
        catch (Exception e) {
            this.showPopup(CafeManager.uiStrings[18], CafeManager.uiStrings[12]);
            e.printStackTrace();
        }
    }

    /**
     * Removes the top-level return code, then handles each sub-reply keyed by path. Hashtable
     * enumeration decides the order, not the order of the chain.
     */
    private void dispatchResponses(final Hashtable responses) {
        responses.remove("retc");
        final Enumeration e = responses.keys();
        while (e.hasMoreElements()) {
            final String url = (String)e.nextElement();
            final Hashtable response = (Hashtable)responses.get(url);
            int state = 0;
            // "/cafe/joinCafe" maps to 104 and "/account/login" to 101, the first matches. An
            // unknown path gives 0, which matches no case.
            for (int i = 0; i < CafeManager.endpointPaths.length; ++i) {
                if (CafeManager.endpointPaths[i].equals(url)) {
                    state = i + 100;
                    break;
                }
            }
            this.handleResponse(state, response);
        }
    }

    /**
     * Called once per frame; it returns the state so the caller can tell when the action has
     * finished or needs input.
     */
    public final int update(final int elapsed) {
        loadUiStrings(1);
        switch (this.state) {
            case 0:
            case 3: {
                this.runNextRequest();
                break;
            }
            case 2: {
                this.state = 4;
                break;
            }
            case 4:
            case 5: {
                break;
            }
            case 1: {
                if (this.dialogScreen != null) {
                    this.dialogScreen.update(elapsed);
                    break;
                }
                break;
            }
            default: {
                try {
                    // With GameMenuController.verified clear, client state 2 hands the reply to
                    // handleResponse. Otherwise, client state 3 or a set verified flag shows the
                    // error popup, and the thread sleeps 100 ms so the poll doesn't spin.
                    if (!GameMenuController.verified && this.request.getState() == 2) {
                        this.handleResponse(this.state, this.request.getResponse());
                    }
                    else {
                        if (GameMenuController.verified || this.request.getState() == 3) {
                            this.showPopup(CafeManager.uiStrings[18], CafeManager.uiStrings[12]);
                        }
                        Thread.sleep(100L);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Keeps the wait screen animating while the request is pending.
                this.mainScreen.update(elapsed);
                break;
            }
        }
        return this.state;
    }

    /**
     * The popup is drawn in states 1, 2 and 4, and the wait screen in all others. A pending
     * relayout runs once before drawing.
     */
    public final void paint(final Graphics g) {
        Resources.resetDrawState();
        Resources.updateDrawState();
        switch (this.state) {
            case 1:
            case 2:
            case 4: {
                if (this.dialogScreen != null) {
                    if (this.screenNeedsRedraw) {
                        this.dialogScreen.refreshLayout();
                        this.screenNeedsRedraw = false;
                    }
                    this.dialogScreen.paintAt(g, 0, 0);
                    break;
                }
                break;
            }
            default: {
                if (this.mainScreen != null) {
                    if (this.screenNeedsRedraw) {
                        this.mainScreen.refreshLayout();
                        this.screenNeedsRedraw = false;
                    }
                    this.mainScreen.paintAt(g, 0, 0);
                    break;
                }
                break;
            }
        }
    }

    /**
     * The popup takes keys in state 1, and the wait screen takes them while a step is running.
     * States 0, 2, 4 and 5 ignore keys for the screens.
     */
    public final void handleKey(final int keyCode, final int eventType) {
        final int action = Resources.keyToAction(keyCode);
        switch (this.state) {
            case 1: {
                if (this.dialogScreen != null) {
                    this.dialogScreen.keyPressed(keyCode, eventType);
                    break;
                }
                break;
            }
            case 0:
            case 2:
            case 4:
            case 5: {
                break;
            }
            default: {
                this.mainScreen.keyPressed(keyCode, eventType);
                break;
            }
        }
        // Releasing key code 11, the soft key the wait screen assigns, shows the uiStrings[13]
        // popup. State 1 then stops the polling of the pending reply.
        if (eventType == 3 && keyCode == 11) {
            this.showPopup(CafeManager.uiStrings[18], CafeManager.uiStrings[13]);
        }
        // A popup closes on release of key code 1 or on a press that maps to action 53. State 4
        // then ends the action.
        if (this.state == 1 && ((eventType == 3 && keyCode == 1) || (eventType == 0 && action == 53))) {
            this.state = 4;
        }
    }

    public static void setWaitSprite(final Sprite spr) {
        CafeManager.waitSprite = spr;
    }

    /**
     * Builds a new wait screen with an optional title, the shared wait sprite in row 0 if one has
     * been set, and the text in row 1. It then binds the screen to the canvas.
     */
    private void showMainScreen(final String title, final String text) {
        this.screenNeedsRedraw = true;
        this.mainScreen = new MenuItem();
        this.mainScreen.init(1, 2, 3);
        this.mainScreen.setStyle(2);
        this.mainScreen.softKeys[1] = 11;
        if (title != null && title != "") {
            this.mainScreen.setCaption(title, (Image)null, 1);
        }
        if (CafeManager.waitSprite != null) {
            this.mainScreen.setItem(0, 1, null, CafeManager.waitSprite, 0);
        }
        this.mainScreen.setItem(1, 1, text, (Sprite)null, 0);
        this.canvas.bindItem(-1, this.mainScreen);
    }

    /**
     * Putting the manager in state 1 stops the step machine until the user dismisses the popup.
     */
    private void showPopup(final String title, final String text) {
        this.state = 1;
        this.screenNeedsRedraw = true;
        this.dialogScreen = new MenuItem();
        this.dialogScreen.init(1, 2, 0);
        this.dialogScreen.setStyle(2);
        this.canvas.initItem(-1, this.dialogScreen, 1, 2, 0);
        this.canvas.setSoftKey(this.dialogScreen, 1, 0);
        if (title != null && title != "") {
            this.canvas.addIcon(-1, this.dialogScreen, title, (Image)null, 1);
        }
        this.canvas.addButton(-1, this.dialogScreen, 0, 1, text, null, null, 0);
        this.canvas.bindItem(-1, this.dialogScreen);
    }

    /**
     * Lists what changed for each member between the old and new party lists: joins, progress
     * gains, new trophies and newly owned items. Members are matched by name, and a member missing
     * from the new list produces nothing.
     */
    private void buildChangeLog() {
        final GameSave[] oldAvatars = toAvatarArray(this.previousPartyAvatars);
        final GameSave[] newAvatars = toAvatarArray(this.partyAvatars);
        if (this.changeLog == null) {
            this.changeLog = new Vector();
        }
        else {
            this.changeLog.removeAllElements();
        }
        for (int i = 0; i < newAvatars.length; ++i) {
            final String cName = newAvatars[i].getName();
            int oldIdx = -1;
            for (int idx = 0; idx < oldAvatars.length; ++idx) {
                if (cName.equals(oldAvatars[idx].getName())) {
                    oldIdx = idx;
                    break;
                }
            }
            if (oldIdx < 0) {
                final String joinedEntry = Resources.format(CafeManager.uiStrings[14], new String[] { cName });
                this.changeLog.addElement(joinedEntry);
                this.changeLog.addElement(new Integer(newAvatars[i].getGender()));
            }
            else {
                final int progress = newAvatars[i].getProgressValue();
                if (progress > oldAvatars[oldIdx].getProgressValue()) {
                    final String progressText = progress + "";
                    final String progressEntry = Resources.format(CafeManager.uiStrings[15], new String[] { cName, cName, progressText });
                    this.changeLog.addElement(progressEntry);
                    this.changeLog.addElement(new Integer(newAvatars[i].getGender()));
                }
                // When the trophy count grows by n, the first n entries of the new list are
                // reported.
                final Vector newTrophies = newAvatars[i].listEntries();
                final Vector oldTrophies = oldAvatars[oldIdx].listEntries();
                if (newTrophies.size() > oldTrophies.size()) {
                    for (int idx = 0; idx < newTrophies.size() - oldTrophies.size(); ++idx) {
                        final Attributes trophy = (Attributes)newTrophies.elementAt(idx);
                        final String trophyEntry = Resources.format(CafeManager.uiStrings[16], new String[] { cName, trophy.getName() });
                        this.changeLog.addElement(trophyEntry);
                        this.changeLog.addElement(new Integer(newAvatars[i].getGender()));
                    }
                }
                final int gender = newAvatars[i].getGender();
                // Slots 0 to 8 are checked; slots 2 and 3 are skipped for gender 0 and slots 0 and
                // 1 for gender 1. Each item bit that was clear before and is set now adds one
                // entry named from ItemTable column 3.
                for (int slot = 0; slot <= 8; ++slot) {
                    if ((gender != 0 || (slot != 2 && slot != 3)) && (gender != 1 || (slot != 0 && slot != 1))) {
                        for (int itemIdx = 0; itemIdx < ItemTable.items[slot].length; ++itemIdx) {
                            if (!oldAvatars[oldIdx].isBitSet(slot, itemIdx) && newAvatars[i].isBitSet(slot, itemIdx)) {
                                final String itemName = Resources.getString(ItemTable.items[slot][itemIdx][3]);
                                final String itemEntry = Resources.format(CafeManager.uiStrings[17], new String[] { cName, itemName });
                                this.changeLog.addElement(itemEntry);
                                this.changeLog.addElement(new Integer(newAvatars[i].getGender()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives one line per member whose status is new to the viewer.
     */
    private void buildSummaryLines() {
        final GameSave[] oldAvatars = toAvatarArray(this.previousPartyAvatars);
        final GameSave[] newAvatars = toAvatarArray(this.partyAvatars);
        if (this.summaryLines == null) {
            this.summaryLines = new Vector();
        }
        else {
            this.summaryLines.removeAllElements();
        }
        for (int i = 0; i < newAvatars.length; ++i) {
            final String cName = newAvatars[i].getName();
            int oldIdx = -1;
            for (int idx = 0; idx < oldAvatars.length; ++idx) {
                if (cName.equals(oldAvatars[idx].getName())) {
                    oldIdx = idx;
                    break;
                }
            }
            if (oldIdx < 0) {
                // A newly seen member is always listed, even with an empty status. A known member
                // is listed only when the status changed to something non-empty.
                this.summaryLines.addElement(cName + " : " + newAvatars[i].getStatus());
                this.summaryLines.addElement(new Integer(newAvatars[i].getGender()));
            }
            else {
                final String status = newAvatars[i].getStatus();
                if (!status.equals(oldAvatars[oldIdx].getStatus()) && !status.equals("")) {
                    this.summaryLines.addElement(cName + " : " + status + "\\n");
                    this.summaryLines.addElement(new Integer(newAvatars[i].getGender()));
                }
            }
        }
    }

    public final Vector getChangeLog() {
        return this.changeLog;
    }

    public final Vector getSummaryLines() {
        return this.summaryLines;
    }

    public final void setPendingChat(final String chat) {
        this.pendingChat = chat;
    }

    /**
     * Adds new messages from party members, then the player's pending message, to the chat log. It
     * skips members whose chat isn't valid.
     */
    private void updateChatLog() {
        final GameSave[] oldAvatars = toAvatarArray(this.previousAvatars);
        final GameSave[] newAvatars = toAvatarArray(this.partyAvatars);
        if (this.chatLog == null) {
            this.chatLog = new Vector(16);
        }
        Vector newMessages = new Vector(16);
        for (int i = 0; i < newAvatars.length; ++i) {
            final GameSave avatar = newAvatars[i];
            final String name = avatar.getName();
            boolean isNew = true;
            new StringBuffer().append("Processing avatar: ").append(name).toString();
            if (avatar.isChatValid()) {
                for (int j = 0; j < oldAvatars.length; ++j) {
                    final GameSave oldAvatar = oldAvatars[j];
                    if (avatar.getName().equals(oldAvatar.getName())) {
                        isNew = false;
                        final String[] messages = avatar.getChatMessages();
                        final String[] oldMessages = oldAvatar.getChatMessages();
                        // For a known member, messages are taken from index 0 upward until one is
                        // empty or matches the old index-0 message, so at most three are added.
                        for (int part = 0; part < 3; ++part) {
                            boolean differ = false;
                            if (messages[part] != null && !messages[part].equals("") && !messages[part].equals(oldMessages[0])) {
                                differ = true;
                                // Same length plus an 'x' (char 120) in the new text counts as
                                // unchanged when every differing position holds 'x' in the new
                                // text. "hxllo" therefore matches an old "hello".
                                if (oldMessages[0] != null && messages[part].length() == oldMessages[0].length() && messages[part].indexOf(120) != -1) {
                                    differ = false;
                                    for (int k = 0; k < messages[part].length(); ++k) {
                                        if (messages[part].charAt(k) != oldMessages[0].charAt(k) && messages[part].charAt(k) != 'x') {
                                            differ = true;
                                            break;
                                        }
                                    }
                                }
                                if (differ) {
                                    new StringBuffer().append("Avatar ").append(name)
                                            .append(" posted a new message: ")
                                            .append(messages[part]).toString();
                                    newMessages.addElement(name + ": " + messages[part]);
                                }
                            }
                            if (!differ) {
                                break;
                            }
                        }
                    }
                }
                // A member not in the old list contributes every non-empty message.
                if (isNew) {
                    final String[] messages = avatar.getChatMessages();
                    for (int j = 0; j < messages.length; ++j) {
                        if (messages[j] != null && !messages[j].equals("")) {
                            new StringBuffer().append("Avatar ").append(name)
                                    .append(" posted a new message: ")
                                    .append(messages[j]).toString();
                            newMessages.addElement(name + ": " + messages[j]);
                        }
                    }
                }
            }
        }
        // Messages are appended in reverse of collection order. Later members' messages land
        // before earlier ones, and each member's higher-index messages before index 0.
        while (newMessages.size() > 0) {
            int lastIndex = newMessages.size() - 1;
            this.chatLog.addElement(newMessages.elementAt(lastIndex));
            newMessages.removeElementAt(lastIndex);
        }
        if (this.pendingChat != null) {
            this.chatLog.addElement(this.playerAvatar.getName() + ": " + this.pendingChat);
            this.pendingChat = null;
        }
        // Drops the oldest entries until 16 remain.
        while (this.chatLog.size() > 16) {
            this.chatLog.removeElementAt(0);
        }
        this.chatLog.toString();
    }

    public final Vector getChatLog() {
        return this.chatLog;
    }

    public final void clearChatLog() {
        this.chatLog = null;
    }

    /**
     * Loads a built-in demo party with no server contact. Only demo mode sets a token, so only
     * demo mode makes isInParty true here. Each demo member gets 10000 points, an "scr" of 1000
     * and digits 5 to 24 filled from FixedMath.nextRandom(3).
     */
    public final void initSession(final boolean isDemo) {
        this.authToken = null;
        if (isDemo) {
            this.authToken = "-";
            this.passcode = "-";
        }
        this.pin = "-";
        this.cafeName = Resources.getString(3);
        this.partyId = 1234;
        this.updateCounter = 1;
        this.pendingChips = 0;
        this.savedLinksOpened = 0;
        this.savedQuizzesPlayed = 0;
        this.partyAvatars = new Vector();
        for (int i = 0; i < GameTables.demoAvatars.length; ++i) {
            final GameSave avatar = GameSave.restore(GameTables.demoAvatars[i], GameTables.demoTrophies[i]);
            avatar.setPoints(10000);
            avatar.props.put("scr", new Integer(1000));
            for (int digit = 5; digit < 25; ++digit) {
                avatar.setDigit(digit, FixedMath.nextRandom(3));
            }
            // the member's trophies are part of its profile
            for (int k = 0; k < avatar.getCompleted().size(); ++k)
                ((Vector)avatar.getData().get("inv")).addElement(avatar.getCompleted().elementAt(k));
            this.partyAvatars.addElement(avatar.getData());
        }
        // Fixed properties let getPartyScore, getNumTables and getPartyLevel return 1 in the demo.
        this.partyProperties = new Hashtable();
        this.partyProperties.put("sc", new Integer(1));
        this.partyProperties.put("le", new Integer(1));
        this.partyProperties.put("nt", new Integer(1));
        this.partyProperties.put("ac", new Integer(1));
        // Leaderboards and trophy tables are cleared so the demo doesn't show data from a real
        // session.
        this.leaderBoards = null;
        CafeManager.trophyNames = null;
        CafeManager.trophyImageIds = null;
        this.avatarCache = null;
        this.refreshPending = true;
    }

    /**
     * Returns true once after each party load or demo setup, then false until the next one.
     */
    public final boolean consumeRefreshFlag() {
        final boolean ret = this.refreshPending;
        this.refreshPending = false;
        return ret;
    }
}
