package com.torvodor.viewer.xml;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.ui.LayoutModel;

import org.apache.log4j.Logger;

/**
 * GenerateStudyXML - 
 *           generates the information need to recreate a study
 *           view.  This includes study information such as UIDs
 *           layout information and the series chain.
 * 
 */

public class  GenerateStudyXML extends GenerateXML {
    
    private static Logger m_logger = Logger.getLogger(GenerateStudyXML.class);
    
    //
    // Study XML File that looks like:
    //  
    // <Phoenix>
    //    <StudyXML>
    //      <Study>...</Study>
    //      <Layout>...</Layout>
    //    </StudyXML>
    // </Phoenix>
    // 
    private final String TOP_NODE_NAME = "StudyXML";
    
    private Study m_studyModel;
    private LayoutModel m_layoutModel;
    
    
    /**
     * The models are kept as given and are read only later, when createXML asks for the XML
     * objects.
     */
    public GenerateStudyXML(Study studyModel, LayoutModel layoutModel) {
        
        m_studyModel = studyModel;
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
                new StudyXML(m_studyModel),
                new LayoutXML(m_layoutModel)
        };
        
        // The array order is the write order under <StudyXML>: Study first, then Layout. A new
        // array and new wrappers are built on every call.
        return xmlObjects;
    }
    
}
