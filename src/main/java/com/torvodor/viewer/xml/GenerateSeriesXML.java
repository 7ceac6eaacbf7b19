package com.torvodor.viewer.xml;

import com.torvodor.study.model.Series;
import com.torvodor.viewer.ui.LayoutModel;

import org.apache.log4j.Logger;

/**
 * GenerateSeriesXML - 
 *           generates the information need to recreate a series
 *           view.  This includes series information such as UIDs
 *           and layout information.
 * 
 */

public class  GenerateSeriesXML extends GenerateXML {
    
    private static Logger m_logger = Logger.getLogger(GenerateSeriesXML.class);
    
    //
    // serieS XML File that looks like:
    //  
    // <Phoenix>
    //    <SeriesXML>
    //      <Series>...</Series>
    //      <Layout>...</Layout>
    //    </SeriesXML>
    // </Phoenix>
    // 
    private final String TOP_NODE_NAME = "SeriesXML";
    
    private Series m_seriesModel;
    private LayoutModel m_layoutModel;
    
    
    /**
     * The models are kept as given and are read only later, when createXML asks for the XML
     * objects.
     */
    public GenerateSeriesXML(Series seriesModel, LayoutModel layoutModel) {
        
        m_seriesModel = seriesModel;
        m_layoutModel = layoutModel;
        
    }
    
    /* (non-Javadoc)
     * @see com.torvodor.viewer.xml.GenerateXML#getTopNodeName()
     */
    protected String getTopNodeName() {
        return TOP_NODE_NAME;
    }
    
    /* (non-Javadoc)
     * @see com.torvodor.viewer.xml.GenerateXML#getXMLObjects()
     */
    protected XMLObject[] getXMLObjects() {
        // First create the Objects that know how to extract
        // data from our data objects and can be used to
        // write the data.
        //
        ////////////////////////////////////////////////////////
        XMLObject xmlObjects[] = {
                new SeriesXML(m_seriesModel),
                new LayoutXML(m_layoutModel)
        };
        
        // The array order is the write order under <SeriesXML>: Series first, then Layout. A new
        // array and new wrappers are built on every call.
        return xmlObjects;
    }
    
}
