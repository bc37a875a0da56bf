/*
 * Unchecked error built from a server reply's non-zero user field, as thrown by AuthResponse. It
 * carries that code, the reply body and a message looked up in the shared message bundle.
 */
package com.syrerio.mts.responses;

import com.syrerio.mts.util.PermStatics;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResponseException extends IllegalStateException
{
	private String message;
	private int code;
	private byte[] data;
	private static final ResourceBundle messages =
			PermStatics.messageBundle;

	public ResponseException(int code)
	{
		this(code,null);
	}
	
	public ResponseException(int code, byte[] data)
	{
		this.data = data;
		this.code = code;
		boolean cont = true;
		// Lookup order: the exact code in lowercase hex, then the code with its low 16 bits
		// cleared, then generic text. Example: 0x1234abcd tries key 1234abcd, then key 12340000,
		// and otherwise gives the unknown-code text followed by 0x1234abcd, because message still
		// holds the hex key after the failed lookups. A null bundle also ends in the generic text.
		message = Integer.toHexString(code);
		try
		{
			message = messages.getString(message);
		}
		catch(MissingResourceException | NullPointerException t)
		{
			try
			{
				//if bad code, look up by general error code
				message = messages.getString(Integer.toHexString((code & 0xffff0000)));
			}
			catch(MissingResourceException | NullPointerException t2)
			{
				cont = false;
			}
		}
		if(!cont)
		{
			message = PermStatics.getMessage("Unknown error code") + " 0x" + message;
		}
	}

	public String getMessage()
	{
		return message;
	}

	public int getCode()
	{
		return this.code;
	}

	public byte[] getData()
	{
		return data;
	
	}
}
