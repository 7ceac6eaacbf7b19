/*
 * Builds and shows the annotation right-click menu when the mouse is pressed over an annotation in
 * a 2D image window or a 3D window. mousePressed first checks whether a 3D window has a cine or
 * auto scroll running; if so, it stops it and the press goes no further. Otherwise it hands the
 * event to populateAnnotationRightClickMenu. That method hit-tests for an annotation under the
 * pointer and records it as the last selected annotation. It then asks the owning series window
 * for its annotation menu command to display the menu.
 */
package com.torvodor.viewer.command.abstractseries;

import com.torvodor.presentation.SpineLabeling.SpineLabelAnnotation;
import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.BTOSlicePositionIndicator;
import com.torvodor.renderer.presentation.CutLineAnnotation;
import com.torvodor.renderer.presentation.FreeTextAnnotation;
import com.torvodor.renderer.presentation.MaskGlassAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * This is the right click menu handler for Annotation.
 */
public class AnnotationRightClickMenu extends AbstractSeriesWindowCommandAdapter {

    /**
     * Overridden the super class mousePressed(). A running cine or auto scroll
     * in a 3D window is stopped; otherwise the annotationRightClickMenu is
     * requested.
     */
    @Override
    public synchronized void mousePressed(MouseEvent theMouseEvent, Object source) {

        // The base class handling runs first, before the 3D stop checks and before any menu work.
        super.mousePressed(theMouseEvent, source);

        AbstractSeriesWindow seriesWindow = findAbstractSeriesWindow(source);
        // Only 3D windows are checked for a running cine or auto scroll; 2D windows go straight to
        // the menu logic.
        if (seriesWindow instanceof AbstractSeries3DWindow) {
            AbstractSeries3DWindow realSeriesWindow = (AbstractSeries3DWindow) seriesWindow;
            // A press during cine or auto scroll stops playback, resets the internal mouse mode
            // and returns, so that press never opens the menu.
            if (realSeriesWindow.isCiniRunning()) {
                realSeriesWindow.getCiniController().stopCini();
                realSeriesWindow.getMouseModeHandler().resetInternalMouseMode();
                return;
            } else if (realSeriesWindow.isAutoScrollRunning()) {
                realSeriesWindow.getAutoScrollController().stopScroll();
                realSeriesWindow.getMouseModeHandler().resetInternalMouseMode();
                return;
            }
        }

        // The menu work is delegated to a new instance rather than this one, so nothing it does
        // touches fields of this command.
        AnnotationRightClickMenu aRightClickMenuInvoker = new AnnotationRightClickMenu();
        aRightClickMenuInvoker.populateAnnotationRightClickMenu(theMouseEvent, source, seriesWindow);
    }

    /**
     * This method populates the right click menu for the annotation under the
     * mouse, for both 2D image windows and 3D windows.
     */
    public boolean populateAnnotationRightClickMenu(MouseEvent theMouseEvent, Object theSource,
            AbstractSeriesWindow theSeriesWindow) {

        // Stays false when the source is neither window type, has no presentation state, or has no
        // eligible annotation under the pointer; callers can use it to tell whether a menu was
        // shown.
        boolean showAnnotationRightClickMenu = false;
        if (theSource instanceof ImageWindow) {
            ImageWindow anImageWindow = (ImageWindow) theSource;
            PresentationState aPresentationState = anImageWindow.getPresentationState();

            if (aPresentationState != null) {
                // The mouse point is converted from screen coordinates to image coordinates,
                // because the presentation state hit-tests annotations in image space.
                Point aPointInIC = PresentationStateUtils
                        .getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
                Annotation aSelectedAnnotation = aPresentationState.getSelectedAnnotation(aPointInIC, anImageWindow);
                // Spine labels, cut lines and slice position indicators never get this menu. For
                // example, a hit on a CutLineAnnotation returns false and shows nothing.
                if (!(aSelectedAnnotation instanceof SpineLabelAnnotation)
                        && !(aSelectedAnnotation instanceof CutLineAnnotation)
                        && !(aSelectedAnnotation instanceof BTOSlicePositionIndicator)) {
                    if (aSelectedAnnotation != null) {
                        // Mask glass and free text annotations get the menu even when the series
                        // window hides annotations. Any other annotation type needs
                        // isAnnotationsVisible() to be true.
                        if ((aSelectedAnnotation instanceof MaskGlassAnnotation)
                                || (aSelectedAnnotation instanceof FreeTextAnnotation)
                                || theSeriesWindow.isAnnotationsVisible()) {
                            // The hit annotation is stored as the last selected one before the
                            // menu is requested, so it is already set when the menu appears.
                            anImageWindow.getPresentationState().updateLastSelectedAnnotation(aSelectedAnnotation);
                            showAnnotationRightClickMenu = true;
                            showAnnotationRightClickMenu(theMouseEvent, theSource, theSeriesWindow);
                        }
                    }
                }
            }
        } else if (theSource instanceof AbstractSeries3DWindow) {
            // In the 3D case the source itself is the window, and the hit test uses the raw mouse
            // point with no coordinate conversion.
            AbstractSeries3DWindow anSeries3DWindow = (AbstractSeries3DWindow) theSource;
            ThreeDAnnotation aSelectedAnnotation = anSeries3DWindow.getSelectedAnnotation(theMouseEvent
                    .getPoint());
            if (aSelectedAnnotation != null) {
                anSeries3DWindow.updateLastSelectedAnnotation(aSelectedAnnotation);
                showAnnotationRightClickMenu = true;
                showAnnotationRightClickMenu(theMouseEvent, theSource, theSeriesWindow);
            }
        }
        return showAnnotationRightClickMenu;
    }

    /**
     * This method requests the annotationRightClickMenu from the series window
     * 
     * @param theMouseEvent
     * @param theSource
     * @param theSeriesWindow
     */
    private void showAnnotationRightClickMenu(MouseEvent theMouseEvent, Object theSource,
            AbstractSeriesWindow theSeriesWindow) {
        // The series window supplies the menu command. If it has none, nothing is shown, yet the
        // caller has already set its result to true.
        CommandAdapter aAnnotationRightClickMenu = theSeriesWindow.getAnnotationRightClickMenu();
        if (aAnnotationRightClickMenu != null) {
            ((CommandMenu) aAnnotationRightClickMenu).showAnnotationRightClickMenu(theMouseEvent, theSource);
        }
    }
}
