/*
 * Keeps the default token handling and always returns an empty credential string.
 */
package com.torvodor.client.authentication;

public class VoiceLinkTokenGenerator implements ITokenGenerator
{
    @Override
    public String getUserCredentialInformation(AuthData theAuthData)
    {
        return "";
    }
}
