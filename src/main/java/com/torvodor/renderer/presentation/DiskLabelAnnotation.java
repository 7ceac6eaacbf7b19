/*
 * Holds the text of a spine disk label and the rectangle where it is drawn, saves both to XML and
 * reads them back, and recomputes the rectangle's size from the text when the saved size is empty.
 * When no rectangle has been set, the first bounds request builds one from the text, the given
 * bounds and the default axial alignment preferences, then caches it. Highlight changes and XML
 * loads are reported to listeners.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.presentation.SpineLabeling.DiskSpineLabelAnnotation;
import com.torvodor.presentation.SpineLabeling.SpineLabelPreferenceManager;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.Node;

/**
 * A class that represents a disk label.
 */
public class DiskLabelAnnotation extends Annotation
{
	static final String AMLAYER_DISK = "AM_DISK";
	private String m_text = null;
	private Rectangle m_labelBoundingBox;
	private boolean m_isHighlight;
	
	public DiskLabelAnnotation(String theLabel)
	{
		m_text = theLabel;
	}
	
	public DiskLabelAnnotation(String theLabel, Rectangle theBounds)
	{
		this(theLabel);
		m_labelBoundingBox = theBounds;
	}
	
	/**
	 * @return text associated with this part of the spine.
	 */
	public String getText()
	{
		return m_text;
	}
	
	// @IMPLEMENTS(Annotation.clone)
	public Annotation clone()
	{
		// The rectangle is copied so the clone and the original can move independently.
		return new DiskLabelAnnotation(m_text, m_labelBoundingBox != null ? new Rectangle(m_labelBoundingBox) : null);
	}
	
	public void readXML(Node theXmlNode)
	{
		m_text = XMLUtility.getTagText(XMLUtility.findSingleChildElement(theXmlNode, "Text"));
		m_labelBoundingBox = XMLUtility.getRectangle(XMLUtility.findSingleChildElement(theXmlNode, "LabelBoundingBox"));
		// A saved box with zero width or height keeps its location, and its size is taken from the
		// text bounds there.
		if(m_labelBoundingBox.getWidth() == 0.0 || m_labelBoundingBox.getHeight() == 0.0) {
			/*
			 * Construct a new LabelBoundingBox based on available information.
			 */
			Rectangle aAnnotationTextBounds = AnnotationUtils.getAnnotationTextBounds(m_labelBoundingBox.getLocation(), m_text);
			m_labelBoundingBox.setSize(aAnnotationTextBounds.getSize());
		}
		// Listeners are told after both fields are replaced.
		notifyListener("ReadXML");
	}
	
	public void writeXML(XMLPrintStream thePrintStream)
	{
		thePrintStream.println(XMLUtility.startTag(getNodeName()));
		thePrintStream.printElement("Text", m_text);
		thePrintStream.printElement("LabelBoundingBox", m_labelBoundingBox);
		thePrintStream.println(XMLUtility.endTag(getNodeName()));		
	}
	
	/**
	 * @param theHighlight true to indicate this label should be rendered as 
	 * "highlighted".
	 */
	public void setHighlight(boolean theHighlight)
	{
		m_isHighlight = theHighlight;
		// Notifies on every call, even when the value is the same.
		notifyListener("Highlight");
	}
	/**
	 * @return true if this label is to be rendered as "highlighted".
	 */
	public boolean isHighlight()
	{
		return m_isHighlight;
	}
	
	public Rectangle getLabelBoundingBox(IPSOverlayInterface theIPSOverlayInterface)
	{
		// Only the overlay's bounds are used to place the label.
		Rectangle aBounds = theIPSOverlayInterface.getBounds();
		return getLabelBoundingBox(aBounds);
	}
	
	/**
	 * @param theBounds
	 * @return the location of the label should be in the bounds
	 */
	protected Rectangle getLabelBoundingBox(Rectangle theBounds)
	{
		// Computed once and cached; later calls with other bounds return the same rectangle until
		// setLableBoundingBox replaces it.
		if(m_labelBoundingBox == null)
		{
			m_labelBoundingBox = DiskSpineLabelAnnotation.getLabelBoundingBox(m_text, theBounds, SpineLabelPreferenceManager.getDefaultHorizontalAxialLabelAlignment(), SpineLabelPreferenceManager.getDefaultVerticalAxialLabelAlignment());
		}
		return m_labelBoundingBox;
	}
	
	public void setLableBoundingBox(Rectangle theLabelBoundingBox) {
		m_labelBoundingBox = theLabelBoundingBox;
	}
	
	// @OVERRIDES(Object.toString)
	public String toString()
	{
		return getClass().getSimpleName() + "[ Text = " + m_text + " Bounds = " + m_labelBoundingBox + " ]";
	}

	public String getLayerName()
	{
		return AMLAYER_DISK;
	}

	public boolean isSelected(Point currentPoint, ImageWindow imageWindow)
	{
		if(PresentationStateUtils.isLabelSelected(imageWindow, currentPoint, getLabelBoundingBox(imageWindow)))
			return true;
		
		return false;
	}
	
	public void setLocation(int x, int y,Rectangle theBounds)
	{
		// Does nothing until a bounding box has been set or computed.
		if(m_labelBoundingBox != null)
		{
			DiskSpineLabelAnnotation.setLocation(x, y, theBounds);
		}
	}
}
