/*
 * Reads only a user name from an incoming token and supplies an empty outgoing credential string.
 */
package com.torvodor.client.authentication;

import com.torvodor.util.Base64;

import java.net.URLDecoder;

import org.apache.log4j.Logger;

public class OrthoLinkTokenGenerator implements  ITokenGenerator
{
    private static final Logger logger = Logger.getLogger(OrthoLinkTokenGenerator.class);

    @Override
    public void processToken(AuthData data)
    {
        try
        {
            // Decodes like the default processToken but with the platform default charset;
            // everything after the first '=' becomes the user name and no password is set.
            String token = new String(Base64.decode(URLDecoder.decode(data.getToken(),"UTF-8")));
            int ind = token.indexOf("=");
            if ( ind == -1 )
            {
                logger.warn("Invalid token");
                return;
            }
            String userName = token.substring(ind+1);
            data.setUserName(userName);
        }
        catch (Exception exception)
        {
            // The exception itself is not logged, and the AuthData is left unchanged.
            logger.warn("Unable to process token");
        }
    }

    @Override
    public String getUserCredentialInformation(AuthData theAuthData)
    {
        return "";
    }

}
