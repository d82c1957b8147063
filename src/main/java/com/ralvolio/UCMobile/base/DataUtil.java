package com.ralvolio.UCMobile.base;

/**
 * Checks on user input.
 */
public class DataUtil
{
	/**
	 * True when s is not empty and every character of s is one of allowed.
	 */
	public static boolean limitedWith(String s, String allowed)
	{
		if(s == null || s.length() == 0) return false;
		for(int i = 0; i < s.length(); i++)
		{
			if(allowed.indexOf(s.charAt(i)) < 0) return false;
		}
		return true;
	}
}
