/*
 * Timers that measure time against one shared tick clock rather than the system clock.
 * initialise_timer sets the tick size and zeroes the clock, and each increment_time_ticks call
 * advances it by one tick. Each instance arms itself with reset_timeout, becomes timed out once
 * the clock reaches its border, and stays so until stop_timeout or another reset_timeout.
 */
package dk.dradavik.epicare.mobile2;

public class Timeout
{
	private static final Boolean debug = true;

	private Boolean debugEnabled = true;
	private String extraTag;

	// Static variables created once upon import
	static private Long mTickPeriod = -1L;
	/**
	 * Shared clock value, read and written under the Timeout.class lock by the static methods.
	 */
	static private Long mActualTime = 0L;

	private Long mTime_Border    = -1L;
	private Long mTimeout_period = -1L;
	private Long mTime_start     = -1L;
	private Long mTime_stop      = -1L;
	private Boolean mTimed_out   = false;
	Boolean mTimer_started       = false;

	Timeout(Long timeout_period, String extra, Boolean debug_enabled)
	{
		mTimeout_period = timeout_period;
		this.extraTag = "Timer" + extra;
		this.debugEnabled = debug_enabled;
	}

	private static Long get_actual_time()
	{
		Long aTime;
		synchronized (Timeout.class)
		{
			aTime = mActualTime;
		}
		return aTime;
	}

	public static void increment_time_ticks()
	{
		synchronized (Timeout.class)
		{
			mActualTime += mTickPeriod;
		}
		if (debug)
		{
			String printout = "Tick incremented :" + Long.toString(mActualTime);
		}
	}

	public static void initialise_timer(Long tick_period)
	{
		synchronized (Timeout.class)
		{
			mTickPeriod = tick_period;
			mActualTime = 0L;
		}
	}

	// Stop running timer (flags are reset no time border)
	public void stop_timeout()
	{
		mTimer_started = false;
		mTimed_out     = false;
	}

	// Set timer for a given period already used time is discarded
	public void reset_timeout(Long temp_period)
	{
		// All that matters here is when the timeout borders
		mTime_Border   = get_actual_time() + mTimeout_period;
		mTimer_started = true;
		mTimed_out     = false;

		// The border that remains is the current clock plus temp_period.
		mTime_Border   = get_actual_time() + temp_period;
	}

	public Boolean has_timed_out()
	{
		if (mTimer_started)
		{
			long time_gone;
			if ( mTimed_out )
				return true;
			else
			{
				// With a tick of 100 and a clock of 500, reset_timeout(300) sets the border to
				// 800; three more ticks reach 800 and this returns true, and it keeps returning
				// true until stop_timeout or reset_timeout.
				if ( mTime_Border <= get_actual_time())
				{
					if (debugEnabled)
					{
						time_gone = mActualTime - mTime_Border;
						String printout = "timedout :" + Long.toString(time_gone);
					}
					mTimed_out = true;
					return true;
				}
			}
		}
		return false;
	}
}
