/*
 * Stores the given array itself, and encode returns that same array, so a change to either shows
 * in the other.
 */
package com.syrerio.mts;

/**
 * A user's credentials as the server sent them: one DER element, kept opaque and handed back
 * to the server unchanged.
 */
public class Credentials {
    private final byte[] encoded;

    public Credentials(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] encode() {
        return encoded;
    }
}
