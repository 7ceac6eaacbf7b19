package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.ThreeDCursorIcon;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.util.CursorManager;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.command.abstractseries.Page;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.container.SelectedPanel;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.container.ThreeDCursorChangedSeriesWindowEvent;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.apache.log4j.Logger;

/**
 * The '3D Cursor' action.
 */
public class ThreeDCursor extends ImageWindowCommandAdapter
{
    private static final Logger m_logger = Logger.getLogger(ThreeDCursor.class);


    /**
     * The default 3D cursor.
     */
    private static final Cursor its3DCursor = CursorManager.getCustomCursor("cursors/ThreeDCursor.png", 10, 10);

    /**
     * The 3D cursor indicating that you are about to pick a cursor position.
     */
    private static final Cursor its3DCursorHotSpot = CursorManager.getCustomCursor("cursors/ThreeDCursorHotSpot.png", 6, 7);

    /**
     * The current cursor.
     */
    private static Cursor itsCurrentCursor = its3DCursor;

    private Point itsPreviousImageLocation;
    private java.awt.Dimension itsPreviousImageDimension;

    public Cursor getCursor()
    {
        return itsCurrentCursor;
    }

    /**
     * Invoked when a key has been pressed.
     */
    public void keyPressed(KeyEvent theEvent)
    {
        // The result of findImageWindow is dereferenced without a null check.
        m_logger.info("keyPressed: setting 3D cursor mouse mode");
        MouseModeSet aToolManager = findImageWindow(theEvent.getSource()).getSeriesWindow().getMouseModeHandler();
        aToolManager.setInternalMouseMode("mouseMode3DCursor", true);
    }

    public void mousePressed(MouseEvent theEvent, Object theSource)
    {
        // The hot-spot cursor is shown only from press until release, when the default comes back.
        // The field is static, so every instance of this command shares it.
        itsCurrentCursor = its3DCursorHotSpot;
        super.mousePressed(theEvent, theSource);
        // handleUpdateEvent casts theSource to ImageWindow without a check, so press, drag and
        // wheel events must come from an image window. Only mouseReleased tests the type.
        handleUpdateEvent(theEvent, theSource);
    }

    public void mouseDragged(MouseEvent theEvent, Object theSource)
    {
        super.mouseDragged(theEvent, theSource);
        handleUpdateEvent(theEvent, theSource);
        //Consuming event to avoid highlight of selected series
        theEvent.consume();
    }

    public void mouseReleased(MouseEvent theEvent, Object theSource)
    {
        itsCurrentCursor = its3DCursor;
        super.mouseReleased(theEvent, theSource);

        // need to reset the mouse paint now...
        // (check just in case we go into this when the theSource was a StudyWindow/SeriesWindow)
        if (theSource instanceof ImageWindow)
        {
            ((ImageWindow)theSource).removeThreeDCursor();
            // Clearing the location forces the next press to draw a fresh cursor even at the same
            // pixel, since the icon was just removed.
            itsPreviousImageLocation = null;
            
            //Iterate through all the windows 
            //to remove the 3D cursor visible
            removeAllThreeDCursor((ImageWindow)theSource);
        }
    }

    public void mouseWheelMoved(MouseWheelEvent theEvent, Object theSource)
    {
        super.mouseWheelMoved(theEvent, theSource);

        // Only unit wheel scrolls page the image and move the cursor; other scroll types stop
        // after the superclass handling.
        if (theEvent.getScrollType() != MouseWheelEvent.WHEEL_UNIT_SCROLL)
        {
            m_logger.info("mouseWheelMoved: skipping unit scroll event");
            return;
        }

        Page aPage = new Page("up");
        // The update runs after paging, so it reads the window's image model and frame as they
        // stand after the page step.
        aPage.mouseWheelMoved(theEvent, theSource);
        handleUpdateEvent(theEvent, theSource);
    }

    /**
     * Remove the 3D cursor from all the images in all the series
     * of all the studies
     */
    private void removeAllThreeDCursor(ImageWindow theSource) 
    {
        // Any null link in the chain from window to study window manager makes this a silent
        // no-op.
        if(theSource != null)
        {    
            //Get the image view container from the image window
            ImageViewerContainer anImageViewerContainer = theSource.getImageViewerContainer();
            if (anImageViewerContainer != null) 
            {
                //Get the image content panel
                ImageViewerContentPane anImageViewerContentPane = 
                    anImageViewerContainer.getImageViewerContentPane();
                if (anImageViewerContentPane != null) 
                {
                    StudyWindowManager aStudyWindowManager = 
                        anImageViewerContentPane.getStudyWindowManager();
                    removeThreeDCursor(aStudyWindowManager);
                }
            }
        }
    }

    /**
     * Removes the 3D cursor from the given study window manager.
     * @param theStudyWindowManager
     */
    private void removeThreeDCursor(StudyWindowManager theStudyWindowManager) 
    {
        if(theStudyWindowManager != null)
        {    
            //Get All the window from one tabbed pane and the floating dialogs        
            removeThreeDCursor(theStudyWindowManager.getWindows());
            // Both the tabbed windows and the floating windows are cleared.
            removeThreeDCursor(theStudyWindowManager.getFloatableWindows());
        }
    }
    
    /**
     * Removes the 3d cursor from the given array of StudyWindows. 
     * @param theStudyWindows
     */
    private void removeThreeDCursor(StudyWindow[] theStudyWindows) 
    {
        if(theStudyWindows != null)
        {
            for(int i = 0; i < theStudyWindows.length; i++)
            {
                if(theStudyWindows[i] != null)
                {
                    SeriesWindowManager aSeriesWindowManager = 
                        theStudyWindows[i].getSeriesWindowManager();    
                    if(aSeriesWindowManager != null)
                    {
                        // This overload does not check its argument for null, so callers must.
                        removeThreeDCursor(aSeriesWindowManager);
                    }
                }
            }
        }
    }

    /**
     * Removes the 3D cursor from the given series window manager.
     * @param theSeriesWindowManager
     */
    private void removeThreeDCursor(SeriesWindowManager theSeriesWindowManager) 
    {
        //Get All the window from the series manager
        DragAndDropWindow[] aWindows = theSeriesWindowManager.getWindows();
        // Loop through windows and find the image window
        if(aWindows != null)
        {
            for(int i = 0; i < aWindows.length; i++)
            {
                // Only Series2DWindow entries hold image windows here; other window kinds are
                // skipped.
                if(aWindows[i] instanceof Series2DWindow)
                {
                    ImageWindowManager aImageWindowManager =
                        ((Series2DWindow)aWindows[i]).getImageWindowManager();
                    if(aImageWindowManager !=null)
                    {
                        // Find out all the images within a series and remove
                        // the 3D cursor
                        SelectedPanel[] imageWindows = 
                            aImageWindowManager.getWindows();
                        if(imageWindows != null)
                        {
                            for(int j = 0; j < imageWindows.length; j++)
                            {
                                if(imageWindows[j] instanceof ImageWindow)
                                {
                                    ((ImageWindow)imageWindows[j])
                                    .removeThreeDCursor();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the icon that displays the position of the tool to the user.
     */
    private void handleUpdateEvent(MouseEvent theEvent, Object theSource)
    {
        ImageWindow anImageWindow = (ImageWindow) theSource;

        Point2d aMousePoint2d = new Point2d(theEvent.getPoint().x, theEvent.getPoint().y);
        Point2d aMousePointInImageCoordinates = 
            PresentationStateUtils.getPointInImageCoordinates(anImageWindow, aMousePoint2d);

        // need to figure out which planes this maps to in all other open series and
        // notify all those series (a range of Series2DWindows) that registered to listen to this
        // series selected event (we let StudyWindowManager handle this)...
        notifyListeners(anImageWindow, aMousePointInImageCoordinates);
        
        // The casts truncate toward zero, so image coordinates (12.7, 3.2) give (12, 3). Moves
        // within one pixel keep the same location and skip the redraw below.
        Point aNewImageLocation = new Point ((int)aMousePointInImageCoordinates.x, (int)aMousePointInImageCoordinates.y);
        // Please note that int[] aDimension is Dcim Coordinate
        int[] aDimension = new int[2];
        anImageWindow.getImageModel().getDimensions(aDimension);
        java.awt.Dimension aNewDimension = new java.awt.Dimension(aDimension[0]
                ,aDimension[1]);

        // Update the display only when the 
        // 1. Location has been changed
        // 2. Dimension has been change
        // 3. This will be the defaulr case 
        if (itsPreviousImageLocation == null || 
        		aNewDimension == null || 
        		! itsPreviousImageLocation.equals(aNewImageLocation) || 
        		! itsPreviousImageDimension.equals(aNewDimension))
        {
        	ThreeDCursorIcon aCrosshair = anImageWindow.getThreeDCursor();
            if(aCrosshair == null)
            {
            	aCrosshair = new ThreeDCursorIcon(aNewImageLocation, aNewDimension);
                anImageWindow.setThreeDCursor(aCrosshair);
            }
            else
            {
            	// Only the location needs updating when the dimension is unchanged
            	if( itsPreviousImageDimension != null && itsPreviousImageDimension.equals(aNewDimension))
            	{
            		// When the dimension matches the last recorded one only the location is passed
            		// on; otherwise both are.
            		aCrosshair.update(aNewImageLocation);
            	}
            	else
            	{
            		aCrosshair.update(aNewImageLocation, aNewDimension);
            	}
            }
        	// The location and dimension are recorded only after a redraw, so the next event is
        	// compared with what was last drawn.
        	itsPreviousImageLocation = aNewImageLocation;
        	itsPreviousImageDimension = aNewDimension;
        }
    }

    /**
     * Notifies the listener that the pointer has moved
     * @param theWindow the current ImageWindow
     * @param theCursorPoint the new cursor point in image coords
     */
    private void notifyListeners(ImageWindow theWindow, Point2d theCursorPoint)
    {
        // dispatch an event that contains information about where on the
        // current image the grab pointer is appearing...
        Image aCurrentImage = theWindow.getImageModel();
        int aCurrentFrameNumber = theWindow.getImageFrameNumber();

        // Only an image whose owner's owner is a Series2DWindow sends an event. The caller still
        // draws the local cursor when this returns early.
        if (!(theWindow.getOwner().getOwner() instanceof Series2DWindow))
        {
            m_logger.warn("notifyListeners: should never have been called !!");
            return;
        }
         
        // get the series from the current selected image...
        Series2DWindow source2DWindow = ((Series2DWindow) theWindow.getOwner().getOwner());
            
        // see if this view is involved in a manual link...
        Image aReferenceImage = source2DWindow.getManualLinkReferenceImage(aCurrentImage, aCurrentFrameNumber);
        Point3d aSourceManualLinkPositionalDelta = null;
            
        // With a manual link, the delta is the cursor's patient position minus the reference image
        // position on each axis; cursor (10, 20, 30) and reference (4, 5, 6) give (6, 15, 24).
        // Without a reference image the delta stays null.
        if (aReferenceImage != null)
        {
            ImageOrientationPositionSpacingAndSize aCurrentPlane = aCurrentImage.getImagePlanePositionAndBounds(aCurrentFrameNumber);
            ImagePositionRelativeToPatient aCurrentPosition = aCurrentPlane.getImagePositionRelativeToPatient(theCursorPoint.x, theCursorPoint.y);

            // the delta is the cursor position relative to the reference image position
            ImagePositionRelativeToPatient aReferencePosition = aReferenceImage.getImagePositionRelativeToPatient(aCurrentFrameNumber);
            aSourceManualLinkPositionalDelta = aCurrentPosition.getPosition();
            aSourceManualLinkPositionalDelta.x -= aReferencePosition.getX();
            aSourceManualLinkPositionalDelta.y -= aReferencePosition.getY();
            aSourceManualLinkPositionalDelta.z -= aReferencePosition.getZ();
        }

        ThreeDCursorChangedSeriesWindowEvent anEvent; 
        anEvent = new ThreeDCursorChangedSeriesWindowEvent(theWindow, theCursorPoint, aSourceManualLinkPositionalDelta);
        // The event goes out through the same owner chain checked above.
        theWindow.getOwner().getOwner().notifyListeners(anEvent);
    }

    /**
     * Returns true if this command is supported based on an actual image.
     */
    public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex)
    {
        boolean anIsSupported = false;
        if (theImageSet != null)
        {
            // A null image set makes the command unsupported; otherwise isValidFor3d decides.
            anIsSupported = theImageSet.isValidFor3d();
        }
        return anIsSupported;
    }
}
