/*
 * Contract for one named XML node that writes and reads its child tags.
 */
package com.torvodor.viewer.xml;

import java.io.PrintStream;

import org.w3c.dom.Node;

public interface XMLObject
{
    public String getXMLNodeName();
    /**
     * Callers print this node's start and end tags around this output.
     */
    public void writeXML(PrintStream theStream);
    public void readXML(Node topNode);
}
