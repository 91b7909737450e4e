/**
 * Holds the whole state of a bowling match in static fields and scores it. startGame sizes one
 * flat roll array per player, with two slots per frame plus room for the last frame's third ball.
 * Each ball is stored by recordRoll and then followed by advance, which moves the roll, player and
 * frame on and sets gameOver after the last frame. computeScore adds up frames recursively,
 * reading strike and spare bonuses from later slots, for the players and for the randomly rolled
 * rival alike. The remaining methods check challenge goals, grant achievements and chips through
 * ResourceHelper.app, and track which reward tiers are claimed.
 */
public final class BowlingGame {
      /**
       * mode picks the row of bestScore, bestScores and achieved, so it must stay between 0 and 2.
       */
      public static int mode = 0;
      /**
       * recordRoll and checkAchievements treat type 0 as a normal game and type 1 as a challenge;
       * checkAchievements skips type 2 entirely.
       */
      public static int type;
      public static int challenge;
      /**
       * challengeIndex picks the column of bestScores and is also passed to Objects.isLaneClear.
       */
      public static int challengeIndex;
      public static int challengeGroup;
      public static int puzzleIndex;
      public static int[][] bestScores = new int[3][5];
      public static int[] bestScore = new int[3];
      public static int[][] achieved = new int[3][5];
      /**
       * claimed[i] marks reward tier i as taken; claimReward decides this from the achieved row of
       * the tier before.
       */
      public static boolean[] claimed = new boolean[3];
      public static int hintsSeen;
      public static int frameCount = 10;
      public static int attempts;
      public static int playerCount;
      public static int currentPlayer;
      public static int currentFrame;
      public static int currentRoll;
      /**
       * Each entry is indexed as rolls[player][frame * 2 + roll], and the last frame's third ball
       * sits at frameCount * 2.
       */
      public static int[][] rolls;
      public static int[] rivalRolls;
      public static boolean running;
      public static boolean gameOver;
      public static boolean hundredAchieved;
      public static boolean twoHundredAchieved;
      public static boolean threeHundredAchieved;
      public static boolean tripleStrikeAchieved;
      public static boolean allChallengesAchieved;
      public static boolean allScoreChallengesAchieved;
      public static boolean timeAchieved;
      public static int pinsKnocked;
      public static boolean challengeMet;
      /**
       * Sets how many achievement columns are checked per location; the arrays hold 5.
       */
      public static int achievementCount = 5;
      public static boolean newRecord;
      /**
       * For each location, holds the target cumulative scores after frames 3, 6 and 9;
       * getTableScore reads them.
       */
      public static final int[][] PACE_TARGETS = {{28, 61, 99}, {48, 120, 174}, {50, 148, 222}};

      /**
       * Clears turn and challenge state. frameCount drops to 0, so startGame must run before any
       * scoring. Tier 0 is marked claimed because there is no earlier tier that could unlock it.
       */
      public static void reset() {
            achievementCount = 5;
            playerCount = 0;
            frameCount = 0;
            attempts = 0;
            currentPlayer = 0;
            currentFrame = 0;
            currentRoll = 0;
            challenge = 0;
            challengeIndex = 0;
            challengeGroup = 0;
            puzzleIndex = 0;
            claimed[0] = true;
            pinsKnocked = 0;
            running = false;
            gameOver = false;
      }

      public static void startGame(int players, int frames, int maxAttempts) {
            // Player counts of zero or less are ignored, and the earlier state stays in place.
            if (players <= 0) {
                  return;
            }
            playerCount = players;
            frameCount = frames;
            attempts = maxAttempts;
            currentPlayer = 0;
            currentFrame = 0;
            currentRoll = 0;
            ScoreBoard.setPlayerRows(playerCount);
            // Each row holds (frameCount + 2) * 2 + 1 slots, which is 25 for 10 frames. That
            // reaches past the third ball at frameCount * 2, which scoring reads.
            rolls = new int[playerCount][(frameCount + 2 << 1) + 1];
            rivalRolls = new int[(frameCount + 2 << 1) + 1];
            running = true;
            gameOver = false;
            newRecord = false;
      }

      public static void recordRoll(int pins) {
            // After storing the ball, a record is checked only when the cumulative score is taken
            // at frame index 9, whatever frameCount is. Challenges that are neither score nor
            // puzzle challenges, other than 8, record the best single ball instead.
            rolls[currentPlayer][(currentFrame << 1) + currentRoll] = pins;
            if (type == 0) {
                  int score = scoreAt(currentPlayer, currentFrame, false);
                  int best = bestScore[mode];
                  if (currentFrame == 9 && score > best) {
                        bestScore[mode] = score;
                        newRecord = true;
                  }
            } else if (type == 1) {
                  if (isScoreChallenge(challenge)) {
                        int score = scoreAt(currentPlayer, currentFrame, false);
                        int best = bestScores[mode][challengeIndex];
                        if (currentFrame == 9 && score > best) {
                              bestScores[mode][challengeIndex] = score;
                              newRecord = true;
                        }
                  } else if (!isPuzzleChallenge(challenge) && challenge != 8 && pins > bestScores[mode][challengeIndex]) {
                        bestScores[mode][challengeIndex] = pins;
                        newRecord = true;
                  }
            }

      }

      public static void generateRolls() {
            // Rolls the rival's two balls for the current frame. The mode sets the lowest possible
            // first ball, and the second ball is bounded by the pins the first left, with 10 -
            // first + 1 passed as the bound.
            int first;
            int second;
            if (mode == 1) {
                  first = 6 + EngineCore.randomInt(5);
                  second = EngineCore.randomInt(10 - first + 1);
            } else if (mode == 2) {
                  first = 8 + EngineCore.randomInt(3);
                  second = EngineCore.randomInt(10 - first + 1);
            } else {
                  first = 4 + EngineCore.randomInt(7);
                  second = EngineCore.randomInt(10 - first + 1);
            }

            rivalRolls[currentFrame << 1] = first;
            rivalRolls[(currentFrame << 1) + 1] = second;
            // The tenth frame gets a bonus roll after a strike or spare
            if (currentFrame == 9 && (first == 10 || first + second == 10)) {
                  int bonus = EngineCore.randomInt(10);
                  rivalRolls[(currentFrame << 1) + 2] = bonus;
            }

      }

      public static boolean advance() {
            // Call after recordRoll. A strike, or any ball when only one attempt is allowed, ends
            // the turn. With 2 or more attempts, an open first ball keeps the turn and returns
            // false. nextFrame runs only for the last player and before nextPlayer wraps the
            // index, so the frame moves on once every player has bowled it.
            boolean next = true;
            if (currentRoll == 0) {
                  if (rolls[currentPlayer][(currentFrame << 1) + currentRoll] == 10) {
                        // In the last frame with two attempts, a strike earns a second ball and
                        // next stays true.
                        if (currentFrame + 1 != frameCount || attempts < 2) {
                              if (isLastPlayer()) {
                                    nextFrame();
                              }

                              nextPlayer();
                        } else if (attempts >= 2) {
                              currentRoll = 1;
                        }
                  } else if (attempts >= 2) {
                        currentRoll = 1;
                        next = false;
                  } else {
                        if (isLastPlayer()) {
                              nextFrame();
                        }

                        nextPlayer();
                  }
            } else if (currentRoll == 1) {
                  // A strike or spare in the last frame earns a third ball, stored at slot
                  // frameCount * 2.
                  if (currentFrame + 1 == frameCount && (rolls[currentPlayer][currentFrame << 1] == 10 || rolls[currentPlayer][currentFrame << 1] + rolls[currentPlayer][(currentFrame << 1) + 1] == 10)) {
                        currentRoll = 2;
                        // after a strike, a second ball that leaves pins standing leaves them for the third
                        next = rolls[currentPlayer][currentFrame << 1] != 10 || rolls[currentPlayer][(currentFrame << 1) + 1] == 10;
                  } else {
                        if (isLastPlayer()) {
                              nextFrame();
                        }

                        nextPlayer();
                  }
            } else if (currentRoll == 2) {
                  // After a third ball, the last player ends the game through nextFrame and false
                  // is returned.
                  if (isLastPlayer()) {
                        nextFrame();
                        next = false;
                  }

                  nextPlayer();
            }

            return next;
      }

      private static void nextPlayer() {
            if (currentPlayer < playerCount - 1) {
                  currentPlayer++;
            } else {
                  currentPlayer = 0;
            }

            currentRoll = 0;
      }

      private static boolean isLastPlayer() {
            return currentPlayer == playerCount - 1;
      }

      private static void nextFrame() {
            // At the last frame the index stays put and gameOver is set instead.
            if (currentFrame < frameCount - 1) {
                  currentFrame++;
                  currentRoll = 0;
            } else {
                  gameOver = true;
            }

      }

      public static boolean isGameOver() {
            return gameOver;
      }

      public static void endGame() {
            gameOver = true;
      }

      private static int rollAt(int player, int frame, int roll) {
            return rolls[player][(frame << 1) + roll];
      }

      public static int getRivalRoll(int frame, int roll) {
            return rivalRolls[(frame << 1) + roll];
      }

      /**
       * With noBonus set, strike and spare bonuses are dropped, but the last frame still adds its
       * third-ball slot.
       */
      public static int scoreAt(int player, int frame, boolean noBonus) {
            return computeScore(frame, rolls[player], noBonus);
      }

      public static int rivalScoreAt(int frame) {
            return computeScore(frame, rivalRolls, false);
      }

      // Cumulative score up to the given frame; when noBonus is set, strike and spare bonuses are left out
      private static int computeScore(int frame, int[] rolls, boolean noBonus) {
            if (frame < 0) {
                  return 0;
            } else {
                  // Frames past the end are clamped to the last one.
                  if (frame > frameCount - 1) {
                        frame = frameCount - 1;
                  }

                  // Recurses down to frame -1, which adds 0. For example, a strike (10, 0) in
                  // frame 0 followed by 3, 4 in frame 1 gives 17 for frame 0 and 24 for frame 1;
                  // with noBonus the results are 10 and 17.
                  int score = computeScore(frame - 1, rolls, noBonus) + (rolls[frame << 1] + rolls[(frame << 1) + 1]);
                  // The last frame adds its third-ball slot whatever noBonus is.
                  if (frame + 1 == frameCount) {
                        score += rolls[frame + 1 << 1];
                  } else if (!noBonus) {
                        if (rolls[frame << 1] == 10) {
                              score += rolls[frame + 1 << 1];
                              if (rolls[frame + 1 << 1] == 10) {
                                    // Two strikes in a row need the first ball two frames on. When
                                    // that frame would be past the end, the second ball of the
                                    // last frame is used instead: with 10 frames, strikes in
                                    // frames 8 and 9 take slot 19.
                                    score += rolls[frame + 2 == frameCount ? (frame + 1 << 1) + 1 : frame + 2 << 1];
                              } else {
                                    score += rolls[(frame + 1 << 1) + 1];
                              }
                        } else if (rolls[frame << 1] + rolls[(frame << 1) + 1] == 10) {
                              score += rolls[frame + 1 << 1];
                        }
                  }

                  return score;
            }
      }

      public static int getCurrentPlayer() {
            return currentPlayer;
      }

      public static int getCurrentFrame() {
            return currentFrame;
      }

      public static int getCurrentRoll() {
            return currentRoll;
      }

      public static boolean isSpare() {
            // True only on the second ball, when the frame totals 10 and the second ball knocked
            // down at least one pin, so a strike followed by 0 does not count as a spare.
            if (currentRoll != 1) {
                  return false;
            } else {
                  return rolls[currentPlayer][currentFrame << 1] + rolls[currentPlayer][(currentFrame << 1) + 1] == 10 && rolls[currentPlayer][(currentFrame << 1) + 1] > 0;
            }
      }

      public static boolean isStrike() {
            // Reads the ball at the current roll slot, so it is only meaningful after recordRoll
            // and before advance.
            return getCurrentPins() == 10;
      }

      public static int getCurrentPins() {
            return rolls[currentPlayer][(currentFrame << 1) + currentRoll];
      }

      public static boolean isChallengeMet() {
            // Score challenges 0 to 2 compare player 0's total at frame index 9 with a threshold.
            // Puzzle challenges 3 to 5 defer to Objects for the current challengeGroup. The rest
            // test the current ball or the first balls of frames 0 to 2; for example, challenge 11
            // with first balls of 5, 7 and 9 totals 21 and succeeds at frame 2.
            if (challenge == 0) {
                  if (scoreAt(0, 9, false) > 106) {
                        return true;
                  }
            } else if (challenge == 1) {
                  if (scoreAt(0, 9, false) > 182) {
                        return true;
                  }
            } else if (challenge == 2) {
                  if (scoreAt(0, 9, false) > 242) {
                        return true;
                  }
            } else if (challenge != 3 && challenge != 4 && challenge != 5) {
                  if (challenge == 6) {
                        if (getCurrentPins() == 10) {
                              return true;
                        }
                  } else if (challenge == 7) {
                        if (getCurrentPins() == 10) {
                              return true;
                        }
                  } else if (challenge == 8) {
                        // Challenge 8 succeeds when a non-zero first ball in frame 1 or 2 matches
                        // an earlier first ball from frames 0 to 2.
                        if (currentFrame == 1 && rollAt(currentPlayer, currentFrame - 1, 0) == rollAt(currentPlayer, currentFrame, 0) && rollAt(currentPlayer, currentFrame - 1, 0) != 0) {
                              return true;
                        }

                        if (currentFrame == 2 && rollAt(currentPlayer, currentFrame, 0) != 0 && (rollAt(currentPlayer, currentFrame, 0) == rollAt(currentPlayer, currentFrame - 1, 0) || rollAt(currentPlayer, currentFrame, 0) == rollAt(currentPlayer, currentFrame - 2, 0))) {
                              return true;
                        }
                  } else if (challenge == 9) {
                        if (getCurrentPins() == 10 && Objects.missCount == 3) {
                              return true;
                        }
                  } else if (challenge == 10) {
                        if (getCurrentPins() == 10) {
                              return true;
                        }
                  } else if (challenge == 11) {
                        if (currentFrame == 2 && rollAt(currentPlayer, currentFrame - 2, 0) + rollAt(currentPlayer, currentFrame - 1, 0) + rollAt(currentPlayer, currentFrame, 0) == 21) {
                              return true;
                        }
                  } else if (challenge == 12) {
                        if (getCurrentPins() == 10) {
                              return true;
                        }
                  } else if (challenge == 13) {
                        if (getCurrentPins() == 10) {
                              return true;
                        }
                  } else if (challenge == 14 && currentFrame == 2 && rollAt(currentPlayer, currentFrame - 2, 0) == 10 && rollAt(currentPlayer, currentFrame - 1, 0) == 10 && rollAt(currentPlayer, currentFrame, 0) == 10) {
                        return true;
                  }
            } else {
                  if (challengeGroup == 0) {
                        return Objects.isLaneClear(challengeIndex);
                  } else if (challengeGroup == 1) {
                        return Objects.isLaneClear(challengeIndex);
                  } else if (challengeGroup == 2) {
                        return Objects.allSettled();
                  } else if (challengeGroup == 3) {
                        return Objects.isLaneClear(challengeIndex);
                  } else if (challengeGroup == 4) {
                        return Objects.isLaneClear(challengeIndex);
                  } else if (challengeGroup == 5) {
                        return Objects.allSettled();
                  } else if (challengeGroup == 6) {
                        return Objects.isLaneClear(challengeIndex);
                  } else if (challengeGroup == 7) {
                        return Objects.isLaneClear(challengeIndex);
                  } else if (challengeGroup == 8) {
                        return Objects.allSettled();
                  }
            }

            return false;
      }

      public static void checkAchievements(boolean gameFinished) {
            // The whole check is skipped for type 2 or while EngineCore.isReady() is true. Each
            // flag is set the first time its test passes, and nothing here clears it, so each
            // award fires only once.
            if (type != 2 && !EngineCore.isReady()) {
                  int score;
                  int allDone;
                  if (!hundredAchieved && currentFrame >= 3) {
                        score = scoreAt(currentPlayer, currentFrame, false);
                        // Score milestones compare the current total with the total three frames
                        // earlier. For example, 95 at frame 2 and 120 at frame 5 award the 100
                        // milestone when checked at frame 5.
                        if (score > 100 && scoreAt(currentPlayer, currentFrame - 3, false) <= 100) {
                              showAchievement(21803);
                              hundredAchieved = true;
                        }
                  }

                  if (!tripleStrikeAchieved) {
                        score = 0;
                        // Three strikes can come as the first balls of three frames in a row, or
                        // within frame index 9 using its second and third balls.
                        if (currentFrame >= 2 && rollAt(currentPlayer, currentFrame, 0) == 10 && rollAt(currentPlayer, currentFrame - 1, 0) == 10 && rollAt(currentPlayer, currentFrame - 2, 0) == 10) {
                              score = 1;
                        } else if (currentFrame == 9 && rollAt(currentPlayer, currentFrame - 1, 0) == 10 && rollAt(currentPlayer, currentFrame, 0) == 10 && rollAt(currentPlayer, currentFrame, 1) == 10) {
                              score = 1;
                        } else if (currentFrame == 9 && rollAt(currentPlayer, currentFrame, 0) == 10 && rollAt(currentPlayer, currentFrame, 1) == 10 && rollAt(currentPlayer, currentFrame, 2) == 10) {
                              score = 1;
                        }

                        if (score != 0) {
                              showAchievement(21804);
                              tripleStrikeAchieved = true;
                        }
                  }

                  if (!allChallengesAchieved) {
                        allDone = 1;

                        // Requires every column of achieved for the current mode.
                        for (int k = 0; k < achievementCount; ++k) {
                              if (achieved[mode][k] == 0) {
                                    allDone = 0;
                              }
                        }

                        if (allDone != 0) {
                              showAchievement(21805);
                              allChallengesAchieved = true;
                        }
                  }

                  if (!twoHundredAchieved && currentFrame >= 3) {
                        score = scoreAt(currentPlayer, currentFrame, false);
                        if (score >= 200 && scoreAt(currentPlayer, currentFrame - 3, false) < 200) {
                              showAchievement(21806);
                              twoHundredAchieved = true;
                        }
                  }

                  if (!allScoreChallengesAchieved) {
                        allDone = 1;

                        // Requires column 0 of all three locations.
                        for (int k = 0; k < 3; ++k) {
                              if (achieved[k][0] == 0) {
                                    allDone = 0;
                              }
                        }

                        if (allDone != 0) {
                              showAchievement(21807);
                              allScoreChallengesAchieved = true;
                        }
                  }

                  if (!timeAchieved && GameFlow.ticks >= 28800000) {
                        showAchievement(21808);
                        timeAchieved = true;
                  }

                  if (!threeHundredAchieved && currentFrame >= 3) {
                        score = scoreAt(currentPlayer, currentFrame, false);
                        if (score >= 300 && scoreAt(currentPlayer, currentFrame - 3, false) < 300) {
                              showAchievement(21809);
                              threeHundredAchieved = true;
                        }
                  }

                  // At game end, normal games and score challenges pay on the score. A met
                  // challenge counts as 300, and an unmet one scales 300 by pinsKnocked per frame
                  // played, out of ten pins. The payout grows with elapsedTicks / 60000 + 1 and
                  // with the score, and is combined with 2 through MathUtil.max.
                  if (gameFinished) {
                        score = 0;
                        if (type == 0) {
                              score = scoreAt(currentPlayer, currentFrame, false);
                        } else if (type == 1) {
                              if (isScoreChallenge(challenge)) {
                                    score = scoreAt(currentPlayer, currentFrame, false);
                              } else if (challengeMet) {
                                    score = 300;
                              } else {
                                    score = MathUtil.fixedToInt(300 * (8192 * pinsKnocked / 10 / (currentFrame + 1)));
                              }
                        }

                        int total = MathUtil.fixedToInt((GameFlow.elapsedTicks / 60000 + 1) * (409600 + score * 5324));
                        int gained = MathUtil.max(total, 2);
                        ResourceHelper.app.addChips(gained);
                        ResourceHelper.app.setSelectedIndex(18);
                        ResourceHelper.leaveRequested = true;
                        ResourceHelper.gameEnded = true;
                  }
            }
      }

      private static void showAchievement(int id) {
            // Every award also adds 100 chips and saves state.
            ResourceHelper.app.addTrophy(id);
            ResourceHelper.app.addChips(100);
            ResourceHelper.app.saveState();
      }

      public static int getTableScore(int location, int frameIndex) {
            // Only frame indices 3, 6 and 9 have a target; any other frame gives 0.
            if (frameIndex == 3) {
                  return PACE_TARGETS[location][0];
            } else if (frameIndex == 6) {
                  return PACE_TARGETS[location][1];
            } else {
                  return frameIndex == 9 ? PACE_TARGETS[location][2] : 0;
            }
      }

      public static boolean isPuzzleChallenge(int challenge) {
            return challenge == 3 || challenge == 4 || challenge == 5;
      }

      public static boolean isScoreChallenge(int challenge) {
            return challenge == 0 || challenge == 1 || challenge == 2;
      }

      public static int groupOf(int challenge, int puzzleIndex) {
            // Maps challenges 3 to 5 with puzzles 0 to 2 onto groups 0 to 8 as (challenge - 3) * 3
            // + puzzleIndex; for example, challenge 4 with puzzle 2 gives 5. Any other pair gives
            // 0.
            if (challenge == 3) {
                  if (puzzleIndex == 0) {
                        return 0;
                  } else if (puzzleIndex == 1) {
                        return 1;
                  } else if (puzzleIndex == 2) {
                        return 2;
                  }
            } else if (challenge == 4) {
                  if (puzzleIndex == 0) {
                        return 3;
                  } else if (puzzleIndex == 1) {
                        return 4;
                  } else if (puzzleIndex == 2) {
                        return 5;
                  }
            } else if (challenge == 5) {
                  if (puzzleIndex == 0) {
                        return 6;
                  } else if (puzzleIndex == 1) {
                        return 7;
                  } else if (puzzleIndex == 2) {
                        return 8;
                  }
            }

            return 0;
      }

      public static int achievementCode(int location, int index) {
            // Maps a location and column to a code; location 1 column 1, for example, gives 9.
            // Locations 1 and 2 return 0 for columns outside 0 to 4, and any other location reads
            // the array {0, 6, 7, 8, 3}.
            if (location == 1) {
                  if (index == 0) {
                        return 1;
                  } else if (index == 1) {
                        return 9;
                  } else if (index == 2) {
                        return 10;
                  } else if (index == 3) {
                        return 11;
                  } else if (index == 4) {
                        return 4;
                  }
            } else if (location == 2) {
                  if (index == 0) {
                        return 2;
                  } else if (index == 1) {
                        return 12;
                  } else if (index == 2) {
                        return 13;
                  } else if (index == 3) {
                        return 14;
                  } else if (index == 4) {
                        return 5;
                  }
            } else {
                  int[] codes = new int[]{0, 6, 7, 8, 3};
                  return codes[index];
            }

            return 0;
      }

      public static void markAchieved(int location, int code) {
            // Sets the flag for the first column whose code matches; an unknown code changes
            // nothing.
            for (int i = 0; i < achievementCount; ++i) {
                  if (achievementCode(location, i) == code) {
                        achieved[location][i] = 1;
                        return;
                  }
            }

      }

      // A tier is unlocked once at least three achievements of the previous tier are done
      public static int claimReward() {
            // Claims at most one tier per call, the lowest unclaimed tier whose previous tier
            // qualifies, and returns its index or -1. Because reset leaves claimed[0] true, the
            // first look-back is from tier 1 to tier 0.
            for (int i = 0; i < 3; ++i) {
                  if (!claimed[i]) {
                        int done = 0;
                        int k = achievementCount;

                        while (--k >= 0) {
                              if (achieved[i - 1][k] == 1) {
                                    ++done;
                              }
                        }

                        if (done >= 3) {
                              claimed[i] = true;
                              return i;
                        }
                  }
            }

            return -1;
      }

      public static int isAchieved(int location, int code) {
            // Returns the stored 0 or 1 flag for the first matching column, or 0 for an unknown
            // code.
            for (int i = 0; i < achievementCount; ++i) {
                  if (achievementCode(location, i) == code) {
                        return achieved[location][i];
                  }
            }

            return 0;
      }

      public static boolean isBonusChallenge() {
            // True in type 1 for every challenge from 3 through 14.
            return type == 1 && (isPuzzleChallenge(challenge) || challenge == 6 || challenge == 7 || challenge == 8 || challenge == 9 || challenge == 10 || challenge == 11 || challenge == 12 || challenge == 13 || challenge == 14);
      }

      public static void claimAll() {
            // Marks all three tiers as claimed, counting down from 2.
            for (int i = 3; --i >= 0; ) {
                  claimed[i] = true;
            }

      }
}
