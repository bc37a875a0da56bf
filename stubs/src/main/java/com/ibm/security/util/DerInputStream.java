// Stand-in for the vendor JDK's com.ibm.security.util.DerInputStream: reads DER elements from a buffer.
package com.ibm.security.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DerInputStream {

    private final byte[] buf;
    private final int[] pos = {0};

    public DerInputStream(byte[] data) throws IOException {
        if (data == null)
            throw new IOException("no DER data");
        this.buf = data.clone();
    }

    /** Reads the next element, which must be a SEQUENCE, and returns its elements. */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerValue seq = DerValue.read(buf, pos, buf.length);
        if (seq.getTag() != DerValue.tag_Sequence)
            throw new IOException("not a SEQUENCE: tag 0x" + Integer.toHexString(seq.getTag() & 0xFF));
        byte[] body = seq.getContent();
        List<DerValue> items = new ArrayList<>(Math.max(startLen, 1));
        int[] p = {0};
        while (p[0] < body.length)
            items.add(DerValue.read(body, p, body.length));
        return items.toArray(new DerValue[0]);
    }
}
