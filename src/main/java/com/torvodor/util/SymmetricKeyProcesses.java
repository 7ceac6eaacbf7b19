package com.torvodor.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * The symmetric key processes shared with the server: the URL encoding of the parameters it
 * exchanges, and the decryption of the Base64 cipher text that it encrypts with its key.
 */
public class SymmetricKeyProcesses
{
    private SymmetricKeyProcesses()
    {
    }

    /**
     * @return the text URL encoded in UTF-8, "" for null.
     */
    public static String encode(String theText)
    {
        return theText == null ? "" : URLEncoder.encode(theText, StandardCharsets.UTF_8);
    }

    /**
     * @return the URL encoded text decoded from UTF-8, null for null.
     */
    public static String decode(String theText)
    {
        return theText == null ? null : URLDecoder.decode(theText, StandardCharsets.UTF_8);
    }

    /**
     * Decrypts Base64 cipher text into UTF-8 text.
     *
     * @param theCipherText the Base64 cipher text.
     * @param theIV the Base64 initialization vector, null or empty for a mode that takes none.
     * @param theAlgorithm the cipher transformation, e.g. "AES/CBC/PKCS5Padding".
     * @param theKey the key.
     * @throws IllegalArgumentException if a text isn't Base64.
     * @throws GeneralSecurityException if the text can't be decrypted with the key.
     */
    public static String decryptBase64String(String theCipherText, String theIV, String theAlgorithm, Key theKey)
        throws GeneralSecurityException
    {
        Cipher aCipher = Cipher.getInstance(theAlgorithm);
        if (StringUtils.isNullOrEmpty(theIV))
        {
            aCipher.init(Cipher.DECRYPT_MODE, theKey);
        }
        else
        {
            aCipher.init(Cipher.DECRYPT_MODE, theKey, new IvParameterSpec(Base64.decode(theIV)));
        }
        return new String(aCipher.doFinal(Base64.decode(theCipherText)), StandardCharsets.UTF_8);
    }
}
