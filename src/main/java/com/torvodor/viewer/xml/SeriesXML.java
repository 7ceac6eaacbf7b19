package com.torvodor.viewer.xml;

import com.torvodor.study.model.Series;

import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * SeriesXML - 
 * <code>
 * 	    &lt;Series&gt;<br>
 *		   &lt;StudyUID&gt;1&lt;/StudyUID&gt<br>
 *		   &lt;SeriesUID&gt;22&lt;/SeriesUID&gt<br>
 *		   &lt;NumImages&gt;25&lt;/NumImages&gt<br>
 *	     &lt;/Series&gt<br>
 * </code>
 * 
 * class used to extract program data from the XML Tree and also
 * to write the data to the XML Tree.
 */

public class  SeriesXML implements XMLObject {
    
    private static Logger m_logger = Logger.getLogger(SeriesXML.class);
    
    public final String XML_NODE_NAME = "Series";
    // These are the sub tags of the XML NODE_NAME
    // used for writing data out or parsing data.
    public final String STUDY_ID_TAG = "StudyUID";
    public final String SERIES_ID_TAG = "SeriesUID";
    public final String NUM_IMAGES_ID_TAG = "NumImages";
    
    
    /**
     * Set only by the writing constructor. The UID fields are filled only by readXML.
     */
    private Series m_seriesModel;
    private int m_seriesInstanceUID;
    private int m_studyInstanceUID;
    
     
    
    /**
     * This constructor is for writing; the no-argument one is for parsing.
     */
    public SeriesXML(Series seriesModel) {
        m_seriesModel = seriesModel;
    }
    
    public SeriesXML() {
    }
    
    /***********************************
     * getSeriesInstanceUID - returns the series UID read
     *  from the xml
     */
    public int getSeriesInstanceUID() {
        return m_seriesInstanceUID;
    }
    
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
     */
    public void writeXML(PrintStream theStream) {
        // A null model leaves the surrounding Series tags empty and only logs.
        if (m_seriesModel == null) {
            m_logger.info ("unable to wrtie SeriesXML data since it it is null");
            return;
        }
        
    }
    
    /* (non-Javadoc)
     * @see com.torvodor.viewer.xml.XMLObject#readXML(org.w3c.dom.Node)
     */
    public void readXML(Node topNode) {
        
        // The text must be a decimal int, e.g. "22" gives 22. A missing tag (null) or an empty one
        // ("") throws NumberFormatException.
        m_studyInstanceUID = Integer.parseInt(ParseXML.getTagText(
                ParseXML.findSingleChildElement(topNode, STUDY_ID_TAG)));
        
        
        m_seriesInstanceUID = Integer.parseInt(ParseXML.getTagText(
                ParseXML.findSingleChildElement(topNode, SERIES_ID_TAG)));
        
        // The image count is parsed only as a check, and the value is dropped. Bad NumImages text
        // still aborts reading with NumberFormatException.
        Integer.parseInt(ParseXML.getTagText(
                ParseXML.findSingleChildElement(topNode, NUM_IMAGES_ID_TAG)));
        
        return;
    }

}
