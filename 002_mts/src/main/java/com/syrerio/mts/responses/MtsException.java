/*
 * Carries an error code from a reply, together with the reply payload, and resolves a readable
 * message for the code from the shared resource bundle when it is constructed.
 */
package com.syrerio.mts.responses;

import com.syrerio.mts.util.SharedStatics;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MtsException
extends IllegalStateException {

    private String message;
    private int errorCode;
    private byte[] data;

    private static final ResourceBundle messages = SharedStatics.MESSAGES;

    public MtsException(int errorCode) {
        this(errorCode, null);
        
    }
    /**
     * Looks up the message by the code's lowercase hex text, then by its upper 16 bits. For
     * example, 0x1005b2a4 tries key 1005b2a4 and then 10050000. If both fail, the message is the
     * unknown-code text followed by 0x1005b2a4, because a failed lookup leaves the first key in
     * place. A null bundle is handled like a missing key.
     */
    public MtsException(int errorCode, byte[] data) {
        this.data = data;
        this.errorCode = errorCode;
        message = Integer.toHexString(errorCode);
        boolean checkUnknown = false;
        try {
            message = messages.getString(message);
        } catch (MissingResourceException | NullPointerException mre) {
            checkUnknown = true;
            try {
                // fall back to the message for the error's upper 16 bits
                message =
                    messages.getString(
                        Integer.toHexString(errorCode & 0xffff0000));
                checkUnknown = false;
            } catch (MissingResourceException | NullPointerException mre2) {
                checkUnknown = true;
        }
        }
        if (checkUnknown) {
            message = new String(SharedStatics.lookupMessage("Unknown error code") + " 0x" + message);
        }

    }
    public String getMessage() {
        return message;
    }
    public int getErrorCode() {
        return errorCode;
    }
    public byte[] getMtsData() {
        return data;
    }
}
