package com.torvodor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.util.XMLChar;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers for building, searching and serializing DOM trees and for escaping text. Each
 * parsing helper turns off external general and parameter entities on the factory it creates.
 */
public class XMLUtils {
	/**
	 * Regex class matching any char outside the XML 1.0 Char set: tab, CR, LF, U+0020 to U+D7FF,
	 * U+E000 to U+FFFD, and surrogate pairs for U+10000 to U+10FFFF. A lone surrogate matches.
	 */
	public final static String invalidXml10Pattern = "[^"+ "\t\r\n" + "\u0020-\uD7FF" + "\uE000-\uFFFD" +"\ud800\udc00-\udbff\udfff"+ "]";

/**
 * Returns the first child's node value of every elementTag element in document order. If the root
 * is not rootTag, the result is an empty array. Any failure, including an element with no
 * children, surfaces as a RuntimeException carrying only the cause's text.
 */
public static String[] parseArray(String xml, String rootTag, String elementTag) {
  try {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // do not resolve external entities
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document document = builder.parse(new InputSource(new StringReader(xml)));
    Element rootElement = document.getDocumentElement();
    if (!rootElement.getNodeName().equals(rootTag)) {
      return new String[0];
    }

    // getElementsByTagName searches all descendants, not just the root's direct children.
    NodeList children = document.getElementsByTagName(elementTag);
    String[] results = new String[children.getLength()];

    for (int i = 0; i < results.length; i++) {
      Node child = children.item(i);
      // Only the first child is read, so <v>a<b/>c</v> gives "a". An element as first child gives
      // null, since elements have no node value.
      results[i] = child.getFirstChild().getNodeValue();
    }
    return results;
  }
  catch (Exception e) {
    throw new RuntimeException(e.toString());
  }
}

  
  /**
 * Parses the given Input Stream into an XML document.
 * 
 * @param inputStream InputStream
 * @return XML Document
 */
public static Document getDocument(InputStream inputStream) {
    // Namespace awareness stays at the factory default here. Parse and I/O errors are wrapped in
    // an unchecked exception with the cause kept.
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(inputStream);
      return document;
    }
    catch (Exception e) {
      throw new RuntimeException("Failed to create document from xml", e);
    }
  }
	
/**
	 * Create an XML document instance from the passed in xml string.
	 * 
	 * @param   xml
	 * @return  Document
	 */
	public static Document getDocument(String xml) 
	{
		try 
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setIgnoringElementContentWhitespace(true);
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			DocumentBuilder builder = factory.newDocumentBuilder();

			Document document = builder.parse(new InputSource(new StringReader(xml)));
			return document;
		}
		catch (Exception e) 
		{
			throw new RuntimeException("Failed to create document from xml", e);
		}
	}
	
	/**
	 * Unlike getDocument, parser and I/O errors propagate unwrapped. Features are set before
	 * newDocumentBuilder because a builder takes its configuration from the factory when it is
	 * created.
	 */
	public static Document fromInputSource(InputSource inputSource, boolean validating, boolean namespaceAware, ErrorHandler errorHandler, boolean coalescing) throws ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory dbFact = DocumentBuilderFactory.newInstance();
		dbFact.setNamespaceAware(namespaceAware);
		dbFact.setValidating(validating);
		dbFact.setCoalescing(coalescing);
		// do not resolve external entities
		dbFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbFact.newDocumentBuilder();
		// Set any error handler
		if (errorHandler != null) {
			db.setErrorHandler(errorHandler);
		}
		Document doc = db.parse(inputSource);
		return doc;		
	}

	/**
	 * Returns an empty document with no root element; callers append the root themselves.
	 */
	public static Document newDocument() throws ParserConfigurationException
	{
    // Create a non-validating document and return it
    
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(false);
    factory.setValidating(false);
    DocumentBuilder builder =  factory.newDocumentBuilder();
    return builder.newDocument();
	}

	/**
	 * Creates a new XML node with name "childName" and sets the given text.  The new node is
	 * appended to the given node
	 * 
	 * @param node The new node is added as a child to this
	 * @param childName The node name of the child 
	 * @param text The value of the new child
	 */
	public static Element createChildElementWithText(Element node, String childName, String text) 
	{
		// The element is created through node's owner document because a node from another
		// document cannot be appended. So node must already belong to a document. The new element
		// goes after any existing children.
		Element element = node.getOwnerDocument().createElement(childName);
		node.appendChild(element);
		setTextForNode(element, text);
		return element;
	}

	/**
	 * Sets the given text on every text or CDATA child of the given node.  If no such
	 * child exists, this method adds a new text node to this element, and sets the given text.
	 * 
	 * @param node The text value will be set for this node
	 * @param newText The text value for the node
	 */
	public static void setTextForNode(Node node, String newText) 
	{
		// Every text and CDATA child receives the full text. So <e>a<![CDATA[b]]></e> set to "x"
		// reads back as "xx" through getTextContent, while getTextForNode returns "x".
		NodeList children = node.getChildNodes();
		boolean success = false;
		if (children != null) {
			for (int i = 0; i < children.getLength(); i++) {
				Node n = children.item(i);
        
        if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
          n.setNodeValue(newText);
          success = true;
        }
			}
		}

		// Only a node with no text or CDATA child gets a new text node, appended after its other
		// children.
		if (!success) {   // not found, create the text node
			Text newNode = node.getOwnerDocument().createTextNode(newText);
			node.appendChild(newNode);
		}
	}

	/**
	 * Gets the first child of the given parent node, with the given name.
	 * @param parent Element
	 * @param childName String
	 * @param deepSearch also search below child elements
	 * @return Element
	 */
	public static Element getFirstChildElementNamed(Element parent, String childName, boolean deepSearch) 
	{
		// Depth-first search in document order. Each child is tested by name first, and only a
		// non-matching element is descended into. The first match met on that walk is returned, or
		// null. Names are compared with getNodeName, which includes any prefix.
		if (parent == null) throw new NullPointerException("Parent element cannot be null");
    NodeList children = parent.getChildNodes();
    Element child = null;    
    // The child==null condition ends the loop as soon as a match is found at this level or below.
    for (int i=0; i<children.getLength() && child==null; i++) 
    {
      if (children.item(i).getNodeName().equals(childName)) 
      {
    	child = (Element)children.item(i);
      }
      else if (deepSearch && children.item(i).getNodeType() == Node.ELEMENT_NODE )
      {
    	  child = getFirstChildElementNamed((Element)children.item(i), childName, deepSearch);
      }
    }
    return child;
  }
	
	/**
	 * Returns all matches in document order and never null. A matching node is not searched
	 * further, so a deep search for "b" from <a><b><b/></b></a> yields only the outer b.
	 */
	public static Element[] getAllChildElementNamed(Element parent, String childName, boolean deepSearch) 
	{
		if (parent == null) throw new NullPointerException("Parent element cannot be null");
	    NodeList children = parent.getChildNodes();
	    ArrayList child = new ArrayList();    
	    for (int i=0; i<children.getLength(); i++) 
	    {
	      if (children.item(i).getNodeName().equals(childName)) 
	      {
	    	  child.add(children.item(i));
	      }
	      else if (deepSearch && children.item(i).getNodeType() == Node.ELEMENT_NODE )
	      {
	    	  Element[] childs = getAllChildElementNamed((Element)children.item(i), childName, deepSearch);
	    	  for (int j=0;j < childs.length;j++)
	    	  {
	    		  child.add(childs[j]);  
	    	  }	    	  
	      }
	    }
	    return (Element[])child.toArray(new Element[0]);
	  }
	/**
	 * Returns the text inside the (only and first) child text node in the given node.
	 * @param node The text value is returned from within this node
	 * @return The text node's text, or an empty string if no text node is found.
	 */
	public static String getTextForNode(Node node) {
		// Only the first text or CDATA child counts, so <e>\n<![CDATA[x]]></e> returns "\n", not
		// "x".
		String returnString = "";
		NodeList children = node.getChildNodes();
		if (children != null) {

			for (int i = 0; i < children.getLength(); i++) {
				Node n = children.item(i);
				if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
					returnString = n.getNodeValue();
					break;
				}
			}
		}
		return returnString;
	}
	/**
	 * Extract the CDATA from the given element node and return 
	 * it as a string.
	 * 
	 * @param 	element
	 * @return CDATA element text, or null if there is none
	 */
	public static String getCDATA(Element element) {
		// Joins every CDATA child in order and ignores plain text. Returns null rather than ""
		// when there is no CDATA or all sections are empty.
		StringBuffer buffer = new StringBuffer();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
				CDATASection section = (CDATASection) child;
				buffer.append(section.getNodeValue());
			}
		}
		String returnValue = null;
		if (buffer.length() > 0) {
			returnValue = buffer.toString();
		}
		return returnValue;
	}

	/**
	 * Serializes with indentation. Doctype ids are written only when requested and the document
	 * has a doctype. Each id is set on its own, so either may be absent from the output.
	 */
	public static String toString(Document doc, boolean outputDocType) 
	throws TransformerConfigurationException, TransformerFactoryConfigurationError, TransformerException 
	{
		StringWriter writer = new StringWriter();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");

		// Optionally output the document type
		if (outputDocType) {    
			DocumentType type = doc.getDoctype();
			if (type != null) {
				String publicId = type.getPublicId();
				if (publicId != null) {
					transformer.setOutputProperty("doctype-public", publicId);
				}
				String systemId = type.getSystemId();
				if (systemId != null) {
					transformer.setOutputProperty("doctype-system", systemId);
				}
			}
		}

    // Write the XML document to a String
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
	
	public static void toFile(String fileName, Document XMLdoc, Document XSLdoc, boolean outputDocType) 
	throws TransformerFactoryConfigurationError, TransformerException 
	{
		// Applies the stylesheet and writes the result to the named file, which StreamResult
		// creates or overwrites. Doctype properties set here override any the stylesheet declares
		// in xsl:output.
		Transformer transformer = TransformerFactory.newInstance().newTransformer(new DOMSource(XSLdoc));

		// Optionally output the document type
		if (outputDocType) {    
			DocumentType type = XMLdoc.getDoctype();
			if (type != null) {
				String publicId = type.getPublicId();
				if (publicId != null) {
					transformer.setOutputProperty("doctype-public", publicId);
				}
				String systemId = type.getSystemId();
				if (systemId != null) {
					transformer.setOutputProperty("doctype-system", systemId);
				}
			}
		}

    // Write the transformed XML document to the file
		transformer.transform(new DOMSource(XMLdoc), new StreamResult(new File(fileName)));
				
	}

  /**
   * This method escapes the XML special characters &amp;, &lt;, &gt;, ' and " as
   * numeric character references
   * @param pToEscape String to convert
   * @return String
   */
  public static final String escapeXMLChars(String pToEscape)
  {
    // Null and empty input both give "". The five chars &, <, >, ' and " become numeric
    // references, e.g. "a<b" becomes "a&#60;b".
    if (pToEscape == null || pToEscape.length() == 0)
      return "";

    char[] chars = pToEscape.toCharArray();
    // The buffer starts at n + n/2 + 100 chars, e.g. 115 for a 10-char input. Before each char it
    // grows unless more than 5 slots remain, enough for the longest replacement, "&#38;".
    char[] destChars = new char[chars.length + ((chars.length/2)+100)];
    int curDestIndx = 0;

    for (int i = 0; i < chars.length; i++, curDestIndx++)
    {
      if (((curDestIndx+5) >= destChars.length))
      {
        // grow the output buffer
        char[] newDestChars = new char[destChars.length + (destChars.length/2)+100];
        System.arraycopy(destChars, 0, newDestChars, 0, curDestIndx);
        destChars = newDestChars;
      }

      char c = chars[i];
      switch (c)
      {
        // Each replacement leaves curDestIndx on its ';', and the loop's increment moves past it,
        // just as for a plain char.
        case 38: //(xml spec def for &)
          destChars[curDestIndx++] = '&';
          destChars[curDestIndx++] = '#';
          destChars[curDestIndx++] = '3';
          destChars[curDestIndx++] = '8';
          destChars[curDestIndx] = ';';
          break;
        case 60: //(xml spec def for <)
          destChars[curDestIndx++] = '&';
          destChars[curDestIndx++] = '#';
          destChars[curDestIndx++] = '6';
          destChars[curDestIndx++] = '0';
          destChars[curDestIndx] = ';';
          break;
        case 62: //(xml spec def for >)
          destChars[curDestIndx++] = '&';
          destChars[curDestIndx++] = '#';
          destChars[curDestIndx++] = '6';
          destChars[curDestIndx++] = '2';
          destChars[curDestIndx] = ';';
          break;
        case 39: //(xml spec def for ')
          destChars[curDestIndx++] = '&';
          destChars[curDestIndx++] = '#';
          destChars[curDestIndx++] = '3';
          destChars[curDestIndx++] = '9';
          destChars[curDestIndx] = ';';
          break;
        case 34: //(xml spec def for ")
          destChars[curDestIndx++] = '&';
          destChars[curDestIndx++] = '#';
          destChars[curDestIndx++] = '3';
          destChars[curDestIndx++] = '4';
          destChars[curDestIndx] = ';';
          break;
        default:
          destChars[curDestIndx] = c;
          break;
      }
    }

    // build the String from the used part of the buffer
    return new String(destChars, 0, curDestIndx);
  }
  
  /**
   * This method replaces invalid chars in a string with #x followed by their hex code
   * @param pToEscape String to convert
   * @return String
   */
  public static final String validateXMLChars(String pToEscape)
  {
    // Each UTF-16 unit that XMLChar rejects becomes "#x" plus lowercase hex, with no padding and
    // no ';'. For example, U+000B becomes "#xb". Null and empty input give "".
    if (pToEscape == null || pToEscape.length() == 0)
      return "";

    char[] chars = pToEscape.toCharArray();
    char[] destChars = new char[chars.length + ((chars.length/2)+100)];
    int curDestIndx = 0;

    for (int i = 0; i < chars.length; i++)
    {
      // A replacement takes at most 6 chars, "#x" plus four hex digits, so the buffer grows unless
      // more than 6 slots remain.
      if (((curDestIndx+6) >= destChars.length))
      {
        // grow the output buffer
        char[] newDestChars = new char[destChars.length + (destChars.length/2)+100];
        System.arraycopy(destChars, 0, newDestChars, 0, curDestIndx);
        destChars = newDestChars;
      }

      char c = chars[i];
      if (XMLChar.isValid(c)) {
    	  // Unlike escapeXMLChars, the index advances only inside the writes, not in the loop
    	  // header.
    	  destChars[curDestIndx++] = c;
      } else {
    	  String strHex = Integer.toHexString((int) c);
    	  destChars[curDestIndx++] = '#';
    	  destChars[curDestIndx++] = 'x';
    	  for (int j = 0; j < strHex.length(); j++) {
    		  destChars[curDestIndx++] = strHex.charAt(j);
    	  }
      }          
    }

    // build the String from the used part of the buffer
    return new String(destChars, 0, curDestIndx);
  }

	
	public static final String escapeXMLFormfeed(String pStringToEscape)
	{
  	// Each form feed is replaced by a fixed marker sentence, and all other chars pass through.
  	// Null and "" give "".
  	if ((pStringToEscape == null)||(pStringToEscape.equals("")))      
      return "";

    
    char[] chars = pStringToEscape.toCharArray();
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();    
    // Chars are encoded and then decoded with the platform default charset, so only characters
    // that charset can represent come back unchanged.
    OutputStreamWriter osw = new OutputStreamWriter(baos);    

    for (int i = 0; i < chars.length; i++)
    {
      char c = chars[i];
      switch (c)
      {
        case '\f': 
        	try
        	{
        		osw.write("[Form feed character removed from the report at this place]");
        	}
        	catch (IOException e)
        	{
        		throw new RuntimeException("Insufficient memory for the ByteArrayOutputStream operation");
        	}
        	break;
        default:
        	try
        	{
        		osw.write(chars[i]);
        	}
        	catch (IOException e)
        	{
        		throw new RuntimeException("Insufficient memory for the ByteArrayOutputStream operation");
        	}
        	break;
      }
    }

    try
    {
    	// The writer buffers encoded bytes; without this flush, baos.toString() would miss the
    	// tail of the text.
    	osw.flush();
    	baos.flush();
    }
    catch (IOException e)
    {
    	throw new RuntimeException("Insufficient memory for the ByteArrayOutputStream operation");
    }

    return baos.toString();
	}

	public static final String escapeXMLCharsX(String pToEscape) {
		
		//Utility function to escape XML entities that would otherwise 
		//result in invalid XML document tokens.
                
    if (pToEscape == null)
      return "";    

    // Null gives "". Input with none of the five special chars is returned as the same instance.
    // Otherwise the output matches escapeXMLChars, e.g. "a&b" becomes "a&#38;b".
    int nAmpFound = pToEscape.indexOf('&');
    int nGtFound = pToEscape.indexOf('>');
    int nLtFound = pToEscape.indexOf('<');
    int nQuotFound = pToEscape.indexOf('"');
    int nAposFound = pToEscape.indexOf('\'');
    
    if (nAmpFound == -1 && nGtFound == -1 &&
    		nLtFound == -1 && nQuotFound == -1 && nAposFound == -1) {
    	return pToEscape;
    }

    StringBuffer buff = new StringBuffer(pToEscape);
    int i = 0;

    while (i < buff.length()) {
    	
    	char c = buff.charAt(i);

    	if (c == '&') {   		
    		// The '&' already in place starts the reference, so only "#38;" is inserted after it.
    		// i then skips the inserted text so it is not escaped again.
    		buff.insert(++i, "#38;");
    		i += 4;
    	}else if (c == '<') {
    		// Other special chars are overwritten with '&', and the rest of the reference is
    		// inserted after it.
    		buff.setCharAt(i,'&');
			buff.insert(++i, "#60;");
			i += 4;
    	}else if (c == '>') {
    		buff.setCharAt(i,'&');
			buff.insert(++i, "#62;");
			i += 4;
		}else if (c == '\'') {
			buff.setCharAt(i,'&');
			buff.insert(++i, "#39;");
			i += 4;
		}else if (c == '"'){
			buff.setCharAt(i,'&');
			buff.insert(++i, "#34;");
			i += 4;
		}else{
    		i++;
    	}    	
    }
    return buff.toString();
    
  }

	public static String mergeXML (String theXML, String theNodeXML) throws Exception
	{
	    // get first tag
	    int aFirstTagBeg = theNodeXML.indexOf("<");
	    // Replaces the span of theXML from the first occurrence of the node's first tag to the
	    // next occurrence of its last tag. For example, "<r><ss>a</ss></r>" merged with
	    // "<ss>b</ss>" gives "<r><ss>b</ss></r>". Tags with attributes are rejected because
	    // validateTag allows no spaces.
	    int aFirstTagEnd = theNodeXML.indexOf(">");

	    // get last tag
	    int aLastTagBeg = theNodeXML.lastIndexOf("<");
	    int aLastTagEnd = theNodeXML.lastIndexOf(">");

	    // check that input node XML is valid
	    if (aFirstTagBeg != -1 && aLastTagBeg != -1 && aFirstTagEnd != -1 && aLastTagEnd != -1 && aFirstTagBeg < aFirstTagEnd && aLastTagBeg < aLastTagEnd)
	    {
	        // build first and last tags
	        String aFirstTag = theNodeXML.substring(aFirstTagBeg, aFirstTagEnd + 1);
	        String aLastTag = theNodeXML.substring(aLastTagBeg, aLastTagEnd + 1);

	        // check that these tags were valid
	        if (validateTag(aFirstTag) && validateTag(aLastTag))
	        {
	            // find existing node in current xml, search from beg to end
	        	// NOTE:
	        	// we need search from beg to end because we 
	        	// can have same /last nodes for different first nodes, i.e.:
	        	// <root><ss><tt>a</tt></ss><ss><tt>b</tt></ss></root>,
	        	int aNodeStart = theXML.indexOf(aFirstTag);
	            // indexOf treats a negative start as 0, so a missing first tag is caught by the
	            // check below rather than here.
	            int aNodeEnd = theXML.indexOf(aLastTag, aNodeStart);

	            // check that first and last node tags were found within current xml
	            if (aNodeStart != -1 && aNodeEnd != -1)
	            {
	                // include last tag in replace
	                aNodeEnd += aLastTag.length();
	                // put new node in
	                String aNewXML = theXML.substring(0, aNodeStart) + theNodeXML + theXML.substring(aNodeEnd);
	                return aNewXML;
	            }
	            else
	            {
	                // node not found in XML
	                throw new Exception("Node not found in XML");
	            }
	        }
	        else
	        {
	            // node XML tags invalid
	            throw new Exception("Node XML tag does not exist or contains invalid characters");
	        }
	    }
	    else
	    {
	        // node XML is invalid
	    	throw new Exception("Node XML is invalid");
	    }
		
		
	}
	
	/* Check if the tag look valid (cannot contain spaces, and only 1 beg and 1 end tag)
	 */
	private static boolean validateTag(String theTag)
	{
	    // check that there are no spaces
	    if (theTag != null && theTag.length() != 0 && theTag.indexOf(' ') < 0 && theTag.indexOf('\t') < 0)
	    {
	        // check that tag begins with < and ends with >
	        if (theTag.startsWith("<") && theTag.endsWith(">"))
	        {
	            // check that there is only one start/end tag
	            if (theTag.indexOf('<', 1) < 0 && theTag.lastIndexOf('>', (theTag.length() - 2)) < 0)
	            {
	                // Accepts "<a>" or "</a>". Rejects "<a b>" for its space and "<a><b>" for its
	                // second '<'.
	                return true;
	            }
	        }
	    }
	    return false;
	}
	
	/**
	 * Returns the text inside the node
	 * 
	 * @param node
	 * @return the trimmed text of the direct text children, or null if the node is not an element
	 */
	public static String getTagText(Node node)
	{
		// Null and non-element nodes give null; an element without text children gives "".
		if (node == null)
		{
			return null;
		}
		if (node.getNodeType() != Node.ELEMENT_NODE)
		{
			return null;
		}

		String returnValue = "";

		NodeList nodeList = node.getChildNodes();

		for(int counter=0; counter<nodeList.getLength(); counter++)
		{
			Node scratchNode = nodeList.item(counter);
			if (scratchNode.getNodeType() == Node.TEXT_NODE)
			{
				// Each direct text child is trimmed before joining, and CDATA is skipped, so <t> a
				// <b/> c </t> gives "ac".
				returnValue += scratchNode.getNodeValue().trim();
			}
		}

		return returnValue;
	}


	public static void main(String []ar)
	{
	}
}
