/*
 * Holds three integer values that it writes to XML and reads back from it, as one element named
 * after the class with attributes X, Y and Z. writeXML prints that element in one self-closing
 * line, and readXML looks for a child element of the same name under the node it is given. A
 * missing element, or a value that fails to parse, is logged and leaves the current values in
 * place.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * This is a value object that represents a triplate defining CIELabColor data
 */
public class CIELabColor implements XMLObject
{
    private static Logger m_logger = Logger.getLogger(CIELabColor.class);
    
    /** x cie value of the point of cielab color triple.*/
    private int itsX ;
    
    /** y cie value of the point of cielab color triple.*/
    private int itsY ;
    
    /** z cie value of the point of cielab color triple.*/
    private int itsZ ;
    
    public CIELabColor(int theXValue, int theYValue, int theZVale)
    {

        itsX = theXValue;
        itsY = theYValue;
        itsZ = theZVale;
    }
    
    public int getXValue()
    {
        return itsX;
    }
    
    public void setXValue(int theXValue)
    {
        itsX = theXValue;        
    }
    

    public int getYValue()
    {
        return itsY;
    }    

    public void setYValue(int theYValue)
    {
        itsY = theYValue;        
    }    
    

    public int getZValue()
    {
        return itsZ;
    }    
    

    public void setZValue(int theZValue)
    {
        itsZ = theZValue;        
    } 
   
    @Override
    public String toString()
    {
        return getClass().getName() + "[ x=" + itsX + ",y=" + itsY + ",z="+ itsZ + "]";
    }

    @Override
    public String getNodeName() {
        // Uses the runtime simple class name, so a subclass would read and write its own element
        // name.
        return this.getClass().getSimpleName();
    }

    @Override
    public void readXML(Node theXmlNode) {
        Node pointNode = XMLUtility.findSingleChildElement(theXmlNode,getNodeName());
        if (pointNode != null)
        {
            try{
                // Each value is assigned as soon as it parses, so a NumberFormatException on Y
                // keeps the new X but the old Y and Z.
                itsX = Integer.parseInt(pointNode.getAttributes().getNamedItem("X").getNodeValue());
                itsY = Integer.parseInt(pointNode.getAttributes().getNamedItem("Y").getNodeValue());
                itsZ = Integer.parseInt(pointNode.getAttributes().getNamedItem("Z").getNodeValue());
            }catch(NumberFormatException e){
                m_logger.info("Failed in parsing CIELabColor Values " + e.getMessage());
            }
            
        }
        else {
            m_logger.info("CIELabbColor Values not found");
        }
        
    }

    @Override
    public void writeXML(XMLPrintStream thePrintStream) {
        // For x=50, y=-3, z=10 this prints <CIELabColor X="50" Y="-3" Z="10"/>.
        thePrintStream.println("<" +getNodeName() + " " + "X" + "=\"" + itsX +"\" " + "Y" + "=\"" + itsY +"\" "+
                "Z" +"=\"" + itsZ + "\"/>");
        
    }
    
    

   }
