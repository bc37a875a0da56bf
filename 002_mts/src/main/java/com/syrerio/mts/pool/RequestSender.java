/*
 * Sends one command to a server endpoint over a connection from a process-wide pool, retrying
 * while the pool allows after a connection-level network failure. The outcome comes back as a
 * plain Object: the connection's response on success, or the exception that ended the attempt,
 * which AuthCmd then rethrows or wraps. Connections that succeed or fail with a runtime error are
 * released to the pool; those that hit a network error are discarded instead.
 */
package com.syrerio.mts.pool;

import com.syrerio.mts.cmds.AuthCmd;
import com.syrerio.mts.cmds.AuthCommand;
import com.syrerio.mts.util.SharedStatics;
import com.syrerio.pd.jras.pdjlog.PDJMessageLogger;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

public class RequestSender {

  /**
   * One pool shared by every sender, so connections acquired here may be reused by later requests.
   */
  private static final ConnectionImpl.ConnectionPool connector = ConnectionImpl.ConnectionPool.getInstance();
  private ServerEndpoint server;

  private static final String sccsVersion = "@(#)71  1.7 src/com/syrerio/mts/pool/Connection.java, pd.permission, am410, 020826a 02/05/28 16:40:36\n";
  private static final String className = "com.syrerio.mts.b.a";
  private static final PDJMessageLogger messageLogger = SharedStatics.MESSAGE_LOGGER;
  private static final PDJTraceLogger traceLogger = SharedStatics.TRACE_LOGGER;

  private static final long entryTraceId = SharedStatics.TRACE_ENTRY_EXIT;
  private static final long retryTraceId = SharedStatics.TRACE_TEXT;

  public RequestSender(ServerEndpoint server) {
    this.server = server;
  }

  public Object sendRequest(AuthCmd request, AuthCmd authCommand) {
    Object result = null;
    boolean retry = true;
    String methodName = "sendRequest";
    traceLogger.text(entryTraceId, className, methodName, "Entering "
                                                            + methodName);
    AuthCommand authCmd = null;
    // The second command must be null or an AuthCommand; anything else is reported by returning,
    // not throwing, an IllegalArgumentException.
    if ((authCommand == null) || (authCommand instanceof AuthCommand)) {
      authCmd = (AuthCommand) authCommand;
      while (retry) {
        traceLogger.text(retryTraceId, className, methodName, "Connecting to "
                                                                + server);
        try {
          ConnectionImpl connection = connector.acquire(server,authCmd);
          try {
            result = connection.sendRequest(request);
            connector.release(connection);
            break;
          } catch (RuntimeException e) {
            connector.release(connection);
            result = e;
            retry = false;
            break;
          } catch (java.net.ConnectException e) {
            traceLogger.text(retryTraceId, className, methodName,
                             SharedStatics.stackTraceToString(e));
            // discard decides whether another attempt is made; only when it returns false does the
            // exception become the result, so a retried failure shows up only in the trace log.
            retry = connector.discard(connection);
            if (!retry) {
              result = e;
            }
          } catch (java.net.UnknownHostException e) {
            traceLogger.text(retryTraceId, className, methodName,
                             SharedStatics.stackTraceToString(e));
            retry = connector.discard(connection);
            if (!retry) {
              result = e;
            }
          } catch (java.net.NoRouteToHostException e) {
            traceLogger.text(retryTraceId, className, methodName,
                             SharedStatics.stackTraceToString(e));
            retry = connector.discard(connection);
            if (!retry) {
              result = e;
            }
          }
        } catch (Exception e) {
          // Failures not caught above, such as one thrown by acquire, end the loop at once with
          // the exception as the result.
          traceLogger.text(retryTraceId, className, methodName,
                           SharedStatics.stackTraceToString(e));
          result = e;
          retry = false;
        }
      }
    } else {
      result = new IllegalArgumentException(
          SharedStatics.lookupMessage("Second parameter needs to be AuthNCmd")
          );
    }
    traceLogger.text(entryTraceId, className, methodName, "Exiting "
                                                            + methodName);
    return result;
  }
}
