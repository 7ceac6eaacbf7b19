/*
 * Builds a set of disk labels entered one at a time on axial images from a single series, each
 * stored as an annotation at the image's position. addDiskLabel rejects a repeated image, an index
 * gap, a different series or a non-axial projection, showing an error dialog for the last two.
 * Labels are written as a pair of neighbouring vertebra names, and canIncrement and canDecrement
 * limit how far the index may move.
 */
package com.torvodor.presentation.SpineLabeling;

import com.torvodor.client.utilities.Point3D;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class ManualSpineLabelSet extends SpineLabelSet {	
	
	
	private static Logger itsLogger = Logger.getLogger(ManualSpineLabelSet.class);
	private Vector itsDiskIndeces = new Vector();
	private Vector itsSlices = new Vector();
	private boolean itsUseNonAxialSlices = false;
	
	public ManualSpineLabelSet(StudyIPS theStudyIPS) {
		super(theStudyIPS);
		itsType = 2;

	}
	
	public ManualSpineLabelSet(String theFOR, StudyIPS theStudyIPS) {
		super(theFOR, theStudyIPS);
		itsType = 2;
	}
	
	/**
	 * Checks run in order, so a repeated image is ignored silently before any index or series
	 * test.
	 */
	public void addDiskLabel(int theVertebraIndex, ImageSelection theImageSelection) {
		//  don't allow drawing an already displayed or a non-contiguous vertebrae
		if(itsSourceImages.contains(theImageSelection)){
			return;
		}else if(theVertebraIndex != getNextVertebraIndex()){
			itsLogger.debug("Error: trying to add non-contiguous Spine Label. Current is" +getVertebraIndex()+" adding "
					+theVertebraIndex);
			return;
		}else if(!itsSourceImages.isEmpty() && !isSameSeries(theImageSelection)) {
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(null,
					"All Spine Labels added in Manual mode must be entered from the same series.",
					"Inconsistent Source Image",
					JOptionPane.ERROR_MESSAGE);
			return;
		}else  if(2 != sliceProjection(theImageSelection) && !itsUseNonAxialSlices){
			LookAndFeelManager.setSynthLookAndFeel();
			JOptionPane.showMessageDialog(null,
					"Image used as source for spine label does not appear to be an Axial projection.",
					"Non-Axial Source Image",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The backslash-separated image position becomes the annotation's 3D point.
		double[] ip = ParseUtilities.parse1DArray(theImageSelection.getImagePositionPt());
		itsSourceImages.add(theImageSelection);
		DiskSpineLabelAnnotation a = new DiskSpineLabelAnnotation(theVertebraIndex, theImageSelection, new Point3D(ip[0],ip[1],ip[2]));
		itsAnnotations.add(a);
		setVertebraIndex(theVertebraIndex);
		isDirty(true);
		itsLogger.debug("ManualSpineLabelSet added is="+theImageSelection+" annotation="+a);
	}

	protected String createLabel(int[] theVerts) {
		return createManualLabel(theVerts);
	}

	/**
	 * Equal indices name the disk between a vertebra and the next one, so 10 gives labels 10 and
	 * 11 joined by "/". Index 23 pairs with 25, 24 gives 23/24 and 25 gives 24/25. Unequal indices
	 * give only the second label, and any exception gives null.
	 */
	public static String createManualLabel(int[] theVerts) {
		if(-1 == theVerts[0] || -1 == theVerts[1]) 
			return null;

		try{
		if (theVerts[0] == theVerts[1]) {
			int above = theVerts[0];
			int below = theVerts[0] + 1;
				if (23 == theVerts[0]) {
					below = 25;
				} else if (24 == theVerts[0]) {
					above = 23;
					below = 24;
				} else if (25 == theVerts[0]) {
					above = 24;
					below = 25;
				}
			return SpineLabel.getVertebraLabel(above) + "/" + SpineLabel.getVertebraLabel(below);
		} else {
				return SpineLabel.getVertebraLabel(theVerts[1]);
		}
		}
 		catch (Exception e){
			itsLogger.error("Exception creating manual spine label string for vertices "+theVerts[0]+" and "+theVerts[1]+":"+e);
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Compares only against the first recorded source image's series UID. An empty list counts as
	 * the same series.
	 */
	private boolean isSameSeries(ImageSelection theImageSelection) {
		if(itsSourceImages.isEmpty())return true;
		Iterator iter = itsSourceImages.iterator();
		ImageSelection sourceIS = null;
		if(iter.hasNext()){
			sourceIS = (ImageSelection)iter.next();
			if(null != sourceIS){
				return (theImageSelection.getSeriesInstanceUID().compareTo(sourceIS.getSeriesInstanceUID()) == 0);
			}
		}
		return true;
	}
	public void clear(){
		super.clear();
		itsDiskIndeces.clear();
		itsSlices.clear();
	}	

	public void readXML(Node theXmlNode) {
		if(theXmlNode!=null){
			super.readXML(theXmlNode);
			Node diskLabelXMLnodes[] = XMLUtility.findMultipleChildElement(theXmlNode, DiskSpineLabelAnnotation.class.getSimpleName());
			//  parse the xml related to disks 
		    if(diskLabelXMLnodes != null){
		    	for(int i = 0; i < diskLabelXMLnodes.length; i++){
		    		DiskSpineLabelAnnotation a = SpineLabelXmlParserUtility.getDiskSpineLabelAnnotation(diskLabelXMLnodes[i],itsStudyIPS.getStudy());
		    		if(a != null){
		    			// Setting the next index to the stored one lets the contiguity test pass.
		    			// addDiskLabel has no file flag, so its error dialogs can still appear
		    			// while loading.
		    			setNextVertebraIndex(a.getVertebraIndex());
		    			addDiskLabel(a.getVertebraIndex(), a.getImageSelection());
		    		}
		    	}
		    }
		}
	}
	
	public boolean canIncrement() {
		// With exactly two labels, incrementing stops at index 24 when itsUseL6 is set and at 23
		// otherwise.
		if(itsUseL6){ 
			return ( getNumberOfLabels() != 2 || itsVIndex != 24);
		}else{
			return ( getNumberOfLabels() != 2 || itsVIndex != 23);
		}
	}
	public boolean canDecrement() {
		// Decrementing is blocked only when there are fewer than two labels and the index is 0 or
		// 1.
		return (getNumberOfLabels() >= 2 || (itsVIndex != 1 && itsVIndex != 0));
	}
}
