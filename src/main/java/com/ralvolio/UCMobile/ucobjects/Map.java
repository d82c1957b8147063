package com.ralvolio.UCMobile.ucobjects;

import java.util.HashMap;

/**
 * One server sentence, a run of <TAG>value</TAG> pairs, parsed into tag/value pairs by
 * new Map(sentence). Parsed as CallMan.parseParams does: a value runs to the first </TAG>, so it
 * may hold nested <...>; only space, CR and LF may stand between pairs, anything else ends the
 * parse (as does a missing closing tag) and keeps the pairs read so far; a repeated tag: last wins.
 */
public class Map
{
	private final HashMap<String, String> values = new HashMap<String, String>();

	public Map(String sentence)
	{
		int i = 0, len = sentence.length();
		while (i < len) {
			char c = sentence.charAt(i);
			if (c == ' ' || c == '\r' || c == '\n') { i++; continue; }
			if (c != '<') return;
			int nameEnd = sentence.indexOf('>', i + 1);
			if (nameEnd < 0) return;
			String tag = sentence.substring(i + 1, nameEnd);
			String endTag = "</" + tag + ">";
			int valueEnd = sentence.indexOf(endTag, nameEnd + 1);
			if (valueEnd < 0) return;
			values.put(tag, sentence.substring(nameEnd + 1, valueEnd));
			i = valueEnd + endTag.length();
		}
	}

	/**
	 * The value of the tag, or null when the sentence lacks it.
	 */
	public String Get(String key)
	{
		return values.get(key);
	}

	public String TryGet(String key, String defaultValue)
	{
		String value = values.get(key);
		return value == null ? defaultValue : value;
	}

	public boolean Exists(String key)
	{
		return values.containsKey(key);
	}
}
