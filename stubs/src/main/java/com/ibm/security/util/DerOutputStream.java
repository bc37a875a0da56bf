// Stand-in for the vendor JDK's com.ibm.security.util.DerOutputStream: a ByteArrayOutputStream
// that DER elements are written to.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class DerOutputStream extends ByteArrayOutputStream {

    /** Writes SEQUENCE { seq[0], seq[1], ... }. */
    public void putSequence(DerValue[] seq) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (DerValue v : seq)
            DerValue.write(body, v.getTag(), v.getContent());
        DerValue.write(this, DerValue.tag_Sequence, body.toByteArray());
    }

    public void putUTF8String(String s) throws IOException {
        DerValue.write(this, DerValue.tag_UTF8String, s.getBytes(StandardCharsets.UTF_8));
    }

    public void putDerValue(DerValue v) throws IOException {
        DerValue.write(this, v.getTag(), v.getContent());
    }
}
