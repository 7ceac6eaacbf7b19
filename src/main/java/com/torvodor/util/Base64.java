package com.torvodor.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding (RFC 4648, standard alphabet, with padding) of byte arrays.
 */
public class Base64
{
    private Base64()
    {
    }

    /**
     * @return the Base64 text of the bytes, on one line.
     */
    public static String encode(byte[] theBytes)
    {
        return java.util.Base64.getEncoder().encodeToString(theBytes);
    }

    /**
     * Decodes Base64 text; line breaks and other characters outside the alphabet are ignored.
     * @return the bytes of the text.
     * @throws IllegalArgumentException if the padding is wrong.
     */
    public static byte[] decode(String theText)
    {
        return java.util.Base64.getMimeDecoder().decode(theText.getBytes(StandardCharsets.US_ASCII));
    }
}
