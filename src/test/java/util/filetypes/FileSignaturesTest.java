/*
 * FileSignatures matches leading bytes against hex patterns in which spaces are ignored and "??"
 * stands for any byte. matchContentType gives the matching signature's content type, or null when
 * no signature matches.
 */
package util.filetypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Content type detection from header bytes.
 */
public class FileSignaturesTest
{
	@Test
	public void detectsTypeFromHeaderBytes()
	{
		FileSignatures sigs = new FileSignatures()
			.add("png", "89 50 4E 47 0D 0A 1A 0A", "image/png")
			.add("webp", "52494646 ???????? 57454250", "image/webp")
			.add("jpeg", "FF D8 FF", "image/jpeg");

		// The PNG pattern covers 8 bytes, so the extra trailing byte does not stop the match.
		assertEquals("image/png", sigs.matchContentType(new byte[] { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0 }));
		// "??" pairs match any byte
		assertEquals("image/webp", sigs.matchContentType("RIFF\1\2\3\4WEBPVP8 ".getBytes()));
		assertEquals("image/jpeg", sigs.matchContentType(new byte[] { (byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xE0 }));
		// too short, unknown, empty
		assertNull(sigs.matchContentType(new byte[] { (byte)0xFF, (byte)0xD8 }));
		assertNull(sigs.matchContentType("GIF89a".getBytes()));
		assertNull(sigs.matchContentType(new byte[0]));
		assertEquals(14, sigs.getRequiredByteLength());
	}

	@Test(expected = RuntimeException.class)
	public void rejectsHalfPair()
	{
		// "FF D" leaves an odd hex digit, which the FileSignature constructor must reject by
		// throwing.
		new FileSignature("bad", "FF D", "x/y");
	}
}
