/*
 * Tracks one drag that places a vertebra label: initVertebraSpineLabel starts it at the press
 * point, updateEndPoint moves its end during the drag, and stopTracking finishes it. Screen points
 * are turned into 3D points with the image position, orientation and pixel spacing captured at
 * init, so the other two calls depend on a successful init. The annotation goes into the study's
 * shared automatic spine label set for the image's frame of reference.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.client.utilities.Point3D;
import com.torvodor.presentation.SpineLabeling.AutoSpineLabelSet;
import com.torvodor.presentation.SpineLabeling.ImageSelection;
import com.torvodor.presentation.SpineLabeling.ParseUtilities;
import com.torvodor.presentation.SpineLabeling.SpineLabelAnnotation;
import com.torvodor.presentation.SpineLabeling.VertebraSpineLabelAnnotation;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.util.PixelSpacing;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Point;

public class VertebraSpineLabelTool {
	
	/**
	 * Fetched at init for the image's frame of reference; if it is null, init returns false.
	 */
	private AutoSpineLabelSet m_spineLabelSet;
	private Point3D m_xPoint3D = new Point3D();
	/**
	 * Both points are replaced at init and set to null in stopTracking.
	 */
	private Point3D m_endPoint = new Point3D(Double.MIN_VALUE, Double.MIN_VALUE, Double.MIN_VALUE);
	private VertebraSpineLabelAnnotation m_annotation;
	/**
	 * The position, orientation and spacing captured at init are reused by updateEndPoint and
	 * stopTracking.
	 */
	private double[] m_ip;
	private double[][] m_dc;
	private PixelSpacing m_pixelSpacing;
	/**
	 * -1 means the set has no next vertebra to label.
	 */
	private int m_vertebra = -1;
	/**
	 * Returns true only when an annotation was created; it returns false if there is no set, the
	 * projection is 2, or no vertebra is left.
	 */
	public boolean initVertebraSpineLabel(ImageWindow theImageWindow , ImageSelection theImageSelection, Point startPoint){
        	
		
        String frameOfReference = theImageSelection.getFrameOfReference();       
        StudyIPS studyIps = theImageWindow.getSeriesWindow().getStudyIPS();
		
        if(studyIps.getSharedSpineLabelSet() != null)  {        	 
        
			m_spineLabelSet = studyIps.getSharedSpineLabelSet().getAutomaticSpineLabelSet(frameOfReference,studyIps);      
			}
		if(m_spineLabelSet == null)
			return false;
		
		final int sliceProjection = m_spineLabelSet.sliceProjectionStrict(theImageSelection);
		
      // Slice projection 2 is not supported for tracking.
		if(2 == sliceProjection)
		{
			return false;
		}
				
		
		updatedVertebra();
		
		
		 if(-1 == m_vertebra) return false;
		
		
		m_ip = ParseUtilities.parse1DArray(theImageSelection.getImagePositionPt());
		m_pixelSpacing = theImageSelection.getPixelSpacing();
		m_dc = ParseUtilities.parse2DArray(theImageSelection.getImageOrientPt());
		
		
		// Start and end come from the same press point, so the label starts with zero length.
		m_xPoint3D = SpineLabelAnnotation.get3DPoint(startPoint,m_ip,m_dc,m_pixelSpacing);
		m_endPoint = SpineLabelAnnotation.get3DPoint(startPoint,m_ip,m_dc,m_pixelSpacing);
		
		
		m_annotation = m_spineLabelSet.addVertebraAnnotation(m_vertebra,theImageSelection,m_xPoint3D,m_endPoint, new Point3D(m_ip), false);
		// The study's new-labels flag is set once addVertebraAnnotation has been called, even if
		// it returned null.
		theImageWindow.getStudyManager().setSpineLabelsNewFlag(theImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID());
		if (m_annotation!=null)
 		{
 			// Stays in edit state during the drag; stopTracking clears it.
 			m_annotation.setEditState(true);
 			return true;
 		}
		return false;
	}
	
	
	private void updatedVertebra()
	{
	  m_vertebra = m_spineLabelSet.getNextVertebraIndex();
	}
	
	/**
	 * Does nothing unless a label is being tracked.
	 */
	public void updateEndPoint(Point theEndPoint)
	{
		if(m_annotation != null)
		{
			m_annotation.setEndPoint(
				SpineLabelAnnotation.get3DPoint(theEndPoint,m_ip,m_dc,m_pixelSpacing));
		}
	}
	
	public void stopTracking(ImageWindow theImageWindow , Point theEndPoint)
	{
		if(m_annotation != null)
		{
			
			m_annotation.setEndPoint(
					SpineLabelAnnotation.get3DPoint(theEndPoint,m_ip,m_dc,m_pixelSpacing));
			// After the final end point is set, editing ends and the vertebrae are deselected.
			m_annotation.setEditState(false);
			
			Point startPoint= m_annotation.getStartPoint(theImageWindow);
			Point endPoint = m_annotation.getEndPoint(theImageWindow);
			
			 if(PresentationStateUtils.isMeasurementLargeEnough(startPoint,endPoint))
			                {
				             m_spineLabelSet.deleteLast();
			                } 
			 m_annotation.deselectVertebrae(true);
		}
		// The fields are cleared even without an annotation, so later updateEndPoint calls do
		// nothing until the next init.
		m_annotation = null;
		m_endPoint = null;
		m_xPoint3D = null;
		
	}

}
