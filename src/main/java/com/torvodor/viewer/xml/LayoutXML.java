package com.torvodor.viewer.xml;

import com.torvodor.viewer.ui.LayoutModel;

import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * LayoutXML - 
 *         generates the information needed by the layout
 * 
 */

public class  LayoutXML implements XMLObject {
    
    private static Logger m_logger = Logger.getLogger(LayoutXML.class);
    
    public final String XML_NODE_NAME = "Layout";
    // These are the sub tags of the XML NODE_NAME
    // used for writing data out or parsing data.
    public final String ROWS_ID_TAG = "rows";
    public final String COLS_ID_TAG = "cols";
    
    // information specific for XML parsing.
    private int m_cols;
    /**
     * Filled only by readXML. Both stay 0 until then, so getLayout before parsing gives a 0 by 0
     * layout.
     */
    private int m_rows;
    
    /**
     * Set only by the writing constructor; it is null for an instance made with the parsing
     * constructor.
     */
    private LayoutModel m_layoutModel;
    
    public LayoutXML(LayoutModel layoutModel) {
        m_layoutModel = layoutModel;
    }
    
    // Create a default object for parsing.
    public LayoutXML() {}
    
    /*******************************************
     * getLayout - returns a layout model with data
     * specific for parsing
     */
    public LayoutModel getLayout() {
        // Builds a new model on every call from the parsed values, rows first and then cols.
        return new LayoutModel(m_rows, m_cols);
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
        
        // A null model leaves an empty <Layout></Layout> pair, because the caller has already
        // written the framing tags.
        if (m_layoutModel == null) {
            m_logger.info ("unable to wrtie LayoutXML data since it is null");
            return;
        }
        
        GenerateXML.writeString (theStream, ROWS_ID_TAG, m_layoutModel.getRows());
        GenerateXML.writeString (theStream, COLS_ID_TAG, m_layoutModel.getCols());
        
    }
    
    /* (non-Javadoc)
     * @see com.torvodor.viewer.xml.XMLObject#readXML(org.w3c.dom.Node)
     */
    public void readXML(Node topNode) {
        // Integer.parseInt throws NumberFormatException for a missing tag (null text), an empty
        // tag ("") or non-numeric text. Nothing catches it here or in ParseXML.parse.
        m_rows = Integer.parseInt(ParseXML.getTagText(
                ParseXML.findSingleChildElement(topNode,ROWS_ID_TAG)));
        
        m_cols = Integer.parseInt(ParseXML.getTagText(
                ParseXML.findSingleChildElement(topNode,COLS_ID_TAG)));
    }
    
}
