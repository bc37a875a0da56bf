/*
 * Builds a password authentication command. Its payload is the account name's bytes, a zero, the
 * passphrase's bytes and a zero, added after any bytes the superclass already put in the payload.
 * One converter, created once in the static block, turns the passphrase chars into bytes, and each
 * use of it locks on it. toString shows the header fields and a hex dump, and masks the passphrase
 * with '*' unless the unmasked-dump flag is set.
 */
package com.syrerio.mts.command;

import com.ibm.misc.HexDumpEncoder;
import com.syrerio.mts.util.PermStatics;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

/**
 * Authentication command by account name and password. The payload holds both,
 * each ended by a zero byte.
 *
 * @see Command
 */
public class AuthNPasswordCmd extends AuthNCmd {

    /**
     * One object is shared by every instance, so each conversion locks on it first.
     */
    private final static sun.io.CharToByteConverter converter;

    private static final String sccsVersion = "@(#)16  1.8 src/com/syrerio/mts/cmds/AuthNPasswordCmd.java, pd.permission, am410, 020826a 02/04/05 13:18:41\n";
    private static final String className = "com.syrerio.mts.c.o";
    private static final PDJTraceLogger logger = PermStatics.traceLogger;
    private static final long traceId = PermStatics.TRACE_ENTRY_EXIT;

    static PDJTraceLogger getLogger() {
        return logger;
    }

    static {
        // The lookup runs inside a privileged action, and the result is cast back because the
        // action returns Object.
        converter = (sun.io.CharToByteConverter) java.security.AccessController.doPrivileged(
                new java.security.PrivilegedAction() {
                    /**
                     * @return the platform's default converter
                     */
                    public Object run() {

                        sun.io.CharToByteConverter temp = null;

                        getLogger().text(traceId, className, "<static initializer>",
                                "Looking for default CharToByteConverter");

                        temp = sun.io.CharToByteConverter.getDefault();

                        getLogger().text(traceId, className, "<static initializer>",
                                "Found default CharToByteConverter");

                        return temp;
                    }
                });
    }

    /**
     * Throws IllegalArgumentException if either argument is null or if converting either one
     * fails, so a built command always has both fields in its payload; only lengths are traced,
     * never contents.
     */
    public AuthNPasswordCmd(String accountName, char[] passphrase) throws IllegalArgumentException {

        super(PermStatics.OP_AUTHN_PASSWORD, (short) 1);

        final String methodName = "<AuthNPasswordCmd constructor>";

        logger.text(traceId, className, methodName, "Entering " + methodName);

        if (accountName == null || passphrase == null) {
            throw new IllegalArgumentException(PermStatics.getMessage("Null accountname or passphrase"));
        }

        logger.text(traceId, className, methodName, "About to check lengths");
        logger.text(traceId, className, methodName, "accountName length = " + accountName.length());
        logger.text(traceId, className, methodName, "passphrase length = " + passphrase.length);

        byte[] accountBytes = null;
        byte[] passphraseBytes = null;
        try {

            // The account name uses the platform default charset through String.getBytes, while
            // the passphrase goes through the shared converter.
            accountBytes = accountName.getBytes();
            if (accountBytes == null) {
                logger.text(traceId, className, methodName, "temp1 = null");
            } else {
                logger.text(traceId, className, methodName, "temp1 length = " + accountBytes.length);
            }
            synchronized (converter) { passphraseBytes = converter.convertAll(passphrase); }
            if (passphraseBytes == null) {
                logger.text(traceId, className, methodName, "temp2 = null");
            } else {
                logger.text(traceId, className, methodName, "temp2 length = " + passphraseBytes.length);
            }
        } catch (Exception e) {

            // A failed conversion is rethrown, with its cause, rather than leaving an array null.
            logger.text(traceId, className, methodName, "Took an exception on conversion: " + e.getMessage());
            throw new IllegalArgumentException(e);
        }
        // Two extra bytes hold the zero terminators; for example, account "ab" and passphrase
        // "xyz" give 2+3+2 = 7 bytes: a b 0 x y z 0.
        byte[] fields = new byte[accountBytes.length + passphraseBytes.length + 2];

        System.arraycopy(accountBytes, 0, fields, 0, accountBytes.length);
        fields[accountBytes.length] = 0x0;
        System.arraycopy(passphraseBytes, 0, fields, accountBytes.length + 1, passphraseBytes.length);
        fields[accountBytes.length + passphraseBytes.length + 1] = 0x0;

        // If the superclass left the payload empty, the fields become the payload; otherwise they
        // are copied after the existing bytes.
        if (payload.length == 0) {
            payload = fields;
        } else {
            byte[] newPayload = new byte[payload.length + fields.length];
            System.arraycopy(payload, 0, newPayload, 0, payload.length);
            System.arraycopy(fields, 0, newPayload, payload.length, fields.length);
            payload = newPayload;
        }

        logger.text(traceId, className, methodName, "Exiting " + methodName);

    }

    public String toString() {

        StringBuffer retval = new StringBuffer();

        retval.append("\ncom.tivoli.mts.cmds.AuthNPasswordCmd:");
        retval.append("\nCommand code\t0x");
        retval.append(Integer.toHexString(commandCode));
        retval.append("\nVersion\t\t0x");
        retval.append(Integer.toHexString(version));
        retval.append("\nuserField\t\t0x");
        retval.append(Integer.toHexString(userField));
        retval.append("\ndataLength\t\t0x");
        retval.append(Integer.toHexString(payload.length));

        if (payload.length == 0) {
            retval.append("\nNo payload");
            return retval.toString();
        }

        retval.append("\nencodedBuffer\n");

        byte[] toHexDump = null;

        // When the unmasked-dump flag is set, the real payload is dumped as it is.
        if (PermStatics.SUPERSPY_ENABLED) {
            toHexDump = payload;
        } else {

            //mask the passphrase, keeping the account name and the final zero
            toHexDump = new byte[payload.length];
            // Works on a copy, so the payload that is sent keeps the real passphrase.
            System.arraycopy(payload, 0, toHexDump, 0, toHexDump.length);

            int idx = 0;

            //skip the account name and its terminating zero
            while (true) {

                // Stops just past the first zero byte, or at the end if there is none.
                if (payload[idx] == 0x0) {
                    ++idx;
                    break;
                } else {
                    ++idx;
                }

                if (toHexDump.length <= idx) {
                    break;
                }
            }

            // Stars every byte from that point up to, but not including, the last byte, which is
            // the final terminator; for a b 0 x y z 0, idx starts at 3 and positions 3 to 5 become
            // '*', giving a b 0 * * * 0.
            while (true) {
                if (idx >= toHexDump.length - 1) {
                    break;
                }

                toHexDump[idx] = (byte) '*';
                ++idx;
            }

        }

        retval.append((new HexDumpEncoder()).encodeBuffer(toHexDump));

        return retval.toString();
    }

}
