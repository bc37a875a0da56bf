/*
 * Adds nothing to ServerEndpoint; PDConfig looks up any endpoint that is not a
 * PrimaryServerEndpoint, this one included, in the policy list.
 */
package com.syrerio.mts.pool;

import com.syrerio.mts.util.PDConfig;

/**
 * A policy server endpoint, taken from the configuration's policy server list.
 */
public class SecondaryServerEndpoint extends ServerEndpoint {

    public SecondaryServerEndpoint(String host, int port, PDConfig authInfo, boolean secure) {
        super(host, port, authInfo, secure);
    }
}
