package com.torvodor.viewer.container.threed;
import com.torvodor.study.model.StudyEvent;
import com.torvodor.util.EventListener;
import com.torvodor.viewer.command.threed.Zoom;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.FoviaWindowEventHandler;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.container.SeriesWindowEvent;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.ThreedPositionUpdateSeriesWindowEvent;
import com.torvodor.viewer.container.ZoomChangedSeriesWindowEvent;
import com.torvodor.viewer.dnd.TorvodorDragSource;
import com.torvodor.viewer.dnd.TorvodorDropTarget;
import com.torvodor.viewer.dnd.TorvodorTransferable;
import com.torvodor.viewer.dnd.SeriesDropTarget;
import com.torvodor.viewer.dnd.SeriesTransferable;
import com.torvodor.viewer.model.ImageRequestListener;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.render3d.RenderControlSingle;
import com.torvodor.viewer.render3d.ThreeDServer;
import com.torvodor.viewer.render3d.annotations.BTOSlicePositionIndicator;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;
import com.torvodor.viewer.ui.Background3DLoadListener;
import com.torvodor.viewer.ui.TitleButtonBar;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.torvodor.viewer.util.ZoomPanUtilities;
import com.fovia.hdrc.hdrcDrawListener;
import com.fovia.hdrc.hdrcRenderControl;
import com.fovia.hdrc.utils.hdrc3DHelpers;
import com.fovia.hdrcsrv.PLANEEQF;
import com.fovia.hdrcsrv.RENDER_PARAMS;
import com.fovia.hdrcsrv.VECTOR3D;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

import sun.swing.SwingUtilities2;

/**
 * Abstract superclass of Series3DWindow and SeriesMPRWindow, showing a series through HDRenderer.
 * Some of the drawings are done by HDRenderer.
 */
public abstract class AbstractSeries3DWindow extends AbstractSeriesWindow implements hdrcDrawListener, TorvodorDropTarget.DropActionHandler, RenderContext.RenderContextListener, ThreeDServer.ThreeDServerStateChangeListener {

    /**
     * Mouse listener used to detect when the 3D has to be focused.
     */
    static class RenderControlMouseListener extends MouseAdapter {

        private RenderControl itsRenderControl;

        public RenderControlMouseListener(RenderControl theRenderControl)  {
            itsRenderControl = theRenderControl;
        }

        /**
         * Focus is taken as soon as the mouse enters, so keyboard input reaches the render control
         * without a click.
         */
        public void mouseEntered(MouseEvent e) {
            itsRenderControl.asHdrcRenderControl().requestFocusInWindow();
        }

        public void dispose() {
        }
    }

    /**
     * The message can change: it is replaced by the waiting or error text when the server is not
     * running or the context cannot be used.
     */
    private String itsMessage = "Please wait... 3D volume is loading.";

    class PreviewPanel extends JPanel {
        private static final long serialVersionUID = -7408750638637295528L;

        public void paint(Graphics theG) {
            // The message is drawn only while there is no valid render context; afterwards the
            // panel draws nothing.
            if( itsRenderContext == null || ! itsRenderContext.isValid() ) {
                theG.setFont( new Font("Arial", Font.BOLD, 16) );
                theG.setColor( Color.white );
                // The text is centred horizontally from its measured width; the vertical position
                // is the baseline at mid-height.
                int x = (getWidth() / 2) - ( SwingUtilities2.stringWidth( this, theG.getFontMetrics(), itsMessage ) / 2 ) ;
                int y = (getHeight() / 2) ;
                theG.drawString( itsMessage, x, y );
            }
        }
    }

    /**
     * Both selection colours are white, so the progress text stays white over both the filled and
     * unfilled parts of the bar.
     */
    private static class TitleButtonBarProgressBarUI extends BasicProgressBarUI {
        protected Color getSelectionBackground() {
            return Color.white;
        }
        protected Color getSelectionForeground() {
            return Color.white;
        }
    }

    protected static Logger itsLogger = Logger.getLogger( AbstractSeries3DWindow.class );

    private boolean itsIsGroupedViewPort = false;

    // Title button bar
    private TitleButtonBar itsTitleButtonBar;

    // Handle the mouse Modes
    private MouseModeSet itsMouseModeHandler;

    // Drag & Drop
    private SeriesDropTarget itsSeriesDropTarget = null;
    private TorvodorDragSource itsSeriesDragSource = null;

    private RenderContext itsRenderContext;

    /**
     * The HDRenderer wrapper, used to access it.
     */
    private RenderControl itsRenderControl;

    private RenderControlMouseListener itsRenderControlMouseListener;

    // 3D annotations of this window
    private ArrayList<ThreeDAnnotation> itsAnnotations = new ArrayList<ThreeDAnnotation>();

    private BTOSlicePositionIndicator itsSlicePositionIndicator = null;

    private boolean itsIsDicomOverlayVisible = false;

    // Whether the annotations are visible
    private boolean itsIsAnnotationVisible = true;
    
    /**
     * The series window "remembers" what slab thickness to use when rendering.
     */
    private float itsCurrentSlabThickness = 0;

    // Panel used to display a message (while loading for instance).
    private PreviewPanel itsPreviewPanel;

    // Handle the events
    private FoviaWindowEventHandler itsRenderWindowEventHandler;

    // The study instance UID
    private String itsStudyInstanceUID;
    
    // Object used to initialize the render context in the background
    protected BackgroundRenderContextBuilder itsBackgroundRenderContextBuilder;

    /**
     * Render params handed to the render control when the render context is set.
     */
    private RENDER_PARAMS itsRenderParamsCachedWhileCrashing;

    // Listener for the events of the series window manager
    private EventListener<SeriesWindowEvent> itsEventListener = null;

    /**
     * Create a 3D window with the specified images and base orientation.
     * @param theSeriesWindowManager The series window manager.
     * @param theImageSet The images the 3D volume is built from.
     * @param theBaseOrientation The base orientation of the window.
     */

    public AbstractSeries3DWindow(SeriesWindowManager theSeriesWindowManager, ReadOnlyImageSet theImageSet, RenderControl.Orientation3D theBaseOrientation, Rectangle theInitialViewPortSize, boolean theIsGroupViewPort, boolean theIsDrawBorderRequired, boolean theBuildRenderContext) {
        super( theImageSet, theSeriesWindowManager );

        init( null, theSeriesWindowManager, theImageSet, theBaseOrientation, theInitialViewPortSize, theIsGroupViewPort, theIsDrawBorderRequired );

        // Listeners must be attached after init, because init may create the render control.
        initializeRenderControl();

        // The preview panel fills the centre until initRenderControl replaces it with the render
        // control.
        itsPreviewPanel = new PreviewPanel() ;
        add( itsPreviewPanel, BorderLayout.CENTER );

        // Without a build, the window shows the preview panel until initRenderControl is called.
        if (theBuildRenderContext) startRenderContextBuilding(theSeriesWindowManager.getImageViewerContainer().getThreeDServer());

        itsRenderControl.asHdrcRenderControl().setShowOrientationCube( isOrientationCubeNeeded() );

        // The DICOM overlay visibility follows the manager's first window, if there is one.
        AbstractSeriesWindow prev2DWindow = theSeriesWindowManager.getFirstSeriesWindow();
        if( prev2DWindow != null ){
            itsIsDicomOverlayVisible = prev2DWindow.isDICOMOverlayVisible();
        }
    }

    /**
     * Copy constructor used to duplicate a window.
     * @param theWindow the window to duplicate
     */
    public AbstractSeries3DWindow( AbstractSeries3DWindow theWindow ) {
        super( theWindow.getImageSet(), theWindow.getOwner() );

        // The duplicate shares the source's render context and starts at the size of the source's
        // render control. It is never grouped, and init draws no border; a width-4 border is set
        // next.
        init( theWindow.itsRenderContext, theWindow.getOwner(), theWindow.getImageSet(), theWindow.getBaseOrientation(), theWindow.getRenderControl().asHdrcRenderControl().getBounds(), false, false );

        setBorder( new Series3DWindowBorder( getBorderColor( theWindow.getBaseOrientation() ), 4 ) );

        initializeRenderControl();
        add( itsRenderControl.asHdrcRenderControl(), BorderLayout.CENTER );

        itsIsAnnotationVisible = theWindow.itsIsAnnotationVisible;
        itsIsDicomOverlayVisible = theWindow.itsIsDicomOverlayVisible;

        // This is the same list instance as the source window's, so annotations added to either
        // window appear in both.
        itsAnnotations = theWindow.itsAnnotations;

        itsRenderControl.asHdrcRenderControl().setShowOrientationCube( isOrientationCubeNeeded() );
    }

    /**
     * Create a 3D window with the specified images, using the given render control.
     * @param theSeriesWindowManager The series window manager.
     * @param theImageSet The image set shown by this window.
     * @param theRenderControl the render control to use
     */
    protected AbstractSeries3DWindow(SeriesWindowManager theSeriesWindowManager, ReadOnlyImageSet theImageSet, RenderControl theRenderControl ) {
        super( theImageSet, theSeriesWindowManager );
        // The control is set before init so init does not create a second one.
        itsRenderControl = theRenderControl;

        init( itsRenderControl.getRenderContext(), theSeriesWindowManager, theImageSet, theRenderControl.getBaseOrientation(), null, false, false) ;

        initializeRenderControl();

        add( itsRenderControl.asHdrcRenderControl(), BorderLayout.CENTER );

        itsRenderControl.asHdrcRenderControl().requestFocusInWindow();

        itsRenderControl.asHdrcRenderControl().setShowOrientationCube( isOrientationCubeNeeded() );

        AbstractSeriesWindow prev2DWindow = theSeriesWindowManager.getFirstSeriesWindow();
        if( prev2DWindow != null ){
            itsIsDicomOverlayVisible = prev2DWindow.isDICOMOverlayVisible();
        }
    }

    private void init( RenderContext theRenderContext, SeriesWindowManager theSeriesWindowManager, ReadOnlyImageSet theImageSet,
            RenderControl.Orientation3D theBaseOrientation, Rectangle theInitialViewPortSize, boolean theIsGroupViewPort, boolean theIsDrawBorderRequired) {
        // Request the load of the first image so the volume gets loaded.
        boolean aHacked = false;
        // Requesting the first image starts loading the volume. The listener ignores the result
        // because there is no UI yet. An empty set or a missing element or image only produces the
        // warning below.
        if( theImageSet.size() > 0 ){
            ImageSetElement anImageSetElement = theImageSet.getImageSetElement( 0 );
            if( anImageSetElement != null ){
                com.torvodor.study.model.Image anImage = anImageSetElement.getImage();
                if( anImage != null ){
                    getStudyManager().loadImage( anImage, 0, new ImageRequestListener(){
                            public void updated(StudyEvent theEvent) {
                                // do nothing with this event. (There is no UI yet)
                            }
                            public void loadError(String sopInstanceUID, int frameNumber) {
                            }
                        });
                    aHacked = true;
                }
            }
        }
        if (!aHacked) {
            itsLogger.warn( "Could not request first image load -- may experience hang if this 3D is the only window in an SP." );
        }

        // State changes are followed only when both a container and a 3D server exist.
        if (getImageViewerContainer() != null && getImageViewerContainer().getThreeDServer() != null)
            getImageViewerContainer().getThreeDServer().addThreeDServerStateChangeListener( this );

        if( theIsDrawBorderRequired ){
            setBorder( new Series3DWindowBorder( getBorderColor( theBaseOrientation ), 3 ) );
        }

        itsStudyInstanceUID = theImageSet.getStudy().getStudyInstanceUID();

        itsIsGroupedViewPort = theIsGroupViewPort;

        itsTitleButtonBar = createTitleButtonBar( theImageSet, theSeriesWindowManager.getOwner().isFloatableStudyWindow() );

        // If the mouse mode handler cannot be built, the failure is logged and the handler stays
        // null.
        try {
            itsMouseModeHandler = new Series3DWindowMouseModeSet( this, getViewPort() );
        }
        catch ( Exception anException ) {
            itsLogger.warn( "Error during getting the mouse handler. " + anException );
        }

        // The context must be set before the render control is created, because
        // createRenderControl receives itsRenderContext. The first constructor passes null here.
        setRenderContext( theRenderContext );

        // A render control that already exists, as in the render-control constructor, is kept and
        // not replaced.
        if( itsRenderControl == null ){
            itsRenderControl = createRenderControl( itsRenderContext, null, theBaseOrientation, theInitialViewPortSize,
                theIsGroupViewPort, theSeriesWindowManager.getOwner().is3DCloneWindow() );
        }

        setLayout( new BorderLayout() );
        setBackground( Color.BLACK );

        // Update the Slab thickness
        itsCurrentSlabThickness = (float)getMinimumSlabThickness();

        // Drag & Drop
        TorvodorTransferable dndTransferable = new SeriesTransferable( this );
        // This needs the title button bar, so it must come after createTitleButtonBar.
        itsSeriesDragSource = new TorvodorDragSource( dndTransferable, itsTitleButtonBar.getDragSource() );

        // MPR windows in a grouped viewport do not accept dropped series.
        if ( ! ( ( this instanceof SeriesMPRWindow ) && itsIsGroupedViewPort ) ){
            itsSeriesDropTarget = new SeriesDropTarget( this );
        }

        add( itsTitleButtonBar, BorderLayout.NORTH );

        itsSlicePositionIndicator = BTOSlicePositionIndicator.createSlicePositionIndicatorForImageSet( theImageSet );

        // Every event from the owner is forwarded to doHandleEvent, which filters by visibility
        // and source.
        itsEventListener = new EventListener<SeriesWindowEvent>() {
            public void handleEvent( SeriesWindowEvent theEvent ) {
                doHandleEvent(theEvent);
            }
        };
        getOwner().addListener( itsEventListener );
    }

    private void doHandleEvent(SeriesWindowEvent theEvent) {
        // Events are handled only while this window is visible and only when another window raised
        // them, so a window never reacts to its own zoom or position change.
        if ( isVisible() ){
            if ( theEvent.getSource() != this ){
                if ( theEvent instanceof ZoomChangedSeriesWindowEvent ){
                    if ( getOwner() != null ){
                        boolean displayFov = false;
                        try {
                            // Any null owner or failure along this chain is caught, which leaves
                            // displayFov false, so the event is only logged as received while DFOV
                            // is off.
                            displayFov = getOwner().getOwner().getOwner().getOwner().getOwner().getDisplayFov();
                        } catch (Exception e) {
                            itsLogger.warn("Unexpected error obtaining display FOV setting.", e);
                        }
                        if ( displayFov ){
                            double [] aPixelSpacingAndZoomFromSource = ZoomPanUtilities.getPixelSpacingAndZoomFromWindow( theEvent.getSource() );
                            if ( aPixelSpacingAndZoomFromSource != null ){
                                double [] aPixelSpacingAndZoomFromDest = ZoomPanUtilities.getPixelSpacingAndZoomFromWindow( this );
                                if ( aPixelSpacingAndZoomFromDest != null ){
                                    // The source zoom is scaled by the ratio of destination to
                                    // source pixel spacing. For example, source spacing 0.5 at
                                    // zoom 2.0 and destination spacing 1.0 give a ratio of 2 and a
                                    // new zoom of 4.0.
                                    double ratio = aPixelSpacingAndZoomFromDest[0] / aPixelSpacingAndZoomFromSource[0] ;
                                    RENDER_PARAMS renderParams = getRenderControl().getHdrcRenderParamsCached();
                                    if ( renderParams != null ){
                                        double oldZoom = aPixelSpacingAndZoomFromDest[1] ;
                                        double newZoom = aPixelSpacingAndZoomFromSource[1] * ratio ;
                                        // apply the new zoom only when it changed
                                        if ( oldZoom != newZoom ){
                                            // Zoom takes an integer percentage, so the value is
                                            // truncated: 1.237 becomes 123. The comparison above
                                            // is on doubles, so a change smaller than one percent
                                            // still issues a command.
                                            new Zoom( (int)( newZoom * 100 ), false ).execute( this );
                                            updateWindowTitle();
                                        }
                                        // if this zoom event was not triggered by a command, let's preserve the panning if possible
                                        if ( ! ( (ZoomChangedSeriesWindowEvent) theEvent ).isEventTriggeredFromCommand() ){
                                            RENDER_PARAMS newRenderParams = renderParams.ourClone();
                                            newRenderParams.Mask = 14;
                                            if ( newRenderParams.Transform != null ){
                                                VECTOR3D OffsetVector = newRenderParams.Transform.getOffsetVector();
                                                VECTOR3D zeroVector = new VECTOR3D( 0, 0, 0 );
                                                VECTOR3D zVector = newRenderParams.Transform.getZVector();
                                                VECTOR3D normal = zVector;
                                                // The z vector is used both as plane normal and line
                                                // direction, with the line through the origin, so
                                                // lambda is (offset·z)/(z·z). For example, offset
                                                // (3, 4, 5) and z (0, 0, 2) give 10 / 4 = 2.5 and
                                                // the point (0, 0, 5): the in-plane part of the
                                                // offset is dropped and only the depth along the
                                                // view axis remains.
                                                double lambda = OffsetVector.sub(zeroVector).dot( zVector ) / normal.dot( zVector );
                                                VECTOR3D intersectOfPlaneZAxisAndLineZAxis = normal.scale(lambda).add(zeroVector);
                                                // Writing the projected point into the translation
                                                // column recentres the view on its z axis while
                                                // keeping the current slice depth.
                                                newRenderParams.Transform.m14 = intersectOfPlaneZAxisAndLineZAxis.x;
                                                newRenderParams.Transform.m24 = intersectOfPlaneZAxisAndLineZAxis.y;
                                                newRenderParams.Transform.m34 = intersectOfPlaneZAxisAndLineZAxis.z;
                                                try {
                                                    getRenderControl().setHdrcRenderParams( newRenderParams );
                                                    getRenderControl().asHdrcRenderControl().render();
                                                } catch (IOException anException) {
                                                    itsLogger.error("Could not reset pan after DFOV enabled.", anException);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            itsLogger.warn("handle zoom changed event: received a zoom changed event when DFOV is off.") ;
                        }
                    }
                } else if (theEvent instanceof ThreedPositionUpdateSeriesWindowEvent) {
                    try {
                        RENDER_PARAMS aThreeDRenderParams = itsRenderControl.getHdrcRenderParamsCached();

                        Point3d tempPoint = ((ThreedPositionUpdateSeriesWindowEvent)theEvent).getPosition();
                        // The point's signed distance from the current view plane is what
                        // applyDelta receives. Any failure, including missing cached params or a
                        // null transform, is logged and the event is dropped.
                        double distance = getDistanceFromPointToPlane(tempPoint, aThreeDRenderParams);

                        applyDelta(itsRenderControl, aThreeDRenderParams.Transform, distance, false, 0 );

                    } catch (Exception anException) {
                        itsLogger.warn( "Problem setting params for related window.", anException );
                    }
                }
            }
        }
    }

    private double getDistanceFromPointToPlane(Point3d point, RENDER_PARAMS a3DRenderParams){
        double distance = 0;
        PLANEEQF aPlaneEquation = hdrc3DHelpers.getPlaneEquation( a3DRenderParams.Transform );

        // signed distance of a point (x0, y0, z0) from a plane Ax + By + Cz + D = 0 is
        // ( Ax0 + By0 + Cz0 + D ) /  sqrt( A2 + B2 + C2 )
        double denominator =  Math.sqrt( aPlaneEquation.getA() * aPlaneEquation.getA() +
                                     aPlaneEquation.getB() * aPlaneEquation.getB() +
                                     aPlaneEquation.getC() * aPlaneEquation.getC() );

        // For example, the plane z = 2 (A = 0, B = 0, C = 1, D = -2) and the point (1, 1, 5) give
        // (5 - 2) / 1 = 3. The sign tells which side of the plane the point lies on.
        distance =(aPlaneEquation.getA() * point.x + aPlaneEquation.getB() * point.y + aPlaneEquation.getC() * point.z + aPlaneEquation.getD()) /  denominator;

        return distance;
    }

    /**
     * Create the title button bar.
     * @param theReadOnlyImageSet the imageset
     * @param isFloatableWindow whether this is a floatable window (or grouped if false)
     * @return the title button bar
     */
    private TitleButtonBar createTitleButtonBar(ReadOnlyImageSet theReadOnlyImageSet, boolean isFloatableWindow ) {
        TitleButtonBar aTitleButtonBar = new TitleButtonBar( this,
                getTitleButtonBarPreferenceString(isFloatableWindow), theReadOnlyImageSet );

        // Any failure while styling the progress bar is ignored, and the bar is returned without
        // the styling.
        try {
            // set up the progress bar
            JProgressBar aProgressBar = aTitleButtonBar.getProgressBar();

            if( aProgressBar != null ){
                aProgressBar.setUI(new TitleButtonBarProgressBarUI());
                aProgressBar.setOpaque( true );
                aProgressBar.setBackground( aTitleButtonBar.getBackground() );
                aProgressBar.setForeground( Color.blue.darker() ) ;
                // The progress text is 3 points smaller than the physical icon size.
                int fontSize = FontIconSizeUtils.getFontPhysicalIconSize() - 3 ;
                aProgressBar.setFont( new Font( "Arial", Font.BOLD, fontSize ) );
            }
        }
        catch ( Exception e ){
        }

        return aTitleButtonBar;
    }
    
    /**
     * Starts building the render context in the background.
     * @param theThreeDServer the 3D server to use
     */
    private void startRenderContextBuilding (final ThreeDServer theThreeDServer) {
        Runnable aRunnable = new Runnable() {
            public void run() { 
                itsLogger.info( "Started building 3D RenderContext" );
                // The builder reference is kept so it can be reached while loading;
                // initRenderControl clears it again.
                itsBackgroundRenderContextBuilder = new BackgroundRenderContextBuilder( AbstractSeries3DWindow.this, getImageSet(), theThreeDServer,
                    new BackgroundRenderContextBuilder.BackgroundRenderContextLoadListener() {
                        public void renderContextBuilt( RenderContext theRenderContext, Background3DLoadListener theListener ) {
                            renderContextBuildingComplete( theRenderContext, theListener );
                        }
                    } );
            }
        };
        // The build is queued on the event thread only when the server is running. Otherwise
        // nothing is built and the preview shows the waiting or error message, depending on
        // whether the server is still starting.
        if ( theThreeDServer.isServerRunning() )
            SwingUtilities.invokeLater( aRunnable );
        else {
            if (theThreeDServer.getThreeDServerState() == ThreeDServer.ThreeDServerState.STARTING)
                itsMessage = waitMeessage;
            else
                itsMessage = errormessage;
        }
    }

    /**
     * Updates the render control to show it's loaded.
     * @param theRenderContext the render context
     * @param theListener the listen to update
     */
    protected void renderContextBuildingComplete (RenderContext theRenderContext, Background3DLoadListener theListener) {
        initRenderControl( theRenderContext, theListener );
    }

    private static final Object threeDServerLock = new Object();

    private static final String waitMeessage = "Please wait... 3D volume is loading.";
    private static final String errormessage = "Error while loading 3D volume.";
    private static final String noFusionMessage = "Fusion is not possible.\nIt is not supported for these series.";
    private static final String yesFusionMessage = "Fuse Series";
    private static final String displaySeriesMessage = "Display Series";

    /**
     * Installs the built render context in the render control, or shows an error message when the render
     * context cannot be used.
     * @param theBackgroundListener optional 2D loading listener
     * @param theRenderContext render context to show
     */
    public void initRenderControl( RenderContext theRenderContext, Background3DLoadListener theBackgroundListener ) {
        if( itsRenderControl != null ) {
            // The lock is static, so installing render contexts is serialized across all 3D
            // windows, not just within this one.
            synchronized (threeDServerLock) {
                // The context is installed only when it exists, loaded without error and the 3D
                // server is running; otherwise the error message is shown in the preview panel.
                if ( theRenderContext != null && theRenderContext.hasLoadError() == false && theRenderContext.is3DServerRunning() ) {
                    setRenderContext( theRenderContext );
                    // Update the Slab thickness
                    itsCurrentSlabThickness = (float)getMinimumSlabThickness();
                    // The cached render params are handed over together with the context.
                    itsRenderControl.setRenderContext( itsRenderContext, itsRenderParamsCachedWhileCrashing );

                    // Component changes run on the event thread. The render control takes the
                    // preview panel's size before the panel is removed, so it starts at the size
                    // already laid out.
                    Runnable aRunnable = new Runnable() {
                        public void run() {
                            hdrcRenderControl aHdrcRenderControl = itsRenderControl.asHdrcRenderControl();
                            if( itsPreviewPanel != null && itsRenderControl != null ) {
                                aHdrcRenderControl.setSize( itsPreviewPanel.getSize() );
                                remove( itsPreviewPanel );
                            }

                            add( aHdrcRenderControl, BorderLayout.CENTER );
                            aHdrcRenderControl.requestFocusInWindow();
                            aHdrcRenderControl.updateImageSize(true);
                            doLayout();

                            // An ALIGNED base orientation is applied again once the control is
                            // shown.
                            if( RenderControl.Orientation3D.ALIGNED == itsRenderControl.getBaseOrientation() )
                                itsRenderControl.setCurrentOrientation( RenderControl.Orientation3D.ALIGNED );
                        }
                    };

                    SwingUtilities.invokeLater( aRunnable );

                    // Only Series3DWindow gets the title bar's progress bar for background loading
                    // progress.
                    if( theBackgroundListener != null && itsTitleButtonBar != null && this instanceof Series3DWindow )
                        theBackgroundListener.setProgressBar( itsTitleButtonBar.getProgressBar() );

                    // Re-apply the saved settings when the window is not managed by a Series3DWindowManager
                    if ( ! ( getOwner() instanceof Series3DWindowManager ) ){
                        // Windows outside a Series3DWindowManager are expected never to be grouped
                        // viewports; their saved settings are applied after the context is
                        // installed.
                        assert( ! itsIsGroupedViewPort );
                        restoreSettings() ;
                        repaint();
                    }
                } else {
                    itsMessage = errormessage;
                    repaint();
                }
            }
        }
        // The builder reference is cleared on every path, including failure and a missing render
        // control.
        itsBackgroundRenderContextBuilder = null;
    }

    /**
     * Create the HDRenderer. Derived classes may override this.
     * @param theRenderContext the render context to use
     * @param theRenderParams parameters for the newly created render control
     * @param theBaseOrientation base orientation of the new window
     * @param theInitialViewPortSize the size for this window when it is created.
     * @param theIsGroupViewPort whether the Render Control is part of a group of view ports.
     * @param theIsClone3dWindow true if this RC is a clone, false if it's not cloned
     * @return RenderControl
     */
    protected RenderControl createRenderControl( RenderContext theRenderContext, RENDER_PARAMS theRenderParams, RenderControl.Orientation3D theBaseOrientation, Rectangle theInitialViewPortSize, boolean theIsGroupViewPort, boolean theIsClone3dWindow ) {
        return new RenderControlSingle( theRenderContext, theRenderParams, theBaseOrientation, theInitialViewPortSize, theIsGroupViewPort, theIsClone3dWindow, isMprWindow() );
    }

    /**
     * Initialization of HDRenderer for a 3D window.
     */
    protected void initializeRenderControl() {
        // Old mouse listeners are removed first, so calling this again on the same render control
        // does not stack duplicate listeners.
        if( itsRenderControl != null ){
            hdrcRenderControl aRenderControl = itsRenderControl.asHdrcRenderControl();

            // remove mouse listeners that may remain from a previous use of the render control
            removeAllMouseListeners( itsRenderControl );

            itsRenderControlMouseListener = new RenderControlMouseListener( itsRenderControl );
            aRenderControl.addMouseListener( itsRenderControlMouseListener );

            aRenderControl.addDrawListener( this );
            itsRenderWindowEventHandler = new FoviaWindowEventHandler( this, aRenderControl );
            // The superclass mouse listener is added to both the render control and this window,
            // so events reach it wherever the pointer is.
            aRenderControl.addMouseListener( getSuperClassMouseListener() );
            this.addMouseListener( getSuperClassMouseListener() );
        }
    }
}
