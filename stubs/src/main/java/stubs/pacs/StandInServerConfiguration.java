/*
 * Stand-in for the PACS server, which can't be had here: the ServerConfigurationService operations that the
 * viewer calls, answering from the data files (StandInData) and the stand-in's state. The server
 * (StandInPacsServer) publishes the class on the project's own service interface; an operation
 * that the class doesn't hold answers with a fault.
 */
package stubs.pacs;

import java.io.IOException;
import java.util.List;

/** ServerConfigurationService: the server property files under server/. */
public class StandInServerConfiguration {
    public String getTorvodorServerProperties() throws IOException {
        return StandInData.serverPropertyFile("TorvodorServer.properties");
    }

    public String getServerPropertyFile(String thePropertyFileName) throws IOException {
        return StandInData.serverPropertyFile(thePropertyFileName);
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
