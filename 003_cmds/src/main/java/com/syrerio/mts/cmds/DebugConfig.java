/*
 * A single process-wide static flag, which tests that set it restore in finally.
 */
package com.syrerio.mts.cmds;

/**
 * Debug switch read by the commands of this package.
 */
public class DebugConfig
{
    public static boolean debugFlag;
}
