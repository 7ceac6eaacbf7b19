package com.torvodor.viewer.xml;

import com.torvodor.viewer.ui.LayoutModel;

import org.apache.log4j.Logger;

/**
 * ParseSeriesXML - 
 *           class that reads and parses a series XML file.  The file
 *           describes the attributes of a series for viewing.
 * 
 */

public class  ParseSeriesXML extends ParseXML {
    
    private static Logger m_logger = Logger.getLogger(ParseSeriesXML.class);
    
    //
    // Series XML File that looks like:
    // 
    //  <Phoenix>
    //    <SeriesXML>
    //      <Series>...</Series>
    //      <Layout>...</Layout>
    //    </SeriesXML>
    //  </Phoenix>
    // 
    //  The <Series></Series> is used to define the series.
    //        The data includes:
    //           StudyUID
    //           SeriesUID
    //           NumImages
    //        
    //  The <Layout></Layout> is used to define the layout grid
    //        The data includes:
    //          rows
    //          cols
    
    private final String TOP_NODE_NAME = "SeriesXML";
    
    /**
     * Both are created in getXMLObjects, which ParseXML.parse calls. Until parse runs they are
     * null, and the getters below throw NullPointerException.
     */
    private SeriesXML m_seriesXML;
    private LayoutXML m_layoutXML;
    
    

    /* (non-Javadoc)
     * @see com.torvodor.viewer.xml.ParseXML#getTopNodeName()
     */
    protected String getTopNodeName() {
        return TOP_NODE_NAME;
    }

    /*******************************
     * getSeriesInstanceUID - return the seriesUID read from
     *     the xml File
     */
    public int getSeriesInstanceUID() {
        // This is 0 when the file had no Series node, because that object's readXML then never
        // runs.
        return m_seriesXML.getSeriesInstanceUID();
    }
    
    public int getStudyInstanceUID() {
        return m_seriesXML.getStudyInstanceUID();
    }
    
    /*******************************
     * getLayout - return the layout read from
     *     the xml File
     */
    
    public LayoutModel getLayout() {
        // Rows and cols are 0 when the file had no Layout node.
        return m_layoutXML.getLayout();
    }
    
    /* (non-Javadoc)
     * @see com.torvodor.viewer.xml.ParseXML#getXMLObjects()
     * 
     * Listing out each of the XML objects that show up in a series XML tree.
     * The order is technically arbitrary but we are listing them here the
     * order they appear in the XML Tree
     * 
     */
    protected XMLObject[] getXMLObjects() {
        
        // New objects are made on every call, so each parse starts from zeroed values and replaces
        // what the getters report.
        m_seriesXML = new SeriesXML();
        m_layoutXML = new LayoutXML();
        
        // First create the Objects that know how to extract
        // data from our data objects and can be used to
        // write the data.
        //
        ////////////////////////////////////////////////////////
        XMLObject xmlObjects[] = {
                m_seriesXML,
                m_layoutXML,
        };
        // This order is the order readXML is called in. Lookup is by name, so the order of
        // children in the file does not matter.
        return xmlObjects;
    }
    
}
