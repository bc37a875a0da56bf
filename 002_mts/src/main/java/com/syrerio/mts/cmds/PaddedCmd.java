package com.syrerio.mts.cmds;

import com.syrerio.mts.util.SharedStatics;

/**
 * Command whose payload begins with a fixed padding block from SharedStatics. The block is added
 * in the constructor, before any subclass appends its own encoded data.
 */
public class PaddedCmd extends AuthCmd
{
   

    /**
     * Creates a command with the default version and appends the padding.
     */
    public PaddedCmd(short commandCode)
    {
	super(commandCode);

	addPadding();
    }

    /**
     * This version of the constructor will pass a specified version number
     * up to the AuthCmd constructor and appends the padding.
     */
    public PaddedCmd(short commandCode, short version)
    {
	super(commandCode, version);

	addPadding();
    }

    //
    // Private method used to add padding to all commands
    //
    private void addPadding() 
    {
	byte[] newPayload = new byte[this.payload.length+SharedStatics.MAGIC_V1.length];
	if (this.payload.length > 0) {
	    System.arraycopy(this.payload,0,newPayload,0,this.payload.length);
	}
	System.arraycopy(SharedStatics.MAGIC_V1,0,newPayload,this.payload.length,SharedStatics.MAGIC_V1.length);
	this.payload = newPayload;
    }

}
