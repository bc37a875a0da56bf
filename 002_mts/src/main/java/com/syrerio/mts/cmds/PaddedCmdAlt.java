package com.syrerio.mts.cmds;

import com.syrerio.mts.util.SharedStatics;

/**
 * Command to which padding is added.
 * This is similar to the regular PaddedCmd class but adds a different padding 
 * string.
 */
public class PaddedCmdAlt extends AuthCmd
{

    /**
     * Creates a command with the default version and appends the padding.
     */
    public PaddedCmdAlt(short commandCode)
    {
	super(commandCode);

	addPadding();
    }

    /**
     * This version of the constructor will pass a specified version number
     * up to the AuthCmd constructor and appends the padding.
     */
    public PaddedCmdAlt(short commandCode, short version)
    {
	super(commandCode, version);

	addPadding();
    }

    //
    // Private method used to add padding to all commands
    //
    private void addPadding() 
    {
	// Appends the MAGIC_V2 bytes after the existing payload. This is called from the constructor,
	// where the payload is still AuthCmd's empty array, so the padding becomes its first bytes.
	byte[] newPayload = new byte[this.payload.length+SharedStatics.MAGIC_V2.length];
	if (this.payload.length > 0) {
	    System.arraycopy(this.payload,0,newPayload,0,this.payload.length);
	}
	System.arraycopy(SharedStatics.MAGIC_V2,0,newPayload,this.payload.length,SharedStatics.MAGIC_V2.length);
	this.payload = newPayload;
    }

}
