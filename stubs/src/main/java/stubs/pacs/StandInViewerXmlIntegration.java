/*
 * Stand-in for the PACS server, which can't be had here: the ViewerXmlIntegrationService
 * operations that the viewer calls, answering from the data files of xmlIntegration/: the user's
 * XML integration (its Configuration of configuration.xml) and the stylesheets. The server
 * (StandInPacsServer) publishes the class on the project's own service interface.
 */
package stubs.pacs;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** ViewerXmlIntegrationService. */
public class StandInViewerXmlIntegration {

    static final String FOLDER = "xmlIntegration/";

    /** The calling user's XML integration, null where the user has none. */
    public String getViewerXmlIntegration() throws Exception {
        Element aConfiguration = configuration(StandInPacsServer.currentUser());
        if (aConfiguration == null) {
            return null;
        }
        StringWriter aWriter = new StringWriter();
        Transformer aTransformer = TransformerFactory.newInstance().newTransformer();
        aTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        aTransformer.transform(new DOMSource(aConfiguration), new StreamResult(aWriter));
        return aWriter.toString();
    }

    /** The stylesheet of that name, an empty one where there is none. */
    public byte[] getStyleSheet(String theFileName) throws Exception {
        byte[] aStyleSheet = theFileName.contains("/") || theFileName.contains("\\") ? null : StandInData.readFile(FOLDER + theFileName);
        return aStyleSheet == null ? new byte[0] : aStyleSheet;
    }

    /** The Configuration element whose users name theLogin, or null. */
    static Element configuration(String theLogin) throws Exception {
        byte[] aFile = StandInData.readFile(FOLDER + "configuration.xml");
        if (aFile == null || theLogin == null) {
            return null;
        }
        NodeList aConfigurations = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(aFile))
                .getElementsByTagName("Configuration");
        for (int anIndex = 0; anIndex < aConfigurations.getLength(); anIndex++) {
            Element aConfiguration = (Element) aConfigurations.item(anIndex);
            if (Arrays.asList(aConfiguration.getAttribute("users").split("\\s*,\\s*")).contains(theLogin)) {
                return aConfiguration;
            }
        }
        return null;
    }
}
