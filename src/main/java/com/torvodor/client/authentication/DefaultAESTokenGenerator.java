/*
 * Builds the credential string for AES-based external logins. It reads the key from the auth
 * data's applicationOther, either as a bare key or as ";"-separated pairs where "encryptionkey="
 * gives the key and "ivLocation=" is copied onto the AuthData. The user name and password are
 * encrypted through the inherited encryptData, and the IV's Base64 form is stored back on the
 * AuthData. The result is then assembled as labelled, "seperator"-delimited fields.
 */
package com.torvodor.client.authentication;

import com.torvodor.util.AESKeyProcess;
import com.torvodor.util.StringUtils;

import java.util.Base64;

import org.apache.log4j.Logger;

public class DefaultAESTokenGenerator extends AESTokenGenerator
{
	private static final Logger logger = Logger.getLogger(DefaultAESTokenGenerator.class);
	
	/**
	 * {@inheritDoc}
	 */
	public String getUserCredentialInformation(AuthData theAuthData)
	{
		String anEncryptionParams = theAuthData.getApplicationOther();
		String aKey = null;
		if (anEncryptionParams != null && anEncryptionParams.length() != 0)
		{
			String ivLocation = null;
			// Without "encryptionkey=" the whole string is the key. For example,
			// "encryptionkey=abc;ivLocation=xyz" yields key "abc" and IV location "xyz".
			if (anEncryptionParams.contains("encryptionkey="))
			{
				String[] aKeyValuePairArray = StringUtils.split(anEncryptionParams, ";");
				for (String aKeyValuePair : aKeyValuePairArray)
				{
					if (aKeyValuePair.startsWith("encryptionkey="))
				  {
				  	aKey = aKeyValuePair.substring("encryptionkey=".length());
				  }
				  else if (aKeyValuePair.startsWith("ivLocation="))
				  {
				  	ivLocation = aKeyValuePair.substring("ivLocation=".length());
				  	theAuthData.setIVLocation(ivLocation);
				  }
				}
			}
			else
			{
				//has only encryption key, not mutiple attributes
				aKey = anEncryptionParams;
			}
		}
		
		// With no key, nothing is encrypted and an empty string is returned.
		if (StringUtils.isNullOrEmpty(aKey) )
		{
			logger.error("External App configuration error. the encryption key needs to be configured in otherData.");
			return "";
		}
		return buildCredentialInfo(theAuthData, aKey);
	}
	
	private String buildCredentialInfo(AuthData theAuthData, String base64Key)
	{
		String aUserName = theAuthData.getUserName() == null ? "" : theAuthData.getUserName();
		String aPassword = theAuthData.getPassword() == null ? "" : theAuthData.getPassword();
		// The same 16-byte array goes to both encryptData calls, and its Base64 form is stored
		// afterwards.
		byte[] iv = new byte[16];
		try
		{
			byte[] encryptionKey =  AESKeyProcess.getEncryptionKeyFromBase64String(base64Key);
			// The fourth argument is true for the user name and false for the password; the last
			// is true when no IV location was configured.
			aUserName = encryptData(aUserName, encryptionKey, iv, true, StringUtils.isNullOrEmpty(theAuthData.getIVLocation()));
			aPassword = encryptData(aPassword, encryptionKey, iv, false, StringUtils.isNullOrEmpty(theAuthData.getIVLocation()));
		}
		catch (Exception e)
		{
			// On failure both values are blanked, but the IV is still stored and the labelled
			// string is still built.
			logger.error("Error on encrypting user name and password.", e);
			//clear the credential information.
			aUserName = "";
			aPassword = "";
		}
		theAuthData.setIVBase64(new String(Base64.getEncoder().encode(iv)));
		StringBuilder credentialInfo = new StringBuilder();
		// Produces "username" + "seperator" + value + "seperator"; the password pair follows only
		// when PACS credentials are not reused.
		credentialInfo.append("username").append("seperator").append(aUserName == null ? "" : aUserName).append("seperator");
		if (!theAuthData.isReusePACSCredentials())
		{
			credentialInfo.append("password").append("seperator").append(aPassword == null ? "" : aPassword).append("seperator");
		}
		return credentialInfo.toString();
	}
}
