package util;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * JSON helpers for request bodies.
 */
public class JSON
{
	/**
	 * The object's text as UTF-8 bytes; null gives null.
	 */
	public static byte[] toBytes(JSONObject jo)
	{
		if(jo == null) return null;
		return jo.toString().getBytes(StandardCharsets.UTF_8);
	}
}
