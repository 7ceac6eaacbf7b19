/*
 * Stand-in for the PACS server, which can't be had here: the ConversionV5ToV6Service operation that
 * the viewer calls when it opens a study. The server converts the annotations a study holds in the
 * older (V5) form: the stand-in answers those of studies.properties (v5Annotations.<StudyInstanceUID>,
 * study IPS XML); its studies hold none there (their annotations are presentation states stored with
 * the study). The server (StandInPacsServer) publishes the class on the project's own service interface.
 */
package stubs.pacs;

import java.io.IOException;

/** ConversionV5ToV6Service: the V5 annotations of a study, as study IPS XML. */
public class StandInConversionV5ToV6 {

    /** @return the study's V5 annotations as study IPS XML, null for a study that holds none. */
    public String getV5AnnotationsAsStudyIPSXMLForStudy(String theStudyInstanceUID) throws IOException {
        return StandInData.properties("studies.properties").getProperty("v5Annotations." + theStudyInstanceUID);
    }
}
