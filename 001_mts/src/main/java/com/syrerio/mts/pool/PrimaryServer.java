/*
 * Passes host, port, configuration and flag unchanged to ServerEndpoint; only its type
 * distinguishes it from BackupServer.
 */
package com.syrerio.mts.pool;

import com.syrerio.mts.util.ServerConfig;

/**
 * An authorization server endpoint, taken from the configuration's authorization server list.
 */
public class PrimaryServer extends ServerEndpoint
{
	public PrimaryServer(String host, int port, ServerConfig id, boolean s)
	{
		super(host, port, id, s);
	}
}
