/*
 * Parses a hex pattern into a byte array plus a per-position mask, then tests whether a buffer
 * starts with that pattern. Parsing happens once in the constructor; match compares only the
 * masked-in positions from offset zero, so one instance can be reused for any number of buffers.
 */
package util.filetypes;

import java.util.ArrayList;

public class FileSignature {
    private final byte[] bytes;
    /**
     * flags[i] is true where bytes[i] must match exactly; false marks a wildcard position.
     */
    private final boolean[] flags;
    private final String name, contentType;

    /**
     * Parses a signature made of hex byte pairs, optionally separated by spaces.
     * A "??" pair matches any byte.
     */
    public FileSignature(final String name, final String byteStr, final String contentType) {
        final var bytes = new ArrayList<Integer>();
        boolean upperNibble = false, skip = false;
        int number = 0;
        for (int index = 0; index < byteStr.length(); index++) {
            int chr = byteStr.charAt(index);
            if (chr == '?') {
                // A '?' after a hex digit in the same pair, as in "4?", is rejected; a hex digit
                // after '?' is rejected in the branches below.
                if (upperNibble && !skip)
                    throw new RuntimeException("Invalid param 1@" + index + ": " + byteStr);
                skip = true;
            } else if (chr >= '0' && chr <= '9') {
                if (skip)
                    throw new RuntimeException("Invalid param 2@" + index + ": " + byteStr);
                chr -= '0';
                number += chr;
            } else if (chr >= 'a' && chr <= 'f') {
                if (skip)
                    throw new RuntimeException("Invalid param 3@" + index + ": " + byteStr);
                chr -= 'a';
                number += chr + 10;
            } else if (chr >= 'A' && chr <= 'F') {
                if (skip)
                    throw new RuntimeException("Invalid param 4@" + index + ": " + byteStr);
                chr -= 'A';
                number += chr + 10;
            } else if (chr == ' ') {
                // Spaces are allowed only between pairs, never between the two characters of one
                // pair.
                if (upperNibble)
                    throw new RuntimeException("Invalid param 5@" + index + ": " + byteStr);
                continue;
            } else
                throw new RuntimeException("Invalid param 6@" + index + ": " + byteStr);

            if (!upperNibble) {
                // After the first character of a pair, its value moves to the high nibble: for
                // "4D", 4 becomes 0x40, and adding 13 next gives 0x4D.
                number <<= 4;
            } else {
                if (skip) {
                    // A parsed pair is always 0..255, so -1 can mark a wildcard until the arrays
                    // are built.
                    bytes.add(-1);
                    skip = false;
                } else {
                    bytes.add(number);
                }
                number = 0;
            }
            upperNibble = !upperNibble;
        }
        // An odd number of pattern characters leaves half a byte unread.
        if (upperNibble)
            throw new RuntimeException("Invalid param 7: " + byteStr);

        this.bytes = new byte[bytes.size()];
        this.flags = new boolean[bytes.size()];
        for (int index = 0; index < this.bytes.length; index++) {
            number = bytes.get(index);
            if (number < 0) {
                flags[index] = false;
                // Wildcards are stored as -1, which equals a real 0xFF after the cast, so only
                // flags tells them apart.
                this.bytes[index] = -1;
            } else {
                flags[index] = true;
                this.bytes[index] = (byte) number;
            }
        }

        this.name = name;
        this.contentType = contentType;
    }

    public int length() {
        return bytes.length;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean match(final byte[] content) {
        // A buffer shorter than the pattern never matches; an empty pattern matches any non-null
        // buffer.
        if (bytes == null || content == null || content.length < bytes.length)
            return false;
        for (int index = 0; index < bytes.length; index++)
            if (flags[index] && bytes[index] != content[index])
                return false;
        return true;
    }
}
