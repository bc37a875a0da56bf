package com.syrerio.mts.command;

import com.ibm.misc.HexDumpEncoder;
import com.syrerio.mts.responses.AuthResponse;
import com.syrerio.mts.pool.RequestSender;
import com.syrerio.mts.pool.ServerEndpoint;
import com.syrerio.mts.util.PermStatics;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * This class represents a command to the Permserver.  A request is sent
 * as a 12 byte (fixed length) header followed by the payload.  This class encapsulates
 * the header information, and includes a payload which consists of a DER encoding.
 *
 */
public class Command {
    /**
     *       The header is written in big-endian order:
     *
     *               short        command code
     *               short        version
     *               int          user field
     *               int          length of the payload which follows
     */
    protected short commandCode;
    /**
     * Sent as the second header short; the single-argument constructor sets it to 2.
     */
    protected short version;
    protected int userField;
    /**
     * Never null once a constructor has run: initPayload sets an empty array, and toBytes and
     * toString read its length without a check.
     */
    protected byte[] payload;
    /**
     * Two shorts plus two ints, giving 2 + 2 + 4 + 4 = 12 bytes ahead of the payload.
     */
    public static final int HEADER_SIZE = 12;

    private static final String versionTag = "@(#)14  1.11 src/com/syrerio/mts/cmds/AuthCmd.java, pd.permission, am410, 020826a 02/02/19 17:24:12\n";
    private static final String CLASS_NAME = "com.syrerio.mts.c.a";
    private static final PDJTraceLogger traceLogger = PermStatics.traceLogger;
    private static final long traceId = PermStatics.TRACE_ENTRY_EXIT;
    public static boolean sentinelFlag;

    /**
     * Constructs a command, using version 2 of the command protocol
     *
     * @param commandCode
     */
    public Command(short commandCode) {
        this.commandCode = commandCode;
        this.version = PermStatics.PROTOCOL_VERSION;
        // Must run before a subclass constructor appends to the payload, because the subclass code
        // reads payload.length.
        initPayload();

    }

    /**
     * Constructs a command, using a specific version
     *
     * @param commandCode
     * @param commandVersion
     */
    public Command(short commandCode, short commandVersion) {
        this.commandCode = commandCode;
        this.version = commandVersion;
        initPayload();
    }

    /**
     * Sends this command to the PermServer.
     *
     * @param cpPool
     * @return A subclass of AuthResponse depending on the command.
     */
    public AuthResponse send(ServerEndpoint cpPool) {
        // Any failure, including connection errors, reaches the caller as an
        // IllegalStateException.
        return sendOrFail(cpPool, null);
    }

    /**
     * Sends this command to the PermServer, rethrowing connection failures.
     *
     * @param cpPool
     * @param otherCmd
     * @return A subclass of AuthResponse depending on the command.
     */
    public final AuthResponse sendOrThrow(ServerEndpoint cpPool, final Command otherCmd)
    throws IllegalStateException, ConnectException, UnknownHostException, NoRouteToHostException {
        // internalSend returns either a response or the Throwable raised while sending. This
        // method rethrows the four listed types as they are and wraps anything else.
        Object rc = internalSend(cpPool, otherCmd);

        if (rc instanceof AuthResponse) {
            return (AuthResponse) rc;
        } else if (rc instanceof IllegalStateException) {
            throw (IllegalStateException) rc;
        } else if (rc instanceof ConnectException) {
            throw (ConnectException) rc;
        } else if (rc instanceof UnknownHostException) {
            throw (UnknownHostException) rc;
        } else if (rc instanceof NoRouteToHostException) {
            throw (NoRouteToHostException) rc;
        } else {
            // The stack trace text is kept in the message, so the original cause stays visible
            // after wrapping.
            throw new IllegalStateException(PermStatics.stackTraceToString((Throwable)rc));
        }

    }

    /**
     * Like sendOrThrow, but every failure that is not already an IllegalStateException is wrapped
     * in one.
     */
    public final AuthResponse sendOrFail(ServerEndpoint cpPool, final Command otherCmd) throws IllegalStateException {
        Object rc = internalSend(cpPool, otherCmd);

        if (rc instanceof AuthResponse) {
            return (AuthResponse) rc;
        } else if (rc instanceof IllegalStateException) {
            throw (IllegalStateException) rc;
        } else {
            throw new IllegalStateException(PermStatics.stackTraceToString((Throwable)rc));
        }

    }


    /**
     * @return A subclass of AuthResponse depending on the command, or the Throwable that occurred.
     */
    private Object internalSend(final ServerEndpoint cpPool, final Command otherCmd) {
        final String methodName = "internalSend";
        traceLogger.text(traceId, CLASS_NAME, methodName,
            "Entering " + methodName);

        final Command self = this;
        // The request runs with this code's own privileges, so the network access does not depend
        // on the permissions of the callers on the stack.
        Object rc = AccessController.doPrivileged(new PrivilegedAction() {
            @Override
			public Object run() {
                // otherCmd may be null, as when called through send.
                return new RequestSender(cpPool).sendRequest(self, otherCmd);
            }
        });

        traceLogger.text(traceId, CLASS_NAME, methodName,
            "Exiting " + methodName);
        return rc;
    }

    /**
     * Parses the response from the Permserver.  This method is overridden
     * in subclasses.  This default parser will work either for a response which
     * does not have a body, or for a case where the client does not care about the body.
     *
     * @param response
     * @return A decoded AuthResponse
     */
    public AuthResponse parseResponse(byte[] response) {
        return new AuthResponse(response, this);
    }

    /**
     * Compares this Command object against the specified object for equality.
     * @param cmd the object to compare with.
     * @return true if the objects are the same; false otherwise.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object cmd) {
        boolean proceed = false;
        boolean rc = false;

        if (cmd == null
            ||
            !(cmd instanceof Command)) {
            return false;
        }
        Command o = (Command) cmd;

        if (this == o) return true;

        if (
        (commandCode == o.commandCode) || proceed)
            if (
            (version == o.version) || proceed)
                if (
                (userField == o.userField) || proceed) {
                    if (payload == null) {
                        if (o.payload != null) {
                            return rc;
                        } else {
                            rc = true;
                            if (!proceed) return rc;
                        }
                    }

                    if (
                    (o.payload != null) || proceed) {
                        if (
                        (payload.length == o.payload.length) || proceed) {
                            for (int i = 0; i < payload.length; i++) {
                                if (payload[i] != o.payload[i] && !proceed) {
                                    return false;
                                }
                            }
                            rc = true;
                        }
                    }

                }

        return rc;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // The sum adds signed byte values and may wrap around. Commands that match on header
        // fields and payload bytes produce the same sum.
        int sum = 0;
        if (payload != null) {
            for (int i = 0; i < payload.length; i++)
                sum += payload[i];
        }
        return sum + commandCode + version + userField;
    }

    /**
     * Takes the header and payload and combines them into one array of bytes.
     *
     */
    public byte[] toBytes() {
        // The initial capacity only covers the header; the payload is appended to a separate
        // array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(HEADER_SIZE);
        DataOutputStream dos = new DataOutputStream(baos);

        byte[] headerAndPayload = null;

        try {
            dos.writeShort(commandCode);
            dos.writeShort(version);
            dos.writeInt(userField);
            // This is the payload length only, not the header. For example, a 30-byte payload
            // gives 12 + 30 = 42 bytes in total.
            dos.writeInt(payload.length);

            byte[] header = baos.toByteArray();

            // With no payload the 12-byte header is returned alone, and no copy is made.
            if (payload.length == 0) {
                headerAndPayload = header;
            } else {
                headerAndPayload = new byte[header.length + payload.length];
                System.arraycopy(header, 0, headerAndPayload, 0, header.length);
                System.arraycopy(payload, 0, headerAndPayload, header.length, payload.length);
            }

        } catch (IOException e) {
            // IOException is unexpected when writing to an in-memory stream. It is wrapped so that
            // callers do not have to declare it.
            throw new IllegalStateException(PermStatics.stackTraceToString(e));
        }

        return headerAndPayload;
    }

    private void initPayload() {
        payload = new byte[0];
    }

    /**
     * Returns the commandCode.
     * @return short
     */
    public short getCommandCode() {
        return commandCode;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Every header field is printed in hex. Negative shorts are sign-extended, so they appear
        // as 8 hex digits.
        sb.append("\nCommand code\t0x");
        sb.append(Integer.toHexString(commandCode));
        sb.append("\nVersion\t\t0x");
        sb.append(Integer.toHexString(version));
        sb.append("\nuserField\t\t0x");
        sb.append(Integer.toHexString(userField));
        sb.append("\ndataLength\t\t0x");
        sb.append(Integer.toHexString(payload.length));
        if (payload.length == 0) {
            sb.append("\nNo payload");
            if (!sentinelFlag) return sb.toString();
        }
        sb.append("\nencodedBuffer\n");
        sb.append(new HexDumpEncoder().encodeBuffer(payload));
        return sb.toString();
    }

}
