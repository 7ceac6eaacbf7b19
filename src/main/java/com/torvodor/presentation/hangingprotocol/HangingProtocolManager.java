/*
 * Records the live viewer's layout as serializable hanging-protocol steps, and reapplies saved
 * steps by matching the loaded studies' image sets to saved viewports. createPresentation and
 * convertToXML move whole presentations to and from XML through one shared serializer, and
 * convertToXML also writes a copy to a per-user cache file. captureViewerPresentationStep walks
 * the docked and floating study windows and records per-viewport series settings and matching
 * criteria, labelling each study through a UID list it extends as it goes. setSeriesData walks the
 * steps and calls setStepSeriesData, which builds one candidate list per study and fills each
 * viewport by criteria score, saved series order or sequential order. It then picks a step by that
 * step's skip condition. The class also keeps static state between calls: the last captured
 * modality and the cached 2D window-level menu item names.
 */
package com.torvodor.presentation.hangingprotocol;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.imageprocessor.IntelligentZoomHandler;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.hangingprotocol.model.HangingProtocolPresentation;
import com.torvodor.presentation.hangingprotocol.model.MatchingCriterion;
import com.torvodor.presentation.hangingprotocol.model.SeriesSettings;
import com.torvodor.presentation.hangingprotocol.model.StudySettings;
import com.torvodor.presentation.hangingprotocol.model.TerareconSeriesSettings;
import com.torvodor.presentation.hangingprotocol.model.TerareconStudySettings;
import com.torvodor.presentation.hangingprotocol.model.ViewPort;
import com.torvodor.renderer.presentation.Orientation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.TorvodorApplicationDirectoryLocator;
import com.torvodor.util.StringUtils;
import com.torvodor.util.WindowCenterWidthExplanation;
import com.torvodor.util.ZipUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.image.OrientationMenu;
import com.torvodor.viewer.command.image.WindowLevelMenu;
import com.torvodor.viewer.command.study.UseHangingProtocol;
import com.torvodor.viewer.command.threed.WindowLevel;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.container.threed.Utils;
import com.torvodor.viewer.fusion.FusionUtils;
import com.torvodor.viewer.integration.terarecon.TerareconComponent;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ImageSetUtils;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.ColoredPoint;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlFusion;
import com.torvodor.viewer.render3d.RenderRangeParamsSettings;
import com.torvodor.viewer.render3d.ThreeDAnimator;
import com.torvodor.viewer.render3d.ThreeDRenderParamSettings;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.util.MammoUtils;
import com.torvodor.viewer.util.StudyUtils;
import com.torvodor.viewer.util.SwingUtils;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.zennerel.rulesengine.ClientSideRuleContext;
import com.zennerel.xstream.PacsXStream;

import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JMenu;

import org.apache.log4j.Logger;

public class HangingProtocolManager {

    /**
     * One serializer shared by every conversion in both directions. The aliases and omitted fields
     * registered in the static block apply to all blobs read by createPresentation and written by
     * convertToXML.
     */
    private static final PacsXStream itsXstream = new PacsXStream();

    /**
     * Written into every captured StudySettings and into the 3D render-param wrapper, and returned
     * by getCurrentHPVersion, so saved blobs carry the version that produced them.
     */
    private static final String HANGING_PROTOCOL_VERSION = "0.2";

    //Caching the WindowLevel List
    private static ArrayList<String> windowLevelMenuItems_2D = null;
    /**
     * Written during capture each time a 2D viewport or a 3D viewport is recorded. The 3D branch
     * reads it before it overwrites it, so it carries the modality of the previously captured
     * viewport, or of an earlier capture.
     */
    public static String itsModality;
    static {
        // Aliases give the model classes short XML element names. Blobs written with these tags
        // only parse while the same aliases are registered, so renaming one changes what fromXML
        // accepts.
        itsXstream.alias("HangingProtocolPresentation", HangingProtocolPresentation.class);
        itsXstream.alias("PresentationStep", HangingProtocolPresentation.PresentationStep.class);
        itsXstream.alias("StudyPanel", HangingProtocolPresentation.StudyPanel.class);
        itsXstream.alias("ViewPort", ViewPort.class);
        itsXstream.alias("FloatingWindow", HangingProtocolPresentation.FloatingWindow.class);
        itsXstream.alias("MatchingCriteria", MatchingCriterion.class);
        itsXstream.alias("RenderRange", RenderRangeParamsSettings.class);
        itsXstream.alias("ColorPoint", ColoredPoint.class);

        // These ViewPort and SeriesSettings fields are excluded from serialization, so 3D
        // wall-alignment, render-control and begin/end/rotation/flip data never reach the saved
        // protocol XML.
        itsXstream.omitField(ViewPort.class, "threeDWindowType");
        itsXstream.omitField(SeriesSettings.class, "isWallToWallAligned");
        itsXstream.omitField(SeriesSettings.class, "renderControlString");
        itsXstream.omitField(SeriesSettings.class, "begin3D");
        itsXstream.omitField(SeriesSettings.class, "end3D");
        itsXstream.omitField(SeriesSettings.class, "rotation3D");
        itsXstream.omitField(SeriesSettings.class, "flip3D");


    }

    private static Logger itsLogger = Logger.getLogger(HangingProtocolManager.class);

    /**
     * Parses a stored step blob into a presentation. When a current presentation with the same
     * step structure is given, its study UIDs are copied onto the parsed panels, so the protocol
     * points at the studies now open rather than the ones it was saved from.
     */
    public static HangingProtocolPresentation createPresentation(final String theStepBlob, final HangingProtocolPresentation thePresentation) {
        String theRealBlob = theStepBlob;
        // The emptiness test runs first, so isCompressed never sees null or empty input. A plain
        // XML blob skips decompression and goes straight to the parser.
        if ( !StringUtils.isNullOrEmpty(theStepBlob) && ZipUtils.isCompressed(theStepBlob) ) {
            theRealBlob = ZipUtils.decompress(theStepBlob);
        }

        // The cast relies on the root element mapping to HangingProtocolPresentation through the
        // alias registered in the static block.
        HangingProtocolPresentation aPresentation =
                (HangingProtocolPresentation) itsXstream.fromXML(theRealBlob);

        // Transient fields are not in the XML, so they must be set up here before the presentation
        // is used or its panels are matched.
        aPresentation.initTransientData();      //init transient fields

        //Correct study instance uid from current study
        if ( thePresentation != null && thePresentation.getSteps() != null && aPresentation.getSteps() != null && 
            thePresentation.getSteps().size() == aPresentation.getSteps().size() ) {
            // UIDs are copied only when both presentations have the same number of steps, and
            // panels are paired by position. For example, panel 0 of step 1 in the parsed protocol
            // receives the study UID of panel 0 of step 1 in thePresentation. The panel walk
            // follows thePresentation's panel count, so the parsed step needs at least as many
            // panels.
            int anHpStepIndex = 0;
            for(HangingProtocolPresentation.PresentationStep aStudyStep : thePresentation.getSteps() ) {
                HangingProtocolPresentation.PresentationStep anHpStep = aPresentation.getSteps().get(anHpStepIndex++);
                int anHpPanelIndex = 0;
                for( HangingProtocolPresentation.StudyPanel aStudyStudyPanel : aStudyStep.getStudyPanels() ) {
                    HangingProtocolPresentation.StudyPanel anHpStudyPanel =
                            anHpStep.getStudyPanels().get(anHpPanelIndex++);
                    // A panel without StudySettings on either side keeps the study UID it was
                    // saved with.
                    if ( aStudyStudyPanel.getStudySettings() != null && anHpStudyPanel.getStudySettings() != null ) {
                        anHpStudyPanel.getStudySettings().setStudyInstanceUID(
                                aStudyStudyPanel.getStudySettings().getStudyInstanceUID()
                        );
                    }
                }
            }
        }

        return aPresentation;
    }

    /**
     * Serializes the whole presentation and, as a side effect, overwrites the cache file with the
     * same XML. Failures while writing the cache are logged inside saveCachedXML and do not change
     * the returned string.
     */
    public static String convertToXML( final HangingProtocolPresentation thePresentation ) {
        String anXML = itsXstream.toXML(thePresentation);
        saveCachedXML(anXML);
        return anXML;
    }

    /**
     * Collects the first image window of every viewport whose saved zoom mode is one of the two
     * quadrant modes. Saved study panels and live study windows are paired by position in their
     * lists.
     */
    public static ArrayList<ImageWindow> getQuadrantZoomWindows(final HangingProtocolPresentation.PresentationStep
            theStep, final StudyWindowManager theStudyWindowManager) {

        ArrayList<ImageWindow> anImageWindowList =  new ArrayList<ImageWindow>();
        ArrayList<HangingProtocolPresentation.StudyPanel> aList = theStep.getStudyPanels();
        StudyWindow[] aStudyWindows = theStudyWindowManager.getWindows();

        // aNumber indexes the live study windows. It advances once for every panel, including
        // panels with no settings and panels with no quadrant viewport, so panel i always maps to
        // study window i.
        int aNumber=0;
        for (HangingProtocolPresentation.StudyPanel aStudyPanel : aList) {
            ArrayList<Integer> imageNumbers = new ArrayList<Integer>();
            StudySettings aStudySettings = aStudyPanel.getStudySettings();
            if(aStudySettings != null) {
                int imageNumber = 0;
                // imageNumber is the viewport's position in the saved list and is used directly as
                // the index into the live series windows. For modes [MANUAL, QUADRANT_ZOOM,
                // FIT_TO_SCREEN], imageNumbers is [1], so only series window 1 is read.
                for (ViewPort aViewPort : aStudySettings.getViewPorts()) {
                    String aZoomMode = aViewPort.getSeriesSettings().getZoomMode();
                    if ("QUADRANT_ZOOM".equals(aZoomMode) || "SYNCHORINZED_QUADRANT_ZOOM".equals(aZoomMode)) {
                        imageNumbers.add(imageNumber);
                    }
                    imageNumber++;
                }

                if (imageNumbers.size() == 0) {
                    //keep study panels and study windows aligned
                    aNumber++;
                    continue;
                }

                if(aStudyWindows != null && aStudyWindows.length > aNumber) {
                    for (Integer anImageNumber : imageNumbers) {
                        // Indices past the end of the live series-window array are skipped. The
                        // cast expects quadrant-zoom viewports to be hosted in Series2DWindow
                        // instances.
                        DragAndDropWindow[] aSeriesWindow = aStudyWindows[aNumber].getSeriesWindowManager().getWindows();
                        if(aSeriesWindow != null && aSeriesWindow.length > anImageNumber) {
                            ImageWindow anImageWindow = ((Series2DWindow) aSeriesWindow[anImageNumber]).getFirstImageWindow();
                            if(anImageWindow != null) {
                                anImageWindowList.add(anImageWindow);
                            }
                        }
                    }
                }

            }
            aNumber++;
        }
        return anImageWindowList;
    }

    /**
     * Builds one step from the current viewer state. theStudyUidList is changed in place: it is
     * reset when the primary study is missing, and getStudyType appends each newly seen study UID.
     * Its final order therefore defines which study each PRIMARY and COMPARISON_n code in the step
     * refers to.
     */
    public static HangingProtocolPresentation.PresentationStep captureViewerPresentationStep(
            final ImageViewerContainer theImageViewerContainer, final List<String> theStudyUidList ) {
        StudyWindowManager aStudyWindowManager = theImageViewerContainer.getImageViewerContentPane().getStudyWindowManager();
        StudyManager aStudyManager = theImageViewerContainer.getStudyManager();
        HangingProtocolPresentation.PresentationStep aStep = new HangingProtocolPresentation.PresentationStep();

        LayoutModel aLayoutModel = aStudyWindowManager.getLayoutModel();
        // The study-level grid, rows, columns and their weights, is copied from the window
        // manager's layout model so the same arrangement can be rebuilt.
        aStep.setStudyLayoutRows( aLayoutModel.getRows() );
        aStep.setStudyLayoutCols( aLayoutModel.getCols() );
        aStep.setStudyLayoutRowWeights( aLayoutModel.getRowWeights() );
        aStep.setStudyLayoutColWeights(aLayoutModel.getColWeights());

        //Make sure study UID list contains primary UID
        String aPrimaryStudyUID = aStudyWindowManager.getStudyManager().getPrimaryStudyUID();
        // When the primary UID is absent, the whole list is discarded rather than just prefixed,
        // so index 0 is always the primary study. For example, [B, C] with primary A becomes [A],
        // and B later becomes COMPARISON_1 when its viewport is captured first.
        if ( !theStudyUidList.contains(aPrimaryStudyUID)  ) {
            theStudyUidList.clear();
            theStudyUidList.add(aPrimaryStudyUID);
        }

        // Thumbnail-viewer visibility is recorded only when a patient dashboard exists and the
        // primary study has MG series. Otherwise the step keeps its default.
        if ( theImageViewerContainer.getPatientDashboard() != null ) {
            if(MammoUtils.isModalityMG(theImageViewerContainer.getStudyManager().getPrimaryStudy().getSeriesModalities())){
                aStep.setDisplayMgThumbnailviewer(theImageViewerContainer.getPatientDashboard().isThumnbnailViewerVisible());
            }
        }

        //Make sure Study Window data exists
        StudyWindow[] aStudyWindows = aStudyWindowManager.getWindows();
        // One panel is created per docked study window, in window order. Each panel is added
        // before captureStudyPanel runs, so a window that is skipped there still leaves an empty
        // panel. This keeps panel index and window index aligned, which getQuadrantZoomWindows
        // depends on.
        if( aStudyWindows!=null && aStudyWindows.length>0 ) {

            ArrayList<HangingProtocolPresentation.StudyPanel> studyPanels =
                    new ArrayList<HangingProtocolPresentation.StudyPanel>(aStudyWindows.length);
            aStep.setStudyPanels( studyPanels );

            for (StudyWindow aStudyWindow : aStudyWindows) {
                HangingProtocolPresentation.StudyPanel aStudyPanel = new HangingProtocolPresentation.StudyPanel();
                studyPanels.add(aStudyPanel);
                captureStudyPanel( aStudyPanel, aStudyWindow, aStudyManager, theStudyUidList );
            }
        }

        // Floating windows are captured like docked panels, with their dialog geometry added. Key
        // image windows produce no FloatingWindow entry at all.
        StudyWindow[] aViewerWindows = aStudyWindowManager.getFloatableWindows();
        if( aViewerWindows != null && aViewerWindows.length>0 ) {

            ArrayList<HangingProtocolPresentation.FloatingWindow> floatingWindows =
                    new ArrayList<HangingProtocolPresentation.FloatingWindow>(aViewerWindows.length);
            aStep.setStudyWindows( floatingWindows );

            for( StudyWindow aViewerWindow : aViewerWindows ) {
                //Ignore all key image windows here

                if ( !isKeyImageWindow(aViewerWindow) ) {
                    HangingProtocolPresentation.FloatingWindow aFloatingWindow =
                            new HangingProtocolPresentation.FloatingWindow();
                    floatingWindows.add(aFloatingWindow);

                    // The position and size come from the enclosing JDialog. When none is found,
                    // the window falls back to a 400 by 400 box at the origin.
                    Container aContainer = SwingUtils.findParentObject(aViewerWindow, JDialog.class);
                    if ( aContainer!=null ) {
                        aFloatingWindow.setLeftX(aContainer.getX());
                        aFloatingWindow.setTopY(aContainer.getY());
                        aFloatingWindow.setHeight(aContainer.getHeight());
                        aFloatingWindow.setWidth(aContainer.getWidth());
                    } else {
                        //Parent does not exist, use default settings
                        itsLogger.warn("Unable to find floating window dialog. Use default window location and size");
                        aFloatingWindow.setLeftX(0);
                        aFloatingWindow.setTopY(0);
                        aFloatingWindow.setHeight(400);
                        aFloatingWindow.setWidth(400);
                    }

                    //Store series data in this floating window
                    captureStudyPanel( aFloatingWindow, aViewerWindow, aStudyManager, theStudyUidList );
                }
            }
        }

        return aStep;
    }

    /**
     * Fills theStudyPanel's StudySettings from one live window. It returns with no settings when
     * the window is null, has neither a series window manager nor a third-party component, or is
     * hidden. A TerareconComponent window takes a separate branch that returns on its own; every
     * other window goes through the regular per-viewport capture.
     */
    private static void captureStudyPanel( HangingProtocolPresentation.StudyPanel theStudyPanel,
                                           StudyWindow theStudyWindow, StudyManager theStudyManager,
                                           List<String> theStudyUIDList ) {

        if ( theStudyWindow==null ) {
            return;
        }

        //Avoid capturing empty windows
        if ( theStudyWindow.getSeriesWindowManager() == null && theStudyWindow.getThirdPartyComponent() == null ) {
            return;
        }

        //Avoid capturing hidden windows
        if ( !theStudyWindow.isVisible() ) {
            return;
        }

        //Third party integration code - TeraRecon
        if ( theStudyWindow.getThirdPartyComponent() != null ) {
            // Only TerareconComponent is handled. Any other third-party component is logged and
            // leaves the panel without settings, so matching later skips it.
            if ( !(theStudyWindow.getThirdPartyComponent() instanceof TerareconComponent) ) {
                itsLogger.warn("Unknown third party component.");
                return;
            }

            TerareconStudySettings studySettings = new TerareconStudySettings();
            theStudyPanel.setStudySettings(studySettings);
            TerareconComponent terareconComponent =
                (TerareconComponent) theStudyWindow.getThirdPartyComponent();

            List<Series> serieses = terareconComponent.getSeries();
            int numSeries = serieses.size();
            String studyInstanceUid = terareconComponent.getStudy().getStudyInstanceUID();
            studySettings.setShowCrossReferenceLines(false);
            studySettings.setShowDicomOverlay(false);
            studySettings.setHangingProtocolVersion(HANGING_PROTOCOL_VERSION);
            studySettings.setStudyInstanceUID(studyInstanceUid);
            // The third-party layout is always one row with one column per series of the
            // component, for example three series give a 1 by 3 grid.
            studySettings.setSeriesLayoutCols(numSeries);
            studySettings.setSeriesLayoutRows(1);
            studySettings.setModality(terareconComponent.getStudy().getModality());
            studySettings.setModule(terareconComponent.getModule());
            studySettings.setModules(terareconComponent.getModules());
            studySettings.setInvert(terareconComponent.getInvert());
            // The window is stored as "width/center", so width 400 and center 40 give "400/40".
            studySettings.setLastWindow(terareconComponent.getWindowWidth() + "/" + terareconComponent.getWindowCenter());
            studySettings.setShowAnnotations(terareconComponent.getShowAnnotations());
            studySettings.setShowCrosshairs(terareconComponent.getShowCrosshairs());
            studySettings.setShowMaskOverlays(terareconComponent.getShowMaskOverlays());
            studySettings.setShowOrientations(terareconComponent.getShowOrientations());
            studySettings.setShowPatientInfo(terareconComponent.getShowPatientInfo());
            studySettings.setShowScales(terareconComponent.getShowScales());
            studySettings.setWindow(null);

            // A viewport is added for every series, but the series-order lists get an entry only
            // when a matching image set is found below. Those lists can therefore end up shorter
            // than the viewport list.
            ArrayList<ViewPort> aViewPorts = new ArrayList<ViewPort>(numSeries);
            studySettings.setViewPorts(aViewPorts);
            ArrayList<Integer> aSeriesViewPortOrder = new ArrayList<Integer>(numSeries);
            studySettings.setSeriesViewPortOrder( aSeriesViewPortOrder );
            ArrayList<Integer> anOverlaySeriesViewPortOrder = new ArrayList<Integer>();
            studySettings.setOverlaySeriesViewPortOrder(anOverlaySeriesViewPortOrder);


            for (Series series : serieses) {

                String seriesInstanceUid = series.getSeriesInstanceUID();

                ViewPort aViewPort = new ViewPort();
                aViewPorts.add(aViewPort);

                TerareconSeriesSettings aSeriesSettings = new TerareconSeriesSettings();
                aViewPort.setSeriesSettings(aSeriesSettings);
                aSeriesSettings.setStudyInstanceUID(studyInstanceUid);
                aSeriesSettings.setSeriesInstanceUID(seriesInstanceUid);
                aSeriesSettings.setDICOMOverlayVisibility(false);
                aSeriesSettings.setWindowlevel("");
                aSeriesSettings.setInvert(false);

                //Look for the same series in current study and add a matching criteria for
                //it so it would be found in any future study
                ImageSet[] imageSets = theStudyWindow.getStudyManager().getImageSets(studyInstanceUid);
                for (int i = 0; i < imageSets.length; i++) {
                    ImageSet imageSet = imageSets[i];
                    // Null entries are skipped, but i still counts them, so the stored order
                    // refers to positions in the full image-set array.
                    if ( imageSet == null ) {
                        continue;
                    }
                    if ( seriesInstanceUid.equals(imageSet.getFirstImage().getOwner().getSeriesInstanceUID()) ) {
                        MatchingCriterion aCriterion = new MatchingCriterion();
                        aCriterion.setDefaultImageSet(imageSet);
                        // The default image set is assigned before setDefaultValue is called, and
                        // the resulting criterion becomes this viewport's only matching criterion.
                        aCriterion.setDefaultValue();
                        ArrayList<MatchingCriterion> aCriteriaList = new ArrayList<MatchingCriterion>(1);
                        aCriteriaList.add( aCriterion );
                        aViewPort.setMatchingCriteria(aCriteriaList);

                        // getStudyType may append this study's UID to theStudyUIDList, which fixes
                        // its comparison number for the rest of the capture.
                        aSeriesSettings.setStudyType( getStudyType(imageSet,theStudyUIDList) );
                        aSeriesViewPortOrder.add(i);
                        anOverlaySeriesViewPortOrder.add(-1);
                        break;
                    }
                }

            }

            //All done
            return;
        }

        //Or processing just a regular study window
        StudySettings studySettings;
        {
            // A regular window: the study-level display flags are copied first, then each visible
            // series window becomes one ViewPort.
            studySettings = new StudySettings();

            theStudyPanel.setStudySettings( studySettings ) ;

            studySettings.setShowCrossReferenceLines(theStudyWindow.isCrossReferenceLinesVisible());
            studySettings.setAnnotationsVisibility( theStudyWindow.isAnnotationsVisible() );
            studySettings.setShowDicomOverlay(theStudyWindow.isAllDICOMOverlayVisible());
            studySettings.setSeriesSynchronization(  theStudyWindow.isSeriesSynchronizationOn()  );
            studySettings.setShowDicom6000Overlay(  theStudyWindow.isDICOM6000OverlayVisible()  );
            studySettings.setShowCADMarkings( theStudyWindow.isCADMarkingsVisible() );
            studySettings.setShowCADMarkingsSummary( theStudyWindow.isCADMarkingsSummaryVisible() );
            studySettings.setShowSlicePositionIndicators( theStudyWindow.getSlicePositionIndicatorsVisible() );

            // Reaching this point means there is no third-party component, so the earlier
            // empty-window check guarantees the series window manager is present.
            int aRows = theStudyWindow.getSeriesWindowManager().getLayoutModel().getRows();
            int aCols = theStudyWindow.getSeriesWindowManager().getLayoutModel().getCols();
            studySettings.setSeriesLayoutRows(aRows);
            studySettings.setSeriesLayoutCols(aCols);
            studySettings.setHangingProtocolVersion(HANGING_PROTOCOL_VERSION);

            boolean isMPRView = false;
            // A 3D series manager with no single viewport is recorded as an MPR view. Every other
            // manager records false.
            if (theStudyWindow.getSeriesWindowManager() instanceof Series3DWindowManager) {
                if (((Series3DWindowManager) theStudyWindow.getSeriesWindowManager()).getSingleViewport() == null) {
                    isMPRView = true;
                }
            }
            studySettings.setMprView(isMPRView);

            if(theStudyWindow.getStudy() != null) {
                studySettings.setStudyInstanceUID(theStudyWindow.getStudy().getStudyInstanceUID());
            }

            // rows times cols is only a capacity hint. Hidden viewports are skipped, so the list
            // can hold fewer entries.
            int aTotalViewports = aRows * aCols;
            ArrayList<ViewPort> aViewPorts = new ArrayList<ViewPort>(aTotalViewports);
            studySettings.setViewPorts(aViewPorts);
            // Both order lists get exactly one entry per captured viewport, in viewport order.
            // setDataSeriesOrder reads them by the same index i as the viewport list.
            ArrayList<Integer> aSeriesViewPortOrder = new ArrayList<Integer>();
            studySettings.setSeriesViewPortOrder( aSeriesViewPortOrder );
            ArrayList<Integer> anOverlaySeriesViewPortOrder = new ArrayList<Integer>();
            studySettings.setOverlaySeriesViewPortOrder(anOverlaySeriesViewPortOrder);

            int viewportNumber =0;
            DragAndDropWindow[] aSeriesWindows = theStudyWindow.getSeriesWindowManager().getWindows();
            // The index is advanced as part of fetching the window, so the continue for hidden
            // windows still moves on to the next one.
            while ( viewportNumber < aSeriesWindows.length )  {

                // Every series window is cast to AbstractSeriesWindow, so this loop expects the
                // manager to hold only that kind of window.
                AbstractSeriesWindow aWindow = (AbstractSeriesWindow) aSeriesWindows[viewportNumber++];
                if ( !aWindow.isVisible() ) {
                    continue;                                      //avoid capturing hidden viewports
                }

                ViewPort aViewPort = new ViewPort();
                aViewPorts.add(aViewPort);

                SeriesSettings aSeriesSettings = new SeriesSettings();
                aViewPort.setSeriesSettings(aSeriesSettings);

                ReadOnlyImageSet anImageSet = aWindow.getImageSet();

                // Only fusion MPR windows supply an overlay image set. For every other window it
                // stays null and no overlay settings are recorded.
                ReadOnlyImageSet anImageSetOverlay = null;
                if (aWindow instanceof  SeriesMprFusionWindow){
                    SeriesMprFusionWindow aFusionWindow = (SeriesMprFusionWindow) aWindow;
                    anImageSetOverlay = aFusionWindow.getImageSetOverlay();
                }

                /*
                      aGlobalStack:
                        - the image set may be any image set of the current study.

                      aMGPriorStack:
                        - the MG scroll stack is used to find out which study
                          the current image belongs to.
                   */
                boolean aGlobalStack = false;
                // The global-stack and MG scroll-stack flags exist only on 2D windows. They stay
                // false for 3D and key image windows, and aSeries2DWindow stays null.
                boolean aMGPriorStack = false;
                Series2DWindow aSeries2DWindow = null;
                if (aWindow instanceof Series2DWindow) {
                    aSeries2DWindow =(Series2DWindow) aWindow;
                    aGlobalStack = aSeries2DWindow.isGlobalStack();
                    aMGPriorStack = aSeries2DWindow.isScrollMGStack();
                }

                // In MG scroll mode without a global stack, the window's image set is replaced by
                // the set that holds the current frame, so the saved series is the one actually on
                // screen.
                int aCurrentImageFrameIndex = aWindow.getCurrentImageFrameIndex();
                if(!aGlobalStack && aMGPriorStack)
                    anImageSet = getImageSetInScrollMode(anImageSet, theStudyWindow, aCurrentImageFrameIndex);
                // Indices are positions in the study's image-set array, or in the scroll list in
                // MG stack mode. -1 means the set was not found; for a window with no overlay the
                // overlay index is -1 only when the window is not a global stack.
                int anImageSetIndex = getImageSetIndex(anImageSet, theStudyWindow, aWindow, aGlobalStack, aMGPriorStack);
                int anImageSetOverlayIndex = getImageSetIndex(anImageSetOverlay, theStudyWindow, aWindow, aGlobalStack, aMGPriorStack);

                aSeriesSettings.setCurrentFrameIndex(aCurrentImageFrameIndex);
                String seriesInstanceUID = null;
                // For stacked windows the series UID comes from the image shown in the first image
                // window, because the stack can span several series. aSeries2DWindow is non-null
                // here, since either flag can only be true for a 2D window.
                if (aGlobalStack || aMGPriorStack) {
                    ImageWindow anImageWindow = aSeries2DWindow.getFirstImageWindow();
                    if (null != anImageWindow) {
                        Image anImage = anImageWindow.getImageModel();
                        if (null != anImage) {
                            seriesInstanceUID = anImage.getOwner().getSeriesInstanceUID();
                        }
                    }
                }
                // Without an image set or study, the series settings keep no study UID, series UID
                // or image set ID, and matching later relies on the criteria alone.
                if(anImageSet != null && anImageSet.getStudy() != null) {
                    aSeriesSettings.setStudyInstanceUID( anImageSet.getStudy().getStudyInstanceUID() );
                    if ( null!=seriesInstanceUID ) {
                        aSeriesSettings.setSeriesInstanceUID( seriesInstanceUID );
                    } else {
                        if ( anImageSet.getFirstImage() != null && anImageSet.getFirstImage().getOwner() != null ) {  //only image sets have series instance
                            aSeriesSettings.setSeriesInstanceUID( anImageSet.getFirstImage().getOwner().getSeriesInstanceUID() );
                        } else {
                            // An image set with no usable first image records a null series UID
                            // instead of guessing one.
                            aSeriesSettings.setSeriesInstanceUID( null );  //if first image does not exist - set series to null to avoid finding wrong series
                        }
                    }
                    aSeriesSettings.setImageSetID( anImageSetIndex );
                }
                // The fusion flag is set only when the overlay resolves to a study. A fusion
                // window whose overlay has no study is saved as non-fusion.
                if(anImageSetOverlay != null && anImageSetOverlay.getStudy() != null) {
                    aSeriesSettings.setFusion(true);
                    aSeriesSettings.setOverlayStudyInstanceUID( anImageSetOverlay.getStudy().getStudyInstanceUID() );
                    if ( null!=seriesInstanceUID ) {
                        aSeriesSettings.setOverlaySeriesInstanceUID( seriesInstanceUID );
                    } else {
                        if ( anImageSetOverlay.getFirstImage() != null && anImageSetOverlay.getFirstImage().getOwner() != null ) {  //only image sets have series instance
                            aSeriesSettings.setOverlaySeriesInstanceUID( anImageSetOverlay.getFirstImage().getOwner().getSeriesInstanceUID() );
                        } else {
                            aSeriesSettings.setOverlaySeriesInstanceUID( null );  //if first image does not exist - set series to null to avoid finding wrong series
                        }
                    }
                    aSeriesSettings.setOverlayImageSetID( anImageSetOverlayIndex );
                }

                // Entries are appended even when the index is -1, which keeps both order lists
                // parallel to the viewport list.
                aSeriesViewPortOrder.add( anImageSetIndex );
                anOverlaySeriesViewPortOrder.add( anImageSetOverlayIndex);
                // A null image set yields "NONE". Any other set adds its study UID to the list if
                // new and gets PRIMARY or COMPARISON_n from its position there.
                aSeriesSettings.setStudyType( getStudyType(anImageSet, theStudyUIDList) );
                if(anImageSetOverlay != null)
                aSeriesSettings.setOverlayStudyType( getStudyType(anImageSetOverlay, theStudyUIDList) );

                        //2D Window Processing
                        if ( aWindow instanceof  Series2DWindow ) {
                                // A 2D viewport records window level, LUT, invert, orientation,
                                // zoom, stack position, mouse mode, colour map and presets. A 2D
                                // window with no first image window keeps only the UID data set
                                // above.
                                if(itsLogger.isDebugEnabled()) itsLogger.debug("Regular 2D Window");

                        	//Store specific data
							Series2DWindow aWindow2D = (Series2DWindow) aWindow;
							ImageWindow anImageWindow = aWindow2D.getFirstImageWindow();

                            //this is a viewport with first image not assigned yet
							if ( anImageWindow == null ) {
								if(itsLogger.isDebugEnabled()) itsLogger.debug("Empty viewport. Use default settings");
								//leave as it is
							} else {

                            //continue processing as usual other modalites
							PresentationState anIPS = anImageWindow.getPresentationState();
           
              // The wall-to-wall flip direction is recorded only when the primary study has MG
              // series, whatever this viewport shows.
              if(MammoUtils.isModalityMG(theStudyManager.getPrimaryStudy().getSeriesModalities())){
               Orientation anOrientation =   anIPS.getOrientation();
               aSeriesSettings.setWallToWallFlipDirection(anOrientation.getWallToWallFlipDirection());
              }
                            // The window level is stored as "width/center" text, for example
                            // "350/50". The same format is used for the system, auto and manual
                            // levels below.
                            String aWindowLevel = anIPS.getWindowLevel().getWindowWidth() + "/" +
								anIPS.getWindowLevel().getWindowCenter();

							aSeriesSettings.setWindowlevel(aWindowLevel);

							// A VOI LUT selection of -1 means no lookup table is applied. Any
							// other value marks the viewport as using LUT data, and the index
							// itself is stored further down.
							if ( anIPS.getVOILUTSelection() == -1 ) {
								aSeriesSettings.setUseLookUpTableData(false);
							} else {
								aSeriesSettings.setUseLookUpTableData(true);
							}
							// Invert and auto-invert are recorded only when the presentation state
							// has an invert object. Otherwise the SeriesSettings defaults stay.
							if ( anIPS.getInvert() != null ) {
								aSeriesSettings.setInvert(anIPS.getInvert().isInvert());
                                boolean isAutoInvert = anIPS.getInvert().isAutoInvert();
                                aSeriesSettings.setAutoInvert(isAutoInvert);
							}
							Image anImage = ( anImageWindow.getImageModel() );
							// Images without a frame model are treated as frame 0 when working out
							// the displayed orientation.
							int aFrameNumber = (anImageWindow.getImageFrameModel()==null)?0:anImageWindow.getImageFrameModel().getFrameNumber();
							aSeriesSettings.setOrientation(SeriesSettings.Orientation.get(OrientationMenu.getOrientation(anIPS, anImage, aFrameNumber)));
							// Each captured 2D viewport overwrites the shared modality. A 3D
							// viewport captured after it reads this value for its MG flag.
							itsModality = anImage.getOwner().getModality();

							//Store existing 2D W/L preset Menu items
                            //Caching the implementation for menuItem
                            WindowLevelMenu aWindowLevelMenu = new WindowLevelMenu();
                            JMenu[] theWindowLevelMenu = aWindowLevelMenu.getWindowLevelMenu(anImageWindow);
                            set2DWindowLevelMenuItems(theWindowLevelMenu);

							//Store current calculated W/L level
							int aSystemGeneratedWindowLevel[] = anImageWindow.getSystemGenertedWindowLevel(anImageWindow);
							// Each element is cast to double before joining, so [400, 40] becomes
							// "400.0/40.0".
							String systemGeneratedWindowLevel = (double) aSystemGeneratedWindowLevel[0] + "/" + (double) aSystemGeneratedWindowLevel[1];
                            int aAutoWindowLevel[] = anImageWindow.getAutoWindowLevel(anImageWindow);
                            String autoWindowLevel = (double) aAutoWindowLevel[0] + "/" + (double) aAutoWindowLevel[1];
                            int aLastManualWindowLevel[] = anImageWindow.getLastManualWindowLevel(anImageWindow);
                            String lastManualWindowLevel = (double) aLastManualWindowLevel[0] + "/" + (double) aLastManualWindowLevel[1];
							//Store current Zoom factor
							String aZoomMode = aWindow2D.getCurrentZoomMode();
                            if (aZoomMode==null && anIPS.getZoomPan().isPresentationModeInitialized() ) {
                                PresentationState.PresentationMode aPresentationMode = anIPS.getPresentationMode();
                                switch( aPresentationMode ) {
                                    case INTELLIGENT:
                                        aZoomMode = "INTELLIGENT_ZOOM";
                                        break;
                                    case QUADRANT:
                                        aZoomMode = "SYNCHORINZED_QUADRANT_ZOOM";
                                        break;
                                    case SCALE_TO_FIT:
                                        aZoomMode = "FIT_TO_SCREEN";
                                        break;
                                    case SYNCHORINZED_INTELLIGENT_ZOOM:
                                        aZoomMode = "SYNCHORINZED_INTELLIGENT_ZOOM";
                                        break;
                                    default:
                                        aZoomMode = "MANUAL";
                                        break;
                                }
                            }
							if ( aZoomMode == null ) {
								//use exact zoom to decide what zoom mode is used
								if ( anIPS.getZoomFactor() != 0 ) {
									// Both factors are rounded to whole percent before comparing.
									// Fit 0.734 gives 73 and zoom 0.73 gives 73, so the mode is
									// FIT_TO_SCREEN; zoom 0.80 gives 80, so MANUAL. A zero zoom
									// factor goes straight to MANUAL.
									int aFitPercentage = (int) ( anImageWindow.getFitToScreenZoomFactor() * 100 + 0.5 );
									int aZoomPercentage = (int) ( anIPS.getZoomFactor() * 100 + 0.5 );
									aZoomMode =  (aFitPercentage == aZoomPercentage) ? "FIT_TO_SCREEN" : "MANUAL";
								} else {
									aZoomMode = "MANUAL";
								}
							}

                            boolean aScrollMGStack = aWindow2D.isScrollMGStack();
                            aSeriesSettings.setCenterAndFillZoomFactor(anImageWindow.getFitToScreenZoomFactor());

                            // For MG images the body-part intelligent zoom factor is always
                            // stored. The synchronized intelligent zoom factor is stored only when
                            // the images are not mixed and rotated. Non-MG viewports are always
                            // flagged as mixed and rotated.
                            if(anImageWindow.hasMGModality(anImageWindow)){
                                aSeriesSettings.setMGModality(true);
                                aSeriesSettings.setIntelligentZoomFactor(IntelligentZoomHandler.getBodyPartFullViewZoomFactor(anImageWindow));
                                if(!anImageWindow.hasMixedandRotatedImage(anImageWindow)){
                                    aSeriesSettings.setImageMixedandRotated(false);
                                    aSeriesSettings.setSyncIntelligentZoomFactor(anImageWindow.getIntelligentZoomFactor());
                                 }else{
                                    aSeriesSettings.setImageMixedandRotated(true);
                                 }
                             }else{
               	                aSeriesSettings.setMGModality(false);
               	                aSeriesSettings.setImageMixedandRotated(true);
                             }
                            aSeriesSettings.setSystemGeneratedWindowLevel(systemGeneratedWindowLevel);
                            aSeriesSettings.setAutoWindowLevel(autoWindowLevel);
                            aSeriesSettings.setLastManualWindowLevel(lastManualWindowLevel);
							aSeriesSettings.setVoiLUTSelection( anIPS.getVOILUTSelection() );
                            aSeriesSettings.setZoomMode(aZoomMode);
                            aSeriesSettings.setZoomFactor( anIPS.getZoomFactor() );
							aSeriesSettings.setSharpness( SeriesSettings.Sharpness.get(anIPS.getSharpen()) );
							aSeriesSettings.setDICOMOverlayVisibility( anImageWindow.isDICOMOverlayVisible() );
							aSeriesSettings.setSlicePositionIndicatorVisible( anImageWindow.isSlicePositionIndicatorVisible() );
							aSeriesSettings.setSlicePositionIndicatorLocation( aWindow2D.getSlicePositionIndicatorLocation() );
							aSeriesSettings.setRowsImageLayout( aWindow2D.getLayoutModel().getRows() );
							aSeriesSettings.setColsImageLayout( aWindow2D.getLayoutModel().getCols() );
							aSeriesSettings.setGlobalStack( aGlobalStack );
                            aSeriesSettings.setMGStackMode( aScrollMGStack );
                            // The paired-viewport stacking mode comes from the study manager, so
                            // every viewport captured in the same step records the same value.
                            aSeriesSettings.setMGStackModeInPairedViewport(theStudyManager.isPairedViewportStackingMode());
							aSeriesSettings.setGrouped( aWindow2D.isGrouped() );
							aSeriesSettings.setManualLinking( aWindow2D.isManuallyLinked() );
                            aSeriesSettings.setSortOrder( aWindow2D.getSeriesSortType() );
                            aSeriesSettings.setImageLevelManipulation( aWindow2D.isImageLevelManipulation() );

                            // The cine frame rate is saved only while cine is running. A stopped
                            // cine leaves the field at its default.
                            if ( aWindow2D.isCineRunning() ) {
                                aSeriesSettings.setCineFrameRate(aWindow2D.getCineController().getFrameRate());
                            }

                            // The ratio stores the stack position in a form that survives a
                            // different frame count, and single-frame windows keep 0. A plain
                            // stack uses index/(total-1): frame 5 of 11 gives 5/10 = 0.5. Global
                            // and MG stacks measure the position inside the image set that holds
                            // the current frame.
                            float aRatio=0;
                            if ( aWindow2D.getTotalNumImageFrames() > 1 ) {
                                if ( aGlobalStack ) {
                                    aRatio = getFirstImageRatio(aWindow2D, aRatio, Arrays.asList(theStudyWindow.getStudyManager().getImageSets(theStudyWindow.getStudy().getStudyInstanceUID())));
                                } else if ( aMGPriorStack  ) {
                                    aRatio = getFirstImageRatio(aWindow2D, aRatio, theStudyWindow.getStudyManager().getScrollImageSetList(aWindow2D.getImageSet().getImageSetDescription()));
                                } else {
                                    aRatio = (float) aWindow2D.getCurrentImageFrameIndex()/(aWindow2D.getTotalNumImageFrames()-1);
                                }

                            }
							aSeriesSettings.setFirstImageRatio( aRatio );

                            // The mouse mode name is recorded only when one is active.
                            if ( aWindow2D.getMouseModeHandler().getCurrentMouseMode() != null ) {
                                aSeriesSettings.setMouseMode( aWindow2D.getMouseModeHandler().getCurrentMouseMode().getName() );
                            }

                            if (aWindow2D.getColorMap() != null && aWindow2D.getColorMap().getColorMapFile() != null ) {
                                aSeriesSettings.setColorMapFile( aWindow2D.getColorMap().getColorMapFile() );
                            }

							//Store custom preset if required
							if (aWindow2D.getVOILUTPresetName() != null && anIPS.getVOILUTSelection()!=-1) {
								try {
									DICOMDataObjectProxy aDICOMObject = anImage.getDICOMObject();
                                    //First check if wcexpl is in the actual image
                                    if (aDICOMObject.getString("WindowCenterWidthExplanation") != null) {
                                        WindowCenterWidthExplanation aWindowCenterWidthExplanation = new WindowCenterWidthExplanation(aDICOMObject.getString("WindowCenterWidthExplanation"));
                                        aSeriesSettings.setVOILUTPreset(aWindowCenterWidthExplanation.getValue(anIPS.getVOILUTSelection()));
                                    } else {
                                        //wcexpl is not in the actual image
                                        aSeriesSettings.setWindowLevelPreset(aWindow2D.getSelectedWindowLevelPresetName());   
                                    }
								} catch (DICOMProxyException exc) {
									exc.printStackTrace();
								}
							} else {
							if (aWindow2D.getSelectedWindowLevelPresetName() != null) {
									aSeriesSettings.setWindowLevelPreset(aWindow2D.getSelectedWindowLevelPresetName());
                       } else {
									//Store auto window level preset
									WindowLevelMenu aMenu = new WindowLevelMenu();
									aMenu.createMenu(aWindow2D.getFirstImageWindow());
									if (aWindow2D.getSelectedWindowLevelPresetName() != null) {
										aSeriesSettings.setWindowLevelPreset(aWindow2D.getSelectedWindowLevelPresetName());
									}
								}
							}
							}

					}
						else  //3D Processing
						if ( aWindow instanceof AbstractSeries3DWindow ) {
							// 3D viewports record crop ranges, render parameters, animation, zoom,
							// grouping, slab and colour-map data. Fusion windows add a second set
							// for the overlay volume.
							AbstractSeries3DWindow anAbstract3DWindow = (AbstractSeries3DWindow) aWindow;
							RenderControl aRenderControl = anAbstract3DWindow.getRenderControl();
							RenderControlFusion aRenderControlFusion = null;
							if ( aRenderControl instanceof RenderControlFusion ) {
								aRenderControlFusion = (RenderControlFusion) aRenderControl;
							}

							aSeriesSettings.setRenderParamXMLWrapperVersion(HANGING_PROTOCOL_VERSION);
							// Crop indices are saved only when both are positive. A zero on either
							// side keeps the default uncropped range.
							Integer aCropStartIndex = anAbstract3DWindow.getCropStartIndex();
							Integer aCropEndIndex = anAbstract3DWindow.getCropEndIndex();
							if (aCropStartIndex > 0 && aCropEndIndex > 0) {
								aSeriesSettings.setCropStartIndex(aCropStartIndex);
								aSeriesSettings.setCropEndIndex(aCropEndIndex);
							}
                            // The MG flag here comes from the shared modality as it stood before
                            // this viewport; it is reassigned from this window's own image set
                            // only further down.
                            if("MG".equals(itsModality)){
                              aSeriesSettings.setMGModality(true);
                              }
							// Fusion MPR windows store the overlay volume's crop range under the
							// same both-positive rule.
							if (aWindow instanceof SeriesMprFusionWindow) {
								SeriesMprFusionWindow aSeriesMprFusionWindow = (SeriesMprFusionWindow) aWindow;
								aCropStartIndex = aSeriesMprFusionWindow.getOverlayCropStartIndex();
								aCropEndIndex = aSeriesMprFusionWindow.getOverlayCropEndIndex();

								if (aCropStartIndex > 0 && aCropEndIndex > 0) {
									aSeriesSettings.setOverlayCropStartIndex(aCropStartIndex);
									aSeriesSettings.setOverlayCropEndIndex(aCropEndIndex);
								}
							}

							// Fusion windows read base params through getRenderParamsSpecific(0,
							// true); all others use the cached HDRC params. Because && binds
							// tighter than ||, render ranges are saved when the window level
							// changed on a Series3DWindow, or whenever a base colour map is named.
							// Any failure is logged and the remaining 3D settings are still
							// captured.
							try {
								RENDER_PARAMS aRenderParams;
								//Get same params as currently used by 3D
								if ( aRenderControlFusion != null ) {
									aRenderParams = aRenderControlFusion.getRenderParamsSpecific(0,true);
								} else {
									aRenderParams = aRenderControl.getHdrcRenderParamsCached();
								}

								//Save render data if need
								boolean isRenderRangesRequired = anAbstract3DWindow.isWindowLevelChanged()
										&& (anAbstract3DWindow instanceof Series3DWindow)
										|| anAbstract3DWindow.getColourMapName(0)!=null;

								//Cutting planes are not saved
								boolean isCutPlanesRequired = false;

								//Note SeriesSettings class omit a few special
								//fields that are not required hang protocol only
								boolean isCropBoxRequired = false;
								aSeriesSettings.setRenderParams( new ThreeDRenderParamSettings(aRenderParams,
										isRenderRangesRequired, isCutPlanesRequired, isCropBoxRequired) );

								//Get second set of render param for overlay
								if ( aRenderControlFusion != null ) {
									// Index 1 selects the overlay volume. Its render ranges are
									// kept only when an overlay colour map is named, and cut
									// planes and crop box are never saved for it.
									aRenderParams = aRenderControlFusion.getRenderParamsSpecific(1,true);
									aSeriesSettings.setOverlayRenderParams( new ThreeDRenderParamSettings(
											aRenderParams, ( anAbstract3DWindow.getColourMapName(1)!=null ), false, false ) );
								}

								//Save animation settings if required
								if ( anAbstract3DWindow instanceof Series3DWindow ) {
									Series3DWindow aSeries3dWindow = (Series3DWindow) aWindow;
									ThreeDAnimator.ThreeDAnimatorBlob anAnimatorBlob =
										new ThreeDAnimator.ThreeDAnimatorBlob( aSeries3dWindow.getAnimator() );
									aSeriesSettings.setThreeDAnimatorBlob(anAnimatorBlob);
								}

							} catch (Exception anException) {
								itsLogger.error("Caught exception while getting the 3D render params.", anException);
							}
							WindowLevel windowLevelMenuItems = new WindowLevel();
							windowLevelMenuItems.getMenuItem(anAbstract3DWindow);
							// The modality is read from the first element of this window's image
							// set. It becomes the value the next captured 3D viewport sees in its
							// MG check.
							itsModality = anAbstract3DWindow.getImageSet().getImageSetElement(0).getImage().getOwner().getModality();
							double[] systemGeneratedWindowLevel = anAbstract3DWindow.getSystemGenertedWindowLevel(anAbstract3DWindow);
							// Doubles are joined directly, so [400.0, 40.0] gives "400.0/40.0".
							String aSystemGeneratedWindowLevel = systemGeneratedWindowLevel[0] + "/" + systemGeneratedWindowLevel[1];

							aSeriesSettings.setSystemGeneratedWindowLevel(aSystemGeneratedWindowLevel);
							//Save 3D Specific data
                            aSeriesSettings.setCenterAndFillZoomFactor(Render3dUtils.getCenterAndFillZoomValue(aRenderControl));
							aSeriesSettings.setWindowLevelPreset( anAbstract3DWindow.getSelectedWindowLevelPreset() );

                            if ( aRenderControl != null ) {
                                try {
                                    // In centre-and-fill mode the zoom is saved as FIT_TO_SCREEN
                                    // with the fill zoom value and orientation. Otherwise it is
                                    // saved as FIXED with the current HDRC zoom.
                                    if ( aRenderControl.getCenterAndFillMode() ) {
                                        aSeriesSettings.setZoomMode("FIT_TO_SCREEN");
                                        aSeriesSettings.setZoomFactor( (double) Render3dUtils.getCenterAndFillZoomValue(aRenderControl) );
                                        aSeriesSettings.setFillModeOrientation(aRenderControl.getOrientationForFillMode());
                                    } else {
                                        aSeriesSettings.setZoomMode("FIXED");
                                        aSeriesSettings.setZoomFactor( (double) aRenderControl.getHdrcRenderParams().getZoom() );
                                    }
                                    // Grouping, slab thickness and the 3D link flag are read only
                                    // from a Series3DWindowManager owner. Any other owner leaves
                                    // grouped false and slab thickness 0.
                                    SeriesWindowManager owner = aWindow.getOwner();
                                    boolean grouped = false;
                                    float aSlabThickness = 0;
                                    if ( owner instanceof Series3DWindowManager ) {
                                        grouped = ((Series3DWindowManager)owner).isGrouped(anAbstract3DWindow);
                                        // A window that is neither linked to 3D nor itself 3D uses
                                        // its own slab thickness, and only when grouped or MPR.
                                        // Linked or 3D windows take the current slab thickness of
                                        // the manager's 3D viewport, or 0 when the manager has
                                        // none.
                                        if ( !anAbstract3DWindow.isLinkTo3D() && !( aWindow instanceof Series3DWindow ) ) {
                                            if ( aWindow.isGrouped() || anAbstract3DWindow instanceof SeriesMPRWindow ) {
                                                aSlabThickness = anAbstract3DWindow.getSlabThickness();
                                            }
                                        } else {
                                            Series3DWindow aGet3DViewport = ((Series3DWindowManager)owner).get3DViewport();
                                            if (aGet3DViewport != null) {
                                                aSlabThickness = aGet3DViewport.getCurrentSlabThickness();
                                            }
                                        }
                                        // MPR windows store their own link-to-3D flag, while a 3D
                                        // window stores whether its manager links 3D to MPR.
                                        if ( anAbstract3DWindow instanceof SeriesMPRWindow ) {
                                            aSeriesSettings.setLinkTo3D(anAbstract3DWindow.isLinkTo3D());
                                        } else if ( anAbstract3DWindow instanceof Series3DWindow ) {
                                            aSeriesSettings.setLinkTo3D(((Series3DWindowManager)owner).is3DLinkedToMPR());
                                        }
                                    }
                                    aSeriesSettings.setGrouped(grouped);
                                    aSeriesSettings.setDICOMOverlayVisibility(anAbstract3DWindow.isDICOMOverlayVisible());
                                    aSeriesSettings.setSlabThickness3D(aSlabThickness);
                                    aSeriesSettings.setSlabToggleMpr(anAbstract3DWindow.getSlabMode());
                                    aSeriesSettings.setShowAnnotationsVisibilityMpr(anAbstract3DWindow.isAnnotationsVisible());
                                    aSeriesSettings.setSlicePositionIndicatorVisible(anAbstract3DWindow.isSlicePositionIndicatorVisible());
                                    aSeriesSettings.setSlicePositionIndicatorLocation(anAbstract3DWindow.getSlicePositionIndicatorLocation());
                                    // For full 3D windows the colour-map-file field holds the
                                    // selected preset name.
                                    if ( anAbstract3DWindow instanceof Series3DWindow )
                                        aSeriesSettings.setColorMapFile( anAbstract3DWindow.getSelectedPreset() );
                                } catch ( Exception e ) {
                                  itsLogger.warn("Unable to retrieve 3D window settings", e);
                                }
                            }
							
							if ( aRenderControl != null )
								aSeriesSettings.setOrientation3D( aRenderControl.getBaseOrientation() );
							
							
							if ( anAbstract3DWindow instanceof Series3DWindow ) {
								Series3DWindow aWindow3D = (Series3DWindow) aWindow;

				                try { 
									aSeriesSettings.setRenderType3D( aWindow3D.getRenderType() );
									aSeriesSettings.setPreset3D( aWindow3D.getSelectedPreset() );
                                } catch ( Exception e ) {
                                  itsLogger.warn("Unable to retrieve 3D window settings", e);
				                 }
							}

							// Colour-map index 0 is the base volume. The overlay colour map (index
							// 1) and the blending percentage are saved only for fusion render
							// controls.
							aSeriesSettings.setBaseColorMap( anAbstract3DWindow.getColourMapName(0) );
							if ( aRenderControlFusion != null ) {
								aSeriesSettings.setOverlayColorMap(
										anAbstract3DWindow.getColourMapName(1) );
							}

							if ( aRenderControlFusion != null ) {
								aSeriesSettings.setBlendingPercentage( aRenderControlFusion.getBlendingPercentage() );
							}


						} else if ( aWindow instanceof SeriesKeyImageWindow ) {
							// Key image montage viewports record only the montage flag, overlay
							// visibility and image grid.
							aSeriesSettings.setIsKeyImageMontage(true);
							aSeriesSettings.setDICOMOverlayVisibility( aWindow.isDICOMOverlayVisible() );
							aSeriesSettings.setRowsImageLayout( aWindow.getLayoutModel().getRows() );
							aSeriesSettings.setColsImageLayout( aWindow.getLayoutModel().getCols() );
						}
                // When the primary study has MG series, each viewport gets VIEW_CODE and
                // LATERALITY criteria taken from its image set, and no overlay criteria. Otherwise
                // it gets one default criterion plus an overlay criterion for fusion.
                ArrayList<MatchingCriterion> aCriteriaList = new ArrayList<MatchingCriterion>();
                ArrayList<MatchingCriterion> anOverlayCriteriaList = new ArrayList<MatchingCriterion>();
                if(theStudyManager != null && theStudyManager.getPrimaryStudy() != null
                        && MammoUtils.isModalityMG(theStudyManager.getPrimaryStudy().getSeriesModalities())){
                    if ( anImageSet != null ) {

						MatchingCriterion aCriterion = new MatchingCriterion();
						aCriterion.setDefaultImageSet(anImageSet);
                        aCriterion.setField(MatchingCriterion.Field.VIEW_CODE);
						aCriterion.setDefaultValue();
						aCriteriaList.add( aCriterion );
						
						aCriterion = new MatchingCriterion();
						aCriterion.setDefaultImageSet(anImageSet);
                        aCriterion.setField(MatchingCriterion.Field.LATERALITY);
						aCriterion.setDefaultValue();
						aCriteriaList.add( aCriterion );
						
				  } else //no image set: add an empty criterion
						{
							// A viewport with no image set still gets one blank criterion, so its
							// criteria list is never empty.
							aCriteriaList.add( new MatchingCriterion() );
						}
					}
				 
                else 
                     {

                    // For a global stack the criterion is built from the study image set at
                    // anImageSetIndex, the set holding the current frame, instead of the window's
                    // own set. The guards leave the window's set in place when the index is -1 or
                    // out of range.
                    ReadOnlyImageSet anCImageSet = anImageSet;
                    if(aGlobalStack
                    && theStudyWindow.getStudyManager().getImageSets(theStudyWindow.getStudy().getStudyInstanceUID()) != null
                    && anImageSetIndex != -1
                    && theStudyWindow.getStudyManager().getImageSets(theStudyWindow.getStudy().getStudyInstanceUID()).length > anImageSetIndex)
                        anCImageSet = theStudyWindow.getStudyManager().getImageSets(theStudyWindow.getStudy().getStudyInstanceUID())[anImageSetIndex];
             
                    MatchingCriterion aCriterion = new MatchingCriterion();
                    // Without an image set the criterion is left unseeded, which still produces a
                    // list entry.
                    if ( anImageSet != null ) {
                        aCriterion.setDefaultImageSet(anCImageSet);
                        aCriterion.setDefaultValue();
                    }
                    aCriteriaList.add( aCriterion );
                    //Overlay data
                    if( anImageSetOverlay != null ) {
                        aCriterion = new MatchingCriterion();
                        aCriterion.setDefaultImageSet(anImageSetOverlay);
                        aCriterion.setDefaultValue();
                        anOverlayCriteriaList.add( aCriterion );
                    }
                }
                // The overlay list is attached only when it has entries, so non-fusion viewports
                // keep the ViewPort's own default.
                aViewPort.setMatchingCriteria(aCriteriaList);
                if(!anOverlayCriteriaList.isEmpty())
                    aViewPort.setMatchingCriteriaOverlay( anOverlayCriteriaList );
            }
        }
    }

    /**
     * Replaces the cached list on every call. A null menu array leaves an empty list, not null.
     * Only the first top-level menu is read, unnamed components are skipped, and "Manual W/L..."
     * is always appended last.
     */
    public static void set2DWindowLevelMenuItems(JMenu[] itsTopLevelMenu) {
        windowLevelMenuItems_2D = new ArrayList<String>();
        if (itsTopLevelMenu != null) {
            for(int i = 0; i<itsTopLevelMenu[0].getItemCount(); i++) {
                if(itsTopLevelMenu[0].getMenuComponents()[i].getName() != null) {
                    windowLevelMenuItems_2D.add(itsTopLevelMenu[0].getMenuComponents()[i].getName());
                }
            }
            windowLevelMenuItems_2D.add("Manual W/L...");
        }
    }

    /**
     * Returns null until the first 2D viewport has been captured, and afterwards the names from
     * the most recent 2D capture.
     */
    public static ArrayList<String> get2DWindowLevelMenuItems() {
        return windowLevelMenuItems_2D;
    }

    /**
     * Walks the sets adding frame counts until the current position falls inside one, then returns
     * the 1-based position in that set over its size. For sets of 10 and 20 frames at position 14:
     * 10 is not past 14, so aPos becomes 10; then 10+20 is, giving (14-10+1)/20 = 0.25. A position
     * past all sets returns the incoming aRatio.
     */
    private static float getFirstImageRatio( final Series2DWindow aWindow2D, float aRatio, final List<ImageSet> theImageSetList ) {
        int aPos = 0;
        int aCurrentPos = aWindow2D.getCurrentImageFrameIndex();
        for (ImageSet aSet : theImageSetList) {
            if ( (aPos+aSet.getImageFrameCount())>aCurrentPos ) {
                aRatio = (float) (aCurrentPos-aPos+1)/(float) aSet.getImageFrameCount();
                break;
            }
            aPos+=aSet.getImageFrameCount();
        }
        return aRatio;
    }

    /**
     * Unseen study UIDs are appended, so codes follow first-seen order. With list [A], a set from
     * B makes the list [A, B] and returns COMPARISON_1; a set from A returns PRIMARY; a null set
     * returns NONE and leaves the list unchanged.
     */
    private static String getStudyType ( final ReadOnlyImageSet theImageSet, final List<String> theStudyUIDList ) {
        String aStudyType = "NONE";
        if ( theImageSet != null ) {
            String aViewportStudyUID = theImageSet.getStudy().getStudyInstanceUID();
            if ( !theStudyUIDList.contains(aViewportStudyUID) ) {
                theStudyUIDList.add( aViewportStudyUID );
            }
            int anIndex = theStudyUIDList.indexOf( aViewportStudyUID );
            if ( anIndex==0 ) {
                aStudyType = "PRIMARY";
            } else {
                aStudyType = "COMPARISON_"+anIndex;
            }
        }
        return aStudyType;
    }

    /**
     * Uses the scroll list for the set's description when it is non-empty, otherwise all of the
     * study's image sets, and returns the set holding frame theCurrentPos. With counts 4 and 4 and
     * position 6, the second set is returned. If no set reaches the position, the input set comes
     * back unchanged.
     */
    private static ReadOnlyImageSet getImageSetInScrollMode(final ReadOnlyImageSet theImageSet, final StudyWindow theStudyWindow, final int theCurrentPos){
        ReadOnlyImageSet currentImageSet  = null;
        int aPos =0;
        List<ImageSet> aScrollImageSetList = theStudyWindow.getStudyManager().getScrollImageSetList(theImageSet.getImageSetDescription());
        ImageSet aStudySets[] ;
        if(aScrollImageSetList != null && !aScrollImageSetList.isEmpty()){
        aStudySets = aScrollImageSetList.toArray(new ImageSet[aScrollImageSetList.size()]);
        }else{
           aStudySets = theStudyWindow.getStudyManager().getImageSets(theStudyWindow.getStudy().getStudyInstanceUID());
            }
        for (ImageSet anImageSet : aStudySets){
            if (( aPos + anImageSet.getImageFrameCount()) > theCurrentPos ){
                currentImageSet = anImageSet;
                break;
            }
            aPos += anImageSet.getImageFrameCount();
        }
        return  (currentImageSet == null) ? theImageSet : currentImageSet;
    }

    /**
     * Works out a viewport's image set as a position in the candidate array: the MG scroll list
     * when stacking and non-empty, otherwise all of the study's image sets. Global and MG stacks
     * locate the current frame; other windows search by identity, through the split list for 3D
     * windows. -1 means not found and is logged.
     */
    private static int getImageSetIndex ( final ReadOnlyImageSet theImageSet, final StudyWindow theStudyWindow, final AbstractSeriesWindow theWindow, final boolean theGlobalStack, final boolean theMGPriorStack ) {
        int anImageSetIndex = -1;
        ImageSet aStudySets[];
        if(theImageSet != null && theMGPriorStack ){
            List<ImageSet> aScrollImageSetList = theStudyWindow.getStudyManager().getScrollImageSetList(theImageSet.getImageSetDescription());
            if(aScrollImageSetList != null && !aScrollImageSetList.isEmpty() ){
            aStudySets = aScrollImageSetList.toArray(new ImageSet[aScrollImageSetList.size()]);
            }else{
                aStudySets = theStudyWindow.getStudyManager().getImageSets(theStudyWindow.getStudy().getStudyInstanceUID());
            }
        }else{
            aStudySets = theStudyWindow.getStudyManager().getImageSets(theStudyWindow.getStudy().getStudyInstanceUID());
        }
        if (aStudySets != null && aStudySets.length > 0 ) {
				// The index is the position of the set holding the current frame. With counts [3,
				// 5, 2] and frame 6: 0+3 is not past 6, so aPos becomes 3 and the index 1; 3+5 is
				// past 6, so the result is 1. A frame past all sets returns the array length.
				if ( theGlobalStack ) {
					anImageSetIndex = 0 ;
					
					int aPos=0;
					int aCurrentPos = theWindow.getCurrentImageFrameIndex();
					for( ImageSet anImageSet : aStudySets ) {
						if ( (aPos+anImageSet.getImageFrameCount())>aCurrentPos ) {
							break;
						}
						aPos+=anImageSet.getImageFrameCount();
						anImageSetIndex++;
					}
				} else if (theImageSet != null && theMGPriorStack){
                    anImageSetIndex = 0 ;

					int aPos=0;
					int aCurrentPos = theWindow.getCurrentImageFrameIndex();
					for( ImageSet anImageSet : aStudySets ) {
						if ( (aPos+anImageSet.getImageFrameCount())>aCurrentPos ) {
							break;
						}
						aPos+=anImageSet.getImageFrameCount();
						anImageSetIndex++;
					}
				}else if (theImageSet != null) {
                               //mapping image sets back correctly for MG
                    if(Utils.isSeriesSplit(theStudyWindow.getStudyManager()) || StudyUtils.isBTOImageSet(theImageSet)) {
                        for( int i = 0; i < aStudySets.length; i++) {
                            if(aStudySets[i].equals(theImageSet)){
                                anImageSetIndex = i;
                                break;
                            }
                        }
                    }else  if(theWindow instanceof AbstractSeries3DWindow){
                       // For 3D windows on an unsplit series, the index refers to the split list
                       // built by getUniformSeriesImageSet, not directly to aStudySets.
                       anImageSetIndex = getUniformSeriesImageSet(theImageSet, aStudySets);                    
                    }else{
                    
                    for( int i = 0; i < aStudySets.length; i++) {
						if ( aStudySets[i].equals(theImageSet) ) {
							anImageSetIndex = i;
							break;
						}
					}
                    
                }
           }
			}
		   if ( anImageSetIndex == -1 ) {
				itsLogger.warn("Selected ImageSet does not belong to any known ImageSet.");
		   }
            return anImageSetIndex;
    }

  /**
   * Compares the window's set against each entry of the split list. An entry matches either by
   * equality, or when the window's image at the frame index of its first element within a study
   * set has the same server-independent SOP instance UID as the entry's first image. The returned
   * number is a position in the split list.
   */
  private static int getUniformSeriesImageSet(final ReadOnlyImageSet theImageSet, final ImageSet[] theImageSets) {
      
          int anImageSetIndex = -1;
                       // The split list can carry trailing null slots, which is why each entry is
                       // checked for null before its first image is read.
                       ReadOnlyImageSet[] aSplitImageSet = getSplitImagesList(theImageSets);
                      
                             if((theImageSets.length > 0) && 
                              (aSplitImageSet != null && aSplitImageSet.length > 0)) {                      
                                   for(int i = 0; i < aSplitImageSet.length; i++) {
                                    for(ImageSet theImageSet1 : theImageSets) {
                                       if(theImageSet.equals(aSplitImageSet[i])){
                                         anImageSetIndex = i;                                      
                                           break;
                                       }else {                                     
                                       ImageSetElement anImageSetElement = theImageSet.getImageSetElement(0);
                                       int anImageFrameIndex = 0;                                    
                                       if(anImageSetElement != null && anImageSetElement.getImage() != null) {
                                           anImageFrameIndex = theImageSet1.getImageFrameIndex(anImageSetElement.getImage(), anImageSetElement.getImageFrameNumber());
                                         }                  
                                        if(anImageFrameIndex != -1) {
                                            anImageSetElement = theImageSet.getImageSetElement(anImageFrameIndex);
                                            if(anImageSetElement != null && anImageSetElement.getImage() != null){
                                                String aServerIndependentSOPInstanceUID = anImageSetElement.getImage().getServerIndependentSOPInstanceUID();
                                                if(aSplitImageSet[i] != null && aServerIndependentSOPInstanceUID.length() != 0) {
                                                    if(aSplitImageSet[i].getImageSetElement(0).getImage().getServerIndependentSOPInstanceUID().equals(aServerIndependentSOPInstanceUID)) {
                                                        anImageSetIndex = i;
                                                        break;
                                                    }
                                                  }
                                             } 
                                    }
                            }
                    }
            }
            }
       return anImageSetIndex;
    }

 /**
  * Builds an array twice the input length. Each set is replaced by the parts from
  * ImageSetUtils.splitImageSet(set, true), or kept whole when splitting yields nothing, and unused
  * slots stay null. For three sets where only the first splits in two: [a1, a2, b, c, null, null].
  */
 private static ReadOnlyImageSet[] getSplitImagesList(ImageSet[] theImageSets){
        ReadOnlyImageSet[] aSplitImageSet = new ReadOnlyImageSet[theImageSets.length * 2];
        int anIndex = 0;
            for( ImageSet theImageSet : theImageSets){
                List<ImageSet> aSplitImages = ImageSetUtils.splitImageSet(theImageSet, true);
                  if(aSplitImages != null && aSplitImages.size() > 0){
                      for(ImageSet aSplitImage : aSplitImages){
                          aSplitImageSet[anIndex] =  aSplitImage;
                             anIndex++;
                         }
                   }else {
                       aSplitImageSet[anIndex] = theImageSet;
                            anIndex++;
                  }              
         }
        return aSplitImageSet;
    }


    /**
     *
     * @param theHP
     * @param theStudyManager
     * @param theStepNumber
     * @param theShift - step increment used while searching
     * @param theSearch - whether to keep searching past a step that does not meet its skip condition
     * @return index of hanging protocol step
     */
    public static int setSeriesData( final HangingProtocolPresentation theHP, final StudyManager theStudyManager, final int theStepNumber, final int theShift, final boolean theSearch ) {
        // Each visited step is populated by setStepSeriesData before its skip condition is tested,
        // so a step that is passed over still holds the matches just applied. NEVER_MATCH_1 and
        // NEVER_MATCH_50 steps are always taken. With theSearch false, any other condition returns
        // -1 at the first step visited. The walk moves by theShift and stops at either end of the
        // list.
        List<String> aComparisonStudyIDs = theHP.getComparisonStudyIds();
        for( int aStepNumber=theStepNumber; aStepNumber < theHP.getSteps().size() && aStepNumber >= 0 ; aStepNumber = aStepNumber + theShift ) {
            HangingProtocolPresentation.PresentationStep aPresentationStep = theHP.getSteps().get(aStepNumber);
            SetSeriesResult setSeriesResult = setStepSeriesData( aPresentationStep, theStudyManager, aComparisonStudyIDs );
            //check skip conditions
            HangingProtocolPresentation.SkipCondition aSkipCondition = getSkipCondition(aPresentationStep);
            if( aSkipCondition.equals(HangingProtocolPresentation.SkipCondition.NEVER_MATCH_1) || aSkipCondition.equals(HangingProtocolPresentation.SkipCondition.NEVER_MATCH_50 ) ) {
                int aSelectedStep = aStepNumber;
                return aSelectedStep;
            }
            if( !theSearch ) {
                return -1;
            }

            // IF_ALL_DO_NOT_MATCH takes the step when at least one viewport matched.
            // IF_ONE_DOES_NOT_MATCH needs every viewport to match: 4 of 4 is taken, 3 of 4 moves
            // on.
            if( aSkipCondition.equals(HangingProtocolPresentation.SkipCondition.IF_ALL_DO_NOT_MATCH) ) {
                if ( setSeriesResult.getNumberOfMatchedSeries() > 0 ) {
                    int aSelectedStep = aStepNumber;
                    return aSelectedStep;
                }
            } else if(aSkipCondition.equals(HangingProtocolPresentation.SkipCondition.IF_ONE_DOES_NOT_MATCH)) {
                if ( setSeriesResult.getNumberOfMatchedSeries() == setSeriesResult.getTotalNumberOfSeries() ) {
                    int aSelectedStep = aStepNumber;
                    return aSelectedStep;
                }
            } else if(aSkipCondition.equals(HangingProtocolPresentation.SkipCondition.IF_PRIOR_NOT_FOUND)) {
                // IF_PRIOR_NOT_FOUND takes the step when it has no comparison viewports or all of
                // them received a study. IF_ALL_PRIORS_NOT_FOUND only needs one comparison
                // viewport to be filled.
                if ( !setSeriesResult.isContainsComparisonSeries() ||
                        (setSeriesResult.isContainsComparisonSeries() && setSeriesResult.isMatchedAllComparisonSeries()) ) {
                    int aSelectedStep = aStepNumber;
                    return aSelectedStep;
                }
            } else if(aSkipCondition.equals(HangingProtocolPresentation.SkipCondition.IF_ALL_PRIORS_NOT_FOUND)) {
                if ( !setSeriesResult.isContainsComparisonSeries() || (setSeriesResult.isContainsComparisonSeries() && setSeriesResult.isMatchedAnyComparisonSeries()) ) {
                    int aSelectedStep = aStepNumber;
                    return aSelectedStep;
                }
            }
        }

        //in case if selected step was not found by any reason
        return -1;
    }

    /**
     * Searches forward from theStepNumber, using the default search that goes on past skipped
     * steps.
     */
    public static int setSeriesData( final HangingProtocolPresentation theHP, final StudyManager theStudyManager, final int theStepNumber ) {
        return setSeriesData( theHP, theStudyManager, theStepNumber, 1 );
    }

    /**
     * Searches in the direction of theShift with searching enabled.
     */
    public static int setSeriesData( final HangingProtocolPresentation theHP, final StudyManager theStudyManager, final int theStepNumber, final int theShift ) {
        return setSeriesData( theHP, theStudyManager, theStepNumber, theShift, true );
    }

    /**
     * No forced matching order, so each panel uses criteria matching with the step's fallbacks.
     */
    private static SetSeriesResult setStepSeriesData( final HangingProtocolPresentation.PresentationStep thePresentationStep, final StudyManager theStudyManager, final List<String> theComparisonStudies ) {
        return setStepSeriesData(thePresentationStep, theStudyManager, theComparisonStudies, null );
    }
    /**
     * Fills every viewport of a step with concrete study, series and image-set IDs, and returns
     * match counts for the skip-condition checks. allSets holds the primary candidates at index 0
     * and comparison k at index k, matching the COMPARISON_k codes. MatchingImageSet wrappers are
     * shared by all panels, so a set marked displayed by one panel stays marked for later panels
     * of the same step.
     */
    public static SetSeriesResult setStepSeriesData( final HangingProtocolPresentation.PresentationStep thePresentationStep,
            final StudyManager theStudyManager, final List<String> theComparisonStudies, UseHangingProtocol.MatchingOrder theMatchingOrder )
    {
        final SetSeriesResult setSeriesResult = new SetSeriesResult();
        final HangingProtocolPresentation.SkipCondition aSkipCondition = getSkipCondition(thePresentationStep);

        String aPrimaryStudyInstanceUID = theStudyManager.getPrimaryStudyUID();
        // A copy is taken so that appending floating windows does not change the step's own panel
        // list. Docked panels are matched before floating windows.
        ArrayList<HangingProtocolPresentation.StudyPanel> jointList =
            new ArrayList<HangingProtocolPresentation.StudyPanel>(thePresentationStep.getStudyPanels());
        if(thePresentationStep.getStudyWindows() != null && thePresentationStep.getStudyWindows().size() > 0) {
           jointList.addAll(thePresentationStep.getStudyWindows());
        }
        ArrayList<String> aLoadedStudyList = new ArrayList<String>();

        //Generate matching lists first primary and then comparison. Make sure they
        //are generated in same order as both matching and series orders
        //depend on it
        ArrayList<MatchingImageSet> imageSets = new ArrayList<MatchingImageSet>();
        final ArrayList< ArrayList<MatchingImageSet> > allSets =
                new ArrayList< ArrayList<MatchingImageSet> >() ;
        // The primary list is added even when the study has no image sets, so index 0 always
        // exists. Such a study is not recorded as loaded.
        if ( theStudyManager.getImageSetsRaw(aPrimaryStudyInstanceUID) != null ) {
            for (ImageSet anImageSet : theStudyManager.getImageSetsRaw(aPrimaryStudyInstanceUID)) {
                imageSets.add(new MatchingImageSet(anImageSet));
            }
            aLoadedStudyList.add(aPrimaryStudyInstanceUID);
        }
        allSets.add(imageSets);
        if(itsLogger.isDebugEnabled())
        itsLogger.debug("Total primary study (suid="+aPrimaryStudyInstanceUID+") ImageSets:"+imageSets.size());

        //Special handling for MG to do primary>current checking
        theStudyManager.appendToMGStackIfRequired(true);

        //Now comparison
        if ( theComparisonStudies != null && theComparisonStudies.size()>0 ) {
            for( String aCompStudyInstanceUID : theComparisonStudies ) {
                imageSets = new ArrayList<MatchingImageSet>();
                //Create and add matching sets form all image sets
                if( aCompStudyInstanceUID != null ) {
                    // Comparison image sets are loaded on demand when absent or empty. If they are
                    // still absent, an empty list is added and the UID is not recorded as loaded.
                    if ( theStudyManager.getImageSetsRaw(aCompStudyInstanceUID) == null
                        || theStudyManager.getImageSetsRaw(aCompStudyInstanceUID).size() == 0 ) {
                        theStudyManager.loadImageSets(aCompStudyInstanceUID);
                    }
                    if ( theStudyManager.getImageSetsRaw(aCompStudyInstanceUID) != null ) {
                        for (ImageSet anImageSet : theStudyManager.getImageSetsRaw(aCompStudyInstanceUID)) {
                            imageSets.add(new MatchingImageSet(anImageSet));
                        }
                        aLoadedStudyList.add(aCompStudyInstanceUID);
                    }
                    if(itsLogger.isDebugEnabled())
                    itsLogger.debug("Total comparison study (suid="+aCompStudyInstanceUID+") ImageSets:"+imageSets.size());
                    allSets.add(imageSets);
                } else {
                    itsLogger.debug("Null comparison study");
                    // A null placeholder keeps later comparisons at their own index, so
                    // COMPARISON_2 still points at the second comparison study.
                    allSets.add(null);
                }
            }

            //Special handling for MG to do primary>current checking
            theStudyManager.appendToMGStackIfRequired(false);
        }

        // aPrimaryStudySet becomes true once any panel resolves to the primary study. It decides
        // the fallback for panel 0 at the end.
        boolean aCouldSet = true;
        boolean aPrimaryStudySet = false;

        //We looking for best match for each data set starting from first to last
        for ( final HangingProtocolPresentation.StudyPanel aStudyPanel : jointList ) {
            final StudySettings aStudySettings = aStudyPanel.getStudySettings();
            if ( aStudySettings == null ) {
                continue;
            }

            int aTotalViewportsMatched=0;
            //This value will overwrite settings of the hanging protocols
            if ( theMatchingOrder!=null ) {
                itsLogger.info("Forced Matching Order:"+theMatchingOrder );
                if ( theMatchingOrder == UseHangingProtocol.MatchingOrder.MATCHING_CRITERIA ) {
                    aTotalViewportsMatched = setDataMatchingCriteriaOrder(theStudyManager, aStudySettings, allSets);
                } else if ( theMatchingOrder == UseHangingProtocol.MatchingOrder.SERIES_ORDER ) {
                    aTotalViewportsMatched = setDataSeriesOrder(aStudySettings, allSets);
                } else if ( theMatchingOrder == UseHangingProtocol.MatchingOrder.SEQUENTIAL_ORDER ) {
                    aTotalViewportsMatched = setDataSequentialOrder(aStudySettings.getViewPorts(), allSets);
                } else {
                    itsLogger.warn("Invaliid Matching Order:"+theMatchingOrder );
                    theMatchingOrder = null; //reset forced matching order
                }

                if ( theMatchingOrder != null ) {
                    continue;
                }
            } else {
                //Try matching criteria for this set

                aTotalViewportsMatched = setDataMatchingCriteriaOrder(theStudyManager, aStudySettings, allSets);
                if(itsLogger.isDebugEnabled())
                itsLogger.debug("Matches by criteria:"+aTotalViewportsMatched);

                // aCouldSet is true only while every panel so far matched all of its viewports by
                // criteria.
                boolean aCouldSetAllViewports = (aTotalViewportsMatched == aStudySettings.getViewPorts().size());
                aCouldSet &=aCouldSetAllViewports ;

                //Few special cases: match 50% of images or match 1 image required
                if(( aSkipCondition.equals(HangingProtocolPresentation.SkipCondition.NEVER_MATCH_50)
                    && (aTotalViewportsMatched*2<aStudySettings.getViewPorts().size()) ) ||
                    (aSkipCondition.equals(HangingProtocolPresentation.SkipCondition.NEVER_MATCH_1) && aTotalViewportsMatched==0) ) {
                    // The fallback runs for NEVER_MATCH_50 when under half matched: 2 of 5 gives 4
                    // < 5, so it falls back, while 3 of 5 does not. For NEVER_MATCH_1 it runs when
                    // none matched. Series order is tried next, then sequential order if still
                    // under half. Each method clears and rewrites every viewport, so the last one
                    // run decides the result.
                    if(itsLogger.isDebugEnabled())
                    itsLogger.debug("No matches based on matching criteria. Trying series order");
                    {
                        aTotalViewportsMatched = setDataSeriesOrder(aStudySettings, allSets);
                        if(itsLogger.isDebugEnabled())
                        itsLogger.debug("Series order matching found:"+aTotalViewportsMatched+" matches");

                        if(aTotalViewportsMatched*2<aStudySettings.getViewPorts().size()) {
                            if(itsLogger.isDebugEnabled())
                            itsLogger.debug("No matches based on series order. Do sequential order");
                            aTotalViewportsMatched = setDataSequentialOrder(aStudySettings.getViewPorts(), allSets);
                            if(itsLogger.isDebugEnabled())
                            itsLogger.debug("Sequential order matching found:"+aTotalViewportsMatched+" matches");
                        }
                    }
                }
            }

            // Counts accumulate across all panels of the step, giving the totals that
            // setSeriesData compares against the skip condition.
            setSeriesResult.setNumberOfMatchedSeries( setSeriesResult.getNumberOfMatchedSeries() + aTotalViewportsMatched );
            setSeriesResult.setTotalNumberOfSeries( setSeriesResult.getTotalNumberOfSeries() + aStudySettings.getViewPorts().size() );
            // Any viewport coded COMPARISON marks the step as having comparisons. The matched-all
            // flag starts true and turns false at the first unmatched one, and matched-any turns
            // true at the first matched one.
            for ( ViewPort aViewPort : aStudySettings.getViewPorts() ) {
                String studyType = aViewPort.getSeriesSettings().getStudyType();
                if (studyType!=null && studyType.startsWith("COMPARISON")) {
                    setSeriesResult.setContainsComparisonSeries(true);
                    if ( aViewPort.getSeriesSettings().getStudyInstanceUID()==null ) {
                        setSeriesResult.setMatchedAllComparisonSeries(false);
                    } else {
                        setSeriesResult.setMatchedAnyComparisonSeries(true);
                    }
                }
            }

            //Detect study UID for this window
            int aTotalComp = (theComparisonStudies==null) ? 0 : theComparisonStudies.size();
            // Slot 0 counts viewports on the primary study and slot i counts comparison i; UIDs
            // outside both are logged and not counted.
            int[] aCountFreq = new int[aTotalComp+1];
            for( ViewPort aViewPort : aStudySettings.getViewPorts() ) {
                String aStudyInstanceUID = aViewPort.getSeriesSettings().getStudyInstanceUID();
                if ( aStudyInstanceUID != null ) {
                    if ( aStudyInstanceUID.equals(aPrimaryStudyInstanceUID ) ) {
                        aCountFreq[0]++;
                    } else {
                        //Assume we only have order number here
                        int anIndex = theComparisonStudies.indexOf( aStudyInstanceUID );
                        if ( anIndex>-1 ) {
                            aCountFreq[anIndex+1]++;
                        } else {
                            itsLogger.warn("ImageSet does not belong to primary o comparison studies:"+
                                    aStudyInstanceUID );
                        }
                    }
                }
            }

            //Count and find Max frequency. Do it from comparisons first
            if ( itsLogger.isDebugEnabled() ) {
                itsLogger.debug("Study Frequencies:" );
                for (int i = 0; i < aCountFreq.length; i++) {
                    itsLogger.debug(i + ": " + aCountFreq[i]);
                }
            }
            // Among comparisons the first highest count wins, because the test is strict. The
            // primary wins ties. Counts [2, 3, 1] pick comparison 1, the first comparison UID; [2,
            // 2, 0] pick the primary; all zeros leave the panel's study UID null.
            int aFreqMax = 0;
            int aLocMax = 0;
            for( int i=1; i<aCountFreq.length; i++ ) {
                final int aFreq = aCountFreq[i];
                if ( aFreq > aFreqMax ) {
                    aFreqMax = aFreq;
                    aLocMax = i;
                }         }

            final String aStudyLevelStudyUID;
            if ( aFreqMax == 0 && aCountFreq[0] == 0 ) {
                aStudyLevelStudyUID = null;
            } else if ( aCountFreq[0] >= aFreqMax ) {
                aStudyLevelStudyUID = aPrimaryStudyInstanceUID;
                aPrimaryStudySet = true;
            } else {
                aStudyLevelStudyUID = theComparisonStudies.get( aLocMax-1 );
            }
            aStudySettings.setStudyInstanceUID(aStudyLevelStudyUID);
        }

        //If Primary viewport still empty then set primary
        if ( thePresentationStep.getStudyPanels() != null && thePresentationStep.getStudyPanels().size() >= 1 &&
                thePresentationStep.getStudyPanels().get(0).getStudySettings() != null &&
                !aPrimaryStudySet ) {
            // If no panel resolved to the primary study, panel 0 is given the primary UID anyway,
            // replacing whatever was computed for it.
            thePresentationStep.getStudyPanels().get(0).getStudySettings().
                setStudyInstanceUID(theStudyManager.getPrimaryStudyUID());
        }

        return setSeriesResult;
    }

    /**
     * The version written into captured settings by this class.
     */
    public static String getCurrentHPVersion() {
        return HANGING_PROTOCOL_VERSION;
    }

    public static void setHPVersionFromXML( final String theVersion ) {
    }

    /**
     * An explicit skip condition wins. Otherwise the boolean flag maps true to
     * IF_ONE_DOES_NOT_MATCH and false to NEVER_MATCH_50.
     */
    public static HangingProtocolPresentation.SkipCondition getSkipCondition(
        final HangingProtocolPresentation.PresentationStep thePresentationStep) {
        if ( thePresentationStep.getSkipCondition() != null ) {
            return thePresentationStep.getSkipCondition();
        } else {
            if ( thePresentationStep.isSkipIfNoMatch() ) {
                return HangingProtocolPresentation.SkipCondition.IF_ONE_DOES_NOT_MATCH;
            } else {
                return HangingProtocolPresentation.SkipCondition.NEVER_MATCH_50;
            }
        }
    }


    /**
     * Builds a one-panel step with a 1 by 2 series grid, showing the first two unviewed MG images
     * side by side. Without a window manager or primary study, it returns the step with settings
     * but no viewports and no study UID. Otherwise theUnviewedMgImages must hold at least one
     * image.
     */
    public static HangingProtocolPresentation.PresentationStep createDefaultMgStep(
        final StudyWindowManager theStudyWindowManager, final List<Image> theUnviewedMgImages) {
        final HangingProtocolPresentation.PresentationStep aStep = new HangingProtocolPresentation.PresentationStep();
        aStep.setStudyLayoutRows( 1 );
        aStep.setStudyLayoutCols( 1 );
        aStep.setDisplayMgThumbnailviewer(false);
        aStep.setStudyPanels( new ArrayList<HangingProtocolPresentation.StudyPanel>(1) );
        aStep.setStudyWindows(new ArrayList<HangingProtocolPresentation.FloatingWindow>(0));

        final HangingProtocolPresentation.StudyPanel aStudyPanel = new HangingProtocolPresentation.StudyPanel();
        aStep.getStudyPanels().add( aStudyPanel );

        final StudySettings studySettings = new StudySettings();
        aStudyPanel.setStudySettings(studySettings);

        studySettings.setSeriesLayoutRows( 1 );
        studySettings.setSeriesLayoutCols( 2 );
        studySettings.setHangingProtocolVersion(HANGING_PROTOCOL_VERSION);
        studySettings.setMprView(false);

        if ( theStudyWindowManager == null ||
                theStudyWindowManager.getStudyManager().getPrimaryStudy() == null ) {
            //Empty settings
            return aStep;
        }
        studySettings.setStudyInstanceUID(
                theStudyWindowManager.getStudyManager().getPrimaryStudy().getStudyInstanceUID());

        PreferenceManager preferenceManager = PreferenceManager.getInstance();
        // Panel flags come from MG modality preferences, with the given defaults when a preference
        // is unset. CAD markings are always off.
        studySettings.setShowCrossReferenceLines(preferenceManager.getPreferenceForModalityAsBoolean(  "showCrossReferenceLines", "MG", false ));
        studySettings.setAnnotationsVisibility(  preferenceManager.getPreferenceForModalityAsBoolean( "showAnnotations", "MG", true));
        studySettings.setShowDicomOverlay( preferenceManager.getPreferenceForModalityAsBoolean( "showDICOMOverlay", "MG", false )); 
        studySettings.setSeriesSynchronization(  preferenceManager.getPreferenceForModalityAsBoolean( "seriesSyncronization", "MG", false)  );
        studySettings.setShowDicom6000Overlay(  preferenceManager.getPreferenceForModalityAsBoolean( "show6000Overlay", "MG", false)  );
        studySettings.setShowCADMarkings( false );

        studySettings.setViewPorts( new ArrayList<ViewPort>(2) );

        //Create default viewport for each image
        studySettings.getViewPorts().add( createDefaultMgSeriesViewport( theStudyWindowManager, theUnviewedMgImages.get(0) ) );        
        // With a single unviewed image, the second viewport is built from null and becomes an
        // empty NONE viewport.
        studySettings.getViewPorts().add( createDefaultMgSeriesViewport( theStudyWindowManager, (theUnviewedMgImages.size()>1) ? theUnviewedMgImages.get(1) : null ) );        

        return aStep;
    }

    /**
     * Finds the first primary image set holding the image at frame 0 and stores that set's
     * position as the image set ID. The first-image ratio is index/(count-1), so index 2 in a
     * 5-frame set gives 0.5. An image found in no set, or a null image, yields a NONE viewport
     * with image set 0.
     */
    private static ViewPort createDefaultMgSeriesViewport( final StudyWindowManager theStudyWindowManager, final Image theImage ) {
        final ViewPort aViewPort = new ViewPort();
        final SeriesSettings aSeriesSettings = new SeriesSettings();
        aViewPort.setSeriesSettings(aSeriesSettings);

        if ( theImage != null ) {
            //Initialize from actual image
            ImageSet[] studyImageSets = theStudyWindowManager.getStudyManager()
                .getImageSets(theStudyWindowManager.getStudyManager().getPrimaryStudy().getStudyInstanceUID());
            ImageSet imageSet = null;
            int anIndex;
            int imageSetIndex = 0;
            for (ImageSet anImageSet : studyImageSets) {
                anIndex = anImageSet.getImageFrameIndex(theImage, 0);
                if (anIndex != -1) {
                    imageSet = anImageSet;
                    aSeriesSettings.setImageSetID(imageSetIndex);
                    aSeriesSettings.setFirstImageRatio((float) anIndex / (float) (imageSet.getImageFrameCount() - 1) );
                    break;
                }
                imageSetIndex++;
            }

            if ( imageSet != null ) {
                aSeriesSettings.setStudyType("PRIMARY");
                aSeriesSettings.setStudyInstanceUID(imageSet.getStudy().getStudyInstanceUID());
                if ( imageSet.getFirstImage() != null && imageSet.getFirstImage().getOwner() != null ) {  //only image sets have series instance 
                    aSeriesSettings.setSeriesInstanceUID(imageSet.getFirstImage().getOwner().getSeriesInstanceUID());
                } else {
                    aSeriesSettings.setSeriesInstanceUID(null);  //if first image does not exist - set series to null to avoid finding wrong series
                }
            } else {
                aSeriesSettings.setStudyType("NONE");
                aSeriesSettings.setStudyInstanceUID(null);
                aSeriesSettings.setSeriesInstanceUID(null);
                aSeriesSettings.setImageSetID(0);
            }
        } else {
            aSeriesSettings.setStudyType("NONE");
            aSeriesSettings.setStudyInstanceUID(null);
            aSeriesSettings.setSeriesInstanceUID(null);
            aSeriesSettings.setImageSetID(0);
        }

        // The viewing defaults come from MG preferences. Invert and auto-invert both read the
        // studyInvert preference, so they always start equal.
        final PreferenceManager preferenceManager = PreferenceManager.getInstance();
        
        aSeriesSettings.setZoomMode("INTELLIGENT_ZOOM");
        aSeriesSettings.setInvert( preferenceManager.getPreferenceForModalityAsBoolean( "studyInvert", "MG", false )   );
        aSeriesSettings.setAutoInvert(  preferenceManager.getPreferenceForModalityAsBoolean( "studyInvert", "MG", false )  );
        aSeriesSettings.setSharpness( SeriesSettings.Sharpness.NO_SHARPING);
        aSeriesSettings.setDICOMOverlayVisibility( preferenceManager.getPreferenceForModalityAsBoolean( "showDICOMOverlay", "MG", true )   );
        aSeriesSettings.setRowsImageLayout(1);
        aSeriesSettings.setColsImageLayout(1);
        aSeriesSettings.setGlobalStack( preferenceManager.getPreferenceForModalityAsBoolean( "globalStackWindow", "MG", false )   );
        aSeriesSettings.setGrouped(false);
        aSeriesSettings.setManualLinking(false);
        aSeriesSettings.setImageLevelManipulation( preferenceManager.getPreferenceForModalityAsBoolean( "imageLevelManipulation", "MG", true )   );
        aSeriesSettings.setSlicePositionIndicatorVisible( preferenceManager.getPreferenceForModalityAsBoolean( "showSlicePositionIndicator", "MG", true )   );

        return aViewPort;
    }

    /**
     * Picks the highest-scoring candidate for the viewport's base and, for fusion, its overlay,
     * then writes their IDs into the series settings. Scores must beat 0 and ties keep the
     * earliest set, so a set scoring 0 is never chosen. A NONE study type counts as matched
     * without any data being written.
     */
    private static boolean setData( final StudyManager theStudyManager, final ViewPort theViewport, final ArrayList<MatchingImageSet> theImageSets, final ArrayList<MatchingImageSet> theOverlayImageSets ) {
        boolean aMatched = false;
        SeriesSettings aSeriesSettings = theViewport.getSeriesSettings();
        String aStudyType = aSeriesSettings.getStudyType();
        String anOverlayStudyType = aSeriesSettings.getOverlayStudyType();
        MatchingImageSet aMatchingImageSet = null, aMatchingOverlayImageSet = null;
        int aMatchingImageSetIndex = -1, aMatchingOverlayImageSetIndex = -1;

        // Global stacks with a saved position search all candidates without the MG filter. When
        // nothing scores, the first set is used with index set to the list size, for example 4 for
        // four sets. That out-of-range index stops it being marked displayed and is what gets
        // stored as the image set ID.
        if ( theViewport.getSeriesSettings().isGlobalStack() && theViewport.getSeriesSettings().getFirstImageRatio() > 0 ) {
            if ( !"NONE".equals(aStudyType) && theImageSets != null ) {
                MatchingImageSet aBestMatchingImageSet = null;
                int aBestMatchingImageSetIndex = -1;
                int aBestMatchingImageSetScore = 0;
                for (int i = 0; i < theImageSets.size(); i++) {
                    MatchingImageSet anImageSet = theImageSets.get(i);
                    if( (!theViewport.isSkipHangingAlreadyDisplayedSeries() || !anImageSet.isDisplayed) ) {
                        int aScore = criteriaMatch( theStudyManager, theViewport.getMatchingCriteria(), anImageSet );
                        if( aScore > aBestMatchingImageSetScore ) {
                            aBestMatchingImageSetIndex = i;
                            aBestMatchingImageSet = anImageSet;
                            aBestMatchingImageSetScore = aScore;
                        }
                    }
                }
                aMatchingImageSet = aBestMatchingImageSet;
                aMatchingImageSetIndex = aBestMatchingImageSetIndex;
                if( aMatchingImageSetIndex < 0 && theImageSets.size() > 0 ) {
                    aMatchingImageSetIndex = theImageSets.size();
                    aMatchingImageSet = theImageSets.get(0);
                }
            }
        } else {
            if ( !"NONE".equals(aStudyType) && theImageSets != null ) {
                MatchingImageSet aBestMatchingImageSet = null;
                int aBestMatchingImageSetIndex = -1;
                int aBestMatchingImageSetScore = 0;
                for (int i = 0; i < theImageSets.size(); i++) {
                    MatchingImageSet anImageSet = theImageSets.get(i);
                    // A candidate is allowed for 2D viewports or non-MG viewports. An MG viewport
                    // that is not 2D only accepts sets that StudyUtils reports as BTO image sets.
                    if((aSeriesSettings.is2dViewPort() || (!aSeriesSettings.isMGModality()) || (StudyUtils.isBTOImageSet(anImageSet.getImageSet())))) {
                        // When the viewport skips already-displayed series, sets claimed by
                        // earlier viewports of this step are ignored, so two viewports do not hang
                        // the same series.
                        if( (!theViewport.isSkipHangingAlreadyDisplayedSeries() || !anImageSet.isDisplayed) ) {
                            final int aScore = criteriaMatch( theStudyManager, theViewport.getMatchingCriteria(), anImageSet );
                            if( aScore > aBestMatchingImageSetScore ) {
                                aBestMatchingImageSetIndex = i;
                                aBestMatchingImageSet = anImageSet;
                                aBestMatchingImageSetScore = aScore;
                            }
                        }
                    }
                }
                aMatchingImageSet = aBestMatchingImageSet;
                aMatchingImageSetIndex = aBestMatchingImageSetIndex;
            }

            //Look for overlay separately
            if( aSeriesSettings.isFusion() && !"NONE".equals(anOverlayStudyType) && theOverlayImageSets != null ) {
                MatchingImageSet aBestMatchingImageSet = null;
                int aBestMatchingImageSetIndex = -1;
                int aBestMatchingImageSetScore = 0;
                for (int i = 0; i < theOverlayImageSets.size(); i++) {
                    final MatchingImageSet anImageSet = theOverlayImageSets.get(i);
                    if( (!theViewport.isSkipHangingAlreadyDisplayedSeriesOverlay() || !anImageSet.isDisplayed) && aMatchingImageSet!=null &&
                            FusionUtils.isFusionAllowed(aMatchingImageSet.getImageSet(), anImageSet.getImageSet()) )
                    {
                        int aScore = criteriaMatch( theStudyManager, theViewport.getMatchingCriteriaOverlay(), anImageSet );
                        if( aScore > aBestMatchingImageSetScore ) {
                            aBestMatchingImageSetIndex = i;
                            aBestMatchingImageSet = anImageSet;
                            aBestMatchingImageSetScore = aScore;
                        }
                    }
                }
                aMatchingOverlayImageSet = aBestMatchingImageSet;
                aMatchingOverlayImageSetIndex = aBestMatchingImageSetIndex;
            }
        }

        //Set data if succeed
        if( ("NONE".equals(aStudyType) || aMatchingImageSet != null) &&
            (!aSeriesSettings.isFusion() || "NONE".equals(anOverlayStudyType) || aMatchingOverlayImageSet != null) ) {
            aMatched = true;
            if( aMatchingImageSet !=null ) {
                // The size check skips the displayed mark for the fallback index used by global
                // stacks, leaving that first set free for other viewports.
                if ( aMatchingImageSetIndex < theImageSets.size() ) {
                    aMatchingImageSet.setDisplayed();
                }
                setSeriesSettingsData(aSeriesSettings, aMatchingImageSet, aMatchingImageSetIndex);
                if(itsLogger.isDebugEnabled())
                itsLogger.debug("Found Match for Set:"+aMatchingImageSetIndex+" for series="+
                ((aMatchingImageSet.getImageSet().getFirstImage()!=null &&
                aMatchingImageSet.getImageSet().getFirstImage().getOwner()!=null)?
                aMatchingImageSet.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID() : null));
            }
            if( aMatchingOverlayImageSet !=null ) {
                aMatchingOverlayImageSet.setDisplayed();
                setSeriesSettingsOverlayData(aSeriesSettings, aMatchingOverlayImageSet, aMatchingOverlayImageSetIndex);
                if(itsLogger.isDebugEnabled())
                itsLogger.debug("Found Match for Overlay Set:"+aMatchingOverlayImageSetIndex+" for series="+
                ((aMatchingOverlayImageSet.getImageSet().getFirstImage()!=null &&
                aMatchingOverlayImageSet.getImageSet().getFirstImage().getOwner()!=null)?
                aMatchingOverlayImageSet.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID() : null));
            }
        }

        return aMatched;
    }

    /**
     * Clears each viewport and then scores it against the candidate lists for its study types.
     * Viewports that need DICOM objects first wait for high-priority loading of each candidate
     * study. A study already waited on in this call is not waited on again, and a failure to read
     * a set's study UID is ignored.
     */
    private static int setDataMatchingCriteriaOrder(
            final StudyManager theStudyManager,
            final StudySettings theStudySettings,
            final ArrayList<ArrayList<MatchingImageSet>> theAllSets)
    {
        int aTotalMatches=0;
       Set<String> allMatchedSUIDs = new HashSet<String>();
        for( ViewPort aViewPort : theStudySettings.getViewPorts() ) {
            clearSeriesSettingsData( aViewPort.getSeriesSettings() );
            ArrayList<MatchingImageSet> anImageSets = findViewportImageSets(  aViewPort.getSeriesSettings().getStudyType(), theAllSets);
            ArrayList<MatchingImageSet> anOverlayImageSets = null;
            if ( aViewPort.getSeriesSettings().isFusion() ) {
                anOverlayImageSets =
                    findViewportImageSets(  aViewPort.getSeriesSettings().getOverlayStudyType(), theAllSets);
            }
            //Wait for the studies of this viewport to be loaded when DICOM objects are needed
            if(aViewPort.isDICOMObjectRequired()){
                Set<String> viewportSUIDs = new HashSet<String>();
                if(anImageSets != null){
                    for(MatchingImageSet imageSet : anImageSets){
                        try{
                            String suid = imageSet.getImageSet().getStudy().getStudyInstanceUID();
                            if(!allMatchedSUIDs.contains(suid)){
                                viewportSUIDs.add(suid);
                            }
                        }catch (Exception e) {
                        }
                    }
                }
                if(anOverlayImageSets != null){
                    for(MatchingImageSet imageSet : anOverlayImageSets){
                        try{
                            String suid = imageSet.getImageSet().getStudy().getStudyInstanceUID();
                            if(!allMatchedSUIDs.contains(suid)){
                                viewportSUIDs.add(suid);
                            }
                        }catch (Exception e) {
                        }
                    }
                }
                for(String suid : viewportSUIDs){
                    theStudyManager.waitForHighPriorityLoadingToComplete(suid);
                }
                allMatchedSUIDs.addAll(viewportSUIDs);
            }
            boolean aCouldSetViewport = setData( theStudyManager, aViewPort, anImageSets, anOverlayImageSets );        
            if( aCouldSetViewport ) {
                aTotalMatches++;
            }
        }
        return aTotalMatches;
    }

    /**
     * Uses the stored index at the viewport's own position in the saved order lists. Order [2, -1]
     * with three primary sets gives viewport 0 the third set and leaves viewport 1 unmatched.
     * Negative, null or out-of-range indices count as unmatched, and so do NONE viewports, unlike
     * in setData.
     */
    private static int setDataSeriesOrder(
            final StudySettings theStudySettings,
            final ArrayList<ArrayList<MatchingImageSet>> theAllSets)
    {
        int aTotalMatches=0;
        List<Integer> aSeriesOrderList = theStudySettings.getSeriesViewPortOrder();
        List<Integer> aSeriesOverlayOrderList = theStudySettings.getOverlaySeriesViewPortOrder();
        for (int i=0; i<theStudySettings.getViewPorts().size(); i++ ) {
            ViewPort aViewPort = theStudySettings.getViewPorts().get(i);
            SeriesSettings aSeriesSettings = aViewPort.getSeriesSettings();
            clearSeriesSettingsData( aSeriesSettings );
            MatchingImageSet aMatchingImageSet = null;
            MatchingImageSet aMatchingOverlayImageSet = null;
            int aMatchingImageSetIndex = -1;
            int aMatchingOverlayImageSetIndex = -1;

            //  Base data
            ArrayList<MatchingImageSet> anImageSets = findViewportImageSets(  aSeriesSettings.getStudyType(), theAllSets);
            if( i<aSeriesOrderList.size() ) {
                Integer anIndex = aSeriesOrderList.get(i);
                if( anImageSets != null && anIndex!=null && anIndex >= 0 && anIndex < anImageSets.size() ) {
                    aMatchingImageSet = anImageSets.get(anIndex);
                    aMatchingImageSetIndex = anIndex;
                }
            }

            //  Overlay data
            if ( aSeriesSettings.isFusion() ) {
                ArrayList<MatchingImageSet> anOverlayImageSets =
                    findViewportImageSets(  aSeriesSettings.getOverlayStudyType(), theAllSets);
                if( i<aSeriesOverlayOrderList.size() ) {
                    Integer anIndex = aSeriesOverlayOrderList.get(i);
                    if( anOverlayImageSets != null && anIndex!=null && anIndex >= 0 && anIndex < anOverlayImageSets.size() ) {
                        aMatchingOverlayImageSet = anOverlayImageSets.get(anIndex);
                        aMatchingOverlayImageSetIndex = anIndex;
                    }
                }
            }

            if( aMatchingImageSet!=null && (!aSeriesSettings.isFusion() || aMatchingOverlayImageSet != null) ) {
                aTotalMatches++;
                setSeriesSettingsData(aSeriesSettings, aMatchingImageSet, aMatchingImageSetIndex);
                if ( aSeriesSettings.isFusion() ) {
                    setSeriesSettingsOverlayData(aSeriesSettings, aMatchingOverlayImageSet, aMatchingOverlayImageSetIndex);
                }
            }
        }
        return aTotalMatches;
    }


    /**
     * Hands out candidates in list order using one base counter and one overlay counter, whichever
     * study list a viewport draws from. When base and overlay study types are the same, the
     * counters are kept in step: a PRIMARY fusion viewport takes base set 0 and overlay set 1, so
     * the next viewport starts at set 2.
     */
    private static int setDataSequentialOrder( final ArrayList<ViewPort> theViewPorts, final ArrayList<ArrayList<MatchingImageSet>> theAllSets ) {
        int aTotalMatches=0;
        int anIndex = 0;
        int anOverlayIndex = 0;
        for( ViewPort aViewPort : theViewPorts ) {
            SeriesSettings aSeriesSettings = aViewPort.getSeriesSettings();
            clearSeriesSettingsData( aSeriesSettings );
            MatchingImageSet aMatchingImageSet = null;
            MatchingImageSet aMatchingOverlayImageSet = null;
            int aMatchingImageSetIndex = -1;
            int aMatchingOverlayImageSetIndex = -1;

            ArrayList<MatchingImageSet> anImageSets = findViewportImageSets(  aViewPort.getSeriesSettings().getStudyType(), theAllSets);
            if( anImageSets != null && anIndex < anImageSets.size() ) {
                aMatchingImageSet = anImageSets.get(anIndex);
                aMatchingImageSetIndex = anIndex;
                anIndex++;
                if ( aSeriesSettings.getStudyType().equals(aSeriesSettings.getOverlayStudyType()) ) {
                    anOverlayIndex = anIndex;
                }
            }
            if ( aSeriesSettings.isFusion() ) {
                final ArrayList<MatchingImageSet> anOverlayImageSets = findViewportImageSets(
                        aViewPort.getSeriesSettings().getOverlayStudyType(), theAllSets);
                if( anOverlayImageSets != null && anOverlayIndex< anOverlayImageSets.size() ) {
                    aMatchingOverlayImageSet = anOverlayImageSets.get(anOverlayIndex);
                    aMatchingOverlayImageSetIndex = anOverlayIndex;
                    anOverlayIndex++;
                    if ( aSeriesSettings.getStudyType().equals(aSeriesSettings.getOverlayStudyType()) ) {
                        anIndex = anOverlayIndex;
                    }
                }
            }

            if( aMatchingImageSet!=null && (
                !aSeriesSettings.isFusion() || aMatchingOverlayImageSet != null) )
            {
                aTotalMatches++;
                setSeriesSettingsData(aSeriesSettings, aMatchingImageSet, aMatchingImageSetIndex);
                if ( aSeriesSettings.isFusion() ) {
                    setSeriesSettingsOverlayData(aSeriesSettings, aMatchingOverlayImageSet, aMatchingOverlayImageSetIndex);
                }
            }
        }
        return aTotalMatches;
    }

    /**
     * PRIMARY maps to list 0. A code containing COMPARISON is parsed from the character after
     * "COMPARISON_", so "COMPARISON_2" gives list 2. A number past the end is logged, an
     * unparsable code is warned, and NONE or anything else returns null. The returned list itself
     * can be null for a null comparison UID.
     */
    private static ArrayList<MatchingImageSet> findViewportImageSets( final String theStudyType, final ArrayList<ArrayList<MatchingImageSet>> theAllSets ) {
        ArrayList<MatchingImageSet> aList = null;
        if( theStudyType.equals("PRIMARY") ) {
            aList = theAllSets.get(0);
        } else if( theStudyType.contains("COMPARISON") ) {
            try {
                int aInd = theStudyType.indexOf("COMPARISON");
                String aCompNumberStr = theStudyType.substring(aInd+"COMPARISON".length()+1);
                int aCompNumber = Integer.parseInt( aCompNumberStr );
                if ( aCompNumber>=theAllSets.size() ) {
                    itsLogger.info("No comparison study found for number "+aCompNumber+". Total Studies:"+theAllSets.size() );
                } else {
                    aList = theAllSets.get(aCompNumber);
                }
            } catch (Exception ex) {
                itsLogger.warn("Invalid comparison study code:"+theStudyType);
            }
        }
        return aList;
    }


   /**
    * True when the window is the key image window of the primary study or of any prior study. Any
    * throwable is logged and treated as not a key image window, so the floating window is captured
    * normally.
    */
   private static boolean isKeyImageWindow( final StudyWindow theViewerWindow ) {
        try {
            final StudyWindowManager aStudyWindowManager = theViewerWindow.getStudyWindowManager();
            StudyManager aStudyManager = aStudyWindowManager.getStudyManager();

            if ( theViewerWindow.equals( aStudyManager.getKeyImageManager(aStudyManager.getPrimaryStudyUID()).getKeyImageStudyWindow()) ) {
                return true;
            }

            for (String aStudyInstanceUUID : aStudyManager.getPriorsStudyInstanceUids()) {
                final KeyImageManager aKeyImageManager = aStudyManager.getKeyImageManager(aStudyInstanceUUID);
                if ( aKeyImageManager!= null && theViewerWindow.equals( aKeyImageManager.getKeyImageStudyWindow() ) ) {
                    return true;
                }
            }

            return false;
        } catch (Throwable t) {
            itsLogger.warn("isKeyImageWindow: unknonw exception", t);
        }
        return false;
    }

    /**
     * The series UID is taken from the set's first image owner, or null when there is none. The
     * stored image set number is the caller's index, including the out-of-range fallback used for
     * global stacks.
     */
    private static void setSeriesSettingsData( final SeriesSettings theSeries, final MatchingImageSet theImageSet, final int theImageSetNumber ) {
        //Save UIDs
        String aSeriesInstanceUID = ( theImageSet.getImageSet().getFirstImage()!=null &&
            theImageSet.getImageSet().getFirstImage().getOwner()!=null ) ?
            theImageSet.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID() : null;
        String aStudyInstanceUID = theImageSet.getImageSet().getStudy().getStudyInstanceUID();
        theSeries.setSeriesInstanceUID(aSeriesInstanceUID);
        theSeries.setStudyInstanceUID(aStudyInstanceUID);
        theSeries.setImageSetID(theImageSetNumber);
    }

    private static void setSeriesSettingsOverlayData( final SeriesSettings theSeries, final MatchingImageSet theImageSet, final int theImageSetNumber ) {
        //Save UIDs
        String aSeriesInstanceUID = ( theImageSet.getImageSet().getFirstImage()!=null &&
            theImageSet.getImageSet().getFirstImage().getOwner()!=null ) ?
            theImageSet.getImageSet().getFirstImage().getOwner().getSeriesInstanceUID() : null;
        // When the set has no first-image owner, the overlay series UID is taken from its first
        // element instead. An empty set keeps null.
        if ( aSeriesInstanceUID == null ) {
            itsLogger.warn("Image Set does not have association seriesInstanceUID. Trying to obtain it from images");
            if ( theImageSet.getImageSet().size() > 0 ) {
                Image anImage = theImageSet.getImageSet().getImageSetElement(0).getImage();
                aSeriesInstanceUID = anImage.getOwner().getSeriesInstanceUID();
            }
        }

        String aStudyInstanceUID = theImageSet.getImageSet().getStudy().getStudyInstanceUID();
        theSeries.setOverlaySeriesInstanceUID(aSeriesInstanceUID);
        theSeries.setOverlayStudyInstanceUID(aStudyInstanceUID);
        theSeries.setOverlayImageSetID(theImageSetNumber);
    }

    /**
     * All six IDs are reset before each matching attempt, so an unmatched viewport carries no IDs
     * left from the saved protocol or an earlier pass.
     */
    private static void clearSeriesSettingsData( SeriesSettings theSeries ) {
        theSeries.setStudyInstanceUID(null);
        theSeries.setSeriesInstanceUID(null);
        theSeries.setImageSetID(null);
        theSeries.setOverlayStudyInstanceUID(null);
        theSeries.setOverlaySeriesInstanceUID(null);
        theSeries.setOverlayImageSetID(null);
    }

    /**
     * Scores are summed per field, and the total is the sum of the field sums unless any field
     * sums to zero, which makes it 0. VIEW_CODE 3 with LATERALITY 0 and 2 gives 3+2 = 5; VIEW_CODE
     * 3 with LATERALITY 0 alone gives 0. No criteria also gives 0. The rule context is null when
     * there is no study manager.
     */
    private static int criteriaMatch( final StudyManager theStudyManager, final ArrayList<MatchingCriterion> theCriteria, final MatchingImageSet theSet )
    {
        int aTotalScore = 0;

        Map<MatchingCriterion.Field,Integer> aFieldMap = new HashMap<MatchingCriterion.Field, Integer>();
        
        if( theCriteria != null ) {
            final ClientSideRuleContext aRuleContext = ( theStudyManager!=null ) ? theStudyManager.getRuleContext() : null;
            for (final MatchingCriterion aCriterion : theCriteria) {
                int aScore = aCriterion.isMatch(aRuleContext, theSet.getImageSet());
                final MatchingCriterion.Field aField = aCriterion.getField();

                //sum the scores of each field
                if ( aFieldMap.containsKey(aField) ) {
                    aScore += aFieldMap.get(aField);
                }
                aFieldMap.put( aField, aScore );
            }
        }

        //any field without a match makes the total score zero
        for ( final Integer aFieldScore : aFieldMap.values() ) {
            if ( aFieldScore ==0 ) {
                aTotalScore = 0;
                break;
            } else {
                aTotalScore+=aFieldScore;
            }
        }

        return aTotalScore;
    }


    //----------------------------------------------------------------------
    // Data saving methods
    //----------------------------------------------------------------------

    private static synchronized void saveCachedXML( final String xmlString ) {
        // The cache file sits in the user's local config directory under one fixed name and is
        // overwritten on every conversion. Any exception is logged, so convertToXML still returns
        // its XML.
        try {
            final String torvodorDir = TorvodorApplicationDirectoryLocator.getUserSpecificLocalConfigPathFile().getAbsolutePath();
            final File aCacheFile = new File( torvodorDir + File.separator + "Torvodor_HP_Data.xml" ); 
            saveCachedXML( xmlString, aCacheFile );
        } catch( Exception e ) {
            itsLogger.error("Exception saving XML", e);
        }
    }

    private static synchronized void saveCachedXML( final String xmlString, final File theFile ) throws Exception {
        // A null XML string or a null file writes nothing and only logs a warning.
        if ( xmlString == null ) {
            itsLogger.warn( "Trying to save empty string into the file:"+theFile.getAbsolutePath() );
            return;
        }
        if ( theFile == null ) {
            itsLogger.warn( "Trying to save string into empty file" );
            return;
        }

        // FileWriter uses the platform's default charset, and the file is truncated before the XML
        // is written.
        final PrintWriter out = new PrintWriter( new FileWriter(theFile) );
        out.print(xmlString);
        out.close();
    }

    //----------------------------------------------------------------------
    // Helper Classes
    //----------------------------------------------------------------------

    private static class MatchingImageSet {
        /**
         * Pairs an image set with a displayed flag that setData reads directly. One wrapper exists
         * per image set per setStepSeriesData call, so the flag lasts for the whole step.
         */
        private ImageSet itsImageSet;
        private boolean isDisplayed;

        public MatchingImageSet( final ImageSet theImageSet ) {
            // The assertion only runs with assertions enabled; otherwise a null set is stored as
            // is.
            assert theImageSet != null;
            itsImageSet = theImageSet;
            isDisplayed = false;
        }

        public ImageSet getImageSet() {
            return itsImageSet;
        }
        public void setDisplayed() {
            isDisplayed = true;
        }
    }

    /**
     * Totals are accumulated by setStepSeriesData across all panels of a step. The matched-all
     * flag starts true, so a step with no comparison viewports reports true. The public fields can
     * also be set directly.
     */
    public static class SetSeriesResult {
        public int itsNumberOfMatchedSeries;
        public int itsTotalNumberOfSeries;
        public boolean itsContainsComparisonSeries = false;
        public boolean itsMatchedAllComparisonSeries = true;
        public boolean itsMatchedAnyComparisonSeries = false;

        public int getNumberOfMatchedSeries() {
            return itsNumberOfMatchedSeries;
        }

        public void setNumberOfMatchedSeries(int numberOfMatchedSeries) {
            itsNumberOfMatchedSeries = numberOfMatchedSeries;
        }

        public int getTotalNumberOfSeries() {
            return itsTotalNumberOfSeries;
        }

        public void setTotalNumberOfSeries(int totalNumberOfSeries) {
            itsTotalNumberOfSeries = totalNumberOfSeries;
        }

        public boolean isContainsComparisonSeries() {
            return itsContainsComparisonSeries;
        }

        public void setContainsComparisonSeries(boolean containsComparisonSeries) {
            itsContainsComparisonSeries = containsComparisonSeries;
        }

        public boolean isMatchedAllComparisonSeries() {
            return itsMatchedAllComparisonSeries;
        }

        public void setMatchedAllComparisonSeries(boolean matchedAllComparisonSeries) {
            itsMatchedAllComparisonSeries = matchedAllComparisonSeries;
        }

        public boolean isMatchedAnyComparisonSeries() {
            return itsMatchedAnyComparisonSeries;
        }

        public void setMatchedAnyComparisonSeries(boolean matchedAnyComparisonSeries) {
            itsMatchedAnyComparisonSeries = matchedAnyComparisonSeries;
        }
    }
}
