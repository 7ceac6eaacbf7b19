/*
 * Turns configured DICOM overlay items into the text lines drawn over images in the viewer. Each
 * addAnnotations overload fills its missing arguments with null and delegates to the fullest one.
 * That method parses each item's hex group and element, resolves the text through getTextField,
 * applies the patient-ID display rules, splits multi-part values and appends labelled lines to the
 * caller's collection. getSimpleDICOMOverlayElementList makes a simpler pass that also builds
 * overlay element objects. getTextField wraps getTextFieldUnsafe, which builds window level, zoom,
 * slice thickness and field-of-view text itself, compares base and overlay studies during 3D
 * fusion, and otherwise defers to ClientDisplayUtils; the field-of-view numbers come from
 * getDisplayFOV.
 */
package com.torvodor.viewer.util;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.preferences.model.DicomOverlayItem;
import com.torvodor.preferences.model.DicomOverlayPreference;
import com.torvodor.renderer.presentation.ColorPresentationState;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SimpleDICOMOverlay;
import com.torvodor.renderer.presentation.WindowLevel;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.MasterIDManager;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.image.ERMFBasedLengthMeasurement;
import com.torvodor.viewer.command.util.WindowLevelUtils;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.ThreeDOverlayValues;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.preferences.DICOMOverlaysPanel;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;
import com.zennerel.util.PatientIDPair;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Every entry point is static; an instance is created only because DFOVvalue is a non-static inner
 * class and needs an enclosing object.
 */
public class DicomOverlayUtilities {
    /**
     * Separates the base and overlay window-level lines in 3D fusion text. Because it is "\n"
     * rather than "<br/>", addAnnotations does not split that text, so it stays a single
     * annotation.
     */
    public static String NEW_LINE = "\n";

    /**
     * Result holder for getDisplayFOV: the formatted field-of-view text plus a flag telling
     * whether the visible image area is cut off by the window.
     */
    private class DFOVvalue {

        public DFOVvalue() {

        }

        public String getString() {
            return DFOVString;
        }

        /**
         * Stays null until getDisplayFOV finds a window and image state it can measure.
         */
        public String DFOVString;
        /**
         * Set to true only by the ImageWindow branch of getDisplayFOV when the displayed area is
         * narrower or shorter than the zoomed image; the CurrentZoom text reads it to append the
         * CLIPPED marker.
         */
        public boolean clip = false;
    }

	// Utility class for displaying DICOM overlays.
	private static final Logger logger = Logger.getLogger(DicomOverlayUtilities.class);

	/**
	 * @param theStudy Study treated as the base study. This could be for example, the study currently in the grid. In other words
	 * this is the parent of the ReadOnlyImageSet theImageSet.  If overlay field is different between the base and overlay, he
     * both base and overlay will be displayed if possible. 
	 * @param theImageSet Read Only ImageSet treated as the base image set. This could be for example, the ImageSet currently in the grid.  
     * Therefore this is the child of theStudy. If overlay field is different between the base and overlay, he
     * both base and overlay will be displayed if possible. 
     * @param thePS current PresentationState
     * @param theFields  contains the DICOM field name, the label for the field, and the hex group/element
     * @param theAnnotations gathered annotations
     * @param theImage Base Image
     */
    public static void addAnnotations(Study theStudy, ReadOnlyImageSet theImageSet, PresentationState thePS,
                                      DicomOverlayItem[] theFields, Collection<String> theAnnotations, Image theImage, int theFrameNumber ) {
          // Passes null for the updated fields, the 3D values and the window, so no 3D hiding or
          // fusion comparison happens, and the field-of-view keys get no measurable window.
          addAnnotations(theStudy, theImageSet, thePS,
                  theFields, theAnnotations, theImage,  theFrameNumber, null, null, null);
    } 
             
	/**
	 * @param theStudy Study treated as the base study. This could be for example, the study currently in the grid. In other words
	 * this is the parent of the ReadOnlyImageSet theImageSet.  If overlay field is different between the base and overlay, he
     * both base and overlay will be displayed if possible. 
	 * @param theImageSet Read Only ImageSet treated as the base image set. This could be for example, the ImageSet currently in the grid.  
     * Therefore this is the child of theStudy. If overlay field is different between the base and overlay, he
     * both base and overlay will be displayed if possible. 
     * @param thePS current PresentationState
     * @param theFields  contains the DICOM field name, the label for the field, and the hex group/element
     * @param theAnnotations gathered annotations
     * @param theImage Base Image
     * @param theThreeDOverlayValues are used only by 3D.
     * @param theWindow container window
     */
    public static void addAnnotations(Study theStudy, ReadOnlyImageSet theImageSet, PresentationState thePS,
                                      DicomOverlayItem[] theFields, Collection<String> theAnnotations, Image theImage, int theFrameNumber,
                                      HashMap<String, String> theUpdatedFields, ThreeDOverlayValues theThreeDOverlayValues, DragAndDropWindow theWindow) {
        // Passes a null master ID; with master-ID display switched on, PatientID and
        // IssuerOfPatientID then get an empty master part.
        addAnnotations(theStudy, theImageSet, thePS,
                theFields, theAnnotations, theImage,  theFrameNumber, theUpdatedFields, theThreeDOverlayValues, theWindow, null);

    }               
                
    /**
     * Full form. Items are processed in array order, and each non-empty resolved value becomes one
     * or more entries appended to theAnnotations, so the collection's order follows the configured
     * field order. A null or empty field array adds nothing.
     */
    public static void addAnnotations(Study theStudy, ReadOnlyImageSet theImageSet, PresentationState thePS,
            DicomOverlayItem[] theFields, Collection<String> theAnnotations, Image theImage, int theFrameNumber,
            HashMap<String, String> theUpdatedFields, ThreeDOverlayValues theThreeDOverlayValues,
            DragAndDropWindow theWindow, PatientIDPair masterID) {

        if (theFields != null && theFields.length > 0) {
            int numElements = theFields.length;

            for (int i = 0; i < numElements; i++) {
                DicomOverlayItem aDicomField = theFields[i];
                // Null slots in the item array are skipped, so sparse quadrant arrays are allowed.
                if (aDicomField != null) {
                    String aField = aDicomField.getAttributeName();
                    String aLabel = aDicomField.getLabel();
                    String aGroup = aDicomField.getGroup();
                    String anElement = aDicomField.getElement();
                    String aKey = aDicomField.getKey();

                    // Spacer--not a real element.
                    if (!(aField.equals("gap") && "blank".equals(aLabel))) {
                        // Convert string representation of hex to integer.
                        int aGroupInt = -1;
                        int anElementInt = -1;
                        int aDicomTag = -1;
                        // Group and element stay -1 when they are absent or not written with a
                        // "0x" prefix, so the tag comparisons further down cannot match for such
                        // items.
                        if (aGroup != null && aGroup.startsWith("0x")) {
                            // strip off the leading "0x" of the group string
                            aGroupInt = Integer.parseInt(aGroup.substring(2), 16);
                        }
                        if (anElement != null && anElement.startsWith("0x")) {
                            // strip off the leading "0x" of the element string
                            String anElementWithoutPrefix = anElement.substring(2);
                            anElementInt = Integer.parseInt(anElementWithoutPrefix, 16);
                            // Builds the combined 32-bit tag from the raw strings. For example,
                            // group "0x0008" and element "0x0081" give "0x00080081", the first two
                            // characters are dropped, and the rest parses to 0x00080081. It stays
                            // -1 when the element has no prefix.
                            aDicomTag = Integer.parseInt((aGroup + anElementWithoutPrefix).substring(2), 16);
                        }

                        String aDicomOverlayValue = null;
                        // The three master-ID flags are read again for every item and decide below
                        // whether local IDs, master IDs or both are shown.
                        boolean shouldDisplayLocalID = MasterIDManager.getInstance().shouldDisplayLocalID();
                        boolean shouldDisplayMasterID = MasterIDManager.getInstance().shouldDisplayMasterID();
                        boolean shouldDisplayMasterIPID = MasterIDManager.getInstance().shouldDisplayMasterIPID();

                        // If the local ID is shown and a master IPID is also wanted, the master
                        // value follows in parentheses, e.g. "HOSP (MIPID)". With the local ID
                        // hidden, only the master value appears, and a null master ID gives an
                        // empty string.
                        if (aField.equals("IssuerOfPatientID")) {
                            if (shouldDisplayLocalID) {
                                aDicomOverlayValue = getTextField(theStudy, theImageSet, thePS, aGroupInt, anElementInt,
                                        aKey, aField, theImage, theFrameNumber, theThreeDOverlayValues, theWindow);
                            } else {
                                aDicomOverlayValue = "";
                            }

                            if (shouldDisplayMasterID && shouldDisplayMasterIPID) {
                                String masterIDString;
                                if (masterID != null) {
                                    masterIDString = (masterID.getIpid() == null) ? "" : masterID.getIpid();
                                } else {
                                    masterIDString = "";
                                }

                                if (StringUtils.isNullOrEmpty(aDicomOverlayValue)) {
                                    aDicomOverlayValue = masterIDString;
                                } else {
                                    aDicomOverlayValue = aDicomOverlayValue + " (" + masterIDString + ")";
                                }

                            }
                        } else if (aField.equals("PatientID")) {
                            // Same rule as the issuer branch, but it uses the master PID and needs
                            // only shouldDisplayMasterID, not the IPID flag.
                            aDicomOverlayValue = "";
                            if (shouldDisplayLocalID) {
                                aDicomOverlayValue = getTextField(theStudy, theImageSet, thePS, aGroupInt, anElementInt,
                                        aKey, aField, theImage, theFrameNumber, theThreeDOverlayValues, theWindow);
                            }
                            if (shouldDisplayMasterID) {
                                String masterIDString;
                                if (masterID != null) {
                                    masterIDString = (masterID.getPid() == null) ? "" : masterID.getPid();
                                } else {
                                    masterIDString = "";
                                }

                                if (StringUtils.isNullOrEmpty(aDicomOverlayValue)) {
                                    aDicomOverlayValue = masterIDString;
                                } else {
                                    aDicomOverlayValue = aDicomOverlayValue + " (" + masterIDString + ")";
                                }

                            }
                        } else {
                            aDicomOverlayValue = getTextField(theStudy, theImageSet, thePS,
                                    aGroupInt, anElementInt, aKey, aField, theImage, theFrameNumber,
                                    theThreeDOverlayValues, theWindow);
                        }

                        // Rebuilt from the parsed integers through getGroupElementString and
                        // Integer.decode, e.g. 0x0008 and 0x0081 become "0x00080081" and then
                        // 0x00080081. It stays 0 when either part is missing, so the newline
                        // flattening below cannot apply.
                        int dicomTageValue = 0;
                        if (anElementInt != -1 && aGroupInt != -1) {

                            dicomTageValue = Integer.decode(getGroupElementString(aGroupInt, anElementInt));
                        }

                        // A value with "<br/>" (for example fusion base and overlay text from
                        // getTextFieldUnsafe) is split into separate annotation lines. Otherwise
                        // only slot 0 is filled, and the null second slot is skipped by the empty
                        // check in the loop.
                        String[] aDicomOverlayValues = new String[2];
                        if (aDicomOverlayValue.contains("<br/>")) {

                            aDicomOverlayValues = aDicomOverlayValue.split("<br/>");
                        } else {
                            aDicomOverlayValues[0] = aDicomOverlayValue;
                        }

                        for (String aOverlayValue : aDicomOverlayValues) {

                            // No value for the DICOM overlay information, then print nothing.
                            if (!StringUtils.isNullOrEmpty(aOverlayValue)) {

                                // For group 0x0008, element 0x0081, carriage returns are removed
                                // and line feeds become spaces, so a multi-line value fits on one
                                // overlay line.
                                if (dicomTageValue == 0x00080081) {
                                    aOverlayValue = aOverlayValue.replace("\r", "");
                                    aOverlayValue = aOverlayValue.replace("\n", " ");
                                }

                                StringBuilder aStrBuilder = new StringBuilder();
                                // The label is left out when the value already contains it without
                                // colons. For example, the label "Zoom:" becomes "Zoom", which
                                // "Zoom: 150%" already contains, so the label is not repeated.
                                if (aLabel != null && (!"blank".equals(aLabel))
                                        && !aOverlayValue.contains(aLabel.replaceAll(":", ""))) {

                                    aStrBuilder.append(aLabel);
                                }
                                // Only the value, not the label, goes through applyBlindReader,
                                // together with the combined tag, which is -1 when the element
                                // string had no prefix.
                                aStrBuilder.append(BlindReaderUIUtilities.applyBlindReader(aOverlayValue, aDicomTag));
                                 theAnnotations.add(aStrBuilder.toString());
                            }
                        }

                    }
                }
            }
        }
    }

   /**
    * Resolves each item like addAnnotations, but without 3D values, master-ID rules, "<br/>"
    * splitting or the label-repeat check. Every element it returns also has its text appended to
    * theAnnotations, so both outputs keep the same order.
    */
   public static ArrayList<SimpleDICOMOverlay.SimpleDICOMOverlayElement> getSimpleDICOMOverlayElementList(
            Study theStudy, ReadOnlyImageSet theImageSet, PresentationState thePS,
            DicomOverlayItem[] theFields, Collection<String> theAnnotations, Image theImage, int theFrameNumber, DragAndDropWindow theWindow) {
        // collect and return list of overlays for one quadrant
        ArrayList<SimpleDICOMOverlay.SimpleDICOMOverlayElement> anArrayList = new ArrayList<SimpleDICOMOverlay.SimpleDICOMOverlayElement>();
        if (theFields != null && theFields.length > 0) {
            int numElements = theFields.length;
            for (int i = 0; i < numElements; i++) {
                StringBuilder aStrBuilder = new StringBuilder();
                DicomOverlayItem aDicomField = theFields[i];
                // Unlike addAnnotations, the item is used without a null check, so this array must
                // have no empty slots.
                String aField = aDicomField.getAttributeName();
                String aLabel = aDicomField.getLabel();
                String aGroup = aDicomField.getGroup();
                String anElement = aDicomField.getElement();
                String aKey = aDicomField.getKey();

                // spacer
                if (!(aField.equals("gap") && "blank".equals(aLabel))) {
                    // Convert string representation of hex to integer.
                    int aGroupInt = -1;
                    int anElementInt = -1;
                    if (aGroup != null && aGroup.startsWith("0x")) {
                        // strip off the leading "0x" of the group string
                        aGroupInt = Integer.parseInt(aGroup.substring(2), 16);
                    }

                    if (anElement != null && anElement.startsWith("0x")) {
                        // strip off the leading "0x" of the element string
                        anElementInt = Integer.parseInt(anElement.substring(2), 16);
                    }
                    String aDicomOverlayValue = getTextField(theStudy, theImageSet, thePS, aGroupInt, anElementInt,
                                                             aKey, aField, theImage, theFrameNumber, null, theWindow);

                    // An element object is created for every non-spacer item, but it is kept only
                    // when text is produced below.
                    SimpleDICOMOverlay.SimpleDICOMOverlayElement aSimpleDICOMOverlayElement = new SimpleDICOMOverlay.SimpleDICOMOverlayElement(aGroup, anElement);
                    // Same newline flattening for group 0x0008, element 0x0081 as in
                    // addAnnotations, compared here on the parsed parts rather than the combined
                    // tag.
                    if (aGroupInt == 0x08 && anElementInt == 0x0081) {                          
                        aDicomOverlayValue = aDicomOverlayValue.replace("\r", "");
                        aDicomOverlayValue = aDicomOverlayValue.replace("\n", " ");
                    }
                    
                    // No value for the DICOM overlay information, then print nothing.
                    if (aDicomOverlayValue != null && !aDicomOverlayValue.equals("")) {
                        // use label if available
                        if (aLabel != null && (!"blank".equals(aLabel))) {
                            aStrBuilder.append(aLabel);
                            aSimpleDICOMOverlayElement.setLabel(aLabel);
                        }
                        aStrBuilder.append(aDicomOverlayValue);
                    }
                    
                    // non empty value or blank
                    if (aStrBuilder != null && aStrBuilder.length() > 0) { 
                        // Value and annotation hold the same labelled text, e.g. label "Zoom:"
                        // plus value "150%" gives "Zoom:150%", because no separator is added
                        // between them.
                        aSimpleDICOMOverlayElement.setValue(aStrBuilder.toString());
                        anArrayList.add(aSimpleDICOMOverlayElement);
                        theAnnotations.add(aStrBuilder.toString());
                    }
                }
            }
        }
        
        return anArrayList;
    }

    /**
     * Return the longest string in a collection of String s.
     */
    public static String getLongestAnnotation(Collection<String> theAnnotations) {

        // Returns "" for an empty collection or one holding only null or empty strings.
        String aMaxStr = "";
        int aMaxLng = 0;
        for (String anAnnotation : theAnnotations) {
            // Strict comparison keeps the first of several strings with equal maximum length.
            if (anAnnotation != null && anAnnotation.length() > aMaxLng) {
                aMaxLng = anAnnotation.length();
                aMaxStr = anAnnotation;
            }
        }

        return aMaxStr;
    }

    /**
     * Get the value of the declared DICOM overlay field from the data object corresponding to the image.
     *
     * @param theStudy the current study
     * @param theImageSet  the ImageSet
     * @param thePS current PresentationState
     * @param theGroup The displayed information's group
     * @param theElement The displayed information's element
     * @param theThreeDOverlayValues are used only by 3D.
     * @return The formatted String containing the value represented in the OverlayItem
     * if an exception occurs an empty string is returned
     */
    private static String getTextField(Study theStudy, ReadOnlyImageSet theImageSet, PresentationState thePS,
            int theGroup, int theElement, String theKey, String theTextField, Image theImage, int theFrameNumber, ThreeDOverlayValues theThreeDOverlayValues, DragAndDropWindow theWindow) {

        // Any exception from getTextFieldUnsafe, including parse errors or a null key, is logged
        // and turned into "", so callers can treat the result as non-null.
        try {
            return getTextFieldUnsafe(theStudy, theImageSet, thePS, theGroup, theElement, theKey,
                    theTextField, theImage, theFrameNumber, theThreeDOverlayValues, theWindow);
        } catch (Exception exception) {
            logger.error("Exception in getTextField", exception);
        }
        return "";
    }

    private static String getTextFieldUnsafe(Study theStudy, ReadOnlyImageSet theImageSet, PresentationState thePS,
            int theGroup, int theElement, String theKey, String theTextField, Image theImage, int theFrameNumber, ThreeDOverlayValues theThreeDOverlayValues, DragAndDropWindow theWindow) {

        // In 3D views the overlay values can hide particular tags; this check comes before every
        // other case, so even the computed keys are blanked for hidden tags.
        if( (theThreeDOverlayValues != null) && theThreeDOverlayValues.isHideFor3d(theGroup, theElement) ) {
            return "";
        }

        // Branch order matters: the special keys and the slice-thickness tag are handled before
        // the fusion comparison and the generic attribute lookup. Key matching ignores case.
        if (theKey.equalsIgnoreCase("CurrentWindowLevel")) {
            boolean enableWindowLevel = true;
            // Color presentation states show no window level unless color window level is enabled;
            // in that case the branch falls through to the final "".
            if( (thePS instanceof ColorPresentationState) && !thePS.isEnableColorWindowLevel() ) {
                //skip window level for color images if option isn't enabled
                enableWindowLevel = false;
            }

            if( enableWindowLevel ) {
                // With the pattern "##", values are rounded to whole numbers with DecimalFormat's
                // default half-even rounding.
                DecimalFormat df1 = new DecimalFormat("##");

                if (null != thePS) {

                    try{
                        // A VOI LUT name is shown only while the user has not changed the window
                        // level and the image has a VOI LUT. For states loaded from a hanging
                        // protocol, a LUT must also have been selected (selection above -1).
                        // Otherwise numeric width and center are shown.
                        if ((!thePS.isUserChangedWindowLevel() && theImage != null) && (
                                (!thePS.isLoadedFromHangingProtocol() && thePS.isVOILUTAvailable(theImage) ) ||
                                (thePS.isLoadedFromHangingProtocol() && thePS.isVOILUTAvailable(theImage) && thePS.getVOILUTSelection()>-1) )
                                )
                        {

                            DICOMDataObjectProxy aDICOMObject = theImage.getDICOMObject();
                            String aVoilutPresentName = null;

                            DICOMDataObjectProxy[] aSequence = aDICOMObject.getSequence("VOILUTSequence");
                            if (null != aSequence) {
                                // With a selection, the sequence item whose LUTExplanation matches
                                // the preset name ignoring case is preferred. If none matches, the
                                // item at the selection index is used when that index is within
                                // the sequence; else no name is found and "" is returned.
                                if(thePS.getVOILUTSelection() > -1){
                                    for(int index = 0; index < aSequence.length; index++) {
                                        String aLUTExplanation = aSequence[index].getString("LUTExplanation");
                                        if((aLUTExplanation != null) && (aLUTExplanation.equalsIgnoreCase(thePS.getVOILUTPreset())))
                                        {
                                            aVoilutPresentName = aLUTExplanation;
                                            break;
                                        }
                                    }

                                    if((aVoilutPresentName == null) && (thePS.getVOILUTSelection() < aSequence.length))
                                    {
                                        aVoilutPresentName = aSequence[ thePS.getVOILUTSelection() ].getString("LUTExplanation");
                                    }
                                } else {
                                    // With no selection (only reachable outside hanging
                                    // protocols), the first VOI LUT item names the LUT.
                                    aVoilutPresentName = aSequence[0].getString("LUTExplanation");
                                }
                                
                                // The sequence proxies are released after use; the name string
                                // read from them is kept.
                                DICOMUtils.freeInstances(aSequence);
                            }
                            return aVoilutPresentName != null ? "LUT: " + aVoilutPresentName : "";
                        } else {
                            WindowLevel aWindowLevel = thePS.getWindowLevel();

                            // A missing or uninitialized window level yields "" instead of
                            // placeholder numbers.
                            if(aWindowLevel == null || !aWindowLevel.isInitialized() ) {
                                return "";
                            }

                            double aWidth = aWindowLevel.getWindowWidth();
                            double aCenter = aWindowLevel.getWindowCenter();

                            // Range images show lower and upper bounds instead of width and level.
                            // For example, width 400 and center 40 give "[L=-160, U=240]", while
                            // other images give "[W=400, L=40]".
                            if (WindowLevelUtils.imageUsesRange(theImage)) {
                                //convert to L-U
                                return "[L="  + df1.format(aCenter-aWidth/2) + ", U=" + df1.format(aCenter + aWidth/2) + "]";

                            } else {
                                return "[W="  + df1.format(aWidth) + ", L=" + df1.format(aCenter) + "]";
                            }

                        }
                    }catch(DICOMProxyException exp){
                        logger.error("Exception in getTextField", exp);
                        return "";
                    }
                } else if (theThreeDOverlayValues != null && theThreeDOverlayValues.isValidBaseWindowLevel()){
                    long[] baseWindowLevelValue = theThreeDOverlayValues.getBaseWindowLevelValue();
                    double aBaseWidth =  baseWindowLevelValue[0];
                    double aBaseCenter =  baseWindowLevelValue[1];

                    // Fusion shows two lines, base (suffix B) then overlay (suffix O), each in
                    // range or width/level form depending on its own first image. A null first
                    // image falls back to the width/level form.
                    if ( theThreeDOverlayValues.isFusion() ) {
                        // 3d fusion case
                        long[] overlayWindowLevelValue = theThreeDOverlayValues.getOverlayWindowLevelValue();
                        double aOverlayWidth = overlayWindowLevelValue[0];
                        double aOverlayCenter = overlayWindowLevelValue[1];

                        Image aBaseImage = theThreeDOverlayValues.getBaseImage().getFirstImage();
                        Image aOverlayImage = theThreeDOverlayValues.getOverlayImage().getFirstImage();
                        StringBuilder windowleveloverlayInfo = new StringBuilder();
                        if (aBaseImage != null && WindowLevelUtils.imageUsesRange(aBaseImage)) {
                            windowleveloverlayInfo.append("[LB="  + df1.format(aBaseCenter-aBaseWidth/2) + ", UB=" + df1.format(aBaseCenter + aBaseWidth/2) + "]");
                        } else {
                            windowleveloverlayInfo.append("[WB="  + df1.format(aBaseWidth) + ", LB=" + df1.format(aBaseCenter) + "]");
                        }
                        windowleveloverlayInfo.append(NEW_LINE);
                        if (aOverlayImage != null && WindowLevelUtils.imageUsesRange(aOverlayImage)) {
                            windowleveloverlayInfo.append("[LO="  + df1.format(aOverlayCenter-aOverlayWidth/2) + ", UO=" + df1.format(aOverlayCenter + aOverlayWidth/2) + "]");
                        } else {
                            windowleveloverlayInfo.append("[WO="  + df1.format(aOverlayWidth) + ", LO=" + df1.format(aOverlayCenter) + "]");
                        }
                        
                        return windowleveloverlayInfo.toString();
                    }
                    else {
                        // 3d non fusion case
                        if (WindowLevelUtils.imageUsesRange(theImage)) {
                            //convert to L-U
                            return "[L="  + df1.format(aBaseCenter-aBaseWidth/2) + ", U=" + df1.format(aBaseCenter + aBaseWidth/2) + "]";

                        } else {
                            // Non-fusion 3D uses the same W/L or L/U format as the 2D path, but
                            // with the base values from the 3D overlay values.
                            return "[W="  + df1.format(aBaseWidth) + ", L=" + df1.format(aBaseCenter) + "]";
                        }
                    }
                }
                
            }

            // default (if no conditions were met)
            return "";
        } else if(theKey.equalsIgnoreCase( "CurrentZoom") ){

            if (null != thePS) {   
                // Only the clip flag of the field of view is used here. With useERMF false, the
                // measured sizes are screen pixels, so the FOV text itself is ignored.
                DFOVvalue value = getDisplayFOV(thePS, theImage, theFrameNumber, theWindow, false, false);
                DecimalFormat df1 = new DecimalFormat("##");
                // The zoom factor becomes a rounded percentage, e.g. 1.234 gives 123.4 + 0.5 =
                // 123.9, which is truncated to 123 and shown as "Zoom: 123%". A clipped view
                // appends a backslash followed by CLIPPED.
                StringBuffer fovStringBuffer = new StringBuffer("Zoom: " + df1.format((int) (thePS.getZoomFactor() * 100d + 0.5d)) + "%");
                fovStringBuffer.append(value.clip?"\\CLIPPED":"");
                return fovStringBuffer.toString();

            }

            return "";
        }  else if(theGroup == 0x0018 && theElement == 0x0050) {
            // Slice Thickness display.
            double aThickness = theImage.getSliceThickness(theFrameNumber);
            // Setting the minimum fraction digits to 2 also raises the maximum to 2, so 5.0 shows
            // as "5.00" and 1.25 as "1.25".
            DecimalFormat df = new DecimalFormat("#.#");
            df.setMinimumFractionDigits(2);
            return df.format(aThickness);
        } else if(theKey.equalsIgnoreCase( "CurrentDisplayFov_VisibleImageArea") ){
            // The visible-area FOV uses ERMF-measured sizes and is limited to the part of the
            // image actually on screen.
            return "FOV: " + getDisplayFOV(thePS, theImage, theFrameNumber, theWindow, false, true).getString();
        } else if(theKey.equalsIgnoreCase( "CurrentDisplayFov_Viewport") ){
            // The viewport FOV covers the whole window, including space outside the image; 3D
            // windows support only this form.
            return "VP: " + getDisplayFOV(thePS, theImage, theFrameNumber, theWindow, true, true).getString();
        } else if (theThreeDOverlayValues != null && theThreeDOverlayValues.isFusion()) {
            // special case for fusion: show base and overlay values when they differ
            ReadOnlyImageSet aBaseImageSet = theThreeDOverlayValues.getBaseImage();
            Study aBaseStudy = aBaseImageSet.getStudy();

            ReadOnlyImageSet aOverlayImageSet = theThreeDOverlayValues.getOverlayImage();
            Study aOverlayStudy = aOverlayImageSet.getStudy();
            // Base and overlay are compared only when they come from different studies. For the
            // same study UID, the normal single lookup below is used.
            if( !aBaseStudy.getStudyInstanceUID().equals(aOverlayStudy.getStudyInstanceUID()) ) {
                DicomOverlayPreference aDicomOverlayPref = DicomOverlayPreference.getDefaultDicomOverlay(aBaseStudy.getModality());
                // Only items in quadrant 1 of the base modality's default overlay preference take
                // part in the base/overlay comparison; the item's tag must match the requested
                // group and element.
                DicomOverlayItem [] aUpperLeftFields = DICOMOverlaysPanel.getQuadrantOverlays(1, aDicomOverlayPref.getDicomOverlays());
                for (int i=0; i<aUpperLeftFields.length ;i++ ) {
                    DicomOverlayItem aDicomField = aUpperLeftFields[i];
                    if(aDicomField != null) {
                        String aGroup = aDicomField.getGroup();
                        String anElement = aDicomField.getElement();
                        int aGroupInt = -1;
                        int anElementInt = -1;
                        if (aGroup != null && aGroup.startsWith("0x")) {
                            // strip off the leading "0x" of the group string
                            aGroupInt = Integer.parseInt(aGroup.substring(2), 16);
                        }

                        if (anElement != null && anElement.startsWith("0x")) {
                            // strip off the leading "0x" of the element string
                            String anElementWithoutPrefix = anElement.substring(2);
                            anElementInt = Integer.parseInt(anElementWithoutPrefix, 16);
                        }
                        
                        if (aGroupInt == theGroup && (theElement == anElementInt)) {
                            StringBuilder aTextField = new StringBuilder();
                            // Both lookups use the same image and frame, but each uses its own
                            // study and image set.
                            String aBaseStudyInfo = ClientDisplayUtils.getDICOMAttribute(aBaseStudy, aBaseImageSet, theGroup, theElement, theKey, theTextField, theImage, theFrameNumber);
                            String aOverlayStudyInfo = ClientDisplayUtils.getDICOMAttribute(aOverlayStudy, aOverlayImageSet, theGroup, theElement, theKey, theTextField, theImage, theFrameNumber);

                            // When the patients differ, both values are always shown; otherwise
                            // only when the values differ. The two parts are joined by "<br/>",
                            // which addAnnotations splits into separate lines marked "(B):" and
                            // "(O):".
                            if (!aBaseStudy.getPatientID().equals(aOverlayStudy.getPatientID()))  {
                                String aLabel = aDicomField.getLabel();
                                if (aDicomField.getAttributeName().equals("PatientName"))
                                    aLabel = aLabel + "Patient Name:";
                                // no spacers in the string.
                                if (aDicomField.getAttributeName().equals("StudyDate"))
                                    aLabel = aLabel + "Study Date:";
                                // Colons are stripped from the label so that the "(B):" and "(O):"
                                // markers supply the only colon, e.g. "Study Date:" becomes "Study
                                // Date(B):".
                                aLabel = aLabel.replaceAll(":", "");
                                aTextField.append(aLabel);
                                aTextField.append("(B):");
                                aTextField.append(aBaseStudyInfo);
                                aTextField.append("<br/>");
                                aTextField.append(aLabel);
                                aTextField.append("(O):");
                                aTextField.append(aOverlayStudyInfo);
                                return aTextField.toString();
                            } else if (!aBaseStudyInfo.equals(aOverlayStudyInfo)) {
                                String aLabel = aDicomField.getLabel();
                                // no spacers in the string.
                                if (aDicomField.getAttributeName().equals("StudyDate"))
                                    aLabel = aLabel + "Study Date:";
                                aLabel = aLabel.replaceAll(":", "");
                                aTextField.append(aLabel);
                                aTextField.append("(B):");
								aTextField.append(aBaseStudyInfo);
								aTextField.append("<br/>");
								aTextField.append(aLabel);
								aTextField.append("(O):");
                                aTextField.append(aOverlayStudyInfo);
                                return aTextField.toString();
                            }
                        }
                    }

                }
            }

        }
        
        // Generic path for every other item, including fusion items with matching values; a null
        // result is normalized to "".
        String aTextField = ClientDisplayUtils.getDICOMAttribute(theStudy, theImageSet, theGroup, theElement, theKey, theTextField, theImage, theFrameNumber);
        if (aTextField==null)
            aTextField = "";

        return aTextField;
	}
	
	/**
	 * Formats group and element as eight upper-case hex digits behind "0x", e.g. 0x18 and 0x50
	 * give "0x00180050", which Integer.decode in addAnnotations turns back into one tag value.
	 */
	public static String getGroupElementString(int theGroup, int theElement) {
		StringBuilder aBuilder = new StringBuilder();
		aBuilder.append("0x");
		aBuilder.append(String.format("%04X", theGroup));
		aBuilder.append(String.format("%04X", theElement));
		return aBuilder.toString();
	}

    /**
     *  Calculate the display field of view.  This is determined by calculating
     *  what portion of the original image is visible at the current zoom.  We use relative positions within the image
     *  with the ERMF to determine the FOV.
     *
     * @param useViewport  Return the Viewport Field of View instead.  For AbstractSeries3DWindows, "N/A" is returned otherwise.
     * @param useERMF Use the ERMF instead of the generic mm per pixel
     */
    private static DFOVvalue getDisplayFOV(PresentationState thePS, Image theImage, int theFrameNumber, DragAndDropWindow theWindow, boolean useViewport, boolean useERMF) {
        // Creating the inner holder needs an enclosing instance. If no branch below completes, the
        // holder is returned with a null string and clip false.
        DFOVvalue dfovValues = (new DicomOverlayUtilities()). new DFOVvalue();

        if (theWindow instanceof ImageWindow)
        {
            ImageWindow anImageWindow = (ImageWindow )theWindow;

            // The zoom/pan state must exist and be initialized, because the zoom factor and pan
            // offsets set the on-screen image rectangle.
            if (theImage != null  && thePS != null && thePS.getZoomPan() != null && thePS.getZoomPan().isInitialized()) {                
                int [] aDimensions = {0, 0};
                theImage.getDimensions(aDimensions);
                
                // Images that report zero width or height are skipped to avoid meaningless sizes.
                if ((aDimensions[0] > 0) && (aDimensions[1] > 0)) {
                    // Image size after zoom in screen pixels, e.g. 512 x 512 at zoom 1.5 becomes
                    // 768 x 768. Casting to int drops fractions.
                    Dimension scaledImageSize = new Dimension((int)(aDimensions[0] * thePS.getZoomFactor()), (int)(aDimensions[1] * thePS.getZoomFactor()));
                    Rectangle displayedArea = PresentationStateUtils.displayedAreaInScreenCoordinates(anImageWindow.getBounds().getSize(),
                                                                                                        thePS.getPanX(), thePS.getPanY(), scaledImageSize);
                    // Skip when no area is displayed.
                    if ( displayedArea != null && !displayedArea.isEmpty() ) {
                        double fovWidth = 0d;
                        double fovHeight = 0d;
                        
                        dfovValues.clip = false;
                        
                        double aWidth = displayedArea.getWidth();
                        double aHeight = displayedArea.getHeight();
                        // The horizontal one-pixel measurement is always taken, even without ERMF,
                        // because its calibration indicator is appended to the text below. With
                        // ERMF, the width and height of one image pixel replace the screen-pixel
                        // counts.
                        ERMFBasedLengthMeasurement widthErmf = AnnotationUtils.getERMFBasedMeasurementLabel(theImage, theFrameNumber, thePS, new Point(0,0), new Point(1,0));
                        if (useERMF) {
                            ERMFBasedLengthMeasurement heightErmf = AnnotationUtils.getERMFBasedMeasurementLabel(theImage, theFrameNumber, thePS, new Point(0,0), new Point(0,1));
                            aWidth = widthErmf.getMeasurementValue();
                            aHeight = heightErmf.getMeasurementValue();
                        }
                        
                        // The zoom is rounded to two decimals before dividing, e.g. 1.996 becomes
                        // 2.001, then 200.1, then 200, and finally 2.0, so a near-exact zoom does
                        // not skew the millimetre result.
                        double zoom = (int) ((thePS.getZoomFactor()+ 0.005) * 100) / 100.0;
                        if (useViewport) {
                            double viewportWidth = anImageWindow.getBounds().getSize().getWidth();
                            double viewportHeight = anImageWindow.getBounds().getSize().getHeight();
                            // Screen pixels divided by zoom give image pixels, multiplied by the
                            // per-pixel length, e.g. a 600-pixel viewport at 0.5 mm per pixel and
                            // zoom 2.0 gives 150.
                            fovWidth = viewportWidth * aWidth/zoom;
                            fovHeight = viewportHeight * aHeight/zoom;
                        } else {                        
                            // When the whole zoomed width fits on screen, the full image width in
                            // pixels times the per-pixel length is used. Otherwise only the
                            // displayed screen width converted back to image pixels is used, and
                            // the result is marked clipped; height follows the same rule.
                            if (displayedArea.width >= scaledImageSize.width) {
                                fovWidth = aDimensions[0] * aWidth;
                            } else {
                                fovWidth = displayedArea.width * aWidth/zoom;
                                dfovValues.clip = true;
                            }

                            if (displayedArea.height >= scaledImageSize.height) {
                                fovHeight = aDimensions[1] * aHeight;
                            } else {
                                fovHeight = displayedArea.height * aHeight/zoom;
                                dfovValues.clip = true;
                            }
                        }
                        String indicator = widthErmf.getCalibrationIndicator();
                        StringBuffer fovStringBuffer = new StringBuffer(""); 
                        // Sizes are truncated, not rounded, e.g. 150.7 by 200.2 gives "150mm x
                        // 200mm". The calibration indicator is added in parentheses only when it
                        // is non-empty.
                        fovStringBuffer.append( String.valueOf((int) fovWidth) + "mm x " + String.valueOf((int) fovHeight)+ "mm" + (StringUtils.isNullOrEmpty(indicator)?"":" (" + indicator + ")"));

                        dfovValues.DFOVString = fovStringBuffer.toString();

                        return dfovValues;
                    }
                }
            }
        }
        else if (theWindow instanceof AbstractSeries3DWindow)
        {
            AbstractSeries3DWindow series3dWindow = (AbstractSeries3DWindow) theWindow;
            // 3D windows give their pixel spacing (index 0) and zoom (index 1) directly; a null
            // result leaves the holder empty.
            double[] pixelSpacingAndZoom = ZoomPanUtilities.getPixelSpacingAndZoomFromWindow(theWindow);

            if (pixelSpacingAndZoom != null) {
                double pixelSpacing = pixelSpacingAndZoom[0];
                double zoom = (int) ((pixelSpacingAndZoom[1]+ 0.005) * 100) / 100.0;
                // Spacing per screen pixel, e.g. 0.8 at zoom 2.0 gives 0.4, so a 500-pixel
                // viewport width gives 200mm.
                double adjustedPixelSpacing = pixelSpacing/zoom;
                if (useViewport) {
                    double viewportWidth = series3dWindow.getBounds().getWidth() - 1;
                    // One pixel is subtracted from both window dimensions, and the title button
                    // bar height is also removed from the height, so only the rendering area is
                    // measured.
                    double viewportHeight = series3dWindow.getBounds().getHeight() - series3dWindow.getTitleButtonBar().getBounds().getHeight() - 1;
                    double width = viewportWidth * adjustedPixelSpacing;
                    double height = viewportHeight * adjustedPixelSpacing;
                    dfovValues.DFOVString = String.valueOf((int) width) + "mm x " + String.valueOf((int) height)+ "mm";
                    return dfovValues;
                } else {
                    // A 3D window has no visible-image-area FOV; the non-viewport request gets
                    // "N/A".
                    dfovValues.DFOVString = "N/A";
                    return dfovValues;
                }
            }
        }

        return dfovValues;
   }

}
