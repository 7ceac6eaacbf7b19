/*
 * Stand-in for the PACS server, which can't be had here: the ConversionV5ToV6Service operation that
 * the viewer calls when it opens a study. The server converts the annotations a study holds in the
 * older (V5) form; the stand-in's studies hold none (their annotations are presentation states
 * stored with the study), so there is nothing to convert. The server (StandInPacsServer) publishes
 * the class on the project's own service interface.
 */
package stubs.pacs;

/** ConversionV5ToV6Service: the V5 annotations of a study, as study IPS XML. */
public class StandInConversionV5ToV6 {

    /** @return the study's V5 annotations as study IPS XML; null, as the study holds none. */
    public String getV5AnnotationsAsStudyIPSXMLForStudy(String theStudyInstanceUID) {
        return null;
    }
}
