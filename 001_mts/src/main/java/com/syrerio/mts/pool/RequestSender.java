/*
 * Sends one command to a single server endpoint through the shared connection pool, retrying on
 * certain network failures. sendRequest checks the optional AuthNCmd argument, acquires a pooled
 * connection for the endpoint, sends the command and hands the connection back with release. On a
 * connect, unknown-host or no-route failure it hands the connection back with discard instead, and
 * discard's boolean result decides whether to loop and acquire again. The outcome comes back as a
 * plain Object: either the reply or the exception that ended the attempt. Callers must therefore
 * test its type rather than catch.
 */
package com.syrerio.mts.pool;

import com.syrerio.mts.command.AuthNCmd;
import com.syrerio.mts.command.Command;
import com.syrerio.mts.util.PermStatics;
import com.syrerio.pd.jras.pdjlog.PDJMessageLogger;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;

public class RequestSender
{
	/*
	  Shared pool of connections
	*/
	private static final ConnectionImpl.ConnectionPool connector =
	   ConnectionImpl.ConnectionPool.getInstance();

	/**
	 * Fixed at construction; it is passed to every acquire call and printed through its toString
	 * in the connect trace.
	 */
	private ServerEndpoint server;

	/**Version String for what[1]*/
	private static final String versionString =
			"@(#)71  1.7 src/com/syrerio/mts/pool/Connection.java, pd.permission, am410, 020826a 02/05/28 16:40:36\n";

	/** Class Name */
	private static final String className = "com.syrerio.mts.a.a";

	/** PD Permission Message Logger Part */
	private static final PDJMessageLogger messageLogger =
			PermStatics.messageLogger;

	/** PD Permission Trace Logger Part */
	private static final PDJTraceLogger traceLogger =
			PermStatics.traceLogger;

	/** Entry/Exit Trace IDs */
	private static final long entryExitTraceId = PermStatics.TRACE_ENTRY_EXIT;
	/** Detail Trace IDs */
	private static final long detailTraceId = PermStatics.TRACE_TEXT;


	public RequestSender(ServerEndpoint server)
	{
		this.server = server;
	}

	/**
	 * Sends the request to the server of this sender. Returns the data returned if
	 * things went well or returns the exception thrown in case of failure.
	 *
	 * @param request the request to send
	 * @param addIdCmd an AuthNCmd used when acquiring the connection, or null
	 * @return the response, or the exception that occurred
	 */
	public Object sendRequest(Command request, Command addIdCmd)
	{
		Object returnVal = null;
		ConnectionImpl conn;
		boolean retry = true;
		boolean argsValid = true;
		String methodName = "sendRequest";

		traceLogger.text(entryExitTraceId, className, methodName,
				"Entering " + methodName);

		/*
		  Check if the second parameter is of the correct type
		*/
		if (  (addIdCmd != null) && ! (addIdCmd instanceof AuthNCmd) )
		{
			// A non-null second argument of any other Command type is reported by returning, not
			// throwing, this exception, and no connection is acquired. A null argument passes the
			// check and goes to the pool as a null AuthNCmd.
			returnVal = new IllegalArgumentException(
				PermStatics.getMessage("Second parameter needs to be AuthNCmd"));
			argsValid = false;
		}


		if (argsValid)
		{
			while (retry)
			{
				traceLogger.text(detailTraceId, className, methodName,
						"Connecting to " + server);

				// If acquire itself fails, the exception lands in the outer catch and ends the
				// loop with that exception as the result. The same happens for any checked
				// exception from sending other than the three network ones below.
				try
				{
					/*
					  Find a suitable connection
					*/
					conn = connector.acquire(server,
								 (AuthNCmd)addIdCmd
								 );
					// The cast to AuthNCmd above cannot fail because the argument check ran first.
					// On the success path and in each inner catch, the held connection goes back
					// to the pool through release or discard.
					try
					{
						returnVal = conn.sendRequest( request );

						connector.release( conn );

						// Success leaves the loop at once; retry is still true at this point, so
						// this break, not the loop test, is what ends the loop.
						break;
					}
					catch(RuntimeException e)
					{
						// A runtime failure is final: the connection is released as reusable
						// rather than discarded, and the exception becomes the result.
						connector.release(conn);
						returnVal = e;
						retry = false;
					}
					// On network failures the connection is discarded; the pool decides whether to retry
					catch(ConnectException e)
					{
							traceLogger.text(detailTraceId, className, methodName,
									PermStatics.stackTraceToString(e));
							// When discard returns true the loop acquires a fresh connection and
							// tries again; returnVal is set only when discard says stop. Example:
							// two refused connects, with discard answering true and then false,
							// return the second ConnectException.
							retry = connector.discard(conn);
							if(retry == false)
								returnVal = e;
					}
					catch(UnknownHostException e)
					{
							traceLogger.text(detailTraceId, className, methodName,
									PermStatics.stackTraceToString(e));
							// Handled the same way as a refused connection; the three network
							// cases differ only in the exception type caught.
							retry = connector.discard(conn);
							if(retry == false)
								returnVal = e;
					}
					catch(NoRouteToHostException e)
					{
							traceLogger.text(detailTraceId, className, methodName,
									PermStatics.stackTraceToString(e));
							retry = connector.discard(conn);
							if (retry == false)
								returnVal = e;
					}
				}
				catch (Exception e)
				{
					traceLogger.text(detailTraceId, className, methodName,
							PermStatics.stackTraceToString(e));
					// The stack trace is logged, the exception becomes the result, and the loop
					// stops with no retry from this path.
					returnVal = e;
					retry = false;
				}
			}
		}


		traceLogger.text(entryExitTraceId, className, methodName,
				"Exiting " + methodName);
		// The result is the connection's reply, an exception object, or null if the reply itself
		// was null.
		return returnVal;
	}
}
