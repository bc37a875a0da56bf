package com.syrerio.mts.command;

/**
 * Marker interface without members.
 */

public interface MtsCommandMarker {

}
