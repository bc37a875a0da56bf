/*
 * Pools SSL connections to authorization servers: ConnectionPool.acquire hands out a
 * ConnectionImpl bound to a server endpoint and an account, release puts it back on that server's
 * idle list, and discard retires it and lowers that server's connection limit. A ConnectionImpl
 * sends each command over a newly opened SSL socket. When authentication is pending, it sends its
 * account command before the request. If a send produces an exception object, handleExceptions
 * either rethrows it or maps it to a thrown exception; the one exception is a first session
 * expiry, which leads to one re-authentication and retry. All pool state lives in per-server
 * ServerSlot records guarded by the singleton pool's monitor, and threads that find no usable
 * connection queue in the slot until release or discard interrupts them. When a server's limit
 * reaches zero the pool asks PDConfig for another server and schedules a ServerRetryThread to
 * restore the limit later.
 */
package com.syrerio.mts.pool;

import com.ibm.net.ssl.SSLContext;
import com.syrerio.mts.cmds.AuthCmd;
import com.syrerio.mts.cmds.AuthCommand;
import com.syrerio.mts.cmds.AuthNCertCmd;
import com.syrerio.mts.cmds.SessionCommand;
import com.syrerio.mts.cmds.SingletonCmd;
import com.syrerio.mts.responses.AuthResponse;
import com.syrerio.mts.responses.MtsException;
import com.syrerio.mts.util.PDConfig;
import com.syrerio.mts.util.SharedStatics;
import com.syrerio.mts.util.r;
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

// The ConnectionImpl class holds an SSL connection to an authorization server.
// Instances of this class are managed in the ConnectionPool, defined below.
// Each instance is bound to one account, which it authenticates as.
class ConnectionImpl {

    /**
     * SSL context and the socket factory taken from it in the constructor; factory opens every
     * socket this connection uses.
     */
    private SSLContext ctx = null;
    private SSLSocketFactory factory = null;
    /**
     * Endpoint and account command this connection is bound to; the pool can replace either
     * through setServer and setAccount.
     */
    private ServerEndpoint server = null;
    private AuthCommand account = null;
    /**
     * Makes the next sendRequest send the account command before the request; set again by
     * requireAuthentication or after a first session-expired error.
     */
    private boolean needsAuthentication = true;
    /**
     * Socket of the latest sendOnSocket call; each call closes the previous one before opening a
     * new one, and closeSocket sets it to null.
     */
    private SSLSocket socket;
    /**
     * Drawn from connectionCounter and used in trace text to tell connections apart.
     */
    private int connNumber;

    /**
     * Default per-server connection limit, from the PDMAXCONNECTIONS system property, or 10 when
     * it is unset or not an integer; read inside doPrivileged so a security manager checks this
     * class's permission rather than the callers'.
     */
    private static int maxConnections = (Integer) AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    return Integer.getInteger("PDMAXCONNECTIONS", 10);
                }
            });

    /**
     * Delay before a downed server's limit is restored; PDSERVERRETRYSECS gives it in seconds and
     * it is stored in milliseconds, so the default is 60 * 1000 = 60000.
     */
    private static int retryIntervalMillis = ((Integer) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return Integer.getInteger("PDSERVERRETRYSECS", 60);
                }
            })).intValue() * 1000;


    /**
     * Source of connNumber values; changed only while holding the ConnectionImpl class lock, so
     * two connections never get the same number.
     */
    private static int connectionCounter = 0;

    private static final String versionId =
        "@(#)72  1.11 src/com/syrerio/mts/pool/ConnectionImpl.java, pd.permission, am410, 030219a 03/02/13 11:20:11\n";


    /**
     * Class name passed to every trace call in this class; the nested pool declares its own.
     */
    private static final String loggerClassName =
        "$com.syrerio.mts.pool.ConnectionImpl";
    private static final PDJMessageLogger messageLogger
        = SharedStatics.MESSAGE_LOGGER;
    private static final PDJTraceLogger traceLogger
        = SharedStatics.TRACE_LOGGER;
    private static final long entryExitTraceId = SharedStatics.TRACE_ENTRY_EXIT;
    private static final long debugTraceId = SharedStatics.TRACE_TEXT;

    /**
     * Binds the connection to a server and account and builds its socket factory from the server's
     * PDConfig; no socket is opened until the first send. A failure to get the SSL context or
     * factory becomes an IllegalStateException carrying the stack trace as text. Being private, it
     * is called only from ConnectionPool.acquire.
     */
    private ConnectionImpl(ServerEndpoint server, AuthCommand account)
        throws IllegalStateException {
        String method_name = "<ConnectionImpl constructor>";
        traceLogger.text(entryExitTraceId, loggerClassName, method_name,
                         "Entering " + method_name );
        this.server = server;
        this.account = account;
        // Give each connection a unique number.
        synchronized (ConnectionImpl.class) {
            connNumber = connectionCounter++;
        }
        PDConfig auth = server.getAuthInfo();
        try {
            ctx = auth.getSslContext();
            factory = ctx.getSocketFactory();
        }
        catch (Exception e) {
            throw new IllegalStateException(SharedStatics.stackTraceToString(e));
        }
        traceLogger.text(entryExitTraceId, loggerClassName, method_name,
                         "Exiting " + method_name
                         + " for connNumber " + connNumber);
    }

    /**
     * Sends one command and returns its response object. SessionCommand requests go straight to
     * sendSessionRequest. Other requests send the account command first when needsAuthentication
     * is set. With flag zero, an exception from either send goes to handleExceptions; it returns
     * only for a first session expiry, and then the loop re-authenticates and resends.
     * alreadyTried makes a second expiry throw, so at most two rounds run: for example, expiry on
     * the request sets needsAuthentication, and round two sends the account and then the request
     * again.
     */
    Object sendRequest(AuthCmd request)
        throws ConnectException, IllegalStateException, NoRouteToHostException,
               UnknownHostException {

        boolean alreadyTried = false;
        Object response = null;
        // flag holds ServerEndpoint.skipChecks as read on entry; later changes to the field do not
        // affect this call.
        int flag = ServerEndpoint.skipChecks;
        String method_name = "$sendRequest";

        traceLogger.text(entryExitTraceId, loggerClassName, method_name,
                         "Entering " + method_name );

        // Session commands never send the account command and leave needsAuthentication as it is.
        if (request instanceof SessionCommand) {
            traceLogger.text(entryExitTraceId, loggerClassName, method_name,
                             "Exiting " + method_name);
            return sendSessionRequest((SessionCommand) request);
        }

        do {
            if (needsAuthentication) {
                traceLogger.text(debugTraceId, loggerClassName, method_name,
                                 "Authentication needed on this session");
                // The account command goes over its own newly opened socket; sendOnSocket returns
                // either the response object or the exception it caught.
                response = sendOnSocket(account);
                if (response instanceof AuthResponse) {
                    traceLogger.text(debugTraceId, loggerClassName, method_name,
                                     "Authentication succeeded on this session");

                    if (flag != 0)
                        traceLogger.text(debugTraceId, loggerClassName, method_name,
                                     "Authentication failed on this session");
                } else {
                traceLogger.text(debugTraceId, loggerClassName, method_name,
                                 "Authentication failed on this session");
                }
                // If handleExceptions returns, it has already set needsAuthentication to true
                // again, so continue starts a fresh round that authenticates first.
                if (response instanceof Exception) {
                    handleExceptions((Exception) response, account, alreadyTried);
                    alreadyTried = true;
                    if (flag == 0) continue;
                }
                // With flag zero this is reached only when the account send gave no exception.
                needsAuthentication = false;
            }
            response = sendOnSocket(request);
            // A response that is not an exception ends the loop; an exception is thrown by
            // handleExceptions unless it is the first session expiry, which loops back.
            if (response instanceof Exception) {
                handleExceptions((Exception) response, request, alreadyTried);
                alreadyTried = true;
                if (flag != 0) break;
            } else {
                break;
            }
        } while (true);

        traceLogger.text(entryExitTraceId, loggerClassName, method_name,
                         "Exiting " + method_name );
        return response;
    }

    /**
     * Converts an exception caught during a send into a thrown one. Connect, no-route and
     * unknown-host errors are rethrown unchanged. MtsException codes are checked for session
     * expiry and for certificate-account failures. Read timeouts and other failures close the
     * socket and become IllegalStateException. The method returns normally in one case only: a
     * session-expired code while alreadyTried is false.
     */
    private void handleExceptions(Exception ex, AuthCmd request,
                                  boolean alreadyTried)
        throws ConnectException, MtsException,
               IllegalStateException, NoRouteToHostException,
               UnknownHostException {
        String method_name = "$handleExceptions";
        traceLogger.text(entryExitTraceId, loggerClassName, method_name,
                         "Entering " + method_name );

        traceLogger.text(debugTraceId, loggerClassName, method_name,
                         "Exception stack trace:\n"
                         + SharedStatics.stackTraceToString(ex));
        if (ex instanceof ConnectException) {
            throw (ConnectException) ex;
        }
        if (ex instanceof NoRouteToHostException) {
            throw (NoRouteToHostException) ex;
        }
        if (ex instanceof UnknownHostException) {
            throw (UnknownHostException) ex;
        } else if (ex instanceof MtsException) {
            MtsException mtsEx = (MtsException) ex;
            int code = mtsEx.getErrorCode();
            // A first session expiry can be recovered: the socket is passed to r.resetSslSession
            // and needsAuthentication is set, so sendRequest re-authenticates and retries; a
            // second expiry in the same call is thrown.
            if (code == SharedStatics.ERROR_SESSION_EXPIRED) {
                if (!alreadyTried) {
                    traceLogger.text(debugTraceId, loggerClassName, method_name,
                                     ">>> ConnectionImpl received timeout, attempting retry");
                    r.resetSslSession(socket);
                    needsAuthentication = true;
                    return; // the caller retries once
                }
                else {
                    throw mtsEx;
                }
            } else if (request instanceof AuthNCertCmd) {
                // Only for certificate-based account commands do these two codes become
                // IllegalStateExceptions with looked-up messages; any other code is rethrown as
                // the MtsException.
                if (code == SharedStatics.ERROR_NO_CLIENT_CREDENTIAL) {
                    traceLogger.text(debugTraceId, loggerClassName, method_name,
                                     "Unsuccessful attempt to authenticate to "
                                     + "ivacld using client certificate.  "
                                     + "Error code = " + code);
                    throw new IllegalStateException(SharedStatics.lookupMessage(
                                     "Certificate account unusable.  " +
                                     "Is account valid?"));
                } else if (code == SharedStatics.ERROR_UNKNOWN_CERTIFICATE_USER) {
                    traceLogger.text(debugTraceId, loggerClassName, method_name,
                                     "Unsuccessful attempt to authenticate to "
                                     + "ivacld using client certificate.  "
                                     + "Error code = " + code);
                    throw new IllegalStateException(SharedStatics.lookupMessage(
                        "Client's certificate unknown to server."
                        + "  If this persists, please re-run SvrSslCfg."));
                } else {
                    throw mtsEx;
                }
            } else {
                throw mtsEx;
            }
        } else if (ex instanceof InterruptedIOException) {
            // InterruptedIOException includes socket read timeouts; the socket is closed, and the
            // message is built by MessageFormat from the server's host and port.
            r.resetSslSession(socket);
            closeSocket();
            String format = SharedStatics.lookupMessage("No response from server at {0}, port {1,number,integer}");
            Object args[] = { server.getHost(),
                              new Integer(server.getPort()) };
            throw new IllegalStateException(MessageFormat.format(format, args));
        } else if (ex instanceof IllegalStateException) {
            // IllegalStateException, such as the EOF failure built in sendOnSocket, is rethrown
            // unchanged and the socket is left as it is.
            throw (IllegalStateException) ex;
        } else {
            // Any other failure closes the socket and is wrapped with its stack trace as text.
            closeSocket();
            throw new IllegalStateException(SharedStatics.stackTraceToString(ex));
        }
    }

    /**
     * Performs one request-response exchange on a new SSL socket. It writes the full request bytes
     * and flushes them, then reads the reply until end of stream and passes it to
     * request.createResponse. The method returns either the response object or the exception
     * raised anywhere in the exchange; it does not throw. Callers must test the result with
     * instanceof Exception.
     */
    private Object sendOnSocket(AuthCmd request) throws IllegalStateException {

        Object response = null;
        InputStream istream = null;
        OutputStream ostream = null;

        String method_name = "$sendIt";
        boolean loggingOn = traceLogger.isLogging();

        if (loggingOn) {
            traceLogger.text(entryExitTraceId, loggerClassName, method_name,
                             "Entering " + method_name );
            traceLogger.text(debugTraceId, loggerClassName, method_name,
                             "ConnNumber: " + connNumber
                             + " Request:\n" + request.toString());
        }

        try {
            // The previous exchange's socket is closed first, so a connection holds at most one
            // open socket.
            if (socket != null) {
                closeSocket();
            }
            socket = (SSLSocket) factory.createSocket(server.getHost(), server.getPort());
            // Nagle's algorithm is turned off so the single small request is sent at once instead
            // of waiting to be coalesced.
            socket.setTcpNoDelay(true);
            ostream = socket.getOutputStream();
            byte[] bytes = request.toBytes();
            ostream.write(bytes, 0, bytes.length);
            ostream.flush();
            istream = socket.getInputStream();

            // Read the response from the socket until the server closes it.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(2048);
            // nread keeps the count from the last read for the append step that follows it.
            int nread = 0;
            byte buff[] = new byte[4096];
            // With skipChecks zero the loop alternates between reading a chunk and appending it.
            // Example: a 5000-byte reply read as 4096 and then 904 bytes leaves byteStream at 4096
            // and then 5000 bytes; the next read returns -1, and the 5000 bytes are parsed. A
            // stream that ends before any byte arrives fails with an EOFException wrapped in
            // IllegalStateException.
            boolean morecoming = ServerEndpoint.skipChecks == 0;
            while (true) {
                if (morecoming) {
                    if ((nread = istream.read(buff, 0, buff.length)) == -1) {
                        // nread is -1 here, so the buffered size alone decides between parsing and
                        // the EOF failure.
                        if (nread != 0 && byteStream.size() != 0) {
                            response = request.createResponse(byteStream.toByteArray());
                            break;
                        }
                        r.resetSslSession(socket);
                        throw new IllegalStateException(
                            SharedStatics.stackTraceToString(new EOFException()));
                    }
                    morecoming = false;
                } else {
                    byteStream.write(buff, 0, nread);
                    if (loggingOn) {
                        traceLogger.text(debugTraceId, loggerClassName, method_name,
                                         "Read " + nread + " bytes");
                    }
                    morecoming = true;
                }
            } // end while
        } catch (Exception e) {
            // Every failure, including the EOF case above, is returned as a value so
            // handleExceptions can decide how to raise it.
            response = e;
        }

        if (loggingOn) {
            traceLogger.text(entryExitTraceId, loggerClassName, method_name,
                             "Exiting " + method_name);
        }
        return response;
    }

    /**
     * Opens a separate SSL socket only to get the server's certificate chain through
     * request.getPeerCertChain on its session, and returns whatever that call gives.
     * ConnectException, NoRouteToHostException and UnknownHostException are rethrown as they are;
     * any other failure becomes IllegalStateException. The local socket is closed in finally in
     * every case, and needsAuthentication is not changed.
     */
    private Object sendSessionRequest(SessionCommand request)
        throws ConnectException, IllegalStateException, NoRouteToHostException,
               UnknownHostException {
        Object cert = null;

        String method_name = "$doIt";
        traceLogger.text(entryExitTraceId, loggerClassName, method_name,
                         "Entering " + method_name);
        traceLogger.text(debugTraceId, loggerClassName, method_name,
                         "ConnNumber: " + connNumber
                         + " Server:\n" + server.toString());
        SSLSocket sock = null;
        try {
            sock = (SSLSocket) factory.createSocket(server.getHost(), server.getPort());
            // getSession starts the handshake if it has not run yet; a null session is treated as
            // a failure.
            SSLSession sess = sock.getSession();
            if (sess == null) {
                throw new IllegalStateException(SharedStatics.lookupMessage(
                                         "Failed to establish SSL session with server"));
            }
            cert = request.getPeerCertChain(sess);
            r.resetSslSession(sock);
            closeSocket();
        } catch (ConnectException c) {
            closeSocket();
            throw c;
        } catch (NoRouteToHostException nh) {
            closeSocket();
            throw nh;
        } catch (UnknownHostException uh) {
            closeSocket();
            throw uh;
        } catch (Exception e) {
            closeSocket();
            throw new IllegalStateException(SharedStatics.stackTraceToString(e));
        } finally {
            // Close failures are ignored because the result or the exception has already been
            // decided.
            try { if (sock != null) sock.close(); } catch (Exception ignored) { }
        }
        traceLogger.text(entryExitTraceId, loggerClassName, method_name,
                         "Exiting " + method_name);
        return cert;
    }

    /**
     * Closes the current socket and forgets it. With a null socket, close throws, and the empty
     * catch absorbs that, so repeated calls are harmless and socket ends null every time.
     */
    void closeSocket() {
        try {
            socket.close();
        } catch (Exception ignored) {
        } finally {
            socket = null;
        }
    }

    /**
     * Makes the next sendRequest send the account command first; acquire calls this after
     * rebinding an idle connection to another account.
     */
    void requireAuthentication() {
        needsAuthentication = true;
    }

    /**
     * Static accessors through which ConnectionPool reads and rebinds a connection's fields;
     * sendViaConnection calls sendOnSocket directly, without authentication or handleExceptions.
     */
    static PDJTraceLogger getTraceLogger() { return traceLogger; }
    static AuthCommand getAccount(ConnectionImpl obj) { return obj.account; }
    static ServerEndpoint getServer(ConnectionImpl obj) { return obj.server; }
    static SSLSocket getSocket(ConnectionImpl obj) { return obj.socket; }
    static Object sendViaConnection(ConnectionImpl obj, AuthCmd request)
        throws IllegalStateException  {
        return obj.sendOnSocket(request);
    }
    static AuthCommand setAccount(ConnectionImpl obj, AuthCommand account)
    {
        return obj.account = account;
    }
    static ServerEndpoint setServer(ConnectionImpl obj, ServerEndpoint server)
    {
        return obj.server = server;
    }
    static int getRetryIntervalMillis() { return retryIntervalMillis; }
    static int getMaxConnections() { return maxConnections; }


    /**
     * Process-wide pool of ConnectionImpl objects grouped by server endpoint. The map and every
     * slot are read and changed only while holding the singleton's monitor. acquire waits on that
     * monitor and the retry thread locks it.
     */
    static class ConnectionPool {

        /**
         * Maps each ServerEndpoint to its ServerSlot, so lookups rely on the endpoints' equals and
         * hashCode; a slot is created on the first acquire for an endpoint and never removed.
         */
        private HashMap sessionsByServer = new HashMap();
        /**
         * Created eagerly; the private constructor keeps this the only instance, so this and
         * instance are the same object in the methods below.
         */
        private static ConnectionPool instance = new ConnectionPool();
        private static final String loggerClassName =
            "$com.syrerio.mts.pool.ConnectionImpl$ConnectionPool";
        // Singleton; obtained through getInstance().
        private ConnectionPool() {};
        static ConnectionPool getInstance() { return instance; }

        /**
         * idleSessions holds idle ConnectionImpl objects, filled by release. waitingThreads holds
         * the Threads blocked in acquire, emptied by release and discard. defaultMaxConnections is kept so the retry
         * thread can restore maxConnections after discard has lowered it.
         */
        private static class ServerSlot {
            int defaultMaxConnections;
            /**
             * Current limit; discard lowers it by one for each discarded connection and sets it to
             * zero on failover, and ServerRetryThread restores it from defaultMaxConnections.
             */
            int maxConnections;
            /**
             * Connections created for this server and not yet discarded; release does not lower
             * it, so idle connections still count against maxConnections.
             */
            int currentConnections;
            private LinkedList waitingThreads;
            private LinkedList idleSessions;
            /**
             * At most one per slot: discard creates one only while this is null, and the thread
             * clears it when it has restored the limit.
             */
            private Thread retryThread;
            /**
             * A new slot starts at the configured limit, for example 10 when PDMAXCONNECTIONS is
             * unset.
             */
            ServerSlot() { this(ConnectionImpl.getMaxConnections()); }
            ServerSlot(int max) {
                this.maxConnections = max;
                this.defaultMaxConnections = max;
                this.waitingThreads = new LinkedList();
                this.idleSessions = new LinkedList();
            }
            static LinkedList getIdleSessions(ServerSlot obj)
            { return obj.idleSessions; }
            static LinkedList getWaitingThreads(ServerSlot obj)
            { return obj.waitingThreads; }
            static Thread getRetryThread(ServerSlot obj)
            { return obj.retryThread; }
            static Thread setRetryThread(ServerSlot obj, Thread th)
            { return obj.retryThread = th; }
        }

        /**
         * Returns a connection for the server and account, blocking until one is available. Under
         * the pool monitor it loops through these steps. It reuses an idle connection bound to an
         * equal account. Otherwise it creates a new connection while under the limit. At a zero
         * limit it fails over to another server or throws ConnectException. It can also rebind any
         * idle connection. Failing all of these, it queues the calling thread and waits. Example:
         * with limit 2, both connections busy and none idle, the caller waits until a release
         * returns one.
         */
        ConnectionImpl acquire(ServerEndpoint server, AuthCommand account)

            throws ConnectException {

            int flag = ServerEndpoint.skipChecks;
            ConnectionImpl conn = null;

            Thread th = null;

            String method_name = "$acquireImpl";
            boolean loggingOn = ConnectionImpl.getTraceLogger().isLogging();

            ConnectionImpl.getTraceLogger().text(entryExitTraceId, loggerClassName, method_name,
                             "Entering " + method_name);

            // A null account means certificate-based authentication using the server's own
            // PDConfig.
            if (account == null) {
                account = new AuthNCertCmd(server.getAuthInfo());
            }

            synchronized (instance) {
                if (loggingOn)
                    ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                     ""  +  Thread.currentThread().getName()  +  " running and synchronized");

                while (conn == null) {

                    ServerSlot se = (ServerSlot) sessionsByServer.get(server);
                    searchSessions: {
                        // First request for this endpoint: a fresh slot is created, and because it
                        // has nothing idle the search can be skipped.
                        if (se == null) {
                            se = new ServerSlot();
                            sessionsByServer.put(server, se);
                            if (!loggingOn) {
                                break searchSessions;
                            }
                            ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                         "Put on a new server element for " + server.toString());
                            if (flag == 0) {
                                break searchSessions;
                            }
                        }
                        ListIterator iter
                            = ServerSlot.getIdleSessions(se).listIterator(0);
                        ConnectionImpl connFromList = null;

                        // check to see if there are any elements on the list
                        if (iter.hasNext())
                            ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                         "Elements on session list");

                        // now iterate through list looking for a match
                        ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                         "Were looking for " + account.toString());

                        // boolean that indicates if we removed an item from the list
                        boolean result = false;
                        // The scan starts at the front, where release adds returned connections,
                        // so the most recently released match is taken.
                        while (iter.hasNext()) {
                            connFromList = (ConnectionImpl) iter.next();

                            ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                         "Found this       "
                                                + ConnectionImpl.getAccount(connFromList).toString());
                            // Here a connection is handed out only to an account equal to the one
                            // it is already bound to, so it needs no new authentication.
                            if (account.equals(ConnectionImpl.getAccount(connFromList))) {

                                try {
                                    iter.remove(); // remove this entry from the list
                                    result = true;
                                }
                                catch (NoSuchElementException noSuchElem) {
                                    if (!result)
                                        ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                 "Could not remove element from session list");
                                }
                                if (flag == 0) break;

                            }
                            ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                         "Skipped an element on session list");

                        }
                        // take the session if we were able to remove it from the list
                        if (result)
                            conn = connFromList;
                    }

                    if (conn != null) {
                        if (!loggingOn) break;
                        ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                     "Reusing a session");
                        if (flag == 0) break;
                    }

                    // A new connection counts against the slot's limit at once; its socket is
                    // opened later, on the first send.
                    if (se.currentConnections < se.maxConnections) {
                        conn = new ConnectionImpl(server, account);
                        se.currentConnections++;
                        if (!loggingOn) break;
                        ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                     "currentConnections = " + se.currentConnections);
                        if (flag == 0) break;
                    }

                    // A zero limit means discard gave up on this server. findBetterServer marks
                    // the server down and picks the next primary or secondary one. If it returns
                    // the same endpoint, or one whose isSecure is true, the call ends with
                    // ConnectException. Otherwise the loop starts again with the new endpoint and
                    // that endpoint's slot.
                    if (se.maxConnections <= 0) {
                        ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                         "Could not establish any connections to this server");

                        // Do failover if we couldn't get a connection
                        ServerEndpoint tmpServer = findBetterServer(server);

                        // compare the two servers and see if we should continue
                        if (server.equals(tmpServer) || tmpServer.isSecure()) {
                            ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                             "\nCouldn't get a better server");
                            throw new ConnectException(SharedStatics.lookupMessage(
                                    "Could not establish any connections to this server"));
                        }
                        server = tmpServer;
                        ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                         "Got a new server to try");
                        if (flag == 0) continue;
                    }

                    // Take any idle session and rebind it to the requested account.
                    ConnectionImpl connTmp = null;
                    try {
                        // removeLast takes the oldest idle connection, since release adds at the
                        // front; an empty list throws NoSuchElementException and leaves connTmp
                        // null.
                        connTmp = (ConnectionImpl) ServerSlot.getIdleSessions(se).removeLast();
                    }
                    catch (NoSuchElementException noElem) {
                        ;
                    }
                    if (connTmp != null) {
                        ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                     "Were looking for " + server.toString() + account.toString());
                        ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                     "But found only   "
                                     + ConnectionImpl.getServer(connTmp).toString()
                                     + ConnectionImpl.getAccount(connTmp).toString());
                        // An idle connection that still holds a socket has that socket passed to
                        // r.resetSslSession before it is rebound.
                        SSLSocket s = ConnectionImpl.getSocket(connTmp);
                        if (s != null) {
                            ConnectionImpl.setAccount(connTmp, SingletonCmd.getInstance());  // disable reuse of this connection
                            ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                         "Told the server to close the SSL session");
                            r.resetSslSession(s);  // try to close connection
                        }
                        // The connection takes the requested account and must authenticate before
                        // it sends its next request.
                        ConnectionImpl.setAccount(connTmp, account);
                        connTmp.requireAuthentication();
                        conn = connTmp;
                        if (flag == 0) break;
                    }

                    // This list holds the waiting threads.
                    LinkedList threadList
                        = ServerSlot.getWaitingThreads(se);
                    // On the first pass the thread goes to the back of the wait queue. If it wakes
                    // and still finds nothing, it goes back in at the front so it keeps its turn.
                    queueThread: {
                        if (th == null) {
                            th = Thread.currentThread();
                            threadList.addLast(th);
                            if (!loggingOn) {
                                break queueThread;
                            }
                            ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                     "Adding " + th.getName() + " to end of list");
                            ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                     "Length of threadList = " + threadList.size());
                            if (flag == 0) {
                                break queueThread;
                            }
                        }
                        // just requeue the current thread to the front.
                        threadList.addFirst(th);
                        if (loggingOn) {
                            ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                     "Adding " + th.getName() + " to front of list");
                            ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                     "Length of threadList = " + threadList.size());
                        }
                    }

                    // Woken by an interrupt from release() or discard().
                    try {
                        // this is the singleton, so wait releases the same monitor that release
                        // and discard lock. The wakeup arrives as an interrupt, and the
                        // InterruptedException is swallowed so the loop checks again. A wakeup
                        // without an interrupt also just loops.
                        this.wait();
                    }

                    catch (InterruptedException e) {
                        // ignored
                    }
                }
            }

            ConnectionImpl.getTraceLogger().text(entryExitTraceId, loggerClassName, method_name,
                         "Exiting " + method_name );

            return conn;

        }

        /**
         * Puts a connection back at the front of its server's idle list and wakes the thread at
         * the head of that slot's waiting list. A slot must already exist for the connection's
         * current server. The interrupt is sent after the monitor is released, and the 1 ms sleep
         * gives the woken thread a chance to take the connection.
         */
        void release(ConnectionImpl conn) {
            Thread th = null;

            int flag = ServerEndpoint.skipChecks;
            String method_name = "$releaseImpl";
            boolean loggingOn = ConnectionImpl.getTraceLogger().isLogging();

            ConnectionImpl.getTraceLogger().text(entryExitTraceId, loggerClassName, method_name,
                             "Entering " + method_name );
            try {
                synchronized (instance) {
                    ServerSlot se = (ServerSlot)
                        sessionsByServer.get(ConnectionImpl.getServer(conn));
                    ServerSlot.getIdleSessions(se).addFirst(conn);
                    LinkedList waitingThreads = ServerSlot.getWaitingThreads(se);
                    if (!waitingThreads.isEmpty()) {
                        th = (Thread) waitingThreads.removeFirst();

                    }
                }
            }

            // wake the first waiting thread, if any
            finally {

                try {

                    if (th != null) {
                        // The interrupt is the wakeup that the wait in acquire expects.
                        th.interrupt();

                        if (loggingOn)
                            ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                     "Interrupted " + th.getName());
                        //allow interrupted thread to process
                        Thread.currentThread().sleep(1l);
                    }
                }
                catch (Exception ignored) { }
            }

            ConnectionImpl.getTraceLogger().text(entryExitTraceId, loggerClassName, method_name,
                                 "Exiting " + method_name);

            if (LogObject.i != 0) {
                flag++;
                ServerEndpoint.skipChecks = flag;
            }
        }

        /**
         * Retires a failed connection: it stops counting toward its server's connections, and the
         * server's limit drops by one, so repeated failures shrink the limit. Example: from limit
         * 10, ten discards bring it to 0 and start failover. Returns false when failover finds no
         * other server, and true otherwise, including while the limit is still above zero. It
         * locks the same monitor twice, once as a synchronized method and once through instance.
         */
        synchronized boolean discard(ConnectionImpl conn) {
            int flag = ServerEndpoint.skipChecks;
            boolean result = true;
            String method_name = "$nukeImpl";

            ConnectionImpl.getTraceLogger().text(entryExitTraceId, loggerClassName, method_name,
                         "Entering " + method_name);

            ServerSlot se = null;
            ServerEndpoint sePoint = null;
            Thread newRetryThread = null;

            synchronized (instance) {
                se = (ServerSlot)
                    sessionsByServer.get(ConnectionImpl.getServer(conn));
                ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                             "currentConnections="
                             + se.currentConnections
                             + ", maxConnections="
                             + se.maxConnections);
                se.currentConnections--;
                se.maxConnections--;
                sePoint = ConnectionImpl.getServer(conn);
                // On failover the connection is pointed at the replacement endpoint when one
                // exists; the limit is then forced to zero, so a later acquire on this endpoint
                // fails over as well.
                if (se.maxConnections <= 0) {
                    // Initiate failover
                    ServerEndpoint tmpServer = findBetterServer(sePoint);

                    if (sePoint.equals(tmpServer) || tmpServer.isSecure()) {
                        ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                     "\nCouldn't get a better server");
                        result = false;
                        if (flag != 0) {

                            LogObject.i++;
                            ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                         "\nFailover found better server");
                            ConnectionImpl.setServer(conn, tmpServer);

                        }

                    } else {
                        ConnectionImpl.getTraceLogger().text(debugTraceId, loggerClassName, method_name,
                                     "\nFailover found better server");
                        ConnectionImpl.setServer(conn, tmpServer);
                    }

                    se.maxConnections = 0; // Client no longer allowed to connect to it
                    // now we need to wake up all the waiting threads so they can get
                    // re-routed or fail outright to the client
                    LinkedList waitingThreads = ServerSlot.getWaitingThreads(se);
                    // With flag zero the loop alternates between an emptiness check and
                    // interrupting the head thread, so every queued thread wakes, runs acquire
                    // again and sees the zero limit. Once the queue is empty a retry thread is
                    // created if the slot has none.
                    boolean checkEmpty = flag == 0;
                    while (true) {
                        if (checkEmpty) {
                            if (waitingThreads.isEmpty()) {
                                if (ServerSlot.getRetryThread(se) == null) {
                                    newRetryThread
                                        = new ServerRetryThread(this, ConnectionImpl.getRetryIntervalMillis(),
                                                                se, sePoint);
                                    ServerSlot.setRetryThread(se, newRetryThread);
                                }
                                break;
                            }
                            checkEmpty = false;
                        } else {
                            ((Thread) waitingThreads.removeFirst()).interrupt();
                            checkEmpty = true;
                        }
                    }
                }
            }
            // Start only a retry thread created by this call; one already running cannot be restarted.
            if (newRetryThread != null) {
                // The thread is started after the monitor is released; it takes the monitor itself
                // only when restoring the limit.
                newRetryThread.start();
            }
            ConnectionImpl.getTraceLogger().text(entryExitTraceId, loggerClassName, method_name,
                                     "Exiting " + method_name);
            return result;

        }

        /**
         * Marks the given server down in its PDConfig and asks for the next server of the same
         * kind, primary or secondary; any other endpoint type gives null. Callers treat a result
         * equal to the input as no failover.
         */
        private ServerEndpoint findBetterServer(ServerEndpoint server) {
            ServerEndpoint newServer = null;
            PDConfig auth = server.getAuthInfo();
            auth.markServerDown(server);

            // Find what server to try to connect to
            if (server instanceof PrimaryServerEndpoint) {
                newServer = auth.nextPrimaryServer();
            } else if (server instanceof SecondaryServerEndpoint) {
                newServer = auth.nextSecondaryServer();
            }

            return newServer;
        }

        // Restores a server's connection limit after the retry interval.
        private static class ServerRetryThread extends Thread {

            /**
             * Pause before the limit is restored, from getRetryIntervalMillis, which is 60000 ms
             * by default.
             */
            int sleepMillis;
            ServerSlot slot;
            ServerEndpoint server;
            /**
             * The pool whose monitor guards the slot; discard passes itself here.
             */
            private final ConnectionPool pool;

            ServerRetryThread(ConnectionPool pool, int sleepMillis,
                              ServerSlot slot, ServerEndpoint server) {
                this.pool = pool;
                this.sleepMillis = sleepMillis;
                this.slot = slot;
                this.server = server;
                // A daemon thread, so a pending retry does not keep the JVM running.
                setDaemon(true);
            }

            /**
             * Sleeps for the retry interval, and an interrupt ends the sleep early. Under the pool
             * monitor it then clears the slot's retry thread and resets maxConnections to its
             * default, for example from 0 back to 10. The server is marked up in its PDConfig
             * after the monitor is released. currentConnections is left unchanged.
             */
            public void run() {
                try { sleep(sleepMillis); } catch (InterruptedException ignored) { }
                synchronized (pool) {
                    ServerSlot.setRetryThread(slot, null);
                    slot.maxConnections = slot.defaultMaxConnections;
                }
                server.getAuthInfo().markServerUp(server);
            }
        }


    }
}
