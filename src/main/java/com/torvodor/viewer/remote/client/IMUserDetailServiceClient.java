/*
 * Forwards IM user calls (activation, deactivation, group status, group-name lookup, user search
 * and detail lookup) to one IMUserDetailService proxy held in a field; arguments and results pass
 * through unchanged, with no null checks or conversions here.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.List;

public class IMUserDetailServiceClient extends WebServiceProxyClient {

    /**
     * Created by a field initializer, which runs after the superclass constructor, so the proxy
     * exists before any public method can be called.
     */
    private final IMUserDetailService itsIMUserDetailService = instantiateProxy(IMUserDetailService.class, true);
    
    public IMUserDetailServiceClient(ServerContext theServerContext)
    {
        super(theServerContext);
    }
    
    public String activateIMUser(String theXMPPConnectionID)
    {
        return itsIMUserDetailService.activateIMUser(theXMPPConnectionID);
    }
    
    public String activateUser(String theUserID, String theXMPPConnectionID)
    {
        return itsIMUserDetailService.activateUser(theUserID, theXMPPConnectionID);
    }
    
    public void deactivateIMUser()
    {
        itsIMUserDetailService.deactivateIMUser();
    }

    public boolean isIMGroupActive() {
        return itsIMUserDetailService.isIMGroupActive();
    }
    
    public List<String> getIMGroupNamesAssociatedToTheUser(String theIMUserID)
    {
        List<String> aResult = itsIMUserDetailService.getIMGroupNamesAssociatedToTheUser(theIMUserID);
        return aResult;
    }
    
    public List<ImUser> searchActiveIMUsers(String thePartialUserName)
    {
        List<ImUser> arrayList = itsIMUserDetailService.searchActiveIMUsers(thePartialUserName);
        return arrayList;
    }
    
    /**
     * Maps to the service method getIMUserDetails; the names differ only at this layer.
     */
    public ImUser getUserDetails(String theUserName)
    {
        return itsIMUserDetailService.getIMUserDetails(theUserName);
    }
}
