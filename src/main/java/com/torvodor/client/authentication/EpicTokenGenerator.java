/*
 * Builds the Epic login payload "random/user[/password]/timestamp". Subclasses encrypt it through
 * getEncryptedUserCredentialsInfo, and the result is wrapped as "authdata" + "seperator" + value +
 * "seperator". The timestamp format and UTC use come from server preferences when a configuration
 * exists.
 */
package com.torvodor.client.authentication;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public abstract class EpicTokenGenerator implements ITokenGenerator
{
	protected static final Logger logger = Logger.getLogger(EpicTokenGenerator.class);
	private static final String DEFAULT_DATE_FORMAT_PATTERN = "yyyyMMddHHmmssSSS";
	private static final String THIRD_PARTY_TIME_FORMAT_PATTERN = "Torvodor.Epic.AuthData.TimeFormat";
	private static final String ENABLE_UTC_TIME_ZONE = "Torvodor.Epic.AuthData.EnableUTCTimeZone";
	private static final SecureRandom random = new SecureRandom();
	
	/**
	 * {@inheritDoc}
	 */
	public String getUserCredentialInformation(AuthData authData)
	{
		StringBuilder extAuthDataBuffer = new StringBuilder();
		StringBuilder userCredentialInformation = new StringBuilder();
		long r = random.nextLong();
		// Redraws until the decimal text has at least 16 characters, a leading minus sign
		// included; for example, -123456789012345 (15 digits) passes.
		while (Long.toString(r).length() < 16)
		{
			r = random.nextLong();
		}
		extAuthDataBuffer.append(r).append('/').append(authData.getUserName() == null ? "" : authData.getUserName());
		// The password segment is left out when PACS credentials are reused, giving
		// "random/user/timestamp".
		if (!authData.isReusePACSCredentials())
		{
			extAuthDataBuffer.append('/').append(authData.getPassword() == null ? "" : authData.getPassword());
		}
		extAuthDataBuffer.append('/');
		// Without a server configuration the defaults apply: the 17-digit year-to-millisecond
		// pattern in the local time zone.
		ServerConfiguration serverConfiguration = PreferenceManager.getInstance().getServerConfiguration();
		boolean useUTCTimeZone = false;
		String thirdPartyTimeStampFormat = DEFAULT_DATE_FORMAT_PATTERN;
		if (serverConfiguration !=null)
		{
			useUTCTimeZone= serverConfiguration.getBooleanPref(ENABLE_UTC_TIME_ZONE, false);
			thirdPartyTimeStampFormat = serverConfiguration.getTorvodorServerProperty(THIRD_PARTY_TIME_FORMAT_PATTERN, DEFAULT_DATE_FORMAT_PATTERN);
		}
		// The pattern comes from a server property, and SimpleDateFormat throws
		// IllegalArgumentException for a malformed one.
		SimpleDateFormat formatter = new SimpleDateFormat(thirdPartyTimeStampFormat);
		if(useUTCTimeZone)
		{
		  formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		String currentTime =  formatter.format(new Date(System.currentTimeMillis()));
		extAuthDataBuffer.append(currentTime);
		String encryptedData = getEncryptedUserCredentialsInfo(authData, extAuthDataBuffer.toString());
		// A null result from the subclass becomes an empty value between the separators.
		userCredentialInformation.append("authdata")
		  .append("seperator")
		  .append(encryptedData == null ? "" : encryptedData)
		  .append("seperator");
		return userCredentialInformation.toString();
	}
	
	/**
	 * subclass implements epic specific methods. For Link, it uses ARC4, and AES uses AES ciphers.
	 */
	public abstract String getEncryptedUserCredentialsInfo(AuthData authData, String extAuthData);
}
