/*
 * Holds a user's login together with an optional HTTP Authorization header value and cookie, and
 * reads the Basic or NTLM scheme out of that header. The constructor insists on a login; the
 * header and cookie may be null or empty, which the has methods report as absent and which makes
 * both parsing methods return null.
 */
package com.torvodor.viewer.util;

import com.torvodor.util.Base64;
import com.torvodor.util.StringUtils;

import java.net.PasswordAuthentication;

/**
 * Object container with the current user security token.
 * 
 */
public class UserSecurityToken
{

    private String login;
    private String authorization;
    private String cookie;

    public UserSecurityToken(String login, String authorization, String cookie) {
        if (StringUtils.isNullOrEmpty(login)) {
            throw new IllegalArgumentException("Login is required");
        }

        this.login = login;
        this.authorization = authorization;
        this.cookie = cookie;
    }

    public String getLogin() {
        return login;
    }

    public String getAuthorization() {
        return authorization;
    }

    public String getCookie() {
        return cookie;
    }

    public boolean hasCookie() {
        return !StringUtils.isNullOrEmpty(cookie);
    }

    public boolean hasAuthorization() {
        return !StringUtils.isNullOrEmpty(authorization);
    }

    public boolean isBasicAuthorization() {
        // The scheme test is case sensitive and needs the trailing space, so "basic abc" or a bare
        // "Basic" does not count as Basic.
        return hasAuthorization() && authorization.startsWith("Basic ");
    }

    public boolean isNtlmAuthorization() {
        return hasAuthorization() && authorization.startsWith("NTLM ");
    }

    public PasswordAuthentication getBasicAuthorizationCredentials() {
        if (!isBasicAuthorization()) {
            return null;
        }

        // split only at the first colon, the password may contain colons or be empty
        String[] credentials = new String(Base64.decode(authorization.substring(6))).split(":", 2);
        return new PasswordAuthentication(credentials[0], credentials[1].toCharArray());
    }

    public String getNtlmAuthorizationContent() {
        if (!isNtlmAuthorization()) {
            return null;
        }

        // Strips the five-character "NTLM " prefix and returns the rest as it stands, without
        // decoding it.
        return authorization.substring(5);
    }
}
