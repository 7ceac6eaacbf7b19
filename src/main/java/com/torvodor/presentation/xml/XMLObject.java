/*
 * Lets an object write itself to an XMLPrintStream and reload itself from a DOM Node.
 */
package com.torvodor.presentation.xml;

import org.w3c.dom.Node;

public interface XMLObject
{
  public void writeXML(XMLPrintStream theOutputStream);
  public void readXML(Node theXMLNode);
  public String getNodeName();
}
