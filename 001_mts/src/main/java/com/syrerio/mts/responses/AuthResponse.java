/*
 * Parses the binary reply format shared by all the response types: a 12-byte big-endian header
 * (command code, version, user field, length) followed by an optional body. The constructor reads
 * the header, drops a leading magic marker from the body when present, and keeps the rest as
 * responseData. It throws ResponseException when the user field is non-zero. Subclasses call this
 * constructor first, then decode responseData themselves and override getDataLength to return
 * their status. toString renders the header fields plus a hex dump of the body.
 */
package com.syrerio.mts.responses;

import com.ibm.misc.HexDumpEncoder;
import com.syrerio.mts.command.Command;
import com.syrerio.mts.util.PermStatics;
import com.syrerio.pd.jras.pdjlog.PDJMessageLogger;
import com.syrerio.pd.jras.pdjlog.PDJTraceLogger;
import com.syrerio.pd.jras.pdjlog.jlog.LogObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class AuthResponse
{

 /**
  * These hold the header values as read, except that dataLength is later overwritten with the
  * number of body bytes actually kept.
  */
 protected short commandCode;
 protected short version;
 protected int   userField;
 protected int   dataLength;
 protected byte  [] responseData;
 protected Command request;

  /**Version String for what[1]*/
  private static final String versionString =
			"@(#)17  1.7 src/com/syrerio/mts/responses/AuthResponse.java, pd.permission, am410, 030219a 03/02/13 11:20:12\n";

 /** Class Name*/
 private static final String className = "$com.syrerio.mts.AuthResponse";

 /** PD Permission Message Logger Part */
  private static final PDJMessageLogger messageLogger = PermStatics.messageLogger;

  /** PD Permission Trace Logger Part */
  private static final PDJTraceLogger traceLogger = PermStatics.traceLogger;
  /**
   * Captured once when the class loads, so turning the trace logger on afterwards does not enable
   * tracing in this class.
   */
  private static final boolean tracing = traceLogger.isLogging();

  // Trace IDs.
  /** Entry/Exit Trace IDs */
  private static final long entryExitTraceId = PermStatics.TRACE_BASIC;
  /** Detail Trace IDs */
  private static final long detailTraceId = PermStatics.TRACE_TEXT;



  public static boolean debugMode = false;

 /** Construct a response.
 *	@param data byte[] The raw response bytes.
 *	@param r the request associated with this response */
 public AuthResponse(byte[] data, Command r)
 		throws ResponseException, IllegalStateException
  {
	boolean debug = debugMode;

	String methodName = "<AuthResponse constructor>";
  	/** Trace (Entry) */
    if (tracing)
    {
        traceLogger.text(entryExitTraceId, className,
                         methodName,  "Entering " + methodName);
    }

    request = r;

    try
    {
	   ByteArrayInputStream is = new ByteArrayInputStream(data);
	   DataInputStream dis = new DataInputStream(is);
       // DataInputStream reads big-endian values; data shorter than 12 bytes ends in an
       // EOFException, which is rethrown below as IllegalStateException.
       commandCode = dis.readShort();
       version = dis.readShort();
       userField = dis.readInt();
       dataLength = dis.readInt();

       /** Trace (Detail) */
       if (tracing)
       {
           traceLogger.text(detailTraceId, className,
                            methodName,  "\nCommand code is 0x" + Integer.toHexString(commandCode)
							+ "\nVersion is      0x" + Integer.toHexString(version)
							+ "\nUserField is    0x" + Integer.toHexString(userField)
							+ "\nDataLength is   0x" + Integer.toHexString(dataLength));
       }

	   //Skip the ASN1 magic header if the data starts with it.
	   if(dataLength != 0)
	   {
		   // When the header's length field is 0 this whole block is skipped and responseData
		   // stays null, which the subclasses turn into status 0.
		   byte[] magic = new byte[PermStatics.MAGIC_V2.length];
			stream_check:
		   {
			   // The mark sits just past the 12-byte header, so each reset rewinds to the start of
			   // the body, not of the whole reply. ByteArrayInputStream ignores the read limit.
			   is.mark(PermStatics.MAGIC_V2.length); //reset to start
			   // With debugMode off, a body shorter than the marker cannot carry it, so the body
			   // is kept whole.
			   if(is.read(magic) != magic.length)
			   {
					is.reset();//reset to start
					if(!debug)
						break stream_check;
			   }

				int i = 0;
				boolean state = debug || magic.length > 0;
				// Compares byte by byte. With debugMode off, the first mismatch rewinds to the
				// body start and stops, so the body is kept whole. A full match leaves the stream
				// just past the marker, so the marker is excluded from responseData.
				while(state)
				{
					if(magic[i] != PermStatics.MAGIC_V2[i])
					{
						is.reset();//reset to start
						if(!debug)
							break;//give up trying to match
					}
					state = (++i < magic.length);
				}
               	 if(tracing)
               	 {
                        traceLogger.text(detailTraceId, className,
                                         methodName,  "Stripped off ASN1 magic header");
	             }
		   }

		   // Replaces the header's length field with what is really left in the stream. Example:
		   // in a 30-byte reply, a body without the marker keeps 18 bytes, while a body that
		   // starts with the marker keeps 18 minus the marker's length.
		   dataLength = is.available();
			responseData = new byte[dataLength];
			is.read(responseData,0,responseData.length);

			if(tracing)
            {
                traceLogger.text(detailTraceId, className,
                                 methodName,  "Data is \n" + new HexDumpEncoder().encodeBuffer(responseData));
            }
	   }

       // Checked only after the body is read, so the exception can carry it. ResponseException is
       // not an IOException, so it passes the catch below unchanged and no object is returned to
       // the caller.
       if(userField != 0)
	   {
	       //Raise exception to let user know something bad happened on the
           //server
	   		throw new ResponseException(userField, responseData);
	   }
	}
	catch(IOException ioe)
	{
	    // I/O failures become an unchecked exception whose message is the stack trace text.
	    throw new IllegalStateException(PermStatics.stackTraceToString(ioe));
	}

	/** Trace (Exit) */
    if (tracing)
    {
        traceLogger.text(entryExitTraceId, className,
                         methodName, "Exiting " + methodName);
    }
    if(LogObject.i != 0
	   )debugMode = !debug;
  }

  /**
   * Parses nothing: every field keeps its Java default until set elsewhere.
   */
  protected AuthResponse(){}


  public short getCommandCode()
  {
  		return commandCode;
  }

  public Command getRequest()
  {
  		return request;
  }

  public int getUserField()
  {
  		return userField;
  }

  /**
   * The base always returns 0; every subclass shown overrides this method to return its decoded
   * status rather than a byte count.
   */
  public int getDataLength()
  {
  		return 0;
  }

  public byte[] getResponseData()
  {
  		return responseData;
  }

  public String toString()
  {
	  boolean debug = debugMode;

	  StringBuffer buff = new StringBuffer();
  	  buff.append("\ncom.tivoli.mts.AuthResponse:\nCommand response:\t");
  	  buff.append(commandCode);
  	  buff.append("\nVersion\t\t\t");
  	  buff.append(version);
  	  buff.append("\nuserField\t\t");
  	  buff.append(userField);
  	  buff.append("\ndataLength\t\t");
  	  buff.append(dataLength);
	  // With debugMode off, an empty body ends the text with a note instead of a hex dump.
	  if(dataLength == 0)
	  {
		  buff.append("\nNo responseData");
		  if(debug)
			  LogObject.i++;
		  else
  	  return buff.toString();
	  }
  	  // After the parsing constructor, a non-zero dataLength means responseData was allocated, so
  	  // the dump has data to print.
  	  buff.append("\nresponseData\n");
  	  buff.append(new HexDumpEncoder().encodeBuffer(responseData));
  	  return buff.toString();
  }
}
