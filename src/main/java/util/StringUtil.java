package util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * String conversions shared by the HTTP and sign-in code.
 */
public class StringUtil
{
	/**
	 * Decodes UTF-8 bytes; null gives null.
	 */
	public static String stringFromBytesUtf8(byte[] bytes)
	{
		if(bytes == null) return null;
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Encodes a value for a URL query (UTF-8, space as '+'); null gives "".
	 */
	public static String urlEncode(String s)
	{
		if(s == null) return "";
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			// UTF-8 is always supported
			throw new RuntimeException(e);
		}
	}
}
