/*
 * Joins the user name and password into "username=u&password=p" without encoding, so a null value
 * becomes "null"; processToken does nothing, and the credential method returns an empty string.
 */
package com.torvodor.client.authentication;

public class DefaultTokenGenerator implements ITokenGenerator
{
	public String generateToken(String userName, String password)
	{
		String token = "username="+userName+
		    "&" +
		    "password="+password;
		
		return token;
	}
	
	public void processToken(AuthData data)
	{
		
	}

	public String getUserCredentialInformation(AuthData theAuthData)
	{
		return "";
	}
}
