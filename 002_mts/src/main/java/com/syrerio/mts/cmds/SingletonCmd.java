/*
 * Holds the one SingletonCmd instance, created when the class loads. equals treats every
 * SingletonCmd as equal, which matches a hash taken from the superclass alone.
 */
package com.syrerio.mts.cmds;

import com.syrerio.mts.util.SharedStatics;

public class SingletonCmd extends AuthCommand {

  private static final SingletonCmd INSTANCE = new SingletonCmd();

  private SingletonCmd()
  {
    super(SharedStatics.OP_AUTHN_SINGLETON, (short) 1);
  }

  public static SingletonCmd getInstance() { return INSTANCE; }

  public boolean equals(Object obj)
  {
    return (obj != null && obj instanceof com.syrerio.mts.cmds.SingletonCmd);
  }

  public int hashCode()
  {
    return super.hashCode();
  }
}
