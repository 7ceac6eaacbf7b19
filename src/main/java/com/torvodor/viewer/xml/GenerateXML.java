package com.torvodor.viewer.xml;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Defines abstract class that can be used to generate XML data useing the
 * XMLObject interface.  
 * 
 */

public abstract class GenerateXML {
    
    // Information that applies to all XML generations.
    ////////////////////////////////////////////////////////////////////
    
    // This is the root tag for our XML tree.
    private static final String XML_TREE_NAME = "Phoenix";
    

    // All specific types derived from this class implement these methods.
    ////////////////////////////////////////////////////////////////////
    
    // derived class overrides this method to provide the top
    // level node name in the tree.
    ///////////////////////////////////////////////////
    protected abstract String getTopNodeName();
    
    // Derived class overides this method and return a list
    // of XMLObjects that make up the tree.  ie for study data:
    //   - StudyXML
    //   - LayoutXML
    ///////////////////////////////////////////////////
    protected abstract XMLObject[] getXMLObjects();
    
    /**
     * Writes the open tag, the value and the close tag, each on its own line. The value therefore
     * sits between line breaks, and the reader trims text nodes to remove them.
     */
    public static void writeString (PrintStream theStream, String tag, String value) {
        theStream.println(startTag(tag));
        theStream.println(value);
        theStream.println(endTag(tag));
    }
    
    /**
     * Uses the same framing as the loop in createXML, for objects nested inside another object's
     * content.
     */
    public static void writeXMLObject (PrintStream theStream, XMLObject xmlObject) {
        theStream.println(startTag(xmlObject.getXMLNodeName()));
        xmlObject.writeXML(theStream);
        theStream.println(endTag(xmlObject.getXMLNodeName()));
    }
    
    /**
     * The overloads convert through String.valueOf, e.g. 3 gives "3", true gives "true" and 1.5f
     * gives "1.5".
     */
    public static void writeString (PrintStream theStream, String tag, int value) {
        writeString(theStream, tag, String.valueOf(value));
    }
    
    public static void writeString (PrintStream theStream, String tag, boolean value) {
        writeString(theStream, tag, String.valueOf(value));
    }
    
    
    public static void writeString (PrintStream theStream, String tag, float value) {
        writeString(theStream, tag, String.valueOf(value));
    }
    
    /**
     * The tag is used as given, with no attributes; startTag("rows") gives "<rows>".
     */
    public static String startTag(String tag) {
        return "<" + tag + ">";
    }
    
    
    public static String endTag(String tag) {
        return "</" + tag + ">";
    }
    

    // Default methods that use abstact methods (above) to generate XML
    // file through the use of the XMLObject classes
    /////////////////////////////////////////////////////////////////////
    
    
    public void createXML (String filename) {
        
        // Any failure, including a bad path, is printed and swallowed, so the caller gets no
        // signal.
        try {
            // FileOutputStream truncates an existing file of the same name.
            PrintStream theStream =
                new PrintStream (new FileOutputStream (filename));
            
            // Tags open and close in strict nesting (Phoenix, then the top node, then each
            // object), which is the shape ParseXML expects.
            theStream.println (startTag (XML_TREE_NAME));

            //
            // Now add our top level information
            //
            theStream.println (startTag (getTopNodeName()));
            
            // Now let each of our XMLObjects have a crack at generating
            // its information.
            ///////////////////////////////////////////////////////////
            XMLObject xmlObjects[] = getXMLObjects();
            // Each object writes only its inner content; this loop wraps it in that object's own
            // node name.
            for (int i = 0; i < xmlObjects.length; i++) {
                theStream.println (startTag (xmlObjects[i].getXMLNodeName()));
                xmlObjects[i].writeXML (theStream);
                theStream.println (endTag (xmlObjects[i].getXMLNodeName()));
            }
            
            theStream.println (endTag (getTopNodeName()));
            
            theStream.println (endTag (XML_TREE_NAME));
            theStream.close ();
        }
        catch (Exception e) {
            e.printStackTrace ();
        }
    }
    
}
