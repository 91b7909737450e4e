/*
 * MIDlet base class that drives a frame loop through Display.callSerially: each run() does one
 * frame and schedules itself again while the app is neither paused nor quitting. Frame time is a
 * rolling average of the last eight frame durations, each capped at 500 ms, and is passed to the
 * subclass tick. startApp, pauseApp and destroyApp communicate with run through flags, and
 * callbackPending, checked under the object's monitor, stops startApp from scheduling a second run
 * while one is already scheduled. Subclasses supply painting, ticking, key handling and state
 * notifications.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet
		implements
			Runnable
{
	private long lastTimeMillis;
	private int frameIndex;
	private int[] frameTimes;
	/**
	 * Running sum of the capped frameTimes entries, so shifting it right by 3 gives their mean.
	 */
	private int accumulator;
	private boolean started;
	private boolean initialized;

	protected boolean quitRequested;
	private boolean forcedDestroy;
	private boolean paused;
	private boolean resumePending;
	/**
	 * True while a run is scheduled; cleared only when run stops rescheduling itself.
	 */
	private boolean callbackPending;

	static GameMidlet instance;
	/**
	 * When set, the page timer is skipped for one frame; run clears it every frame.
	 */
	static boolean skipTick;
	static boolean transitioning;
	
	protected GameMidlet()
	{
		instance = this;
		Device.attach(this);
	}
	
	public abstract void paint(Graphics _g);
	
	public abstract void tick(int frameTime);
	
	public abstract void onKeyEvent(int key, int type);
	
	public abstract void notifyState(int state);

	public void run()
	{
		try
		{
			if (!initialized)
			{
				frameTimes = new int[1 << 3];
				initTiming();
				Device.initialize();
				notifyState(2);
				initialized = true;
			}

			// startApp sets resumePending after a pause; the next run notifies state 1 and
			// unpauses.
			if (resumePending)
			{
				notifyState(1);
				Device.setMode(1);
				paused = false;
				resumePending = false;
				Device.flushFrame();
			}

			if (!paused && !quitRequested)
			{
				// Time management
				long nowTime = System.currentTimeMillis();
				int elapsedTime = (int)(nowTime - lastTimeMillis);
				lastTimeMillis = nowTime;
				// Replaces the oldest capped sample with the newest. Example: with every slot at
				// 40 the sum is 320; a 120 ms frame replacing a 40 makes it 400, so frameTime is
				// 50.
				accumulator -= Math.min(frameTimes[frameIndex], 500);
				accumulator += Math.min(elapsedTime, 500);
				frameTimes[frameIndex] = elapsedTime;
				// Masking with 7 wraps the index from 7 back to 0.
				frameIndex = (frameIndex + 1) & ((1 << 3) - 1);
				int frameTime = accumulator >> 3;

				// Do pages timer
				if(!skipTick)
				{
					StartupMenu appAdvert = Device.getStartupMenu();
					// Reads the slot just written, the uncapped duration of the current frame.
					int DeltaTime = frameTimes[(frameIndex - 1 < 0 ? 7 : frameIndex - 1)];
					// Adds frame time to the page counter; once it passes the limit, form 2 is
					// selected, the flag is cleared and state 5 is notified.
					if(appAdvert.flagA && appAdvert.limit != 0)
					{
		    			appAdvert.pageCount += DeltaTime;
		                if(appAdvert.pageCount > appAdvert.limit){
		                	appAdvert.currentForm = 2;
		                	appAdvert.flagA = false;
		                	GameMidlet.instance.notifyState(5);
		                }
					}
				}
				skipTick = false;
				System.gc();

				// Simulation
				tick(frameTime);

				// Draw
				Device.setMode(2);

				// Update everything
				Device.flushFrame();
			}

			// Conserve CPU
			Thread.sleep(10);
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Reschedule thread
			if (!quitRequested && !paused)
			{
				Display.getDisplay(this).callSerially(this);
			}
			else
			{
				synchronized (this)
				{
					// Clearing the flag lets a later startApp schedule the loop again.
					callbackPending = false;
				}
			}
		}

		// End session
		if (quitRequested && !forcedDestroy)
		{
			Resources.stopSound();
			Device.shutdown();
			notifyState(3);
			notifyDestroyed();
		}
	}

	protected void destroyApp(boolean forced)
	{   		
		Resources.stopSound();
		Device.shutdown();
		forcedDestroy = forced;
		quitRequested = true;

		if (forced)
		{   			
			notifyState(3);
		}
	}

	/**
	 * Does nothing if already paused. Once paused is set, run stops rescheduling itself.
	 */
	protected void pauseApp()
	{
		if (!paused)
		{
			Device.suspend();			
			Resources.stopSound();
			notifyState(0);			
			Device.setMode(0);
			paused = true;
		}
	}

	protected void startApp()
	{
		if (started && paused)
		{
			// Resetting the clock keeps the time spent paused from counting as a frame.
			lastTimeMillis = System.currentTimeMillis();
			resumePending = true;

			synchronized (this)
			{
				if (paused && !callbackPending)
				{
					callbackPending = true;
					Display.getDisplay(this).callSerially(this);
				}
			}

			return;
		}

		if (!started)
		{
			Device.setVisible(true);

			synchronized (this)
			{
				if (!callbackPending)
				{
					callbackPending = true;
					Display.getDisplay(this).callSerially(this);
				}
			}

			started = true;
		}
	}

	/**
	 * Fills all eight slots with 40 ms (25 frames per second) and sets the sum to 8 × 40 = 320 so
	 * it matches the slots. frameTimes must already exist, which run's first call ensures.
	 */
	protected final void initTiming()
	{
		lastTimeMillis = System.currentTimeMillis();
		frameIndex = 0;

		for (int i = 0; i < (1 << 3); i++)
		{
			frameTimes[i] = 1000 / 25;
		}

		accumulator = (1000 / 25) << 3;
	}

	public static void setCurrent(Displayable _current)
	{
		Display.getDisplay(instance).setCurrent(_current);
	}

	public static boolean openUrl(String url)
	{
		// Returns false if platformRequest throws; on success the app is destroyed unforced.
		boolean result = true;
		try
		{
			instance.platformRequest(url);
			instance.destroyApp(false);
		}
		catch (Exception _exception)
		{
			result = false;
		}
		return result;
	}
}
