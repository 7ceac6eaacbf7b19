/*
 * Encrypts user name and password with a TripleDES helper instead of the parent's native routine.
 * It reads the key and an optional base64encode flag from the application configuration and passes
 * both to the inherited buildCredentialInfo, which calls back into the overridden encryptData for
 * each field.
 */
package com.torvodor.client.authentication;

import com.torvodor.util.StringUtils;
import com.talmezo.crypto.TripleDES;

import org.apache.log4j.Logger;

/**
* Used for MModal Encryption
*/
public class MModalTokenGenerator extends PowerScribeTokenGenerator
{
	private static final Logger itsLogger = Logger.getLogger(MModalTokenGenerator.class);

    @Override
    protected String encryptData(String theData, String theEncryptionKey)
    {
        // A null field gives an empty string; anything else is encrypted with the given key.
        return ((theData==null)? "":getMModalEncryptedData(theData, theEncryptionKey));
    }

    /**
     * 1) Encrypt user name and password with given key.
     * 2) Build credential string
     */
    @Override
    public String getUserCredentialInformation( AuthData theAuthData)
    {
        // Nulls become empty strings before encryption.
        String aUserName = (theAuthData.getUserName()==null)? "": theAuthData.getUserName();
        String aPassword = (theAuthData.getPassword()==null)? "": theAuthData.getPassword();

        String anEncryptionParams = theAuthData.getApplicationOther();
        String aKey = null;
        boolean isBase64Encoded = false;

        if(anEncryptionParams==null || anEncryptionParams.length()==0)
        {
            // do nothing
        }
        else if(anEncryptionParams.contains(ENCRYPTION_KEY) || anEncryptionParams.contains(BASE64ENCODE))
        {
            String[] aKeyValuePairArray = StringUtils.split(anEncryptionParams,";");
            for (String aKeyValuePair : aKeyValuePairArray)
            {
                 if (aKeyValuePair.startsWith(ENCRYPTION_KEY))
                 {
                     aKey = aKeyValuePair.substring(ENCRYPTION_KEY.length());
                 }
                 else if (aKeyValuePair.startsWith(BASE64ENCODE))
                 {
                     String aBase64Encode = aKeyValuePair.substring(BASE64ENCODE.length());
                     isBase64Encoded = "true".equalsIgnoreCase(aBase64Encode);
                 }
            }
        }
        else // app other holds the key only.
        {
            aKey =  anEncryptionParams;
        }
        return buildCredentialInfo(aUserName, aPassword,aKey, theAuthData.isReusePACSCredentials(), isBase64Encoded);
    }

    /**
     * Returns an empty string when the key is null or empty, when the helper throws (logged as a
     * warning) or when it returns null or empty.
     */
    private String getMModalEncryptedData(String theData, String theEncryptionKey)
    {
        String anEncryptedData=null;
        try
        {
            if(!StringUtils.isNullOrEmpty(theEncryptionKey))
            {
                TripleDES aTripleDES = new TripleDES();
                anEncryptedData = aTripleDES.encryptData(theData, theEncryptionKey, null);
            }
        } catch (Exception anException) {
            itsLogger.warn("MModal Unavailable or corrupted. Failed Username Encryption." + anException.getMessage());
        }

        return (StringUtils.isNullOrEmpty(anEncryptedData)) ? "": anEncryptedData;
    }
}
