package com.syrerio.mts.cmds;

/**
 * Carries only the codes passed to AuthCommand and adds no payload of its own.
 */
public class ProxyCmd extends AuthCommand
{
  public ProxyCmd()
  {
    super((short) 1, (short) 1);
  }
}
