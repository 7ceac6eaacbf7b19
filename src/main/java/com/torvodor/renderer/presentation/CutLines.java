/*
 * Groups the cut lines that share one UID and acts as their parent, so each child's selection
 * change is reported through this object's notifyListener. Adding a line links it back here, and
 * the lookups scan the lines in the order they were added.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.awt.Point;
import java.util.Vector;

import org.w3c.dom.Node;

public class CutLines extends Annotation{

	private String itsCutLineUID;
	/**
	 * A Vector, so single add, clear and size calls are synchronized; the iterations below are
	 * not.
	 */
	private Vector<CutLineAnnotation> itsCutLines;
	private ReadOnlyImageSet itsReferencedImageSet;
	
	public CutLines(String theCutLineUID)
	{
		this.itsCutLineUID = theCutLineUID;	
		itsCutLines = new Vector<CutLineAnnotation>();
	}
	
	
	public CutLines(Image theImage,ReadOnlyImageSet theReferencedSet) {
		this(((theReferencedSet.getFirstImage()!=null && 
			   theReferencedSet.getFirstImage().getOwner()!=null) ?theReferencedSet.getFirstImage().getOwner().getSeriesInstanceUID(): null)  + "." + theReferencedSet.getImageSubsetNumber());
		this.itsReferencedImageSet = theReferencedSet;
	}


	public Annotation clone() {
		return null;
	}
	
	public void readXML(Node theXmlNode) {
		
	}

	public void writeXML(XMLPrintStream thePrintStream) {
		
	}

	/**
	 * 
	 * @param theSOPInstanceUID This is the server independent sop instance
	 * @param theStartPointInIC
	 * @param theEndPointInIc
	 */
	public void addCutLine(String theSOPInstanceUID,Point theStartPointInIC,Point theEndPointInIc,Image theSourceImage,Image theReferenceImage,boolean notifyListener)
	{
		
		CutLineAnnotation aCutLine = new CutLineAnnotation(theStartPointInIC, theEndPointInIc, theSourceImage, theReferenceImage);
		// Builds the annotation from the raw points and adds it through the other addCutLine so
		// the parent link is set.
		addCutLine(theSOPInstanceUID, aCutLine, notifyListener);
	}
	
	public void clearCutLines(boolean notifyListener)
	{
		// Lines are removed from the list but keep their parent link.
		this.itsCutLines.clear();
		if(notifyListener){
			this.notifyListener("CutLineRemoved");
		}
	}
	
	/**
	 * 
	 * @param theServerIndependentSOPInstanceUID This is the server independent sop instance
	 * @param theCutLine
	 */
	public void addCutLine(String theServerIndependentSOPInstanceUID,CutLineAnnotation theCutLine,boolean notifyListener)
	{
		
		itsCutLines.add(theCutLine);
		// Needed before setSelected on the line has any effect.
		theCutLine.setParent(this);
		
		if(notifyListener)
		{
			this.notifyListener("CutLineAdded");
		}
		
	}
	
	
	public Vector<CutLineAnnotation> getCutLineVector()
	{
		// Returns the live list, so changes made by callers affect this object.
		return itsCutLines;
	}
	
	public int size()
	{
		return itsCutLines.size();
	}
	
	/**
	 * This no actually the series instance UID but every CutLine has a link to the reference
	 * image or rather the parent image.
	 * @return
	 */
	public String getCutLineUID()
	{
		return itsCutLineUID;
	}
	
	
	public CutLineAnnotation getSelectedCutLine(Point theCurrentPoint, ImageWindow theImageWindow)
	{
		// The first line in insertion order that passes the hit test wins when lines overlap.
		for(CutLineAnnotation aCutLine:getCutLineVector())
		{
			if(aCutLine.isSelected(theCurrentPoint, theImageWindow))
			{
				return aCutLine;
			}		
		}
		
		return null;
	}
	
	public CutLineAnnotation getHighlightedCutLine()
	{
		// Looks at the selected flag only, not mouse-over; returns the first match or null.
		for(CutLineAnnotation aCutLine:getCutLineVector())
		{
			if(aCutLine.isSelected())
			{
				return aCutLine;
			}			
		}
		return null;
	}
	

	public ReadOnlyImageSet getReferencedImageSet()
	{
		return itsReferencedImageSet;
	}
	
	
	

}
