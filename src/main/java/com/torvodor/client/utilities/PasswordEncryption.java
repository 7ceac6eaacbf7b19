package com.torvodor.client.utilities;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Encrypts what the client stores locally, such as passwords and the recent studies, with the
 * AES key the server hands the client at login. The text form is the Base64 of a random
 * initialization vector followed by the AES/CBC cipher text. Without a key nothing can be
 * encrypted or decrypted.
 */
public class PasswordEncryption
{
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final int IV_LENGTH = 16;

    private static final Logger itsLogger = Logger.getLogger(PasswordEncryption.class);

    private static final SecureRandom itsRandom = new SecureRandom();

    private static byte[] itsKey;

    private PasswordEncryption()
    {
    }

    /**
     * Sets the AES key; null when there is none, as for a viewer that is offline or on a CD.
     */
    public static synchronized void setEncryptionKey(byte[] theKey)
    {
        itsKey = theKey == null ? null : theKey.clone();
    }

    /**
     * @return the encrypted text, or null if there is no key or encryption fails.
     */
    public static String encrypt(String theText)
    {
        byte[] aKey = getKey();
        if (aKey == null || theText == null)
        {
            return null;
        }
        try
        {
            byte[] anIV = new byte[IV_LENGTH];
            itsRandom.nextBytes(anIV);
            Cipher aCipher = Cipher.getInstance(TRANSFORMATION);
            aCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aKey, "AES"), new IvParameterSpec(anIV));
            byte[] aCipherText = aCipher.doFinal(theText.getBytes(StandardCharsets.UTF_8));
            byte[] aResult = Arrays.copyOf(anIV, IV_LENGTH + aCipherText.length);
            System.arraycopy(aCipherText, 0, aResult, IV_LENGTH, aCipherText.length);
            return Base64.getEncoder().encodeToString(aResult);
        }
        catch (GeneralSecurityException anException)
        {
            itsLogger.error("Unable to encrypt", anException);
            return null;
        }
    }

    /**
     * @return the decrypted text, or null if there is no key or the text can't be decrypted.
     */
    public static String decrypt(String theText)
    {
        byte[] aKey = getKey();
        if (aKey == null || theText == null)
        {
            return null;
        }
        try
        {
            byte[] aBytes = Base64.getDecoder().decode(theText);
            Cipher aCipher = Cipher.getInstance(TRANSFORMATION);
            aCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aKey, "AES"), new IvParameterSpec(aBytes, 0, IV_LENGTH));
            return new String(aCipher.doFinal(aBytes, IV_LENGTH, aBytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | IllegalArgumentException anException)
        {
            itsLogger.error("Unable to decrypt", anException);
            return null;
        }
    }

    private static synchronized byte[] getKey()
    {
        return itsKey;
    }
}
