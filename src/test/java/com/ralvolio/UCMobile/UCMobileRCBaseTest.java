/*
 * Checks the text table behind UCMobileRCBase.str. Languages 0 to 6 return their own native names.
 * Language 10, and languages 7 up to langCount, get the English text. In strings.txt, every base
 * key needs a translation for languages 1 to 6 with the same placeholders. Unknown ids give an
 * empty string.
 */
package com.ralvolio.UCMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The text table behind UCMobileRCBase.str(id, lang).
 */
public class UCMobileRCBaseTest
{
	@Test
	public void languagesOneToSixHaveEveryTextWithItsPlaceholdersAndLaterOnesFallBackToEnglish() throws Exception
	{
		String[] names = { "English", "Español", "Deutsch", "Italiano", "Nederlands", "Français", "Русский" };
		for (int lang = 0; lang < names.length; lang++)
			assertEquals(names[lang], UCMobileRCBase.str(UCMobileRCBase.IDS_LANGNAME_NATIVE, lang));
		assertEquals("English", UCMobileRCBase.str(UCMobileRCBase.IDS_LANGNAME_NATIVE, 10));
		for (int lang = 7; lang < UCMobileRCBase.langCount; lang++)
			assertEquals("Cancel", UCMobileRCBase.str(UCMobileRCBase.IDS_MNU_CANCEL, lang));
		assertEquals("Cancelar", UCMobileRCBase.str(UCMobileRCBase.IDS_MNU_CANCEL, 1));

		Map<String, String> table = new HashMap<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
				UCMobileRCBase.class.getResourceAsStream("strings.txt"), StandardCharsets.UTF_8))) {
			// Only lines with a tab after at least one character count; each is split at its first
			// tab into key and text, where a key ending in ":n" holds the text for language n.
			for (String line; (line = r.readLine()) != null; )
				if (line.indexOf('\t') > 0)
					table.put(line.substring(0, line.indexOf('\t')), line.substring(line.indexOf('\t') + 1));
		}
		for (Map.Entry<String, String> en : table.entrySet()) {
			if (en.getKey().contains(":"))
				continue;
			for (int lang = 1; lang <= 6; lang++) {
				String text = table.get(en.getKey() + ":" + lang);
				assertNotNull(en.getKey() + ":" + lang, text);
				assertEquals(en.getKey() + ":" + lang, placeholders(en.getValue()), placeholders(text));
			}
		}
	}

	/** The %x markers the code fills, in order, and whether a value is appended after a space or colon. */
	private static String placeholders(String text)
	{
		// The regex keeps only the %-markers, then appends whether the text ends with a space and
		// with a colon; "Call %s to " gives "%struefalse".
		return text.replaceAll("[^%]*(%[a-z0-9])?", "$1") + text.endsWith(" ") + text.endsWith(":");
	}

	@Test
	public void unknownIdGivesEmptyText()
	{
		assertEquals("", UCMobileRCBase.str(2, 0));
		assertEquals("", UCMobileRCBase.str(99999, 3));
	}
}
