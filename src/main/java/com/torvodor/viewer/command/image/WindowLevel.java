/*
 * Adjusts the window width and center of the image in the selected image window in four ways: step
 * by step from keys, from configured or image-derived presets, by restoring the last manual
 * setting, or continuously while the mouse is dragged. Each constructor fixes a mode string and an
 * integer whose meaning depends on that mode. execute dispatches on the mode, either building and
 * running a WindowLevelImageOperation or writing a VOI LUT choice into the presentation state. For
 * dragging, mousePressed captures a WindowLevelAdjuster from the current state, mouseDragged feeds
 * it pointer positions, and mouseReleased discards it. Preset lookups map shortcut indexes onto a
 * per-modality preset list that may hold an Auto entry at a fixed slot.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.decompression.Renderable;
import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.dicomproxy.DICOMUtils;
import com.torvodor.renderer.AMBufferRenderer;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.command.util.WindowLevelAdjuster;
import com.torvodor.viewer.command.util.WindowLevelUtils;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.imageop.WindowLevelImageOperation;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetData;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetManager;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Window Level command.
 *
 */
public class WindowLevel extends ImageWindowCommandAdapter
{

    private static Logger itsLogger = Logger.getLogger(WindowLevel.class);

    /**
     * Position of the 'Auto' preset in the array of presets.  This is a fixed position relative to all the other
     * presets which are configured via the WindowLevel preferences panel
     */
    private static final int DEFAULT_AUTO_PRESET_POSITION = 1;

    /**
     * Preset index used for the shortcut for automatically generated W/L
     */
    private static final int DEFAULT_AUTO_PRESET_SHORTCUT = 9;

    private static final Cursor itsLevelCursor = CursorManager.getCustomCursor("cursors/WindowLevelCursor.png", 15, 15);   // TODO: Signify level only.

    private static final Cursor itsRangeCursor = CursorManager.getCustomCursor("cursors/WindowLevelCursor.png", 15, 15);

    /** Command key down. Action decoupled from mouse movements. */
    public static final String WINDOW_LEFT = "WindowLeft";
    public static final String WINDOW_RIGHT = "WindowRight";
    public static final String LEVEL_INCREASE = "LevelIncrease";
    public static final String LEVEL_DECREASE = "LevelDecrease";

    /** No command key pressed. Action coupled to mouse drag. */
    private static final String WL_MOUSE_MODE_ONLY = "WLMouseModeOnly";

    /** Mode where W/L could be specified via pre-defined constants */
    public static final String WL_PRESETS = "WLPresets";


    /** Mode where W/L could be specified via pre-defined constants */
    public static final String WL_PRESETS_SHIFT = "WLShiftPresets";

    /** Mode where W/L could be specified via pre-defined constants */
    public static final String WL_PRESETS_ALT = "WLAltPresets";

    /** Mode where the last manually specified W/L  is re-selected */
    public static final String WL_LAST_MANUAL = "WLLastManual";
    public static final double AUTO_FLAG = -100001;
    public static final double SYSTEM_FLAG = -100002;

    /** Flag to indicate this value is sent by voilut **/
    public static final double VOILUT_FLAG = -100003;

    /** Mode */
    private String itsWLMode = null;

    /** Amount.*/
    private int itsAmount = 0;

    /** Adjuster during mouse drag.*/
    private WindowLevelAdjuster itsAdjuster = null;

    /** <code>WindowLevel</code> constructor. **/
    public WindowLevel()
    {
        // Mouse-drag mode with amount 2. execute has no branch for this mode and only logs a
        // warning, so in this mode the command acts through the mouse handlers.
        this(WL_MOUSE_MODE_ONLY, 2);
    }

    /** <code>WindowLevel</code> constructor, setting the amount. **/
    public WindowLevel(int thePowerCurve)
    {
        // The power curve is kept in itsAmount, the same field that holds steps and preset indexes
        // in the other modes.
        this(WL_MOUSE_MODE_ONLY, thePowerCurve);
    }


    /**
     * Constructor for keyboard driven w/l
     *
     * @param theMode   one of WINDOW_LEFT, WINDOW_RIGHT, LEVEL_INCREASE, LEVEL_DECREASE
     */
    public WindowLevel(String theMode)
    {
        // Checked only when assertions are enabled; otherwise any string is stored, and an unknown
        // one ends in the warning branch of execute.
        assert WINDOW_LEFT.equals(theMode)
                || WINDOW_RIGHT.equals(theMode)
                || LEVEL_INCREASE.equals(theMode)
                || LEVEL_DECREASE.equals(theMode);

        itsWLMode = theMode;
        // The sign gives the direction of one step, for example WINDOW_LEFT and LEVEL_DECREASE
        // give -1, while WINDOW_RIGHT and LEVEL_INCREASE give +1.
        itsAmount = (WINDOW_LEFT.equals(theMode)
                || LEVEL_DECREASE.equals(theMode)) ? -1 : 1;
    }


    /**
     * Constructor for specifying calling via menu (mode and amount are both parameterized)
     *
     * @param theAmount   int, amount
     * @param theMode   WL_PRESETS  specified the preset to use
     */
    public WindowLevel(String theMode, int theAmount)
    {
        // The amount's meaning follows the mode. For WL_PRESETS it is a shortcut index, where 9
        // means Auto. For WL_PRESETS_SHIFT, 10 is added later. For WL_PRESETS_ALT it is one less
        // than the system index used.
        itsWLMode = theMode;
        itsAmount = theAmount;

    }

    /** Decouple window/level from mouse move. */
    @Override
    public void execute(Object theSource)
    {

        // If the source does not resolve to an image window, the command does nothing.
        ImageWindow aSelectedImageWindow = findImageWindow(theSource);

        if (aSelectedImageWindow == null)
        {
            return;
        }

        // Whether the window adjusts a range instead of a level; the same flag is passed to every
        // keyboard step below.
        boolean aUseRange = WindowLevelUtils.windowUsesRange(aSelectedImageWindow);

        // Note the flag to set manual window level.
        if (itsWLMode.equals(WINDOW_LEFT))
        {
            // Width changes by itsAmount (here -1) and the center delta is 0.
            new WindowLevelImageOperation(aSelectedImageWindow, itsAmount, 0, aUseRange, true).execute(aSelectedImageWindow);
        }
        else if (itsWLMode.equals(WINDOW_RIGHT))
        {
            new WindowLevelImageOperation(aSelectedImageWindow, itsAmount, 0, aUseRange, true).execute(aSelectedImageWindow);
        }
        else if (itsWLMode.equals(LEVEL_INCREASE))
        {
            // Only the center changes, by itsAmount (here +1); the width delta is 0.
            new WindowLevelImageOperation(aSelectedImageWindow, 0, itsAmount, aUseRange, true).execute(aSelectedImageWindow);
        }
        else if (itsWLMode.equals(LEVEL_DECREASE))
        {
            new WindowLevelImageOperation(aSelectedImageWindow, 0, itsAmount, aUseRange, true).execute(aSelectedImageWindow);
        }
        else if (itsWLMode.equals(WL_PRESETS))
        {
            //Auto preset will not execute on color images.

            if (itsAmount == DEFAULT_AUTO_PRESET_SHORTCUT && aSelectedImageWindow.isColorImage())
            {
                // Shortcut 9 selects Auto, so returning here leaves color images unchanged; other
                // presets still apply to them.
                return;
            }

            // For example, amount 3 looks up preset index 3 for the image's modality.
            applyWindowLevelPreset(aSelectedImageWindow, itsAmount, false);
        }
        else if (itsWLMode.equals(WL_LAST_MANUAL))
        {
            // Restores the last manually set window/level for this window instead of computing a
            // new one.
            WindowLevelImageOperation aWindowLevelImageOperation = new WindowLevelImageOperation(aSelectedImageWindow, false);
            aWindowLevelImageOperation.applyLastManualWindowLevel(aSelectedImageWindow);
        }
        else if (itsWLMode.equals(WL_PRESETS_SHIFT))
        {
            // Same lookup, but with 10 added to the index, so amount 3 reads index 13.
            applyWindowLevelPreset(aSelectedImageWindow, itsAmount, true);
        }
        else if (itsWLMode.equals(WL_PRESETS_ALT))
        {
            // The index is shifted up by one before use. For example, amount 0 with three VOI LUT
            // items gives index 1, and 1 < 3 selects VOI LUT item 1. With only one item, 1 < 1
            // fails and the system-generated width/center with index 1 is used instead.
            if (itsAmount + 1 < countSystemGeneratedVoiLut(aSelectedImageWindow))
                applySystemGeneratedVoiLut(aSelectedImageWindow, itsAmount + 1);
            else
                applySystemGeneratedWindowLevel(aSelectedImageWindow, itsAmount + 1);
        }
        else
        {
            // Also reached by the mouse-only mode set by the first two constructors.
            itsLogger.warn("invalid mode: " + itsWLMode);
        }
    }

    /**
     * Counts the items of the image's VOILUTSequence. It returns 0 when the image has no DICOM
     * object, the sequence is absent, or reading it throws.
     */
    public static Integer countSystemGeneratedVoiLut(ImageWindow aSelectedImageWindow)
    {
        Image anImage = aSelectedImageWindow.getImageModel();
        DICOMDataObjectProxy aDDO = null;
        DICOMDataObjectProxy[] aVOILUTSequence = null;
        int aVOILUTSeqItemsCount = 0;


        aDDO = anImage.getDICOMObject();
        if (aDDO != null)
        {
            try
            {
                aVOILUTSequence = aDDO.getSequence("VOILUTSequence");
                if (aVOILUTSequence != null)
                {
                    aVOILUTSeqItemsCount = aVOILUTSequence.length;
                }
            }
            catch (DICOMProxyException anException)
            {
                itsLogger.warn(anException.getMessage(), anException);
            }
            finally
            {
                // Runs on every path, including after an exception, and releases the sequence
                // items once their count has been taken.
                DICOMUtils.freeInstances(aVOILUTSequence);
            }
        }
        return aVOILUTSeqItemsCount;
    }

    /**
     * Applies the image's system-generated values for the given index and labels the series window
     * with the returned name.
     */
    private void applySystemGeneratedWindowLevel(ImageWindow aSelectedImageWindow, int theIndex)
    {
        // -1 marks each slot as unfilled, so the check below can tell whether the lookup supplied
        // both values.
        int[] aWLValues = (new int[]{-1, -1});
        WindowLevelImageOperation.WindowLevelType aWindowLevelType = WindowLevelImageOperation.WindowLevelType.SYSTEM_GENERATED;
        String aPresetName = WindowLevelImageOperation.getSystemGeneratedCenterWidth(aSelectedImageWindow.getImageModel(), theIndex, aWLValues);
        // The operation runs only when both slots were replaced; otherwise nothing changes, not
        // even the series label.
        if (aWLValues[0] != -1 && aWLValues[1] != -1)
        {
            WindowLevelImageOperation aWindowLevelImageOperation = new WindowLevelImageOperation(aSelectedImageWindow, false);
            aWindowLevelImageOperation.setWindowLevel(aWLValues[0], aWLValues[1], aWindowLevelType);
            aWindowLevelImageOperation.execute(aSelectedImageWindow);
            // The label is the prefix "SystemGenerated_" followed by the looked-up name, set only
            // on 2D series windows.
            AbstractSeriesWindow aSeriesWindow = aSelectedImageWindow.getSeriesWindow();
            if (aSeriesWindow instanceof Series2DWindow)
            {
                ((Series2DWindow) aSeriesWindow).setSelectedWindowLevelPresetName(
                        "SystemGenerated_" + aPresetName);
            }

        }
    }


    /**
     * Apply the VOI Lut as requested by user
     *
     * @param aSelectedImageWindow
     * @param theIndex
     */
    private void applySystemGeneratedVoiLut(ImageWindow aSelectedImageWindow, Integer theIndex)
    {
        int[] aWLValues = new int[]{-1, -1};
        // Yields the name of the VOI LUT at theIndex for the image, or null.
        String aPresetName = WindowLevelImageOperation.getSystemGeneratedVOILUT(aSelectedImageWindow.getImageModel(), theIndex);
        AbstractSeriesWindow aSeriesWindow = aSelectedImageWindow.getSeriesWindow();
        if (aSeriesWindow instanceof Series2DWindow)
        {
            ((Series2DWindow) aSeriesWindow).setSelectedWindowLevelPresetName("SystemGenerated_" + aPresetName);
        }
        //To set voilut preset in presentation state.
        PresentationState aPresentationState = aSelectedImageWindow.getPresentationState();
        if (aPresetName != null)
        {
            // These four updates run only when a LUT name was found. They clear the user-changed
            // flag, record the LUT name and index, and set width and center to -1 alongside the
            // LUT choice.
            aPresentationState.setUserChangedWindowLevel(false);
            aPresentationState.setVOILUTPreset(aPresetName);
            aPresentationState.setVOILUTSelection(theIndex);
            aPresentationState.setWindowLevel(-1.0, -1.0);
        }
    }

    /**
     * This method applies the W/L preset
     *
     * @param theSelectedImageWindow
     * @param theAmount
     * @param isShiftPressed
     */
    private void applyWindowLevelPreset(ImageWindow theSelectedImageWindow, int theAmount, boolean isShiftPressed)
    {
        // Negative amounts leave the image untouched.
        if (theAmount > -1)
        {
            if (isShiftPressed)
            {
                // Shift moves into the second bank of presets, so shortcut 2 becomes index 12.
                theAmount = theAmount + 10;
            }


            WindowLevelData aWindowLevel = getWindowLevel(theSelectedImageWindow, theAmount);
            if (aWindowLevel != null)
            {
                // The operation's type depends on the exact name "SystemGenerated_", which
                // getWindowLevel sets only for the system-generated case. Auto and configured
                // presets build a MANUAL operation, while setWindowLevel still receives the data's
                // own type, for example AUTO.
                WindowLevelImageOperation.WindowLevelType aWindowLevelType = "SystemGenerated_".equals(aWindowLevel.itsPresetName) ?
                        WindowLevelImageOperation.WindowLevelType.SYSTEM_GENERATED : WindowLevelImageOperation.WindowLevelType.MANUAL;
                WindowLevelImageOperation aWindowLevelImageOperation = new WindowLevelImageOperation(theSelectedImageWindow, false, aWindowLevelType);
                aWindowLevelImageOperation.setWindowLevel(aWindowLevel.itsWindowWidth, aWindowLevel.itsWindowCenter, aWindowLevel.itsType);
                aWindowLevelImageOperation.execute(theSelectedImageWindow);
                AbstractSeriesWindow aSeriesWindow = theSelectedImageWindow.getSeriesWindow();
                // Stores the applied preset's name, such as "Auto" or a configured name, on 2D
                // series windows.
                if (aSeriesWindow instanceof Series2DWindow)
                {
                    ((Series2DWindow) aSeriesWindow).setSelectedWindowLevelPresetName(aWindowLevel.itsPresetName);
                }
            }

        }
    }


    /**
     * Wrapper for the Window / level values
     */
    private class WindowLevelData
    {
        /**
         * Width passed first to setWindowLevel, then center.
         */
        int itsWindowWidth;
        int itsWindowCenter;
        /**
         * Name shown on the series window; "SystemGenerated_" selects the system-generated
         * operation type in applyWindowLevelPreset.
         */
        String itsPresetName;
        WindowLevelImageOperation.WindowLevelType itsType;
    }


    /**
     *  Returns the an object containing the window level values for the specified ImageWindow
     *
     * @param selectedImageWindow
     * @param theWLIndex
     */
    private WindowLevelData getWindowLevel(ImageWindow selectedImageWindow, int theWLIndex)
    {
        // Presets are looked up per modality of the study that owns the image.
        WindowLevelPresetData wlPreset = getWindowLevelPreset(theWLIndex, selectedImageWindow.getImageModel().getOwner().getModality());
        try
        {
            WindowLevelData aWindowLevelData = new WindowLevelData();
            // Configured presets stay MANUAL; only the built-in cases below change the type.
            aWindowLevelData.itsType = WindowLevelImageOperation.WindowLevelType.MANUAL;
            int[] aWLValues = new int[2];
            String aPresetName = null;
            // A list entry always wins. The fixed fallbacks for index 0 (system generated) and
            // index 9 (Auto) apply only when the list yields nothing for that index.
            if (wlPreset != null)
            {
                aPresetName = wlPreset.getPresetName();
            }
            else if (theWLIndex == 0)
            {
                aWindowLevelData.itsType = WindowLevelImageOperation.WindowLevelType.SYSTEM_GENERATED;
                aPresetName = "System Generated";
            }
            else if (theWLIndex == DEFAULT_AUTO_PRESET_SHORTCUT)
            {
                aWindowLevelData.itsType = WindowLevelImageOperation.WindowLevelType.AUTO;
                aPresetName = "Auto";
            }

            // Any other index with no list entry yields null, so the caller applies nothing.
            if (aPresetName == null)
            {
                return null;
            }

            AMBufferRenderer aBufferRenderer = selectedImageWindow.getRenderer();

            // This is a system generated preset
            if (aPresetName.equalsIgnoreCase("System Generated"))
            {
                // The renderer fills slot 0 with width and slot 1 with center. If it returns
                // false, the object is still returned, with width and center 0 and no preset name.
                if (aBufferRenderer.getSystemGeneratedWindowLevel(aWLValues))
                {
                    aWindowLevelData.itsType = WindowLevelImageOperation.WindowLevelType.SYSTEM_GENERATED;
                    aWindowLevelData.itsPresetName = "SystemGenerated_";
                    aWindowLevelData.itsWindowWidth = aWLValues[0];
                    aWindowLevelData.itsWindowCenter = aWLValues[1];
                }
            }
            else if (aPresetName.equalsIgnoreCase("Auto"))
            {
                // A configured preset named "Auto" in any letter case also reaches this branch and
                // takes the renderer's values, not the list's.
                if (aBufferRenderer.getAutoGeneratedWindowLevel(aWLValues))
                {
                    aWindowLevelData.itsType = WindowLevelImageOperation.WindowLevelType.AUTO;
                    aWindowLevelData.itsPresetName = "Auto";
                    aWindowLevelData.itsWindowWidth = aWLValues[0];
                    aWindowLevelData.itsWindowCenter = aWLValues[1];
                }
            }
            else if (wlPreset != null)
            {
                // Ordinary presets take both values straight from the configured list.
                aWindowLevelData.itsPresetName = wlPreset.getPresetName();
                aWindowLevelData.itsWindowWidth = wlPreset.getWindowWidth();
                aWindowLevelData.itsWindowCenter = wlPreset.getWindowCenter();
            }

            return aWindowLevelData;

        }
        catch (Exception theException)
        {
            // Any exception during lookup is logged and turns into null, which the caller treats
            // as no preset.
            itsLogger.warn("Caught exception in W/L execute", theException);
            return null;
        }
    }


    /**
     * Retrieve the window level preset data for the specified index
     *
     * @param theIndex
     * @param theModality
     * @return the requested WL preset data; if the selected preset is not available, return null
     */
    private WindowLevelPresetData getWindowLevelPreset(int theIndex, String theModality)
    {
        // The list for the modality is in the order configured in the preferences, with Auto
        // possibly at slot 1.
        ArrayList<WindowLevelPresetData> wlPresetList = WindowLevelPresetManager.getwindowLevelPresetManager().getWindowLevelPreferencesForModality(theModality);

        if (wlPresetList == null)
        {
            return null;
        }

        // Out-of-range indexes give null. For example, with five entries, shortcut 9 fails here,
        // and getWindowLevel then falls back to the renderer's Auto values.
        if (theIndex >= wlPresetList.size() || theIndex <= -1)
        {
            return null;
        }

        // With zero or one entry, only index 0 passes the check above, so it is returned directly.
        if (wlPresetList.size() <= DEFAULT_AUTO_PRESET_POSITION)
        {
            return (wlPresetList.get(theIndex));
        }

        WindowLevelPresetData anAotoWL = wlPresetList.get(DEFAULT_AUTO_PRESET_POSITION);
        if (!anAotoWL.getPresetName().equalsIgnoreCase("Auto"))
        {
            // For preset using keyboard shortcuts for values 0 to 8 the order in the menu and  the order in the list will be the same.
            // For shortcut 9, pick up Auto at second position in the default list
            return (wlPresetList.get(theIndex));
        }

        // Shortcut 9 maps to the Auto entry at slot 1.
        if (theIndex == DEFAULT_AUTO_PRESET_SHORTCUT)
        {
            return (anAotoWL);
        }

        int aIndex;
        // Indexes below the Auto slot or at and above 9 map unchanged, for example 0 to 0 and 12
        // to 12.
        if (theIndex < DEFAULT_AUTO_PRESET_POSITION || theIndex >= DEFAULT_AUTO_PRESET_SHORTCUT)
        {
            aIndex = theIndex;
            return (wlPresetList.get(aIndex));
        }

        // Shortcuts 1 to 8 skip over the Auto slot, for example 1 maps to 2 and 8 maps to 9.
        aIndex = theIndex + 1;
        // The shifted index can pass the end. For example, with six entries, shortcut 5 becomes 6
        // and yields null.
        if (aIndex > -1 && aIndex < wlPresetList.size())
        {
            return (wlPresetList.get(aIndex));
        }

        return null;
    }


    /**
     * Return cursor to use (adjust-level vs adjust-range.). Default.
     */
    @Override
    public Cursor getCursor()
    {
        // Used when no source window is known.
        return itsLevelCursor;
    }

    /**
     * Return cursor to use (adjust-level vs adjust-range.).
     *
     * @param theSource
     * @return Cursor if adjusting range.
     */
    @Override
    public Cursor getCursor(Object theSource)
    {
        // Chooses between the range and level cursors using the same range test as the
        // adjustments.
        return WindowLevelUtils.windowUsesRange(findImageWindow(theSource)) ? itsRangeCursor : itsLevelCursor;
    }

    /** Start adjusting on mouse press. */
    @Override
    public void mousePressed(MouseEvent theEvent, Object theSource)
    {

        // The superclass handler runs first, then the drag state is captured.
        super.mousePressed(theEvent, theSource);
        ImageWindow anImageWindow = findImageWindow(theSource);
        if (anImageWindow != null)
        {
            PresentationState anImageFrameIPS = anImageWindow.getPresentationState();
            if (anImageFrameIPS != null)
            {
                // Its four values are passed to the adjuster in order as limits for the drag.
                int[] aMinMaxWindowLevel = anImageWindow.getMinMaxWindowLevel();
                if (aMinMaxWindowLevel != null)
                {
                    // MONOCHROME1 is checked only when both the frame model and its renderable
                    // exist; otherwise it is false.
                    boolean anIsMonochrome1 = anImageWindow.getImageFrameModel() != null &&
                            anImageWindow.getImageFrameModel().getRenderable() != null &&
                            anImageWindow.getImageFrameModel().getRenderable().getPhotometricInterpretation() == Renderable.PhotometricInterpretationType.MONOCHROME1;

                    // The adjuster records the press point, the renderer window size and the
                    // current width and center, so that later drag positions can be turned into
                    // new values relative to these starting values.
                    itsAdjuster = new WindowLevelAdjuster(theEvent.getX(), theEvent.getY(),
                            anImageWindow.getRendererWindow().getWidth(), anImageWindow.getRendererWindow().getHeight(),
                            anImageFrameIPS.getWindowWidth(), anImageFrameIPS.getWindowCenter(),
                            aMinMaxWindowLevel[0], aMinMaxWindowLevel[1], aMinMaxWindowLevel[2], aMinMaxWindowLevel[3],
                            anIsMonochrome1, WindowLevelUtils.windowUsesRange(anImageWindow),
                            WindowLevelUtils.windowContainsPETImage(anImageWindow, false));
                }
            }
        }
    }

    /** Stop adjusting on mouse released. */
    @Override
    public void mouseReleased(MouseEvent theEvent, Object theSource)
    {
        super.mouseReleased(theEvent, theSource);

        // Clearing the adjuster stops mouseDragged from changing anything until the next press.
        itsAdjuster = null;
    }


    /** Track levels during drag.. */
    @Override
    public void mouseDragged(MouseEvent theEvent, Object theSource)
    {
        super.mouseDragged(theEvent, theSource);

        // With no adjuster (no press seen, or no presentation state or limits at press time), the
        // drag changes nothing.
        if (itsAdjuster != null)
        {
            ImageWindow aWindow = findImageWindow(theSource);
            if (aWindow != null)
            {
                // Mark the PS as user changed for all the panels and it should not be overwritten
                double[] aWindowLevel = itsAdjuster.getAdjustedWindowLevel(theEvent.getX(), theEvent.getY());
                WindowLevelImageOperation aWindowLevelImageOperation =
                        new WindowLevelImageOperation(aWindow, false);
                // The adjuster works in doubles; both values are rounded before being applied as a
                // MANUAL window/level.
                aWindowLevelImageOperation.setWindowLevel(Math.round(aWindowLevel[0]), Math.round(aWindowLevel[1]), true, WindowLevelImageOperation.WindowLevelType.MANUAL);
                aWindowLevelImageOperation.execute(aWindow);

                ImageWindow theSelectedImageWindow = findImageWindow(theSource);
                AbstractSeriesWindow aSeriesWindow = theSelectedImageWindow.getSeriesWindow();
                if (aSeriesWindow instanceof Series2DWindow)
                {
                    ((Series2DWindow) aSeriesWindow).setSelectedWindowLevelPresetName(null);
                }
            }
        }
        // The event is consumed whether or not an adjustment took place.
        theEvent.consume();
    }
}
