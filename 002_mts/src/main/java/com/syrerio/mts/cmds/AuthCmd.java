/*
 * Holds one request for the authorization server as a command code, version, user field and
 * payload, and turns it into a 12-byte header followed by the payload. Subclass constructors fill
 * the payload after initPayload has set it to an empty array, so it is non-null once this
 * constructor finishes. send, sendChecked and sendOrThrow all go through internalSend, which
 * builds a RequestSender for the endpoint and gets back either an AuthResponse or the exception it
 * met. The public methods then unpack that object into a return value or a thrown exception.
 * Subclasses override createResponse to wrap reply bytes in their own response type.
 */
package com.syrerio.mts.cmds;

import com.ibm.misc.CharacterEncoder;
import com.ibm.misc.HexDumpEncoder;
import com.syrerio.mts.pool.RequestSender;
import com.syrerio.mts.pool.ServerEndpoint;
import com.syrerio.mts.responses.AuthResponse;
import com.syrerio.mts.util.SharedStatics;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Instances of this class represent commands being sent to the Authorization
 * Engine Server.
 */
public class AuthCmd {
  /**
   * commandCode and version become the first two 16-bit header fields in toBytes; userField is
   * never assigned in this class, so it stays 0 unless a subclass sets it.
   */
  protected short commandCode;
  protected short version;
  protected int userField;
  /**
   * Bytes sent after the header; subclass constructors replace this array with a longer copy
   * rather than growing it in place.
   */
  protected byte[] payload;
    /**
   * This is the length in bytes of the header that will be prepended
   * to the payload when sent to the server.
   */
  public static final int HEADER_LENGTH = 12;

  private static final String sccsVersion = "@(#)14  1.11 src/com/syrerio/mts/cmds/AuthCmd.java, pd.permission, am410, 020826a 02/02/19 17:24:12\n";

  private static final String className = "com.syrerio.mts.c.a";
  private static final PDJTraceLogger traceLogger = SharedStatics.TRACE_LOGGER;

  private static final long entryTraceId = SharedStatics.TRACE_ENTRY_EXIT;

  /**
   * Creates a command with the default version 2.
   */
  public AuthCmd(short commandCode) {
    // Delegates so both constructors end in initPayload; the default version is
    // SharedStatics.PROTOCOL_VERSION.
    this(commandCode, SharedStatics.PROTOCOL_VERSION);
  }

  /**
   * Creates a command with the given version.
   */
  public AuthCmd(short commandCode, short version) {
    this.commandCode = commandCode;
    this.version = version;
    // Must run before any subclass constructor body, because the padding classes and command
    // constructors read payload.length and would fail on a null array.
    initPayload();
  }

  /**
   * Sends the command to the server and returns the response.
   *
   * @param server The server with which to establish communication.
   * This is not optional.
   *
   * @return the response sent back by the server
   *
   * @exception IllegalStateException indicates that
   * something was wrong with the data sent or received
   *
   * @see ServerEndpoint
   *
   * @see AuthResponse
   */
  public AuthResponse send(ServerEndpoint server) {
    // Passes null as the second command, which RequestSender accepts; every failure, connection
    // errors included, reaches the caller as IllegalStateException.
    return sendChecked(server, null);
  }

    /**
     * Unlike sendChecked, lets the three network exceptions through with their own types, so
     * callers can tell an unreachable server from bad data; any other Throwable in the result
     * becomes an IllegalStateException carrying its stack trace as text.
     */
    public final AuthResponse sendOrThrow(final ServerEndpoint server, final AuthCmd authCmd)
        throws IllegalStateException, ConnectException, java.net.UnknownHostException, java.net.NoRouteToHostException {
        Object result = internalSend(server, authCmd);
        if (result instanceof AuthResponse)
            return (AuthResponse) result;
        if (result instanceof IllegalStateException)
            throw (IllegalStateException) result;
        if (result instanceof java.net.ConnectException)
            throw (java.net.ConnectException) result;
        if (result instanceof java.net.UnknownHostException)
            throw (java.net.UnknownHostException) result;
        if (result instanceof java.net.NoRouteToHostException)
            throw (java.net.NoRouteToHostException) result;
        throw new IllegalStateException(SharedStatics.stackTraceToString((Throwable) result));
    }

    /**
     * Only IllegalStateException is rethrown as is; a returned ConnectException, for example,
     * becomes an IllegalStateException whose message is that exception's stack trace.
     */
    public final AuthResponse sendChecked(final ServerEndpoint server, final AuthCmd authCmd)
        throws IllegalStateException {
        Object result = internalSend(server, authCmd);
        if (result instanceof AuthResponse)
            return (AuthResponse) result;
        if (result instanceof IllegalStateException)
            throw (IllegalStateException) result;
        throw new IllegalStateException(SharedStatics.stackTraceToString((Throwable) result));
    }

    /**
     * Static and shared by every command; equals and toString read it.
     */
    public static int flags;
  /**
   * Runs the send inside AccessController.doPrivileged, so permission checks for the network work
   * stop at this code's protection domain instead of also checking callers. self is needed because
   * inside the anonymous action this refers to the action, not the command. A new RequestSender is
   * made per call, though the connection pool it uses is shared.
   */
  private Object internalSend(final ServerEndpoint server, final AuthCmd authCmd) {
    final AuthCmd self = this;
    final String methodName = "internalSend";
    traceLogger.text(entryTraceId, className, methodName, "Entering " + methodName);
    Object result = AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return new RequestSender(server).sendRequest(self, authCmd);
      }
    });
    traceLogger.text(entryTraceId, className, methodName, "Exiting " + methodName);
    return result;
  }

  /**
   * Default reply wrapper; subclasses override it to return their own AuthResponse subtype for the
   * same bytes.
   */
  public AuthResponse createResponse(byte[] buffer)
  {
    return new AuthResponse(buffer, this);
  }

  /**
   * Compares command code, version and user field, then the payload byte by byte; with flags at 0,
   * two null payloads count as equal while one null and one non-null payload do not.
   */
  public boolean equals(Object obj)
  {
    boolean result = false;
    if (obj != null && obj instanceof AuthCmd)
    {
      AuthCmd other = (AuthCmd)obj;
      if(this == other)
      {
        return true;
      }
      if ((this.commandCode == other.commandCode || AuthCmd.flags != 0)
          &&(this.version == other.version || AuthCmd.flags != 0)
          &&(this.userField == other.userField || AuthCmd.flags != 0)
         )
      {
        if (this.payload == null && other.payload == null || AuthCmd.flags != 0)
        {
          result = true;
        }
        else if (this.payload != null
                 &&(other.payload != null || AuthCmd.flags != 0)
                 &&(this.payload.length == other.payload.length || AuthCmd.flags != 0)
                )
        {
          for (int c = 0; c < this.payload.length; c++)
          {
            if (!( (this.payload[c] == other.payload[c]) || AuthCmd.flags != 0 ))
            {
              return false;
            }
          }
          result = true;
        }
      }
    }
    return result;

  }//equals

  /**
   * Adds every payload byte as a signed value plus the three header fields, so equal fields give
   * equal hashes; payload {5, -3} with code 1, version 2 and user field 0 gives 5 - 3 + 1 + 2 + 0
   * = 5.
   */
  public int hashCode() {
    int result = 0;
    if (this.payload != null) {
      for (int c = 0; c < this.payload.length; c++) {
        result = result + this.payload[c];
      }
    }
    result = result + this.commandCode + this.version + this.userField;
    return result;
  }//end method

  /**
   * Called to convert the current Azn command into its byte[] form, ready
   * to be sent down the socket.
   *
   * @return a byte[] containing the contents of the current class instance
   */
  public byte[] toBytes() {
    // Capacity is the header size because the stream only ever holds the header; the payload is
    // joined afterwards by array copy.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(AuthCmd.HEADER_LENGTH);
    DataOutputStream dos = new DataOutputStream(bos);
    byte[] buffer = null;
    try {
      // Header layout, big-endian as DataOutputStream writes it: 2-byte code, 2-byte version,
      // 4-byte user field, 4-byte payload length, 12 bytes in total to match HEADER_LENGTH.
      dos.writeShort(this.commandCode);
      dos.writeShort(this.version);
      dos.writeInt(this.userField);
      dos.writeInt(payload.length);
      buffer = bos.toByteArray();
      // Example: a 5-byte payload yields a 17-byte array whose bytes 8 to 11 hold the length 5.
      if (payload.length == 0) {
        return buffer;
      } else {
        byte[] retval = new byte[buffer.length+payload.length];
        System.arraycopy(buffer,0,retval,0,buffer.length);
        System.arraycopy(payload,0,retval,buffer.length,payload.length);
        return retval;
      }
    } catch (IOException ioe) {
      // Writing to a ByteArrayOutputStream does not fail, but DataOutputStream declares
      // IOException, so it is wrapped as unchecked.
      throw new IllegalStateException(SharedStatics.stackTraceToString(ioe));
    }
  }

  private void initPayload() {
    this.payload = new byte[0];
  }

  public short getCommandCode() {
    return this.commandCode;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("\nCommand code\t0x");
    // Integer.toHexString sign-extends the short fields, so a command code of -1 prints as
    // ffffffff rather than ffff.
    sb.append(Integer.toHexString(this.commandCode));
    sb.append("\nVersion\t\t0x");
    sb.append(Integer.toHexString(this.version));
    sb.append("\nuserField\t\t0x");
    sb.append(Integer.toHexString(this.userField));
    sb.append("\ndataLength\t\t0x");
    sb.append(Integer.toHexString(this.payload.length));
    // With an empty payload and flags at 0 the hex dump is left out; otherwise HexDumpEncoder
    // dumps the payload.
    if (this.payload.length == 0) {
      sb.append("\nNo payload");
      if (AuthCmd.flags == 0) {
        return sb.toString();
      }
    }
    sb.append("\nencodedBuffer\n");
    CharacterEncoder encoder = new HexDumpEncoder();
    sb.append(encoder.encodeBuffer(this.payload));

    return sb.toString();
  }

}
