/*
 * Supplies the AES encryption step for EpicTokenGenerator. It parses applicationOther for
 * "encryptionkey=", "ivString=" and "keylength=" pairs, or takes the whole string as the key. With
 * a key length of 0 it delegates to AESKeyProcess.encryptAndEncodeWithBase64 using the raw key
 * string and IV string. Otherwise it decodes the key and IV from Base64, encrypts, and prefixes
 * the result with the Base64 IV. It returns null when no parameters are configured and an empty
 * string when encryption throws.
 */
package com.torvodor.client.authentication;

import com.torvodor.util.AESKeyProcess;
import com.torvodor.util.StringUtils;

import java.util.Base64;

public class EpicAESLinkTokenGenerator extends EpicTokenGenerator
{
	public String getEncryptedUserCredentialsInfo(AuthData authData, String extAuthData)
	{
		String encryptionParams = authData.getApplicationOther();
		if (!StringUtils.isNullOrEmpty(encryptionParams))
		{
			String key = null;
			String ivString = null;
			int keyLength = 0;
			// Only these two markers switch to pair parsing, so a string holding just
			// "keylength=…" is used whole as the key.
			if (encryptionParams.indexOf("encryptionkey=") < 0 && encryptionParams.indexOf("ivString=") < 0)
			{
				key = encryptionParams;
			}
			else
			{
				String[] keyValuePairArray = StringUtils.split(encryptionParams, ";");
				for (String keyValuePair : keyValuePairArray)
				{
					if (keyValuePair.startsWith("encryptionkey="))
					{
						key = keyValuePair.substring("encryptionkey=".length());
					}
					else if (keyValuePair.startsWith("ivString="))
					{
						try
						{
							ivString = keyValuePair.substring("ivString=".length());
						}
					  catch (Exception anException)
						{
					  	logger.warn("Error while getting the ivString for Epic." + anException.getMessage());
						}
				  	
					}
					else if (keyValuePair.startsWith("keylength="))
					{
						String length = keyValuePair.substring("keylength=".length()).trim();
						try
						{
							if (!StringUtils.isNullOrEmpty(length))
							{
								// A parse failure is logged and leaves keyLength at 0, which
								// selects the raw-key branch.
								keyLength = Integer.parseInt(length);
							}
						}
						catch (Exception e)
						{
							logger.error("Error while getting the encryption key length. the login may fail. keyLenght=" + length, e);
						}
				  	
					}

				}
			}

			// The key is null when pairs were given without "encryptionkey=".
			return encryptData(extAuthData, key, keyLength, ivString);
		}
		return null;

	}
	
	private String encryptData(String clearText, String key, int keyLength, String ivString)
	{
		String encryptedResult = "";
		
		
		if (keyLength == 0)
			encryptedResult = AESKeyProcess.encryptAndEncodeWithBase64(clearText, key, ivString);
		else
		{
			try
			{
				byte[] iv = new byte[16];
				boolean generateIV = true;
				// A configured IV must decode to exactly 16 bytes, or the exception below is
				// logged and "" is returned; supplying one also turns off IV generation.
				if (!StringUtils.isNullOrEmpty(ivString))
				{
					iv = AESKeyProcess.getEncryptionKeyFromBase64String(ivString);
					if (iv.length != 16)
						throw new Exception("The length of IV is not correct!  iv: " + ivString);
					generateIV = false;
				}
				
				byte[] encryptionKey = AESKeyProcess.getEncryptionKeyFromBase64String(key);
				
				String enctyptedMsg = AESKeyProcess.encryptEncodedBase64(clearText, encryptionKey, iv, generateIV);
				// Sixteen IV bytes always encode to 24 Base64 characters, so the receiver can
				// split the IV from the ciphertext at a fixed offset.
				encryptedResult = Base64.getEncoder().encodeToString(iv) + enctyptedMsg;			
			}
			catch (Exception e)
			{
				logger.error("Encyption error. ", e);
			}
		}
		
		return encryptedResult;
	}
	
	

}
