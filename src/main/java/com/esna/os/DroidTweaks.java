package com.esna.os;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Small threading helpers.
 */
public class DroidTweaks
{
	private static ScheduledThreadPoolExecutor delayed;

	/**
	 * Runs the runnable on a background thread after delayMs milliseconds. One shared daemon
	 * thread serves all delayed runnables, so they should be short.
	 */
	public static synchronized void runBackgroundThreadDelayed(Runnable r, long delayMs)
	{
		if(delayed == null)
		{
			delayed = new ScheduledThreadPoolExecutor(1, new ThreadFactory()
			{
				@Override
				public Thread newThread(Runnable r)
				{
					Thread t = new Thread(r, "DroidTweaks.delayed");
					t.setDaemon(true);
					return t;
				}
			});
		}
		delayed.schedule(r, delayMs, TimeUnit.MILLISECONDS);
	}
}
