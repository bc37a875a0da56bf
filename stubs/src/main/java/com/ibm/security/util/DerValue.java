// Stand-in for the vendor JDK's com.ibm.security.util.DerValue: one DER element (a one-byte tag,
// a definite length, short or long form, and the content bytes).
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_UTF8String = 0x0C;
    public static final byte tag_Sequence = 0x30;

    private final byte tag;
    private final byte[] content;

    public DerValue(byte tag, byte[] content) {
        this.tag = tag;
        this.content = content.clone();
    }

    /** Parses one whole DER element; anything left over is an error. */
    public DerValue(byte[] encoded) throws IOException {
        if (encoded == null)
            throw new IOException("no DER data");
        int[] pos = {0};
        DerValue v = read(encoded, pos, encoded.length);
        if (pos[0] != encoded.length)
            throw new IOException("extra data after the DER element");
        this.tag = v.tag;
        this.content = v.content;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
        write(out, tag, content);
        return out.toByteArray();
    }

    public BigInteger getInteger() throws IOException {
        if (tag != tag_Integer)
            throw new IOException("not an INTEGER: tag 0x" + Integer.toHexString(tag & 0xFF));
        if (content.length == 0)
            throw new IOException("empty INTEGER");
        return new BigInteger(content);
    }

    public String getUTF8String() throws IOException {
        if (tag != tag_UTF8String)
            throw new IOException("not a UTF8String: tag 0x" + Integer.toHexString(tag & 0xFF));
        return new String(content, java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.format("[DerValue tag 0x%02X, %d bytes:", tag & 0xFF, content.length));
        for (byte b : content)
            sb.append(String.format(" %02X", b & 0xFF));
        return sb.append(']').toString();
    }

    /** Writes tag, definite length and content. */
    static void write(ByteArrayOutputStream out, byte tag, byte[] content) {
        out.write(tag);
        int len = content.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                out.write(len >>> (8 * i));
        }
        out.write(content, 0, len);
    }

    /** Reads one element of buf starting at pos[0] and ending before end; pos[0] moves past it. */
    static DerValue read(byte[] buf, int[] pos, int end) throws IOException {
        int p = pos[0];
        if (end - p < 2)
            throw new IOException("truncated DER element");
        byte tag = buf[p++];
        if ((tag & 0x1F) == 0x1F)
            throw new IOException("multi-byte DER tags are not supported");
        int len = buf[p++] & 0xFF;
        if (len == 0x80)
            throw new IOException("indefinite DER length");
        if (len > 0x80) {
            int n = len - 0x80;
            if (n > 4 || end - p < n)
                throw new IOException("bad DER length");
            len = 0;
            for (int i = 0; i < n; i++)
                len = (len << 8) | (buf[p++] & 0xFF);
            if (len < 0)
                throw new IOException("bad DER length");
        }
        if (len > end - p)
            throw new IOException("DER length " + len + " runs past the data");
        byte[] content = new byte[len];
        System.arraycopy(buf, p, content, 0, len);
        pos[0] = p + len;
        return new DerValue(tag, content);
    }

    byte getTag() {
        return tag;
    }

    byte[] getContent() {
        return content;
    }
}
