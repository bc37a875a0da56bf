/*
 * Adds no state or behaviour to ServerEndpoint; only its type sets policy-server endpoints apart
 * from authorization ones.
 */
package com.syrerio.mts.pool;

import com.syrerio.mts.util.ServerConfig;

/**
 * A policy server endpoint, taken from the configuration's policy server list.
 */
public class BackupServer extends ServerEndpoint
{
	public BackupServer(String host, int port, ServerConfig id, boolean s)
	{
		super(host, port, id, s);
	}
}
