/*
 * Authentication command that sends only the OP_AUTHN_INIT code at version 1 and adds no data of
 * its own.
 */
package com.syrerio.mts.cmds;

import com.syrerio.mts.util.SharedStatics;

public class ProxyCmd extends AuthCommand
{
  public ProxyCmd()
  {
    super(SharedStatics.OP_AUTHN_INIT, (short) 1);
  }
}
