/*
 * Models a movable text label: its text, a bounding rectangle, optional font metrics used to size
 * that rectangle, and highlight and visibility flags. The constructors, readXML and
 * updateLabelCoordinates size the rectangle from the text through AnnotationUtils, while move,
 * update and setLabelBoundingBox reposition it. Setters and moves end by calling notifyListener
 * with a tag naming what changed. getLabelBoundingBox(IPSOverlayInterface) maps the stored corner
 * to screen coordinates for display and hit testing.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.Node;

public class TextAnnotation extends Annotation
{
	/********************************************************************************
	 * Member attributes
	 ********************************************************************************/

	// Text Displayed as the Label
	private String m_text;

	// Label Bounding Box
	protected Rectangle m_labelBoundingBox;

	//Text MetaInfo
	protected	FontMetrics itsFontMetrics;


	// Endpoint Highlighting
	private boolean m_isBottomRightPointHighlight;

	/**
	 * At most one endpoint flag is true after any setter call, since each endpoint setter clears
	 * the other and setHighlight clears both.
	 */
	private boolean m_isTopLeftPointHighlight;

	/** Is label highlighted */
	private boolean m_isHighlight;
	
	/** Is the bounding box visible */
	private boolean itsBoundingBoxVisibility;

	/** LayerName of the Annotation **/
	public static final String AMLAYER_TEXT = "AM_TEXT";

	/** Default Bounding Box Width **/
	private static final int DEFAULT_WIDTH = 100;

	/**
	 * Constructor to define the label. The label <code>Rectangle</code> is calculated
	 * from the coordinate and the label text
	 *
	 * @param theText
	 * @param theCoordinate
	 */
	public TextAnnotation(String theText, Point theCoordinate)
	{
		m_text = theText;
		// With a null coordinate the box stays null; move and the overlay form of
		// getLabelBoundingBox check for that.
		if (theCoordinate != null)
		{
			m_labelBoundingBox = new Rectangle(AnnotationUtils.getAnnotationTextBounds(theCoordinate, m_text));
		}

	}

	/**
	 * Constructor to define the label. The label <code>Rectangle</code> is calculated
	 * using the <code>FontMetrics</code> and the label text, with the default width
	 *
	 * @param theText
	 * @param theCoordinate
	 * @param theFontMetrics
	 */
	public TextAnnotation(String theText, Point theCoordinate, FontMetrics theFontMetrics)
	{
		m_text = theText;
		itsFontMetrics = theFontMetrics;
		if (theCoordinate != null)
		{
			if(theFontMetrics != null){
				// The font's point size is passed as the line height when measuring the text.
				int aHeight = theFontMetrics.getFont().getSize();

				Dimension aTextBounds = AnnotationUtils.getTextBounds(theFontMetrics, aHeight, m_text);				
				m_labelBoundingBox = new Rectangle(theCoordinate.x, theCoordinate.y, aTextBounds.width, aTextBounds.height);		
			}
			else
				m_labelBoundingBox = new Rectangle(AnnotationUtils.getAnnotationTextBounds(theCoordinate, m_text));
				
			// However the box was measured, its width is then forced to DEFAULT_WIDTH (100), so
			// only the height comes from the text.
			m_labelBoundingBox.width = DEFAULT_WIDTH;
		}
	}
	

	public void update(String theText, Point theCoordinate)
	{
		m_text = theText;
		// Only the location changes; the box keeps its old size even if the new text is longer or
		// shorter.
		m_labelBoundingBox.setLocation(theCoordinate);
		notifyListener("Update");
	}

	public String getText()
	{
		return m_text;
	}

	public void setText(String theText)
	{
		this.m_text = theText;
		notifyListener("Text");
	}

	/**
	 * @return Returns the isBottomRightPointHighlight.
	 */
	public boolean isBottomRightPointHighlight()
	{
		return m_isBottomRightPointHighlight;
	}

	/**
	 * @param theIsBottomRightPointHighlight
	 *            The isBottomRightPointHighlight
	 *            to set.
	 */
	public void setBottomRightPointHighlight(boolean theIsBottomRightPointHighlight)
	{
		// The overall highlight follows the same value, so passing false also clears
		// m_isHighlight.
		this.m_isBottomRightPointHighlight = theIsBottomRightPointHighlight;
		this.m_isTopLeftPointHighlight = false;
		this.m_isHighlight = theIsBottomRightPointHighlight;
		notifyListener("EndPointHighlight");
	}

	/**
	 * @return Returns the isTopLeftPointHighlight.
	 */
	public boolean isTopLeftPointHighlight()
	{
		return m_isTopLeftPointHighlight;
	}

	/**
	 * @param theIsTopLeftPointHighlight
	 *            The isTopLeftPointHighlight
	 *            to set.
	 */
	public void setTopLeftPointHighlight(boolean theIsTopLeftPointHighlight)
	{
		// Same as setBottomRightPointHighlight with the two endpoints swapped; listeners get the
		// tag StartPointHighlight.
		this.m_isTopLeftPointHighlight = theIsTopLeftPointHighlight;
		this.m_isBottomRightPointHighlight = false;
		this.m_isHighlight = theIsTopLeftPointHighlight;
		notifyListener("StartPointHighlight");
	}

	/**
	 * @param theHighlight
	 *            The m_isHighlight to set.
	 */
	public void setHighlight(boolean theHighlight)
	{
		m_isHighlight = theHighlight;
		// A whole-label highlight clears both endpoint flags, even when theHighlight is true.
		m_isTopLeftPointHighlight = false;
		m_isBottomRightPointHighlight = false;
		notifyListener("Highlight");
	}

	/**
	 * @return Returns the m_isHighlight.
	 */
	public boolean isHighlight()
	{
		return m_isHighlight;
	}
	
	public void setBoundingBoxVisibility(boolean theBoundingBoxVisibility){
		this.itsBoundingBoxVisibility = theBoundingBoxVisibility;
		notifyListener("BoundingBoxVisibility");
	}
	

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		StringBuffer toString = new StringBuffer();
		toString.append(this.getClass().getName() + " [");
		toString.append(" Bounding Box  :" + ((m_labelBoundingBox == null) ? "null" : m_labelBoundingBox.toString()));
		toString.append(" , Text  :" + m_text);
		toString.append(" , Highlight  :" + m_isHighlight);
		toString.append(" , Bounding Box Visibility :" + itsBoundingBoxVisibility);
		toString.append("]");

		return toString.toString();
	}

	/**
	 * Reconstitute object from XML
	 *
	 * @param theXmlNode
	 *            XML representation of Object.
	 *
	 */
	public void readXML(Node theXmlNode)
	{
		m_text = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Text"));

		// A stored box with zero width or height, for example width 0 and height 14, has its whole
		// size re-measured from the text while keeping its stored location.
		m_labelBoundingBox = XMLUtility.getRectangle(XMLUtility.findSingleChildElement(theXmlNode, "LabelBoundingBox"));
		//Check height and width of the bounding box
		if (m_labelBoundingBox.getWidth() == 0 || m_labelBoundingBox.getHeight() == 0)
		{
			Rectangle aAnnotationTextBounds = AnnotationUtils.getAnnotationTextBounds(m_labelBoundingBox.getLocation(), m_text);
			m_labelBoundingBox.setSize(aAnnotationTextBounds.getSize());
		}
		notifyListener("ReadXML");
	}

	/**
	 * Write out the object as XML
	 *
	 * @param thePrintStream
	 *            Stream to print XML document to.
	 *
	 */
	public void writeXML(XMLPrintStream thePrintStream)
	{
		// Only the text and the bounding box are written, so highlight, visibility and font
		// metrics are not restored by readXML.
		thePrintStream.println(XMLUtility.startTag(getNodeName()));

		thePrintStream.printElement("Text", m_text);

		thePrintStream.printElement("LabelBoundingBox", m_labelBoundingBox);

		thePrintStream.println(XMLUtility.endTag(getNodeName()));
	}

	public TextAnnotation clone()
	{
		// The box is copied so the clone and the original never share a Rectangle; the copy then
		// replaces the text-measured box the constructor built. Flags and font metrics are not
		// carried over.
		Rectangle newBoundingBox = new Rectangle(m_labelBoundingBox.x, m_labelBoundingBox.y, m_labelBoundingBox.width, m_labelBoundingBox.height);
		TextAnnotation textAnnotation = new TextAnnotation(getText(), newBoundingBox.getLocation());
		textAnnotation.setLabelBoundingBox(newBoundingBox);
		return textAnnotation;
	}

	public boolean equals(Object theAnnotation)
	{
		if ((theAnnotation != null) && (theAnnotation instanceof TextAnnotation))
		{
			TextAnnotation aTextAnnotation = (TextAnnotation) theAnnotation;
			boolean isEquals = false;

			if (aTextAnnotation == null || m_text == null || m_labelBoundingBox == null) return false;

			// Equality uses only text and bounding box; highlight flags and font metrics are
			// ignored.
			isEquals = m_text.equals(aTextAnnotation.getText()) && m_labelBoundingBox.equals(aTextAnnotation.getLabelBoundingBox());
			return isEquals;
		}
		return false;
	}

	public Rectangle getLabelBoundingBox()
	{
		return m_labelBoundingBox;
	}

	public Rectangle getLabelBoundingBox(IPSOverlayInterface theIPsOverlayInterface)
	{
		// Only the top-left corner is mapped to screen coordinates; width and height are copied
		// unchanged. With no overlay or no box, the stored Rectangle itself is returned, possibly
		// null, so edits to it change this annotation.
		if(theIPsOverlayInterface != null && m_labelBoundingBox != null){
			Point location = m_labelBoundingBox.getLocation();
			Point pointInScreenCoordinates = theIPsOverlayInterface.getPointInScreenCoordinates(location);
			return new Rectangle(pointInScreenCoordinates, m_labelBoundingBox.getSize());
		}
		return m_labelBoundingBox;
	}

	/**
	 * @param theLabelBoundingBox
	 *            The theLabelBoundingBox
	 *            to set.
	 */
	public void setLabelBoundingBox(Rectangle theLabelBoundingBox)
	{
		m_labelBoundingBox = theLabelBoundingBox;
		notifyListener("BoundsPoint");
	}

	public void updateLabelCoordinates(ImageWindow imageWindow)
	{
		Point labelLocation = m_labelBoundingBox.getLocation();

		// Both entries are the label's own corner, so the text rectangle is computed from a single
		// point; the font-metrics variant replaces that result when metrics are known.
		Point annotationPoint[] = { labelLocation, labelLocation };
		Rectangle imageRect = imageWindow.getBounds();
		Rectangle labelRect = AnnotationUtils.getTextRectangle(annotationPoint, this.getText(), imageRect);
		if(itsFontMetrics != null)
			labelRect = AnnotationUtils.getTextRectangle(annotationPoint, this.getText(), imageRect, false, itsFontMetrics);

		// The location is set to its own value, so only the size is taken from labelRect and the
		// box does not move. No listener is notified here.
		m_labelBoundingBox.setLocation(m_labelBoundingBox.x, m_labelBoundingBox.y);
		m_labelBoundingBox.setSize(labelRect.getSize());
	}

	public boolean isSelected(Point currentPoint, ImageWindow imageWindow)
	{

		// imageWindow is passed as the overlay, so the box tested against currentPoint is in
		// screen coordinates.
		if (PresentationStateUtils.isLabelSelected(imageWindow, currentPoint, getLabelBoundingBox(imageWindow)))
		{
			return true;
		}

		return false;
	}

	public void move(int deltax, int deltay, Rectangle theRenderdImageBounds)
	{
		if (m_labelBoundingBox != null)
		{
			Point location = m_labelBoundingBox.getLocation();
			// Shifts the corner by the deltas, e.g. (10,20) with deltas (5,-3) becomes (15,17).
			m_labelBoundingBox.setLocation((location.x + deltax), (location.y + deltay));
			notifyListener("Update");
		}
	}
	
	public void move(int deltax, int deltay, IPSOverlayInterface theIPSOverlayInterface)
	{
		if (m_labelBoundingBox != null)
		{
			Point location = m_labelBoundingBox.getLocation();
			m_labelBoundingBox.setLocation((location.x + deltax), (location.y + deltay));
			// The box is shifted first and then passed to adjustLabelWithInBounds, before
			// listeners are told.
			adjustLabelWithInBounds(m_labelBoundingBox, theIPSOverlayInterface);
			notifyListener("Update");
		}
		
	}

	public void updateText(String text, ImageWindow imageWindow, boolean isNotify)
	{
		// The text is set before re-measuring because updateLabelCoordinates sizes the box from
		// getText(); with isNotify false no event is sent.
		m_text = text;
		updateLabelCoordinates(imageWindow);
		if(isNotify)
			notifyListener("Update");
	}

	public void deselectText(boolean notify)
	{
		// Endpoint highlight flags are left as they are.
		m_isHighlight = false;
		if(notify)
			notifyListener("Highlight");
	}

	public String getLayerName()
	{
		return AMLAYER_TEXT;
	}
}
