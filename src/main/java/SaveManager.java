/*
 * Stores BowlingGame progress as a flat binary record. save writes unlocked locations, challenge
 * results, best scores, the hint count and the trophy flags, then the settings and roll tables of
 * the current match; it uses a DataOutputStream over a byte array that is handed to
 * EngineCore.saveData. load first resets these fields to defaults, then reads EngineCore.loadData
 * back in exactly the same order, so any change to one sequence must be mirrored in the other.
 * Both save paths do nothing while EngineCore.isReady() is true. loadLocation separately asks
 * ResourceTable for the segments a location mode needs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveManager {

    static int keyDirX;
    static int keyDirY;
    static boolean leftHeld;
    static boolean rightHeld;
    static boolean hideScene;

    /**
     * Calls ResourceTable.activate first, then loads segment 1 for every mode and one more
     * segment: 4 for mode 1, 5 for mode 2, and 3 for any other value, 0 included.
     */
    public static void loadLocation(int mode) {
        ResourceTable.activate();

        ResourceTable.loadSegment(1);

        if (mode == 1) {
            ResourceTable.loadSegment(4);
        } else if (mode == 2) {
            ResourceTable.loadSegment(5);
        } else {
            ResourceTable.loadSegment(3);
        }
    }

    public static void save() {
        if (!EngineCore.isReady()) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(out);
                int i;
                String dump = "[Application] Locations unlocked";
                // claimed, achieved, bestScores and bestScore are written by their own lengths,
                // but load reads exactly three entries (with five columns where there are two
                // dimensions). The record therefore lines up only while each array holds three.
                for (i = 0; i < BowlingGame.claimed.length; i++) {
                    dump = new StringBuffer().append(dump).append(BowlingGame.claimed[i] ? " true" : " false").toString();
                    dataOut.writeBoolean(BowlingGame.claimed[i]);
                }

                dump = "[Application] Challenges completed";
                for (i = 0; i < BowlingGame.achieved.length; i++) {
                    for (int col = 0; col < 5; col++) {
                        dataOut.writeInt(BowlingGame.achieved[i][col]);
                        dump = new StringBuffer().append(dump).append(" ").append(BowlingGame.achieved[i][col]).toString();
                    }
                }

                dump = "[Application] Challenge high scores";
                for (i = 0; i < BowlingGame.bestScores.length; i++) {
                    for (int col = 0; col < 5; col++) {
                        dataOut.writeInt(BowlingGame.bestScores[i][col]);
                        dump = new StringBuffer().append(dump).append(" ").append(BowlingGame.bestScores[i][col]).toString();
                    }
                }

                dump = "[Application] Quick game high scores";
                for (i = 0; i < BowlingGame.bestScore.length; i++) {
                    dataOut.writeInt(BowlingGame.bestScore[i]);
                    dump = new StringBuffer().append(dump).append(" ").append(BowlingGame.bestScore[i]).toString();
                }

                // The hint count and seven trophy flags come first. From type onward the fields
                // describe the match in progress, which load reads only when withGame is true.
                dataOut.writeInt(BowlingGame.hintsSeen);
                dataOut.writeBoolean(BowlingGame.hundredAchieved);
                dataOut.writeBoolean(BowlingGame.twoHundredAchieved);
                dataOut.writeBoolean(BowlingGame.threeHundredAchieved);
                dataOut.writeBoolean(BowlingGame.tripleStrikeAchieved);
                dataOut.writeBoolean(BowlingGame.allChallengesAchieved);
                dataOut.writeBoolean(BowlingGame.allScoreChallengesAchieved);
                dataOut.writeBoolean(BowlingGame.timeAchieved);
                dataOut.writeInt(BowlingGame.type);
                dataOut.writeInt(BowlingGame.mode);
                dataOut.writeInt(BowlingGame.challenge);
                dataOut.writeInt(BowlingGame.challengeIndex);
                dataOut.writeInt(BowlingGame.challengeGroup);
                dataOut.writeInt(BowlingGame.puzzleIndex);
                dataOut.writeInt(BowlingGame.playerCount);
                dataOut.writeInt(BowlingGame.frameCount);
                dataOut.writeInt(BowlingGame.attempts);
                dataOut.writeInt(BowlingGame.currentPlayer);
                dataOut.writeInt(BowlingGame.currentFrame);
                dataOut.writeInt(BowlingGame.currentRoll);
                // ((frameCount + 2) << 1) + 1 is also the row length load allocates for each roll
                // table, for example 25 for 10 frames.
                int totalPhases = (((BowlingGame.frameCount + 2) << 1) + 1);
                dump = new StringBuffer().append("[Application] Pins players ").append(BowlingGame.playerCount).append(" total phases ").append(totalPhases).toString();
                for (int player = 0; player < BowlingGame.playerCount; player++) {
                    for (i = 0; i < BowlingGame.frameCount; i++) {
                        // Each frame stores two rolls at 2i and 2i+1, and frame index 9 adds a
                        // third at 20. Ten frames therefore write 21 ints per player, and the rest
                        // of the row is not stored.
                        dataOut.writeInt(BowlingGame.rolls[player][i << 1]);
                        dataOut.writeInt(BowlingGame.rolls[player][(i << 1) + 1]);
                        if (i == 9) {
                            dataOut.writeInt(BowlingGame.rolls[player][(i << 1) + 2]);
                        }
                    }
                }

                // The rival's rolls use the same layout once, with no player loop.
                for (i = 0; i < BowlingGame.frameCount; i++) {
                    dataOut.writeInt(BowlingGame.rivalRolls[i << 1]);
                    dataOut.writeInt(BowlingGame.rivalRolls[(i << 1) + 1]);
                    if (i == 9) {
                        dataOut.writeInt(BowlingGame.rivalRolls[(i << 1) + 2]);
                    }
                }

                dataOut.writeInt(BowlingGame.pinsKnocked);
                // A match of type 2 is always stored as neither running nor over, so once it is
                // loaded back hasGameInProgress reports false for it.
                if (BowlingGame.type != 2) {
                    dataOut.writeBoolean(BowlingGame.running);
                    dataOut.writeBoolean(BowlingGame.gameOver);
                } else {
                    dataOut.writeBoolean(false);
                    dataOut.writeBoolean(false);
                }

                // close flushes the data stream before the bytes are taken from out.
                dataOut.close();
                EngineCore.saveData(out.toByteArray());
            } catch (IOException e) {
                return;
            }

            return;
        }
    }

    /**
     * Resets every persisted field to its default first, with only location 0 unlocked, so when no
     * save data exists a fresh profile remains. With withGame, the match is also cleared through
     * BowlingGame.reset and explicit defaults, and the roll tables are set to null.
     */
    public static void load(boolean withGame) {
        try {
            int i;
            for (i = 0; i < 3; i++) {
                BowlingGame.claimed[i] = (i == 0);
            }

            for (i = 0; i < 3; i++) {
                for (int col = 0; col < 5; col++) {
                    BowlingGame.achieved[i][col] = 0;
                }
            }

            for (i = 0; i < 3; i++) {
                for (int col = 0; col < 5; col++) {
                    BowlingGame.bestScores[i][col] = 0;
                }
            }

            for (i = 0; i < 3; i++) {
                BowlingGame.bestScore[i] = 0;
            }

            BowlingGame.hintsSeen = 0;
            BowlingGame.hundredAchieved = false;
            BowlingGame.twoHundredAchieved = false;
            BowlingGame.threeHundredAchieved = false;
            BowlingGame.tripleStrikeAchieved = false;
            BowlingGame.allChallengesAchieved = false;
            BowlingGame.allScoreChallengesAchieved = false;
            BowlingGame.timeAchieved = false;
            if (withGame) {
                BowlingGame.reset();
                BowlingGame.type = 0;
                BowlingGame.mode = 0;
                BowlingGame.rolls = null;
                BowlingGame.rivalRolls = null;
                BowlingGame.running = false;
                BowlingGame.gameOver = false;
            }

            byte[] saveData = null;
            // Reads in the same order save writes. A record that ends early throws EOFException,
            // which is an IOException and is caught below. Fields read before the end keep their
            // stored values, and the rest keep the defaults set above.
            if ((saveData = EngineCore.loadData()) != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveData));
                int player;
                String dump = "Locations unlocked ";
                for (i = 0; i < 3; i++) {
                    BowlingGame.claimed[i] = in.readBoolean();
                    dump = new StringBuffer().append(dump).append(BowlingGame.claimed[i] ? " true" : " false").toString();
                }

                dump = "[Application] Challenges completed";
                for (i = 0; i < 3; i++) {
                    for (int col = 0; col < 5; col++) {
                        BowlingGame.achieved[i][col] = in.readInt();
                        dump = new StringBuffer().append(dump).append(" ").append(BowlingGame.achieved[i][col]).toString();
                    }
                }

                dump = "[Application] Challenge high scores";
                for (i = 0; i < 3; i++) {
                    for (int col = 0; col < 5; col++) {
                        BowlingGame.bestScores[i][col] = in.readInt();
                        dump = new StringBuffer().append(dump).append(" ").append(BowlingGame.bestScores[i][col]).toString();
                    }
                }

                dump = "[Application] Quick game high scores";
                for (i = 0; i < 3; i++) {
                    BowlingGame.bestScore[i] = in.readInt();
                    dump = new StringBuffer().append(dump).append(" ").append(BowlingGame.bestScore[i]).toString();
                }

                BowlingGame.hintsSeen = in.readInt();
                BowlingGame.hundredAchieved = in.readBoolean();
                BowlingGame.twoHundredAchieved = in.readBoolean();
                BowlingGame.threeHundredAchieved = in.readBoolean();
                BowlingGame.tripleStrikeAchieved = in.readBoolean();
                BowlingGame.allChallengesAchieved = in.readBoolean();
                BowlingGame.allScoreChallengesAchieved = in.readBoolean();
                BowlingGame.timeAchieved = in.readBoolean();
                dump = new StringBuffer().append("[Application] Trophies given ").append(BowlingGame.hundredAchieved).append(" ").append(BowlingGame.twoHundredAchieved).append(" ").append(BowlingGame.threeHundredAchieved).append(" ").append(BowlingGame.tripleStrikeAchieved).append(" ").append(BowlingGame.allChallengesAchieved).append(" ").append(BowlingGame.allScoreChallengesAchieved).append(" ").append(BowlingGame.timeAchieved).toString();
                // Without withGame the match section stays unread, and the current match fields
                // keep whatever values they already had.
                if (withGame) {
                    BowlingGame.type = in.readInt();
                    BowlingGame.mode = in.readInt();
                    BowlingGame.challenge = in.readInt();
                    BowlingGame.challengeIndex = in.readInt();
                    BowlingGame.challengeGroup = in.readInt();
                    BowlingGame.puzzleIndex = in.readInt();
                    BowlingGame.playerCount = in.readInt();
                    BowlingGame.frameCount = in.readInt();
                    BowlingGame.attempts = in.readInt();
                    BowlingGame.currentPlayer = in.readInt();
                    BowlingGame.currentFrame = in.readInt();
                    BowlingGame.currentRoll = in.readInt();
                    // The row length comes from the frameCount just read, using the same formula
                    // as save. playerCount and frameCount must therefore be read before either
                    // table.
                    BowlingGame.rolls = new int[BowlingGame.playerCount][((BowlingGame.frameCount + 2) << 1) + 1];
                    for (player = 0; player < BowlingGame.playerCount; player++) {
                        for (i = 0; i < BowlingGame.frameCount; i++) {
                            BowlingGame.rolls[player][i << 1] = in.readInt();
                            BowlingGame.rolls[player][(i << 1) + 1] = in.readInt();
                            if (i == 9) {
                                BowlingGame.rolls[player][(i << 1) + 2] = in.readInt();
                            }
                        }
                    }

                    // The rival table is allocated with the same length as a player row and filled
                    // with the same two-or-three-per-frame layout.
                    BowlingGame.rivalRolls = new int[((BowlingGame.frameCount + 2) << 1) + 1];
                    for (i = 0; i < BowlingGame.frameCount; i++) {
                        BowlingGame.rivalRolls[i << 1] = in.readInt();
                        BowlingGame.rivalRolls[(i << 1) + 1] = in.readInt();
                        if (i == 9) {
                            BowlingGame.rivalRolls[(i << 1) + 2] = in.readInt();
                        }
                    }

                    BowlingGame.pinsKnocked = in.readInt();
                    BowlingGame.running = in.readBoolean();
                    BowlingGame.gameOver = in.readBoolean();
                }
            }

            return;
        } catch (IOException e) {
            return;
        }

    }

    public static boolean hasGameInProgress() {
        // True only when a match is running, is not over, and EngineCore.isReady() is false.
        if (BowlingGame.running && !BowlingGame.gameOver && !EngineCore.isReady()) {
            return true;
        }

        return false;
    }

    public static void clearPendingAndSave() {
        // Marks the match as not running before saving, so the stored record reloads with
        // hasGameInProgress false. Nothing happens while EngineCore.isReady() is true.
        if (!EngineCore.isReady()) {
            BowlingGame.running = false;
            save();
        }

    }
}
