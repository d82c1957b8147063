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
		if (i < 0 || i >= langCount)
			return;
		langDetected = i;
	}

	// The chosen language; -1 while none is chosen, and then the detected one counts.
	public int langCurrent = -1;

	@Override
	public String str(int id)
	{
		return str(id, langCurrent >= 0 ? langCurrent : langDetected);
	}
}
