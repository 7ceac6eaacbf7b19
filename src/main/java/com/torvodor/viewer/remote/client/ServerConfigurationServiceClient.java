/*
 * Forwards server-configuration queries and updates to a web-service proxy created once in the
 * constructor. Most methods return the proxy's result unchanged. The exception is the list of
 * supported DICOM instance classification UIDs: it is kept in a field after the first fetch that
 * returns entries, and callers get a read-only view of it.
 */
package com.torvodor.viewer.remote.client;

import com.torvodor.viewer.remote.server.ServerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerConfigurationServiceClient extends WebServiceProxyClient {
    private final ServerConfigurationService itsServerConfigurationService;
    /**
     * Acts as a cache. An empty list means nothing has been stored yet, so if the server returns
     * an empty list, the next call asks the server again.
     */
    private final List<String> serverSupportedDicomInstanceClassificationUids = new ArrayList<String>();

    public ServerConfigurationServiceClient(ServerContext theServerContext) {
        super(theServerContext);
        itsServerConfigurationService = instantiateProxy(ServerConfigurationService.class, true);
    }

    @SuppressWarnings("deprecation")
    public String getServerPropertyFile( String thePropertyFileName ) {
        return itsServerConfigurationService.getServerPropertyFile(thePropertyFileName);
    }

    @SuppressWarnings("deprecation")
    public String getTorvodorServerProperties() {
        return itsServerConfigurationService.getTorvodorServerProperties();
    }

    @SuppressWarnings("deprecation")
    public String getViewerVersionOnServer() {
        return itsServerConfigurationService.getViewerVersionOnServer();
    }

    @SuppressWarnings("deprecation")
    public boolean isFeatureEnabled(String featureName) {
        return itsServerConfigurationService.isFeatureEnabled(featureName);
    }

    @SuppressWarnings("deprecation")
    public String getServerPreference(String thePreferenceKey) {
        return itsServerConfigurationService.getServerPreference(thePreferenceKey);
    }

    @SuppressWarnings("deprecation")
    public boolean isRetrieveEnabled(){
        return itsServerConfigurationService.isRetrieveEnabled();
    }

    @SuppressWarnings("deprecation")
    public String setServerProperty(String propertyName, String value) {
    	return itsServerConfigurationService.setServerProperty(propertyName, value);
    }
    
    @SuppressWarnings("deprecation")
    public boolean isAnalyticsServerConfigured(){
        return itsServerConfigurationService.isAnalyticsServerConfigured();
    }

    @SuppressWarnings("deprecation")
	public List<String> getServerSupportedDicomInstanceClassificationUids() {
		// The service is called only while the cache is empty. Once entries are stored, later
		// calls return them without contacting the server.
		if (serverSupportedDicomInstanceClassificationUids.isEmpty()) {
			serverSupportedDicomInstanceClassificationUids.addAll(itsServerConfigurationService.getServerSupportedDicomInstanceClassificationUids());
		}
    	
		// The unmodifiable view is backed by the cache field, so callers cannot change it but will
		// see any entries added to it later.
		return Collections.unmodifiableList(serverSupportedDicomInstanceClassificationUids);
	}
}
