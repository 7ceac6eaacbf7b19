package com.torvodor.viewer.xml;

import com.torvodor.study.model.Study;

import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * StudyXML - 
 * <code>
 * 	    &lt;Study&gt;<br>
 *		   &lt;StudyUID&gt;+&lt;/StudyUID&gt<br>
 *		   &lt;numSeries&gt;22&lt;/numSeries&gt<br>
 *	     &lt;/Study&gt<br>
 * </code>
 * 
 * class used to extract program data from the XML Tree and also
 * to write the data to the XML Tree.
 */

public class  StudyXML implements XMLObject {
    
    private static Logger m_logger = Logger.getLogger(StudyXML.class);
    
    public final String XML_NODE_NAME = "Study";
    // These are the sub tags of the XML NODE_NAME
    // used for writing data out or parsing data.
    public final String STUDY_ID_TAG = "StudyUID";
    public final String NUM_SERIES_ID_TAG = "numSeries";
     
    /**
     * This is null for an instance made with the parsing constructor, and writeXML dereferences it
     * without a check.
     */
    private Study m_studyDataModel;
    private int m_studyInstanceUID;

    public StudyXML(Study studyModel) {
        m_studyDataModel = studyModel;
    }
    
    public StudyXML() {
    }
    
    /***********************************
     * getStudyInstanceUID - returns the study UID read
     *  from the xml
     */
    public int getStudyInstanceUID() {
        return m_studyInstanceUID;
    }
    
    
    /* (non-Javadoc)
     * @see com.torvodor.viewer.xml.XMLObject#getXMLNodeName()
     */
    public String getXMLNodeName() {
        return XML_NODE_NAME;
    }
    
    /* (non-Javadoc)
     * @see com.torvodor.viewer.xml.XMLObject#writeXML(java.io.PrintStream)
     * 
     * Writes the StudyUID and numSeries tags followed by one
     * &lt;Series&gt; node per series.
     */
    public void writeXML(PrintStream theStream) {
        
        GenerateXML.writeString (theStream, STUDY_ID_TAG, m_studyDataModel.getStudyID());
        // numSeries is written from getNStudyViewSeries, and the loop below writes that many
        // Series nodes.
        GenerateXML.writeString (theStream, NUM_SERIES_ID_TAG, m_studyDataModel.getNStudyViewSeries());

        for (int i= 0; i < m_studyDataModel.getNStudyViewSeries(); i++) {
            // Each SeriesXML gets a null model, so each writes only an empty <Series></Series>
            // pair and a log line. For example, 3 series give three empty pairs.
            SeriesXML seriesXML = new SeriesXML(null);            
            theStream.println (GenerateXML.startTag(seriesXML.getXMLNodeName()));
            seriesXML.writeXML(theStream);
            theStream.println (GenerateXML.endTag(seriesXML.getXMLNodeName()));
        }
        
    }
    
    /* (non-Javadoc)
     * @see com.torvodor.viewer.xml.XMLObject#readXML(org.w3c.dom.Node)
     */
    public void readXML(Node topNode) {
        
        // The text must be a decimal int; a missing tag (null) or an empty one ("") throws
        // NumberFormatException.
        m_studyInstanceUID = Integer.parseInt(ParseXML.getTagText(
                ParseXML.findSingleChildElement(topNode, STUDY_ID_TAG)));
        
        // numSeries is parsed only as a check, and the value is dropped. Nested Series nodes are
        // not read back.
        Integer.parseInt(ParseXML.getTagText(
                ParseXML.findSingleChildElement(topNode, NUM_SERIES_ID_TAG)));

    }

}
