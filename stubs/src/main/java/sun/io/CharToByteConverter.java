// Stand-in for the JDK's removed sun.io.CharToByteConverter: chars to bytes in a named or the
// default encoding, on java.nio.charset.
package sun.io;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Encodes a whole char array to bytes in a Charset chosen by name or the platform default, turning
 * bad or unknown names into UnsupportedEncodingException.
 */
public class CharToByteConverter {

    private final Charset charset;

    private CharToByteConverter(Charset charset) {
        this.charset = charset;
    }

    public static CharToByteConverter getDefault() {
        return new CharToByteConverter(Charset.defaultCharset());
    }

    public static CharToByteConverter getConverter(String encoding) throws UnsupportedEncodingException {
        try {
            return new CharToByteConverter(Charset.forName(encoding));
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(encoding);
        }
    }

    /** Chars that the encoding cannot hold raise CharacterCodingException; the working buffer is cleared. */
    public byte[] convertAll(char[] chars) throws CharacterCodingException {
        ByteBuffer bb = charset.newEncoder().encode(CharBuffer.wrap(chars));
        byte[] out = new byte[bb.remaining()];
        bb.get(out);
        if (bb.hasArray())
            Arrays.fill(bb.array(), (byte) 0);
        return out;
    }
}
