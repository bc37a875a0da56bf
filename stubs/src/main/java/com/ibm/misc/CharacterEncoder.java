// Stand-in for the vendor JDK's com.ibm.misc.CharacterEncoder: the base of HexDumpEncoder, turning bytes into text.
package com.ibm.misc;

public abstract class CharacterEncoder {

    public abstract String encodeBuffer(byte[] data);
}
