package com.ralvolio.UCMobile.sys;

import android.os.Build;

/**
 * The Android version and device this app runs on, as reported at login and in logs.
 */
public class VersionVerification
{
	public static int apiLevel()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * @param brief true: the device model alone, made safe for the '/'- and '_'-separated login and
	 *              installation strings; false: manufacturer, model, release and build, for logs
	 */
	public static String platform(boolean brief)
	{
		if(brief) return String.valueOf(Build.MODEL).replaceAll("[/_<>]", "-");
		return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), " + Build.DISPLAY;
	}
}
