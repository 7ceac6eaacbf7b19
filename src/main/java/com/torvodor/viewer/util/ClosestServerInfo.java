/*
 * Holds the settings for connecting to one server: an enabled flag, host name, IP address, HTTPS
 * flag, login credentials, domain and authentication mode, each read and written through its own
 * getter and setter. The only derived value is the login name from getUsername, which may combine
 * the stored user name with the domain.
 */
package com.torvodor.viewer.util;

import com.torvodor.util.MPSerializer;

@MPSerializer.BaseSerialized
public class ClosestServerInfo {
    private boolean isEnabled;
    private String hostname;
    private String ipAddress;
    private boolean useHTTPS;
    private String username;
    private String password;
    private String domainName;
    private String authenticationMode;
    
    /**
     * Leaves both flags false and every string null until the setters fill them.
     */
    public ClosestServerInfo() {
    }
    
    /**
     * The Boolean arguments are unboxed into primitive fields, so passing null for isEnabled or
     * useHttps throws a NullPointerException.
     */
    public ClosestServerInfo(Boolean isEnabled, String hostname, String ipAddress, Boolean useHttps, String username, String password, String domainName, String authenticationMode) {
        this.isEnabled = isEnabled;
        this.hostname = hostname;
        this.ipAddress = ipAddress;
        useHTTPS = useHttps;
        this.username = username;
        this.password = password;
        this.domainName = domainName;
        this.authenticationMode = authenticationMode;
    }

    public boolean getEnabled() {
        return isEnabled;
    }    
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
    
    public String getHostname() {
        return hostname;
    }
    
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
    
    public String getIPAddress() {
        return ipAddress;
    }
    
    public void setIPAddress(String ipaddress) {
        ipAddress = ipaddress;
    }
    
    public boolean getUseHTTPS() {
        return useHTTPS;
    }
    
    public void setUseHTTPS(boolean useHttps) {
        useHTTPS = useHttps;
    }
    
    /**
     * Appends "@" and the domain only when a domain is set, it is not the one excluded name
     * (compared ignoring case), and the user name is not "dicom" (ignoring case); for example
     * "user1" with domain "corp" gives "user1@corp".
     */
    public String getUsername() {
        String userLogin = username;
        
        if (domainName!=null && 
            !domainName.equalsIgnoreCase("Merge PACS") && 
            !"dicom".equalsIgnoreCase(username))
        {
            userLogin = username + "@" + domainName;
        }
        return userLogin;
    }
    
    /**
     * Returns the stored name unchanged, without the domain suffix that getUsername may add.
     */
    public String getDisplayUsername() {
        return username;
    }
    
    public void setUsername(String username) {
        this.username = username;
    }
    
    public String getPassword() {
        return password;
    }
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public String getDomainName() {
        return domainName;
    }
    
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
    
    public String getAuthenticationMode() {
        return authenticationMode;
    }
    
    public void setAuthenticationMode(String authenticationMode) {
        this.authenticationMode = authenticationMode;
    }    
}
