package com.ralvolio.UCMobile;

import android.content.res.Resources;

// Static resource collection
public final class UCMobileRC extends UCMobileRCBase
{
	public final static UCMobileRC instance = new UCMobileRC();

	private UCMobileRC()
	{
		super();
	}

	// Sets the detected language number from the application resources
	public static void setLanguage(Resources res)
	{
		if (res == null)
			return;
		String s = res.getString(R.string.lang_index);
		if (s == null)
			return;
		int i = Integer.valueOf(s);
		if (i < 0 || i >= 11)
			return;
		langDetected = i;
	}

	public int langCurrent = 0;
}
