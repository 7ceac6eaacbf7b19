/*
 * Stand-in for the PACS server, which can't be had here: the ServerConfigurationService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/** ServerConfigurationService: the server property files under server/. */
public class StandInServerConfiguration {
    /** The server properties that the viewer set (Settings > Procedures' mapping), kept while the server runs. */
    private static final Properties itsSetProperties = new Properties();

    public String getTorvodorServerProperties() throws IOException {
        return StandInData.serverPropertyFile("TorvodorServer.properties", itsSetProperties);
    }

    public String getServerPropertyFile(String thePropertyFileName) throws IOException {
        return thePropertyFileName.equals("TorvodorServer.properties") ? getTorvodorServerProperties() : StandInData.serverPropertyFile(thePropertyFileName);
    }

    /** Sets a property of TorvodorServer.properties; answers the value set. */
    public String setServerProperty(String thePropertyName, String theValue) {
        itsSetProperties.setProperty(thePropertyName, theValue);
        return theValue;
    }

    public String getViewerVersionOnServer() throws IOException {
        return StandInData.properties("standin.properties").getProperty("viewerVersion");
    }

    public boolean isRetrieveEnabled() throws IOException {
        return Boolean.parseBoolean(StandInData.properties("standin.properties").getProperty("retrieveEnabled"));
    }

    public boolean isFeatureEnabled(String theFeatureName) throws IOException {
        return StandInData.values(StandInData.properties("standin.properties"), "features").contains(theFeatureName);
    }

    public boolean isAnalyticsServerConfigured() throws IOException {
        return Boolean.parseBoolean(StandInData.properties("standin.properties").getProperty("analyticsServerConfigured"));
    }

    public String getServerPreference(String thePreferenceKey) throws IOException {
        return StandInData.properties("standin.properties").getProperty("preference." + thePreferenceKey);
    }

    /** The SOP classes and transfer syntaxes the server stores ("supportedDicomInstanceClassificationUids"). */
    public List<String> getServerSupportedDicomInstanceClassificationUids() throws IOException {
        return StandInData.values(StandInData.properties("standin.properties"), "supportedDicomInstanceClassificationUids");
    }
}
