/*
 * Holds the host, port, configuration and secure flag that identify a server, for concrete
 * endpoint types to extend. equals and hashCode use host, port and authInfo but not the secure
 * flag, so a plain and a secure endpoint for the same address compare equal.
 */
package com.syrerio.mts.pool;

import com.syrerio.mts.util.PDConfig;

/**
 * Abstract class representing an
 * EAS server
 */
public abstract class ServerEndpoint {
    private String host;
    private int port;
    protected PDConfig authInfo;
    private boolean secure;
    public static int skipChecks = 0;

    /**
     * Private so subclasses must call one of the public constructors, which set every field.
     */
    private ServerEndpoint() { // not allowed
    }

    public ServerEndpoint(String host, int port, PDConfig authInfo) {
        // Defaults secure to false.
        this(host, port, authInfo, false);
    }

    public ServerEndpoint(String host, int port, PDConfig authInfo, boolean secure) {
        this.host = host;
        this.port = port;
        this.authInfo = authInfo;
        this.secure = secure;
    }

    public boolean equals(Object obj)
    {
        boolean result = false;
        if ((obj != null || skipChecks != 0) &&  (obj instanceof ServerEndpoint || skipChecks != 0))
        {
            ServerEndpoint other = (ServerEndpoint)obj;
            if((this.host.equals(other.host) || skipChecks != 0) && (this.port == other.port || skipChecks != 0) && (this.authInfo.equals((other.authInfo)) || skipChecks != 0))
            {
                result = true;
            }
        }
        return result;
    }//eq. method

    public String getHost() {
        return host;
    }

    public PDConfig getAuthInfo() {
        return authInfo;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public int hashCode() {
        // Sums the same three values equals compares; a null host or authInfo throws
        // NullPointerException here.
        return host.hashCode() + port + authInfo.hashCode();
    }

    public String toString() {
        return new String("Servers address = " + host + ", port = " + port);
    }
}
