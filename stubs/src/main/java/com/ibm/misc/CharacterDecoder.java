// Stand-in for the vendor JDK's com.ibm.misc.CharacterDecoder: the base of BASE64Decoder, turning text into bytes.
package com.ibm.misc;

import java.io.IOException;

public abstract class CharacterDecoder {

    public abstract byte[] decodeBuffer(String text) throws IOException;
}
