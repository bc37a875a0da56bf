// Stand-in for the vendor JDK's com.ibm.misc.HexDumpEncoder: a dump of 16 bytes a line,
// each line the offset, the bytes in hex and their printable ASCII characters.
package com.ibm.misc;

public class HexDumpEncoder extends CharacterEncoder {

    @Override
    public String encodeBuffer(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < data.length; off += 16) {
            int end = Math.min(off + 16, data.length);
            sb.append(String.format("%04X: ", off));
            for (int i = off; i < off + 16; i++)
                sb.append(i < end ? String.format("%02X ", data[i] & 0xFF) : "   ");
            sb.append(' ');
            for (int i = off; i < end; i++) {
                int c = data[i] & 0xFF;
                sb.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
