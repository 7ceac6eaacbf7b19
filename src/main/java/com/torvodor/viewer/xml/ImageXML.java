package com.torvodor.viewer.xml;

import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * ImageXML - 
 *         generates the information needed by the image chain
 * 
 */

public class  ImageXML implements XMLObject {
    
    private static Logger m_logger = Logger.getLogger(ImageXML.class);
    
    /**
     * This is the name ParseXML.findSingleChildElement matches when it locates this object under
     * its parent.
     */
    public final String XML_NODE_NAME = "Image";
    // These are the sub tags of the XML NODE_NAME
    // used for writing data out or parsing data.
    public final String SERIES_ID_TAG = "SeriesUID";
    public final String IMAGE_ID_TAG = "ImageUID";
    public final String IMAGE_DESC_ID_TAG = "ImageDescription";
    public final String IMAGE_FILENAME_ID_TAG = "ImageFilename";
    
    //<Image>
    // <SeriesUID>
    // <ImageUID>
    // <ImageDescription>
    // <ImageFilename>
    //</Image>
    
    
    public ImageXML() {
        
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
        
    }
    
    /* (non-Javadoc)
     * @see com.torvodor.viewer.xml.XMLObject#readXML(org.w3c.dom.Node)
     */
    public void readXML(Node topNode) {
        
        
        // Reading stores nothing; the four values are only logged. A missing tag logs "null",
        // because getTagText returns null for a null node.
        m_logger.info("----------------------------------------");
        
        // Only the first child with each tag is read; later duplicates are ignored.
        m_logger.info("imageUID: " + ParseXML.getTagText(
                ParseXML.findSingleChildElement(topNode, IMAGE_ID_TAG)));
     
        
        m_logger.info("seriesUID: " + ParseXML.getTagText(
                ParseXML.findSingleChildElement(topNode, SERIES_ID_TAG)));
        
        m_logger.info("description: " + ParseXML.getTagText(
                ParseXML.findSingleChildElement(topNode, IMAGE_DESC_ID_TAG)));
        
        m_logger.info("filename: " + ParseXML.getTagText(
                ParseXML.findSingleChildElement(topNode, IMAGE_FILENAME_ID_TAG)));
        
    }

}
