/*
 * Runs a question round between a player's save and a partner's save, keeping all progress in
 * static fields. start must be called before getText or submit, and reset drops the two saves.
 * start fills the partner's digits 0 to 4 and picks the first question. Each submit either checks
 * the answer against the partner's digit (state 1) or stores it in the player's save (state 2),
 * then flips the state and picks the next question. State 3 ends the round, after six guesses or
 * when nothing is left to pick. Digits use 1 and 2 as answers and 0 as unset.
 */
import java.util.Vector;

public final class Session {
	public static int getState() {
		return state;
	}

	/**
	 * Returns null while no question is set. Questions 0 to 4 use the fixed texts, with 0, 1 and 3
	 * filled in from the partner. Questions 5 to 24 use the guess or answer text at question - 5,
	 * depending on state.
	 */
	public static String getText() {
		String text = null;
		if (question >= 0) {
			int id;
			int type;
			int item;
			if (question < 5) {
				id = textIds[question];
				type = 0;
				text = Resources.getString(id);
				// Question 3 draws from item type 0 or 2, and question 1 from type 1 or 3, chosen
				// by the partner's gender. With no top item, gender 0 falls back to item 1 and
				// other genders to item 0.
				if (question == 1 || question == 3) {
					if (question == 3) {
						if (partner.getGender() == 0) {
							type = 0;
							item = partner.getTopByte(type);
							if (item == -1)
								item = 1;
						} else {
							type = 2;
							item = partner.getTopByte(type);
							if (item == -1)
								item = 0;
						}
					} else {
						if (partner.getGender() == 0) {
							type = 1;
							item = partner.getTopByte(type);
							if (item == -1)
								item = 1;
						} else {
							type = 3;
							item = partner.getTopByte(type);
							if (item == -1)
								item = 0;
						}
					}
					String usedItemName = Resources.getString(ItemTable.items[type][item][3]);
					// A digit of 2 swaps the name for a random different one of the same type. The
					// type therefore needs at least two distinct names for the loop to end.
					if (partner.getDigit(question) == 2) {
						String otherItemName = null;
						do {
							otherItemName = Resources
									.getString(ItemTable.items[type][FixedMath
											.nextRandom(ItemTable.items[type].length)][3]);
						} while (usedItemName.equals(otherItemName));
						usedItemName = otherItemName;
					}
					text = Resources.format(text,
							new String[] { usedItemName });
				} else if (question == 0) {
					boolean hasTrophy = partner.getDigit(question) == 1;
					String trophyName = partner.pickName(hasTrophy);

					text = Resources.format(text,
							new String[] { trophyName });
				}
			} else {
				int code = -1;
				if (state == 1)
					code = guessTextIds[question - 5];
				else if (state == 2)
					code = answerTextIds[question - 5];
				text = Resources.getString(code);
			}
		}
		return text;
	}

	/**
	 * Twenty entries each, indexed by question - 5 for questions 5 to 24.
	 */
	private static int[] guessTextIds = { 393217, 393219, 393221, 393223, 393225,
			393227, 393229, 393231, 393233, 393235, 393237, 393239, 393241,
			393243, 393245, 393247, 393249, 393251, 393253, 393255 };
	private static int[] answerTextIds = { 393218, 393220, 393222, 393224, 393226,
			393228, 393230, 393232, 393234, 393236, 393238, 393240, 393242,
			393244, 393246, 393248, 393250, 393252, 393254, 393256 };

	private static int[] textIds = { 393257, 393258, 393259, 393260, 393261 };
	private static GameSave player;
	private static GameSave partner;
	private static boolean[] asked;
	private static int question = -1;
	private static int state;

	private static boolean correct;

	private static int rightCount;

	private static int guessCount;

	/**
	 * Questions the partner has a digit for and that have not been guessed yet. Question 0 also
	 * needs trophy names to exist.
	 */
	private static Vector askableQuestions() {
		Vector indices = new Vector(25);
		for (int i = 0; i < 25; i++) {
			if (asked[i])
				continue;
			if (partner.getDigit(i) != 0)
				if (i != 0 || CafeManager.getTrophyNames() != null)
					indices.addElement(new Integer(i));
		}
		return indices;
	}

	// indices 5..24 that are still unset in the player's save
	private static Vector unansweredQuestions() {
		Vector indices = new Vector(20);
		for (int i = 5; i < 25; i++) {
			if (player.getDigit(i) == 0)
				indices.addElement(new Integer(i));
		}
		return indices;
	}

	public static boolean isDone() {
		if (askableQuestions().size() == 0)
			return true;
		return false;
	}

	/**
	 * The state flips before the next question is picked, so pickQuestion works for the new state.
	 * After a guess of question 7, state becomes 2, and while the player's digit 7 is still 0 the
	 * same question comes back for the player to answer. guessCount only grows in state 1, so the
	 * sixth guess ends the round.
	 */
	public static void submit(int answer) {
		if (state == 2)
			player.setDigit(question, answer);
		else if (state == 1) {
			guessCount++;
			asked[question] = true;
			if (answer == partner.getDigit(question)) {
				rightCount++;
				correct = true;
			} else
				correct = false;
		}
		state = state == 1 ? 2 : 1;
		question = pickQuestion();
		if (guessCount > 5) {
			state = 3;
			return;
		}
		// With nothing left to answer in state 2, the round goes straight back to guessing; with
		// nothing left to guess, it ends.
		if (question == -1) {
			if (state == 1) {
				state = 3;
				return;
			}
			if (state == 2) {
				state = 1;
				question = pickQuestion();
				if (question == -1)
					state = 3;
			}
		}
	}

	private static int pickQuestion() {
		int picked = 0;
		Vector candidates = null;
		if (state == 1)
			candidates = askableQuestions();
		else {
			// In answer mode, a question 5 or above that the player has not answered is repeated.
			// Otherwise a random unanswered one from 5 to 24 is taken.
			if (player.getDigit(question) == 0) {
				if (question >= 5)
					return question;
			}
			candidates = unansweredQuestions();
		}
		int size = candidates.size();
		if (size == 0)
			picked = -1;
		else {
			picked = ((Integer) candidates.elementAt(FixedMath.nextRandom(size)))
					.intValue();
		}
		return picked;
	}

	public static void start(GameSave player, GameSave partner) {
		Session.player = player;
		Session.partner = partner;
		state = 1;
		asked = new boolean[25];
		int count = partner.getCount();
		String[] trophies = CafeManager.getTrophyNames();
		byte trophy;
		// The trophy digit is 1 when the partner's count equals the number of trophy names, or on
		// a random draw when the count is positive. With no names it is 2. && binds before ||, so
		// a count of 3 against three names always gives 1.
		if (trophies != null) {
			if (count == trophies.length || count > 0
					&& FixedMath.nextRandom(2) == 1)
				trophy = 1;
			else
				trophy = 2;
		} else
			trophy = 2;
		partner.setDigit(0, trophy);
		partner.setDigit(1, FixedMath.nextRandom(2) == 1 ? 1 : 2);
		// Digits 2 and 4 compare partner with player. Each is 1 when the partner's score, or the
		// partner's count against the player's entry list size, is higher, and 2 otherwise.
		partner.setDigit(2, partner.getScore() > player.getScore() ? 1 : 2);
		partner.setDigit(3, FixedMath.nextRandom(2) == 1 ? 1 : 2);
		partner.setDigit(4, count > player.listEntries().size() ? 1 : 2);
		question = pickQuestion();
		guessCount = 0;
		correct = false;
		rightCount = 0;
	}

	public static boolean isLastCorrect() {
		return correct;
	}

	public static int getCorrectCount() {
		return rightCount;
	}

	/**
	 * Only the saves and the asked array are cleared. State, question and the counters keep their
	 * values until the next start.
	 */
	public static void reset() {
		player = null;
		partner = null;
		asked = null;
	}
}
