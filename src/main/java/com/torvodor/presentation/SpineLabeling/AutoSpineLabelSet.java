/*
 * Keeps a sequence of vertebra labels drawn on images that share one frame of reference. Each new
 * label is checked for gaps and for a foreign frame of reference, and when entered by hand, the
 * user is asked about an unusual image projection or orientation. Each added annotation gets this
 * set as its attribute listener, so attribute changes reach the registered state listeners through
 * fireChangeEvent. Loading from XML replays the stored annotations through addVertebraAnnotation
 * with the file flag set, which skips the dialogs.
 */
package com.torvodor.presentation.SpineLabeling;

import com.torvodor.client.utilities.Point3D;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.event.AnnotationAttributeEventListener;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class AutoSpineLabelSet extends SpineLabelSet implements AnnotationAttributeEventListener {

	/**
	 * Once the user accepts a non-sagittal source image, later images in this set skip that prompt
	 * and go to the orientation check instead.
	 */
	private boolean itsUseNonSagittalSlices = false;
	private Object itsChangeListenerLock = new Object();

	/**
	 * Add and remove are guarded by itsChangeListenerLock, and the vector keeps no duplicate
	 * listeners.
	 */
	private Vector<SpineAnnotationStateChangeEvent> itsListeners = new Vector();
	private static Logger itsLogger = Logger.getLogger(AutoSpineLabelSet.class);

	public AutoSpineLabelSet(StudyIPS theStudyIPS) {
		super(theStudyIPS);
		itsType = 1;
	}
	
	public AutoSpineLabelSet(String theFOR, StudyIPS theStudyIPS) {
		super(theFOR, theStudyIPS);
		itsType = 1;
	}

	/**
	 * Returns the new annotation, or null when it is rejected. The index must equal
	 * getNextVertebraIndex, so labels grow one step at a time.
	 */
	public VertebraSpineLabelAnnotation addVertebraAnnotation(int theVertebraeIndex, ImageSelection theImageSelection, 
			                                    Point3D theStartPoint, Point3D theEndPoint, Point3D theImagePos, boolean isFromFile){		
		//  don't allow drawing a non-contiguous spine label or one with an invalid Frame-Of-Reference
		if(theVertebraeIndex != getNextVertebraIndex()){
			itsLogger.debug("Error: trying to add non-contiguous Spine Label. Current is" +getVertebraIndex()+" adding "
					+theVertebraeIndex);
			return null;
		}else if(!itsAnnotations.isEmpty() && !hasSourceFOR(theImageSelection)){
			itsLogger.debug("Error: trying to add Spine Label using image in a different Frame-Of-Reference");
			return null;
		}
		if(!isFromFile){
			if(0!=sliceProjection(theImageSelection) && !itsUseNonSagittalSlices){
				LookAndFeelManager.setSynthLookAndFeel();
				// showConfirmDialog returns 1 for No, so only No cancels. Closing the dialog
				// returns -1 and goes on as if Yes were chosen.
				if(1==JOptionPane.showConfirmDialog(null,
						"Current Image used as source for spine label does not appear to be a Sagittal projection.\n"+
								"Do you wish to add the label as defined on this image?",
				    "Non-Sagittal Source Image",
				    JOptionPane.YES_NO_OPTION)){
					return null;
				}else
					 itsUseNonSagittalSlices=  true;
			}else if (!itsAnnotations.isEmpty() && !hasSourceOrientation(theImageSelection) && !hasAssociatedOrientation(theImageSelection)) {
				LookAndFeelManager.setSynthLookAndFeel();
				if(1==JOptionPane.showConfirmDialog(null,
						"The current image has a different DICOM orientation than the previous image.\n"+
						"Do you wish to continue labeling the current image?",
						"Inconsistent Source Image",
						JOptionPane.YES_NO_OPTION)){
					return null;
				}
			}
		}
			// The source image is recorded before the annotation is built, even if the same
			// selection is already listed.
			itsSourceImages.add(theImageSelection);
		VertebraSpineLabelAnnotation aVertebraSpineAnnotation = 
			new VertebraSpineLabelAnnotation(theVertebraeIndex, theImageSelection, theStartPoint, theEndPoint, theImagePos);
	    aVertebraSpineAnnotation.addAnnotationAttributeChangeListener(this);
		itsAnnotations.add(aVertebraSpineAnnotation);
		setVertebraIndex(theVertebraeIndex);
		isDirty(true);
		if(itsLogger.isDebugEnabled()){
			itsLogger.debug("AutoSpineLabelSet added is="+theImageSelection+" annotation="+aVertebraSpineAnnotation);
			String dicomOrient = theImageSelection.getImageOrientPt();
			itsLogger.debug("    With orientation = \""+dicomOrient+"\"");
		}
		return aVertebraSpineAnnotation;
	}
	

	protected String createLabel(int[] theVerts) {
		return createAutoLabel(theVerts);
	}

	/**
	 * A -1 in either slot means the range is incomplete and gives null. Equal indices give one
	 * vertebra label; otherwise the two labels are joined as "first/second".
	 */
	protected static String createAutoLabel(int[] theVerts) {	
		if(-1 == theVerts[0]  || -1 == theVerts[1]) 
			return null;

		if (theVerts[0] == theVerts[1]) {
			return SpineLabel.getVertebraLabel(theVerts[0]);
		} else {
			return SpineLabel.getVertebraLabel(theVerts[0])+"/"+SpineLabel.getVertebraLabel(theVerts[1]);
		}

	}

	public Vector getVertebraeAnnotation(ImageSelection theImageSelection){	
		// Returns the live annotation vector, not a copy. It does so only when the image shares
		// the frame of reference and either matches a source orientation or has an associated
		// orientation with projection 0.
		if(!itsAnnotations.isEmpty() && hasSourceFOR(theImageSelection) && (hasSourceOrientation(theImageSelection) ||
				(hasAssociatedOrientation(theImageSelection) && 0 == sliceProjection(theImageSelection))))
			return itsAnnotations;
		return null;
	}

	public Vector getVertebraeLabels(ImageSelection theImageSelection) {
		//  In auto mode we have an index for each vertebrae but no label for it
		return null;
	}
	/**
	 * Detaching the listener first stops a removed annotation from firing change events later.
	 */
	public boolean removeVertebraAnnotation(VertebraSpineLabelAnnotation theAnnotation){
		theAnnotation.removeAnnotationAttributeChangeListener(this);
		return itsAnnotations.remove(theAnnotation);
	}
	
	public void annotationAttributeChanged(Annotation thesrcAnnotation, String theActionName) {
		if (itsListeners == null) {
			itsLogger.warn("notifyListener: Listener not found ");
			return;
		}
		//  update listeners
		fireChangeEvent();
	}
	
	public void addSpineAnnotationStateChangeListener(SpineAnnotationStateChangeEvent theListener) {
		synchronized(itsChangeListenerLock) {
			if(!itsListeners.contains(theListener))
				itsListeners.add(theListener);
		}
	}
	public boolean removeSpineAnnotationStateChangeListener(SpineAnnotationStateChangeEvent theListener) {
		synchronized(itsChangeListenerLock) {
			boolean r = itsListeners.remove(theListener);
			if(!r){
				itsLogger.warn("removeSpineAnnotationStateChangeListener: listener not found: "+theListener);
			}
			return r;
		}
	}
	public void clear(){
		// Each vertebra annotation stops reporting to this set before the inherited clear, and all
		// state listeners are dropped as well.
		if(itsAnnotations!=null){
			Iterator<SpineLabelAnnotation> iterator = itsAnnotations.iterator();
			while(iterator.hasNext()){
				Object object = iterator.next();
                if(object instanceof VertebraSpineLabelAnnotation)
                	((VertebraSpineLabelAnnotation)object).removeAnnotationAttributeChangeListener(this);	
			}
		}
		itsListeners.clear();
		super.clear();
	}

	public void readXML(Node theXmlNode) {
		if(theXmlNode!=null){
			super.readXML(theXmlNode);
			Node vertebraeXMLnodes[] = XMLUtility.findMultipleChildElement(theXmlNode, VertebraSpineLabelAnnotation.class.getSimpleName());
			//  parse the xml related to disks and vertebrae labels
		    if(vertebraeXMLnodes != null){
		    	for(int i = 0; i < vertebraeXMLnodes.length; i++){
		    		VertebraSpineLabelAnnotation a = SpineLabelXmlParserUtility.getVertebraSpineLabelAnnotation(vertebraeXMLnodes[i],itsStudyIPS.getStudy());
		    		if(a != null){
		    			// Setting the next index to the stored one first lets each loaded label
		    			// pass the contiguity test, and passing true skips the confirmation
		    			// dialogs.
		    			setNextVertebraIndex(a.getVertebraIndex());
		    			addVertebraAnnotation(a.getVertebraIndex(), a.getImageSelection(), a.getXPoint3D(), 
		    					                                                           a.getLabelPoint3D(), a.getImagePos(), true);
		    		}
		    	}
		    }
		}
	}
	
}
