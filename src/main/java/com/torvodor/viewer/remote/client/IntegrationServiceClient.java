/*
 * Exposes three integration web service operations, creating an integration security id, looking
 * up placeholder translations and encrypting a URL, by forwarding each call unchanged to a single
 * IntegrationService proxy.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.List;

/**
 * Client for remote calls to the integration web services.
 */
public class IntegrationServiceClient extends WebServiceProxyClient {
    /**
     * Built after the superclass constructor runs, as all field initializers are, so it is ready
     * before any method below is called.
     */
    private final IntegrationService itsIntegrationService = instantiateProxy(IntegrationService.class, true);
    
    
    public IntegrationServiceClient(ServerContext theServerContext) {
        super(theServerContext);
    }

    /**
     * @see IntegrationService#createIntegrationSecurityId()
     */
    public String createIntegrationSecurityId()
    {
        return itsIntegrationService.createIntegrationSecurityId();
    }

    /**
     * @see IntegrationService#getIntegrationActionPlaceholderTranslations(String, String)
     */
    public List<IntegrationActionPlaceholderTranslation> getIntegrationActionPlaceholderTranslations(String thePlaceholder, String theTranslationName)
    {
        return itsIntegrationService.getIntegrationActionPlaceholderTranslations(thePlaceholder, theTranslationName);
    }
    
    /**
     * @see IntegrationService#encryptURL(String)
     */
    public String encryptURL(String theURL)
    {
    	return itsIntegrationService.encryptURL(theURL);
    }
}
