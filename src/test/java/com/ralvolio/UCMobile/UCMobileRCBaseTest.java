package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The text table behind UCMobileRCBase.str(id, lang).
 */
public class UCMobileRCBaseTest
{
	@Test
	public void languagesFallBackToEnglishExceptNativeNames()
	{
		String[] names = { "English", "Español", "Deutsch", "Italiano", "Nederlands", "Français", "Русский" };
		for (int lang = 0; lang < names.length; lang++)
			assertEquals(names[lang], UCMobileRCBase.str(UCMobileRCBase.IDS_LANGNAME_NATIVE, lang));
		assertEquals("English", UCMobileRCBase.str(UCMobileRCBase.IDS_LANGNAME_NATIVE, 10));
		for (int lang = 1; lang < UCMobileRCBase.langCount; lang++)
			assertEquals(UCMobileRCBase.str(UCMobileRCBase.IDS_MNU_CANCEL, 0), UCMobileRCBase.str(UCMobileRCBase.IDS_MNU_CANCEL, lang));
		assertEquals("Cancel", UCMobileRCBase.str(UCMobileRCBase.IDS_MNU_CANCEL, 0));
	}

	@Test
	public void unknownIdGivesEmptyText()
	{
		assertEquals("", UCMobileRCBase.str(2, 0));
		assertEquals("", UCMobileRCBase.str(99999, 3));
	}
}
