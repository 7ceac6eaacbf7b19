package com.torvodor.client.authentication;

/**
 * Contains authentication data (user name, password, token) of an integrated application.
 */
public class AuthData 
{
    public static final String REUSE_PACS_LOGIN_DATA = "R"; // reuse PACS login username and password
    public static final String SAVE_AUTH_DATA        = "Y"; // Viewer integration application saves username and password in PACS
    public static final String NOT_SAVE_AUTH_DATA    = "N"; // Viewer does not save username and password in PACS

    private String applicationName;
    private String applicationType;
    private String  token;
    private String userName;
    private String password;
    private String server;
    private String tokenProcessor;
    private boolean appSaveAllowed;
    private Boolean userSaveAllowed;
    private String applicationOther = null;
    private String canSaveAuthInfo;
    private String encryptedAuthenticationData;
    private String  ivLocation;
    private String  ivBase64;
    
    /**
     * Set the encrypted authentication data.
     * 
     * @param theEncryptedAuthData
     */
    public void setEncryptedAuthData(String theEncryptedAuthData)
    {
        encryptedAuthenticationData = theEncryptedAuthData;
    }
    
    /**
     * Returns encrypted authentication data.
     * 
     * @return  encrypted authentication data.
     */
    public String getEncryptedAuthData()
    {
        return encryptedAuthenticationData;
    }
    
    /**
     * Set IV location.
     * Associated with encrypted authentication data using IV. {@link #setEncryptedAuthData}
     * 
     * @param theIVLocation
     */
    public void setIVLocation(String theIVLocation)
    {
        ivLocation = theIVLocation;
    }
    
    
    /**
     * Returns the IV location.
     * 
     * @return IV location or null if not set.
     */
    public String getIVLocation()
    {
        return ivLocation;
    }
    
    /**
     * Set IV in Base64 representation
     * 
     * @param theIVBase64
     */
    public void setIVBase64(String theIVBase64)
    {
        ivBase64 = theIVBase64;
    }
    
    /**
     * Returns the IV in Base 64 representation
     * @return
     */
    public String getIVBase64()
    {
        return ivBase64;
    }
    
    public String getApplicationType()
    {
        return applicationType;
    }
    public void setApplicationType(String applicationType)
    {
        this.applicationType = applicationType;
    }
    

    public String getApplicationName()
    {
        return applicationName;
    }
    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    public String getToken()
    {
        return token;
    }
    public void setToken(String token)
    {
        this.token = token;
    }

    public String getPassword()
    {
        return password;
    }
    public void setPassword(String password)
    {
        this.password = password;
    }
    public String getUserName()
    {
        return userName;
    }
    public void setUserName(String userName)
    {
        this.userName = userName;
    }
    /**
     * returns flag that determine that the application can save user name 
     * and password in PACS
     */
    public boolean isAppSaveAllowed()
    {
        return appSaveAllowed;
    }
    public void setAppSaveAllowed(boolean appSaveAllowed)
    {
        this.appSaveAllowed = appSaveAllowed;
    }
    
    /**
     * returns flag that determine whether user can save user name 
     * and password in PACS
     */
    public Boolean isUserSaveAllowed()
    {
        return userSaveAllowed;
    }
    public void setUserSaveAllowed(Boolean userSaveAllowed)
    {
        this.userSaveAllowed = userSaveAllowed;
    }
    public String getServer()
    {
        return server;
    }
    public void setServer(String server)
    {
        this.server = server;
    }
    public String getTokenProcessor()
    {
        return tokenProcessor;
    }
    public void setTokenProcessor(String tokenProcessor)
    {
        this.tokenProcessor = tokenProcessor;
    }
    
    @Override
    public String toString()
    {
        return "Type:"+getApplicationType()+
               " Name:"+getApplicationName()+
               " AppSaveAllowed="+isAppSaveAllowed()+
               " UserSaveAllowed:"+isUserSaveAllowed()+
               "  Server:"+server+
               " UserName:'"+userName+"'";
    }
    
    public String getApplicationOther()
    {
        return applicationOther;
    }
    public void setApplicationOther(String applicationOther)
    {
        this.applicationOther = applicationOther;
    }

    public void setCanSaveAuthInfo(String thePValue) 
    {
        canSaveAuthInfo = thePValue;
        
        // set it 'true' if Y or true
        setAppSaveAllowed(SAVE_AUTH_DATA.equalsIgnoreCase(canSaveAuthInfo)||
                "true".equalsIgnoreCase(canSaveAuthInfo));
    }

    public String getCanSaveAuthInfo() { return canSaveAuthInfo; }

    /**
     * The application should reuse credentials (username+password) from the PACS login
     * @return flag to reuse credentials
     */
    public boolean isReusePACSCredentials()
    {
        return REUSE_PACS_LOGIN_DATA.equalsIgnoreCase(canSaveAuthInfo);
    }
}
