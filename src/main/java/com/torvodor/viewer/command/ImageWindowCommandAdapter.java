/*
 * Turns a keyboard event into a command run against an ImageWindow. findImageWindow maps the event
 * source to an ImageWindow, whether the source is a render window, an image window, a series
 * window, a study window or a study window manager. keyPressed then follows that window's owners
 * to the series image set. It runs execute only when the window has an image model and the command
 * supports the study and image set. The cursor does not depend on the source, and the command has
 * no toggle state.
 */
package com.torvodor.viewer.command;

import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.BreastLandmarksSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render.RenderWindow;

import java.awt.Cursor;
import java.awt.event.KeyEvent;

import org.apache.log4j.Logger;

public class ImageWindowCommandAdapter extends CommandAdapter {

    /**
     * Logger for this class
     */
    private static final Logger itsLogger =
        Logger.getLogger(ImageWindowCommandAdapter.class);

    /**
     * Finds the ImageWindow to work with for the given source window.
     *
     * @param sourceWindow container of source
     * @return ImageWindow instance or null if not spec-compliant container is provided
     */
    protected ImageWindow findImageWindow(Object sourceWindow) {
        ImageWindow theWindow = null;
        /*
         * Based upon the type of the sourceWindow, find the proper ImageWindow object to work with.
         */
        if (sourceWindow instanceof RenderWindow) {
            // A render window resolves to the image window that owns it.
            theWindow = ((RenderWindow)sourceWindow).getOwner();
        } else if (sourceWindow instanceof ImageWindow) {
            theWindow = (ImageWindow)sourceWindow;
        } else if (sourceWindow instanceof SeriesKeyImageWindow) {
            theWindow = ((SeriesKeyImageWindow)sourceWindow).getFirstImageWindow();
        } else if (sourceWindow instanceof Series2DWindow) {
            theWindow = ((Series2DWindow)sourceWindow).getFirstImageWindow();
        } else if (sourceWindow instanceof BreastLandmarksSeriesWindow) {
            theWindow = ((BreastLandmarksSeriesWindow)sourceWindow).getFirstImageWindow();
        } else if (sourceWindow instanceof StudyWindow) {
            // In a study window, a selected 2D series gives its selected image window; any other
            // selection gives the manager's first image window. With no series manager, the result
            // stays null.
            StudyWindow aStudyWindow = (StudyWindow)sourceWindow;
            SeriesWindowManager aSeriesWindowManager = aStudyWindow.getSeriesWindowManager();
            if (aSeriesWindowManager != null) {
                AbstractSeriesWindow aSelectedSeriesWindow = aSeriesWindowManager.getSelectedSeriesWindow();
                if (aSelectedSeriesWindow instanceof Series2DWindow) {
                    theWindow = ((Series2DWindow)aSelectedSeriesWindow).getSelectedImageWindow();
                } else {
                    theWindow = aSeriesWindowManager.getFirstImageWindow();
                }
            }
        } else if (sourceWindow instanceof StudyWindowManager) {
            // A study window manager resolves through its primary study window, using the same
            // selection rule as the study window branch.
            StudyWindow aPrimaryStudyWindow = ((StudyWindowManager)sourceWindow).getPrimaryStudyWindow();
            if (aPrimaryStudyWindow != null) {
                SeriesWindowManager aSeriesWindowManager = aPrimaryStudyWindow.getSeriesWindowManager();
                if (aSeriesWindowManager != null) {
                    AbstractSeriesWindow aSelectedSeriesWindow = aSeriesWindowManager.getSelectedSeriesWindow();
                    if (aSelectedSeriesWindow instanceof Series2DWindow) {
                        theWindow = ((Series2DWindow)aSelectedSeriesWindow).getSelectedImageWindow();
                    } else {
                        theWindow = aSeriesWindowManager.getFirstImageWindow();
                    }
                }
            }
        } else {
            // Any other type, including null, is logged and yields null.
            itsLogger.warn("findImageWindow: invalid window type: " + (sourceWindow != null ? sourceWindow.toString() : "null"));
        }
        return theWindow;
    }

    /**
     * Get the mouse cursor that should be set when the command is active.
     */
    @Override
    public Cursor getCursor(Object source) {
        // The source is ignored; every window gets the same cursor as the no-argument getCursor.
        return getCursor();
    }

    /**
     * Perform the command associated with this instrument.  See base class
     * for details.
     */
    @Override
    public void keyPressed(KeyEvent e) {
        ImageWindow imagewindow = findImageWindow(e.getSource());
        StudyManager aStudyManager = null;

        if (imagewindow != null) {
            // The study manager is only looked up when a window was found, so a null window leaves
            // it null.
            aStudyManager = imagewindow.getStudyManager();
        }

        ReadOnlyImageSet aReadOnlyImageSet = null;
        if (aStudyManager != null) {
            // imagewindow is non-null here, because aStudyManager can only be set when a window
            // was found.
            ImageWindowManager anImageWindowManager = imagewindow.getOwner();
            if (anImageWindowManager != null) {
                AbstractSeriesWindow anAbstractSeriesWindow = anImageWindowManager.getOwner();
                if (anAbstractSeriesWindow != null) {
                    // If any owner along ImageWindow to manager to series window is missing, the
                    // image set stays null.
                    aReadOnlyImageSet = anAbstractSeriesWindow.getImageSet();
                }
            }
        }

        // A null image set skips the support check, so the command still runs when the window has
        // an image model.
        if (imagewindow != null && imagewindow.getImageModel() != null &&
            (aReadOnlyImageSet == null || this.isSupported(aStudyManager, aReadOnlyImageSet.getStudy(), aReadOnlyImageSet, -1))) {
        	// The key modifiers are recorded just before execute, and only when the command
        	// actually runs.
        	setModifiers(e.getModifiers());
            execute(imagewindow);
        }
    }
    /**
     * Return true if this instrument has a toggle on/off state.
     */
    @Override
    public boolean hasToggleState() {
        // Each key press runs the command once; no on/off state is kept between presses.
        return false;
    }

}
