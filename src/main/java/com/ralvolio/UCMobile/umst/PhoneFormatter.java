package com.ralvolio.UCMobile.umst;

/**
 * Receives the server's answer to Umst.PhoneFormat: the number as given, the title given with it
 * (may be null), the formatted number, whether the server could format it, and the caller's tag.
 */
public interface PhoneFormatter
{
	void PhoneFormatResult(String original, String title, String formatted, boolean succeeded, Object tag);
}
