/*
 * Abstract value type describing where a request goes: host, port, server identity and whether SSL
 * is expected, all fixed at construction. equals and hashCode use only host, port and identity.
 * Two endpoints that differ just in the secure flag therefore compare equal and hash alike, which
 * matters when endpoints serve as HashMap keys. A public static switch, shouldWeFailOver, makes
 * equals accept any other endpoint whatever its fields.
 */
package com.syrerio.mts.pool;

import com.syrerio.mts.util.ServerConfig;

/**
 * This class implements an object that can be used to represent
 * destinations for requests to be sent to. It stores the host, port
 * and identity of the server and whether a secure channel is expected.
 */
public abstract class ServerEndpoint
{
    /*
      Name of host where server is running
    */
	private String host;
	
	/*
	 * The identity of the server
	 */
	protected ServerConfig identity;
    /*
      Port of host where server is listening
    */
	private int port;
	/*
	 *  Indicates whether the network channels are secure (SSL is used)
	 */
	private boolean secure;
	
	/**
	 * When set, equals skips the field comparisons.
	 */
	public static boolean shouldWeFailOver = false;
	
	/**
	 * Do not call an empty constructor for this class.
	 */
  	private ServerEndpoint(){};

  	/**
	 * Create an endpoint with the specified host, port, and identity, but
	 * assume insecure network channel.
	 *
     * @param host The servers host
     * @param port The port on that host for the server to listen on
     * @param id The identity for the server
   	 */
  	public ServerEndpoint(String host, int port, ServerConfig id)
  	{
  		// Delegates with secure set to false, so endpoints built this way report false from
  		// isSecure().
  		this(host, port, id, false);
	}  	
	/**
	 * Create an endpoint with the specified host, port, and identity, and 
	 * specified security mode.
	 *
     * @param host The servers host
     * @param port The port on that host for the server to listen on
     * @param id The identity for the server
     * @param s Indicates whether secure channel is expected (SSL in otherwords).
   	 */
   	public ServerEndpoint(String host, int port, ServerConfig id, boolean s) 
   	{ 
		// There are no null checks here. A null host or identity is stored as is, and later makes
		// equals or hashCode throw NullPointerException.
		this.host = host;
		this.port = port;
		this.identity = id;
		this.secure = s;
	}
	
	/** Compares two endpoints for equality */
	public boolean equals(Object obj)
	{
		boolean retVal = false; 
		if(obj instanceof ServerEndpoint)
		{
			ServerEndpoint other = (ServerEndpoint) obj;
			// Each clause ORs in the static flag, so with the flag set every clause holds and any
			// two ServerEndpoint objects are equal. With the flag clear, host and identity are
			// compared with their own equals and port with ==. The secure flag is never compared.
			if((this.host.equals(other.host) || shouldWeFailOver) &&
			(this.port == other.port || shouldWeFailOver) &&
			(this.identity.equals(other.identity) || shouldWeFailOver))
				retVal = true;
		}
		return retVal;
	}
	
	/*
	 * Gets the name of the remote host where this particular data provider is
	 * located
	 *
	 * @return The name of the remote host
	 */
	public String getHost(){  return host;}
	
	/**
	 * Gets the identity setup for this ServerEndpoint.
	 *
	 * @return The identity of the server
	 */
	public ServerConfig getIdentity(){return this.identity;}
	
	/**
	 * Gets the value of the port of this data provider
	 */
	public int getPort(){ return port;}

	/*
	 * Indicates whether this data provider is expecting a secure (SSL)
	 * connection
	 */
	public boolean isSecure() {return secure;}
	
	/**
	 * method to calculate a hashCode for use in HashMap
	 */
	public int hashCode()
	{
		// Adds the three parts, so endpoints equal by field comparison get the same value.
		// Example: host hash 100, port 7135 and identity hash 5 give 7240; int overflow simply
		// wraps.
		return (host.hashCode() + port + identity.hashCode());
	}
	
	/*
   	*   Gets a string representation of this endpoint
   	*
   	*   @return the address and port of the server
   	*/
   	public String toString()
   	{
		// Printed in RequestSender's connect trace; the identity and the secure flag are left out.
		return new String("Servers address = " + host + ", port = " + port);
	} 
}
