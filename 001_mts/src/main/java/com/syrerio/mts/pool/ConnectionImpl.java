/*
 * Sends commands to a server over a new SSL socket per request and pools idle connections per
 * server endpoint. Callers take a ConnectionImpl from ConnectionPool.acquire and call sendRequest,
 * which authenticates with the held credentials first and again after a session expiry. They then
 * hand it back with release, or with discard when it failed. Each ServerBucket counts open
 * connections against a budget that discard lowers; at zero the server is marked down, callers
 * move to an alternate endpoint and a RetryThread restores the budget later. Pool state is guarded
 * by the single pool instance's monitor, and the static ServerEndpoint.shouldWeFailOver flag
 * steers many branches.
 */
package com.syrerio.mts.pool;

import com.ibm.net.ssl.SSLContext;
import com.syrerio.mts.command.AuthNCertCmd;
import com.syrerio.mts.command.AuthNCmd;
import com.syrerio.mts.command.AuthNSingletonCmd;
import com.syrerio.mts.command.Command;
import com.syrerio.mts.command.SessionCmd;
import com.syrerio.mts.responses.AuthResponse;
import com.syrerio.mts.responses.ResponseException;
import com.syrerio.mts.util.PermStatics;
import com.syrerio.mts.util.ServerConfig;
import com.syrerio.mts.util.SslServices;
import com.syrerio.pd.jras.pdjlog.PDJMessageLogger;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;
import com.syrerio.pd.jras.pdjlog.jlog.LogObject;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 *     This class represents a connection to a specific server endpoint.
 *     Idle connections are stored in a ConnectionPool.
 */
class ConnectionImpl
{
    /**
     * Taken from the server identity's ServerConfig in the constructor; afterwards only its socket
     * factory is used.
     */
    private SSLContext        sslContext = null;
    /**
     * Used to open a new SSLSocket in each transmit and each sendSessionRequest call.
     */
    private SSLSocketFactory  socketFactory = null;
    /**
     * Endpoint this connection talks to and the key of its pool bucket; discard may replace it
     * through setServer with an alternate endpoint.
     */
    private ServerEndpoint    server = null;
    /**
     * Authentication command sent before a request whenever authRequired is set; the pool compares
     * it with equals to find an idle connection for the same caller, and replaces it when it
     * reassigns a connection.
     */
    private AuthNCmd          credentials = null;
    /**
     * Starts true so the first sendRequest authenticates; cleared once authentication has been
     * sent, and set again by requireAuth or by a first session-expired reply.
     */
    private boolean           authRequired = true;
    /**
     * Socket of the latest transmit or session request; it stays open after a successful transmit
     * and is closed at the start of the next transmit or by closeSocket, which also nulls it.
     */
    private SSLSocket         socket;
    /**
     * Sequence number taken from connCounter, used in trace output to tell connections apart.
     */
    private int               connNumber;

    // Maximum number of connections per server
    private static int       maxConnections;

    // Run time needed before retrying server
    // that has been given up on
    private static int       retryDelayMillis;

    // Debug support
    private static int connCounter;
    private static final String sccsVersion = "@(#)72  1.11 src/com/syrerio/mts/pool/ConnectionImpl.java, pd.permission, am410, 030219a 03/02/13 11:20:11\n";
    private static final String loggerClassName = "$com.syrerio.mts.pool.ConnectionImpl";

    //*************************************************************
    // Gets logger from PermStatics
    //*************************************************************
    private static final PDJMessageLogger messageLogger = PermStatics.messageLogger;
    private static final PDJTraceLogger traceLogger = PermStatics.traceLogger;

    /**
     * entryExitFlag marks the method entry and exit trace lines, detailFlag the step-by-step
     * detail lines.
     */
    private static final long entryExitFlag = PermStatics.TRACE_ENTRY_EXIT;
    private static final long detailFlag = PermStatics.TRACE_TEXT;

    /**
     * Reads the two system properties inside doPrivileged, so the reads are checked against this
     * class's permissions rather than its callers'.
     */
    static
    {
        PrivilegedAction maxConnectionsAction = new PrivilegedAction()
        {
            public Object run()
            {
                // Integer.getInteger falls back to 10 when PDMAXCONNECTIONS is unset or not a
                // parsable integer.
                return Integer.getInteger("PDMAXCONNECTIONS", 10);
            }
        };

        PrivilegedAction retrySecsAction = new PrivilegedAction()
        {
            public Object run()
            {
                // Same rule for PDSERVERRETRYSECS, with a default of 60.
                return Integer.getInteger("PDSERVERRETRYSECS", 60);
            }
        };

        // Let system properties override the default
        maxConnections = ((Integer) AccessController.doPrivileged(maxConnectionsAction)).intValue();
        int retrySecs = ((Integer) AccessController.doPrivileged(retrySecsAction)).intValue();
        // Stored in milliseconds for the sleep in RetryThread: the default 60 seconds becomes
        // 60000.
        retryDelayMillis = 1000 * retrySecs;
    }

    /**
     *     ConnectionImpl constructor
     *
     *     @param        server                     The hostname, port and
     *                                              certificate identity of
     *                                              the server to connect to.
     *     @param        credentials                Compound command object containing
     *                                              various elements necessary to
     *                                              authenticate
     *     @exception  IllegalStateException        If communication security context
     *                                              cannot be initialized.
     */
    private ConnectionImpl(ServerEndpoint server, AuthNCmd credentials) throws IllegalStateException
    {
        // The constructor is private; in this file it is called from ConnectionPool.acquire, right
        // before the bucket's currentConnections is raised.
        String methodName = "<ConnectionImpl constructor>";
        traceLogger.text(entryExitFlag, loggerClassName, methodName, "Entering " + methodName);
        this.server = server;
        this.credentials = credentials;
        // connCounter is static and shared by all threads, so the increment is done under the
        // class lock; the first connection gets number 0.
        synchronized (ConnectionImpl.class)
        {
            connNumber = connCounter++;
        }
        ServerConfig identity = server.getIdentity();

        try
        {
            // No socket is opened here; the constructor only prepares the factory, and a failure
            // to get the context or its factory is rethrown as IllegalStateException carrying the
            // stack trace text.
            sslContext = identity.getSslContext();
            socketFactory = sslContext.getSocketFactory();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(PermStatics.stackTraceToString(e));
        }
        traceLogger.text(entryExitFlag, loggerClassName, methodName, "Exiting " + methodName + " for connNumber " + connNumber);
    }

    /**
     *     Entry point for all communication with the server.
     *
     *     @param        request        Compound command object representing the
     *                            request to send to the server.
     *
     *     @exception  ConnectException        Thrown when the connection to the
     *                                        server was refused.
     *     @exception  IllegalStateException    Thrown when an internal state error
     *                                        is detected.
     *     @exception  NoRouteToHostException    Thrown when a router fails to
     *                                        connect to target.
     */
    Object sendRequest(Command request) throws ConnectException, IllegalStateException, NoRouteToHostException, UnknownHostException
    {
        // Snapshot of the shared failover flag for this call. When it is false, a failure that
        // handleException lets pass is retried in the loop; when it is true, the loop ends after
        // the first request attempt.
        boolean i = ServerEndpoint.shouldWeFailOver;
        // Becomes true after the first handled failure, so a second session-expired reply makes
        // handleException throw instead of returning, capping the work at one retry.
        boolean retry = false;
        Object response = null;
        String methodName = "$sendRequest";
        traceLogger.text(entryExitFlag, loggerClassName, methodName, "Entering " + methodName);

        // Session commands only need the SSL handshake, so they skip authentication and the retry
        // loop.
        if (request instanceof SessionCmd)
        {
            traceLogger.text(entryExitFlag, loggerClassName, methodName, "Exiting " + methodName);
            return sendSessionRequest((SessionCmd) request);
        }

        // Each pass authenticates if needed and then sends the request. Example with the flag
        // false: the request gets a session-expired reply, handleException sets authRequired,
        // retry becomes true, and the next pass authenticates and resends; a second expiry is
        // thrown to the caller.
        while (true)
        {
            if (authRequired == true)
            {
                traceLogger.text(detailFlag, loggerClassName, methodName, "Authentication needed on this session");
                // transmit returns exceptions as values instead of throwing, so success and
                // failure are told apart by the type of the result.
                response = transmit(credentials);
                if (response instanceof AuthResponse)
                {
                    traceLogger.text(detailFlag, loggerClassName, methodName, "Authentication succeeded on this session");
                    if (i == true)
                    {
                        traceLogger.text(detailFlag, loggerClassName, methodName, "Authentication failed on this session");
                    }
                }
                else
                {
                    traceLogger.text(detailFlag, loggerClassName, methodName, "Authentication failed on this session");
                }
                if (response instanceof Exception)
                {
                    // Throws for every failure except a first session expiry, and in that case it
                    // has already set authRequired again.
                    handleException((Exception) response, credentials, retry);
                    retry = true;
                    // With the flag false, the loop restarts to authenticate again before sending
                    // the request.
                    if (!i)
                    {
                        continue;
                    }
                }
                // Reached after a successful authentication, or with the flag true after a handled
                // failure, in which case the request is sent without a new authentication.
                authRequired = false;
            }
            response = transmit(request);
            if (response instanceof Exception)
            {
                handleException((Exception) response, request, retry);
                retry = true;
                // With the flag true, the handled exception itself is returned as the response, so
                // callers may receive an Exception object rather than a parsed reply.
                if (i)
                {
                    break;
                }
            }
            else
            {
                // A parsed reply ends the loop.
                break;
            }
        }
        traceLogger.text(entryExitFlag, loggerClassName, methodName, "Exiting " + methodName);
        return response;
    }

    /**
     *     Process certain exceptions uniquely.
     *
     *     @param        e        The exception to be processed.
     *     @param        request    Compound command object containing
     *                            various elements necessary to
     *                            authenticate
     *     @param        retry    Has the request already been retried?
     *
     *     @exception    ConnectException            Thrown when the connection to the
     *                                                server was refused.
     *     @exception    IllegalStateException        Thrown when an internal state error
     *                                                is detected.
     *     @exception    NoRouteToHostException        Thrown when a router fails to
     *                                                connect to target.
     *     @exception    UnknownHostException        Thrown when a lookup fails
     *                                                on the hostname.
     *     @exception    ResponseException            Thrown when exception has
     *                                                no other appropriate class.
     */
    private void handleException(Exception e, Command request, boolean retry)
        throws ConnectException, ResponseException, IllegalStateException, NoRouteToHostException, UnknownHostException
         {
        // Maps a failure returned by transmit to what the caller sees: network failures and
        // IllegalStateException are rethrown unchanged, and a first session expiry is absorbed.
        // Other failures are rethrown or wrapped, so the method returns normally only for that
        // first expiry.
        String methodName = "$handleExceptions";
        traceLogger.text(entryExitFlag, loggerClassName, methodName, "Entering " + methodName);
        traceLogger.text(detailFlag, loggerClassName, methodName, "Exception stack trace:\n" + PermStatics.stackTraceToString(e));

        if (e instanceof ConnectException)
        {
            throw (ConnectException) e;
        }
        else if (e instanceof NoRouteToHostException)
        {
            throw (NoRouteToHostException) e;
        }
        else if (e instanceof UnknownHostException)
        {
            throw (UnknownHostException) e;
        }
        else if (e instanceof ResponseException)
        {
            ResponseException f = (ResponseException) e;
            int errorCode = f.getCode();
            // Session timed out on the server
            if (errorCode == PermStatics.ERROR_SESSION_EXPIRED)
            {
                // retry tells whether this request already had its one retry; a second expiry is
                // passed to the caller.
                if (retry)
                {
                    throw f;
                }
                else
                {
                    traceLogger.text(detailFlag, loggerClassName, methodName, ">>> ConnectionImpl received timeout, attempting retry");
                    // Calls resetInitState on the current socket and forces authentication, so the
                    // caller's next pass authenticates before resending.
                    SslServices.resetInitState(socket);
                    authRequired = true;
                    return;
                }
            }
            else
            {
                // For client-certificate authentication, two error codes become
                // IllegalStateException with a readable message; any other code keeps its
                // ResponseException, and the socket is left open.
                if (request instanceof AuthNCertCmd)
                {
                    if (errorCode == PermStatics.ERROR_NO_CLIENT_CREDENTIAL)
                    {
                        traceLogger.text(detailFlag, loggerClassName, methodName, "Unsuccessful attempt to authenticate to ivacld using client certificate.  Error code = " + errorCode);
                        throw new IllegalStateException(PermStatics.getMessage("Certificate account unusable.  Is account valid?"));
                    }
                    else if (errorCode == PermStatics.ERROR_UNKNOWN_CERTIFICATE_USER)
                    {
                        traceLogger.text(detailFlag, loggerClassName, methodName, "Unsuccessful attempt to authenticate to ivacld using client certificate.  Error code = " + errorCode);
                        throw new IllegalStateException(PermStatics.getMessage("Client's certificate unknown to server.  If this persists, please re-run SvrSslCfg."));
                    }
                    else
                    {
                        throw f;
                    }
                }
                else
                {
                    throw f;
                }
            }
        }
        else if (e instanceof InterruptedIOException)
        {
            // Covers read timeouts, since SocketTimeoutException extends InterruptedIOException.
            // The socket is closed and the message names the endpoint; MessageFormat's integer
            // style uses locale grouping, so port 7136 may appear as 7,136 in an English locale.
            SslServices.resetInitState(socket);
            closeSocket();
            String text = PermStatics.getMessage("No response from server at {0}, port {1,number,integer}");
            Object[] params = new Object[]
            { server.getHost(), new Integer(server.getPort()) };
            throw new IllegalStateException(MessageFormat.format(text, params));
        }
        else if (e instanceof IllegalStateException)
        {
            // Includes the EOF error that transmit raises for an empty reply, which is passed on
            // as is.
            throw (IllegalStateException) e;
        }
        else
        {
            // Any other failure, such as an IOException while writing, closes the socket and is
            // wrapped with its stack trace text.
            closeSocket();
            throw new IllegalStateException(PermStatics.stackTraceToString(e));
        }
    }

    /**
     *     This method mediates sending a request, and
     *     receiving a response from a server.
     *
     *     @param        request                    Compound command object representing
     *                                            request to send to server.
     *
     *     @exception    IllegalStateException    Thrown when exception has
     *                                            no other appropriate class.
     */
    private Object transmit(Command request) throws IllegalStateException
    {

        // Opens a new socket, writes the whole request, reads until the server closes the stream,
        // then lets the command parse the bytes. All exceptions are caught and returned as the
        // result, so callers check the type of the returned object.
        Object response = null;
        Object result = null;
        String methodName = "$sendIt";
        // The logging state is read once so every trace check in this call uses the same answer.
        boolean shouldLog = traceLogger.isLogging();
        if (shouldLog)
        {
            String className = loggerClassName;
            traceLogger.text(entryExitFlag, className, methodName, "Entering " + methodName);
            traceLogger.text(detailFlag, className, methodName, "ConnNumber: " + connNumber + " Request:\n" + request.toString());
        }
        try
        {
            // A socket left open by the previous successful transmit is closed before a new one
            // replaces it in the field.
            if (socket != null)
            {
                // Should prevent socket leak
                closeSocket();
            }
            socket = (SSLSocket) socketFactory.createSocket(server.getHost(), server.getPort());
            // Disables Nagle's algorithm so the single request write is sent without waiting to be
            // coalesced.
            socket.setTcpNoDelay(true);

            OutputStream out = socket.getOutputStream();
            byte[] bytes = request.toBytes();
            out.write(bytes, 0, bytes.length);
            out.flush();

            InputStream in = socket.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(2048);
            byte[] buff = new byte[4096];
            int i = 0;
            // The loop alternates between a read step when first is true and an append step when
            // it is false. Starting with first false, as happens when the failover flag is set,
            // makes the first pass append zero bytes before reading.
            boolean first = !ServerEndpoint.shouldWeFailOver;
            // Read until end of stream; an empty response is an error.
            while (true)
            {
                // Trace for a 5000-byte reply followed by close: read 4096, append; read 904,
                // append; read -1 with 5000 bytes buffered, so the loop ends and 5000 bytes are
                // parsed. A close before any byte gives -1 on an empty buffer and the EOF error.
                if (first)
                {
                    i = in.read(buff, 0, buff.length);
                    first = false;
                    if (i == -1)
                    {
                        if (i == 0 || buffer.size() == 0)
                        {
                            SslServices.resetInitState(socket);
                            // The EOF is raised as IllegalStateException and caught below, so it
                            // reaches the caller of transmit as a returned value.
                            throw new IllegalStateException(PermStatics.stackTraceToString(new EOFException()));
                        }
                        else
                        {
                            // got all, response available now.
                            break;
                        }
                    }
                }
                else
                {
                    buffer.write(buff, 0, i);
                    if (shouldLog)
                    {
                        String className = loggerClassName;
                        traceLogger.text(detailFlag, className, methodName, "Read " + i + " bytes");
                    }
                    first = true;
                }
            }
            buff = buffer.toByteArray();
            // The command decides how its own reply bytes are decoded; a parse failure is caught
            // below like any other exception.
            response = request.parseResponse(buff);
            result = response;
        }
        catch (Exception f)
        {
            // The socket is not closed here; handleException decides whether to close it.
            result = f;
        } // end catch
        if (shouldLog)
        {
            String className = loggerClassName;
            traceLogger.text(entryExitFlag, className, methodName, "Exiting " + methodName);
        }
        return result;
    }

    /**
     *     This method sends a "session" request to the server, and
     *     receives a response.
     *
     *     @param    sessionCmd                Compound command object representing
     *                                        request to send to server.
     *
     *     @exception  ConnectException        Thrown when the connection to the
     *                                        server was refused.
     *     @exception  IllegalStateException    Thrown when an internal state error
     *                                        is detected.
     *     @exception  NoRouteToHostException    Thrown when a router fails to
     *                                        connect to target.
     *
     */
    private Object sendSessionRequest(SessionCmd sessionCmd)
        throws ConnectException, IllegalStateException, NoRouteToHostException, UnknownHostException
         {
        // Opens a socket only to obtain the negotiated SSL session and hand it to the command; no
        // request bytes are written and no authentication is done. The socket is closed on success
        // and on any exception.
        Object response = null;
        String methodName = "$doIt";
        traceLogger.text(entryExitFlag, loggerClassName, methodName, "Entering " + methodName);
        traceLogger.text(detailFlag, loggerClassName, methodName, "ConnNumber: " + connNumber + " Server:\n" + server.toString());
        try
        {
            // Just want the session
            SSLSocket s = (SSLSocket) socketFactory.createSocket(server.getHost(), server.getPort());
            // Kept in the field, so that closeSocket closes it
            socket = s;
            // getSession starts the handshake on the new socket when it has not yet run.
            SSLSession session = s.getSession();
            if (session == null)
            {
                throw new IllegalStateException(PermStatics.getMessage("Failed to establish SSL session with server"));
            }
            response = sessionCmd.getSessionInfo(session);
            SslServices.resetInitState(s);
            closeSocket();
        }
        catch (ConnectException e)
        {
            // Each network failure closes the socket and is rethrown with its own type, so callers
            // can tell a refused connection, an unroutable host and an unknown host apart.
            closeSocket();
            throw e;
        }
        catch (NoRouteToHostException e)
        {
            closeSocket();
            throw e;
        }
        catch (UnknownHostException e)
        {
            closeSocket();
            throw e;
        }
        catch (Exception e)
        {
            // Other failures, including the null-session IllegalStateException above, are wrapped
            // again with their stack trace text.
            closeSocket();
            throw new IllegalStateException(PermStatics.stackTraceToString(e));
        } // end catch
        traceLogger.text(entryExitFlag, loggerClassName, methodName, "Exiting " + methodName);
        return response;
    }

    /**
     *     A convenience method to guarantee socket is closed and GC'd.
     */
    void closeSocket()
    {
        // Works when socket is already null: the NullPointerException from close is caught and the
        // finally block still clears the field, so repeated calls just leave it null. Close
        // failures are ignored.
        try
        {
            socket.close();
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            socket = null;
        }
    }

    /**
     *     Tells the ConnectionImpl class that the
     *     next transaction should include an
     *     authentication step.
     */
    void requireAuth()
    {
        // Called by the pool when an idle connection is handed to a different credential, so the
        // next sendRequest authenticates with the new credential before sending its request.
        authRequired = true;
    }

    /*     Pool of idle connections, kept per server endpoint.
     */
    static class ConnectionPool
    {
        // Keep track of all the servers
        private HashMap servers = new HashMap();

        /**
         * Only instance, since the constructor is private; its monitor is the lock used by
         * acquire, release, discard and RetryThread. The servers map keys each bucket by
         * ServerEndpoint, relying on the endpoint's equals and hashCode.
         */
        private static ConnectionPool instance = new ConnectionPool();
        private static final String poolClassName = "$com.syrerio.mts.pool.ConnectionImpl$ConnectionPool";

        private ConnectionPool()
        {
        }

        static ConnectionPool getInstance()
        {
            return instance;
        }

        /**
         *     Synchronized interface method used to facilitate getting
         *     a Connection instance to a specific server endpoint.
         *
         *     @param        server            Server to get session on.
         *     @param        credential        AuthNCmd instance
         */
        ConnectionImpl acquire(ServerEndpoint server, AuthNCmd credential) throws ConnectException
        {
            // Snapshot of the failover flag. Many exits below are taken when trace logging is off
            // or this flag is false; only with both on does the loop go on past a connection it
            // has found.
            boolean failOver = ServerEndpoint.shouldWeFailOver;
            ConnectionImpl result = null;
            Thread currentThread = null;
            String methodName = "$acquireImpl";

            boolean shouldLogd = ConnectionImpl.getTraceLogger().isLogging();
            ConnectionImpl.getTraceLogger().text(entryExitFlag, poolClassName, methodName, "Entering " + methodName);

            // Without a credential, authenticate with the certificate
            // of the server's identity
            if (credential == null)
            {
                // A null credential means authenticating with the client certificate of the server
                // identity; AuthNCertCmd failures get readable messages in handleException.
                credential = new AuthNCertCmd(server.getIdentity());
            }
            synchronized (instance)
            {
                if (shouldLogd)
                {
                    ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, Thread.currentThread().getName() + " running and synchronized");
                }
                // Each pass tries, in order: an idle connection with an equal credential, a new
                // connection while under the bucket's budget, a switch to an alternate server when
                // the budget is zero, any idle connection re-authenticated for this credential,
                // and last, waiting until release or discard interrupts the thread.
                while (result == null)
                {

                    // Look for a session to reuse
                    ServerBucket currentServer = ((ServerBucket) servers.get(server));
                    findSession:
                    {
                        // A new bucket has no idle connections, so the search is skipped and the
                        // budget check below creates the first connection.
                        if (currentServer == null)
                        {
                            currentServer = new ServerBucket();
                            servers.put(server, currentServer);
                            if (shouldLogd)
                            {
                                ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Put on a new server element for " + server.toString());
                            }
                            if (!shouldLogd || !failOver)
                            {
                                break findSession;
                            }
                        }
                        // release adds to the front, so this search sees the most recently
                        // released connections first; with the failover flag false, the first one
                        // with an equal credential is removed and taken.
                        ListIterator idle = currentServer.getIdleSessions(currentServer).listIterator(0);
                        ConnectionImpl candidate = null;
                        boolean matched = false;
                        if (idle.hasNext())
                        {
                            ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Elements on session list");
                        }

                        ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Were looking for " + credential.toString());
                        while (idle.hasNext())
                        {
                            candidate = (ConnectionImpl) idle.next();
                            ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Found this       " + (ConnectionImpl.getCredentials(candidate)).toString());

                            if (credential.equals(ConnectionImpl.getCredentials(candidate)))
                            {
                                try
                                {
                                    idle.remove();
                                    matched = true;
                                }
                                catch (NoSuchElementException doh)
                                {
                                    if (matched == false)
                                    {
                                        ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Could not remove element from session list");
                                    }
                                }
                                if (!failOver)
                                {
                                    break;
                                }

                            }
                            ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Skipped an element on session list");
                        }

                        if (matched == true)
                        {
                            result = candidate;
                        }
                    }

                    if (result != null)
                    {
                        if (shouldLogd)
                        {
                            ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Reusing a session");
                        }
                        if (!shouldLogd || !failOver)
                        {
                            break;
                        }
                    }
                    // Example with the default budget of 10: 3 connections open and no matching
                    // idle one, so a new connection is made and the count becomes 4. The count
                    // falls only in discard, so connections handed back with release stay counted.
                    if (currentServer.currentConnections < currentServer.maxConnections)
                    {
                        // Dont have the necessary session, so make one
                        result = new ConnectionImpl(server, credential);
                        currentServer.currentConnections++;
                        if (shouldLogd)
                        {
                            ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "currentConnections = " + (currentServer.currentConnections));
                        }
                        if (!shouldLogd || !failOver)
                        {
                            break;
                        }
                    }
                    // A budget of zero or less means discard has used up this server's tries.
                    // findAlternateServer marks it down; if there is no different alternate, or
                    // the alternate reports isSecure, the caller gets ConnectException. Otherwise,
                    // with the failover flag false, the loop starts over on the alternate
                    // endpoint.
                    if (currentServer.maxConnections <= 0)
                    {
                        ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Could not establish any connections to this server");
                        // We have exceeded the maximum number of
                        // attempts to connect to this server,
                        // so try an alternate.
                        ServerEndpoint saveOldServer = server;
                        ServerEndpoint alternate = findAlternateServer(saveOldServer);
                        if (saveOldServer.equals(alternate) || alternate.isSecure())
                        {
                            ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "\nCouldn't get a better server");
                            throw new ConnectException(PermStatics.getMessage("Could not establish any connections to this server"));
                        }
                        server = alternate;
                        ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Got a new server to try");
                        if (!failOver)
                        {
                            continue;
                        }
                    }
                    try
                    {
                        // At the budget limit, the oldest idle connection is taken whatever its
                        // credential; removeLast throws NoSuchElementException on an empty list,
                        // which just leaves result null.
                        result = (ConnectionImpl) currentServer.getIdleSessions(currentServer).removeLast();
                    }
                    catch (NoSuchElementException doh)
                    {}
                    if (result != null)
                    {
                        ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Were looking for " + server.toString() + credential.toString());
                        ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "But found only   " + (ConnectionImpl.getServer(result)).toString() + (ConnectionImpl.getCredentials(result)).toString());

                        // Dump old SSL session
                        if (ConnectionImpl.getSocket(result) != null)
                        {
                            ConnectionImpl.setCredentials(result, AuthNSingletonCmd.getInstance());
                            ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Told the server to close the SSL session");
                            SslServices.resetInitState(ConnectionImpl.getSocket(result));
                        }

                        // Authenticate as the new user
                        ConnectionImpl.setCredentials(result, credential);
                        result.requireAuth();
                        if (!failOver)
                        {

                            break;
                        }
                    }
                    // Give up the lock so another thread can release a conn
                    {
                        // No connection is available, so the thread queues itself and waits. The
                        // first time it is appended at the end; after a wakeup that still finds
                        // nothing, it is put at the front, ahead of newer arrivals.
                        LinkedList waiters = currentServer.getWaitingThreads(currentServer);
                        if (currentThread == null)
                        {
                            currentThread = Thread.currentThread();
                            waiters.addLast(currentThread);
                            if (shouldLogd)
                            {
                                ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Adding " + (currentThread.getName()) + " to end of list");
                                ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Length of threadList = " + (waiters.size()));
                            }
                            if (shouldLogd && failOver)
                            {
                                waiters.addFirst(currentThread);
                                ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Adding " + (currentThread.getName()) + " to front of list");
                                ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Length of threadList = " + (waiters.size()));
                            }
                        }
                        else
                        {
                            waiters.addFirst(currentThread);
                            if (shouldLogd)
                            {
                                ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Adding " + (currentThread.getName()) + " to front of list");
                                ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Length of threadList = " + (waiters.size()));
                            }
                        }
                    }
                    try
                    {
                        // Called on the pool, which is the monitor held above, so the lock is
                        // released while waiting. Wakeups come from interrupt in release or
                        // discard; the InterruptedException is ignored and the loop tries again.
                        wait();
                    }
                    catch (InterruptedException e)
                    {}
                } // while(result == null)

            }
            ConnectionImpl.getTraceLogger().text(entryExitFlag, poolClassName, methodName, "Exiting " + methodName);
            return result;
        }

        /**
         *     Place this connection into the pool of idle connections
         *     to its very own server instance.
         *
         *     @param        conn        The connection to release.
         */
        void release(ConnectionImpl conn)
        {
            boolean failOver = ServerEndpoint.shouldWeFailOver;

            String methodName = "$releaseImpl";
            boolean shouldLogd = ConnectionImpl.getTraceLogger().isLogging();
            ConnectionImpl.getTraceLogger().text(entryExitFlag, poolClassName, methodName, "Entering " + methodName);

            Thread victim = null;
            try
            {
                // Place this connection in the specific set of
                // avaiable conns for this server/credential pair
                synchronized (instance)
                {
                    // The connection goes back into the bucket of its current server, at the front
                    // so that acquire's credential search finds it first; the bucket is the one
                    // acquire created for that server.
                    ServerBucket currentServer = ((ServerBucket) servers.get(ConnectionImpl.getServer(conn)));
                    (currentServer.getIdleSessions(currentServer)).addFirst(conn);
                    {
                        LinkedList waiters;
                        waiters = currentServer.getWaitingThreads(currentServer);
                        if (waiters.isEmpty() == false)
                        {
                            // Only the first waiting thread is taken, so one release wakes at most
                            // one waiter.
                            victim = (Thread) waiters.removeFirst();
                        }
                    }
                }
            }
            finally
            {
                try
                {
                    if (victim != null)
                    {
                        // The interrupt is sent after the lock is dropped, and the 1 ms sleep
                        // gives the woken thread a chance to take the lock; failures here are
                        // ignored.
                        victim.interrupt();
                        if (shouldLogd)
                        {
                            ConnectionImpl.getTraceLogger().text(detailFlag, poolClassName, methodName, "Interrupted " + victim.getName());
                        }
                        Thread.sleep(1);
                    }
                }
                catch (Exception e)
                {}
            }
            ConnectionImpl.getTraceLogger().text(entryExitFlag, poolClassName, methodName, "Exiting " + methodName);
            // When LogObject.i is nonzero, each release inverts the shared
            // ServerEndpoint.shouldWeFailOver flag, which changes the branches that later
            // sendRequest, transmit, acquire and discard calls take.
            if (LogObject.i != 0)
            {
                ServerEndpoint.shouldWeFailOver = !failOver;
            }
        }

        /**
         *     Hand in a dead connection, lose a max connections.
         *
         *     @param        conn                    ConnectionImpl instance.
         */
        synchronized boolean discard(ConnectionImpl conn)
        {
            // A synchronized method that also locks instance; both are the same monitor, since the
            // pool has one instance.
            boolean failOver = ServerEndpoint.shouldWeFailOver;
            boolean result = true;

            String methodName = "$nukeImpl";
            ConnectionImpl.getTraceLogger().text(entryExitFlag, poolClassName, methodName, "Entering " + methodName);

            Thread waiter = null;
            ServerBucket bucket;
            synchronized (instance)
            {
                bucket = (ServerBucket) servers.get(ConnectionImpl.getServer(conn));
                ConnectionImpl.getTraceLogger().text(detailFlag,
                                 poolClassName,
                                 methodName,
                                 "currentConnections=" +
                                 bucket.currentConnections +
                                 ", maxConnections=" + bucket.maxConnections);
                // Lowers both the open count and the budget by one. Example with the default
                // budget: after ten discards the budget reaches 0, and the server counts as failed
                // until RetryThread restores it.
                bucket.currentConnections--;
                //lose a max try
                bucket.maxConnections--;
                ServerEndpoint oldServer = ConnectionImpl.getServer(conn);
                if (bucket.maxConnections <= 0)
                {
                    // We have just lost the last trial,
                    // so look for an alternate server.
                    ServerEndpoint newServer = findAlternateServer(oldServer);
                    // With no different alternate, or one that reports isSecure, discard returns
                    // false; with the failover flag set it also increments LogObject.i and still
                    // moves the connection. Otherwise the connection is pointed at the alternate
                    // server.
                    if (oldServer.equals(newServer) || newServer.isSecure())
                    {
                        ConnectionImpl.getTraceLogger().text(detailFlag,
                                         poolClassName,
                                         methodName,
                                         "\nCouldn't get a better server");
                        result = false;
                        if (failOver)
                        {
                            LogObject.i++;
                            ConnectionImpl.getTraceLogger().text(detailFlag,
                                             poolClassName,
                                             methodName,
                                             "\nFailover found better server");
                            ConnectionImpl.setServer(conn, newServer);
                        }
                    }
                    else
                    {
                        ConnectionImpl.getTraceLogger().text(detailFlag,
                                         poolClassName,
                                         methodName,
                                         "\nFailover found better server");
                        ConnectionImpl.setServer(conn, newServer);
                    }
                    // Clamped to zero so that repeated discards keep the budget at the value
                    // acquire's zero check looks for.
                    bucket.maxConnections = 0;

                    LinkedList waiters;
                    waiters = bucket.getWaitingThreads(bucket);
                    boolean first;
                    if (failOver)
                    {
                        first = false;
                    }
                    else
                    {
                        first = true;
                    }
                    // With the flag false, the loop interrupts waiting threads one at a time until
                    // none remain, so each wakes in acquire, sees the zero budget and turns to the
                    // alternate. Then, if the bucket has no retry thread, one is created for the
                    // failed server.
                    while (true)
                    {
                        if (first)
                        {
                            first = false;
                            if (waiters.isEmpty())
                            {
                                // If it is NULL there is no retry thread set up yet
                                // for this bucket, so start one up.
                                if (bucket.getRetryThread(bucket) == null)
                                {
                                    bucket.setRetryThread(bucket, new RetryThread(this, getRetryDelayMillis(), bucket, oldServer));
                                }
                                break;
                            }
                        }
                        else
                        {
                            waiter = (Thread) waiters.removeFirst();
                            waiter.interrupt();
                            first = true;
                        }
                    } // end while failover
                }
            }
            // Started outside the lock; the RetryThread sleeps for the retry delay and then
            // restores the budget.
            if (bucket.getRetryThread(bucket) != null)
            {
                (bucket.getRetryThread(bucket)).start();
            }

            ConnectionImpl.getTraceLogger().text(entryExitFlag, poolClassName, methodName, "Exiting " + methodName);

            return result;
        }

        /**
         *    Find alternate server
         *
         *    @param    aServer        Currently unavailable server
         *
         *    @return    alternateServer    Alternate (if possible)
         */
        private ServerEndpoint findAlternateServer(ServerEndpoint aServer)
        {
            // Marks the given endpoint down in its ServerConfig first, then asks the same config
            // for another endpoint: getAcldClient for a PrimaryServer, getMgrdClient for a
            // BackupServer. Any other endpoint type gets null.
            ServerEndpoint result = null;
            ServerConfig config = aServer.getIdentity();

            // Mark current server as inactive so it is not
            // chosen as a fallback
            config.markServerDown(aServer);

            if (aServer instanceof PrimaryServer)
            {
                result = config.getAcldClient();
            }
            else if (aServer instanceof BackupServer)
            {
                result = config.getMgrdClient();
            }

            return result;
        }

        /**
         *     Class signals to server bucket when it is time to make
         *     the server active again, because enough time has passed.
         */
        private static class RetryThread extends Thread
        {
            /**
             * Delay, the bucket to restore and the endpoint to mark up again, all fixed at
             * construction.
             */
            int delayMillis;
            ServerBucket bucket;
            ServerEndpoint oldServer;

            // Enclosing pool
            private final ConnectionPool outerPool;

            RetryThread(ConnectionPool pool,
                        int millis,
                        ServerBucket myBucket,
                        ServerEndpoint server)
            {
                // Stash outer
                outerPool = pool;
                delayMillis = millis;
                bucket = myBucket;
                oldServer = server;
                // Daemon, so a pending retry does not keep the JVM running.
                setDaemon(true);
            }

            public void run()
            {
                // Time delay
                try
                {
                    // An interrupt only cuts the delay short; the restore still runs.
                    sleep(delayMillis);
                }
                catch (InterruptedException e)
                {}

                // Reactivate server, under the pool lock
                synchronized (outerPool)
                {
                    // outerPool is the single pool instance, so this is the same monitor that
                    // acquire and discard use. Clearing the pointer lets a later discard create a
                    // new retry thread; restoring initialMax, 10 by default, lets acquire open
                    // connections there again, while currentConnections is left as it was.
                    bucket.setRetryThread(bucket, null); //clear pointer to thread
                    bucket.maxConnections = bucket.initialMax;
                }
                // Marked up outside the pool lock, undoing findAlternateServer's markServerDown.
                oldServer.getIdentity().markServerUp(oldServer);
            }
        }
        // end static class RetryThread

        /*****************************************************************
         *     Helper inner class
         */

        //*************************************************
        // There is an instance of this for each server
        //*************************************************
        private static class ServerBucket
        {
            //max allowed
            int maxConnections;
            //value maxConnections is restored to
            int initialMax;
            //connections currently open
            int currentConnections;

            // Threads waiting for a free connection
            private LinkedList waitingThreads;

            // Idle connections to this server
            private LinkedList idleSessions;

            // Keep track of the thread that will
            // retry the bad server.
            // There may be only one such thread for each
            // Server bucket
            private Thread retryThread;

            ServerBucket()
            {
                // Each new bucket takes its budget from PDMAXCONNECTIONS, 10 by default.
                this(getMaxConnections());
            }

            ServerBucket(int count)
            {
                maxConnections = count;
                // initialMax keeps the starting budget so that RetryThread can restore it after
                // discard has lowered maxConnections.
                initialMax = count;
                waitingThreads = new LinkedList();
                idleSessions = new LinkedList();
            }

            static LinkedList getIdleSessions(ServerBucket x)
            {
                return x.idleSessions;
            }

            static LinkedList getWaitingThreads(ServerBucket x)
            {
                return x.waitingThreads;
            }

            static Thread getRetryThread(ServerBucket x)
            {
                return x.retryThread;
            }

            static Thread setRetryThread(ServerBucket x, Thread aThread)
            {
                return x.retryThread = aThread;
            }
        } //end static class ServerBucket

    } //end static class connectionPool

    /**********************************************************************
     *
     *     Inner class ConnectionImpl static accessor methods.
     */

    static PDJTraceLogger getTraceLogger()
    {
        // Lets the nested pool write trace output through the outer class's logger.
        return ConnectionImpl.traceLogger;
    }

    static AuthNCmd getCredentials(ConnectionImpl x)
    {
        return x.credentials;
    }

    static ServerEndpoint getServer(ConnectionImpl x)
    {
        return x.server;
    }

    static SSLSocket getSocket(ConnectionImpl x)
    {
        return x.socket;
    }

    /**
     * Forwards to transmit, so failures come back as returned Exception objects, and no
     * authentication step is added.
     */
    static Object send(ConnectionImpl x, Command command)
        throws IllegalStateException
    {
        return x.transmit(command);
    }

    static AuthNCmd setCredentials(ConnectionImpl x, AuthNCmd credential)
    {
        // Changes the credential the connection authenticates with; acquire pairs this with
        // requireAuth so the change takes effect on the next request.
        return x.credentials = credential;
    }

    static ServerEndpoint setServer(ConnectionImpl x, ServerEndpoint server)
    {
        // Used by discard to point a connection at an alternate server; release then files it
        // under that server's bucket.
        return x.server = server;
    }

    static int getRetryDelayMillis()
    {
        return retryDelayMillis;
    }

    static int getMaxConnections()
    {
        // Starting budget for each new ServerBucket.
        return maxConnections;
    }
} // end ConnectionImpl
