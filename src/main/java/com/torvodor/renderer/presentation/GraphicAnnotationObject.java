package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.marktation.Marktation;
import com.torvodor.util.StringUtils;
import com.torvodor.util.XMLUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Please refer Part3 - C.10.5 for all details of GraphicAnnotationObject
 */
public class GraphicAnnotationObject {
	private static Logger itsLogger = Logger.getLogger(GraphicAnnotationObject.class);
	
	// C.10.5.1 Referenced Image Sequence
	// Corresponds to 0008,1140 - list of {0008,1150 , 0008,1155} values
	private Vector<ReferencedImage> itsReferencedImageSequence = new Vector<ReferencedImage>();
	
	// C.10.5.2 Graphic layer
	// Corresponds to 0070,0002
	private String itsGraphicLayerName;
	
	// C.10.5.4 Graphic Annotation Sequence : 
	// Contains list of TextObject sequence
	private Vector<TextObject> itsTextObjects;
	
	// Contains list of GraphicObject sequence
	private Vector<GraphicObject> itsGraphicObjects;

	public static String LAYERNAMEPREFIX = "TORVODOR";
	
	// Store current marktation in XML Format
	private String itsMarktationInfo;
	
	/**
	 * Add an image to the referenced image sequence vector so long as the vector 
	 * does not already contain theImage
	 */
	public void addReferencedImage(ReferencedImage theImage){
		// Duplicates are found through ReferencedImage.equals via Vector.contains, so the sequence
		// keeps first-added order with no repeats.
		if(!itsReferencedImageSequence.contains(theImage)){
			itsReferencedImageSequence.addElement(theImage);
		}
	}
	
	/**
	 * Add an image to the referenced image sequence vector so long as the vector 
	 * does not already contain the referenced image.	 */
	public void addReferencedImage(String theSOPClassUID, String theSOPInsUID, int theFrameNumber){
		addReferencedImage(new ReferencedImage(theSOPClassUID, theSOPInsUID, theFrameNumber));
	}
	
	/**
	 * Returns the live Vector; additions made through it bypass the duplicate check.
	 */
	public Vector<ReferencedImage> getReferencedImages(){
		return itsReferencedImageSequence;
	}
		
	//C.10.5.3.1 Unformatted Text Object
	public void addTextObject(TextObject theTextObject){
		// The list is created on first add, so getTextObjects returns null until then.
		if(itsTextObjects == null)
			itsTextObjects = new Vector<TextObject>();
		
		itsTextObjects.addElement(theTextObject);
	}
	
	/**
	 * Removes the first occurrence of theTextObject, if any.
	 * Returns the text object if found else null 
	 */
	public TextObject removeTextObject(TextObject theTextObject){
		if(itsTextObjects != null){
			return itsTextObjects.remove(theTextObject) ? theTextObject : null;
		}
		
		return null;
	}
	
	//C.10.5.4 Graphic Data Type
	public GraphicObject addGraphicObject(String theMessurementUnits, float[] theGraphicData, String theType){
		// Returns null when any argument is null or the type is not one of the listed names. The
		// warning is logged only in the second case.
		if(theType != null && theMessurementUnits != null && theGraphicData != null){
			GraphicObject graphicObject = null;
			
			if(theType.equalsIgnoreCase("POINT"))
				graphicObject= new PointGraphicObject();
			else if(theType.equalsIgnoreCase("POLYLINE"))
				graphicObject= new PolylineGraphicObject();
			else if(theType.equalsIgnoreCase("ELLIPSE"))
				graphicObject= new EllipseGraphicObject();
			else if(theType.equalsIgnoreCase("CIRCLE"))
				graphicObject =  new CircleGraphicObject();
			else if(theType.equalsIgnoreCase("INTERPOLATED"))
				//TODO : Implement/Fix for interpolated type
				graphicObject =  new CircleGraphicObject(); 
			
			if(graphicObject != null){
				// Units other than PIXEL or DISPLAY leave the units unset, and
				// getGraphicAnnotationUnitsInString then reports "PIXEL".
				if(theMessurementUnits.equalsIgnoreCase("PIXEL"))
					graphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.PIXEL);
				else if(theMessurementUnits.equalsIgnoreCase("DISPLAY"))
					graphicObject.setGraphicAnnotationUnits(GraphicObject.MeasurementUnits.DISPLAY);
				graphicObject.setGraphicData(theGraphicData);
				addGraphicObject(graphicObject);
				return graphicObject;
			}
			
			itsLogger.warn("Failed to create graphic object of type " + theType);
		}
		return null;
	}
	
	//C.10.5.4 Graphic Data Type
	public void addGraphicObject(GraphicObject theGraphicObject){
		if(itsGraphicObjects == null)
			itsGraphicObjects = new Vector<GraphicObject>();
		
		itsGraphicObjects.addElement(theGraphicObject);
	}
	
	/**
	 * Removes the graphic object and returns it.
	 *  
	 * @param theGraphicObject
	 */
	public GraphicObject removeGraphicObject(GraphicObject theGraphicObject){
		if(itsGraphicObjects != null){
			return itsGraphicObjects.remove(theGraphicObject) ? theGraphicObject : null;
		}
		
		return null;
	}
	
	public Vector<ReferencedImage> getReferencedImageSequence() {
		return itsReferencedImageSequence;
	}

	public void setReferencedImageSequence(Vector<ReferencedImage> theImageSequence) {
		itsReferencedImageSequence = theImageSequence;
	}

	public String getGraphicLayerName() {
		return itsGraphicLayerName;
	}

	public void setGraphicLayerName(String theLayerName) {
		itsGraphicLayerName = theLayerName;
	}

	public Vector<GraphicObject> getGraphicObjects() {
		return itsGraphicObjects;
	}
	
	public Vector<TextObject> getTextObjects() {
		return itsTextObjects;
	}
	
	// ROUTINE FOR FOR CHECKING APPLICABILITY
	
	public boolean isApplicable(String theSOPClassUID, String theSOPInstanceUID, int theFrameNumber, boolean theIsMF){
		// Null entries are skipped; a null or empty sequence means not applicable.
		if(itsReferencedImageSequence != null){
			Iterator<ReferencedImage> anIterator = itsReferencedImageSequence.iterator();
			while(anIterator.hasNext())
			{
				ReferencedImage aReferencedImage = anIterator.next();
				// If any referenced image matches, return true
				if(aReferencedImage != null && aReferencedImage.equals(theSOPClassUID, theSOPInstanceUID, theFrameNumber, theIsMF))
					return true;
			}
		}
		
		return false;
	}
	
	public boolean hasReferencedImageSequence(){
		return itsReferencedImageSequence != null && itsReferencedImageSequence.size() > 0;
	}
	
	/**
	 * All parameters must match to consider two graphic annotation objects are equal
	 */
	public boolean equals(Object o) {
		if (! (o instanceof GraphicAnnotationObject)) {
			return false;
		} else if (o == this) {
			return true;
		} else {
			GraphicAnnotationObject graphicAnnObj = (GraphicAnnotationObject) o;
			// short circuit logic
			boolean isEqual= StringUtils.equals(getGraphicLayerName(), graphicAnnObj.getGraphicLayerName());
			if (isEqual) {
				isEqual = getReferencedImageSequence() == null ? graphicAnnObj.getReferencedImageSequence() == null : getReferencedImageSequence().equals(graphicAnnObj.getReferencedImageSequence());
				
				if (isEqual){
					isEqual = getTextObjects() == null ? graphicAnnObj.getTextObjects() == null : getTextObjects().equals(graphicAnnObj.getTextObjects());
					if(isEqual){
						isEqual = getGraphicObjects() == null ? graphicAnnObj.getGraphicObjects() == null : getGraphicObjects().equals(graphicAnnObj.getGraphicObjects());
					}
				}
			}
			
			return isEqual;
		}
	}

	/**
	 * @return the itsMarktationInfo
	 */
	public String getMarktationInfo() {
		return itsMarktationInfo;
	}

	/**
	 * @param itsMarktationInfo the itsMarktationInfo to set
	 */
	public void setMarktationInfo(String itsMarktationInfo) {
		this.itsMarktationInfo = itsMarktationInfo;
	}
	
	/**
	 * Converts all the state information of a Marktation object to a String in XML format.
	 * 
	 * @param marktation - Marktation object on which this routine should work on.
	 * @return XML String containing the Marktation state information.
	 */
	public static String convertMarktationStateToXML(Marktation marktation) {
		StringBuilder marktationInfo = new StringBuilder(); 
		// A null marktation yields an empty string.
		if(marktation != null) {
			// The root tag is the runtime simple class name, so each subclass writes its own root;
			// the reader ignores the root name.
			marktationInfo.append(XMLUtility.startTag(marktation.getClass().getSimpleName()));
			
			// Render the element tags inside <Marktation> tag.
			Map<String, String> marktationStateElements = marktation.getState();
			// Element order follows the iteration order of the map returned by getState.
			for(String key : marktationStateElements.keySet()) {
				marktationInfo.append("\n\t");
				marktationInfo.append(XMLUtility.startTag(key));
				marktationInfo.append(XMLUtils.escapeXMLChars(String.valueOf(marktationStateElements.get(key))));
				marktationInfo.append(XMLUtility.endTag(key));
			}
			
			marktationInfo.append("\n");
			marktationInfo.append(XMLUtility.endTag(marktation.getClass().getSimpleName()));
		}
		
		return marktationInfo.toString();
	}
	
	/**
	 * This routine is used to extract Marktation state information from an XML Element.
	 * This routine reads all elements inside <Marktation> tag and returns a Map<> containing
	 * all the data.
	 * 
	 * @param marktationInfoInXML - A Valid XML containing an XML Element named <Marktation>.
	 * @return Map<String, String> containing key value pair extracted from the XML Element
	 */
	public static Map<String, String> convertXMLToMarktationState(String marktationInfoInXML){
		// Never returns null. Null or empty input, or a parse failure, yields an empty or partly
		// filled map.
		Map<String, String> marktationState = new HashMap<String, String>();
		
		if(!StringUtils.isNullOrEmpty(marktationInfoInXML)){
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				// reject DOCTYPE declarations to prevent external entity resolution
				documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				InputSource source = new InputSource(new StringReader(marktationInfoInXML));
				Document document = documentBuilder.parse(source);

				// Only direct children of the root are read. A repeated element name keeps the
				// last value, and getTextContent joins the text of any nested elements.
				Node node = document.getDocumentElement();
				NodeList nodeList = node.getChildNodes();
				for( int i=0; i<nodeList.getLength(); i++ )
				{
					Node currentNode = nodeList.item( i );
					if( currentNode.getNodeType() == Node.ELEMENT_NODE )
					{
						marktationState.put(currentNode.getNodeName(), currentNode.getTextContent());
					}
				}
			}
			catch (Exception e) {
				// A parser that does not support the feature set above also ends up here, leaving
				// the map empty.
				itsLogger.error("Exception occured while reading marktation XML.");
			}
		}
		
		return marktationState;
	}
}
