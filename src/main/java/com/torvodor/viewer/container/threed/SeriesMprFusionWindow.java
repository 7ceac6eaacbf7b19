package com.torvodor.viewer.container.threed;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.hangingprotocol.model.SeriesSettings;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.series.DisplaySingleMprFusionWindow;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.Menu;
import com.torvodor.viewer.container.MenuSettings;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.model.ImageSetUtils;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;
import com.torvodor.viewer.synth.ui.model.WindowLevelPresetManager;
import com.torvodor.viewer.ui.Background3DLoadListener;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.RENDER_PARAMS;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.w3c.dom.Node;

/**
 * This class contains the 3d series fusion window
 *
 */
public class SeriesMprFusionWindow extends SeriesMPRWindow
{

    /**
     * Contains the blob logic
     *
     */
    public static class SeriesMprFusionWindowBlob extends SeriesMPRWindowBlob
    {

        /**
         * The XML element name under which this blob is written and read back.
         */
        public static final String SERIES_MPR_FUSION_WINDOW_BLOB_NODE_NAME = "SeriesMPRFusionWindowBlob";

        /**
         * Empty UIDs and -1 values mean that no overlay or crop has been recorded.
         */
        private String itsOverlayStudyInstanceUid = "";
        private String itsOverlayImageSetSopInstanceUid = "";
        private int itsOverlayImageSetId = -1;
        private int itsOverlayCropStartIndex = -1;
        private int itsOverlayCropEndIndex = -1;

        /**
         * This method fills in the blob from the given window.
         *
         * @param theSeriesMprFusionWindow the 3d window to initialize the blob from
         * @throws Exception
         */
        public void initialize(SeriesMprFusionWindow theSeriesMprFusionWindow) throws Exception
        {
            super.initialize(theSeriesMprFusionWindow);
            ReadOnlyImageSet anImageSet = theSeriesMprFusionWindow.getImageSetOverlay();
            if (anImageSet != null)
            {
                StudyManager aStudyManager = theSeriesMprFusionWindow.getStudyManager();
                String[] anIdList = new String[3];
                // getImageSetIds fills the array: index 0 is the study UID and index 2 the SOP
                // instance UID; index 1 is not used here. On a negative id both UIDs keep their
                // previous values, empty by default.
                itsOverlayImageSetId = getImageSetIds(aStudyManager, anImageSet, anIdList);
                if (itsOverlayImageSetId >= 0)
                {
                    itsOverlayStudyInstanceUid = anIdList[0];
                    itsOverlayImageSetSopInstanceUid = anIdList[2];
                }
            }
            // The crop indices are copied even when there is no overlay image set.
            itsOverlayCropStartIndex = theSeriesMprFusionWindow.getOverlayCropStartIndex();
            itsOverlayCropEndIndex = theSeriesMprFusionWindow.getOverlayCropEndIndex();
        }

        /**
         * This method initializes the blob from the given series settings
         *
         * @param theIsPartOfMultiMpr indicates if the given window is part of multi 3d series window or not
         * @param theSeriesSettings the series settings corresponding to the 3d series window
         */
        @Override
        public void initialize(final boolean theIsPartOfMultiMpr, SeriesSettings theSeriesSettings)
        {
            super.initialize(theIsPartOfMultiMpr, theSeriesSettings);

            // The crop indices come straight from the settings; no 0-to-(-1) mapping is applied
            // here, unlike readXML.
            itsOverlayCropStartIndex = theSeriesSettings.getOverlayCropStartIndex();
            itsOverlayCropEndIndex = theSeriesSettings.getOverlayCropEndIndex();
        }

        @Override
        public String getWindowClassName()
        {
            return SeriesMprFusionWindow.class.getName();
        }

        @Override
        public String getNodeName()
        {
            return SERIES_MPR_FUSION_WINDOW_BLOB_NODE_NAME;
        }

        /**
         * This method reads the blob information form the given service xml node
         * @param theXmlNode the xml node to read the blob info form it
         */
        @Override
        public void readXML(Node theXmlNode)
        {
            super.readXML(theXmlNode);
            // If a NumberFormatException is thrown part way through, fields read before it keep
            // their new values and the rest keep their previous values.
            try
            {
                // Set the overlay image set properties
                itsOverlayImageSetId = XMLUtility.getInteger(theXmlNode, "OVERLAY_IMAGESET_ID"); //$NON-NLS-1$
                itsOverlayImageSetSopInstanceUid = XMLUtility.getString(theXmlNode, "OVERLAY_IMAGESET_SOP_INSTANCE_UID"); //$NON-NLS-1$
                itsOverlayStudyInstanceUid = XMLUtility.getString(theXmlNode, "OverlayStudyInstanceUID"); //$NON-NLS-1$

                // Cropping
                int aCropStartIndex = XMLUtility.getInteger(theXmlNode, "OVERLAY_IMAGESET_START_FRAME_INDEX"); //$NON-NLS-1$
                int aCropEndIndex = XMLUtility.getInteger(theXmlNode, "OVERLAY_IMAGESET_END_FRAME_INDEX"); //$NON-NLS-1$
                // A stored 0 is read as -1, meaning no crop. writeXMLBody only writes positive
                // indices, so 0 never round-trips as a crop index.
                itsOverlayCropStartIndex = (aCropStartIndex == 0 ? -1 : aCropStartIndex);
                itsOverlayCropEndIndex = (aCropEndIndex == 0 ? -1 : aCropEndIndex);
            }
            catch (NumberFormatException anException)
            {
                itsLogger.warn("Failed to get the XML information form Blob object ", anException); //$NON-NLS-1$
            }
        }

        /**
         * This method writes the blob info to an xml file
         * @param thePrintStream the xml print stream to write the blob info to
         */
        @Override
        public void writeXMLBody(XMLPrintStream thePrintStream)
        {
            super.writeXMLBody(thePrintStream);

            // Print Overlay image set properties
            thePrintStream.printElement("OverlayStudyInstanceUID", itsOverlayStudyInstanceUid); //$NON-NLS-1$
            thePrintStream.printElement("OVERLAY_IMAGESET_SOP_INSTANCE_UID", itsOverlayImageSetSopInstanceUid); //$NON-NLS-1$
            thePrintStream.printElement("OVERLAY_IMAGESET_ID", itsOverlayImageSetId); //$NON-NLS-1$
            // Crop indices are written only when both are positive, so a half-set range is dropped
            // entirely from the XML.
            if ((itsOverlayCropStartIndex > 0) && (itsOverlayCropEndIndex > 0))
            {
                thePrintStream.printElement("OVERLAY_IMAGESET_START_FRAME_INDEX", itsOverlayCropStartIndex); //$NON-NLS-1$
                thePrintStream.printElement("OVERLAY_IMAGESET_END_FRAME_INDEX", itsOverlayCropEndIndex); //$NON-NLS-1$
            }
        }

        /**
         * This method returns the overlay study instance uid
         *
         * @return the overlay study instance uid
         */
        public String getOverlayStudyInstanceUid()
        {
            return itsOverlayStudyInstanceUid;
        }

        /**
         * This method returns the Overlay image set UID in dicom
         *
         * @return the Overlay image set UID in dicom
         */
        public String getOverlayImageSetSopInstanceUid()
        {
            return itsOverlayImageSetSopInstanceUid;
        }

        /**
         * This method returns the overlay image set id
         * @return the overlay image set id
         */
        public int getOverlayImageSetId()
        {
            return itsOverlayImageSetId;
        }

        /**
         * This method returns the overlay cropping start index
         *
         * @return the overlay cropping start index
         *
         */
        public int getOverlayCropStartIndex()
        {
            return itsOverlayCropStartIndex;
        }

        /**
         * This method returns the overlay cropping end index
         * @return the overlay cropping end index
         */
        public int getOverlayCropEndIndex()
        {
            return itsOverlayCropEndIndex;
        }

    }

    /**
     * The serial version unique identifier.
     */
    private static final long serialVersionUID = -1723419954141020366L;

    /**
     * Warning image for fusion
     */
    private static final Image FUSION_REGISTRATION_WARNING_IMAGE = LoadImages
            .getImage("imageoverlay/FusionRegistrationWarningOverlayT.svg", 20).getImage();

    /**
     * The overlay image set of the fusion window
     */
    private ReadOnlyImageSet itsImageSetOverlay;

    /**
     * The start and end index of the base Image set
     */
    private int itsImageSetBaseStartIndex;
    private int itsImageSetBaseEndIndex;

    /**
     * The start and end index of the overlay base image set
     */
    private int itsImageSetOverlayStartIndex;
    private int itsImageSetOverlayEndIndex;

    /**
     * The render context of the base set
     */
    private RenderContext itsRenderContextBase;

    /**
     * The render context of the overlay image set
     */
    private RenderContext itsRenderContextOverlay;

    /**
     * Instantiates the 3d fusion window
     *
     * @param theSeriesWindowManager the window manager
     * @param theImageSetBase the base series image set
     * @param theImageSetOverlay the overlay series image set
     * @param theRenderContextBase the base series render context
     * @param theRenderContextOverlay the render context overlay
     * @param theBaseOrientation the base series orientation (SAGITTAL, CORONAL, AXIAL)
     * @param theInitialViewPortSize the window initial view port size
     */
    public SeriesMprFusionWindow(SeriesWindowManager theSeriesWindowManager, ReadOnlyImageSet theImageSetBase,
            ReadOnlyImageSet theImageSetOverlay, RenderContext theRenderContextBase,
            RenderContext theRenderContextOverlay, RenderControl.Orientation3D theBaseOrientation, Rectangle theInitialViewPortSize)
    {
        // The fusion render control is built from both contexts before init runs, so it has its
        // overlay context straight away.
        super(theSeriesWindowManager, theImageSetBase, new RenderControlFusion(theRenderContextBase,
                theRenderContextOverlay, theBaseOrientation, theInitialViewPortSize));
        init(theImageSetBase, theImageSetOverlay, theRenderContextBase, theRenderContextOverlay);
    }

    /**
     * Instantiate the fusion window from the given one
     * @param theSeriesMprFusionWindow 3d fusion series to instantiate from
     */
    public SeriesMprFusionWindow(SeriesMprFusionWindow theSeriesMprFusionWindow)
    {
        // The copy shares the source window's image sets and render contexts and takes the source
        // render control's current bounds as its initial viewport.
        super(theSeriesMprFusionWindow.getOwner(), theSeriesMprFusionWindow.getImageSetBase(), new RenderControlFusion(
                theSeriesMprFusionWindow.getRenderContextBase(), theSeriesMprFusionWindow.getRenderContextOverlay(),
                theSeriesMprFusionWindow.getBaseOrientation(), theSeriesMprFusionWindow.getRenderControl()
                        .asHdrcRenderControl().getBounds()));
        init(theSeriesMprFusionWindow.getImageSetBase(), theSeriesMprFusionWindow.getImageSetOverlay(),
                theSeriesMprFusionWindow.getRenderContextBase(), theSeriesMprFusionWindow.getRenderContextOverlay());
    }

    /**
     * Instantiates the fusion window from the blob
     *
     * @param theSeriesWindowManager the window manager
     * @param theImageSetBase the base image set
     * @param theImageSetOverlay the over lay image set
     * @param theBaseOrientation the base orientation (SAGITTAL, CORONAL, AXIAL)
     * @param theSeriesMprFusionWindowBlob the 3d fusion window blob to instantiate with
     */
    public SeriesMprFusionWindow(SeriesWindowManager theSeriesWindowManager, ReadOnlyImageSet theImageSetBase,
            ReadOnlyImageSet theImageSetOverlay, RenderControl.Orientation3D theBaseOrientation,
            SeriesMprFusionWindowBlob theSeriesMprFusionWindowBlob)
    {
        // No render contexts exist yet in this path. Both fields stay null until
        // renderContextBuildingComplete and renderContextOverlayBuildingComplete fill them.
        super(theSeriesWindowManager, theImageSetBase, theBaseOrientation, null, false, false,
                theSeriesMprFusionWindowBlob, true);
        init(theImageSetBase, theImageSetOverlay, null, null);
    }

    /**
     * This method initializes the 3d fusion window
     *
     * @param theImageSetBase the base image set to initialize with
     * @param theImageSetOverlay the overlay image set to initialize with
     * @param theRenderContextBase the base series render context
     * @param theRenderContextOverlay the overlay series render context
     */
    private void init(ReadOnlyImageSet theImageSetBase, ReadOnlyImageSet theImageSetOverlay,
            RenderContext theRenderContextBase, RenderContext theRenderContextOverlay)
    {
        itsImageSetOverlay = theImageSetOverlay;
        itsRenderContextBase = theRenderContextBase;
        itsRenderContextOverlay = theRenderContextOverlay;
        // Both crop ranges start at 0 for every constructor, so the base fields and the superclass
        // crop agree from the start.
        setBaseCropIndexRange(0, 0);
        setOverlayCropIndexRange(0, 0);
    }

    /**
     * @see com.torvodor.viewer.container.threed.SeriesMPRWindow#createRenderControl(RenderContext,
     *      RENDER_PARAMS, RenderControl.Orientation3D, Rectangle, boolean, boolean)
     */
    @Override
    protected RenderControl createRenderControl(RenderContext theRenderContext, RENDER_PARAMS theRenderParams,
            RenderControl.Orientation3D theBaseOrientation, Rectangle theInitialViewPortSize, boolean theIsGroupViewPort,
            boolean theIsClone3dWindow)
    {
        // The overlay context is null at this point and is attached later through
        // setRenderContextOverlay once the overlay build completes.
        return new RenderControlFusion(theRenderContext, null, theBaseOrientation, theInitialViewPortSize);
    }

    /**
     * This method restores the 3D Fusion hanging protocol setting
     *
     * @param theSeriesWindowBlob the 3d fusion window blob to restore its setting
     */
    @Override
    public void restoreHpSettings(AbstractSeriesWindow.AbstractSeriesWindowBlob theSeriesWindowBlob)
    {
        SeriesSettings aSeriesSettings = theSeriesWindowBlob.getHangingProtocolSettings();
        // This cast needs a RenderControlFusion; every constructor supplies one, either directly
        // or through createRenderControl.
        RenderControlFusion aFusionRenderControl = (RenderControlFusion) getRenderControl();

        // Window-Level
        RENDER_PARAMS aRenderParams = aSeriesSettings.getRenderParams().getRenderParam();
        String aWindowLevelPresetName = aSeriesSettings.getWindowLevelPreset();
        if (aWindowLevelPresetName != null)
        {
            double[] aWLValues = WindowLevelPresetManager.getWindowLevel(aWindowLevelPresetName, getImageSet());
            if (aWLValues != null)
            {
                // The window and level values are truncated to int before the context converts
                // them into a min/max render range.
                long[] aMinMax = getRenderContext().getMinMaxValues((int) aWLValues[0], (int) aWLValues[1]);
                if (aMinMax != null)
                {
                    // The preset is selected only when it resolves to a min/max range; otherwise
                    // the stored render params stay unchanged.
                    setSelectedWindowLevelPreset(aWindowLevelPresetName);
                    // Enable the render range (min/max) flag
                    aRenderParams.Mask |= 0x800;
                    aRenderParams.setRenderRangeMin((int) aMinMax[0]);
                    aRenderParams.setRenderRangeMax((int) aMinMax[1]);
                }
            }
        }

        // Only the exact value "FIT_TO_SCREEN" turns on center-and-fill; any other zoom mode turns
        // it off.
        final boolean anIsCenterAndFill = aSeriesSettings.getZoomMode().equals("FIT_TO_SCREEN");
        aFusionRenderControl.setCenterAndFillMode(anIsCenterAndFill);
        // Auto zoom adjustment is turned off so that it does not override the zoom restored from
        // the settings.
        aFusionRenderControl.asHdrcRenderControl().setAutoAdjustZoom(false);

        // This runs after the window-level step so the base params passed in already carry the
        // render range and its mask bit.
        aFusionRenderControl.restoreRenderParams(aRenderParams, aSeriesSettings.getOverlayRenderParams()
                .getRenderParam());

        // Index 0 is the base, index 1 the overlay
        String aColorMap = aSeriesSettings.getBaseColorMap();
        if (aColorMap != null)
        {
            setColourMapName(0, aColorMap);
        }
        aColorMap = aSeriesSettings.getOverlayColorMap();
        if (aColorMap != null)
        {
            setColourMapName(1, aColorMap);
        }

        // A null percentage keeps the control's current blending.
        final Double aBlendingPercentage = aSeriesSettings.getBlendingPercentage();
        if (aBlendingPercentage != null)
        {
            aFusionRenderControl.setBlendingPercentage(aBlendingPercentage);
        }

        // Now repaint
        aFusionRenderControl.requestFocus();
        aFusionRenderControl.revalidate();
        aFusionRenderControl.repaint();
    }

    /**
     * This method returns the preference string to obtain the tool bar buttons for 3D fusion window
     *
     * @param isFloatableWindow indicates if the window is floatable
     * @return the preference string to obtain the tool bar buttons for 3D fusion window
     */
    @Override
    protected String getTitleButtonBarPreferenceString(boolean isFloatableWindow)
    {
        return "seriesToolBar3DFusionWindow";
    }

    /**
     * This method shows the the mouse right click menu according to the application preference
     * @return 3d fusion right click menus
     */
    @Override
    protected Menu getMouseRightClickPreferenceMenu()
    {
        if (PreferenceManager.getInstance().getPreferenceAsBoolean("showBasicRightClickMenu", false))
        {
            return MenuSettings.getBasicImageMenu();
        }
        else
        {
            return MenuSettings.getThreedMprFusionSingleSeriesMenu();
        }
    }

    /**
     * This method returns the string for the view port type
     *
     * @return the string for the view port type
     */
    @Override
    protected String getViewPort()
    {
        return "3DMprFusionSingleSeries";
    }

    /**
     * Render indicating image to indicate that the registration value is set for the fusion window
     *
     * @param theGraphics
     *            the graphics to draw on
     */
    @Override
    protected void renderWarnings(Graphics theGraphics)
    {
        super.renderWarnings(theGraphics);
        // Superclass warnings are drawn even before a render control exists; the fusion indicator
        // needs one.
        if (getRenderControl() == null)
        {
            return;
        }
        final RenderControlFusion aRenderControl = (RenderControlFusion) getRenderControl();
        final String aBaseFor = ImageSetUtils.getFrameOfRefUid(getImageSetBase());
        final String anOverlayFor = ImageSetUtils.getFrameOfRefUid(getImageSetOverlay());
        final MATRIX44D aRegistrationMatrix = aRenderControl.getRegistrationMatrix();

        // The indicator appears only when both series share the same non-empty frame of reference
        // UID and a non-identity registration matrix is applied to them anyway. Differing frames,
        // a null matrix or the identity matrix show nothing.
        if (!StringUtils.isNullOrEmpty(aBaseFor) && aBaseFor.equals(anOverlayFor) && aRegistrationMatrix != null
                && !hdrcMath.areMatricesEqual(aRegistrationMatrix, hdrcMath.IDENTITY_MATRIX))
        {
            drawIndicator(theGraphics, FUSION_REGISTRATION_WARNING_IMAGE);
        }
    }

    /**
     * This method reads the blob information form the given service xml node in case of 3d fusion window single series
     *
     * @param theNode the xml node to read the blob info form it
     * @throws Exception thrown if an exception occurred while reading back the blob from XML
     */
    @Override
    public void readXML(Node theNode) throws Exception
    {
        // This assertion is checked only when the JVM runs with assertions enabled.
        assert theNode != null;

        // Read DICOM Stuff
        setDICOMOverlayVisible(XMLUtility.getBoolean(theNode, "DICOMOverlayVisible")); //$NON-NLS-1$
        // Colour maps use index 0 for the base and 1 for the overlay, the same as in
        // restoreHpSettings.
        setColourMapName(0, XMLUtility.getString(theNode, "BASE_COLOR_MAP"));
        setColourMapName(1, XMLUtility.getString(theNode, "OVERLAY_COLOR_MAP"));

        final RenderControlFusion aRenderControl = (RenderControlFusion) getRenderControl();

        Node aRenderControlNode = XMLUtility.findSingleChildElement(theNode, RenderControlFusion.class.getName());

        String aPresentationMode = XMLUtility.getString(aRenderControlNode, "PresentationMode");
        // A missing PresentationMode defaults to center-and-fill.
        boolean anIsCenterAndFill = aPresentationMode == null
                || aPresentationMode.equals(PresentationState.PresentationMode.SCALE_TO_FIT.name());

        aRenderControl.setCenterAndFillMode(anIsCenterAndFill);
        // One zoom value is computed after the mode is set and applied to both base and overlay,
        // so the two layers stay at the same scale.
        float aCenterAndFillZoomValue = Render3dUtils.getCenterAndFillZoomValue(getRenderControl());

        final String aBlendingPercentage = XMLUtility.getString(aRenderControlNode, "BLENDING_PERCENTAGE");
        if (aBlendingPercentage != null)
        {
            try
            {
                aRenderControl.setBlendingPercentage(Double.parseDouble(aBlendingPercentage));
            }
            catch (Exception anException)
            {
                // On a parse failure the blending percentage stays unchanged and reading
                // continues.
                itsLogger.warn("Could not parse Blending Percentage (" + aBlendingPercentage + ").");
            }
        }

        // Read Base Render Parameters
        Node aBaseRenderParamsNode = XMLUtility.findSingleChildElement(aRenderControlNode, "Base"); //$NON-NLS-1$
        Node aRenderParamsNode = XMLUtility.findSingleChildElement(aBaseRenderParamsNode, "SE"); //$NON-NLS-1$
        RENDER_PARAMS aBaseRenderParams = Render3dUtils.getRenderParamsFromXMLNode(aRenderParamsNode);
        if (anIsCenterAndFill)
        {
            aBaseRenderParams.Zoom = aCenterAndFillZoomValue;
            // Enable the zoom flag
            aBaseRenderParams.Mask |= 0x40;
        }

        // Read Overlay Render Parameters

        Node anOverlayRenderParamsNode = XMLUtility.findSingleChildElement(aRenderControlNode, "Overlay"); //$NON-NLS-1$
        aRenderParamsNode = XMLUtility.findSingleChildElement(anOverlayRenderParamsNode, "SE"); //$NON-NLS-1$
        RENDER_PARAMS anOverlayRenderParams = Render3dUtils.getRenderParamsFromXMLNode(aRenderParamsNode);
        if (anIsCenterAndFill)
        {
            anOverlayRenderParams.Zoom = aCenterAndFillZoomValue;
            // The same zoom flag as in the base params, so the overlay zoom is applied too.
            anOverlayRenderParams.Mask |= 0x40;
        }

        // Base and overlay params are restored together in one call, after both have been adjusted
        // for center-and-fill.
        aRenderControl.restoreRenderParams(aBaseRenderParams, anOverlayRenderParams);

        // Slab thicknes
        setSlabThickness(XMLUtility.getFloat(theNode, "SlabThickness"));
        // Slab mode is always switched on after reading, whatever thickness was stored.
        setSlabMode(true);

        // annotation visibility; the annotations are read back whether shown or hidden
        setAnnotationVisible(XMLUtility.getBoolean(theNode, "Annotationvisiblility"));
        ArrayList<ThreeDAnnotation> readAnnotation = readAnnotation(theNode);
        setAnnotation(readAnnotation);
    }

    /**
     * This method return the base image set in case of 3d series fusion
     *
     * @return the base image set
     */
    public ReadOnlyImageSet getImageSetBase()
    {
        return getImageSet();
    }

    /**
     * This method return the overlay image set in case of 3d series fusion
     *
     * @return the overlay image set in case of 3d series fusion
     */
    public ReadOnlyImageSet getImageSetOverlay()
    {
        return itsImageSetOverlay;
    }

    /**
     * This method returns the cropping begin index for the base series
     *
     * @return the cropping begin index for the base series
     */
    public Integer getBaseCropStartIndex()
    {
        // Base crop fields must mirror the superclass crop indices. Change them only through
        // setBaseCropStartIndex/EndIndex, never through super.setCrop* directly, or this assertion
        // fails when assertions are enabled.
        assert getCropStartIndex().intValue() == itsImageSetBaseStartIndex;
        return itsImageSetBaseStartIndex;
    }

    /**
     * This method returns the cropping end index for the base series
     *
     * @return the cropping end index for the base series
     */
    public Integer getBaseCropEndIndex()
    {
        assert getCropEndIndex().intValue() == itsImageSetBaseEndIndex;
        return itsImageSetBaseEndIndex;
    }

    /**
     * This method sets the base cropping begin index
     *
     * @param theCropStartIndex the base cropping begin index
     */
    public void setBaseCropStartIndex(int theCropStartIndex)
    {
        // The superclass crop is set first and the mirrored field second, keeping the pair checked
        // by getBaseCropStartIndex equal.
        super.setCropStartIndex(theCropStartIndex);
        itsImageSetBaseStartIndex = theCropStartIndex;
    }

    /**
     * This method sets the base cropping end index
     *
     * @param theCropEndIndex the base cropping end index
     */
    public void setBaseCropEndIndex(int theCropEndIndex)
    {
        super.setCropEndIndex(theCropEndIndex);
        itsImageSetBaseEndIndex = theCropEndIndex;
    }

    /**
     * This method sets the base cropping indices
     *
     * @param theCropStartIndex the base series cropping begin index
     * @param theCropEndIndex the base series cropping end index
     */
    public void setBaseCropIndexRange(int theCropStartIndex, int theCropEndIndex)
    {
        setBaseCropStartIndex(theCropStartIndex);
        setBaseCropEndIndex(theCropEndIndex);
    }

    /**
     * This method returns the overlay cropping begin index
     *
     * @return the overlay cropping begin index
     */
    public Integer getOverlayCropStartIndex()
    {
        return itsImageSetOverlayStartIndex;
    }

    /**
     * This method returns the overlay cropping end index
     *
     * @return the overlay cropping end index
     */
    public Integer getOverlayCropEndIndex()
    {
        return itsImageSetOverlayEndIndex;
    }

    /**
     * This method sets the overlay base cropping begin index
     *
     * @param theCropStartIndex the overlay cropping begin index
     */
    public void setOverlayCropStartIndex(int theCropStartIndex)
    {
        // The overlay crop is only stored; nothing here pushes it to the render control.
        itsImageSetOverlayStartIndex = theCropStartIndex;
    }

    /**
     * This method sets the overlay base cropping end index
     *
     * @param theCropEndIndex the overlay cropping end index
     */
    public void setOverlayCropEndIndex(int theCropEndIndex)
    {
        itsImageSetOverlayEndIndex = theCropEndIndex;
    }

    /**
     * This method sets the overlay cropping begin and end indices
     *
     * @param theCropStartIndex the cropping begin index
     * @param theCropEndIndex the cropping end index
     */
    public void setOverlayCropIndexRange(int theCropStartIndex, int theCropEndIndex)
    {
        setOverlayCropStartIndex(theCropStartIndex);
        setOverlayCropEndIndex(theCropEndIndex);
    }

    /**
     * This method is used to get the render context of the base series
     *
     * @return the the render context of the base series
     */
    public RenderContext getRenderContextBase()
    {
        return itsRenderContextBase;
    }

    /**
     * This method is used to get the render context of the overlay series
     *
     * @return the the render context of the overlay series
     */
    public RenderContext getRenderContextOverlay()
    {
        return itsRenderContextOverlay;
    }

    /**
     * This method fuses the given image set into this window in place. If the image set is already the base or
     * the overlay, base and overlay are swapped.
     *
     * @param theImageSet the new overlay image set of the window
     */
    @Override
    public void fuseSeries(ReadOnlyImageSet theImageSet)
    {
        final DisplaySingleMprFusionWindow aCommand = new DisplaySingleMprFusionWindow();
        // In-place execution updates this window instead of opening another one.
        aCommand.setInPlace(true);
        // Identity comparison: picking either current series swaps base and overlay, for example
        // base A and overlay B become base B and overlay A. Any other set only replaces the
        // overlay.
        if (theImageSet == getImageSetBase() || theImageSet == getImageSetOverlay())
        {
            // Swap base and overlay
            aCommand.setImageSet(getImageSetOverlay());
            aCommand.setOverlayImageSet(getImageSetBase());
        }
        else
        {
            aCommand.setOverlayImageSet(theImageSet);
        }
        aCommand.execute(this);
    }

    /**
     * The overridden method is called when the render context building process completes.
     * Note that the first time this is invoked it is
     * called for the base image set render context, at which point we launch the building
     * of the overlay image set render context.
     *
     * @param theRenderContext the completely built render context
     * @param theListener loading listener (may be null)
     */
    @Override
    protected void renderContextBuildingComplete(RenderContext theRenderContext, final Background3DLoadListener theListener)
    {

        // Only the base render context is stored here; the superclass completion is deliberately
        // not called yet. It runs from renderContextOverlayBuildingComplete once the overlay
        // context is built, so the window never completes with a base context alone.
        itsRenderContextBase = theRenderContext;

        // Launch the building of the overlay render context...
        final Runnable aRunnable = new Runnable()
        {

            @Override
            public void run()
            {
                itsLogger.info("Started building 3D RenderContext for overlay.");
                // This replaces the builder reference held for the base build with the one for the
                // overlay.
                itsBackgroundRenderContextBuilder = new BackgroundRenderContextBuilder(SeriesMprFusionWindow.this, itsImageSetOverlay,
                        getOwner().getImageViewerContainer().getThreeDServer(),
                        new BackgroundRenderContextBuilder.BackgroundRenderContextLoadListener()
                        {

                            @Override
                            public void renderContextBuilt(RenderContext theRenderContext, Background3DLoadListener theListener)
                            {
                                // The listener passed on here is the one handed to this callback
                                // by the overlay builder, which shadows the outer theListener.
                                renderContextOverlayBuildingComplete(theRenderContext, theListener);
                            }
                        });
            }
        };

        // The overlay build is queued on the Swing event thread rather than started inside this
        // callback, so it begins only after the current base completion call has returned.
        SwingUtilities.invokeLater(aRunnable);

    }

    /**
     * The second half of the renderContextBuildingComplete() call. This takes the built overlay render context
     * and passes it both to the fusion render control and our superclass.
     *
     * @param theRenderContext the overlay render context
     * @param theListener the listener
     */
    private void renderContextOverlayBuildingComplete(RenderContext theRenderContext, final Background3DLoadListener theListener)
    {
        // Called a second time for the same window, this simply replaces the overlay context and
        // completes the superclass again with the stored base context.
        itsRenderContextOverlay = theRenderContext;
        final RenderControlFusion aRenderControl = (RenderControlFusion) getRenderControl();
        // The render control may not exist yet; the overlay context is still kept in the field and
        // handed on below.
        if (aRenderControl != null)
        {
            aRenderControl.setRenderContextOverlay(itsRenderContextOverlay, null);
        }

        // Now deal with our superclass...
        super.renderContextBuildingComplete(itsRenderContextBase, theListener);

    }

    /**
     * Resets the colour maps: a PT or NM series gets "Hot Iron" (the overlay takes precedence),
     * everything else gets none.
     */
    @Override
    public void removeColourMaps()
    {
        // The overlay is checked first and takes precedence. If it is PT or NM, the base stays
        // "None" even when the base is also PT or NM.
        String anOverlayColorMap = "None";

        try
        {
            // Any failure here, such as an empty image set or a null modality, leaves the map as
            // "None".
            final String aModality = getImageSetOverlay().getImageSetElement(0).getImage().getOwner().getModality();
            if (aModality.equalsIgnoreCase("PT") || aModality.equalsIgnoreCase("NM"))
            {
                anOverlayColorMap = "Hot Iron";
            }
        }
        catch (Exception anException)
        {
            // Ignore Exception
        }

        String aBaseColorMap = "None";

        if (!anOverlayColorMap.equals("Hot Iron"))
        {
            try
            {
                final String aModality = getImageSet().getImageSetElement(0).getImage().getOwner().getModality();
                if (aModality.equalsIgnoreCase("PT") || aModality.equalsIgnoreCase("NM"))
                {
                    aBaseColorMap = "Hot Iron";
                }
            }
            catch (Exception anException)
            {
                // Ignore Exception
            }
        }

        // Note the argument order: setColourMap takes the name first and the index second (0 base,
        // 1 overlay), unlike setColourMapName.
        setColourMap(aBaseColorMap, 0);
        setColourMap(anOverlayColorMap, 1);
    }
}
