/*
 * Supplies the ARC4 encryption step for EpicTokenGenerator. It reads "encryptionkey=" and
 * "ivLength=" pairs from applicationOther, or takes the whole string as the key, then encrypts the
 * clear text's default-charset bytes with ARC4 and returns the Base64 result. It returns null when
 * no parameters are configured and an empty string when the key or text is empty.
 */
package com.torvodor.client.authentication;

import com.torvodor.util.ARC4;
import com.torvodor.util.StringUtils;

public class EpicLinkTokenGenerator extends EpicTokenGenerator
{
	public String getEncryptedUserCredentialsInfo(AuthData authData, String extAuthData)
	{
		String encryptionParams = authData.getApplicationOther();
		if (!StringUtils.isNullOrEmpty(encryptionParams))
		{
			int ivLength = 0;
			String key = null;
			if (encryptionParams.indexOf("encryptionkey=") < 0 && encryptionParams.indexOf("ivLength=") < 0)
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
					else if (keyValuePair.startsWith("ivLength="))
					{
						try
						{
							// A non-numeric length is logged and ivLength stays 0.
							ivLength = Integer.parseInt( keyValuePair.substring("ivLength=".length()));
						}
					  catch (Exception exception)
						{
					  	logger.warn("Error while getting the encryption key for Epic." + exception.getMessage());
						}
				  	
					}

				}
			}

			// The key is null when pairs were given without "encryptionkey=", and encryptData then
			// returns "".
			return encryptData(extAuthData, key, ivLength);
		}
		return null;

	}
	
	private String encryptData(String clearText, String key, int iVLength)
	{
		if(StringUtils.isNullOrEmpty(key) || StringUtils.isNullOrEmpty(clearText))
		 return "";
		ARC4 anArc4 = new ARC4();
		String aResult = anArc4.encryptAndEncodeWithBase64WithIV(clearText.getBytes(), key, iVLength);
		
		return aResult;
	
	}
	
	

}
