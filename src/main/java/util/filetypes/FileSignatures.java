/*
 * Keeps an ordered list of file signatures and finds the first one that a buffer starts with. It
 * also tracks the longest pattern, so callers know how many leading bytes to read.
 */
package util.filetypes;

import java.util.ArrayList;

public class FileSignatures {
    private ArrayList<FileSignature> signatures;
    private int maxSignatureLen;

    public FileSignatures() {
        signatures = new ArrayList<>();
        maxSignatureLen = 0;
    }

    public FileSignatures add(final FileSignature fs) {
        signatures.add(fs);
        final int signatureLength = fs.length();
        if (signatureLength > maxSignatureLen)
            maxSignatureLen = signatureLength;
        return this;
    }

    public FileSignatures add(final String name, final String sig, final String contentType) {
        add(new FileSignature(name, sig, contentType));
        return this;
    }

    public String matchContentType(final byte[] content) {
        final var sig = match(content);
        if (sig == null)
            return null;
        return sig.getContentType();
    }

    public FileSignature match(final byte[] content) {
        if (content == null || content.length == 0)
            return null;

        // Order of addition decides ties: when several signatures match, the earliest added one
        // wins.
        for (int index = 0; index < signatures.size(); index++) {
            final var fs = signatures.get(index);
            if (fs.match(content))
                return fs;
        }

        return null;
    }

    public int getRequiredByteLength() {
        // This is the longest pattern plus two: 10 when the longest signature is 8 bytes, and 2
        // when none have been added.
        return maxSignatureLen + 2;
    }
}
