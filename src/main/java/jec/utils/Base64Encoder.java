package jec.utils;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648, no line breaks).
 */
public class Base64Encoder {

    /**
     * A null array throws, and an empty array gives an empty char array.
     */
    public static char[] encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data).toCharArray();
    }
}
