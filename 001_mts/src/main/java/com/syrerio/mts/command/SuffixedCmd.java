package com.syrerio.mts.command;

import com.syrerio.mts.util.PermStatics;

/**
 * A Command whose payload starts with the MAGIC_V2 bytes. Subclasses add their DER data after those
 * bytes.
 */
public class SuffixedCmd extends Command {

    /**
     * @param c command code
     */
    public SuffixedCmd(short c) {
        super(c);
        appendSuffixBytes();
    }

    /**
     * @param c command code
     * @param v command version
     */
    public SuffixedCmd(short c, short v) {
        super(c, v);
        appendSuffixBytes();
    }

    /**
     * Appends the token bytes to the payload.
     */
    private void appendSuffixBytes() {
        // The payload grows by MAGIC_V2.length, and the existing bytes stay first.
        byte[] new_payload = new byte[payload.length + PermStatics.MAGIC_V2.length];

        if (payload.length > 0)
            System.arraycopy(payload, 0, new_payload, 0, payload.length); // copy payload
        System.arraycopy(PermStatics.MAGIC_V2, 0, new_payload, payload.length, PermStatics.MAGIC_V2.length);

        payload = new_payload;
    }

}
