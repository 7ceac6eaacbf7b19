/*
 * Builds and coordinates the 3D and multiplanar (MPR) viewports of one series, either as a single
 * viewport or as a 2x2 grid of coronal, sagittal, axial and volume views. The windows live in an
 * orientation-keyed map that almost every method reads. Constructors create the windows,
 * optionally restored from saved blobs, and then either take a given render context or schedule a
 * background builder whose callback initializes every window's render control. Render-context
 * callbacks detach cross-reference and grouping state before a context swap and rebuild it
 * afterwards, and 3D-server callbacks restart the background build. Plane equations taken from
 * cached render parameters drive cross-reference lines, slab outlines, viewport matching and the
 * common intersection point.
 */
package com.torvodor.viewer.container.threed;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.EnumPreferenceTypes.DefaultVRRenderingAlgorithm;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.presentation.xml.XMLPrintStream;
import com.torvodor.presentation.xml.XMLUtility;
import com.torvodor.viewer.command.threed.CrossReferenceLineControl;
import com.torvodor.viewer.command.threed.LinkToThreeD;
import com.torvodor.viewer.command.threed.RenderControlLinkGroup;
import com.torvodor.viewer.command.threed.SlabControl;
import com.torvodor.viewer.container.AbstractSeriesWindow.AbstractSeriesWindowBlob;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.threed.Series3DWindow.Series3DWindowBlob;
import com.torvodor.viewer.container.threed.SeriesMPRWindow.SeriesMPRWindowBlob;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.Render3dUtils;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControl.Orientation3D;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.render3d.ThreeDServer.ThreeDServerState;
import com.torvodor.viewer.render3d.annotations.CrossReferenceLine;
import com.torvodor.viewer.ui.Background3DLoadListener;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.torvodor.viewer.util.StudyUtils;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.MATRIX44D;
import com.fovia.hdrcsrv.PLANEEQF;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class Series3DWindowManager extends SeriesWindowManager implements RenderContext.RenderContextListener, ThreeDServer.ThreeDServerStateChangeListener{
    /**
     * Slot indices of the four viewports in the 2x2 array: coronal 0, sagittal 1, axial 2, 3D 3.
     * The grouped constructors insert coronal, sagittal, axial and then 3D into the map in that
     * same order, so the array from getAbstract3DWindows lines up with these indices when
     * finishedRenderContextUpdated hands it to initGroupLink.
     */
    private static final int THREEDWINDOWINDEX =3;

    private static final int AXIALWINDOWINDEX = 2;

    private static final int SAGITTAL_WINDOW_INDEX =1;

    private static final int CORONALWINDOWINOWINDEX =0;


    /** Serial version UID */
    private static final long serialVersionUID = 1L;
    /**
     * Horizontal and vertical allowances subtracted, together with the toolbar and title height,
     * from the cell size of a single non-MPR viewport in the render-context constructor.
     */
    private static final int BORDER_WIDTH = 14;
    private static final int BORDER_HEIGHT = 10;
    /**
     * Viewports keyed by orientation. Being a LinkedHashMap, iteration follows insertion order,
     * which getAbstract3DWindows turns into array positions. dispose sets it to null, after which
     * the getters that read it directly cannot be used.
     */
    private HashMap<RenderControl.Orientation3D,AbstractSeries3DWindow> itsSeriesWindows ;
    /**
     * Set to true by createLinkedMPRViews; nothing in this class sets it back.
     */
    private boolean isMPRObliqueCreated = false;
    /**
     * Group created by createLinkedMPRViews that links the 3D and all three MPR render controls;
     * null while that linking is off.
     */
    private hdrcRenderControlLinkGroup itsLinkedGroup= null;
    /**
     * Group created by createGroupWith3D that ties the 3D viewport to the MPR viewports on
     * per-viewport side indices; is3DLinkedToMPR reports whether it is non-null.
     */
    private hdrcRenderControlLinkGroupSides itsGroupedWith3D= null;
    /**
     * Group of the three MPR render controls built by initGroupLink. When it is null, group,
     * unGroup and setCenterAndFillMode change no group membership, and isGrouped reports false.
     */
    private RenderControlLinkGroup itsRenderControlLinkGroup = null;
    private static Logger itsLogger = Logger.getLogger(Series3DWindowManager.class);
    private SlabControl itsSlabControl = null;
    /**
     * Context this manager listens to; setRenderContext keeps a single registration at a time.
     */
    private RenderContext itsRenderContext = null;
    private CrossReferenceLineControl itsCrossReferenceControl = null;
    /**
     * Assigned when a scheduled build starts on the event thread, and cleared when
     * initRenderControl finishes or a server state change disposes it; is3DLoadingInProgress
     * treats a non-null value as loading.
     */
    protected BackgroundRenderContextBuilder itsBackgroundRenderContextBuilder;

    /**
     * True for the 2x2 grid and false for single viewports created with an explicit base
     * orientation; the blob-only constructor sets it true even for its 1x1 layout.
     */
    private boolean isGroupedViewPort = false;



    /**
     * Restores a layout from a saved blob and builds its own render context in the background.
     * With a null blob no window is created and no build starts. Exactly one blob that is not
     * marked HP gives a 1x1 layout; any other case gets four slots, which are filled by blob
     * position rather than by orientation.
     */
    public Series3DWindowManager(StudyWindow theParentPanel,
            ReadOnlyImageSet theImageSet, SeriesWindowManagerBlob theBlob) {
        this(theParentPanel);
        itsSeriesWindows = new LinkedHashMap<RenderControl.Orientation3D, AbstractSeries3DWindow>();
        isGroupedViewPort =true;
        // Cell size comes from the local preference separateSingle3DWindow and defaults to
        // 1024x1024.
        Rectangle aSeparateMPRViewportRect = PreferenceManager.getInstance().getLocalPreferencesAsRectangle(
                "separateSingle3DWindow", null);
        if(aSeparateMPRViewportRect == null)
            aSeparateMPRViewportRect = new Rectangle(0,0,1024,1024);
        Rectangle mprViewportRect = aSeparateMPRViewportRect;

        // Each window gets half the width and half of the height left after removing 87 pixels;
        // for the 1024x1024 default that is 512 wide and (1024-87)/2 = 468 high with integer
        // division.
        Rectangle aWindowRect = new Rectangle(mprViewportRect.width / 2, (mprViewportRect.height - 87) / 2 );
        //Create Viewers.
        if (theBlob != null) {
            ArrayList<AbstractSeriesWindowBlob> aSeriesBlobList = theBlob.getAbstaractSeriesWindowBlob();
            LayoutModel aLayoutModel = null;
            AbstractSeries3DWindow [] aSeriesWindows = null;
            if(aSeriesBlobList != null && aSeriesBlobList.size() == 1 && !theBlob.isHP()){

                aLayoutModel = new LayoutModel(1, 1);
                aSeriesWindows = new AbstractSeries3DWindow [1];

            }else{

                aLayoutModel = new LayoutModel(2, 2);
                aSeriesWindows = new AbstractSeries3DWindow [4];

            }
            if(aSeriesWindows != null && aSeriesBlobList != null){
                Iterator<AbstractSeriesWindowBlob> anIterator = aSeriesBlobList.iterator();
                int aWindowIndex = 0;
                // Blobs fill slots in list order. A blob of neither known type still advances the
                // index, so its slot stays null until the default-filling step below.
                while (anIterator.hasNext()){
                    AbstractSeriesWindowBlob aBlob = anIterator
                    .next();
                    if (aBlob instanceof SeriesMPRWindowBlob) {
                        SeriesMPRWindowBlob aSeriesMPRWindowBlob = (SeriesMPRWindowBlob) aBlob;
                        int theCropStartIndex = aSeriesMPRWindowBlob.getCropStartIndex();
                        int theCropEndIndex = aSeriesMPRWindowBlob.getCropEndIndex();
                        // A window is built from a blob only when the image set is non-null,
                        // non-empty and has a study; otherwise its slot stays empty.
                        if (theImageSet != null && theImageSet.size() != 0 && theImageSet.getStudy() != null) {
                            RenderControl.Orientation3D aBaseOrientation = aSeriesMPRWindowBlob.getBaseOrientation();

                            if(aWindowIndex != -1){
                                aSeriesWindows[aWindowIndex] = new SeriesMPRWindow(this, theImageSet, aBaseOrientation, aWindowRect,isGroupedViewPort,true,aSeriesMPRWindowBlob,false);
                            }
                            //SetCropData
                            if (theCropStartIndex != -1 && theCropEndIndex != -1) {
                                aSeriesWindows[aWindowIndex].setCropStartIndex(theCropStartIndex);
                                aSeriesWindows[aWindowIndex].setCropEndIndex(theCropEndIndex);
                            }
                        }

                    }else if(aBlob instanceof Series3DWindowBlob ){
                        Series3DWindowBlob aSeries3DWindowBlob = (Series3DWindowBlob)aBlob;
                        int theCropStartIndex = aSeries3DWindowBlob.getCropStartIndex();
                        int theCropEndIndex = aSeries3DWindowBlob.getCropEndIndex();
                        if (theImageSet != null && theImageSet.size() != 0 && theImageSet.getStudy() != null) {
                            // 3D windows are always created here with orientation UNKNOWN,
                            // whatever the blob holds.
                            aSeriesWindows[aWindowIndex] = new Series3DWindow(this,theImageSet, Orientation3D.UNKNOWN, aWindowRect,isGroupedViewPort,true, aSeries3DWindowBlob,false);
                            //SetCropData
                            if (theCropStartIndex != -1 && theCropEndIndex != -1) {
                                aSeriesWindows[aWindowIndex].setCropStartIndex(theCropStartIndex);
                                aSeriesWindows[aWindowIndex].setCropEndIndex(theCropEndIndex);
                            }
                        }
                    }
                    aWindowIndex++;
                }
            }
            // The slab control is created for both layouts, before the map is filled.
            itsSlabControl = new SlabControl(this);
            // With four slots, any slot the blobs left empty gets a default window of the
            // orientation its index stands for, so the grid always ends with coronal, sagittal,
            // axial and 3D windows.
            if(aSeriesWindows.length == 4){
                if(aSeriesWindows[CORONALWINDOWINOWINDEX] == null )
                    aSeriesWindows[CORONALWINDOWINOWINDEX] = new SeriesMPRWindow(this, theImageSet, RenderControl.CORONAL_ORIENTATION,aWindowRect,isGroupedViewPort,true,null,false);
                if(aSeriesWindows[AXIALWINDOWINDEX] == null)
                    aSeriesWindows[AXIALWINDOWINDEX] = new SeriesMPRWindow(this, theImageSet, RenderControl.AXIAL_ORIENTATION,aWindowRect,isGroupedViewPort,true,null,false);
                if(aSeriesWindows[SAGITTAL_WINDOW_INDEX] == null)
                    aSeriesWindows[SAGITTAL_WINDOW_INDEX] = new SeriesMPRWindow(this, theImageSet, RenderControl.SAGITTAL_ORIENTATION,aWindowRect,isGroupedViewPort,true,null,false);
                if(aSeriesWindows[THREEDWINDOWINDEX] == null )
                    aSeriesWindows[THREEDWINDOWINDEX] = new Series3DWindow(this, theImageSet, Orientation3D.UNKNOWN,aWindowRect,isGroupedViewPort,true,null,false);

                setLayoutModel(aSeriesWindows,aLayoutModel,true);

                // Keys come from each window's own base orientation, and the insertion order
                // coronal, sagittal, axial, 3D has to stay aligned with the slot constants.
                itsSeriesWindows.put(aSeriesWindows[CORONALWINDOWINOWINDEX].getBaseOrientation(),aSeriesWindows[CORONALWINDOWINOWINDEX]);
                itsSeriesWindows.put(aSeriesWindows[SAGITTAL_WINDOW_INDEX].getBaseOrientation(),aSeriesWindows[SAGITTAL_WINDOW_INDEX]);
                itsSeriesWindows.put(aSeriesWindows[AXIALWINDOWINDEX].getBaseOrientation(),aSeriesWindows[AXIALWINDOWINDEX]);
                itsSeriesWindows.put(aSeriesWindows[THREEDWINDOWINDEX].getBaseOrientation(),aSeriesWindows[THREEDWINDOWINDEX]);

                // Link groups and cross-reference lines are set up only for the grid, because both
                // read the coronal, sagittal and axial slots.
                initGroupLink(aSeriesWindows);
                initCrossRefrenceController(aSeriesWindows);
            }else{

                // Single viewport layout: the only slot is index 0.
                if(aSeriesWindows[0] == null )
                    aSeriesWindows[0] = new Series3DWindow(null, this, theImageSet, Orientation3D.UNKNOWN,aWindowRect,isGroupedViewPort,true,null);
                // The single layout only registers its one window; no link group or
                // cross-reference controller is created for it.
                setLayoutModel(aSeriesWindows,aLayoutModel,true);
                itsSeriesWindows.put(aSeriesWindows[0].getBaseOrientation(),aSeriesWindows[0]);
            }
           // No render context is passed to this constructor, so it is built in the background,
           // and the windows get their render controls later through initRenderControl.
           startRenderContextBuilding(getImageViewerContainer().getThreeDServer());
        }

    }


    /**
     * @return the groupedViewport
     */
    public boolean isGroupedViewport() {
        return isGroupedViewPort;
    }

    /**
     * Schedules creation of a BackgroundRenderContextBuilder on the Swing event thread; the
     * builder's callback passes the finished context and its load listener to initRenderControl.
     * Nothing is scheduled while the server is not running, and threeDServerStateChanged calls
     * this again once the server reaches RUNNING.
     */
    private void startRenderContextBuilding(final ThreeDServer theThreeDServer) {
        //Render control needs to be built.
        Runnable aRunnable = new Runnable(){
            @Override
            public void run(){
                // The field is assigned inside the runnable, so is3DLoadingInProgress sees a build
                // only after the event thread has run it.
                itsBackgroundRenderContextBuilder = new BackgroundRenderContextBuilder(Series3DWindowManager.this,getImageSet(), theThreeDServer, new BackgroundRenderContextBuilder.BackgroundRenderContextLoadListener(){
                    @Override
                    public void renderContextBuilt(RenderContext theRenderContext, Background3DLoadListener theListener){
                        Series3DWindowManager.this.initRenderControl(theRenderContext,theListener);
                    }
                });
            }
        };
        if(theThreeDServer.isServerRunning()){
            SwingUtilities.invokeLater(aRunnable);
        }
    }


    /**
     * Maps an MPR orientation to its slot in the 2x2 array; the 3D orientation and any other value
     * give -1.
     */
    private int getWindowIndex(Orientation3D theBaseOrientation) {
        if(theBaseOrientation == RenderControl.CORONAL_ORIENTATION) return CORONALWINDOWINOWINDEX;
        if(theBaseOrientation == RenderControl.SAGITTAL_ORIENTATION) return SAGITTAL_WINDOW_INDEX;
        if(theBaseOrientation == RenderControl.AXIAL_ORIENTATION) return AXIALWINDOWINDEX;
        return -1;
    }

    /**
     * Builds windows around an existing render context. A non-null base orientation gives one
     * viewport, MPR or 3D depending on theIsMpr. A null orientation gives the 2x2 grid, restored
     * from the blob when it holds exactly four entries and otherwise made of default windows.
     */
    public Series3DWindowManager(StudyWindow parentPanel,RenderContext aRenderContext,ReadOnlyImageSet theImageSet, Orientation3D theBaseOrientation, boolean theIsMpr, SeriesWindowManagerBlob theBlob){
        this(parentPanel);
        itsSeriesWindows = new LinkedHashMap<RenderControl.Orientation3D, AbstractSeries3DWindow>();
        // Same sizing as the blob-only constructor, but read from the separateMprWindow
        // preference.
        Rectangle aSeparateMPRViewportRect = PreferenceManager.getInstance().getLocalPreferencesAsRectangle(
                "separateMprWindow", null);
        if(aSeparateMPRViewportRect == null)
            aSeparateMPRViewportRect = new Rectangle(0,0,1024,1024);
        Rectangle mprViewportRect = aSeparateMPRViewportRect;

        Rectangle aWindowRect = new Rectangle(mprViewportRect.width / 2, (mprViewportRect.height - 87) / 2 );
        //Create Viewers.
        if (theBaseOrientation != null) {
            isGroupedViewPort = false;
            LayoutModel aLayoutModel = new LayoutModel(1, 1);
            AbstractSeries3DWindow [] aSeriesWindows = new AbstractSeries3DWindow [1];
            if(theIsMpr){
                aSeriesWindows[0] = new SeriesMPRWindow(aRenderContext,this, theImageSet, theBaseOrientation, aWindowRect, isGroupedViewPort);
            } else {
                // A lone 3D window is shrunk by the toolbar and title height plus the borders; for
                // example, 512x468 with a 48-pixel bar becomes 512-14 = 498 by 468-48-10 = 410.
                aWindowRect.height= aWindowRect.height- getDefautToolAndTitleBarHeight() - BORDER_HEIGHT;
                aWindowRect.width= aWindowRect.width- BORDER_WIDTH;
                aSeriesWindows[0] = new Series3DWindow(aRenderContext, this, theImageSet,theBaseOrientation, aWindowRect, isGroupedViewPort);
            }
            if (theIsMpr){
                itsSeriesWindows.put(aSeriesWindows[0].getBaseOrientation(),aSeriesWindows[0]);
            } else {
                   // The single 3D window is keyed UNKNOWN, which is the key get3DViewport looks
                   // up.
                   itsSeriesWindows.put(RenderControl.Orientation3D.UNKNOWN,aSeriesWindows[0]);
            }
            setLayoutModel(aSeriesWindows,aLayoutModel,true);
        } else {
            LayoutModel aLayoutModel = new LayoutModel(2, 2);
            AbstractSeries3DWindow [] aSeriesWindows = new AbstractSeries3DWindow [4];
            if (theBlob != null) {
                try {
                    ArrayList<AbstractSeriesWindowBlob> aSeriesBlobList = theBlob.getAbstaractSeriesWindowBlob();
                    isGroupedViewPort = true;
                    // Blobs are placed only when there are exactly four. Each MPR blob goes to the
                    // slot of its base orientation, so list order does not matter here, unlike in
                    // the blob-only constructor.
                    if (aSeriesBlobList != null && aSeriesBlobList.size() == 4) {
                        Iterator<AbstractSeriesWindowBlob> anIterator = aSeriesBlobList.iterator();
                        while (anIterator.hasNext()) {
                            AbstractSeriesWindowBlob aBlob = anIterator.next();
                            if (aBlob instanceof SeriesMPRWindowBlob) {
                                SeriesMPRWindowBlob aSeriesMPRWindowBlob = (SeriesMPRWindowBlob) aBlob;
                                Orientation3D aBaseOrientation = aSeriesMPRWindowBlob.getBaseOrientation();
                                if (aBaseOrientation == RenderControl.CORONAL_ORIENTATION) {
                                    aSeriesWindows[CORONALWINDOWINOWINDEX] = new SeriesMPRWindow(aRenderContext,this,theImageSet,aBaseOrientation,aWindowRect,isGroupedViewPort, true,aSeriesMPRWindowBlob);
                                } else if (aBaseOrientation == RenderControl.SAGITTAL_ORIENTATION) {
                                    aSeriesWindows[SAGITTAL_WINDOW_INDEX] = new SeriesMPRWindow(aRenderContext,this,theImageSet,aBaseOrientation,aWindowRect,isGroupedViewPort, true,aSeriesMPRWindowBlob);
                                    // Right after creation, the sagittal and axial controls get
                                    // updateImageSize(true); the coronal one does not.
                                    aSeriesWindows[SAGITTAL_WINDOW_INDEX].getRenderControl().asHdrcRenderControl().updateImageSize(true);
                                } else if (aBaseOrientation == RenderControl.AXIAL_ORIENTATION) {
                                    aSeriesWindows[AXIALWINDOWINDEX] = new SeriesMPRWindow(aRenderContext,this,theImageSet, aBaseOrientation,  aWindowRect, isGroupedViewPort,true,aSeriesMPRWindowBlob);
                                    aSeriesWindows[AXIALWINDOWINDEX].getRenderControl().asHdrcRenderControl().updateImageSize(true);
                                } else {
                                    itsLogger
                                    .warn("Invalid viewer type found. " + aBaseOrientation);
                                }
                            } else if (aBlob instanceof Series3DWindowBlob) {

                                Series3DWindowBlob aSeries3DWindowBlob = (Series3DWindowBlob) aBlob;
                                aSeriesWindows[THREEDWINDOWINDEX] = new Series3DWindow(aRenderContext,this,
                                        theImageSet,
                                        Orientation3D.UNKNOWN,
                                        aWindowRect,
                                        isGroupedViewPort,
                                        true,
                                        aSeries3DWindowBlob);
                            }
                        }
                    }
                } catch (Exception anException) {

                    // Any failure while restoring is logged, and slots left empty fall through to
                    // the defaults below, so the grid is still complete.
                    itsLogger.warn("Failed to restore 3D group MPR view from blob.",anException);
                }

            }
            isGroupedViewPort = true;
            // For image sets that StudyUtils.isBTOImageSet accepts, each default window gets the
            // alternative base orientation ANTERIOR, INFERIOR, LEFT or ALIGNED; windows restored
            // from blobs keep their own orientation.
            boolean isBTOImageSet = StudyUtils.isBTOImageSet(theImageSet);
            if(aSeriesWindows[CORONALWINDOWINOWINDEX] == null ){
                aSeriesWindows[CORONALWINDOWINOWINDEX] = new SeriesMPRWindow(aRenderContext,this, theImageSet, RenderControl.CORONAL_ORIENTATION, aWindowRect, isGroupedViewPort,true,null);
                if(isBTOImageSet)	aSeriesWindows[CORONALWINDOWINOWINDEX].setBaseOrientation(Orientation3D.ANTERIOR);
            }
            if(aSeriesWindows[AXIALWINDOWINDEX] == null ){
                aSeriesWindows[AXIALWINDOWINDEX] = new SeriesMPRWindow(aRenderContext,this, theImageSet, RenderControl.AXIAL_ORIENTATION, aWindowRect, isGroupedViewPort,true,null);
                if(isBTOImageSet)	aSeriesWindows[AXIALWINDOWINDEX].setBaseOrientation(Orientation3D.INFERIOR);
            }
            if(aSeriesWindows[SAGITTAL_WINDOW_INDEX] == null){
                aSeriesWindows[SAGITTAL_WINDOW_INDEX] = new SeriesMPRWindow(aRenderContext,this,theImageSet, RenderControl.SAGITTAL_ORIENTATION, aWindowRect, isGroupedViewPort,true,null);
                if(isBTOImageSet)  aSeriesWindows[SAGITTAL_WINDOW_INDEX].setBaseOrientation(Orientation3D.LEFT);
            }
            if(aSeriesWindows[THREEDWINDOWINDEX] == null ){
                aSeriesWindows[THREEDWINDOWINDEX] = new Series3DWindow(aRenderContext, this, theImageSet, Orientation3D.UNKNOWN, aWindowRect, isGroupedViewPort,true,null);
                if(isBTOImageSet)   aSeriesWindows[THREEDWINDOWINDEX].setBaseOrientation(Orientation3D.ALIGNED);
            }
            //Set the view layout to 2x2
            setLayoutModel(aSeriesWindows,aLayoutModel,true);
            // Keys are the fixed constants rather than each window's base orientation, so the
            // orientation getters still find the windows after setBaseOrientation has changed
            // them.
            itsSeriesWindows.put(RenderControl.CORONAL_ORIENTATION,aSeriesWindows[CORONALWINDOWINOWINDEX]);
            itsSeriesWindows.put( RenderControl.SAGITTAL_ORIENTATION,aSeriesWindows[SAGITTAL_WINDOW_INDEX]);
            itsSeriesWindows.put( RenderControl.AXIAL_ORIENTATION,aSeriesWindows[AXIALWINDOWINDEX]);
            itsSeriesWindows.put( RenderControl.UNSPECIFIED_ORIENTATION,aSeriesWindows[THREEDWINDOWINDEX]);
            // Here the context already exists, so grouping, cross-reference lines, the default 3D
            // link and listener registration all happen immediately instead of after a background
            // build.
            initGroupLink(aSeriesWindows);
            initCrossRefrenceController(aSeriesWindows);
            itsSlabControl = new SlabControl(this);
            createLinkTo3D();
            setRenderContext(aRenderContext);
        }

    }
    /**
     * Unless the preferred volume algorithm is CVR, this links the MPR viewport whose plane
     * matches the 3D view to the 3D viewport. The argument is the negation of the current link
     * state, so an unlinked viewport gets true and an already linked one gets false. Failures are
     * logged, not thrown.
     */
    public void createLinkTo3D(){
        EnumPreferenceTypes.DefaultVRRenderingAlgorithm aDefaultVRAlgorithm = getDefaultVRRenderingAlgorithm();
        if(aDefaultVRAlgorithm != EnumPreferenceTypes.DefaultVRRenderingAlgorithm.CVR){
            AbstractSeries3DWindow  aDefaultLinkedMPRViewport = getMatchingMPRViewport();
            if(aDefaultLinkedMPRViewport != null){
                try {
                    aDefaultLinkedMPRViewport.linkToThreeD(!this.isLinkedTo3D(aDefaultLinkedMPRViewport));
                } catch (Exception anException) {
                    itsLogger.warn("Error while Linking the default view port.",anException);
                }
            }
        }
    }

    /**
     * Reads defaultVRRenderingAlgorithm and falls back to MIP when the preference is missing, or
     * when it is not an exact constant name, because valueOf throws for names outside the enum.
     */
    private DefaultVRRenderingAlgorithm getDefaultVRRenderingAlgorithm() {
        PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
        String prefValue = aPreferenceManager.getPreference("defaultVRRenderingAlgorithm");
        DefaultVRRenderingAlgorithm aDefaultVRAlgorithm = DefaultVRRenderingAlgorithm.MIP;
        if (prefValue != null) {
            try {
                aDefaultVRAlgorithm = DefaultVRRenderingAlgorithm
                .valueOf(prefValue);
            } catch (Exception e) {
                itsLogger.warn("Invalid format for preference: defaultVRRenderingAlgorithm. Value: "+prefValue);
            }
        }
        return aDefaultVRAlgorithm;
    }
    /**
     * Tears down in this sequence: empties and drops the window map, disposes the cross-reference
     * controller, removes child components, disposes or stops every link group, removes the server
     * listener registered by the private constructor, detaches from the render context, runs the
     * superclass dispose, and finally disposes any background build still pending. Afterwards the
     * map is null, so the getters that read it must not be called.
     */
    @Override
    public void dispose(){
        if(itsSeriesWindows != null){
            itsSeriesWindows.clear();
            itsSeriesWindows=null;
        }
        if(itsCrossReferenceControl!= null){
            itsCrossReferenceControl.dispose();
            itsCrossReferenceControl = null;
        }
        this.removeAll();
        if(itsRenderControlLinkGroup != null){
            itsRenderControlLinkGroup.dispose();
            itsRenderControlLinkGroup = null;
        }
        if(itsGroupedWith3D != null){
            itsGroupedWith3D.stopLinking();
            itsGroupedWith3D = null;
        }
        itsGroupedWith3D = null;
        if (itsLinkedGroup != null){
            itsLinkedGroup.stopLinking();
            itsLinkedGroup=null;
        }
        if(getImageViewerContainer() != null && getImageViewerContainer().getThreeDServer() != null) {
            getImageViewerContainer().getThreeDServer().removeThreeDServerStateChangeListener(this);
        }
        setRenderContext(null);
        super.dispose();
        if(itsBackgroundRenderContextBuilder != null) {
            itsBackgroundRenderContextBuilder.dispose();
            itsBackgroundRenderContextBuilder=null;
        }
    }



    /**
     * Shortcut to the render-context constructor with no base orientation and no blob, so it
     * always builds a default 2x2 grid.
     */
    public Series3DWindowManager(StudyWindow theParentPanel, RenderContext theRenderContext,
            ReadOnlyImageSet theImageSet) {
        this(theParentPanel,theRenderContext,theImageSet,null,false,null);
    }



    /**
     * Shared first step of every constructor: registers for 3D server state changes when a
     * container and a server exist. dispose removes this registration.
     */
    private Series3DWindowManager(StudyWindow theParentPanel) {
        super(theParentPanel);
        if (getImageViewerContainer() != null && getImageViewerContainer().getThreeDServer() != null){
            getImageViewerContainer().getThreeDServer().addThreeDServerStateChangeListener(this);
        }
    }

    /**
     * Creates a fresh cross-reference controller and gives it to every MPR window before drawing
     * any lines. The second pass then draws each MPR window's lines from its two partner windows.
     * Entries that are not MPR windows, including empty slots, fail the instanceof test and are
     * skipped.
     */
    private void initCrossRefrenceController(
            AbstractSeries3DWindow [] theSeriesWindows) {

        itsCrossReferenceControl = new CrossReferenceLineControl();
        for(int windowIndex = 0; windowIndex<theSeriesWindows.length; windowIndex++){
            if(theSeriesWindows[windowIndex] instanceof SeriesMPRWindow){
                theSeriesWindows[windowIndex].setXReferenceLineController(itsCrossReferenceControl);
            }
        }
        for(int windowIndex = 0; windowIndex<theSeriesWindows.length; windowIndex++){
            if(theSeriesWindows[windowIndex] instanceof SeriesMPRWindow){
                updateCrossReferenceLine(theSeriesWindows[windowIndex]);
            }
        }

    }
    /**
     * Redraws cross-reference lines on every window and then all slab lines; an empty map does
     * nothing. updateCrossReferenceLine leaves windows that are not MPR windows unchanged.
     */
    public synchronized void updateAllCrossReferenceLine() throws IOException{
        Set<Map.Entry<Orientation3D, AbstractSeries3DWindow>> anElements = itsSeriesWindows.entrySet();
        if(!anElements.isEmpty()){
            Iterator<Entry<Orientation3D, AbstractSeries3DWindow>> anIterator = anElements.iterator();
            while(anIterator.hasNext()) {
                updateCrossReferenceLine(anIterator.next().getValue());
            }
            updateAllMPRSlabeLine();
        }
    }

    /**
     * Runs a new LinkToThreeD command for each window whose getHPLinkTo3D flag is set; other
     * windows are left as they are.
     */
    public synchronized void updateAll3DLinking() throws IOException{
        Collection<AbstractSeries3DWindow> anElements = itsSeriesWindows.values();
        if(!anElements.isEmpty()){
            Iterator<AbstractSeries3DWindow> anIterator = anElements.iterator();
            while(anIterator.hasNext()) {
                AbstractSeries3DWindow aWindow =  anIterator.next();
                if(aWindow.getHPLinkTo3D()){
                    LinkToThreeD aLink = new LinkToThreeD();
                    aLink.execute(aWindow);
                 }
            }
        }
    }

    /**
     * Rebuilds an MPR window's cross-reference lines against two partners chosen in a fixed cycle:
     * coronal uses sagittal and axial, sagittal uses axial and coronal, axial uses coronal and
     * sagittal. Old lines are removed only when both partners exist. Each new line is kept only if
     * CrossReferenceLine reports it valid, so a window can end up with zero, one or two lines.
     */
    private void updateCrossReferenceLine(AbstractSeries3DWindow theWindow) {
        Orientation3D aBaseOrientation = theWindow.getBaseOrientation();
        AbstractSeries3DWindow [] aMainWindows = null;
        if(theWindow.isMprWindow()){
            if(aBaseOrientation == RenderControl.CORONAL_ORIENTATION){
                aMainWindows = new AbstractSeries3DWindow[2];
                aMainWindows[0]=  itsSeriesWindows.get(RenderControl.SAGITTAL_ORIENTATION);
                aMainWindows[1]=  itsSeriesWindows.get(RenderControl.AXIAL_ORIENTATION);
            }else if(aBaseOrientation == RenderControl.SAGITTAL_ORIENTATION){
                aMainWindows = new AbstractSeries3DWindow[2];
                aMainWindows[0]=   itsSeriesWindows.get(RenderControl.AXIAL_ORIENTATION);
                aMainWindows[1]=   itsSeriesWindows.get(RenderControl.CORONAL_ORIENTATION);
            }else if(aBaseOrientation == RenderControl.AXIAL_ORIENTATION){
                aMainWindows = new AbstractSeries3DWindow[2];
                aMainWindows[0]=   itsSeriesWindows.get(RenderControl.CORONAL_ORIENTATION);
                aMainWindows[1]=   itsSeriesWindows.get(RenderControl.SAGITTAL_ORIENTATION);
            }
            if(aMainWindows != null && aMainWindows.length == 2 &&  aMainWindows[0] != null && aMainWindows[1] != null){
                theWindow.removeAllCrossReferenceLines();
                CrossReferenceLine aCrossReferenceLine = new CrossReferenceLine((SeriesMPRWindow) theWindow,(SeriesMPRWindow) aMainWindows[0]);
                if(aCrossReferenceLine.isValid()){
                    theWindow.addCrossReferenceLine(aCrossReferenceLine);
                }
                aCrossReferenceLine = new CrossReferenceLine((SeriesMPRWindow) theWindow,(SeriesMPRWindow) aMainWindows[1]);
                if(aCrossReferenceLine.isValid()){
                    theWindow.addCrossReferenceLine(aCrossReferenceLine);
                }
            }
        }
    }


    /**
     * Rebuilds the slab outlines of an MPR window, one for each partner (same cycle as the
     * cross-reference lines) that is linked to the 3D viewport, and only while slab mode is on and
     * the 3D slab is thicker than zero. Annotations are cleared first, so the 3D window, windows
     * missing a partner, and windows with slab mode off end up with none. The thickness is read
     * from get3DViewport, so a 3D viewport must be in the map.
     */
    public void updateMPRSlabAnnotation(AbstractSeries3DWindow theWindow) throws IOException {
        boolean isActive =false;
        theWindow.removeAllMPRSlabAnnotations();
        Orientation3D aBaseOrientation = theWindow.getBaseOrientation();
        AbstractSeries3DWindow [] aMainWindows = null;
        float aSlabThickness = get3DViewport().getSlabThickness();
        if(aBaseOrientation == RenderControl.CORONAL_ORIENTATION){
            aMainWindows = new AbstractSeries3DWindow[2];
            aMainWindows[0]=  itsSeriesWindows.get(RenderControl.SAGITTAL_ORIENTATION);
            aMainWindows[1]=  itsSeriesWindows.get(RenderControl.AXIAL_ORIENTATION);
        }
        if(aBaseOrientation == RenderControl.SAGITTAL_ORIENTATION){
            aMainWindows = new AbstractSeries3DWindow[2];
            aMainWindows[0]=  itsSeriesWindows.get(RenderControl.AXIAL_ORIENTATION);
            aMainWindows[1]=  itsSeriesWindows.get(RenderControl.CORONAL_ORIENTATION);
        }
        if(aBaseOrientation == RenderControl.AXIAL_ORIENTATION){
            aMainWindows = new AbstractSeries3DWindow[2];
            aMainWindows[0]=  itsSeriesWindows.get(RenderControl.CORONAL_ORIENTATION);
            aMainWindows[1]=  itsSeriesWindows.get(RenderControl.SAGITTAL_ORIENTATION);
        }
        // Both partners must exist and slab mode must be on; otherwise the window keeps no slab
        // outlines.
        if(aMainWindows != null && aMainWindows.length == 2 && aMainWindows[0] != null && aMainWindows[1] != null  && getSlabControl().getSlabMode()){
            theWindow.removeAllMPRSlabAnnotations();

            //First Render Params:
            RENDER_PARAMS renderParam  = null;
            RENDER_PARAMS aMain         = null;
            renderParam =theWindow.getRenderControl().getHdrcRenderParamsCached();
            aMain = aMainWindows[0].getRenderControl().getHdrcRenderParamsCached();
            // Plane equations come from the transform in each window's cached render parameters.
            PLANEEQF anOurPlane = hdrc3DHelpers.getPlaneEquation(renderParam.Transform);
            PLANEEQF aMainPlane = hdrc3DHelpers.getPlaneEquation(aMain.Transform);
            if(isLinkedTo3D(aMainWindows[0]) && aSlabThickness > 0){
                // Both plane offsets are negated, and the partner plane is then shifted by the
                // thickness before the first intersection and moved back for the second. With an
                // offset of 5 and a thickness of 2, the first line uses -5+2 = -3 and the second
                // uses the partner's own -5, giving the two edges of the slab.
                anOurPlane.d=anOurPlane.d*-1;
                aMainPlane.d=aMainPlane.d*-1;
                aMainPlane.d+=aSlabThickness;
                VECTOR3D [] aFirts3DLine = hdrc3DHelpers.getLineOfIntersection(anOurPlane, aMainPlane);
                aMainPlane.d-=aSlabThickness;
                VECTOR3D [] aSecond3DLine = hdrc3DHelpers.getLineOfIntersection(anOurPlane,aMainPlane);
                // The outline is drawn only when both edge lines come back with two non-null
                // endpoints.
                if(aSecond3DLine != null
                        && aSecond3DLine.length == 2
                        && aSecond3DLine[0] != null
                        && aSecond3DLine[1] != null
                        && aFirts3DLine != null
                        && aFirts3DLine.length == 2
                        && aFirts3DLine[0] != null
                        && aFirts3DLine[1] != null){
                    Color aColor = Render3dUtils.getColorForWindowType(aMainWindows[0].getBaseOrientation());
                    // The outline takes the partner's orientation colour, and it is marked active
                    // when that partner is the slab control's active viewport.
                    isActive = aMainWindows[0] == getSlabControl().getActiveSlabControl() ?true:false;
                    theWindow.addMPRSlabAnnotation(new VECTOR3D(aFirts3DLine[0]),new VECTOR3D(aFirts3DLine[1]),new VECTOR3D(aSecond3DLine[0]),new VECTOR3D(aSecond3DLine[1]),aColor,isActive);
                }
            }

            aMain = aMainWindows[1].getRenderControl().getHdrcRenderParamsCached();
            // The planes are recomputed because the first block may have negated them in place.
            anOurPlane = hdrc3DHelpers.getPlaneEquation(renderParam.Transform);
            aMainPlane = hdrc3DHelpers.getPlaneEquation(aMain.Transform);
            if(isLinkedTo3D(aMainWindows[1]) && aSlabThickness > 0){
                anOurPlane.d=anOurPlane.d*-1;
                aMainPlane.d=aMainPlane.d*-1;
                aMainPlane.d+=aSlabThickness;
                VECTOR3D [] aFirts3DLine = hdrc3DHelpers.getLineOfIntersection(anOurPlane, aMainPlane);
                aMainPlane.d-=aSlabThickness;
                VECTOR3D [] aSecond3DLine = hdrc3DHelpers.getLineOfIntersection(anOurPlane,aMainPlane);
                if(aSecond3DLine != null
                        && aSecond3DLine.length == 2
                        && aSecond3DLine[0] != null
                        && aSecond3DLine[1] != null
                        && aFirts3DLine != null
                        && aFirts3DLine.length == 2
                        && aFirts3DLine[0] != null
                        && aFirts3DLine[1] != null){
                    Color aCrossReferenceLineColorX = Render3dUtils.getColorForWindowType(aMainWindows[1].getBaseOrientation());
                    isActive = aMainWindows[1] == getSlabControl().getActiveSlabControl() ?true:false;
                    theWindow.addMPRSlabAnnotation(new VECTOR3D(aFirts3DLine[0]),new VECTOR3D(aFirts3DLine[1]),new VECTOR3D(aSecond3DLine[0]),new VECTOR3D(aSecond3DLine[1]),aCrossReferenceLineColorX,isActive);
                }
            }
        }
    }



    /**
     * Puts the coronal, sagittal and axial render controls, read from their fixed slots, into a
     * new link group that shares the parameters selected by mask 2112; the 3D viewport is not part
     * of it. The array must have at least three entries in slot order, and the new group replaces
     * whatever the field held.
     */
    private void initGroupLink(AbstractSeries3DWindow [] theSeriesWindows) {
        itsRenderControlLinkGroup = new RenderControlLinkGroup();
        RENDER_PARAMS aLinkParms = new RENDER_PARAMS();
        // Bit mask of the render parameters shared by the grouped MPR viewports.
        aLinkParms.Mask =  2112;
        itsRenderControlLinkGroup.setParamsToLink(aLinkParms);
        itsRenderControlLinkGroup.addControl(theSeriesWindows[CORONALWINDOWINOWINDEX].getRenderControl().asHdrcRenderControl(),true,true);
        itsRenderControlLinkGroup.addControl(theSeriesWindows[SAGITTAL_WINDOW_INDEX].getRenderControl().asHdrcRenderControl(),true,true);
        itsRenderControlLinkGroup.addControl(theSeriesWindows[AXIALWINDOWINDEX].getRenderControl().asHdrcRenderControl(),true,true);
    }

    /**
     * After the base class switches the layout, a selected 3D-type panel is told to renderFinal
     * and its cross-reference lines are redrawn.
     */
    @Override
    public void set1x1LayoutMode(DragAndDropWindow theSelectedPanel,boolean theOneXoneActive) {
        super.set1x1LayoutMode(theSelectedPanel,theOneXoneActive);
        if (theSelectedPanel instanceof  AbstractSeries3DWindow) {
            ((AbstractSeries3DWindow)theSelectedPanel).renderFinal();
            updateCrossReferenceLine(((AbstractSeries3DWindow)theSelectedPanel));
        }
    }
    public AbstractSeries3DWindow getSagittalViewport(){
        return itsSeriesWindows.get(RenderControl.SAGITTAL_ORIENTATION);
    }
    public AbstractSeries3DWindow getAxialViewport(){
        return itsSeriesWindows.get(RenderControl.AXIAL_ORIENTATION);
    }
    public AbstractSeries3DWindow getCoronalViewport(){
        return itsSeriesWindows.get(RenderControl.CORONAL_ORIENTATION);
    }
    /**
     * The 3D viewport is the entry keyed UNKNOWN, and the cast assumes that entry, when present,
     * is a Series3DWindow. Returns null when no entry has that key, as in the single MPR layout.
     */
    public Series3DWindow get3DViewport(){
        return (Series3DWindow)itsSeriesWindows.get(RenderControl.Orientation3D.UNKNOWN);
    }
    /**
     * Returns the only window when the map has exactly one entry, and null otherwise.
     */
    public AbstractSeries3DWindow getSingleViewport(){
        if(itsSeriesWindows.size() == 1){
            return (AbstractSeries3DWindow) itsSeriesWindows.values().toArray()[0];
        }
        return null;
    }



    /**
     * Dispatches to the matching getter; any orientation other than the three MPR constants and
     * UNKNOWN gives null.
     */
    public AbstractSeries3DWindow getSeriesWindow(Orientation3D closestPlane) {
        AbstractSeries3DWindow window =null;
        if(closestPlane==RenderControl.AXIAL_ORIENTATION){
          window =  getAxialViewport();
        }
        if(closestPlane==RenderControl.SAGITTAL_ORIENTATION){
            window =  getSagittalViewport();
        }
        if(closestPlane==RenderControl.CORONAL_ORIENTATION){
            window =  getCoronalViewport();
        }
        if(closestPlane==RenderControl.Orientation3D.UNKNOWN){
            window =  get3DViewport();
        }
        return window;
    }


    /**
     * Marks oblique MPR as created and, on the first call only, links the 3D and all three MPR
     * render controls with mask 14; later calls keep the existing group. All four viewports must
     * be present.
     */
    public void createLinkedMPRViews(){
        isMPRObliqueCreated = true;
        if(itsLinkedGroup == null){
            itsLinkedGroup = new hdrcRenderControlLinkGroup();
            RENDER_PARAMS aLinkParms = new RENDER_PARAMS();
            aLinkParms.Mask =  14;
            itsLinkedGroup.setParamsToLink(aLinkParms);
            itsLinkedGroup.addControl(get3DViewport().getRenderControl().asHdrcRenderControl(),true,false);
            itsLinkedGroup.addControl(getAxialViewport().getRenderControl().asHdrcRenderControl(),true,false);
            itsLinkedGroup.addControl(getCoronalViewport().getRenderControl().asHdrcRenderControl(),true,false);
            itsLinkedGroup.addControl(getSagittalViewport().getRenderControl().asHdrcRenderControl(),true,false);
        }
    }

    public boolean is3DLinkedToMPR() {
        return itsGroupedWith3D != null;
    }

    /**
     * Creates the 3D-to-MPR side group only once; repeated calls keep the first group. Controls
     * are added only when the slab control has an active viewport of axial, coronal or sagittal
     * orientation, and each viewport's side index depends on which one is active. In any other
     * case the group exists with no controls, and is3DLinkedToMPR still reports true.
     */
    public void createGroupWith3D(){

        if(itsGroupedWith3D == null){
            itsGroupedWith3D = new hdrcRenderControlLinkGroupSides();
            RENDER_PARAMS aLinkParms = new RENDER_PARAMS();
            aLinkParms.Mask =   16;
            itsGroupedWith3D.setParamsToLink(aLinkParms);
            // The last argument is the side index each viewport is linked on.
            if(getSlabControl() != null && getSlabControl().getActiveSlabControl() != null ){
                if(getSlabControl().getActiveSlabControl().getBaseOrientation() == RenderControl.AXIAL_ORIENTATION){
                    itsGroupedWith3D.addControl(get3DViewport(),false,true,2);
                    itsGroupedWith3D.addControl(getAxialViewport(),true,false,0);
                    itsGroupedWith3D.addControl(getCoronalViewport(),true,false,2);
                    itsGroupedWith3D.addControl(getSagittalViewport(),true,false,1);
                }else if(getSlabControl().getActiveSlabControl().getBaseOrientation() == RenderControl.CORONAL_ORIENTATION){
                    itsGroupedWith3D.addControl(get3DViewport(),false,true,0);
                    itsGroupedWith3D.addControl(getAxialViewport(),true,false,2);
                    itsGroupedWith3D.addControl(getCoronalViewport(),true,false,0);
                    itsGroupedWith3D.addControl(getSagittalViewport(),true,false,1);
                }else if(getSlabControl().getActiveSlabControl().getBaseOrientation() == RenderControl.SAGITTAL_ORIENTATION){
                    itsGroupedWith3D.addControl(get3DViewport(),false,true,0);
                    itsGroupedWith3D.addControl(getAxialViewport(),true,false,1);
                    itsGroupedWith3D.addControl(getCoronalViewport(),true,false,2);
                    itsGroupedWith3D.addControl(getSagittalViewport(),true,false,0);
                }
            }
        }
    }

    /**
     * Stops grouping the MPR with 3D
     */

    public void stopGroupingWith3D(){
        if(itsGroupedWith3D != null){
            itsGroupedWith3D.stopLinking();
            itsGroupedWith3D = null;
        }
    }
    /**
     * Stops the four-way group from createLinkedMPRViews; because the field becomes null, a later
     * createLinkedMPRViews builds a new one.
     */
    public void stopLinkingMPRViews(){
        if(itsLinkedGroup != null){
            itsLinkedGroup.stopLinking();
            itsLinkedGroup = null;
        }

    }
    /**
     * Stops the MPR group. Until initGroupLink runs again, for instance from
     * finishedRenderContextUpdated, group and unGroup change no membership and isGrouped reports
     * false.
     */
    public void stopGroupingMPRViews(){
        if(itsRenderControlLinkGroup != null){
            itsRenderControlLinkGroup.stopLinking();
            itsRenderControlLinkGroup = null;
        }
    }

    /**
     * @return the isMPRObliqueCreated
     */
    public boolean isMPRObliqueCreated() {
        return isMPRObliqueCreated;
    }



    /**
     * @return the itsSlabControl
     */
    public SlabControl getSlabControl() {
        return itsSlabControl;
    }
    /**
     * Applies updateMPRSlabAnnotation to every window in map order, including the 3D one, whose
     * slab annotations are only cleared.
     */
    public void updateAllMPRSlabeLine() throws IOException{
        Set<Map.Entry<Orientation3D, AbstractSeries3DWindow>> anElements = itsSeriesWindows.entrySet();
        if(!anElements.isEmpty()){
            Iterator<Entry<Orientation3D, AbstractSeries3DWindow>> anIterator = anElements.iterator();
            while(anIterator.hasNext()) {
                updateMPRSlabAnnotation(anIterator.next().getValue());
            }
        }
    }

    public boolean isGrouped(AbstractSeries3DWindow mprViewport) {
        return itsRenderControlLinkGroup != null && itsRenderControlLinkGroup.hasGrouped(mprViewport.getRenderControl());
    }

    /**
     * Adds the viewport's control to the MPR group unless it is already a member, so repeated
     * calls do not add it twice; without a group nothing happens.
     */
    public void group(AbstractSeries3DWindow theMPRViewport) {
        if(itsRenderControlLinkGroup != null && !itsRenderControlLinkGroup.hasGrouped(theMPRViewport.getRenderControl())){
            itsRenderControlLinkGroup.group(theMPRViewport.getRenderControl(),true,true);
        }

    }

    public void unGroup(AbstractSeries3DWindow theMPRViewport) {
        if(itsRenderControlLinkGroup != null && itsRenderControlLinkGroup.hasGrouped(theMPRViewport.getRenderControl())){
            itsRenderControlLinkGroup.ungroup(theMPRViewport.getRenderControl());

        }

    }

    /**
     * Sets the mode on the given control and, if that control belongs to the MPR group, also on
     * each MPR viewport that is itself a member. For example, setting it on a grouped axial
     * control also sets it on the grouped coronal and sagittal controls, while a control outside
     * the group changes only itself.
     */
    public void setCenterAndFillMode(boolean theBoolean,
            RenderControl theRenderControl) {
        theRenderControl.setCenterAndFillMode(theBoolean);
        if(itsRenderControlLinkGroup != null){

            int aControlIndex = itsRenderControlLinkGroup.getControlIndex(theRenderControl.asHdrcRenderControl());
            if(aControlIndex != -1 ){
                AbstractSeries3DWindow anAxialViewport = getAxialViewport();
                if(anAxialViewport != null && itsRenderControlLinkGroup.getControlIndex(anAxialViewport.getRenderControl().asHdrcRenderControl()) != -1){
                    anAxialViewport.getRenderControl().setCenterAndFillMode(theBoolean);
                }
                AbstractSeries3DWindow aCoronalViewport = getCoronalViewport();
                if(aCoronalViewport != null && itsRenderControlLinkGroup.getControlIndex(aCoronalViewport.getRenderControl().asHdrcRenderControl()) != -1){
                    aCoronalViewport.getRenderControl().setCenterAndFillMode(theBoolean);
                }
                AbstractSeries3DWindow aSagittalViewport = getSagittalViewport();
                if(aSagittalViewport != null && itsRenderControlLinkGroup.getControlIndex(aSagittalViewport.getRenderControl().asHdrcRenderControl()) != -1){
                    aSagittalViewport.getRenderControl().setCenterAndFillMode(theBoolean);
                }
            }
        }

    }

    /**
     * Writes the viewports in the order coronal, sagittal, axial, 3D inside a tag named after this
     * class; readXML depends on this order.
     */
    public void writeXML(XMLPrintStream theStream) throws Exception {
        theStream.println(XMLUtility.startTag(this.getClass().getName()));
        getCoronalViewport().writeXML(theStream);
        getSagittalViewport().writeXML(theStream);
        getAxialViewport().writeXML(theStream);
        get3DViewport().writeXML(theStream);
        theStream.println(XMLUtility.endTag(this.getClass().getName()));
    }

    /**
     * Reads the SeriesMPRWindow children by position, so the first three must be coronal, sagittal
     * and axial, as writeXML emits them; the 3D element is found by its own name. All four
     * viewports must be present.
     */
    public void readXML(Node theAbstractSeriesNode) throws Exception {
        assert(theAbstractSeriesNode != null);
        Node[] aFindMultipleChildElement = XMLUtility.findMultipleChildElement(theAbstractSeriesNode, SeriesMPRWindow.class.getName());
        assert(aFindMultipleChildElement != null);
        getCoronalViewport().readXML(aFindMultipleChildElement[0]);
        getSagittalViewport().readXML(aFindMultipleChildElement[1]);
        getAxialViewport().readXML(aFindMultipleChildElement[2]);
        get3DViewport().readXML(XMLUtility.findSingleChildElement(theAbstractSeriesNode, Series3DWindow.class.getName()));
    }

    /**
     * True only when a 3D viewport exists, has a link active, and reports this window's render
     * control as linked.
     */
    public boolean isLinkedTo3D(AbstractSeries3DWindow theWindow) {
        boolean isLinked =  false;
        Series3DWindow a3DViewport = get3DViewport();
        if(a3DViewport != null  && a3DViewport.isLinkTo3D()){
            isLinked = a3DViewport.isLinkTo3D(theWindow.getRenderControl());
        }
        return isLinked;
    }

    public boolean isLinkedTo3D() {
        boolean isLinked =  false;
        Series3DWindow a3DViewport = get3DViewport();
        if(a3DViewport != null){
            isLinked= a3DViewport.isLinkTo3D();
        }
        return isLinked;
    }
    /**
     * Picks the MPR viewport whose plane Utils.getMatchingPlaneEquation chooses for the 3D plane.
     * The result is compared by reference with the three array entries, so the helper has to
     * return one of them; when it returns null, sagittal is used. Returns null with a warning when
     * any MPR viewport or any of the four planes is missing.
     */
    public synchronized AbstractSeries3DWindow getMatchingMPRViewport(){
        PLANEEQF [] aPlanEquation = new PLANEEQF[3];
        AbstractSeries3DWindow anAxialViewport =  getAxialViewport();
        AbstractSeries3DWindow aCoronalViewport =   getCoronalViewport();
        AbstractSeries3DWindow aSagittalViewport  =     getSagittalViewport();
        AbstractSeries3DWindow aMPRViewport = null;
        if(anAxialViewport != null
                && aCoronalViewport != null
                && aSagittalViewport!= null){
            aPlanEquation[0] =getPlaneEquation(anAxialViewport);
            aPlanEquation[1] =getPlaneEquation(aCoronalViewport);
            aPlanEquation[2] =getPlaneEquation(aSagittalViewport);
            PLANEEQF a3DPlaneEquation = getPlaneEquation(get3DViewport());
            if(aPlanEquation[0] != null
                    && aPlanEquation[1] != null
                    && aPlanEquation[2] != null
                    && a3DPlaneEquation != null){
                PLANEEQF aOrientation = Utils.getMatchingPlaneEquation(aPlanEquation,a3DPlaneEquation);
                if(aOrientation != null){
                    if(aOrientation == aPlanEquation[0])
                        aMPRViewport = anAxialViewport;
                    else if(aOrientation == aPlanEquation[1])
                        aMPRViewport = aCoronalViewport;
                    else
                        aMPRViewport = aSagittalViewport;
                }else{
                    aMPRViewport = aSagittalViewport;
                }
            }else{
                itsLogger.warn("Unable to retrieve the plane equation");
            }
        }else{
            itsLogger.warn("No Valid view port available.");
        }
        return aMPRViewport;
    }
    /**
     * Derives the plane from the transform of the cached render parameters; returns null when the
     * window has no render control or nothing is cached.
     */
    public PLANEEQF getPlaneEquation(AbstractSeries3DWindow theViewport){
        RenderControl aRenderControl = theViewport.getRenderControl();
        PLANEEQF aPlaneEquation  = null;
        if(aRenderControl != null){
            RENDER_PARAMS aRenderParamsCached = aRenderControl.getHdrcRenderParamsCached();
            if(aRenderParamsCached != null){
                MATRIX44D aTransform = aRenderParamsCached.getTransform();
                aPlaneEquation =hdrc3DHelpers.getPlaneEquation(aTransform);
            }
        }
        return aPlaneEquation;
    }

    /**
     * True when any window shows annotations; null map values are skipped.
     */
    public boolean isAnnotationVisible() {
        Collection<AbstractSeries3DWindow> aValues = itsSeriesWindows .values();
        Iterator<AbstractSeries3DWindow> anIterator = aValues.iterator();
        while(anIterator.hasNext()) {
            AbstractSeries3DWindow anAbstractSeries3DWindow = anIterator.next();
            if(anAbstractSeries3DWindow != null && anAbstractSeries3DWindow.isAnnotationsVisible())
                return true;
        }
        return false;

    }
    /**
     * Same any-window rule, applied to the DICOM overlay.
     */
    public boolean isDicomOverLayVisibile() {
        Collection<AbstractSeries3DWindow> aValues = itsSeriesWindows .values();
        Iterator<AbstractSeries3DWindow> anIterator = aValues.iterator();
        while(anIterator.hasNext()) {
            AbstractSeries3DWindow anAbstractSeries3DWindow = anIterator.next();
            if(anAbstractSeries3DWindow != null && anAbstractSeries3DWindow.isDICOMOverlayVisible())
                return true;
        }
        return false;
    }
    /**
     * Applies the visibility to every non-null window.
     */
    public void setAnnotationVisibility(boolean isVisible) {
        Collection<AbstractSeries3DWindow> aValues = itsSeriesWindows .values();
        Iterator<AbstractSeries3DWindow> anIterator = aValues.iterator();
        while(anIterator.hasNext()) {
            AbstractSeries3DWindow anAbstractSeries3DWindow = anIterator.next();
            if(anAbstractSeries3DWindow != null)
                anAbstractSeries3DWindow.setAnnotationVisible(isVisible);
        }

    }
    public void setDicomOverLayVisibility(boolean isVisible) {
        Collection<AbstractSeries3DWindow> aValues = itsSeriesWindows .values();
        Iterator<AbstractSeries3DWindow> anIterator = aValues.iterator();
        while(anIterator.hasNext()) {
            AbstractSeries3DWindow anAbstractSeries3DWindow = anIterator.next();
            if(anAbstractSeries3DWindow != null)
                anAbstractSeries3DWindow.setDICOMOverlayVisible(isVisible);
        }
    }
    /**
     * Copies the map values into an array in insertion order; returns null once dispose has
     * dropped the map. For the grid layouts this order matches the slot constants.
     */
    public   AbstractSeries3DWindow [] getAbstract3DWindows() {
        AbstractSeries3DWindow [] aWindowList = null;
        if(itsSeriesWindows != null){
            aWindowList= new AbstractSeries3DWindow[itsSeriesWindows.size()];
            Set<Map.Entry<Orientation3D, AbstractSeries3DWindow>> anEnumeration = itsSeriesWindows.entrySet();
            if(!anEnumeration.isEmpty()){
                Iterator<Entry<Orientation3D, AbstractSeries3DWindow>> anIterator = anEnumeration.iterator();
                int index = 0;
                while(anIterator.hasNext()) {
                    aWindowList[index] = anIterator.next().getValue();
                    index ++;
                }
            }
        }
        return aWindowList;
    }
    /**
     * Image set of the first window in map order, or null when there is none; used as the source
     * for the background build.
     */
    private ReadOnlyImageSet getImageSet() {
        AbstractSeries3DWindow[] anAbstract3DWindows = getAbstract3DWindows();
        if(anAbstract3DWindows != null) {
            if(anAbstract3DWindows.length > 0) {
                return anAbstract3DWindows[0].getImageSet();
            }
        }
        return null;
    }
    /**
     * Callback of the background build. Every window first gets its render control from the new
     * context. This manager then registers as the context's listener, and the 3D title bar's
     * progress bar is handed to the load listener. Only after all controls exist are saved
     * settings restored. Cross-reference and slab lines follow, with any failure logged without
     * its exception. Revalidation is queued on the event thread, and clearing the builder field
     * lets is3DLoadingInProgress report false.
     */
    private void initRenderControl(RenderContext theRenderContext, Background3DLoadListener theListener) {
        if(itsSeriesWindows != null){
            Set<Map.Entry<Orientation3D, AbstractSeries3DWindow>> anEnumeration = itsSeriesWindows.entrySet();
            if(!anEnumeration.isEmpty()){
                Iterator<Entry<Orientation3D, AbstractSeries3DWindow>> anIterator = anEnumeration.iterator();
                while(anIterator.hasNext()) {
                    AbstractSeries3DWindow aNextElement = anIterator.next().getValue();
                    if(aNextElement != null)
                        aNextElement.initRenderControl(theRenderContext,null);
                }
                setRenderContext(theRenderContext);
                if(theListener != null){
                    Series3DWindow a3DViewport = get3DViewport();
                    if(a3DViewport != null){
                        TitleButtonBar aTitleButtonBar= a3DViewport.getTitleButtonBar();
                        if(aTitleButtonBar != null){
                            theListener.setProgressBar(aTitleButtonBar.getProgressBar());
                        }
                    }
                }
                //Restore Settings Now.
                Collection<AbstractSeries3DWindow> aWindowList = itsSeriesWindows.values();
                if(aWindowList != null){
                    Iterator<AbstractSeries3DWindow> aWindowListIterator = aWindowList.iterator();
                    while(aWindowListIterator.hasNext()){
                        AbstractSeries3DWindow aWindow = aWindowListIterator.next();
                        if(aWindow != null) {
                            aWindow.restoreSettings();
                        }
                    }
                }

            }
        }
        try {
            updateAllCrossReferenceLine();
            updateAllMPRSlabeLine();
        } catch (Exception theException) {
            itsLogger.error("Error while updating the slabline /X Reflines");
        }
        Runnable aRunnable = new Runnable() {

            @Override
            public void run() {
                revalidate();

            }};
            SwingUtilities.invokeLater(aRunnable);
            itsBackgroundRenderContextBuilder = null;

    }

    /**
     * Before a context swap, each window loses its cross-reference controller and leaves the MPR
     * group before being told to prepare, and the controller is then disposed;
     * finishedRenderContextUpdated creates the replacements.
     */
    @Override
    public void prepareRenderContextUpdated(RenderContext theRenderContext) {
        AbstractSeries3DWindow[] anAbstract3DWindows = getAbstract3DWindows();
        for(int windowIndex=0;windowIndex<anAbstract3DWindows.length;windowIndex++){
            if(anAbstract3DWindows[windowIndex] != null){
                anAbstract3DWindows[windowIndex].setXReferenceLineController(null);
                unGroup(anAbstract3DWindows[windowIndex]);
                anAbstract3DWindows[windowIndex].prepareRenderContextUpdated(theRenderContext);
            }
        }
        if(itsCrossReferenceControl != null){
            itsCrossReferenceControl.dispose();
            itsCrossReferenceControl = null;
        }
    }

    /**
     * During the swap, each window moves to a render control from the new context.
     */
    @Override
    public void renderContextUpdated(RenderContext theRenderContext) {
        if(itsSeriesWindows != null){
            Set<Map.Entry<Orientation3D, AbstractSeries3DWindow>> anEnumeration = itsSeriesWindows.entrySet();
            if(!anEnumeration.isEmpty()){
                Iterator<Entry<Orientation3D, AbstractSeries3DWindow>> anIterator = anEnumeration.iterator();
                while(anIterator.hasNext()) {
                    AbstractSeries3DWindow aNextElement = anIterator.next().getValue();
                    if(aNextElement != null)
                        aNextElement.doRenderContolSwap(theRenderContext);
                }
            }
        }
    }

    /**
     * After the swap, the windows finish their own update and the slab control's active viewport
     * is linked to 3D again. A new cross-reference controller is then built, and a new MPR group
     * when there are enough windows; slab lines are redrawn last. initGroupLink relies on
     * getAbstract3DWindows returning windows in slot order.
     */
    @Override
    public void finishedRenderContextUpdated(RenderContext theRenderContext) {
        AbstractSeries3DWindow[] anAbstract3DWindows = getAbstract3DWindows();
        if(anAbstract3DWindows!= null){
            for(int windowIndex=0;windowIndex<anAbstract3DWindows.length;windowIndex++){
                if(anAbstract3DWindows[windowIndex] != null){
                    anAbstract3DWindows[windowIndex].finishedRenderContextUpdated(theRenderContext);
                }
            }
            SlabControl aSlabControl = getSlabControl();
            if(aSlabControl != null ){
                AbstractSeries3DWindow aMatchingMPRViewport = aSlabControl.getActiveSlabControl();
                if(aMatchingMPRViewport != null){
                    try {
                        aMatchingMPRViewport.linkToThreeD(true);
                    }catch (IOException anException) {
                        itsLogger.warn("Error while linking the MPR with 3D viewport.",anException);
                    }
                }
            }
            initCrossRefrenceController(anAbstract3DWindows);
            // AXIALWINDOWINDEX is 2, so this needs three or more windows; single layouts skip the
            // group.
            if(anAbstract3DWindows.length > AXIALWINDOWINDEX){
                initGroupLink(anAbstract3DWindows);
            }
        }
        try {
            updateAllMPRSlabeLine();
        } catch (IOException anException) {
            itsLogger.warn("Error while updating the slab lines.",anException);
        }
    }

    /**
     * Moves the listener registration from the old context to the new one; passing null only
     * detaches, which dispose relies on.
     */
    public void setRenderContext(RenderContext theRenderContext) {
        if(itsRenderContext != null){
            itsRenderContext.removeRenderContextListener(this);
            itsRenderContext = null;
        }
        itsRenderContext = theRenderContext;
        if(itsRenderContext != null){
            itsRenderContext.addRenderContextListener(this);
        }

    }
    /**
     * The toolbar height is the physical icon size and the title bar is half of it, plus 4 for the
     * two smallest icon-size preferences; a 32-pixel icon gives 32+16 = 48, or 52 at a small size.
     */
    public int getDefautToolAndTitleBarHeight() {
        int aToolbarHeight = FontIconSizeUtils.getPhysicalIconSize();
        int aTitleBarHeight = aToolbarHeight /2;
        String anIconSize = PreferenceManager.getInstance().getLocalPreference("iconSize");
        if (EnumPreferenceTypes.IconSize.SMALLEST.toString().equals(anIconSize) ||
                EnumPreferenceTypes.IconSize.SMALL.toString().equals(anIconSize))
            aTitleBarHeight += 4;
        return aToolbarHeight + aTitleBarHeight;
    }
    /**
     * Reports loading while a background build is pending or while any window reports its own
     * loading.
     */
    public boolean is3DLoadingInProgress() {
        if(itsBackgroundRenderContextBuilder != null){
            return true;
        }
        if(itsSeriesWindows != null){
            Set<Entry<Orientation3D, AbstractSeries3DWindow>> anElements = itsSeriesWindows.entrySet();
            if(!anElements.isEmpty()){
                Iterator<Entry<Orientation3D, AbstractSeries3DWindow>> anIterator = anElements.iterator();
                while(anIterator.hasNext()){
                    Entry <Orientation3D, AbstractSeries3DWindow>  element = anIterator.next();
                    AbstractSeries3DWindow aWindow = element.getValue();
                    if(aWindow.is3DLoadingInProgress())
                        return true;
                }

            }
        }
        return false;
    }
    /**
     * Any server state change disposes a pending build; a new build starts only when the server
     * moves to RUNNING from TERMINATED or from STARTING.
     */
    @Override
    public void threeDServerStateChanged(ThreeDServerState theOldState, ThreeDServerState theNewState,ThreeDServer theThreeDserver) {
        if(itsBackgroundRenderContextBuilder != null) {
            itsBackgroundRenderContextBuilder.dispose();
            itsBackgroundRenderContextBuilder = null;
        }
        if(theOldState == ThreeDServerState.TERMINATED && theNewState == ThreeDServerState.RUNNING) {
            startRenderContextBuilding(theThreeDserver);
        }
        if(theOldState == ThreeDServerState.STARTING && theNewState == ThreeDServerState.RUNNING) {
            startRenderContextBuilding(theThreeDserver);
        }
    }
    /**
     * Intersects the three MPR planes, taken from their cached render parameters, in a single
     * point. Returns null with a warning when the map is gone or a cached parameter set is
     * missing, and null without a warning when an MPR viewport is absent.
     */
    public VECTOR3D getPointOfIntersection(){
        if(itsSeriesWindows != null){
            AbstractSeries3DWindow  sagittal = itsSeriesWindows.get(RenderControl.SAGITTAL_ORIENTATION);
            AbstractSeries3DWindow  axial = itsSeriesWindows.get(RenderControl.AXIAL_ORIENTATION);
            AbstractSeries3DWindow coronal = itsSeriesWindows.get(RenderControl.CORONAL_ORIENTATION);
            if(sagittal != null && axial != null && coronal != null){
                RENDER_PARAMS aSagittalRP = sagittal.getRenderControl().getHdrcRenderParamsCached();
                RENDER_PARAMS anAxialRP = axial.getRenderControl().getHdrcRenderParamsCached();
                RENDER_PARAMS aCoronalRP = coronal.getRenderControl().getHdrcRenderParamsCached();
                if(aSagittalRP != null && anAxialRP != null && aCoronalRP != null){
                    PLANEEQF s = hdrc3DHelpers.getPlaneEquation(aSagittalRP.Transform);
                    PLANEEQF a = hdrc3DHelpers.getPlaneEquation(anAxialRP.Transform);
                    PLANEEQF c = hdrc3DHelpers.getPlaneEquation(aCoronalRP.Transform);
                    return hdrc3DHelpers.getPointOfIntersection(s,a,c);
                }else{
                    itsLogger.warn("Invalid RENDERPARAMS found ");
                }
            }
        }else{
            itsLogger.warn("Invalid Series3DWindowManager found ");
        }
        return null;
    }

}
