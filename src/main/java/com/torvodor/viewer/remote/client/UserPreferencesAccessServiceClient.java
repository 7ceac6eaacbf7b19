/*
 * Forwards two LDAP user-group mapping warning queries, whether the warning is needed and its
 * timeout, to a web service proxy and returns the answers unchanged.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

public class UserPreferencesAccessServiceClient extends WebServiceProxyClient {

    /**
     * Built after the superclass constructor has stored the server context.
     */
    private final UserPreferencesAccessService itsUserPreferencesAccessService = instantiateProxy(UserPreferencesAccessService.class, true);

    public UserPreferencesAccessServiceClient(ServerContext theServerContext) {
        super(theServerContext);
    }


    public boolean isLDAPUserGroupMappingWarningRequired() {
        return(itsUserPreferencesAccessService.isLDAPUserGroupMappingWarningRequired());
    }

    public int getLDAPUserGroupMappingWarningTimeout() {
        return(itsUserPreferencesAccessService.getLDAPUserGroupMappingWarningTimeout());
    }
}
