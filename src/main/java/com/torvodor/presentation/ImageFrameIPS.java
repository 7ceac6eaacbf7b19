/*
 * Holds the editable display state for one frame of a study image and keeps it in step with
 * study-level and series-level sharing. Construction finds the image through the parent series and
 * builds a color or grayscale presentation state. It then copies values from the matching frame of
 * a referenced study, if any, and registers listeners on the study for sharing changes and shared
 * spine labels. An attribute counts as shared when this frame's state holds the very same Invert,
 * Orientation, Sharpen, WindowLevel or ZoomPan object as a series or study shared state; private
 * values wait in backup fields meanwhile. dispose releases the state and unhooks the listeners.
 */
package com.torvodor.presentation;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.presentation.StudyIPS.PresentationAttribute;
import com.torvodor.presentation.StudyIPS.ShareLevel;
import com.torvodor.presentation.StudyIPS.ShareListener;
import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLTag;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.BlendingPresentationState;
import com.torvodor.renderer.presentation.ColorPresentationState;
import com.torvodor.renderer.presentation.GrayscalePresentationState;
import com.torvodor.renderer.presentation.Invert;
import com.torvodor.renderer.presentation.Orientation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PseudoColorPresentationState;
import com.torvodor.renderer.presentation.Sharpen;
import com.torvodor.renderer.presentation.WindowLevel;
import com.torvodor.renderer.presentation.ZoomPan;
import com.torvodor.study.model.Image;
import com.torvodor.util.ReferenceCounted;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.Point;
import java.util.Collection;
import java.util.Objects;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * The mutable analog of an image frame instance possibly shared amongst several
 * StudyPS objects.
 */

public class ImageFrameIPS extends ReferenceCounted implements XMLObject
{
    private static final long serialVersionUID = 1L;
    
    // Obtain logger reference
    private static final Logger logger = Logger.getLogger(ImageFrameIPS.class);

    /**
     * Owning series; getParent().getParent() reaches the study, which supplies share levels,
     * shared states, the referenced study, the not-inherited set and the spine label set.
     */
    private SeriesIPS parent;
    
    private Image image; // Original DICOM data

    /**
     * Kept non-negative by the constructors; readXML treats a value at or above the image's frame
     * count as a mismatch, so valid frames run from 0 to the count minus one.
     */
    private int frameNumber;

    /**
     * Replaced as a whole by updatePresentationstate, readXML and setPSObject, and set to null by
     * dispose, so any method that dereferences it must not run after dispose.
     */
    private PresentationState presentationState;

    // Listens to change in sharing at study level. When it changes, we update
    // the sharing of the presentation attributes we have..
    private StudyIPS.ShareListener sharingListener;

    // Holds on to the presentation state attribute value changed when they are
    // auto-shared by selecting other presentation state attribute to prevent
    // loosing them.
    private Invert backupInvert;
    private Orientation backupOrientation;
    private Sharpen backupSharpen;
    private WindowLevel backupWindowLevel;
    private ZoomPan backupZoomPan;

    // variable for the spine label saving.
    private ChangeListener sharedSpineLabelChangeListener;
    
    // use this to keep track of when this image frame ips has already been disposed of
    private boolean disposed;

    /**
     * Last interpretation passed to the four-argument constructor or to
     * setPhotometricInterpretation; it stays null after the three-argument constructor.
     */
    private String itsphotometricInterpretation;

    /**
     * Passes a null interpretation, so createPresentationState falls back to the study XML, then
     * the DICOM object, then MONOCHROME2.
     */
    public ImageFrameIPS(SeriesIPS parent, String sopInstanceUid, int frameNumber) 
    {
        // default presentation state based on image
        this(parent, sopInstanceUid, frameNumber, null);
    }

    public ImageFrameIPS(SeriesIPS parent, String sopInstanceUid, int frameNumber, String photometricInterpretation) 
    {
        // The parent must be assigned first, because updatePresentationstate and the listener
        // registration below both navigate through getParent().
        this.parent = parent;
        this.image = parent.getSeries().getImage(sopInstanceUid);
        // Negative frame numbers clamp to zero, e.g. -3 becomes 0; larger values are kept as given
        // and are not checked against the image here.
        this.frameNumber = frameNumber < 0 ? 0 : frameNumber;

        // Stored before the state is built; the build itself uses the argument directly, so a null
        // here still gets resolved below.
        itsphotometricInterpretation = photometricInterpretation; 
        // If the parent series is itself a sharing destination, get the
        // presentation attributes from that..
        updatePresentationstate(photometricInterpretation);
        
        // On each study sharing change, this frame pushes its own value into the shared object
        // only when its key, in the form built by toImageFrameIpsKey, is among the preferred
        // frames; otherwise it just adopts the shared value.
        this.sharingListener = new ShareListener() {
            @Override
            public void sharingChanged(PresentationAttribute attribute,
                    ShareLevel oldLevel, 
                    ShareLevel newLevel,
                    Collection<String> preferredImageFrames) 
            {
                updateSharing(attribute, preferredImageFrames.contains(getImageFrameIpsKey()));
            }
        };
        
        // Registered only after the presentation state exists, since each callback reads it
        // through updateSharing; dispose removes this listener again.
        getParent().getParent().addSharingListener(sharingListener);
        this.disposed = false;
        registerForSpineLabelChanges();
    } 
    
    // Builds a presentation state for the given photometric interpretation,
    // carrying over the values of the current and the referenced one.
    private synchronized void updatePresentationstate(String photometricInterpretation) 
    {
        // The replacement's type follows the interpretation, so this call can switch a frame
        // between color and grayscale state classes.
        PresentationState newPS = createPresentationState(photometricInterpretation);
        
        if (this.presentationState != null) {
            // Current values move into the replacement first; the second argument is true when the
            // study does not share annotations with the referenced study.
            this.presentationState.copyTo(
                    newPS, 
                    !getParent().getParent().getAnnotationsSharedWithReferenced());
            // Detaches the old state so it no longer points back at this frame.
            this.presentationState.setParent(null);
        }
        
        this.presentationState = newPS;
        this.presentationState.setParent(this);

        // When this study references another one, the frame with the same series UID, SOP instance
        // UID and frame number is looked up there, and its values are copied over ours.
        StudyIPS referencedStudyIps = getParent().getParent().getReferencedStudyIps();
        if (referencedStudyIps != null) {
            SeriesIPS referencedSeriesIps = referencedStudyIps.getSeriesIps(getParent().getSeriesInstanceUid());
            ImageFrameIPS referencedImageFrameIps =
                referencedSeriesIps.getImageFrameIps(
                        getSopInstanceUid(), getFrameNumber(), photometricInterpretation);
            // Locks the referenced frame while its state is read, so its own synchronized methods
            // cannot replace that state during the copy.
            synchronized(referencedImageFrameIps) {
                referencedImageFrameIps.getPresentationState().copyTo(
                        this.presentationState,
                        !getParent().getParent().getAnnotationsSharedWithReferenced());
                // Attributes the study lists as not inherited are reset after the copy, so they do
                // not keep the referenced frame's values.
                StudyIPS.resetPresentationStateAttributes(this.presentationState, 
                        getParent().getParent().getNotInherited());
            }
            // Copy constructors give this frame distinct backup objects, so edits to one frame's
            // backup do not reach the referenced frame's backup.
            this.backupInvert = new Invert(referencedImageFrameIps.backupInvert);
            this.backupOrientation = new Orientation(referencedImageFrameIps.backupOrientation);
            this.backupSharpen = new Sharpen(referencedImageFrameIps.backupSharpen);
            this.backupWindowLevel = new WindowLevel(referencedImageFrameIps.backupWindowLevel);
            this.backupZoomPan = new ZoomPan(referencedImageFrameIps.backupZoomPan);
            
        } else {
            // Without a referenced study the earlier backups are dropped, so a later return to
            // NONE sharing starts from fresh default attributes.
            this.backupInvert = null;
            this.backupOrientation = null;
            this.backupSharpen = null;
            this.backupWindowLevel = null;
            this.backupZoomPan = null;
        }
        
        // With false, each attribute is aligned with the study's requested share level without
        // pushing this frame's values. The fresh state holds none of the shared objects, so
        // getSharing reports NONE and any STUDY or SERIES request switches to the shared object.
        updateSharing(PresentationAttribute.INVERT, false);
        updateSharing(PresentationAttribute.ORIENTATION, false);
        updateSharing(PresentationAttribute.SHARPEN, false);
        updateSharing(PresentationAttribute.WINDOW_LEVEL, false);
        updateSharing(PresentationAttribute.ZOOM_PAN, false);
        
    }

    /**
     * The interpretation is taken from the argument if non-empty, else the study XML, else the
     * DICOM PhotometricInterpretation attribute, else MONOCHROME2. Example: a null argument, empty
     * study XML and a DICOM value of RGB give a ColorPresentationState.
     */
    private PresentationState createPresentationState(String photometricInterpretation) 
    {
        PresentationState presentationState;
        String pi = 
            StringUtils.isNullOrEmpty(photometricInterpretation) ?
                    image.getPhotometricInterpretationFromStudyXML() : 
                    photometricInterpretation;
            if (StringUtils.isNullOrEmpty(pi)) {
                // Couldn't find it in study.xml, so read it from the DICOM object.
                DICOMDataObjectProxy aDicomObject = image.getDICOMObject();                
                if (aDicomObject != null) {
                    // A read failure is logged and leaves pi empty, so the MONOCHROME2 default
                    // below still applies and the method still returns a state.
                    try {
                        pi = aDicomObject.getString("PhotometricInterpretation");
                    } catch (DICOMProxyException exception) {
                        logger.error(
                                "Exception while retriving the PhotometricInterpretation", 
                                exception);
                    }
                }
            }
            if (StringUtils.isNullOrEmpty(pi)) {
              // Assume it to be the most used one
              pi = Renderable.PhotometricInterpretationType.MONOCHROME2.toString();
            }
            // Only the two base state types are built here; pseudo-color and blending states
            // arrive only through readXML or setPSObject.
            if (isColorImage(pi)) {
                presentationState = new ColorPresentationState();
            } else {
                presentationState = new GrayscalePresentationState();
            }
        
        return presentationState;
    }

    
    // Left out - GRAYSCALE & MONOCHROME1 & MONOCHROME2
    private static boolean isColorImage(String pi) 
    {
        // Exact, case-sensitive match against eight color interpretation names; any other string,
        // such as MONOCHROME1 or a lower-case rgb, yields false. pi must not be null, since equals
        // is called on it.
        boolean colorImage = false;
        
        if (pi.equals(Renderable.PhotometricInterpretationType.PALETTE_COLOR.toString()) ||
                pi.equals(Renderable.PhotometricInterpretationType.RGB.toString()) ||
                pi.equals(Renderable.PhotometricInterpretationType.YBR_FULL.toString()) ||
                pi.equals(Renderable.PhotometricInterpretationType.YBR_FULL_422.toString()) ||
                pi.equals(Renderable.PhotometricInterpretationType.YBR_ICT.toString()) ||
                pi.equals(Renderable.PhotometricInterpretationType.YBR_PARTIAL_420.toString()) ||
                pi.equals(Renderable.PhotometricInterpretationType.YBR_PARTIAL_422.toString()) ||
                pi.equals(Renderable.PhotometricInterpretationType.YBR_RCT.toString())) {
            colorImage = true;
        }
            
        return colorImage;  
    }

    /**
     * Make a cloned instance, with a new parent SeriesIPS object. The
     * presentation state gets cloned, but the image instance is shared.
     */
    public ImageFrameIPS(SeriesIPS newParent, ImageFrameIPS imageFrameIps) 
    {        
        // Locks the source so its state, backups and flag are read as one consistent snapshot.
        synchronized (imageFrameIps) {
            
            this.parent = newParent;
            this.image = imageFrameIps.image;
            this.frameNumber = imageFrameIps.frameNumber;

            // clone(true) gives the copy its own presentation state, and setParent ties that clone
            // to the new frame rather than the source.
            this.presentationState = imageFrameIps.presentationState.clone(true);
            this.presentationState.setParent(this);
            
            // Copy the back up values for sharing..
            this.backupInvert = new Invert(imageFrameIps.backupInvert);
            this.backupOrientation = new Orientation(imageFrameIps.backupOrientation);
            this.backupSharpen = new Sharpen(imageFrameIps.backupSharpen);
            this.backupWindowLevel = new WindowLevel(imageFrameIps.backupWindowLevel);
            this.backupZoomPan = new ZoomPan(imageFrameIps.backupZoomPan);
            
            this.disposed = imageFrameIps.disposed;
        }
        // The copy gets its own spine label listener, registered with the study of its new parent.
        registerForSpineLabelChanges();
    }

    /**
     * Creates a listener that, when the study's shared spine label set changes, notifies the
     * current presentation state's listeners if it is a valid PS object. Nothing is attached when
     * the study has no shared set; dispose detaches the listener.
     */
    private void registerForSpineLabelChanges() {
    	// Notify the presentation state when the shared spine labels change.
    	this.sharedSpineLabelChangeListener = new ChangeListener()
    	{
    	    @Override
    	    public void stateChanged(ChangeEvent changeEvent) {
    	        PresentationState presentationState = null;
    	        synchronized(this) {
    	        	presentationState = ImageFrameIPS.this.presentationState;
    	        }
    	    	// The state is fetched when the event arrives, so a state replaced by
    	    	// updatePresentationstate or readXML is the one notified.
    	    	if (presentationState.isValidPSObject()) {
                    // Notify each PS object that the marks have been added/removed. 
                    presentationState.notifyListeners(this.getClass().getSimpleName());
    	    	}
    	    }
    	};
    	if(this.getParent().getParent().getSharedSpineLabelSet() != null) {
    		this.getParent().getParent().getSharedSpineLabelSet().addChangeListener(this.sharedSpineLabelChangeListener);
    	}
    }
    
    
    /**
     * Getters lock this frame so they see values written by the synchronized mutators.
     */
    public synchronized SeriesIPS getParent() 
    {
        return this.parent;
    }

    public synchronized Image getImage() 
    {
        return this.image;
    }

    public synchronized int getFrameNumber() 
    {
        return this.frameNumber;
    }

    public synchronized String getSopInstanceUid() 
    {
        // The UID is read from the image each time; it feeds the XML output, the frame key and
        // lookups in the referenced study.
        return this.image.getServerIndependentSOPInstanceUID();
    }

    public synchronized String getSopClassUid() 
    {
        return this.image.getSOPClassUID();
    }
    
    /**
     * Returns the live object rather than a copy; it is null after dispose.
     */
    public synchronized PresentationState getPresentationState() 
    {
        return this.presentationState;
    }
    
    @Override
    public void readXML(Node node) 
    {
        // Nodes whose local name differs from this class's simple name are ignored entirely; only
        // a matching element replaces the state.
        synchronized (this) {
            
            // Ensure this is the appropriate type of node/tag.
            if (node.getLocalName().equals(this.getNodeName())) {
    
                // Save the SOP Instance UID and Frame Number for checking later.
                String sopInstanceUid = XMLUtility.getTagText(
                        XMLUtility.findSingleChildElement(node, "SOPInstanceUID"));
                // Integer.parseInt throws NumberFormatException for non-numeric text, which
                // propagates to the caller before any state is changed.
                int frameNumber = Integer.parseInt(
                        XMLUtility.getTagText(
                                XMLUtility.findSingleChildElement(node, "ImageFrameNumber")));
                
                // The parsed value is used only for the check below; readXML never changes the
                // frame's own frameNumber field.
                frameNumber = frameNumber < 0 ? 0 : frameNumber;
                
                // A UID mismatch or an out-of-range frame, e.g. frame 5 of a five-frame image, is
                // only logged; reading then continues into this frame's state.
                if (!image.getServerIndependentSOPInstanceUID().equals(sopInstanceUid) || 
                        frameNumber >= image.getNumberOfFrames()) {
                    
                    logger.warn("readXML(): " +
                            "Restoring serialized instance with SopInstanceUid: " +
                            sopInstanceUid +
                            ", frameNumber: " +
                            String.valueOf(frameNumber) +
                            " that doesn't match existing image with SopInstanceUid: " +
                            image.getServerIndependentSOPInstanceUID() +
                            ", frameCount: " + 
                            String.valueOf(image.getNumberOfFrames()));
                }
                
                // The old state is cleared and disposed before a replacement is chosen, so its
                // values do not carry over the way they do in updatePresentationstate.
                presentationState.clearAttributes();
                presentationState.dispose();
                
                // Get the right kind of presentation state object to create.
                Node psNode = XMLUtility.findSingleChildElement(node, XMLTag.COLORPS_TAG);
                // Tags are tried in the order color, pseudo-color, blending, grayscale, and the
                // first present fixes the state class. If none is found, a grayscale state is
                // still created and psNode stays null.
                if (psNode == null) {
                    psNode = XMLUtility.findSingleChildElement(node, XMLTag.PSEUDOCOLORPS_TAG);
                    if (psNode == null) {
                        psNode = XMLUtility.findSingleChildElement(node, XMLTag.BLENDINGPS_TAG);
                        if (psNode == null) {
                        	psNode = XMLUtility.findSingleChildElement(node, XMLTag.GRAYSACLEPS_TAG);
                        	this.presentationState = new GrayscalePresentationState();
                        }else{
                        	this.presentationState = new BlendingPresentationState();
                        }
                    }else{
                    	this.presentationState = new PseudoColorPresentationState();
                    }
                }else{
	                this.presentationState = new ColorPresentationState();
	            }
	            
            	// get annotations from referenced image frame ips
	            StudyIPS referencedStudyIps = getParent().getParent().getReferencedStudyIps();
	            // Annotations from the referenced frame are copied in before the XML is applied,
	            // under that frame's lock, with spine labels delinked from the source.
	            if (referencedStudyIps != null) {
	                SeriesIPS referencedSeriesIps = referencedStudyIps.getSeriesIps(getParent().getSeriesInstanceUid());
	                ImageFrameIPS referencedImageFrameIps =
	                    referencedSeriesIps.getImageFrameIps(getSopInstanceUid(), getFrameNumber());
	                synchronized(referencedImageFrameIps) {
	                    referencedImageFrameIps.getPresentationState().copyAnnotations(
	                            this.presentationState,
	                            !getParent().getParent().getAnnotationsSharedWithReferenced(),
	                            KeyImageManager.SpineLabelSharingType.DELINK_FROM_SOURCE_IPS,
	                            null);
	                }
	            } else {
	                logger.warn("Unable to retrieve annotations due to referenced StudyIPS is null");
	            }
	            
                // With no state element found, the new state keeps only the copied annotations and
                // its defaults.
                if ( psNode != null ) {
                    this.presentationState.readXML(psNode);
                }
	                
                // The parent link is set last, after the state is fully read.
                this.presentationState.setParent(this);
	        }    
        }
    }

    @Override
    public void writeXML(XMLPrintStream printStream) 
    {
        // Uses the default save options of PresentationState.
        writeXML(printStream, PresentationState.SaveOptions.DEFAULT);
    }

    /**
     * Elements are written in the order readXML expects: start tag, SOPInstanceUID,
     * ImageFrameNumber, the presentation state, end tag. The lock keeps the state from being
     * swapped mid-write.
     */
    public synchronized void writeXML(XMLPrintStream printStream, PresentationState.SaveOptions saveOption) 
    {
        printStream.println(XMLUtility.startTag(this.getNodeName()));
        printStream.printElement("SOPInstanceUID", getSopInstanceUid());
        printStream.printElement("ImageFrameNumber", getFrameNumber());
        
        this.presentationState.writeXML(printStream, saveOption, false);
        
        printStream.println(XMLUtility.endTag(this.getNodeName()));
    }

    @Override
    public String getNodeName() {
        // The class's simple name serves both as the XML tag written here and as the name readXML
        // checks for.
        return this.getClass().getSimpleName();
    }
    
    //
    // Returns string as follows:
    //
    //  ImageFrameIPS[Sop Class UID: 1.2.840....
    //                 Sop Instance UID: 1.2.3.4.1234.12341235
    //                 Frame Number: 0
    //                 Presentation State: 
    //                     PresentationState.toString()
    //
    @Override
    public String toString() 
    {
        // Entries are joined by commas on one line with a newline before the state's text, all
        // read under one lock.
        StringBuilder asString = new StringBuilder();
        
        synchronized (this) {
            
            asString.append(this.getClass().getSimpleName() + "[");
            asString.append("SOP Class UID: " + getSopClassUid() + ", ");
            asString.append("SOP Instance UID: " + getSopInstanceUid() + ", ");
            asString.append("Frame Number: " + String.valueOf(getFrameNumber()) + ", ");
            asString.append("Presentation State: \n" + this.presentationState.toString());
        }
        
        return asString.toString();
    }

    /**
     * A second call only logs a warning. The first releases the state through predispose,
     * clearAttributes and dispose in that order, then unhooks both listeners from the study;
     * afterwards presentationState is null.
     */
    protected void dispose() 
    {
        synchronized (this) {
            
            if (disposed) {
                logger.warn("dispose(): called multiple times.");
            } else {
                
                this.presentationState.predispose();
                this.presentationState.clearAttributes();
                this.presentationState.dispose();
                this.presentationState = null;
                // Stop listening to the shared spine labels.
                if(this.getParent().getParent().getSharedSpineLabelSet() != null) {
                	this.getParent().getParent().getSharedSpineLabelSet().removeChangeListener(sharedSpineLabelChangeListener);
                }
                this.sharedSpineLabelChangeListener = null;
                // Ends sharing callbacks for this frame by removing the listener held in
                // sharingListener.
                this.getParent().getParent().removeSharingListener(this.sharingListener);
                this.disposed = true;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable 
    {
        // Fallback for owners that never called dispose: it logs a warning and runs the same
        // cleanup before the superclass finalizer.
        if (!disposed) {
            
            logger.warn("finalize(): called before dipose() called, owner should have freed the instance.");
            dispose();
        }
        
        super.finalize();
    }
    
    /**
     * This method clears all the cad objects from the prescntation state for a imageFrameIPS
     */
    public synchronized void clearMgCadMarkings() 
    {
        // CAD markings are cleared only on a valid PS object; otherwise the call does nothing.
        if(this.presentationState.isValidPSObject()) {
            this.presentationState.clearCADMarkings();
        }
    }
    
    public synchronized boolean haveAnnotationsChanged() 
    {
        return this.presentationState.isAnnotationChanged();
    }
    
    public synchronized void setAnnotationsChanged(boolean annotationsChanged) 
    {
        // Sets the flag on the current state, so replacing that state later loses it.
        this.presentationState.setAnnotationChanged(annotationsChanged);
    }
    
    /**
     * Dispatches to the handler for the attribute. Each handler does nothing when the frame's
     * current level already equals the study's requested level; shareOurValue true copies this
     * frame's values into the target object.
     */
    private void updateSharing(PresentationAttribute attribute, boolean shareOurValue) {
        switch (attribute) 
        {
        case INVERT:
            updateInvertSharing(shareOurValue);
            break;
            
        case ORIENTATION:
            updateOrientationSharing(shareOurValue);
            break;
            
        case SHARPEN:
            updateSharpenSharing(shareOurValue);
            break;
            
        case WINDOW_LEVEL:
            updateWindowLevelSharing(shareOurValue);
            break;
            
        case ZOOM_PAN:
            updateZoomPanSharing(shareOurValue);
            break;
            
        default:
            logger.warn("updateSharing(): " +
                    "Received update request for attribute: " +
                    attribute.toString() +
                    ", which is not supported for sharing.");
            break;
        }
    }

    /**
     * Example: requested SERIES, current NONE. The private Invert becomes the backup, the series
     * shared Invert becomes ours, and with shareOurValue its invert and auto-invert take our
     * previous values. A later request for NONE restores the backup, or a default Invert if none
     * exists.
     */
    private void updateInvertSharing(boolean shareOurValue) 
    {
        SeriesIPS seriesIps = getParent();
        StudyIPS studyIps = seriesIps.getParent();
        ShareLevel requestedLevel = studyIps.getSharing(PresentationAttribute.INVERT);
        ShareLevel currentLevel = this.getSharing(PresentationAttribute.INVERT);
        if (!Objects.equals(requestedLevel, currentLevel)) {
            
            // The backup is taken only when leaving NONE, so moving between STUDY and SERIES keeps
            // the earlier private value.
            if (currentLevel == ShareLevel.NONE) {
                this.backupInvert = this.presentationState.getInvert();
            }
            
            Invert invert = null;
            if (requestedLevel == ShareLevel.STUDY) { 
                invert = studyIps.getSharedPresentationState().getInvert();
            } else if (requestedLevel == ShareLevel.SERIES) {
                invert = seriesIps.getSharedPresentationState().getInvert();
            } else {
                invert = (this.backupInvert == null) ? new Invert() : this.backupInvert;
            }
            
            // At STUDY or SERIES level the target is the shared object, so writing our values
            // changes it for every frame that holds that same object.
            if (shareOurValue) {
                invert.setInvert(this.presentationState.getInvert().isInvert());
                invert.setAutoInvert(this.presentationState.getInvert().isAutoInvert());
            }

            // The identity check skips a redundant set when this frame already holds the chosen
            // object.
            if (this.presentationState.getInvert() != invert) {
                this.presentationState.setInvert(invert);
            }
        }
    }

    private void updateOrientationSharing(boolean shareOurValue) 
    {
        SeriesIPS seriesIps = getParent();
        StudyIPS studyIps = seriesIps.getParent();
        ShareLevel requestedLevel = studyIps.getSharing(PresentationAttribute.ORIENTATION);
        ShareLevel currentLevel = this.getSharing(PresentationAttribute.ORIENTATION);
        
        if (!Objects.equals(requestedLevel, currentLevel)) {
            if (currentLevel == ShareLevel.NONE) {
                this.backupOrientation = this.presentationState.getOrientation();
            }

            Orientation orientation = null;
            if (requestedLevel == ShareLevel.STUDY) { 
                orientation = studyIps.getSharedPresentationState().getOrientation();
            } else if (requestedLevel == ShareLevel.SERIES) {
                orientation = seriesIps.getSharedPresentationState().getOrientation();
            } else {
                orientation = (this.backupOrientation == null) ? new Orientation() : this.backupOrientation;
            }
            
            // Only an initialized orientation is pushed; an uninitialized one leaves the target's
            // rotation and flip as they were.
            if (shareOurValue && this.presentationState.getOrientation().isInitialized()) {
                // The initialized check is to prevent stomping of the orientation.
                orientation.setRotateAndFlip(
                        this.presentationState.getOrientation().getRotation(), 
                        this.presentationState.getOrientation().isFlip());
            }
            
            if (this.presentationState.getOrientation() != orientation) {
                this.presentationState.setOrientation(orientation);
            }
        }
    }

    /**
     * Follows the same steps as invert sharing, carrying only the sharpen value.
     */
    private void updateSharpenSharing(boolean shareOurValue) 
    {
        SeriesIPS seriesIps = getParent();
        StudyIPS studyIps = seriesIps.getParent();
        ShareLevel requestedLevel = studyIps.getSharing(PresentationAttribute.SHARPEN);
        ShareLevel currentLevel = this.getSharing(PresentationAttribute.SHARPEN);
        
        if (!Objects.equals(requestedLevel, currentLevel)) {
            if (currentLevel == ShareLevel.NONE) {
                this.backupSharpen = this.presentationState.getSharpenAttribute();
            }

            Sharpen sharpen = null;
            if (requestedLevel == ShareLevel.STUDY) { 
                sharpen = studyIps.getSharedPresentationState().getSharpenAttribute();
            } else if (requestedLevel == ShareLevel.SERIES) {
                sharpen = seriesIps.getSharedPresentationState().getSharpenAttribute();
            } else {
                sharpen = (this.backupSharpen == null) ? new Sharpen() : this.backupSharpen;
            }
            
            if (shareOurValue) {
                sharpen.setSharpen(this.presentationState.getSharpenAttribute().getSharpen());
            }
            
            if (this.presentationState.getSharpenAttribute() != sharpen) {
                this.presentationState.setSharpen(sharpen);
            }
        }
    }

    private void updateWindowLevelSharing(boolean shareOurValue) 
    {
        SeriesIPS seriesIps = getParent();
        StudyIPS studyIps = seriesIps.getParent();
        ShareLevel requestedLevel = studyIps.getSharing(PresentationAttribute.WINDOW_LEVEL);
        ShareLevel currentLevel = this.getSharing(PresentationAttribute.WINDOW_LEVEL);
        
        if (!Objects.equals(requestedLevel, currentLevel)) {
            if (currentLevel == ShareLevel.NONE) {
                this.backupWindowLevel = this.presentationState.getWindowLevel();
            }

            WindowLevel windowLevel = null;
            if (requestedLevel == ShareLevel.STUDY) { 
                windowLevel = studyIps.getSharedPresentationState().getWindowLevel();
            } else if (requestedLevel == ShareLevel.SERIES) {
                windowLevel = seriesIps.getSharedPresentationState().getWindowLevel();
            } else {
                windowLevel = (this.backupWindowLevel == null) ? new WindowLevel() : this.backupWindowLevel;
            }
            
            // When pushing our value, the series shared state's user-changed flag is also set from
            // ours, at STUDY as well as SERIES level.
            if (shareOurValue) {
                seriesIps.getSharedPresentationState().setUserChangedWindowLevel(
                        presentationState.isUserChangedWindowLevel());
                windowLevel.setWindowLevel(
                        this.presentationState.getWindowLevel().getWindowWidth(), 
                        this.presentationState.getWindowLevel().getWindowCenter());
                windowLevel.setInitialized(
                        this.presentationState.getWindowLevel().isInitialized());
            }

            // Do not set the window level if the NONE is set and the generated window level is (0, 0) as they 
            // actually do not have any window center and width values.
            if (this.presentationState.getWindowLevel() != windowLevel && !(requestedLevel == ShareLevel.NONE &&
                windowLevel.getWindowCenter() == 0.0 && windowLevel.getWindowWidth() == 0.0)) {
                this.presentationState.setWindowLevel(windowLevel);
            }
        }
    }

    private void updateZoomPanSharing(boolean shareOurValue) 
    {
        SeriesIPS seriesIps = getParent();
        StudyIPS studyIps = seriesIps.getParent();
        ShareLevel requestedLevel = studyIps.getSharing(PresentationAttribute.ZOOM_PAN);
        ShareLevel currentLevel = this.getSharing(PresentationAttribute.ZOOM_PAN);
        
        // In case of MG, 2D, do not allow the sharing 
        if (!this.image.isEnhancedMultiFrame() &&
                MammoUtils.isModalityMG(getParent().getParent().getStudy().getSeriesModalities())) {
            
            requestedLevel = StudyIPS.ShareLevel.NONE;
        }
        
        if (!Objects.equals(requestedLevel, currentLevel)) {
            
            if (currentLevel == ShareLevel.NONE) {
                this.backupZoomPan = this.presentationState.getZoomPan();
            }

            ZoomPan zoomPan = null;
            if (requestedLevel == ShareLevel.STUDY) { 
                zoomPan = studyIps.getSharedPresentationState().getZoomPan();
            } else if (requestedLevel == ShareLevel.SERIES) {
                zoomPan = seriesIps.getSharedPresentationState().getZoomPan();
            } else {
                zoomPan = (this.backupZoomPan == null) ? new ZoomPan() : this.backupZoomPan;
            }
            
            // With an initialized zoom/pan, pan (when present), zoom and presentation mode are
            // pushed; if only the presentation mode is initialized, zoom and mode are pushed and
            // pan is left as is.
            if (shareOurValue && this.presentationState.getZoomPan().isInitialized()) {
                
                Point panXy = this.presentationState.getZoomPan().getPanXY();
                if (panXy != null) {
                    zoomPan.setPan(panXy.x,panXy.y);
                }
                zoomPan.setZoom(this.presentationState.getZoomPan().getZoom());
                zoomPan.setPresentationMode(this.presentationState.getZoomPan().getPresentationMode());
                
            } else if (shareOurValue && this.presentationState.getZoomPan().isPresentationModeInitialized()) {

                zoomPan.setZoom(this.presentationState.getZoomPan().getZoom());
                zoomPan.setPresentationMode(this.presentationState.getZoomPan().getPresentationMode());
            }
                
            // Returning to NONE with a zoom of exactly 1.0 keeps the current object instead of
            // switching to the backup or default.
            if (this.presentationState.getZoomPan() != zoomPan &&
                    !(requestedLevel == ShareLevel.NONE && 
                            zoomPan.getZoom() == 1.0)) {
                this.presentationState.setZoomPan(zoomPan);
            }
        }
    }
    
    /**
     * Compares by object identity: SERIES if our attribute object is the series shared state's,
     * else STUDY if it is the study's, else NONE. SERIES is checked first, so an object held by
     * both reports SERIES, and a null shared state skips that level.
     */
    private ShareLevel getSharing(PresentationAttribute attribute) 
    {
        ShareLevel shareLevel = ShareLevel.NONE;
        
        switch (attribute) 
        {
            case INVERT:
                if ((this.getParent().getSharedPresentationState() != null) && 
                        (this.presentationState.getInvert() == this.getParent().getSharedPresentationState().getInvert())) {
                    shareLevel = ShareLevel.SERIES;
                }else if ((this.getParent().getParent().getSharedPresentationState() != null) && 
                        ( this.presentationState.getInvert() == this.getParent().getParent().getSharedPresentationState().getInvert())) {
                    shareLevel = ShareLevel.STUDY;
                } 
                break;
                
            case ORIENTATION:
                if ((this.getParent().getSharedPresentationState() != null) && 
                        (this.presentationState.getOrientation() == this.getParent().getSharedPresentationState().getOrientation())) {
                    shareLevel = ShareLevel.SERIES;
                }else if ((this.getParent().getParent().getSharedPresentationState() != null) &&
                        (this.presentationState.getOrientation() == this.getParent().getParent().getSharedPresentationState().getOrientation())) { 
                    shareLevel = ShareLevel.STUDY;
                }
                break;
                
            case SHARPEN:
                if ((this.getParent().getSharedPresentationState() != null) && 
                        (this.presentationState.getSharpenAttribute() == this.getParent().getSharedPresentationState().getSharpenAttribute())) {
                    shareLevel = ShareLevel.SERIES;
                }else if ((this.getParent().getParent().getSharedPresentationState() != null) &&
                    ( this.presentationState.getSharpenAttribute() == this.getParent().getParent().getSharedPresentationState().getSharpenAttribute())) { 
                    shareLevel = ShareLevel.STUDY;
                }
                break;
                
            case WINDOW_LEVEL:
                if ((this.getParent().getSharedPresentationState() != null) && 
                        (this.presentationState.getWindowLevel() == this.getParent().getSharedPresentationState().getWindowLevel())) {
                    shareLevel = ShareLevel.SERIES;
                }else if ((this.getParent().getParent().getSharedPresentationState() != null) &&
                    ( this.presentationState.getWindowLevel() == this.getParent().getParent().getSharedPresentationState().getWindowLevel())) { 
                    shareLevel = ShareLevel.STUDY;
                }
                break;
                
            case ZOOM_PAN:
                if ((this.getParent().getSharedPresentationState() != null) && 
                        (this.presentationState.getZoomPan() == this.getParent().getSharedPresentationState().getZoomPan())) {
                    shareLevel = ShareLevel.SERIES;
                }else if ((this.getParent().getParent().getSharedPresentationState() != null) &&
                    ( this.presentationState.getZoomPan() == this.getParent().getParent().getSharedPresentationState().getZoomPan())) { 
                    shareLevel = ShareLevel.STUDY;
                }
                break;
                
            default:
                logger.warn("updateSharing(): " +
                        "Received request for sharing level for attribute: " + attribute.toString() +
                        ", which is not supported for sharing.");
                break;
        }
        
        return shareLevel;
    }

    public String getImageFrameIpsKey() {
        return toImageFrameIpsKey(getSopInstanceUid(), getFrameNumber());
    }
    
    public static String toImageFrameIpsKey(String sopInstanceUid, int frameNumber) {
        return sopInstanceUid + "\\" + String.valueOf(frameNumber);
    }

    /**
     * Set the  PS object.
     *
     * @param thePSObjct the PS object
     */
    public synchronized void setPSObject(final PresentationState thePSObjct) {
        // Replaces the state without disposing or copying the previous one; null is accepted and
        // skips the parent link. Sharing levels then follow whatever attribute objects the new
        // state holds.
        this.presentationState = thePSObjct;
        if(this.presentationState != null) {
            this.presentationState.setParent(this);
        }
    }


    public synchronized void setPhotometricInterpretation(String photometricInterpretation)
    {
        // Stored even when no rebuild follows, so getphotometricInterpretation returns the last
        // value set.
        itsphotometricInterpretation = photometricInterpretation;

        boolean hasMismatchedPresentation = (isColorImage(photometricInterpretation)
                && (presentationState instanceof ColorPresentationState))
                || (!isColorImage(photometricInterpretation)
                && (presentationState instanceof GrayscalePresentationState));

        if (!hasMismatchedPresentation) {
            return;
        }
        // Rebuilding carries the current values into the new state and reapplies the referenced
        // study's values and the study's share levels.
        updatePresentationstate(photometricInterpretation);

    }

    /**
     * Unlike the other getters this is not synchronized; it returns null until an interpretation
     * has been given.
     */
    public String getphotometricInterpretation()
    {
        return itsphotometricInterpretation;
    }
    
    
}
