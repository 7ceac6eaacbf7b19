/*
 * Wraps a hanging protocol web service proxy so viewer code can fetch, list, save, delete and
 * subscribe to protocols, and can ask who created a protocol and who subscribes to it. Every
 * public method forwards to the single proxy held in a field, and the checked exceptions the proxy
 * declares pass straight through to the caller. Only getHangingProtocols does work of its own: it
 * turns the service's two Holder outputs into in-place updates of lists the caller supplies.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.List;

import javax.xml.ws.Holder;

/**
 * Client for remote calls to the hanging protocol web services.
 */
public class HangingProtocolServiceClient extends WebServiceProxyClient {
    /**
     * Instance field initializers run after super(theServerContext) returns, so the proxy is built
     * only once the base constructor has run with the server context; the true flag goes to
     * instantiateProxy unchanged.
     */
    private final HangingProtocolService itsHangingProtocolService = instantiateProxy(HangingProtocolService.class, true);

    public HangingProtocolServiceClient(ServerContext theServerContext) {
        super(theServerContext);
    }
    
    /**
	 * @see HangingProtocolService#getHangingProtocol(java.lang.Integer)
	 */
    public HangingProtocol getHangingProtocol(Integer theProtocolId) throws InsufficientPrivilegesException_Exception
    {
        return itsHangingProtocolService.getHangingProtocol(theProtocolId);
    }
    
    /**
     * @see HangingProtocolService#getHangingProtocols(javax.xml.ws.Holder, javax.xml.ws.Holder)
     */
    public void getHangingProtocols(List<HangingProtocol> theSubscribedProtocols, List<HangingProtocol> theAllProtocols)
    {
        // The service hands back both lists through these Holders, which start with a null value,
        // so a value still null after the call means nothing was returned for that list.
        Holder<List<HangingProtocol>> sub = new Holder<List<HangingProtocol>>(); 
        Holder<List<HangingProtocol>> allHp = new Holder<List<HangingProtocol>>();
        itsHangingProtocolService.getHangingProtocols(sub, allHp);
        // Each caller list is replaced in place, by clear and then addAll, only when both the list
        // and the matching Holder value are non-null; for example, if sub holds two protocols and
        // allHp stays null, theSubscribedProtocols ends with exactly those two while
        // theAllProtocols keeps its previous contents.
        if(theSubscribedProtocols != null && sub.value != null)
        {
            theSubscribedProtocols.clear();
            theSubscribedProtocols.addAll(sub.value);
        }
        if(theAllProtocols != null && allHp.value != null)
        {
            theAllProtocols.clear();
            theAllProtocols.addAll(allHp.value);
        }
    }

    /**
	 * @see HangingProtocolService#saveHangingProtocol(com.torvodor.viewer.remote.client.HangingProtocol)
	 */
    public HangingProtocol saveHangingProtocol(HangingProtocol theProtocol) throws InsufficientPrivilegesException_Exception, HangingProtocolSizeLimitExceededException_Exception
    {
        return itsHangingProtocolService.saveHangingProtocol(theProtocol);
    }

    /**
	 * @see HangingProtocolService#deleteHangingProtocol(java.lang.Integer)
	 */
    public void deleteHangingProtocol(Integer theProtocolId)
            throws HangingProtocolNotFoundException_Exception,
            InsufficientPrivilegesException_Exception
    {
        itsHangingProtocolService.deleteHangingProtocol(theProtocolId);
    }

    /**
	 * @see HangingProtocolService#subscribeHangingProtocol(java.lang.Integer)
	 */
	public void subscribeHangingProtocol(Integer theProtocolId)
			throws InsufficientPrivilegesException_Exception
	{
        itsHangingProtocolService.subscribeHangingProtocol(theProtocolId);
	}
	
	/**
	 * @see HangingProtocolService#subscribeListofHangingProtocol(List)
	 */
    public void subscribeListofHangingProtocol(List<Integer> theSubscribeProtocolIDList) throws 
        InsufficientPrivilegesException_Exception
	{
        itsHangingProtocolService.subscribeListofHangingProtocol(theSubscribeProtocolIDList);
	}

	/**
	 * @see HangingProtocolService#unSubscribeHangingProtocol(java.lang.Integer)
	 */
    public void unSubscribeHangingProtocol(Integer theProtocolId)
            throws InsufficientPrivilegesException_Exception
    {
        itsHangingProtocolService.unSubscribeHangingProtocol(theProtocolId);
    }
    
    /**
     * @see HangingProtocolService#isCreatedByUser(Integer)
     */
    public boolean isCreatedByUser(Integer theProtocolId) throws HangingProtocolNotFoundException_Exception
    {
        return itsHangingProtocolService.isCreatedByUser(theProtocolId);
    }
    
    /**
     * @see HangingProtocolService#getHangingProtocolSubscribers(Integer)
     */
    public List<User> getHangingProtocolSubscribers(Integer theProtocolId) throws HangingProtocolNotFoundException_Exception, InsufficientPrivilegesException_Exception
    {
        return itsHangingProtocolService.getHangingProtocolSubscribers(theProtocolId);
    }
}
