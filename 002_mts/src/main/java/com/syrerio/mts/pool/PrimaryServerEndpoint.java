/*
 * Adds nothing to ServerEndpoint; its type alone tells PDConfig to look it up in the authorization
 * list.
 */
package com.syrerio.mts.pool;

import com.syrerio.mts.util.PDConfig;

/**
 * An authorization server endpoint, taken from the configuration's authorization server list.
 */
public class PrimaryServerEndpoint extends ServerEndpoint {

    public PrimaryServerEndpoint(String host, int port, PDConfig authInfo, boolean secure) {
        super(host, port, authInfo, secure);
    }
}
