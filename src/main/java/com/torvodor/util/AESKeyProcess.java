package com.torvodor.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption (CBC mode, PKCS5 padding) of the credentials handed to external applications,
 * with Base64 output.
 */
public class AESKeyProcess
{
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /** The length of an AES block, and so of the initialization vector. */
    private static final int BLOCK_LENGTH = 16;

    private static final SecureRandom itsRandom = new SecureRandom();

    private AESKeyProcess()
    {
    }

    /**
     * @return the bytes of a Base64 key or initialization vector.
     */
    public static byte[] getEncryptionKeyFromBase64String(String theBase64Key)
    {
        return Base64.decode(theBase64Key);
    }

    /**
     * Encrypts UTF-8 text.
     *
     * @param theIV the initialization vector; filled with random bytes first when theGenerateIV
     *        is set, so that the caller can pass it on.
     * @return the Base64 cipher text.
     */
    public static String encryptEncodedBase64(String theClearText, byte[] theKey, byte[] theIV, boolean theGenerateIV)
        throws GeneralSecurityException
    {
        return Base64.encode(encrypt(theClearText, theKey, theIV, theGenerateIV));
    }

    /**
     * Like encryptEncodedBase64, with the initialization vector put before the cipher text.
     * @return the Base64 of the initialization vector followed by the cipher text.
     */
    public static String encryptPrependIvEncodedBase64(String theClearText, byte[] theKey, byte[] theIV, boolean theGenerateIV)
        throws GeneralSecurityException
    {
        byte[] aCipherText = encrypt(theClearText, theKey, theIV, theGenerateIV);
        byte[] aResult = Arrays.copyOf(theIV, theIV.length + aCipherText.length);
        System.arraycopy(aCipherText, 0, aResult, theIV.length, aCipherText.length);
        return Base64.encode(aResult);
    }

    /**
     * Encrypts UTF-8 text with a key and initialization vector given as text: the UTF-8 bytes of
     * each, cut or padded with zeros to 16 bytes (AES-128); no vector is 16 zeros.
     * @return the Base64 cipher text.
     * @throws IllegalStateException if the platform can't encrypt with AES.
     */
    public static String encryptAndEncodeWithBase64(String theClearText, String theKey, String theIV)
    {
        byte[] aKey = Arrays.copyOf(theKey.getBytes(StandardCharsets.UTF_8), BLOCK_LENGTH);
        byte[] anIV = Arrays.copyOf(StringUtils.getEmptyStringForNull(theIV).getBytes(StandardCharsets.UTF_8), BLOCK_LENGTH);
        try
        {
            return Base64.encode(encrypt(theClearText, aKey, anIV, false));
        }
        catch (GeneralSecurityException anException)
        {
            throw new IllegalStateException("AES encryption failed", anException);
        }
    }

    private static byte[] encrypt(String theClearText, byte[] theKey, byte[] theIV, boolean theGenerateIV)
        throws GeneralSecurityException
    {
        if (theGenerateIV)
        {
            itsRandom.nextBytes(theIV);
        }
        Cipher aCipher = Cipher.getInstance(TRANSFORMATION);
        aCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(theKey, "AES"), new IvParameterSpec(theIV));
        return aCipher.doFinal(theClearText.getBytes(StandardCharsets.UTF_8));
    }
}
