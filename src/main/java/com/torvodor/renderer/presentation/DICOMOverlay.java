/*
 * Builds the text annotations shown in the four corners of a displayed DICOM image, along with
 * patient orientation edge labels, a 50 mm ruler and a mammography view-code marker.
 * loadAnnotations or refreshAnnotations fills four raw corner lists from the modality's overlay
 * preferences through DicomOverlayUtilities. reorientDICOMOverlay then copies those lists into
 * four reoriented lists, and for mammography it gathers them into one row or column according to
 * the patient's posterior edge on screen. The drawing getters getCount, getAnnotation and
 * getAnnotations read only the reoriented lists, so a load must be followed by a reorientation
 * before any change shows. Image, frame, presentation state and image set come from the attached
 * ImageWindow when there is one, and otherwise from fields set through the second constructor or
 * the setters.
 */
package com.torvodor.renderer.presentation;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.DicomOverlayItem;
import com.torvodor.preferences.model.DicomOverlayPreference;
import com.torvodor.presentation.xml.XMLObject;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.FontUtils;
import com.torvodor.util.ImageOrientationRelativeToPatient;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.preferences.DICOMOverlaysPanel;
import com.torvodor.viewer.util.DicomOverlayUtilities;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyUtils;
import com.zennerel.util.PatientIDPair;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class DICOMOverlay implements XMLObject {
    /**
     * Used only when reorientDICOMOverlay fails to find the posterior edge; the other posterior
     * edge lookups print the stack trace instead.
     */
    private static Logger        itsLogger = Logger.getLogger(DICOMOverlay.class);

    private static boolean itsIsRenderer_S_I_InsteadOf_H_F = false;

    // Highlight overlay types and their replacements used for DICOM print
    private static final Map<String, String> itsDICOMOverlayTypeMap = new HashMap<String, String>(){
        {
            // No key is a substring of another key, so which key matches a given tag does not
            // depend on the HashMap's iteration order.
            put( "BOLDHILITE_", "BOLDWHITEREG_" );
            put( "BOLDHILITESM_", "BOLDWHITESM_" );
            put( "BOLDHILITELG_", "BOLDWHITELG_" );
        }
    };

    /**
     * Half-length in pixels of a ruler tick. constructRuler also stores this value as both the
     * tick count and the half-tick count.
     */
    public static final int TICK_HALF_SIZE = 5;

    /**
     * Preference singleton captured at construction. getOverlayPrefs and clone read the overlay
     * settings through it.
     */
    private final PreferenceManager itsPrefs;

    /**
     * Defines where an annotation lies. DO NOT SORT
     */
    public enum DicomOverlayLocations {
        /**
         * Corner names used by the count and annotation getters, and for the view-code marker
         * corner.
         */
        UPPERLEFT, UPPERRIGHT, LOWERLEFT, LOWERRIGHT
    }

    public static enum POSITION {
        /**
         * Edges of the overlay used to place the two rulers and to test where the top edge lands
         * after rotation.
         */
        TOP, BOTTOM, LEFT, RIGHT
    };

    /**
     * Starts as the general overlay preference font. setFont and the two adjustOverlayFont methods
     * can replace it, and the three font getters read whichever font is current.
     */
    private Font itsFont = null;
    /**
     * When non-null, the window takes priority over the four fields below in getImage,
     * getFrameNumber, getPresentationState, getImageSet and the visibility check.
     */
    private ImageWindow itsImageWindow;
    private Image itsImageModel;
    private int itsFrameNumber;
    private PresentationState itsPresentationState;
    private ReadOnlyImageSet itsImageSet;
    /**
     * Read by isDICOMOverlayVisible only when no window is attached. There, true selects the full
     * field list instead of the minimal one in updateLowerLeftOverlays.
     */
    private boolean isDICOMOverlayVisible;
    // there will be collection of annotations for this DICOMOverlay, because
    // there could be multiple overlays specified in one of the locations
    protected Vector<String> itsUpperLeftOverlays = new Vector<String>();

    /**
     * Raw corner lists hold each quadrant's text before any reorientation. refreshAnnotations
     * clears them, loadAnnotations fills them, and adjustOverlayTypeDICOMPrint rewrites their
     * entries in place.
     */
    protected Vector<String> itsUpperRightOverlays = new Vector<String>();

    protected Vector<String> itsLowerLeftOverlays = new Vector<String>();

    protected Vector<String> itsLowerRightOverlays = new Vector<String>();

    /**
     * Corner of the mammography view-code marker in unrotated image space.
     * constructViewCodeForMammo sets it, and reorientMGViewCodeOverlay maps it through rotation
     * and flip; it stays UPPERLEFT until set.
     */
    protected DicomOverlayLocations itsPositionOfVCOverlay = DicomOverlayLocations.UPPERLEFT;

    /**
     * Holds the row label, its opposite, the column label and its opposite, in that order.
     * getPatientOrientation works only when the list has exactly four entries.
     */
    private ArrayList<String> itsLabelsPatOrientation = new ArrayList<String>();

    /**
     * Rebuilt on every getRuler call. It is null when the pixel spacing is missing or not
     * positive, or when there is no image.
     */
    private RulerObject itsRuler;

    /**
     * A non-static inner class, so each instance also keeps a reference to its DICOMOverlay. The h
     * and v fields are the start points of the horizontal and vertical rulers, in pixels inside
     * the overlay bounds.
     */
    public class RulerObject {
        public int vRuler_x_, vRuler_y_;
        public int hRuler_x_, hRuler_y_;
        /**
         * Ruler lengths in pixels along x and y, already swapped when the display rotation puts
         * the image's top edge on a side.
         */
        public int rulerDeltaX_, rulerDeltaY_;
        public int rulerTickCount_;
        public int rulerNumHalfTicks_;
        /**
         * Set true when the horizontal ruler is on the top edge, so its ticks point into the
         * image; false when it sits on the bottom.
         */
        public boolean rulerTicksPointDown_;
        /**
         * Set true when the vertical ruler is on the left edge, so its ticks point into the image.
         */
        public boolean rulerTicksPointRight_;
        /**
         * Always set false by constructRuler.
         */
        public boolean dicomLateralityLabelOnHRuler_;
        public boolean drawRuler_ = false;
    }

    /**
     * These are the corner lists that the drawing getters read. reorientDICOMOverlay clears and
     * refills them from the raw lists, and they stay empty until it has run.
     */
    private Vector<String> itsReorientedUpperLeftOverlays = new Vector<String>();
    private Vector<String> itsReorientedUpperRightOverlays = new Vector<String>();
    private Vector<String> itsReorientedLowerLeftOverlays = new Vector<String>();
    private Vector<String> itsReorientedLowerRightOverlays = new Vector<String>();

    /**
     * Built lazily by getMGViewCodeAndLocation and reused by later calls, even when a later call
     * passes a different image.
     */
    private MGViewCodeObject itsMGViewCodeObject = null;
    /**
     * Holds a new PatientIDPair built from the ID passed to setMasterID or refreshAnnotations.
     * updateLowerLeftOverlays passes it on to addAnnotations.
     */
    private PatientIDPair masterID = null;

    /**
     * Every constructor runs this first. It sets the font from the general (null-modality) overlay
     * preference, or from that preference's default when none is stored.
     */
    protected DICOMOverlay() {
        itsPrefs = PreferenceManager.getInstance();
        DicomOverlayPreference aDicomPref = itsPrefs.getDicomOverlay(null);
        if (aDicomPref == null){
            aDicomPref = DicomOverlayPreference.getDefaultDicomOverlay(null);
        }
        itsFont = new Font(aDicomPref.getFontName(), aDicomPref.getFontStyle(), aDicomPref.getFontSize());
    }

    /**
     * Image, frame, presentation state, image set and visibility are then read from the window on
     * demand, not stored here.
     */
    public DICOMOverlay( ImageWindow theImageWindow ) {
        this();
        itsImageWindow = theImageWindow;
    }

    /**
     * For use without a window. The values are held as given and returned by the getters; the
     * visibility flag picks full or minimal lists in updateLowerLeftOverlays.
     */
    public DICOMOverlay( Image itsImageModel, int itsFrameNumber, PresentationState itsPresentationState, ReadOnlyImageSet itsImageSet, boolean isDICOMOverlayVisible ) {
        this();
        this.itsImageModel = itsImageModel;
        this.itsFrameNumber = itsFrameNumber;
        this.itsPresentationState = itsPresentationState;
        this.itsImageSet = itsImageSet;
        this.isDICOMOverlayVisible = isDICOMOverlayVisible;
    }

    // Any outside method will set the masterID instance variable so that it can be stored for later use.
    public void setMasterID(PatientIDPair masterID){
        // Wraps the argument in a new PatientIDPair rather than keeping the caller's reference.
        this.masterID = new PatientIDPair(masterID);
    }
    
    /**
     * Used to refresh the annotations in certain situations where the view config changes, but the order of the image does not.
     * @param theFullOverlay
     * @param theModality
     * @param masterID
     */
    public void refreshAnnotations(boolean theFullOverlay, String theModality, PatientIDPair masterID){
	// Clearing is needed because loadAnnotations does not clear these lists or the orientation
	// labels itself. Without it, the labels would grow past four and getPatientOrientation would
	// return null.
	itsUpperLeftOverlays.clear();
	itsLowerLeftOverlays.clear();
	itsUpperRightOverlays.clear();
	itsLowerRightOverlays.clear();
	itsLabelsPatOrientation.clear();
	// Stores the ID for later updateLowerLeftOverlays calls, while the argument itself goes to
	// loadAnnotations.
	this.masterID = new PatientIDPair(masterID);
	loadAnnotations(theFullOverlay, theModality, masterID);
	// Requires a presentation state; listeners are told with the key DicomOverlay. The reoriented
	// lists are not rebuilt here, so reorientDICOMOverlay must still run before the new text is
	// drawn.
	getPresentationState().notifyListeners("DicomOverlay");
    }

    public boolean loadAnnotations(boolean theFullOverlay, String theModality) {
        // Passes null as the master ID, not the stored masterID field.
        return loadAnnotations( theFullOverlay, theModality, null );
    }
    
    /**
     * This is where annotations are stored compiled into a variety of Vectors based on their location. It's important to note any getAnnotation methods
     * will then grab information pulled in here and pass it to those methods for drawing.
     * @param theFullOverlay
     * @param theModality
     * @param masterID
     * @return
     */
    public boolean loadAnnotations(boolean theFullOverlay, String theModality, PatientIDPair masterID ) {
        // Needs the image, its series and its study. When any of them is missing, it returns false
        // and loads nothing.
        if (getImage() == null || getImage().getOwner() == null || getImage().getOwner().getOwner() == null)
            return false;

        ReadOnlyImageSet anImageSet = getImageSet();
        // isMG is set before the rename below, so a BTO image still counts as MG and still skips
        // the orientation labels.
        Boolean isMG = "MG".equals( theModality );
        // A BTO image set looks up the MG_TOMO overlay preferences instead of the MG ones.
        if ( isMG && StudyUtils.isBTOImageSet( anImageSet ) ) // BTO cube image
            theModality = "MG_TOMO";

        boolean aIsLeftJustify = false;
        boolean aIsRightJustify = false;

        // Get the fields from the DicomPreferences to show in the four
        // quadrants.
        DicomOverlayPreference aDicomPref = getOverlayPrefs( theModality );
        DicomOverlayItem[] overlayItems = aDicomPref.getDicomOverlays();
        // false selects the preference's minimal field list instead of the full one.
        if ( theFullOverlay == false ) {
            overlayItems = aDicomPref.getMinimalOverlays();
        }

        // The target lists below pair quadrant 1 with upper left, 3 with upper right, 2 with lower
        // left and 4 with lower right.
        DicomOverlayItem[] aUpperLeftFields = DICOMOverlaysPanel.getQuadrantOverlays(1, overlayItems);
        DicomOverlayItem[] aUpperRightFields = DICOMOverlaysPanel.getQuadrantOverlays(3, overlayItems);
        DicomOverlayItem[] aLowerLeftFields = DICOMOverlaysPanel.getQuadrantOverlays(2, overlayItems);
        DicomOverlayItem[] aLowerRightFields = DICOMOverlaysPanel.getQuadrantOverlays(4, overlayItems);

        // get the annotations from the dicom image based on the fields
        // specified.
        Study aStudy = getImage().getOwner().getOwner();
        // These values come from the window when one is attached, so the text reflects the
        // window's current image and frame.
        PresentationState aPS = getPresentationState();
        Image anImageModel = getImage();
        int aFrameNumber = getFrameNumber();
        
        
        if ( aIsLeftJustify ) {
            DicomOverlayUtilities.addAnnotations( aStudy, anImageSet, aPS, aUpperLeftFields, itsUpperLeftOverlays, anImageModel, aFrameNumber, null, null, itsImageWindow, masterID );
            DicomOverlayUtilities.addAnnotations( aStudy, anImageSet, aPS, aUpperRightFields, itsUpperLeftOverlays, anImageModel, aFrameNumber, null, null, itsImageWindow, masterID );

            DicomOverlayUtilities.addAnnotations( aStudy, anImageSet, aPS, aLowerLeftFields, itsLowerLeftOverlays, anImageModel, aFrameNumber, null, null, itsImageWindow, masterID );
            DicomOverlayUtilities.addAnnotations( aStudy, anImageSet, aPS, aLowerRightFields, itsLowerLeftOverlays, anImageModel, aFrameNumber, null, null, itsImageWindow, masterID );
        } else if ( aIsRightJustify ) {
            DicomOverlayUtilities.addAnnotations( aStudy, anImageSet, aPS, aUpperLeftFields, itsUpperRightOverlays, anImageModel, aFrameNumber, null, null, itsImageWindow, masterID );
            DicomOverlayUtilities.addAnnotations( aStudy, anImageSet, aPS, aUpperRightFields, itsUpperRightOverlays, anImageModel, aFrameNumber, null, null, itsImageWindow, masterID );

            DicomOverlayUtilities.addAnnotations( aStudy, anImageSet, aPS, aLowerLeftFields, itsLowerRightOverlays, anImageModel, aFrameNumber, null, null, itsImageWindow, masterID );
            DicomOverlayUtilities.addAnnotations( aStudy, anImageSet, aPS, aLowerRightFields, itsLowerRightOverlays, anImageModel, aFrameNumber, null, null, itsImageWindow, masterID );
        } else {
            // Each quadrant's fields are rendered into the raw list of the same corner.
            DicomOverlayUtilities.addAnnotations( aStudy, anImageSet, aPS, aUpperLeftFields, itsUpperLeftOverlays, anImageModel, aFrameNumber, null, null, itsImageWindow, masterID );
            DicomOverlayUtilities.addAnnotations( aStudy, anImageSet, aPS, aUpperRightFields, itsUpperRightOverlays, anImageModel, aFrameNumber, null, null, itsImageWindow, masterID );

            DicomOverlayUtilities.addAnnotations( aStudy, anImageSet, aPS, aLowerLeftFields, itsLowerLeftOverlays, anImageModel, aFrameNumber, null, null, itsImageWindow, masterID );
            DicomOverlayUtilities.addAnnotations( aStudy, anImageSet, aPS, aLowerRightFields, itsLowerRightOverlays, anImageModel, aFrameNumber, null, null, itsImageWindow, masterID );
        }

        // Labels are appended to the shared label list, and only for non-MG images that have
        // orientation data.
        ImageOrientationRelativeToPatient anImageOrientRelativeToPatient = anImageModel.getImageOrientRelativeToPatient( aFrameNumber );
        if ( anImageOrientRelativeToPatient != null && isMG == false ) {
            // Only the first character of each orientation label is used.
            String aLabel = getImagePatientOrientationLabel( anImageOrientRelativeToPatient
                    .getImageRowPatientOrientationLabel() );
            if ( aLabel != null && aLabel.length() > 0 ) {
                String aLeftLabel = aLabel.substring( 0, 1 );
                itsLabelsPatOrientation.add( aLeftLabel );
                // The opposite of an unrecognised letter is null, and that null is still added, so
                // the list can hold four entries with a null among them.
                aLeftLabel = getNextOrientationLabel( aLeftLabel );
                itsLabelsPatOrientation.add( aLeftLabel );
            }

            aLabel = getImagePatientOrientationLabel( anImageOrientRelativeToPatient
                    .getImageColumnPatientOrientationLabel() );
            if ( aLabel != null && aLabel.length() > 0 ) {
                String aBottomLabel = aLabel.substring( 0, 1 );
                itsLabelsPatOrientation.add( aBottomLabel );
                aBottomLabel = getNextOrientationLabel( aBottomLabel );
                itsLabelsPatOrientation.add( aBottomLabel );
            }
        }

        // Counts the configured fields, not the text produced. The result is true whenever any
        // quadrant has a field, whatever the fields resolve to.
        int aTotalAnnoations = aUpperLeftFields.length + aUpperRightFields.length + aLowerLeftFields.length
                + aLowerRightFields.length;
        return aTotalAnnoations > 0 ? true : false;
    }

    /**
     * Reloads only the lower left annotations.
     */
    public void updateLowerLeftOverlays() {
        // While the window defers overlays, nothing is reloaded.
        if ( itsImageWindow != null && itsImageWindow.deferDisplayingOverlays() ) {
            return;
        }
        Image anImage = getImage();
        if ( anImage == null || anImage.getOwner() == null || anImage.getOwner().getOwner() == null )
            return;
        // Unlike loadAnnotations, the modality comes from the image's series rather than from a
        // caller argument, and a null modality skips the reload.
        String aModality = anImage.getOwner().getModality();
        if ( aModality != null ) {
            ReadOnlyImageSet anImageSet = getImageSet();
            if ( "MG".equals( aModality ) && StudyUtils.isBTOImageSet( anImageSet ) ) // BTO cube image
                aModality = "MG_TOMO";

            DicomOverlayPreference aDicomPref = getOverlayPrefs( aModality );
            DicomOverlayItem[] overlayItems = aDicomPref.getDicomOverlays();
            // Visibility decides full versus minimal lists here; loadAnnotations takes that choice
            // as a parameter instead.
            if ( !isDICOMOverlayVisible() ) {
                overlayItems = aDicomPref.getMinimalOverlays();
            }
            // Only the lower-left raw list is cleared and refilled. The reoriented lists keep the
            // old text until reorientDICOMOverlay runs again.
            itsLowerLeftOverlays.clear();
            DicomOverlayItem[] aLowerLeftFields = DICOMOverlaysPanel.getQuadrantOverlays(2, overlayItems);
            // get the annotations from the dicom image based on the fields
            // specified.
            Study aStudy = getImage().getOwner().getOwner();
            PresentationState aPS = getPresentationState();
            DicomOverlayUtilities.addAnnotations( aStudy, anImageSet, aPS, aLowerLeftFields, itsLowerLeftOverlays,
                    getImage(), getFrameNumber(), null, null, itsImageWindow, masterID );
        } 
    }

    /**
     * The window's flag wins when a window is attached; otherwise the constructor's value is used.
     */
    private boolean isDICOMOverlayVisible() {
        if ( itsImageWindow != null ) {
            return itsImageWindow.isDICOMOverlayVisible();
        } else {
            return isDICOMOverlayVisible;
        }
    }

    private String getImagePatientOrientationLabel( String theLabel ) {
        String aImageColumnPatientOrientationLabel = theLabel;
        // Compares the whole label, ignoring case, so only a one-letter H or F is swapped. A null
        // label is returned unchanged.
        if ( aImageColumnPatientOrientationLabel != null && itsIsRenderer_S_I_InsteadOf_H_F ) {
            // use I and S in place of F and H
            aImageColumnPatientOrientationLabel = ( aImageColumnPatientOrientationLabel.equalsIgnoreCase( "H" ) ? "S"
                    : aImageColumnPatientOrientationLabel );
            aImageColumnPatientOrientationLabel = ( aImageColumnPatientOrientationLabel.equalsIgnoreCase( "F" ) ? "I"
                    : aImageColumnPatientOrientationLabel );
        }
        return aImageColumnPatientOrientationLabel;
    }

    public void loadAnnotations(int theAngle, boolean theIsFlip, IPSOverlayInterface theIPOverlayInterface) {

        // Only reorients the raw lists already loaded into the drawing lists; it does not read any
        // preferences.
        reorientDICOMOverlay( theAngle, theIsFlip, theIPOverlayInterface );

    }

    private void constructViewCodeForMammo(Image theImageModel, int theFrameNumber) {
        // Replaces the view-code object first, so an early return leaves an empty object and keeps
        // the previous marker corner.
        itsMGViewCodeObject = new MGViewCodeObject();
        if ( theImageModel == null )
            return;
        // With no laterality for the frame, no view code or corner is set.
        String aLaterality = theImageModel.getLaterality( theFrameNumber );
        if ( aLaterality == null )
            return;

        String[] aViewCodeACRBI_RADSEquivalents = theImageModel.getViewCodeACRBI_RADSEquivalents();
        // Index 2 of the equivalents array holds the code tested below, so the array must have at
        // least three entries.
        if ( aViewCodeACRBI_RADSEquivalents == null || aViewCodeACRBI_RADSEquivalents[ 2 ] == null ) {
            return;
        }

        String aOrigViewCode = aViewCodeACRBI_RADSEquivalents[ 2 ];
        // get mammo view code(Triplet) from MammoUtils
        String viewCode = MammoUtils.getMammoLateralityAndViewCodeACRBI_RADSEquivalents( theImageModel, theFrameNumber );
        itsMGViewCodeObject.setViewCodeOverlay( viewCode );

        // The patient orientation, the vertical flag and the laterality together decide where the
        // axilla falls on screen.
        String aPatOrient = theImageModel.getPatientOrientation( theFrameNumber );
        boolean itsVerticalXRay = false;
        // Either code sets the vertical X-ray flag passed to getPatientAxillaOnScreen.
        if ( aOrigViewCode.contains( "R-10242" ) || aOrigViewCode.contains( "R-10244" ) ) {
            itsVerticalXRay = true;
        }

        int pos = ImageOrientationUtils.getPatientAxillaOnScreen( aPatOrient, itsVerticalXRay, aLaterality );

        int anEdge = -1;

        try {
            // Uses angle 0 and no flip, so the corner is worked out for the unrotated image;
            // reorientMGViewCodeOverlay applies the display rotation later. If the lookup throws,
            // the edge stays -1.
            anEdge = ImageOrientationUtils.getPatientPosteriorEdgeOnScreen( aLaterality, aPatOrient, 0, false );
        } catch (RuntimeException anException) {
            anException.printStackTrace();
        }

        // Axilla position 0 puts the marker on the upper row and any other value on the lower row.
        // Posterior edge 3 puts it on the right, and any other edge, including -1, on the left.
        // For example, position 1 with edge 3 gives LOWERRIGHT.
        if ( pos == 0 ) {
            if ( anEdge == 3 ) {
                itsPositionOfVCOverlay = DicomOverlayLocations.UPPERRIGHT;
            } else {
                itsPositionOfVCOverlay = DicomOverlayLocations.UPPERLEFT;
            }
        } else {
            if ( anEdge == 3 ) {
                itsPositionOfVCOverlay = DicomOverlayLocations.LOWERRIGHT;
            } else {
                itsPositionOfVCOverlay = DicomOverlayLocations.LOWERLEFT;
            }
        }
    }

    // the origin of coordinates for setting the position of dicom overlays is
    // (0,0) upper left. From UL, the X coordinate increases towards right and Y
    // coordinate increases towards Bottom.
    void constructRuler(int theAngle, boolean theIsFlip, float[] thePixelMM, IPSOverlayInterface theIPSOverlayInterface) {
        // Reset first, so that every early return leaves getRuler returning null.
        itsRuler = null;
        // Needs a spacing array whose first value is positive; the negated test also rejects NaN.
        // Index 1 is read below as well, so the array needs two values.
        if ( thePixelMM == null || !( thePixelMM[0] > 0 ) )
            return;

        POSITION aPosition;
        if (getImage() == null)
            return;

        String aModality = "";
        Image anImageModel = getImage();
        int aFrameNumber = getFrameNumber();
        if (anImageModel == null)
            return;

        // Without a series the modality stays empty, which keeps the default ruler placement.
        if (anImageModel.getOwner() != null)
            aModality = anImageModel.getOwner().getModality();
        String aLaterality = anImageModel.getLaterality( aFrameNumber );
        String aPatientOrientation = anImageModel.getPatientOrientation( aFrameNumber );

        int vRuler_x, vRuler_y;
        int hRuler_x, hRuler_y;
        boolean rulerTicksPointDown, rulerTicksPointRight;

        // The bounds are copied and moved to the origin, so ruler coordinates are measured from
        // the overlay's own upper-left corner.
        Rectangle aRect = new Rectangle( theIPSOverlayInterface.getBounds() );
        aRect.setLocation( 0, 0 );

        itsRuler = new RulerObject();
        // we want to draw an approx 50 mm long ruler either on a horizontal or
        // a vertical edge.
        itsRuler.rulerDeltaX_ = Math.round( 50f / thePixelMM[0] );
        // Lengths in pixels for 50 mm. For example, with 0.1 mm per pixel, 50 / 0.1 gives 500
        // pixels. Index 0 sets the x length and index 1 the y length.
        itsRuler.rulerDeltaY_ = Math.round( 50f / thePixelMM[1] );

        // The top edge is mapped through the display rotation and flip. If it lands on a side, the
        // image axes are turned on screen, so the x and y lengths trade places.
        aPosition = POSITION.TOP;
        aPosition = reOrientPosition( aPosition, theIsFlip, theAngle );
        // if the ruler is vertical then swap deltaX and deltaY
        if ( aPosition == POSITION.LEFT || aPosition == POSITION.RIGHT ) {
            int aTempDelta = itsRuler.rulerDeltaX_;
            itsRuler.rulerDeltaX_ = itsRuler.rulerDeltaY_;
            itsRuler.rulerDeltaY_ = aTempDelta;
        }

        // By default, the horizontal ruler runs along the bottom and the vertical one along the
        // left; only mammography workflows can move them.
        POSITION anHRulerEdge = POSITION.BOTTOM;
        POSITION aVRulerEdge = POSITION.LEFT;
        itsRuler.dicomLateralityLabelOnHRuler_ = false;
        
        if ( MammoUtils.isMGWorkflowSupported( aModality ) ) {
            int anEdge = -1;
            try {
                if (aLaterality != null)
                    anEdge = ImageOrientationUtils.getPatientPosteriorEdgeOnScreen( aLaterality, aPatientOrientation,theAngle, theIsFlip );
            } catch (RuntimeException anException) {
                anException.printStackTrace();

            }
            // Posterior edge 0 or 1 keeps the default placement, 2 moves the horizontal ruler to
            // the top, and 3 moves the vertical ruler to the right. An edge of -1, from a failed
            // lookup or a missing laterality, also keeps the default.
            if ( anEdge == 0 ) {
                anHRulerEdge = POSITION.BOTTOM;
                aVRulerEdge = POSITION.LEFT; // left
            } else if ( anEdge == 1 ) {

                anHRulerEdge = POSITION.BOTTOM;
                aVRulerEdge = POSITION.LEFT;
            } else if ( anEdge == 2 ) {

                anHRulerEdge = POSITION.TOP;
                aVRulerEdge = POSITION.LEFT;
            } else if ( anEdge == 3 ) {

                anHRulerEdge = POSITION.BOTTOM;
                aVRulerEdge = POSITION.RIGHT; // right
            }
        }

        // The vertical ruler sits one pixel inside the left edge, or at width - 2 on the right,
        // and is centred vertically. For example, with height 800 and a y length of 500, it starts
        // at 400 - 250 = 150.
        if ( aVRulerEdge == POSITION.LEFT ) {
            vRuler_x = aRect.x + 1;
            vRuler_y = aRect.y + aRect.height / 2 - itsRuler.rulerDeltaY_ / 2;
            rulerTicksPointRight = true;
        } else { // POSITION.RIGHT ==
            vRuler_x = aRect.x + aRect.width - 2;
            vRuler_y = aRect.y + aRect.height / 2 - itsRuler.rulerDeltaY_ / 2;
            rulerTicksPointRight = false;
        }

        // The horizontal ruler is centred the same way and sits three pixels above the bottom or
        // two below the top, with its ticks pointing into the image.
        if ( anHRulerEdge == POSITION.BOTTOM ) {
            hRuler_x = aRect.x + aRect.width / 2 - itsRuler.rulerDeltaX_ / 2;
            hRuler_y = aRect.y + aRect.height - 3;
            rulerTicksPointDown = false; // ticks point up
        } else { // POSITION.TOP ==
            hRuler_x = aRect.x + aRect.width / 2 - itsRuler.rulerDeltaX_ / 2;
            hRuler_y = aRect.y + 2;
            rulerTicksPointDown = true; // ticks point down
        }

        // construct and return the data
        itsRuler.vRuler_x_ = vRuler_x;
        itsRuler.vRuler_y_ = vRuler_y;
        itsRuler.hRuler_x_ = hRuler_x;
        itsRuler.hRuler_y_ = hRuler_y;
        // Both counts take TICK_HALF_SIZE, that is 5.
        itsRuler.rulerTickCount_ = TICK_HALF_SIZE;
        itsRuler.rulerNumHalfTicks_ = TICK_HALF_SIZE;
        itsRuler.rulerTicksPointDown_ = rulerTicksPointDown;
        itsRuler.rulerTicksPointRight_ = rulerTicksPointRight;
        itsRuler.drawRuler_ = true;

    }

    /**
     * Rebuilds the ruler on each call, so the result matches the current angle, flip and bounds.
     * The bounds interface must not be null once the spacing check passes.
     */
    public RulerObject getRuler(int theAngle, boolean theIsFlip, float[] thePixelMM, IPSOverlayInterface theIPSOverlayInterface) {

        constructRuler( theAngle, theIsFlip, thePixelMM, theIPSOverlayInterface );
        return itsRuler;
    }

    /**
     * Get the orientation antipode. Given A, return P and so on.
     * 
     * @param theLabel
     * @return
     */
    private String getNextOrientationLabel(String theLabel) {
        String aNextLabel = null;
        if ( theLabel == null )
            return null;

        // Matching is exact and case-sensitive, so any other string, including a lower-case
        // letter, gives null.
        if ( theLabel.compareTo( "L" ) == 0 ) {
            aNextLabel = "R";
        } else if ( theLabel.compareTo( "R" ) == 0 ) {
            aNextLabel = "L";
        } else if ( theLabel.compareTo( "I" ) == 0 ) {
            aNextLabel = "S";
        } else if ( theLabel.compareTo( "S" ) == 0 ) {
            aNextLabel = "I";
        } else if ( theLabel.compareTo( "A" ) == 0 ) {
            aNextLabel = "P";
        } else if ( theLabel.compareTo( "P" ) == 0 ) {
            aNextLabel = "A";
        } else if ( theLabel.compareTo( "F" ) == 0 ) {
            aNextLabel = "H";
        } else if ( theLabel.compareTo( "H" ) == 0 ) {
            aNextLabel = "F";
        }
        return aNextLabel;
    }

    /**
     * Builds the four edge labels for the given rotation and flip. It returns null unless exactly
     * four labels were collected, meaning both the row label and the column label were found.
     * loadAnnotations only appends the labels, and only refreshAnnotations and
     * getSimpleDCICOMOverlays clear them, so loading twice without a refresh leaves eight entries
     * and this returns null.
     */
    public String[] getPatientOrientation(int theRotate, boolean theIsFlip) {
        if ( itsLabelsPatOrientation == null || itsLabelsPatOrientation.size() != 4 ) {
            return null;
        }

        // ORDER: TOP, RIGHT, BOTTOM LEFT
        String[] aPatientsOrientation = new String[]{ itsLabelsPatOrientation.get( 1 ),
                itsLabelsPatOrientation.get( 3 ), itsLabelsPatOrientation.get( 0 ), itsLabelsPatOrientation.get( 2 ) };

        // Example with labels L, R, P, A: the base order is R, A, L, P. Rotating by 90 without a
        // flip shifts it right by one to P, R, A, L. shiftArray returns a new array, so the base
        // order is left untouched.
        if ( !theIsFlip ) {
            switch ( theRotate ) {
            case 90:
                return shiftArray( aPatientsOrientation, 1 );
            case 180:
                return shiftArray( aPatientsOrientation, 2 );
            case 270:
                return shiftArray( aPatientsOrientation, 3 );
            }
        }

        // A flip at angle 0 swaps the top and bottom labels, so R, A, L, P becomes L, A, R, P. The
        // swap works in place on the array it is given.
        if ( theIsFlip && theRotate == 0 ) {
            return swapStringArrayElement( aPatientsOrientation, 0, 2 );
        }

        // when flipped, rotate first and then swap the first and third labels
        if ( theIsFlip ) {
            // At 90 with a flip, the shifted P, R, A, L becomes A, R, P, L.
            switch ( theRotate ) {
            case 90:
                return swapStringArrayElement( shiftArray( aPatientsOrientation, 1 ), 0, 2 );
            case 180:
                return swapStringArrayElement( shiftArray( aPatientsOrientation, 2 ), 0, 2 );
            case 270:
                return swapStringArrayElement( shiftArray( aPatientsOrientation, 3 ), 0, 2 );
            }
        }
        // Reached for angle 0 without a flip, and for any angle other than 0, 90, 180 or 270,
        // flipped or not. In those cases the unrotated order is returned.
        return aPatientsOrientation;
    }

    /**
     * Swaps two string array elements positions.
     * @param theStrings
     * @param theFirstIndex
     * @param theSecondIndex
     * @return
     */
    private String[] swapStringArrayElement(String[] theStrings, int theFirstIndex, int theSecondIndex) {
        // A null array, or an index that is negative or past the end, returns the input untouched
        // instead of throwing.
        if ( theStrings == null || theFirstIndex >= theStrings.length || theSecondIndex >= theStrings.length
                || theFirstIndex < 0 || theSecondIndex < 0 ) {
            return theStrings;
        }

        String aTemp = theStrings[ theFirstIndex ];
        theStrings[ theFirstIndex ] = theStrings[ theSecondIndex ];
        theStrings[ theSecondIndex ] = aTemp;

        return theStrings;
    }

    /**
     * Rotates the elements right by the shift, moving the last ones to the front. For a shift of 1
     * on T, R, B, L, the first loop puts L at index 0 and the second loop copies T, R, B into
     * indices 1 to 3, giving L, T, R, B.
     */
    private String[] shiftArray(String[] theStrings, int theShiftValue) {
        if ( theStrings == null ) {
            return null;
        }
        int anArrayLength = theStrings.length;

        String[] aNewString = new String[anArrayLength];

        // Shifts wrap modulo the length, so a shift of 5 on four items acts as 1. The array must
        // not be empty, because the modulo would then divide by zero.
        theShiftValue = theShiftValue % anArrayLength;

        int anIndex = anArrayLength - 1;

        for (int i = theShiftValue - 1; i > -1; i--) {
            if ( anIndex > -1 ) {
                aNewString[ i ] = theStrings[ anIndex ];
                anIndex--;
            }
        }

        anIndex = 0;

        // Fills the remaining slots from index 0 of the source onward, keeping the original order.
        for (int i = theShiftValue; i < anArrayLength; i++) {
            if ( anIndex < anArrayLength ) {
                aNewString[ i ] = theStrings[ anIndex ];
                anIndex++;
            }
        }

        return aNewString;
    }

    /**
     * getFont.
     * 
     * @return Font
     */
    public Font getFont() {
        return itsFont;
    }

    /**
     * setFont.
     * 
     * @param theFont -
     *            Font
     */
    public void setFont(Font theFont) {
        itsFont = theFont;
    }

    /**
     * getFontName.
     * 
     * @return String
     */
    public String getFontName() {
        // The font name, size and style getters all read the current font, so they reflect any
        // fitted size from the adjustOverlayFont methods.
        return itsFont.getFontName();
    }

    /**
     * getFontSize.
     * 
     * @return int
     */
    public int getFontSize() {
        return itsFont.getSize();
    }

    /**
     * getFontStyle.
     * 
     * @return int
     */
    public int getFontStyle() {
        return itsFont.getStyle();
    }

    /**
     * getCount.
     * 
     * @param theLocation -
     *            DicomOverlayLocations
     * @return int
     */
    public int getCount(DicomOverlayLocations theLocation) {
        // Counts come from the reoriented lists, so they are zero until reorientDICOMOverlay has
        // run.
        switch ( theLocation ) {
        case UPPERLEFT:
            return itsReorientedUpperLeftOverlays.size();
        case UPPERRIGHT:
            return itsReorientedUpperRightOverlays.size();
        case LOWERLEFT:
            return itsReorientedLowerLeftOverlays.size();
        case LOWERRIGHT:
            return itsReorientedLowerRightOverlays.size();
        default:
            return 0;
        }
    }

    /**
     * getAnnotation.
     * 
     * @param theLocation -
     *            DicomOverlayLocations
     * @param theIndex -
     *            int
     * @return String
     */
    public String getAnnotation(DicomOverlayLocations theLocation, int theIndex) {
        // Reads the reoriented lists. An index outside 0 to getCount - 1 makes elementAt throw
        // ArrayIndexOutOfBoundsException.
        switch ( theLocation ) {
        case UPPERLEFT:
            return itsReorientedUpperLeftOverlays.elementAt( theIndex );
        case UPPERRIGHT:
            return itsReorientedUpperRightOverlays.elementAt( theIndex );
        case LOWERLEFT:
            return itsReorientedLowerLeftOverlays.elementAt( theIndex );
        case LOWERRIGHT:
            return itsReorientedLowerRightOverlays.elementAt( theIndex );
        default:
            return "";
        }
    }

    /**
     * Copies the annotations into dest starting at offset, optionally in
     * reverse order, followed by a null separator.
     * 
     * @return the offset following the separator
     */
    private int getAnnotations(Vector<String> annotations, String[] dest, int offset, boolean reverse) {
        // dest must have room for count + 1 slots from offset; the public getAnnotations reserves
        // that room.
        int count = annotations.size();
        for (int i = 0; i < count; i++) {
            dest[ offset + i ] = annotations.elementAt( reverse ? (count - 1) - i : i );
        }
        dest[ offset + count ] = null;
        return offset + count + 1;
    }

    /**
     * getAnnotations.
     * 
     * @return String[]
     */
    public String[] getAnnotations() {
        // Packs all four corners in the order upper left, upper right, lower left, lower right,
        // each followed by a null, with the lower corners reversed. Example: UL a, b; UR empty; LL
        // c, d; LR e gives length 5 + 4 = 9, laid out as a, b, null, null, d, c, null, e, null.
        int[] counts = { itsReorientedUpperLeftOverlays.size(),
                itsReorientedUpperRightOverlays.size(), itsReorientedLowerLeftOverlays.size(),
                itsReorientedLowerRightOverlays.size() };
        String[] res = new String[counts[ 0 ] + counts[ 1 ] + counts[ 2 ] + counts[ 3 ] + 4];
        int offset = 0;
        offset = getAnnotations( itsReorientedUpperLeftOverlays, res, offset, false );
        offset = getAnnotations( itsReorientedUpperRightOverlays, res, offset, false );
        offset = getAnnotations( itsReorientedLowerLeftOverlays, res, offset, true );
        getAnnotations( itsReorientedLowerRightOverlays, res, offset, true );
        return res;
    }

    /**
     * setAnnotation.
     * 
     * @param theLocation -
     *            DicomOverlayLocations
     * @param theIndex -
     *            int
     * @param theOverlayText -
     *            String
     */
    public void setAnnotation(DicomOverlayLocations theLocation, int theIndex, String theOverlayText) {
    }

    /**
     * removeAnnotation.
     * 
     * @param theLocation -
     *            DicomOverlayLocations
     * @param theIndex -
     *            int
     */
    public void removeAnnotation(DicomOverlayLocations theLocation, int theIndex) {
    }

    /**
     * removeAnnotation.
     * 
     * @param theLocation -
     *            DicomOverlayLocations
     */
    public void removeAnnotation(DicomOverlayLocations theLocation) {
    }

    /**
     * toString.
     * 
     * @return String
     */
    public String toString() {
        StringBuilder aString = new StringBuilder();
        aString.append( getClass().getName() + "Font = " + itsFont + "]" );
        return aString.toString();
    }

    /**
     * Maps an overlay corner to the corner it occupies after the given
     * rotation and flip, using a 10x10 square with (0,0) at the upper left.
     */
    private DicomOverlayLocations reOrientOverlayPosition(DicomOverlayLocations thePosition, boolean theIsFlip,
            int theAngle) {
        // LOWERLEFT uses the default point (0, 10), and the other corners use the other corners of
        // a 10 by 10 square.
        Point aPoint = new Point( 0, 10 );
        Dimension dim = new Dimension( 10, 10 );
        if ( thePosition == DicomOverlayLocations.UPPERLEFT ) {
            aPoint = new Point( 0, 0 );
        } else if ( thePosition == DicomOverlayLocations.UPPERRIGHT ) {
            aPoint = new Point( 10, 0 );
        } else if ( thePosition == DicomOverlayLocations.LOWERRIGHT ) {
            aPoint = new Point( 10, 10 );
        }
        Point aReOrientPoint = PresentationStateUtils.reOrientPoint( aPoint, dim, theAngle, theIsFlip );
        if ( aReOrientPoint == null )
            return thePosition;
        // x of 0 means the left side and any other x means the right. y must be exactly 0 or 10;
        // otherwise, or when reOrientPoint returns null, the input corner is kept.
        if ( aReOrientPoint.x == 0 ) {
            if ( aReOrientPoint.y == 0 ) {
                return DicomOverlayLocations.UPPERLEFT;
            } else if ( aReOrientPoint.y == 10 ) {
                return DicomOverlayLocations.LOWERLEFT;
            }
        } else {
            if ( aReOrientPoint.y == 0 ) {
                return DicomOverlayLocations.UPPERRIGHT;
            } else if ( aReOrientPoint.y == 10 ) {
                return DicomOverlayLocations.LOWERRIGHT;
            }
        }
        return thePosition;
    }

    // Maps an edge to the edge it occupies after the given rotation and flip.
    private POSITION reOrientPosition(POSITION thePosition, boolean theIsFlip, int theAngle) {
        // Starts at the top-edge midpoint (5, 0); the other edges use their own midpoints on the
        // same 10 by 10 square.
        int x = 5;
        int y = 0;

        Point aPoint = new Point( x, y );
        Dimension dim = new Dimension( 10, 10 );
        if ( thePosition == POSITION.LEFT ) {
            aPoint = new Point( 0, 5 );
        } else if ( thePosition == POSITION.RIGHT ) {
            aPoint = new Point( 10, 5 );
        } else if ( thePosition == POSITION.BOTTOM ) {
            aPoint = new Point( 5, 10 );
        }

        Point aReOrientPoint = PresentationStateUtils.reOrientPoint( aPoint, dim, theAngle, theIsFlip );
        if ( aReOrientPoint == null )
            return thePosition;
        // x of 5 means a horizontal edge. Otherwise y must be 5 and x must be 0 or 10 for a side
        // edge. Any other result, or null, keeps the input edge.
        if ( aReOrientPoint.x == 5 ) {
            if ( aReOrientPoint.y == 0 ) {
                return POSITION.TOP;
            } else if ( aReOrientPoint.y == 10 ) {
                return POSITION.BOTTOM;
            }
        } else {
            if ( aReOrientPoint.y == 5 ) {
                if ( aReOrientPoint.x == 0 ) {
                    return POSITION.LEFT;
                } else if ( aReOrientPoint.x == 10 ) {
                    return POSITION.RIGHT;
                }
            }
        }
        return thePosition;
    }

    /**
     * getMGViewCodeAndLocation.
     * @param theAngle
     * @param theIsFlip
     * @return MGViewCodeObject
     */
    public MGViewCodeObject getMGViewCodeAndLocation(int theAngle, boolean theIsFlip, Image theImageModel, int theFrameNumber) {
        // The view code is built once per object. Later calls reuse it and only recompute its
        // screen corner for the given angle and flip.
        if ( itsMGViewCodeObject == null ) {
            constructViewCodeForMammo(theImageModel, theFrameNumber );
        }
        if ( itsMGViewCodeObject != null ) {
            reorientMGViewCodeOverlay(theAngle, theIsFlip, theImageModel);
        }

        return itsMGViewCodeObject;
    }

    private void reorientMGViewCodeOverlay(int theAngle, boolean theIsFlip, Image theImageModel) {
        // With no image or no series, the marker position is left as it was.
        if ( theImageModel == null )
            return;
        Series aSeries = theImageModel.getOwner();
        if ( aSeries == null )
            return;
        
        // The position pair uses 1 for the upper row and 3 for the lower row, then 2 for the left
        // column and 4 for the right. For example, LOWERRIGHT gives 3, 4 and UPPERLEFT gives 1, 2.
        final int REPLACEMENT_LOCATION = 2;
        final int VIEWCODE_LOCATION = 3;

        // Maps the unrotated corner from constructViewCodeForMammo through the current rotation
        // and flip.
        DicomOverlayLocations aPositionOfVCOverlay = reOrientOverlayPosition( itsPositionOfVCOverlay, theIsFlip, theAngle );
        int aPosition[] = new int[ 2 ];
        if ( aPositionOfVCOverlay == DicomOverlayLocations.LOWERLEFT ) {
            aPosition[ 0 ] = VIEWCODE_LOCATION;
            aPosition[ 1 ] = REPLACEMENT_LOCATION;
        } else if ( aPositionOfVCOverlay == DicomOverlayLocations.LOWERRIGHT ) {
            aPosition[ 0 ] = 3;
            aPosition[ 1 ] = 4;
        } else if ( aPositionOfVCOverlay == DicomOverlayLocations.UPPERLEFT ){
            aPosition[ 0 ] = 1;
            aPosition[ 1 ] = 2;
        } else if ( aPositionOfVCOverlay == DicomOverlayLocations.UPPERRIGHT ) {
            aPosition[ 0 ] = 1;
            aPosition[ 1 ] = 4;
        }

        itsMGViewCodeObject.setViewCodePosition( aPosition );

    }
    /**
     * Rebuilds the four drawing lists from the raw lists. It must run after any load, refresh or
     * in-place change to the raw lists before that change shows.
     */
    public void reorientDICOMOverlay(int theAngle, boolean theIsFlip, IPSOverlayInterface theIPOverlayInterface) {
        // Cleared first, so repeated calls do not duplicate text.
        itsReorientedUpperLeftOverlays.clear();
        itsReorientedUpperRightOverlays.clear();
        itsReorientedLowerLeftOverlays.clear();
        itsReorientedLowerRightOverlays.clear();
        
        if (theIPOverlayInterface != null){
            Image anImage = theIPOverlayInterface.getImageModel();
            int aFrameNumber = theIPOverlayInterface.getImageFrameNumber();
            if (anImage != null){
                Series aSeries = anImage.getOwner();
                if (aSeries != null){
                    String aModality = aSeries.getModality();
                    String aLaterality = anImage.getLaterality( aFrameNumber );
                    String aPatientOrientation = anImage.getPatientOrientation( aFrameNumber );
                    // Only mammography workflows with a laterality regroup the corners; everything
                    // else falls through to the plain copy at the end.
                    if (MammoUtils.isMGWorkflowSupported( aModality )){
                        int anEdge = -1;
                        try{
                            if (aLaterality != null)
                                anEdge = ImageOrientationUtils.getPatientPosteriorEdgeOnScreen( aLaterality, aPatientOrientation, theAngle, theIsFlip );
                        }catch(RuntimeException anException){
                            // A failed lookup is logged and leaves the edge at -1, which also
                            // leads to the plain copy.
                            itsLogger.error(anException.getMessage());
                        }
                        // Edge 0 gathers everything onto the lower row. Example: UL a, UR b, LL c
                        // with LR empty gives lower left a and lower right c, b. With a non-empty
                        // lower right, c would stay on the left instead.
                        if ( anEdge == 0 ) {
                            itsReorientedLowerLeftOverlays.addAll( itsUpperLeftOverlays );
                            if ( itsLowerRightOverlays.size() == 0 ) {
                                itsReorientedLowerRightOverlays.addAll( itsLowerLeftOverlays );
                            } else {
                                itsReorientedLowerLeftOverlays.addAll( itsLowerLeftOverlays );
                            }
                            itsReorientedLowerRightOverlays.addAll( itsLowerRightOverlays );
                            itsReorientedLowerRightOverlays.addAll( itsUpperRightOverlays );
                            return;
                        } else if ( anEdge == 1 ) {
                            itsReorientedUpperLeftOverlays.addAll(itsUpperRightOverlays);
                            itsReorientedUpperLeftOverlays.addAll(itsUpperLeftOverlays);
                            itsReorientedLowerLeftOverlays.addAll( itsLowerLeftOverlays );
                            itsReorientedLowerLeftOverlays.addAll(itsLowerRightOverlays);
                            return;
                        } else if ( anEdge == 2 ) {
                            itsReorientedUpperLeftOverlays.addAll( itsUpperLeftOverlays );
                            if ( itsUpperRightOverlays.size() == 0 ) {
                                itsReorientedUpperRightOverlays.addAll( itsLowerLeftOverlays );
                            } else {
                                itsReorientedUpperLeftOverlays.addAll( itsLowerLeftOverlays );
                            }
                            itsReorientedUpperRightOverlays.addAll( itsUpperRightOverlays );
                            itsReorientedUpperRightOverlays.addAll( itsLowerRightOverlays );
                            return;
                        } else if ( anEdge == 3 ) {
                            itsReorientedUpperRightOverlays.addAll( itsUpperRightOverlays );
                            itsReorientedUpperRightOverlays.addAll( itsUpperLeftOverlays );
                            itsReorientedLowerRightOverlays.addAll(itsLowerLeftOverlays);
                            itsReorientedLowerRightOverlays.addAll( itsLowerRightOverlays );
                            return;
                        }
                    }
                }
            }
        }
        // Plain copy: each corner keeps its own text.
        itsReorientedLowerLeftOverlays.addAll( itsLowerLeftOverlays );
        itsReorientedLowerRightOverlays.addAll( itsLowerRightOverlays );
        itsReorientedUpperRightOverlays.addAll(itsUpperRightOverlays);
        itsReorientedUpperLeftOverlays.addAll(itsUpperLeftOverlays);
    }

    /**
     * This function will adjust the font size based on available viewport size.
     * 
     * @param theScreenHeight
     */
    public void adjustOverlayFontViewport(int theScreenHeight) {
        Font aDefaultOverlayFont = getFont();
        if ( aDefaultOverlayFont != null ) {
            // The replacement keeps the name and style but takes its size from FontUtils' fit for
            // the given height.
            Font anOverrideOverlayFont = FontUtils.getFontToFitViewport( aDefaultOverlayFont.getName(),
                aDefaultOverlayFont.getStyle(), theScreenHeight, null );
            setFont( anOverrideOverlayFont );
        }
    }

    /**
     * This function will adjust the font size for DICOM Print.
     * 
     * @param theWidth
     */
    public void adjustOverlayFontDicomPrint(int theWidth) {

        Font aDefaultOverlayFont = getFont();
        int anImageWindowWidth = theWidth;
        if ( aDefaultOverlayFont != null ) {
            // Same as the viewport version, but the size is fitted to a print width instead of a
            // height.
            Font anOverrideOverlayFont = FontUtils.getFontToFitDicomPrint( aDefaultOverlayFont.getName(),
                aDefaultOverlayFont.getStyle(), anImageWindowWidth, null );
            setFont( anOverrideOverlayFont );
        }
    }

    /**
     * Adjust the overlay if present "BOLDHILITE_" etc.
     */
    public void adjustOverlayTypeDICOMPrint() {
        // Rewrites the raw lists only. Call reorientDICOMOverlay afterwards so the drawing lists
        // pick up the new tags.
        adjustOverlayTypeDICOMPrint( itsUpperLeftOverlays );
        adjustOverlayTypeDICOMPrint( itsUpperRightOverlays );
        adjustOverlayTypeDICOMPrint( itsLowerLeftOverlays );
        adjustOverlayTypeDICOMPrint( itsLowerRightOverlays );
    }

    public void adjustOverlayTypeDICOMPrint(Vector<String> overlayVector) {
        // Each entry changes at most once. After the first key found, every occurrence of that key
        // is replaced and the inner loop stops, so a string holding two different keys keeps one
        // of them unchanged.
        for ( int i = 0; i < overlayVector.size(); i++ ) {
            for ( Map.Entry<String, String> entry : itsDICOMOverlayTypeMap.entrySet() ) {
                if ( overlayVector.get( i ).contains( entry.getKey() ) ) {
                    String newString = overlayVector.get( i ).replace( entry.getKey(), entry.getValue() );
                    overlayVector.set( i, newString );
                    break;
                }
            }
        }
    }

    /**
     * getNodeName.
     * 
     * @return String
     */
    public String getNodeName() {
        return null;
    }

    /**
     * readXML.
     * 
     * @param theXmlNode -
     *            Node
     */
    public void readXML(Node theXmlNode) {
    }

    /**
     * writeXML.
     * 
     * @param thePrintStream -
     *            XMLPrintStream
     */
    public void writeXML(XMLPrintStream thePrintStream) {
    }
    /**
     * Get an override or default dicom overlay preference
     * 
     * @param modality
     *            the modality to lookup
     * 
     * @return the override or default dicom overlay
     */
    private DicomOverlayPreference getOverlayPrefs( final String modality ) {
        // Uses the modality-specific preference when one is stored, and otherwise the built-in
        // default for that modality.
        DicomOverlayPreference aPref = itsPrefs.getDicomOverlay( modality );
        return ( aPref != null ? aPref : DicomOverlayPreference.getDefaultDicomOverlay( modality ) );
    }

    public SimpleDICOMOverlay getSimpleDCICOMOverlays(boolean theFullOverlay, String theModality, String theArea) {
        // Needs the image, its series and its study; returns null when any is missing.
        if (getImage() == null || getImage().getOwner() == null || getImage().getOwner().getOwner() == null)
            return null;

        ReadOnlyImageSet anImageSet = getImageSet();
        // As in loadAnnotations, a BTO image set looks up the MG_TOMO preferences.
        if ( "MG".equals( theModality ) && StudyUtils.isBTOImageSet( anImageSet ) ) // BTO cube image
            theModality = "MG_TOMO";

        SimpleDICOMOverlay aSimpleDICOMOverlay = new SimpleDICOMOverlay();
        // Shares this object's current font, including any fitted size.
        aSimpleDICOMOverlay.setFont( itsFont );
        boolean aIsLeftJustify = false;
        boolean aIsRightJustify = false;
        // Get the fields from the DicomPreferences to show in the four
        // quadrants.
        DicomOverlayPreference aDicomPref = getOverlayPrefs( theModality );
        DicomOverlayItem[] overlays = aDicomPref.getDicomOverlays();

        if ( theFullOverlay == false ) {
            overlays = aDicomPref.getMinimalOverlays();
        }

        DicomOverlayItem[] aUpperLeftFields = DICOMOverlaysPanel.getQuadrantOverlays(1, overlays);
        DicomOverlayItem[] aUpperRightFields = DICOMOverlaysPanel.getQuadrantOverlays(3, overlays);
        DicomOverlayItem[] aLowerLeftFields = DICOMOverlaysPanel.getQuadrantOverlays(2, overlays);
        DicomOverlayItem[] aLowerRightFields = DICOMOverlaysPanel.getQuadrantOverlays(4, overlays);

        // get the annotations from the dicom image based on the fields
        // specified.
        Study aStudy = getImage().getOwner().getOwner();
        PresentationState aPS = getPresentationState();
        Image anImageModel = getImage();
        int aFrameNumber = getFrameNumber();
        if ( aIsLeftJustify ) {
            aSimpleDICOMOverlay.addUpperLeftOverlays( DicomOverlayUtilities.getSimpleDICOMOverlayElementList( aStudy,
                anImageSet, aPS, aUpperLeftFields, itsUpperLeftOverlays, anImageModel, aFrameNumber, itsImageWindow ) );
            aSimpleDICOMOverlay.addUpperLeftOverlays( DicomOverlayUtilities.getSimpleDICOMOverlayElementList( aStudy,
                anImageSet, aPS, aUpperRightFields, itsUpperLeftOverlays, anImageModel, aFrameNumber, itsImageWindow ) );

            aSimpleDICOMOverlay.addLowerLeftOverlays( DicomOverlayUtilities.getSimpleDICOMOverlayElementList( aStudy,
                anImageSet, aPS, aLowerLeftFields, itsLowerLeftOverlays, anImageModel, aFrameNumber, itsImageWindow ) );
            aSimpleDICOMOverlay.addLowerLeftOverlays( DicomOverlayUtilities.getSimpleDICOMOverlayElementList( aStudy,
                anImageSet, aPS, aLowerRightFields, itsLowerLeftOverlays, anImageModel, aFrameNumber, itsImageWindow ) );
        } else if ( aIsRightJustify ) {
            aSimpleDICOMOverlay.addUpperRightOverlays( DicomOverlayUtilities.getSimpleDICOMOverlayElementList( aStudy,
                anImageSet, aPS, aUpperLeftFields, itsUpperRightOverlays, anImageModel, aFrameNumber, itsImageWindow ) );
            aSimpleDICOMOverlay.addUpperRightOverlays( DicomOverlayUtilities.getSimpleDICOMOverlayElementList( aStudy,
                anImageSet, aPS, aUpperRightFields, itsUpperRightOverlays, anImageModel, aFrameNumber, itsImageWindow ) );

            aSimpleDICOMOverlay.addLowerRightOverlays( DicomOverlayUtilities.getSimpleDICOMOverlayElementList( aStudy,
                anImageSet, aPS, aLowerLeftFields, itsLowerRightOverlays, anImageModel, aFrameNumber, itsImageWindow ) );
            aSimpleDICOMOverlay.addLowerRightOverlays( DicomOverlayUtilities.getSimpleDICOMOverlayElementList( aStudy,
                anImageSet, aPS, aLowerRightFields, itsLowerRightOverlays, anImageModel, aFrameNumber, itsImageWindow ) );
        } else {
            // Each element list is built from the quadrant's fields together with the raw list of
            // the same corner, and is added to the matching corner of the new object.
            aSimpleDICOMOverlay.addUpperLeftOverlays( DicomOverlayUtilities.getSimpleDICOMOverlayElementList( aStudy,
                anImageSet, aPS, aUpperLeftFields, itsUpperLeftOverlays, anImageModel, aFrameNumber, itsImageWindow ) );
            aSimpleDICOMOverlay.addUpperRightOverlays( DicomOverlayUtilities.getSimpleDICOMOverlayElementList( aStudy,
                anImageSet, aPS, aUpperRightFields, itsUpperRightOverlays, anImageModel, aFrameNumber, itsImageWindow ) );

            aSimpleDICOMOverlay.addLowerLeftOverlays( DicomOverlayUtilities.getSimpleDICOMOverlayElementList( aStudy,
                anImageSet, aPS, aLowerLeftFields, itsLowerLeftOverlays, anImageModel, aFrameNumber, itsImageWindow ) );
            aSimpleDICOMOverlay.addLowerRightOverlays( DicomOverlayUtilities.getSimpleDICOMOverlayElementList( aStudy,
                anImageSet, aPS, aLowerRightFields, itsLowerRightOverlays, anImageModel, aFrameNumber, itsImageWindow ) );
        }

        ImageOrientationRelativeToPatient anImageOrientRelativeToPatient = anImageModel
                .getImageOrientRelativeToPatient( aFrameNumber );
        // Unlike loadAnnotations, this adds orientation labels for MG too. It also replaces the
        // labels in the same list.
        if ( anImageOrientRelativeToPatient != null ) {
            // The clear runs only when orientation data exists; without it, the previous labels
            // stay in place.
            itsLabelsPatOrientation.clear();
            // Only the first character of each orientation label is used.
            String aLabel = getImagePatientOrientationLabel( anImageOrientRelativeToPatient
                    .getImageRowPatientOrientationLabel() );

            if ( aLabel != null && aLabel.length() > 0 ) {
                String aLeftLabel = aLabel.substring( 0, 1 );
                itsLabelsPatOrientation.add( aLeftLabel );
                aLeftLabel = getNextOrientationLabel( aLeftLabel );
                itsLabelsPatOrientation.add( aLeftLabel );
            }

            aLabel = getImagePatientOrientationLabel( anImageOrientRelativeToPatient
                    .getImageColumnPatientOrientationLabel() );

            if ( aLabel != null && aLabel.length() > 0 ) {
                String aBottomLabel = aLabel.substring( 0, 1 );
                itsLabelsPatOrientation.add( aBottomLabel );
                aBottomLabel = getNextOrientationLabel( aBottomLabel );
                itsLabelsPatOrientation.add( aBottomLabel );
            }
        }
        return aSimpleDICOMOverlay;
    }

    /**
     * Returns a clone of this object
     * @return the DICOMOverlay
     */
    public DICOMOverlay clone(){
        // The no-argument constructor already sets the general preference font, and the check
        // below only sets that same preference font again. So this object's current font, such as
        // a fitted size, is never carried over.
        DICOMOverlay aDICOMOverlay = new DICOMOverlay( );
        aDICOMOverlay.itsImageWindow = itsImageWindow;
        if ( !ViewerApplication.isViewerLaunchedFromLocalOrCD() && itsPrefs.getDicomOverlay( null ) != null ) {
            DicomOverlayPreference aDicomPrefs = itsPrefs.getDicomOverlay( null );
            aDICOMOverlay.itsFont = new Font( aDicomPrefs.getFontName(), aDicomPrefs.getFontStyle(), aDicomPrefs.getFontSize() );
        }
        // The orientation label list is the same object in both, so clearing or loading labels in
        // either one changes both. The corner lists, by contrast, are copied into new vectors.
        aDICOMOverlay.itsLabelsPatOrientation = itsLabelsPatOrientation;
        aDICOMOverlay.itsLowerLeftOverlays = new Vector<String>( itsLowerLeftOverlays );
        aDICOMOverlay.itsLowerRightOverlays = new Vector<String>( itsLowerRightOverlays );
        aDICOMOverlay.itsUpperLeftOverlays = new Vector<String>( itsUpperLeftOverlays );
        aDICOMOverlay.itsUpperRightOverlays = new Vector<String>( itsUpperRightOverlays );
        // The view-code object and the ruler are also shared references, not new instances.
        aDICOMOverlay.itsMGViewCodeObject = itsMGViewCodeObject;
        aDICOMOverlay.itsPositionOfVCOverlay = itsPositionOfVCOverlay;
        aDICOMOverlay.itsRuler = itsRuler;
        aDICOMOverlay.itsReorientedLowerLeftOverlays = new Vector<String>( itsReorientedLowerLeftOverlays );
        aDICOMOverlay.itsReorientedLowerRightOverlays = new Vector<String>( itsReorientedLowerRightOverlays );
        aDICOMOverlay.itsReorientedUpperLeftOverlays = new Vector<String>( itsReorientedUpperLeftOverlays );
        aDICOMOverlay.itsReorientedUpperRightOverlays = new Vector<String>( itsReorientedUpperRightOverlays );
        return aDICOMOverlay;
    }

    /**
     * getImage.
     * 
     * @return Image
     */
    public Image getImage() {
        // An attached window overrides setImage; the setter only changes the fallback used without
        // a window.
        if (itsImageWindow != null) {
            return itsImageWindow.getImageModel();
        }
        return itsImageModel;
    }

    /**
     * setImage.
     * 
     * @param theImage -
     *            Image
     */
    public void setImage(Image theImage) {
        itsImageModel = theImage;
    }

    /**
     * getPresentationState.
     * 
     * @return PresentationState
     */
    public PresentationState getPresentationState() {
        // As with the image, setPresentationState has no effect while a window is attached.
        if (itsImageWindow != null) {
            return itsImageWindow.getPresentationState();
        }

        return itsPresentationState;
    }

    /**
     * setPresentationState.
     * 
     * @param thePresentationState -
     *            PresentationState
     */
    public void setPresentationState(PresentationState thePresentationState) {
        itsPresentationState = thePresentationState;
    }

    /**
     * getImageSet.
     * 
     * @return ImageSet
     */
    public ReadOnlyImageSet getImageSet() {
        // Uses the window only when it also has a series window; otherwise it returns the stored
        // image set, which may be null.
        if (itsImageWindow != null && itsImageWindow.getSeriesWindow() != null) {
            return itsImageWindow.getSeriesWindow().getImageSet();
        }

        return itsImageSet;
    }

    /**
     * setImageSet.
     * 
     * @param theImageSet -
     *            ImageSet
     */
    public void setImageSet(ReadOnlyImageSet theImageSet) {
        itsImageSet = theImageSet;
    }

    /**
     * getFrameNumber.
     * 
     * @return int
     */
    public int getFrameNumber() {
        // The window's frame wins while a window is attached; setFrameNumber only sets the
        // fallback.
        if (itsImageWindow != null) {
            return itsImageWindow.getImageFrameNumber();
        }
        return itsFrameNumber;
    }

    /**
     * setFrameNumber.
     * 
     * @param theFrameNumber -
     *            int
     */
    public void setFrameNumber(int theFrameNumber) {
        itsFrameNumber = theFrameNumber;
    }

}
