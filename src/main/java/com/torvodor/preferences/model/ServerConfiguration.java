/*
 * Caches several property sets fetched from a server's configuration web service and answers typed
 * lookups from them. When a set is absent or a value is missing or unparseable, lookups fall back
 * to the caller's default. load(url) clears every cached set, fetches the server, locale resource,
 * workflow rule and viewer XML integration sets without holding the lock, then publishes them
 * together under propertiesLock. The worklist set is fetched lazily on first lookup from the URL
 * recorded by the last load, and its lookups fall back to the server properties. Bulk getters
 * return copies, while a few methods (feature enabled, analytics, update) call the web service
 * directly at the application's server root URL instead of the cache.
 */
package com.torvodor.preferences.model;

import com.torvodor.util.SimpleTimer;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.ServerConfigurationServiceClient;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.xstream.PacsXStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Contains server configuration properties.  This is a thread safe class
 * that acts as a go between for the viewer and the server properties.
 */
public class ServerConfiguration
{
    private static Logger itsLogger = Logger.getLogger(ServerConfiguration.class);

    /**
     * Cached property sets are read and replaced only while holding propertiesLock; each stays
     * null until load fetches it, or when its fetch fails.
     */
    private Properties applicationResources_En_Gb;
    private Properties applicationResources_En_Us;
    private Properties workflowRulesProperties;
    private Properties torvodorServerProperties;
    private Properties itsViewerXMLIntegrationProperties;
    /**
     * Reset to null by load but never filled by it; getWorklistServerProperty fetches it on
     * demand.
     */
    private Properties worklistServerProperties = null;
    public static final String FEATURE_RADSTREAM = "Torvodor.RadStream";
    private static final String VIEWERXML_INTEGRATION_PROPERTY = "ViewerXMLIntegration.properties";
    /**
     * Relative file names that load requests from the server's configuration service.
     */
    private static final String APPLICATION_RESOURCESE_EN_GB_PROPERTY = "classes/com/zennerel/i18n/webresources/ApplicationResources_en_GB.properties";
    private static final String APPLICATION_RESOURCESE_EN_US_PROPERTYS = "classes/com/zennerel/i18n/webresources/ApplicationResources_en_US.properties";
    public static final String WORK_FLOW_RULE_PROPERTY = "WorkflowRules.properties";

    /**
     * Install Mode settings values
     */

    public static final String INTEGRATED_MODE = "INTEGRATED";
    public static final String STANDALONE_MODE = "STANDALONE";

    //Locks for properties
    private final Object propertiesLock = new Object();

    /**
     * URL of the last completed load; set to null while a load is in progress, and used by
     * getWorklistServerProperty to fetch the worklist set.
     */
    private String currentServerURL = null;

    public static final String NOT_DIAGNOSTIC_PROPERTY = "PACS.Viewer.NonDiagnosticUse";
    public static final String UPDATEORDER_REPORT_PROPERTY = "Torvodor.UpdateOrderAndReport";

    /**
     * Lookup order is worklist set, then server properties, then defaultValue; a failed fetch
     * leaves the field null, so the fetch is tried again on the next call.
     */
    public String getWorklistServerProperty(String propertyName, String defaultValue)
    {
        Properties wlProps;
        synchronized (propertiesLock)
        {
            // Take a snapshot of the field under the lock, then do the network fetch outside it so
            // other lookups are not blocked.
            wlProps = worklistServerProperties;
        }

        if (wlProps == null)
        {
            //If the worklist server properties are null then retrieve them
            wlProps = ServerConfiguration.retrieveServerProperties(currentServerURL, "WorklistServer.properties");
            synchronized (propertiesLock)
            {
                worklistServerProperties = wlProps;
            }
        }

        //If still not loaded, no value exists
        if (wlProps == null)
        {
            return defaultValue;
        }

        //If the overridden property exists in worklist then return it
        String val = wlProps.getProperty(propertyName, null);

        //If the override did not exist, then look it up in torvodor server.
        if (val == null)
        {
            // Passing defaultValue means a key missing from both sets yields the caller's default;
            // val is null here only when defaultValue is null.
            val = getTorvodorServerProperty(propertyName, defaultValue); //This is a static default if the default is not specified on the server
        }

        return val == null ? defaultValue : val;
    }

    /**
     * A missing or empty value returns defaultValue quietly, while text such as "12x" is logged
     * and also returns defaultValue.
     */
    public int getWorklistServerProperty(String propertyName, int defaultValue)
    {
        String sVal = getWorklistServerProperty(propertyName, null);
        if (!StringUtils.isNullOrEmpty(sVal))
        {
            try
            {
                return Integer.parseInt(sVal);
            }
            catch (NumberFormatException theException)
            {
                itsLogger.error("Invalid server configuration value for " + propertyName + " = " + sVal);
                return defaultValue;
            }
        }
        else
        {
            return defaultValue;
        }
    }

    /**
     * public API to check RadStream flag
     */
    public boolean isRadStreamEnabled()
    {
        // True when the server property is true, yes or on, ignoring case.
        return isFeatureOn(FEATURE_RADSTREAM);
    }

    /**
     * Returns defaultValue both when the key is missing and when server properties are not loaded;
     * isLoaded tells the two cases apart.
     */
    public String getTorvodorServerProperty(String name, String defaultValue)
    {
        synchronized (propertiesLock)
        {
            if (torvodorServerProperties != null)
            {
                return torvodorServerProperties.getProperty(name, defaultValue);
            }
        }

        if (itsLogger.isDebugEnabled())
        {
            itsLogger.debug("torvodorServerProperties is null");
        }
        return defaultValue;
    }

    /**
     * This method updates the TorvodorServerProperty (PROPERTY for the server) with provided value through the web service.
     * @param propertyName: Name of the property
     * @param value : value of the property
     */
    public void updateTorvodorServerProperty(String propertyName, String value)
    {
        // The write goes to the server at the application's root URL, which is not necessarily
        // currentServerURL.
        ServerConfigurationServiceClient configClient = WebServiceClientCache.getInstance().getServerConfigurationServiceClient(ViewerApplication.getServerRootURL());
        String setValue = configClient.setServerProperty(propertyName, value);

        // A null reply from the service counts as a failed write, and the local cache is then left
        // untouched.
        if (setValue == null)
        {
            throw new RuntimeException("Failed to set server property value: " + propertyName);
        } 

        synchronized (propertiesLock)
        {
            // The cached copy is updated only if server properties are loaded; otherwise only the
            // server holds the change.
            if (torvodorServerProperties != null)
            {
                //Save server properties.
                torvodorServerProperties.setProperty(propertyName, value);
            }
        }
    }

    /**
     * Returns defaultValue while the en_GB resource set is not loaded or lacks the key.
     */
    public String getApplicationResources_En_Gb(String name, String defaultValue)
    {
        synchronized (propertiesLock)
        {
            if (applicationResources_En_Gb != null)
            {
                return applicationResources_En_Gb.getProperty(name, defaultValue);
            }
        }

        if (itsLogger.isDebugEnabled())
        {
            itsLogger.debug("applicationResources_En_Gb is null");
        }
        return defaultValue;
    }

    public String getApplicationResources_En_Us(String name, String defaultValue)
    {
        synchronized (propertiesLock)
        {
            if (applicationResources_En_Us != null)
            {
                return applicationResources_En_Us.getProperty(name, defaultValue);
            }
        }

        if (itsLogger.isDebugEnabled())
        {
            itsLogger.debug("applicationResources_En_Us is null");
        }
        return defaultValue;
    }

    /**
     * This returns a copy of the workflowRulesProperties
     */
    public Properties getWorkflowRulesProperties()
    {
        Properties props = null;
        synchronized (propertiesLock)
        {
            // An empty set, never null, is returned when workflow rules are not loaded, and
            // changes to the copy do not reach the cache.
            props = new Properties();
            if (workflowRulesProperties != null)
            {
                props.putAll(workflowRulesProperties);
            }
        }
        return props;
    }

    public String getWorkFlowRulesProperty(String name, String defaultValue)
    {
        synchronized (propertiesLock)
        {
            if (workflowRulesProperties != null)
            {
                return workflowRulesProperties.getProperty(name, defaultValue);
            }
        }

        if (itsLogger.isDebugEnabled())
        {
            itsLogger.debug("workflowRulesProperties is null");
        }
        return defaultValue;
    }

    /**
     * A missing key makes the string lookup return null, and Integer.parseInt(null) throws
     * NumberFormatException, so missing and malformed values both yield defaultValue.
     */
    public int getTorvodorServerProperty(String name, int defaultValue)
    {
        int anIntVal = 0;
        try
        {
            anIntVal = Integer.parseInt(getTorvodorServerProperty(name, null));
        }
        catch (NumberFormatException theException)
        {
            anIntVal = defaultValue;
        }

        return anIntVal;
    }

    public boolean isFeatureOn(String featureName)
    {
        // A missing key gives "false" and an empty value is caught below; only true, yes or on in
        // any case count as on, so "1" is off.
        String value = getTorvodorServerProperty(featureName, "false");

        if (StringUtils.isNullOrEmpty(value))
        {
            return false;
        }
        else
        {
            return (value.equalsIgnoreCase("true")
                || value.equalsIgnoreCase("yes")
                || value.equalsIgnoreCase("on"));
        }
    }

    /**
     * The fetch is skipped only when serverURL matches the current one ignoring case and server
     * properties are loaded, so an earlier failed fetch is tried again.
     */
    public void load(String serverURL)
    {
        synchronized (propertiesLock)
        {
            if (serverURL != null && serverURL.equalsIgnoreCase(currentServerURL) && torvodorServerProperties != null)
            {
                return;
            }
            else
            {
                // Clearing first means lookups made during the fetch return defaults instead of
                // data from another server.
                currentServerURL = null;

                torvodorServerProperties = null;
                worklistServerProperties = null;
                applicationResources_En_Gb = null;
                applicationResources_En_Us = null;
                workflowRulesProperties = null;
                itsViewerXMLIntegrationProperties = null;
            }
        }

        // The five fetches run without the lock, so lookups are not blocked by network calls; each
        // one returns null on failure independently of the others.
        SimpleTimer timer = new SimpleTimer();
        Properties props = retrieveServerProperties(serverURL, null);
        Properties en_GB = retrieveProperties(serverURL, APPLICATION_RESOURCESE_EN_GB_PROPERTY);
        Properties en_US = retrieveProperties(serverURL, APPLICATION_RESOURCESE_EN_US_PROPERTYS);
        Properties workflowRules = retrieveProperties(serverURL, WORK_FLOW_RULE_PROPERTY);
        Properties viewerxmlprops = retrieveProperties(serverURL, VIEWERXML_INTEGRATION_PROPERTY);
        
        // All sets and the URL are published in one locked step; currentServerURL is recorded even
        // when some fetches returned null.
        synchronized (propertiesLock)
        {
            torvodorServerProperties = props;
            applicationResources_En_Gb = en_GB;
            applicationResources_En_Us = en_US;
            workflowRulesProperties = workflowRules;
            itsViewerXMLIntegrationProperties = viewerxmlprops;
            currentServerURL = serverURL;
        }

        if (itsLogger.isDebugEnabled())
        {
            itsLogger.debug("Time to load TorvodorServer and worklist properties from " + serverURL + " is " + SimpleTimer.formatNanos(timer.getElapsedNanos()));
        }
    }

    /**
     * Fetches a named file from the server's configuration service as XML and deserializes it with
     * PacsXStream. An empty URL or any exception, including a failed cast to Properties, yields
     * null.
     */
    private Properties retrieveProperties(String serverURL, String thePropertyName)
    {
        if (StringUtils.isNullOrEmpty(serverURL))
        {
            return null;
        }

        Properties props = null;

        try
        {
            ServerConfigurationServiceClient client = WebServiceClientCache.getInstance()
                .getServerConfigurationServiceClient(serverURL);

            String aPropsXml = client.getServerPropertyFile(thePropertyName);

            PacsXStream xStream = new PacsXStream();
            props = (Properties) xStream.fromXML(aPropsXml);

        }
        catch (Exception anException)
        {
            itsLogger.error("Could not connect to the server at " + serverURL, anException);
        }

        return props;
    }

    /**
     * Sets the viewerXMLIntegrationproperties property.
     */
    public void setViewerXMLIntegrationproperties(Properties theproperties)
    {
        // Replaces the cached set directly without going through load; any load that does not skip
        // clears it and fetches it again.
        synchronized (propertiesLock)
        {
            itsViewerXMLIntegrationProperties = theproperties;
        }
    }
    
    /**
     * Gets a value from the viewerXMLIntegrationproperties.
     * 
     * @return the value of the named property, or the default if not available.
     */
    public String getViewerXMLIntegrationproperties(String theName,String theDefaultValue)
    {
        synchronized (propertiesLock)
        {
            if (itsViewerXMLIntegrationProperties != null)
            {
                return itsViewerXMLIntegrationProperties.getProperty(theName, theDefaultValue);
            }
        }

        if (itsLogger.isDebugEnabled())
        {
            itsLogger.debug("viewerXMLIntegrationproperties is null");
        }
        return theDefaultValue;
    }
    
    /**
     * True once a load fetched server properties; the other sets may still be null.
     */
    public boolean isLoaded()
    {
        synchronized (propertiesLock)
        {
            return torvodorServerProperties != null;
        }
    }

    public boolean isViewerXMLPropertyLoaded()
    {
        synchronized (propertiesLock)
        {
            return itsViewerXMLIntegrationProperties != null;
        }
    }

    /**
     * With a null propertyFile it asks the service for the main server properties, otherwise for
     * the named file; it returns null on an empty URL or any failure.
     */
    static private Properties retrieveServerProperties(String serverURL, String propertyFile)
    {
        if (StringUtils.isNullOrEmpty(serverURL))
        {
            return null;
        }

        Properties props = null;

        try
        {
            ServerConfigurationServiceClient client = WebServiceClientCache.getInstance()
                    .getServerConfigurationServiceClient(serverURL);

            String torvodorPropertiesXml = propertyFile == null ? client.getTorvodorServerProperties() : client.getServerPropertyFile(propertyFile);

            PacsXStream xStream = new PacsXStream();
            props = (Properties) xStream.fromXML(torvodorPropertiesXml);
        }
        catch (Exception anException)
        {
            itsLogger.error("Could not connect to the server at " + serverURL, anException);
        }

        return props;
    }

    /**
     * Missing gives 0, and unparseable text is logged and also gives 0.
     */
    public int getViewerAutologoutTimeout()
    {
        int anAutologoutTimeout = 0;
        String anAutologoutTime = getTorvodorServerProperty("Torvodor.Viewer.Autologout.Timeout", "0");

        try
        {
            anAutologoutTimeout = Integer.parseInt(anAutologoutTime);
        }
        catch (NumberFormatException anException)
        {
            itsLogger.error("Unable to parse autologout time! Please check Torvodor.Viewer.Autologout.Timeout in TorvodorServer.properties file on the server!", anException);
        }

        return anAutologoutTimeout;
    }

    /**
     * Missing keys fall back to the string form of defaultVal; if the parser throws, a warning is
     * logged and defaultVal is returned.
     */
    public boolean getBooleanPref(String prefName, boolean defaultVal)
    {
        boolean result = true;

        try
        {
            String aServerProperty = getTorvodorServerProperty(prefName, Boolean.toString(defaultVal));
            result = StringUtils.stringToBoolean(aServerProperty);
        }
        catch (Exception e)
        {
            itsLogger.warn("Setting for " + prefName + " is not parseable.");
            result = defaultVal;
        }
        return result;
    }

    /**
     * Missing, empty or non-numeric values return defaultValue; a value such as "9000000000"
     * parses here although it would overflow an int.
     */
    public long getLongPref(String prefName, long defaultValue)
    {
        long value;
        String str = getTorvodorServerProperty(prefName, null);

        if (!StringUtils.isNullOrEmpty(str))
        {
            try
            {
                value = Long.valueOf(str);
            } catch (NumberFormatException e)
            {
                value = defaultValue;
            }
        }
        else
        {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b", and Arrays.asList makes
     * the list fixed-size. If both the property and defaultVal are null, both splits throw and an
     * empty list is returned.
     */
    public List<String> getStringListPref(String prefName, String defaultVal)
    {
        List<String> result;

        try
        {
            String aServerProperty = getTorvodorServerProperty(prefName, defaultVal);
            result = Arrays.asList(aServerProperty.split(","));
        }
        catch (Exception e)
        {
            itsLogger.warn("Setting for " + prefName + " is not parseable.");
            try
            {
                result = Arrays.asList(defaultVal.split(","));
            }
            catch (Exception ex)
            {
                itsLogger.warn("Invalid defaultVal passed to ServerConfiguration.getStringListPref");
                result = new ArrayList<String>();
            }
        }
        return result;
    }

    /**
     * Asks the server on every call rather than consulting the cached properties, unlike
     * isFeatureOn.
     */
    public boolean isFeatureEnabled(String featureName)
    {
        ServerConfigurationServiceClient aClient = WebServiceClientCache.getInstance()
            .getServerConfigurationServiceClient(ViewerApplication.getServerRootURL());
        return aClient.isFeatureEnabled(featureName);
    }

    /**
     * Checks whether the ortho splash screen is enabled or not.
     */
    public boolean isOrthoSplashScreenEnabled()
    {
        // Boolean.parseBoolean accepts only "true" ignoring case, so "yes" or "on" mean disabled
        // here, unlike isFeatureOn.
        String aServerProperty = getTorvodorServerProperty("Torvodor.Viewer.UI.OrthoSplash", "false");
        return Boolean.parseBoolean(aServerProperty);
    }
    /**
     * Gets the voice clip maximum length from the TorvodorServer.properties, which is specified in seconds.
     * Returns the length in milliseconds.
     */
    public int getVoiceClipMaxLength()
    {
        final int aVoiceClipMaxLength;
        final String aVoiceClipMaxLengthStr =  getTorvodorServerProperty("Torvodor.VoiceClips.MaxLength", "30");

        try
        {
            // Configured seconds become milliseconds: the default "30" gives 30000, and " 45 "
            // gives 45000 after trimming.
            aVoiceClipMaxLength = Integer.parseInt(aVoiceClipMaxLengthStr.trim()) * 1000;
        }
        catch (NumberFormatException theException)
        {
            itsLogger.error("Unable to parse voice clip maximun length! Please check Torvodor.VoiceClips.MaxLength in TorvodorServer.properties file on the server!." , theException);
            // Falls back to the same 30 second default, expressed in milliseconds.
            return 30000;
        }

        return aVoiceClipMaxLength;
    }

    /**
     * Gets the Non-Diagnostics Mode property
     */
    public boolean isViewerInNonDiagnosticMode()
    {
        // The non-null default guarantees a non-null string, so the comparisons below never see
        // null.
        String isNotDiagnosticEnabled = getTorvodorServerProperty(NOT_DIAGNOSTIC_PROPERTY, "false");

        return (isNotDiagnosticEnabled.equalsIgnoreCase("true")
                    || isNotDiagnosticEnabled.equalsIgnoreCase("yes")
                    || isNotDiagnosticEnabled.equalsIgnoreCase("on"));
    }

    public boolean isIntegratedMode()
    {
        // The value is trimmed and compared ignoring case; a missing value gives "", so
        // isIntegratedMode and isStandaloneMode are both false.
        String anInstallMode = getTorvodorServerProperty("Torvodor.InstallMode", "").trim();
        
        return INTEGRATED_MODE.equalsIgnoreCase(anInstallMode);
    }
    
    public boolean isStandaloneMode()
    {
        String anInstallMode = getTorvodorServerProperty("Torvodor.InstallMode", "").trim();
        
        return STANDALONE_MODE.equalsIgnoreCase(anInstallMode);
    }

    /**
     * Builds a new copy under the lock; it is empty when server properties are not loaded.
     */
    public Properties getTorvodorServerProperties()
    {
        synchronized (propertiesLock)
        {
            Properties props = new Properties();
        
            if (torvodorServerProperties != null)
            {
                props.putAll(torvodorServerProperties);
            }
            
            return props;
        }
        
    }
    
    /**
     * Checks if the analytics server is configured by calling a web service method.
     */
    public boolean isAnalyticsServerConfigured()
    {
        // Queries the service at the application's root URL on every call.
        return WebServiceClientCache.getInstance().getServerConfigurationServiceClient(ViewerApplication.getServerRootURL()).isAnalyticsServerConfigured();
    }
}
