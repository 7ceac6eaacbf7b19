package com.torvodor.viewer.command.threed;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.study.model.Image;
import com.torvodor.util.WindowCenter;
import com.torvodor.util.WindowWidth;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetData;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetManager;

import java.util.ArrayList;

/**
 * This class identify the W/L preset value and apply the W/L or 3D presets information to the current
 * image.
 * 
 */
public class ApplyWLPreset extends ThreeDWindowCommandAdapter {

    /** Position of the Auto preset in the preset list, and the shortcut that selects it */
    private static final int DEFAULT_AUTO_PRESET_POSITION = 1;
    /**
     * Selects the Auto preset in getWindowLevelPreset, but only when the modality's list has more
     * than nine entries, since the index is bounds-checked first.
     */
    private static final int DEFAULT_AUTO_PRESET_SHORTCUT = 9;

    /**
     * Matched against itsKey ignoring case. Selects presets by the amount as given.
     */
    public static final String WLPRESET = "WLPresets";

    /**
     * Matched against itsKey ignoring case. Adds 10 to the amount before the preset lookup.
     */
    public static final String SHIFTWLPRESET = "WLShiftPresets";

    // The number of the preset to apply.
    private int itsAmount;

    /**
     * Should be WLPRESET or SHIFTWLPRESET. Any other key leaves the W/L branch of execute with no
     * preset, so nothing is applied.
     */
    private String itsKey;

    /**
     * Instantiate the ApplyWLPreset class with the given 'key' and 'amount' parameter.
     * 
     * @param thePresetMode
     *            Preset value to be used for applying This can be either WLPreset or SHIFTWLPreset.
     * @param theAmount
     *            The value that identified with respect to the preset key.
     */
    public ApplyWLPreset(String thePresetMode, int theAmount) {
        itsKey = thePresetMode;
        itsAmount = theAmount;
    }

    /**
     * Applies the 3D preset or the W/L preset to the window of the given source.
     */
    @Override
    public void execute(Object theSource) {
        AbstractSeries3DWindow aSeriesWindow = findSeries3DWindow(theSource);
        // Stays -1 unless the window is a Series3DWindow, so every other window type takes the W/L
        // branch.
        int aRenderType = -1;
        if (aSeriesWindow instanceof Series3DWindow) {
            aRenderType = aSeriesWindow.getRenderType();
        }

        // Only a Series3DWindow in render type 128 or 256 gets a 3D preset. Every other window,
        // including MPR, falls through to the W/L presets.
        if (!(aSeriesWindow instanceof SeriesMPRWindow) && (aRenderType == 128 || aRenderType == 256)) {
            if (aSeriesWindow instanceof Series3DWindow && (aRenderType == 128 || aRenderType == 256)) {
                Apply3DPreset apply3DPreset;
                // Amounts 1 to 9 map to named 3D presets. Any other amount builds an Apply3DPreset
                // with an empty name.
                switch (itsAmount) {
                case 1:
                    apply3DPreset = new Apply3DPreset("Bone_MSCL");
                    break;
                case 2:
                    apply3DPreset = new Apply3DPreset("Bone_Endosc-fly");
                    break;
                case 3:
                    apply3DPreset = new Apply3DPreset("Bone_SCN");
                    break;
                case 4:
                    apply3DPreset = new Apply3DPreset("Head-Neck_Fly-end");
                    break;
                case 5:
                    apply3DPreset = new Apply3DPreset("Heart_Fly2");
                    break;
                case 6:
                    apply3DPreset = new Apply3DPreset("Face");
                    break;
                case 7:
                    apply3DPreset = new Apply3DPreset("PET_Start");
                    break;
                case 8:
                    apply3DPreset = new Apply3DPreset("Bone_Thick-FMIP");
                    break;
                case 9:
                    apply3DPreset = new Apply3DPreset("Bone_TRSCN");
                    break;
                default:
                    apply3DPreset = new Apply3DPreset("");
                    break;
                }

                apply3DPreset.execute(theSource);
            }
        } else if (aSeriesWindow != null) {
            WindowLevelPresetData aWindowLevelPresetData = null;
            // The modality of the first image in the set picks the preset list, so the set must
            // have at least one element.
            Image aImage = aSeriesWindow.getImageSet().getImageSetElement(0).getImage();
            if (itsKey.equalsIgnoreCase(WLPRESET)) {
                aWindowLevelPresetData = getWindowLevelPresetData(itsAmount, false, aImage);
            } else if (itsKey.equalsIgnoreCase(SHIFTWLPRESET)) {
                aWindowLevelPresetData = getWindowLevelPresetData(itsAmount, true, aImage);
            }
            if (aWindowLevelPresetData != null) {
                // Only the preset name reaches WindowLevel, not the width and center held in the
                // data object.
                new WindowLevel(aWindowLevelPresetData.getPresetName()).execute(aSeriesWindow);
            }
        }
    }

    /**
     * Retrieves the window level preset data of Window Level Preset manager for the specified amount and
     * based on Shift key event of the event source.
     * 
     * @param theAmount
     *            value of the preset data value
     * @param isShiftPressed
     *            whether or not the Shift key is pressed on the event source
     * @param theImage
     *            The image displayed in the current window
     * @return the valid window level preset data, if any otherwise null.
     */
    private WindowLevelPresetData getWindowLevelPresetData(int theAmount, boolean isShiftPressed, Image theImage) {
        int anAmount = theAmount;
        if (isShiftPressed) {
            // Shift selects the second block of ten. For example, amount 3 with Shift looks up
            // index 13.
            anAmount += 10;
        }
        WindowLevelPresetData aWindowLevelPresetData = getWindowLevelPreset(anAmount,
                theImage.getOwner().getModality());
        // A "System Generated" preset is rebuilt from the width and center in the image's DICOM
        // header. If they cannot be read, the error is logged and the stored preset is returned
        // unchanged.
        if (aWindowLevelPresetData != null && "System Generated".equalsIgnoreCase(aWindowLevelPresetData.getPresetName())) {
            Integer aSystemGeneratedWindowLevelValue[] = getSystemGeneratedWindowLevelValue(theImage);
            if (aSystemGeneratedWindowLevelValue != null) {
                aWindowLevelPresetData = new WindowLevelPresetData("System Generated",
                        aSystemGeneratedWindowLevelValue[0].intValue(), aSystemGeneratedWindowLevelValue[1].intValue(), false, false, "");
            } else {
                itsLogger.error("Failed to initialize the window level values from DICOM object ");
            }
        } else if (aWindowLevelPresetData != null && "Auto".equalsIgnoreCase(aWindowLevelPresetData.getPresetName())) {
            // Auto yields null, so execute applies nothing for it.
            return null;
        }
        return aWindowLevelPresetData;
    }

    /**
     * Returns the System Generated window level values from the given DICOM tag values for the specified
     * image.
     * 
     * @param theImage
     *            The image whose DICOM tag information are identified.
     * @return the window width and window center values, if present; otherwise return null.
     */
    private Integer[] getSystemGeneratedWindowLevelValue(Image theImage) {
        WindowWidth aWindowWidth = null;
        WindowCenter aWindowCenter = null;
        try {
            // Each missing piece (image, DICOM object, either tag, or a tag with no values)
            // returns null rather than a partial pair.
            if (theImage == null) {
                return null;
            }
            DICOMDataObjectProxy aDICOMObject = theImage.getDICOMObject();
            if (aDICOMObject == null) {
                return null;
            }
            // Get dicom tag for window center
            String aWindowCenterStringValue = aDICOMObject.getString("WindowCenter");
            // Get dicom tag for window width
            String aWindowWidthStringValue = aDICOMObject.getString("WindowWidth");
            // Both tags are required. If either is absent, no System Generated values are
            // produced.
            if (aWindowWidthStringValue == null || aWindowCenterStringValue == null) {
                return null;
            } else {
                aWindowWidth = new WindowWidth(aWindowWidthStringValue);
                aWindowCenter = new WindowCenter(aWindowCenterStringValue);
            }
            if (aWindowWidth == null || aWindowCenter == null) {
                return null;
            }
            // Element 0 holds the width and element 1 the center, the order read back when the
            // preset is rebuilt.
            Integer aWLValues[] = new Integer[2];

            // Only the first value of a multi-valued tag is used, cast to int.
            if (aWindowWidth.getValueCount() > 0 && aWindowCenter.getValueCount() > 0) {
                aWLValues[0] = (int) aWindowWidth.getValue(0);
                aWLValues[1] = (int) aWindowCenter.getValue(0);
            } else {
                return null;
            }
            return aWLValues;
        } catch (Exception theException) {
            // Any exception while parsing the tags is logged and treated the same as absent
            // values.
            itsLogger.error("Failed to initialize the window level values from DICOM object ", theException);
            return null;
        }
    }

    /**
     * Returns the window level preset object based on the normalized value
     * 
     * @param theIndex
     *            The normalized index value of the Preset object
     * @param theModality
     *            The modality whose presets are used
     * @return the window level preset object
     */
    private WindowLevelPresetData getWindowLevelPreset(int theIndex, String theModality) {
        WindowLevelPresetManager aWindowLevelPresetManager = WindowLevelPresetManager.getwindowLevelPresetManager();
        ArrayList<WindowLevelPresetData> wlPresetList = aWindowLevelPresetManager.getWindowLevelPreferencesForModality(theModality);

        // Returns null when the modality has no list or the index falls outside 0 to size-1.
        if (wlPresetList != null && theIndex < wlPresetList.size() && theIndex > -1) {
            // Auto is recognised only at position 1 of the list.
            WindowLevelPresetData anAotoWL = wlPresetList.size() > DEFAULT_AUTO_PRESET_POSITION
                    ? wlPresetList.get(DEFAULT_AUTO_PRESET_POSITION) : null;
            // If the Auto preset is in the list, the shortcut index selects it and the indexes before
            // the shortcut are shifted by one to skip it.
            if (anAotoWL != null && anAotoWL.getPresetName().equalsIgnoreCase("Auto")) {
                // With Auto at position 1, index 9 selects Auto and indexes 1 to 8 shift up by
                // one: 1 gives element 2 and 8 gives element 9. If the shifted index runs past the
                // list, the unshifted element is returned.
                if (theIndex == DEFAULT_AUTO_PRESET_SHORTCUT) {
                    return anAotoWL;
                } else if (theIndex >= DEFAULT_AUTO_PRESET_POSITION && theIndex < DEFAULT_AUTO_PRESET_SHORTCUT) {
                    int anIndex = theIndex + 1;
                    if (anIndex < wlPresetList.size()) {
                        return wlPresetList.get(anIndex);
                    }
                }
            }
            // Index 0 and indexes above 9 are never shifted, nor is any index when Auto is not at
            // position 1.
            return wlPresetList.get(theIndex);
        }
        return null;
    }
}
