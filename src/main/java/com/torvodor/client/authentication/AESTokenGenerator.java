package com.torvodor.client.authentication;

import com.torvodor.util.AESKeyProcess;

/**
 * Abstract class for token generator which uses AES algorithm.
 */
public abstract class AESTokenGenerator implements ITokenGenerator
{

    /** Encrypt data using AES. Helper for AES token generation.
     * 
     * @param theClearText is a clear data.
     * @param theEncryptionKey is an encryption key.
     * @param halfTheIV the IV in binary format
     * @param generateIV passed on to the AES key process to control IV generation.
     * @param prependIV if true: the IV is prepended to the cipher.
     * @return Base64 data cipher
     * @throws Exception
     */
    protected String encryptData(String theClearText,
                                 byte[] theEncryptionKey,
                                 byte[] halfTheIV,
                                 boolean generateIV,
                                 boolean prependIV) throws Exception
    {
        String aCipher = null;

        if (prependIV)
        {
            aCipher = AESKeyProcess.encryptPrependIvEncodedBase64(theClearText, theEncryptionKey, halfTheIV, generateIV);
        }
        else
        {
            aCipher = AESKeyProcess.encryptEncodedBase64(theClearText, theEncryptionKey, halfTheIV, generateIV);
        }

        return aCipher;

    }

}
