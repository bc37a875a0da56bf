package com.syrerio.mts.command;

import com.syrerio.mts.responses.AuthResponse;

import javax.net.ssl.SSLSession;

/**
 * Base class for commands that are answered from the SSL session.
 * This class must be sub-classed per command type.
 */

public abstract class SessionCmd extends Command {

    public SessionCmd(short commandCode) {
	super(commandCode);
    }

    /**
     * Not supported
     */
    public AuthResponse buildResponse(byte[] response) {
	// Answers come from the SSL session, not from bytes read back.
	throw new UnsupportedOperationException();
    }

    /**
     * @return always null
     */

    public byte[] toBytes() {
	// Nothing is written to the wire for these commands; callers must accept null.
	return null;
    }

    /**
     * Not supported
     */
    public AuthResponse createEmptyResponse() {
	throw new UnsupportedOperationException();
    }

    public abstract Object getSessionInfo(SSLSession s);
}
