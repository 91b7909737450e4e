/*
 * Static glue between the platform and the game. Key events queued by enqueueEvent are drained by
 * pollEvents into GameFlow and SaveManager key state; pollEvents then runs fixed 20 ms simulation
 * ticks and returns a one-shot result code. State switches happen in two steps: changeState loads
 * resources and records the target, and exitState applies it and resets timing. The class also
 * holds small helpers for arrays, random numbers, record storage and a replayable soft-key queue.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class EngineCore
{
// services
	private static int[] events = new int[0x40];

	/**
	 * Counts ints rather than events; each event takes four ints, so the 64-int buffer holds 16
	 * events.
	 */
	private static int eventCount;

	private static Random random = new Random();

	/**
	 * Written by changeState and consumed by exitState; 0 means no change is pending.
	 */
	private static int pendingState;

	private static int elapsed;

	/**
	 * Milliseconds of simulation time owed; while negative, more ticks are due.
	 */
	private static int tickBudget;

	/**
	 * Returned once by pollEvents and then cleared: 1 comes from action 3 with gameAction 9, and 2
	 * comes from a leave request.
	 */
	private static int pendingResult;

	private static boolean ready;

	/**
	 * Soft-key commands added since the last beginBatch, replayed by flushQueue; holds up to
	 * three.
	 */
	private static int[] queued = new int[3];

	private static int queuedCount;

// services
	public static void arraycopy(Object src, int srcPos, Object dest, int destPos,
			int length)
	{
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	/**
	 * Allocates an array of the same kind as the argument, or returns null for any other type.
	 */
	public static Object newArray(Object array, int length)
	{
		if (array instanceof int[])
		{
			return new int[length];
		}
		else if (array instanceof int[][])
		{
			return new int[length][];
		}

		return null;
	}

	public static int arrayLength(Object array)
	{
		if (array instanceof int[])
		{
			return ((int[])array).length;
		}
		else if (array instanceof int[][])
		{
			return ((int[][])array).length;
		}

		return -1;
	}

	public static void clearInts(int[] array, int offset, int count, int value)
	{
		// value is ignored; always fills with zero
		for (int i = 0; i < count; i++)
		{
			array[offset + i] = 0;
		}
	}

	/**
	 * Clearing the sign bit keeps the value non-negative, so the result lies in [0, bound); a
	 * bound of zero throws ArithmeticException.
	 */
	public static int randomInt(int bound)
	{
		return (random.nextInt() & 0x7FFFFFFF) % bound;
	}

	public static byte[] loadData()
	{
		return Resources.readRecord("gamedata0");
	}

	public static void saveData(byte[] data)
	{
		Resources.writeRecord("gamedata0", data, 0);
	}

	/**
	 * Writes a null record under the same store name used by saveData.
	 */
	public static void resetData()
	{
		saveData(null);
	}

	public static void beginBatch()
	{
		Device.stopSounds();
		queuedCount = 0;
	}

	public static void queueValue(int command)
	{
		queued[queuedCount++] = command;
		Device.addSoftKey(command, 0);
	}

	/**
	 * Stops sounds and then adds again every soft key queued since the last beginBatch.
	 */
	public static void flushQueue()
	{
		Device.stopSounds();

		for (int i = 0; i < queuedCount; i++)
		{
			Device.addSoftKey(queued[i], 0);
		}
	}

	public static boolean isReady()
	{
		return ready;
	}

// core
	public static int pollEvents(int elapsedMs)
	{
		synchronized (events)
		{
			// Each event is read as four ints: synthetic flag, action, key code and game action.
			// Only events whose flag is 0 are handled.
			for (int i = 0; i < eventCount;)
			{
				int synthetic = events[i++];
				int action = events[i++];
				int keyCode = events[i++];
				int gameAction = events[i++];

				if (synthetic == 0)
				{
					// Raises the result to at least 1 and handles the event no further.
					if (action == 3 && gameAction == 9)
					{
						if (pendingResult < 1)
						{
							pendingResult = 1;
						}

						continue;
					}
					else if (action == 0 && keyCode == 0)
					{
						// A key code of 0 with action 0 toggles scene hiding and handles the event
						// no further.
						SaveManager.hideScene = !SaveManager.hideScene;
						continue;
					}

					if (action == 3)
					{
						// Remap some action-3 codes to special negative actions
						if (gameAction == 1 || gameAction == 0 || gameAction == 32)
						{
							// These codes become action-0 events with special negative game
							// actions, so GameFlow.handleKey receives them as presses.
							gameAction = -32768;
							action = 0;
						}
						else if (gameAction == 5 || gameAction == 13)
						{
							gameAction = -32767;
							action = 0;
						}
					}

					if (action == 0 || action == 1)
					{
						GameFlow.handleKey(keyCode, gameAction, action);
					}

					int horizontalDir = MathUtil.horizontalKeyDir(gameAction);
					int verticalDir = MathUtil.verticalKeyDir(gameAction);

					// Directions are kept on a press or repeat and cleared on any other action, so
					// releasing a key stops movement.
					if (MathUtil.isPressOrRepeat(action))
					{
						SaveManager.keyDirX = horizontalDir;
						SaveManager.keyDirY = verticalDir;
						SaveManager.leftHeld = gameAction == 52;
						SaveManager.rightHeld = gameAction == 54;
					}
					else
					{
						SaveManager.keyDirX = 0;
						SaveManager.keyDirY = 0;
						SaveManager.leftHeld = false;
						SaveManager.rightHeld = false;
					}
				}
			}

			// Cleared while the lock is still held, so events queued during processing are not
			// lost.
			eventCount = 0;
		}

		// Simulation
		tickBudget -= elapsedMs;
		int loops = 0;
		while (tickBudget < 0)
		{
			if (loops++ == 10)
			{
				tickBudget = 0;
				break;
			}

			GameFlow.tick(SaveManager.keyDirX, SaveManager.keyDirY);
			tickBudget += 20;
			elapsed += 20;
		}

		// A leave request sets the result to 2, overriding any earlier value.
		if (ResourceHelper.leaveRequested)
		{
			ResourceHelper.leaveRequested = false;
			pendingResult = 2;
		}

		int result = pendingResult;
		pendingResult = 0;
		return result;
	}

	public static void render(Graphics _g)
	{
		GraphicsContext.begin(_g, Resources.getScreenWidth(), Resources.getScreenHeight());
		GameFlow.paint(SaveManager.hideScene, SaveManager.leftHeld, SaveManager.rightHeld);
	}

	public static void enqueueEvent(int keyCode, int action)
	{
		synchronized (events)
		{
			if (eventCount < events.length)
			{
				// For action 3 the key code is used directly as the game action; other actions are
				// mapped through Resources.keyToAction. Events arriving while the buffer is full
				// are dropped.
				int gameAction = (action == 3) ? keyCode : Resources.keyToAction(keyCode);

				events[eventCount++] = 0;
				events[eventCount++] = action;
				events[eventCount++] = keyCode;
				events[eventCount++] = gameAction;
			}
		}
	}

	public static void requestLeave()
	{
		pendingResult = 2;
	}

	public static void init()
	{
		ResourceTable.init();
		GraphicsContext.init(Resources.getScreenWidth(), Resources.getScreenHeight());
		SaveManager.load(true);
	}

	public static void markReady()
	{
		ready = true;
	}

	public static void changeState(int newState)
	{
		// Loads saved data with the flag false only for state 5. States 2 to 4 select
		// BowlingGame.type 0 to 2 and load resource segments 1 and 2 before the release at the
		// end.
		SaveManager.load(newState != 5);

		switch (newState)
		{
			case 2:
			case 3:
			case 4:
				{
					BowlingGame.type = (newState - 2);
					ResourceTable.activate();
					ResourceTable.loadSegment(1);
					ResourceTable.loadSegment(2);
					break;
				}
			case 8:
				{
					SaveManager.loadLocation(BowlingGame.mode);
					break;
				}
		}

		pendingState = newState;
		ResourceTable.release();
	}

	/**
	 * Applies any pending state, then always replays the soft keys, clears the tick budget and any
	 * result, and restarts frame timing on the running MIDlet.
	 */
	public static void exitState()
	{
		if (pendingState != 0)
		{
			switch (pendingState)
			{
				case 2:
				case 3:
				case 4:
				{
					SaveManager.clearPendingAndSave();
					ScoreBoard.initLayout();
					GameFlow.init();
					GameFlow.resetState(true);
					break;
				}
				case 7:
				{
					GameFlow.restartLevel();
					break;
				}
				case 8:
				{
					ScoreBoard.initLayout();
					GameFlow.resumeSavedGame();
					break;
				}
			}

			pendingState = 0;
		}

		flushQueue();
		tickBudget = 0;
		elapsed = 0;
		pendingResult = 0;
		GameMidlet.instance.initTiming();
	}
}
