/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package com.syrerio.mts.cmds;

public interface CommandMarker {

}
