/*
 * Builds an application's credential text by encrypting user name and password through a native
 * routine, Base64-encoding each result's UTF-16LE bytes and joining labelled fields with a
 * "seperator" marker. The key comes from the application configuration. Subclasses can swap the
 * encryption by overriding encryptData, which buildCredentialInfo calls for both fields. A main
 * method encrypts one value from the command line.
 */
package com.torvodor.client.authentication;

import com.torvodor.util.Base64;
import com.torvodor.util.NativeLibraryLoader;
import com.torvodor.util.StringUtils;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class PowerScribeTokenGenerator implements ITokenGenerator
{
    private static final Logger itsLogger = Logger.getLogger(PowerScribeTokenGenerator.class);

    /**
     * Calling it before its native library is loaded throws UnsatisfiedLinkError.
     */
    private static native String nativeEncryptData(String clearText, String encryptionKey);

    private static boolean libraryLoaded = false;

    /**
     * Loads the native library on the first call only.
     */
    private static synchronized void loadNativeLibrary()
    {
    	// The flag is set before the load is attempted, so the load is attempted at most once.
    	if (!libraryLoaded)
    	{
    		libraryLoaded = true;
    		NativeLibraryLoader.loadLibrary("VoiceLink");
    	}
    }

    /**
     * LinkageError is caught along with exceptions, so a missing or broken native library yields
     * an empty string instead of an error for the caller.
     */
    private String getPSEncryptedData(String clearText, String encryptionKey)
    {
        try
        {
            loadNativeLibrary();
            return nativeEncryptData(clearText, encryptionKey);
        }
        catch (Exception | LinkageError ex)
        {
            itsLogger.warn("DPLPlugIn Unavailable or corrupted. Failed Username/Password Encryption.", ex);

        }
        return "";
    }

    protected String encryptData(String theData, String theEncryptionKey)
    {
        return ((theData==null)? "":getPSEncryptedData(theData, theEncryptionKey));
    }

    /**
     * The first entry starting with encryptionkey= supplies the key; if the text contains that
     * prefix but no entry starts with it, the key stays null; without the prefix the whole text is
     * the key. Base64 is always on here.
     */
    @Override
    public String getUserCredentialInformation(AuthData theAuthData)
    {
        String anEncryptionKey = null;
        String anEncryptionParams = theAuthData.getApplicationOther();

        if(anEncryptionParams==null || anEncryptionParams.length()==0)
        {
            // do nothing
        }
        else if(anEncryptionParams.contains("encryptionkey="))
        {
            String[] aKeyValuePairArray = StringUtils.split(anEncryptionParams,";");
            for (String aKeyValuePair : aKeyValuePairArray)
            {
                 if (aKeyValuePair.startsWith("encryptionkey="))
                 {
                     anEncryptionKey = aKeyValuePair.substring("encryptionkey=".length());
                     return buildCredentialInfo(theAuthData.getUserName(), theAuthData.getPassword(),anEncryptionKey, theAuthData.isReusePACSCredentials(), true);
                 }
            }
            return buildCredentialInfo(theAuthData.getUserName(), theAuthData.getPassword(),anEncryptionKey, theAuthData.isReusePACSCredentials(), true);
        }
        else // app other holds the key only.
        {
            anEncryptionKey =  anEncryptionParams;
        }
        return buildCredentialInfo(theAuthData.getUserName(), theAuthData.getPassword(),anEncryptionKey, theAuthData.isReusePACSCredentials(), true);
    }

    protected String buildCredentialInfo(String userName, String password, String encryptionKey, boolean reusePACSCredentials, boolean base64)
    {
        // Both fields use the same key, and a null field becomes an empty string in encryptData.
        userName = encryptData(userName, encryptionKey);
        password = encryptData(password, encryptionKey);

        if(base64)
        {
            userName = Base64.encode(userName.getBytes(StandardCharsets.UTF_16LE));
            password = Base64.encode(password.getBytes(StandardCharsets.UTF_16LE));
        }

        StringBuilder credentialInfo = new StringBuilder();

        // With reuse off the result is "usernameseperator" + user + "seperatorpasswordseperator" +
        // password + "seperator"; with reuse on the password part is left out.
        credentialInfo.append("username");
        credentialInfo.append("seperator");
        credentialInfo.append( ((userName==null) ? "" : userName));
        credentialInfo.append("seperator");

        // password only when PACS credentials are not reused
        if(!reusePACSCredentials)
        {
            credentialInfo.append("password");
            credentialInfo.append("seperator");
            credentialInfo.append(((password==null) ? "":password));
            credentialInfo.append("seperator");
        }
        return credentialInfo.toString();
    }

    /**
     * Prints the encrypted form of the first argument, using the second as key, followed by its
     * length; unlike getPSEncryptedData, native failures are not caught here.
     */
    public static void main(String[] args)
    {
        if (args.length < 2)
        {
            System.out.println("Usage: PowerScribeTokenGenerator <clear text> <encryption key>");
            return;
        }
        loadNativeLibrary();
        String newCipher = nativeEncryptData(args[0], args[1]);
        System.out.println(newCipher);
        System.out.println("Length: " + newCipher.length());
    }
}
