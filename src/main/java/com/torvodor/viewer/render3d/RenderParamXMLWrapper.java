package com.torvodor.viewer.render3d;

import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shrinks RenderParams XML by swapping element names for the short keys in itsRenderParamsHashMap,
 * and expands them back. A name with no entry passes through unchanged in both directions.
 */
public class RenderParamXMLWrapper {
  
  private String itsCompressedRenderControlString;


  private boolean itsNeedsRenderRanges;
  /**
   * Store the tags which needs to removed from the render control string.
   */
  private List<String> itsRenderParamsFilter = new ArrayList<String>();

  /** Store the map of compress keyword as key and actual as the value. */
  private final static HashMap<String, String> itsRenderParamsHashMap = new HashMap<String, String>();

  private static RenderParamXMLWrapper itsInstance;

  /**
   * Set by the static renameNode during a walk and cleared at the end of each successful
   * compressAndUncompress. On expand they tell whether the input already held these sections.
   */
  private static boolean hasControlParams;

  private static boolean hasRenderRanges;

  static {
    // Keys are the short forms and values the element names. Each value must appear only once,
    // because compressing searches the values and takes the first match. RenderParams maps to
    // itself, so that element keeps its name.
    itsRenderParamsHashMap.put("SE", "Settings");
    itsRenderParamsHashMap.put("VR", "Version");
    itsRenderParamsHashMap.put("RenderParams", "RenderParams");
    itsRenderParamsHashMap.put("M", "Mask");
    itsRenderParamsHashMap.put("F", "Flags");
    itsRenderParamsHashMap.put("FM", "FlagsMask");
    itsRenderParamsHashMap.put("RT", "RenderType");
    itsRenderParamsHashMap.put("T", "Transform");
    itsRenderParamsHashMap.put("Z", "Zoom");
    itsRenderParamsHashMap.put("CM", "ColorModel");
    itsRenderParamsHashMap.put("Q", "Quality");
    itsRenderParamsHashMap.put("LM", "LightModel");
    itsRenderParamsHashMap.put("RMI", "RenderRangeMin");
    itsRenderParamsHashMap.put("RMX", "RenderRangeMax");
    itsRenderParamsHashMap.put("RRS", "RenderRanges");
    itsRenderParamsHashMap.put("RR", "RenderRange");
    itsRenderParamsHashMap.put("TY", "Type");
    itsRenderParamsHashMap.put("S", "Status");
    itsRenderParamsHashMap.put("IP", "iPnt");
    itsRenderParamsHashMap.put("CP", "ColoredPoint");
    itsRenderParamsHashMap.put("C", "Color");
    itsRenderParamsHashMap.put("A", "Alpha");
    itsRenderParamsHashMap.put("R", "Red");
    itsRenderParamsHashMap.put("G", "Green");
    itsRenderParamsHashMap.put("B", "Blue");
    itsRenderParamsHashMap.put("C2", "Color2");
    itsRenderParamsHashMap.put("A2", "Alpha2");
    itsRenderParamsHashMap.put("R2", "Red2");
    itsRenderParamsHashMap.put("G2", "Green2");
    itsRenderParamsHashMap.put("B2", "Blue2");
    itsRenderParamsHashMap.put("L", "Lighting");
    itsRenderParamsHashMap.put("L2", "Lighting2");
    itsRenderParamsHashMap.put("VA", "ViewAngle");
    itsRenderParamsHashMap.put("ST", "SlabThickness");
    itsRenderParamsHashMap.put("CT", "CutTransparency");
    itsRenderParamsHashMap.put("BC", "BackColor");
    itsRenderParamsHashMap.put("RIS", "RenderImageSize");
    itsRenderParamsHashMap.put("DF", "DesiredFPS");
    itsRenderParamsHashMap.put("CB", "CropBox");
    itsRenderParamsHashMap.put("BT", "Brightness");
    itsRenderParamsHashMap.put("SN", "Shininess");
    itsRenderParamsHashMap.put("RF", "Reflection");
    itsRenderParamsHashMap.put("RP", "RaycastingPrecision");
    itsRenderParamsHashMap.put("RS", "RenderSamples");
    itsRenderParamsHashMap.put("CPM", "CutPlanesMode");
    itsRenderParamsHashMap.put("CS", "CutPlanes");
    itsRenderParamsHashMap.put("CE", "CutPlane");
    itsRenderParamsHashMap.put("P", "Plane");
    itsRenderParamsHashMap.put("NT", "NumRenderingThreads");
    itsRenderParamsHashMap.put("SM", "StereoMode");
    itsRenderParamsHashMap.put("SP", "StereoSeparation");
    itsRenderParamsHashMap.put("LP", "LightParamsAttach");
    itsRenderParamsHashMap.put("LX", "LightParamsDirX");
    itsRenderParamsHashMap.put("LY", "LightParamsDirY");
    itsRenderParamsHashMap.put("LZ", "LightParamsDirZ");
  }

  /** Store the log4j variable. */
  private static Logger itsLogger = Logger.getLogger(RenderParamXMLWrapper.class);

  /**
   * Returns the shared instance.
   */
  public static synchronized RenderParamXMLWrapper getInstance() {

    // Created lazily on the first call. The constructor is public, so other instances with their
    // own settings can still exist.
    if (itsInstance == null) {
      itsInstance = new RenderParamXMLWrapper();
    }
    return itsInstance;
  }

  /**
   * Constructor.
   */
  public RenderParamXMLWrapper() {
    // ControlParams elements are always removed while walking, in either direction.
    itsRenderParamsFilter.add("ControlParams");
  }

  /**
   * Get the Compress Render Control String
   *
   * @return Compress Render Control String
   */
  public String getCompressedRenderControlString() {

    return itsCompressedRenderControlString;
  }

  /**
   * Get the Compressed Keyword from Uncompressed Keyword
   *
   * @param theUnCompressedValue The Uncompressed Keyword
   *
   * @return Compressed Keyword
   */
  private String getCompressedKeyWord(String theUnCompressedValue) {

    // Case-insensitive linear search over the values; for example "Transform" gives "T". Unknown
    // names such as "ControlSize" are returned as given.
    Iterator<Map.Entry<String, String>> aRenderParamHashMapIterator = itsRenderParamsHashMap.entrySet().iterator();

    while (aRenderParamHashMapIterator.hasNext()) {

      Map.Entry<String, String> anEntry = aRenderParamHashMapIterator.next();
      if (anEntry.getValue().equalsIgnoreCase(theUnCompressedValue)) {
        return anEntry.getKey();
      }
    }

    return theUnCompressedValue;
  }

  /**
   * Get the Uncompressed Value from Compressed Keyword
   *
   * @param theKey The Compressed Keyword
   *
   * @return Uncompressed Keyword
   */
  private String getUnCompressedValue(String theKey) {

    // Exact, case-sensitive lookup. A name that is not a key, including one already expanded,
    // comes back unchanged.
    String anUncompressedValue = itsRenderParamsHashMap.get(theKey);

    if (anUncompressedValue != null) {
      return anUncompressedValue;
    }

    return theKey;

  }

  /**
   * API Used to compress the RenderParams XML String
   *
   * @param theRenderParms RENDER_PARAM Object whose String to be Compressed
   *
   * @return The Compressed RenderParams String
   */
  public String compressRenderControlString(RENDER_PARAMS theRenderParms, boolean theNeedsRenderRanges) {

    // Kept on the instance so canRemoveRenderParam can see it during the walk. It stays in force
    // for later calls on the same instance.
    itsNeedsRenderRanges = theNeedsRenderRanges;
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    theRenderParms.saveToXML(byteArrayOutputStream);
    // Decoded with the platform default charset, the same one getBytes uses when the string is
    // parsed again.
    String aRenderParamString = new String(byteArrayOutputStream.toByteArray());

    return compressAndUncompress(aRenderParamString, true);
  }

  /**
   * API which parses the RenderParams XML String and converts it into the respective
   * RENDER_PARAM object.
   *
   * @param theRenderControlString The RenderParams XML String
   *
   * @return The RENDER_PARAMS object
   */
  public RENDER_PARAMS deCompressRenderParams(String theRenderControlString) {

    String aDeCompressRenderControlString = compressAndUncompress(theRenderControlString, false);
    RENDER_PARAMS aRender_params = new RENDER_PARAMS();

    aRender_params.loadFromXML(new ByteArrayInputStream(aDeCompressRenderControlString.getBytes()));

    return aRender_params;
  }

  /**
   * API used to compress or uncompress the RenderParams XML String
   *
   * @param theRenderControlString String to compress or uncompress
   * @param isCompress if set to true, compress the RenderParams XML String otherwise
   *            uncompress.
   *
   * @return The compressed or uncompressed RenderParams XML STring
   */
  private String compressAndUncompress(String theRenderControlString, boolean isCompress)
      throws FactoryConfigurationError, TransformerFactoryConfigurationError {

    // If parsing or transforming fails, the exception is logged and the input is returned
    // unchanged.
    String aResult = theRenderControlString;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Reject DOCTYPE declarations so no external entities are resolved.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      InputStream aInputStream = new ByteArrayInputStream(theRenderControlString.getBytes());
      Document document = builder.parse(aInputStream);

      renameNode(document, isCompress);
      Transformer transformer = TransformerFactory.newInstance().newTransformer();

      transformer.setOutputProperty(OutputKeys.INDENT, "no");

      StreamResult result = new StreamResult(new StringWriter());
      DOMSource source = new DOMSource(document);

      transformer.transform(source, result);

      String xmlString = result.getWriter().toString();
      // Drops the XML declaration, but only in exactly this spelling, so the result starts at the
      // root element.
      xmlString = xmlString.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
      xmlString = xmlString.replace("\r", "");
      // Carriage returns are dropped and newlines become spaces, so the result is one line;
      // "<T>\r\n<m11>" becomes "<T> <m11>".
      xmlString = xmlString.replace("\n", " ");
      aResult = xmlString;
      // Only on expand: sections missing from the input are filled in with defaults. These use the
      // long names, because renaming is already done.
      if (!isCompress) {
        if (!hasRenderRanges) {
          aResult += getDefaultRenderRanges();
        }
        if (!hasControlParams) {
          aResult += getDefaultControlParam();
        }
        if (!hasRenderRanges || !hasControlParams) {
          // Defaults were appended after the closing Settings tag, so that tag is cut out and put
          // back at the very end. For example,
          // "<Settings>…</Settings><RenderRanges>…</RenderRanges>" becomes
          // "<Settings>…<RenderRanges>…</RenderRanges></Settings>". Every "</Settings>" in the
          // string is removed, so this relies on Settings being the outermost element.
          aResult = aResult.replace("</Settings>", "");

          //Add the </Settings> at the last position.
          aResult += "</Settings>";
        }
      }

      // Reset the RenderRanges and ControlParams Flags.
      hasRenderRanges = false;
      hasControlParams = false;
    } catch (Exception anException) {
      itsLogger.error("Caught Exception while parsing the XML: ", anException);
    }

    return aResult;
  }

  /**
   * To Recurse the XML String and rename each node based on boolean flag passed.
   *
   * @param theParentNode The node to recurse
   * @param isCompress boolean flag, if set to true rename the nodes for Compressed string
   */
  public void renameNode(Node theParentNode, boolean isCompress) {
    // Depth-first walk: each element child is filtered, renamed in place, and then its new copy is
    // walked.
    Node aRenamedNode;
    NodeList children = theParentNode.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        String aQualifiedName;
        if (isCompress)
          aQualifiedName = getCompressedKeyWord(child.getNodeName());
        else
          aQualifiedName = getUnCompressedValue(child.getNodeName());

        // The child is filtered before it is renamed and walked. A removed element is still
        // rebuilt, but the rebuilt copy stays outside the document; a removed ControlParams does
        // not set its has-flag.
        filterNode(child, theParentNode);
        aRenamedNode = renameNode(child, aQualifiedName);
        renameNode(aRenamedNode, isCompress);
      }
    }
  }

  /**
   * Filter the Node that should not be include in the RenderParams
   *
   * @param theNode The Node to filter
   * @param theParentNode The Parent Node
   */
  private void filterNode(Node theNode, Node theParentNode) {
    if (canRemoveRenderParam(theNode)) {
      theParentNode.removeChild(theNode);
    }
  }

  /**
   * API to check if the RenderParam can be removed before converting into String.
   *
   * @param theNode The Node which needs to be filtered.
   *
   * @return true if the node as to filter otherwise false.
   */
  private boolean canRemoveRenderParam(Node theNode) {
    boolean aCanRemove;
    String aNodeName = theNode.getNodeName();
    // Names are tested before renaming, so this rule only matches when compressing. A compressed
    // input carries "RRS" and is never dropped here. ControlParams has no short key, so the filter
    // list matches it in both directions.
    if (aNodeName.equals("RenderRanges")) {
      aCanRemove = itsNeedsRenderRanges ? false : true;
    }
    else {
      aCanRemove = itsRenderParamsFilter.contains(aNodeName);
    }
    return aCanRemove;
  }

  /**
   * Rename the given node to the given Qualified Name.
   *
   * @param theNode The node which needs to be renamed
   * @param theQualifiedName The New Name for the given node.
   *
   * @return The Renamed node
   */
  public static Node renameNode(Node theNode, final String theQualifiedName) {

    if (theNode.getNodeType() == Node.ELEMENT_NODE) {
      if (theNode.getNodeName().equalsIgnoreCase("RenderRanges")
          || theNode.getNodeName().equalsIgnoreCase("RRS")) {
        // The test uses the old name, so both the long and the short form of RenderRanges count.
        // These flags are static and shared by all instances.
        hasRenderRanges = true;
      }
      else if (theNode.getNodeName().equalsIgnoreCase("ControlParams") && theNode.getParentNode() != null) {
        hasControlParams = true;
      }
      Node anOldElement = theNode;
      Node aNewElement = theNode.getOwnerDocument().createElement(theQualifiedName);

      // appendChild moves each node out of the old element, so this loop ends once the old element
      // is empty. Only child nodes move; attributes of the old element are not copied.
      while (anOldElement.hasChildNodes()) {
        aNewElement.appendChild(anOldElement.getFirstChild());
      }

      // A node already removed by filterNode has no parent, so it is rebuilt but not put back.
      if (anOldElement.getParentNode() != null)
        anOldElement.getParentNode().replaceChild(aNewElement, anOldElement);

      return aNewElement;
    }

    // Non-element nodes give null; renameNode(Node, boolean) only passes elements.
    return null;
  }

  private String getDefaultControlParam() {
    String aDefaultControlParam =
        "<ControlParams>\n<Mask>2147483647</Mask>\n<ControlSize>\n<cx>0</cx>\n<cy>0</cy>\n</ControlSize>\n<ForceRenderStage>1</ForceRenderStage>\n<HighlightCoord>\n<m11>0</m11>\n<m12>0</m12>\n<m13>0</m13>\n<m14>0</m14>\n<m21>0</m21>\n<m22>0</m22>\n<m23>0</m23>\n<m24>0</m24>\n<m31>0</m31>\n<m32>0</m32>\n<m33>0</m33>\n<m34>0</m34>\n<m41>0</m41>\n<m42>0</m42>\n<m43>0</m43>\n<m44>0</m44>\n</HighlightCoord>\n<CenterOfRotation>\n<x>0</x>\n<y>0</y>\n<z>0</z>\n</CenterOfRotation>\n<CompressionType>0</CompressionType>\n<CompressionParam>0</CompressionParam>\n</ControlParams>";
    return aDefaultControlParam;
  }

  /**
   * Eight RenderRange entries, all zero; an iPnt of 0 means no colored points.
   */
  private String getDefaultRenderRanges() {
    String aDefaultRenderRanges =
        "<RenderRanges><RenderRange><Type>0</Type><Status>0</Status><iPnt>0</iPnt></RenderRange>\n<RenderRange><Type>0</Type><Status>0</Status><iPnt>0</iPnt></RenderRange>\n<RenderRange><Type>0</Type><Status>0</Status><iPnt>0</iPnt></RenderRange>\n<RenderRange><Type>0</Type><Status>0</Status><iPnt>0</iPnt></RenderRange>\n<RenderRange><Type>0</Type><Status>0</Status><iPnt>0</iPnt></RenderRange>\n<RenderRange><Type>0</Type><Status>0</Status><iPnt>0</iPnt></RenderRange>\n<RenderRange><Type>0</Type><Status>0</Status><iPnt>0</iPnt></RenderRange>\n<RenderRange><Type>0</Type><Status>0</Status><iPnt>0</iPnt></RenderRange>\n</RenderRanges>";
    return aDefaultRenderRanges;
  }
}
