/*
 * Shared contract for writing and reading application login tokens: generateToken Base64-encodes
 * "username=...&password=..." and URL-encodes the result, and processToken reverses those steps to
 * fill an AuthData. Implementations must supply getUserCredentialInformation and may override
 * processToken.
 */
package com.torvodor.client.authentication;

import com.torvodor.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public interface ITokenGenerator
{
    static final Logger logger = Logger.getLogger(ITokenGenerator.class);

    /**
     * Prefixes, '=' included, of entries in the semicolon-separated application configuration;
     * ENCRYPTION_KEY and BASE64ENCODE are read by the credential builders.
     */
    static final String ENCRYPTION_KEY = "encryptionkey=";
    static final String KEYLENGTH = "keylength=";
    static final String IVLENGTH  = "ivLength=";
    static final String BASE64ENCODE = "base64encode=";
    static final String IVSTRING = "ivString=";
    static final String IVLOCATION = "ivLocation=";
    static final Charset UTF8 = StandardCharsets.UTF_8;

    /**
     * Generate Token from username, password
     */
    default String generateToken(String userName, String password)
    {
        //build token
        String token = "";
        try
        {
            // Values are not escaped: user "abc" with password "p&q" gives
            // "username=abc&password=p&q", which processToken can still read because the password
            // comes last.
            String tmpToken="username=" + userName + "&" + "password=" + password;
            // Base64 output is URL-encoded because '+', '/' and '=' have meaning in URLs; any
            // failure is logged and an empty token returned.
            token = URLEncoder.encode(Base64.encode(tmpToken.getBytes(UTF8)), "UTF-8");
        }
        catch (Exception exception)
        {
            logger.error("Unable to generate token ",exception);
        }
        return token;
    }

    default void processToken(AuthData authData)
    {
        try
        {
            String token = new String(Base64.decode(URLDecoder.decode(authData.getToken(),"UTF-8")), UTF8);

            // The user name starts after the first '=', and the password after the '=' that ends
            // the first "&password=".
            int userNameIndex = token.indexOf("=", 0);
            int passwordIndex = token.indexOf("=", token.indexOf("&password="));

            if(userNameIndex<0||passwordIndex<0)
            {
                throw new Exception("Invalid token");
            }

            String value = token.substring(userNameIndex + 1);
            // Cuts the user name at the first "&password=".
            userNameIndex = value.indexOf("&password=");
            if (userNameIndex >= 0)
            {
                value = value.substring(0, userNameIndex);
            }
            authData.setUserName(value);

            // The password is the token's last field, so it runs to the end, '&' and '=' included.
            value = token.substring(passwordIndex + 1);
            authData.setPassword(value);
        }
        catch (Exception exception)
        {
            // Failures, including a malformed token, are only logged; nothing is thrown to the
            // caller.
            logger.error("Unable to process token for "+ authData.getApplicationName(),exception);
        }
    }

    /**
     * Returns the credential text handed to the application; the implementations here return
     * either an empty string or a built username/password string.
     */
    public String getUserCredentialInformation( AuthData theAuthData);

}
