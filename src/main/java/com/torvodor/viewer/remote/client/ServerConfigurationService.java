package com.torvodor.viewer.remote.client;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://torvodor.com/viewer/remote/client", name = "ServerConfigurationService")
@XmlSeeAlso({ObjectFactory.class})
public interface ServerConfigurationService {


    /**
     * Get a list of server properties.
     *
     * @return the server properties as a string
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getTorvodorServerProperties", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetTorvodorServerProperties")
    @ResponseWrapper(localName = "getTorvodorServerPropertiesResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetTorvodorServerPropertiesResponse")
    public String getTorvodorServerProperties();

    /**
     * Returns the content of a property file as a string.
     *
     * @param propertyFileName the name of a property file
     * @return the file as a string
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getServerPropertyFile", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetServerPropertyFile")
    @ResponseWrapper(localName = "getServerPropertyFileResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetServerPropertyFileResponse")
    public String getServerPropertyFile(
            @WebParam(name = "arg0", targetNamespace = "")
                    String propertyFileName
    );

    /**
     * Returns the value of the named server preference.
     *
     * @param propertyName name of the server property
     * @return the value of the server property
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getServerPreference", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetServerPreference")
    @ResponseWrapper(localName = "getServerPreferenceResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetServerPreferenceResponse")
    public String getServerPreference(
            @WebParam(name = "arg0", targetNamespace = "")
                    String propertyName
    );

    /**
     * Returns the DICOM instance classification UIDs supported by the server.
     *
     * @return the list of the UIDs
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getServerSupportedDicomInstanceClassificationUids", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetServerSupportedDicomInstanceClassificationUids")
    @ResponseWrapper(localName = "getServerSupportedDicomInstanceClassificationUidsResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetServerSupportedDicomInstanceClassificationUidsResponse")
    public List<String> getServerSupportedDicomInstanceClassificationUids();

    /**
     * Is the specified feature enabled on the server?
     *
     * @param featureName the name of a feature
     * @return true if the specified feature is enabled; false, otherwise
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "isFeatureEnabled", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsFeatureEnabled")
    @ResponseWrapper(localName = "isFeatureEnabledResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsFeatureEnabledResponse")
    public boolean isFeatureEnabled(
            @WebParam(name = "arg0", targetNamespace = "")
                    String featureName
    );

    /**
     * Is an analytics server configured for this viewer?
     *
     * @return true if an analytics server is configured; false, otherwise
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "isAnalyticsServerConfigured", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsAnalyticsServerConfigured")
    @ResponseWrapper(localName = "isAnalyticsServerConfiguredResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsAnalyticsServerConfiguredResponse")
    public boolean isAnalyticsServerConfigured();

    /**
     * Returns the full version string of the viewer on the server
     *
     * @return full version string
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getViewerVersionOnServer", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetViewerVersionOnServer")
    @ResponseWrapper(localName = "getViewerVersionOnServerResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.GetViewerVersionOnServerResponse")
    public String getViewerVersionOnServer();

    /**
     * Sets a server property to a new value.
     *
     * @param propertyName name of the server property
     * @param newValue     the new value
     * @return old value
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "setServerProperty", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SetServerProperty")
    @ResponseWrapper(localName = "setServerPropertyResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.SetServerPropertyResponse")
    public String setServerProperty(
            @WebParam(name = "arg0", targetNamespace = "")
                    String propertyName,
            @WebParam(name = "arg1", targetNamespace = "")
                    String newValue
    );

    /**
     * Is retrieve enabled on the server?
     *
     * @return true if retrieve is enabled; false, otherwise
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "isRetrieveEnabled", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsRetrieveEnabled")
    @ResponseWrapper(localName = "isRetrieveEnabledResponse", targetNamespace = "http://torvodor.com/viewer/remote/client", className = "com.torvodor.viewer.remote.client.IsRetrieveEnabledResponse")
    public boolean isRetrieveEnabled();

}
