package com.syrerio.mts.command;

import com.syrerio.mts.util.PermStatics;

/**
 * A Command whose payload starts with fixed token bytes. Subclasses place their encoded data after
 * those bytes.
 */
public class PaddedCmd extends Command {

    /**
     * @param c command code
     */
    public PaddedCmd(short c) {
        super(c);
        appendPaddingBytes();
    }

    /**
     * @param c command code
     * @param v command version
     */
    public PaddedCmd(short c, short v) {
        super(c, v);
        appendPaddingBytes();
    }

    /**
     * Appends the token bytes to the payload.
     */
    private void appendPaddingBytes() {
        // The payload grows by the length of PermStatics.MAGIC_V1, and the existing bytes stay at
        // the front.
        byte[] new_payload = new byte[payload.length + PermStatics.MAGIC_V1.length];

        if (payload.length > 0)
            System.arraycopy(payload, 0, new_payload, 0, payload.length); // copy payload
        System.arraycopy(PermStatics.MAGIC_V1, 0, new_payload, payload.length, PermStatics.MAGIC_V1.length);

        payload = new_payload;
    }

}
