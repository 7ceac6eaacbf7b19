/*
 * Lets the user calibrate an image's pixel spacing by drawing a line over a known distance and
 * typing its real length. When a manual calibration already exists, a press first asks whether to
 * remove it, replace it or cancel. If there is none, the press asks before it discards annotations
 * from external viewers. mousePressed creates a CalibrationAnnotation in edit state, mouseMoved
 * and mouseDragged move its end point, and mouseReleased turns the line length into row and column
 * spacing and switches to line measurement. The instance fields carry one gesture from press to
 * release, and the static flag stops two windows prompting at once.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.CalibrationAnnotation;
import com.torvodor.renderer.presentation.GraphicAnnotationObject;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.CalibrationDialog;
import com.torvodor.viewer.synth.ui.ManualCalibrationChangeConfirmationDialog;
import com.torvodor.viewer.synth.ui.common.UICommonUtil;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

 public class CalibrationTool extends AnnotationTool {

    private static final Logger itsLogger = Logger.getLogger(CalibrationTool.class);
    /**
     * The start and end points are in image coordinates; a non-null m_startPoint means a gesture
     * is in progress, and mouseReleased clears all these fields.
     */
    private CalibrationAnnotation m_calibrationAnnotation = null;
    private Point m_startPoint, m_endPoint;
    /**
     * Holds the annotation or the pixel-spacing pair in force before a replace, so
     * restoreOldCalibrationAnnotation can put it back if the new line is discarded or the dialog
     * is cancelled.
     */
    private CalibrationAnnotation m_oldCalibrationAnnotation = null;
    private double m_oldPSCalibrationValues[] = null;

    /**
     * Custom cursor whose hotspot is at (10, 10) in the image.
     */
    private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/CalibrationCursor.png", 10, 10);

    /**
     * Static, so it is shared by every window; it is true only while
     * showCalibrationConfirmationDialog has its modal dialog open.
     */
    private static boolean colibrationConfirmationDialogDisplayed = false;


    /**
     * Returns one "Calibrate Image" item, enabled only when isCalibrationRequired holds for the
     * window; its listener carries the window as its source.
     */
    public JMenuItem [] getMenuItem(Object theSource) {

        ImageWindow imageWindow = findImageWindow(theSource);

        JMenuItem[] menuItems  = new JMenuItem[1];
        menuItems[0] = new JMenuItem("Calibrate Image");

        menuItems[0].setEnabled(PresentationStateUtils.isCalibrationRequired(imageWindow));

        menuItems[0].addActionListener(createActionListenerWithSource(imageWindow));

        return menuItems;
    }

    /**
     * Switches the series window into the calibrate mouse mode only when calibration is required;
     * a missing series window or handler leaves the mode unchanged.
     */
    public void execute(Object theSource) {

        ImageWindow imageWindow = findImageWindow(theSource);
        if (PresentationStateUtils.isCalibrationRequired(imageWindow)) {
            AbstractSeriesWindow aSeriesWindow = imageWindow.getSeriesWindow();
            if (aSeriesWindow != null) {
                MouseModeSet aMouseModeHandler = aSeriesWindow.getMouseModeHandler();
                if (aMouseModeHandler != null) {
                    aMouseModeHandler.setInternalMouseMode("mouseModeCalibrate");
                }
            }
        }

    }


    public String getMouseModeNameOverride() {
        return "mouseModeCalibrate";
    }


    public Cursor getCursor() {
        return itsCursor;
    }

    /**
     * Starts a calibration line only when the press falls inside the rendered image bounds and, if
     * a manual calibration exists, the user chooses to replace it.
     */
    public void mousePressed(MouseEvent mouseEvent, Object source) {

        // A second press while a line is still open is ignored, so one gesture always ends in
        // mouseReleased before another starts.
        if (m_startPoint != null) {
            return;
        }
        ImageWindow imageWindow = (ImageWindow)source;

        if (!PresentationStateUtils.isCalibrationAllowed(imageWindow)) {
            itsLogger.warn("Trying to calibrate the image which cannot be calibrated");
            return;
        }

        PresentationState imageFrameIPS = imageWindow.getPresentationState();
        if (imageFrameIPS != null) {
            super.mousePressed(mouseEvent, source);

            // After a replace, the old calibration is held until release; a press in that state
            // starts nothing new.
            if (m_oldCalibrationAnnotation == null) {
                assert m_calibrationAnnotation == null;

                Point point = mouseEvent.getPoint();
                // Bounds are checked in screen coordinates before the point is converted, so a
                // press on the empty border starts no line.
                if (PresentationStateUtils.getRenderedImageBounds(imageWindow).contains(point)) {
                    Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, point);
                    m_startPoint = pointInIC;

                    m_endPoint = pointInIC;

                    // The dialog shows the first manual value formatted as "###.####", so 0.142857
                    // appears as "0.1429".
                    double aManualCalibrationValues[] = imageFrameIPS.getManualCalibrationValues();
                    if (aManualCalibrationValues != null) {
                        int option = showConfirmationDialog(imageWindow, aManualCalibrationValues);

                        if (option == ManualCalibrationChangeConfirmationDialog.REMOVE_CALIBRATION_OPTION) {
                            // remove manual calibration and do nothing else
                            imageFrameIPS.removeCalibrationAnnotation();
                            removeGenericAnnotations(imageFrameIPS);
                            // A spacing of -1.0, -1.0 is what this branch passes to clear the
                            // presentation spacing before measurements are recalculated;
                            // m_startPoint stays set until mouseReleased resets it.
                            imageFrameIPS.setPresentationPixelSpacing(-1.0, -1.0);
                            imageFrameIPS.calibrateMeasurements(imageWindow);

                            imageWindow.updateImageWindowOverlay();
                            return;

                        }
                        else if (option == ManualCalibrationChangeConfirmationDialog.CANCEL_OPTION) {
                            // Clearing the start point on cancel lets the next press begin a fresh
                            // gesture.
                            m_startPoint = null;
                            return;
                        }
                        else if (option == ManualCalibrationChangeConfirmationDialog.REPLACE_CALIBRATION_OPTION) {
                            //Replace manual calibration
                            m_oldCalibrationAnnotation = imageFrameIPS.getCalibrationAnnotation();
                            // Both the old annotation and the old spacing values are kept, and
                            // restoreOldCalibrationAnnotation prefers the annotation.
                            m_oldPSCalibrationValues = imageFrameIPS.getManualCalibrationValues();
                            imageFrameIPS.removeCalibrationAnnotation();

                            m_calibrationAnnotation = new CalibrationAnnotation(m_startPoint, m_endPoint, "");
                            m_calibrationAnnotation.setEditState(true);
                            m_calibrationAnnotation.updateLabel(imageWindow);

                            imageFrameIPS.setCalibrationAnnotation(m_calibrationAnnotation);
                            imageWindow.repaint();
                            imageWindow.updateImageWindowOverlay();
                        }
                    }
                    else {

                        // Calibrating removes annotations from external viewers, so the user is
                        // asked first and a "No" abandons the gesture.
                        if (hasGenericAnnotations(imageFrameIPS)) {
                            boolean yesRemove = showRemoveAnnotatoinsConfirmationDialog(imageWindow);
                            if (!yesRemove) {
                                m_startPoint = null;
                                return;
                            }
                        }

                        // The new line starts with zero length at the press point and stays in
                        // edit state until release.
                        m_calibrationAnnotation = new CalibrationAnnotation(m_startPoint, m_endPoint, "");
                        m_calibrationAnnotation.setEditState(true);
                        m_calibrationAnnotation.updateLabel(imageWindow);

                        imageFrameIPS.setCalibrationAnnotation(m_calibrationAnnotation);
                        imageWindow.repaint();
                    }
                }


            }


        }



    }

    /**
     * Moves update the line as well as drags; this is how the end point follows the pointer after
     * a replace, because mouseDragged skips updates while an old calibration is held.
     */
    public void mouseMoved(MouseEvent theEvent, Object theSource) {
        super.mouseMoved(theEvent, theSource);

        if (m_calibrationAnnotation != null && m_startPoint != null) {
            ImageWindow imageWindow = (ImageWindow)theSource;
            Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, theEvent.getPoint());
            m_endPoint = pointInIC;

            validatePoints(imageWindow.getPresentationState(), pointInIC);

            m_calibrationAnnotation.setEndPoint(m_endPoint);
            m_calibrationAnnotation.updateLabel(imageWindow);
            imageWindow.repaint();
        }
    }

    private int showConfirmationDialog(ImageWindow imageWindow, double theManualCalibrationValues[]) {

        DecimalFormat decimalFormat = new DecimalFormat("###.####");
        // The Synth look and feel is set only around the modal dialog and reset after it, so the
        // rest of the UI keeps the system look.
        LookAndFeelManager.setSynthLookAndFeel();
        int index = ManualCalibrationChangeConfirmationDialog.showDialog(UICommonUtil.getJFrame(imageWindow), imageWindow, decimalFormat.format(theManualCalibrationValues[0]));
        LookAndFeelManager.resetSystemLookAndFeel();
        return index;
    }

    private static boolean showRemoveAnnotatoinsConfirmationDialog(ImageWindow theWindow) {
        LookAndFeelManager.setSynthLookAndFeel();

        String aMessage = "Calibrating will remove all annotations created by external viewers. Do you want to continue ?";
        int anAnswer = JOptionPane.showConfirmDialog(theWindow, aMessage, "Calibration confirmation", JOptionPane.YES_NO_OPTION);
        LookAndFeelManager.resetSystemLookAndFeel();
        return anAnswer == JOptionPane.YES_OPTION;
    }

    /**
     * True during a replace gesture, where an old annotation or old spacing values were saved in
     * mousePressed.
     */
    private boolean hasOldManualCalibration() {
        return m_oldCalibrationAnnotation != null || m_oldPSCalibrationValues != null;
    }

    public void mouseDragged(MouseEvent mouseEvent, Object source) {

        super.mouseDragged(mouseEvent, source);

        // Dragging moves the end point only when no old calibration is held, and the point is
        // clamped to the display area size first.
        if (m_calibrationAnnotation != null && m_startPoint != null && !hasOldManualCalibration()) {

            ImageWindow imageWindow = (ImageWindow)source;
            Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, mouseEvent.getPoint());
            m_endPoint = pointInIC;

            validatePoints(imageWindow.getPresentationState(), pointInIC);

            m_calibrationAnnotation.setEndPoint(m_endPoint);
            m_calibrationAnnotation.updateLabel(imageWindow);
            imageWindow.repaint();
        }
    }


    /**
     * Ends the gesture: the new line is either discarded with the old calibration restored, or
     * turned into spacing values from the length the user enters; every path resets the gesture
     * fields.
     */
    public void mouseReleased(MouseEvent mouseEvent, Object source) {

        super.mouseReleased(mouseEvent, source);

        if (m_calibrationAnnotation != null && m_startPoint != null) {

            ImageWindow imageWindow = (ImageWindow)source;
            Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, mouseEvent.getPoint());
            m_endPoint = pointInIC;

            // The check runs on the start point and the release point in display space; when it
            // returns true, the new annotation is removed and the saved calibration is put back.
            if (PresentationStateUtils.isMeasurementLargeEnough(m_calibrationAnnotation.getStartPoint(imageWindow), mouseEvent.getPoint())) {

                PresentationState imageFrameIPS = imageWindow.getPresentationState();
                if (imageFrameIPS != null) {
                    imageFrameIPS.removeCalibrationAnnotation();
                    restoreOldCalibrationAnnotation(imageWindow);
                }
            }
            else {

                validatePoints(imageWindow.getPresentationState(), pointInIC);

                m_calibrationAnnotation.setEndPoint(m_endPoint);
                m_calibrationAnnotation.updateLabel(imageWindow);

                PresentationState imageFrameIPS = imageWindow.getPresentationState();
                if (imageFrameIPS != null) {


                    // Opens a modal dialog that returns the entered length, or
                    // INVALID_RULER_LENGTH when no usable length is given.
                    int calibrationValue = CalibrationDialog.showDialog(UICommonUtil.getJFrame(imageWindow), imageWindow);
                    
                    if (calibrationValue != CalibrationDialog.INVALID_RULER_LENGTH) {

                        double normalizedLengthPixels = getNormalizedLengthInPixels(imageWindow);
                        double aspectRatio = PresentationStateUtils.getPixelAspectRatio(imageWindow);

                        double scaledRowPixelSpacing = (double)calibrationValue / normalizedLengthPixels;
                        double scaledColumnPixelSpacing = scaledRowPixelSpacing * aspectRatio;

                        m_calibrationAnnotation.setClaibrationValue(new double[] {scaledRowPixelSpacing, scaledColumnPixelSpacing});

                        // Announces the annotation as NEW before the external annotations are
                        // removed and measurements are recalculated with the new spacing.
                        annotationChanged(imageWindow, m_calibrationAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.NEW);

                        removeGenericAnnotations(imageFrameIPS);

                        imageFrameIPS.calibrateMeasurements(imageWindow);

                        // After a successful calibration the tool hands over to line measurement.
                        MouseModeSet aMouseModeHandler = imageWindow.getOwner().getOwner().getMouseModeHandler();
                        if (aMouseModeHandler != null) {
                            aMouseModeHandler.setInternalMouseMode("mouseModeLineMeasurement", true);
                        }
                    }
                    else {
                        // On an invalid length the annotation is still announced, then removed,
                        // and the previous calibration, if any, is restored.
                        annotationChanged(imageWindow, m_calibrationAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.NEW);


                        imageFrameIPS.removeCalibrationAnnotation();
                        imageFrameIPS.calibrateMeasurements(imageWindow);

                        restoreOldCalibrationAnnotation(imageWindow);


                    }
                }



                // Leaves edit state only on the dialog path; the discard path removed the
                // annotation already.
                m_calibrationAnnotation.setEditState(false);
            }
            imageWindow.updateImageWindowOverlay();
            imageWindow.repaint();

        }

        // Runs on every release, even when no line was started, so a press that ended in remove or
        // cancel still clears its state.
        m_startPoint = null;
        m_endPoint = null;
        m_calibrationAnnotation = null;
        m_oldCalibrationAnnotation = null;
        m_oldPSCalibrationValues = null;

    }

    /**
     * Display-pixel length of the line, with the width scaled by the pixel aspect ratio: height
     * 30, width 80 and aspect 2 give sqrt(160 * 160 + 30 * 30), about 162.8.
     */
    private double getNormalizedLengthInPixels(ImageWindow imageWindow) {
        long theHeightAndWidth[] = m_calibrationAnnotation.getHeightWidthInDisplayPixels(imageWindow);
        double aspectRatio = PresentationStateUtils.getPixelAspectRatio(imageWindow);


        double normalizedHeightPixels = theHeightAndWidth[0];
        double normalizedWidthPixels = theHeightAndWidth[1] * aspectRatio;


        return Math.sqrt(normalizedWidthPixels *  normalizedWidthPixels + normalizedHeightPixels * normalizedHeightPixels);
    }


    /**
     * Restores the saved annotation first, then the saved spacing values; if neither was saved, it
     * clears the window's offered flag so
     * checkForManualCalibrationAndSetCurrentMouseModeToCalibrationMode can offer calibration
     * again.
     */
    private void restoreOldCalibrationAnnotation(ImageWindow theImageWindow) {

        if (m_oldCalibrationAnnotation != null) {
            if (theImageWindow != null) {
                PresentationState anImageFrameIPS = theImageWindow.getPresentationState();
                if (anImageFrameIPS != null) {
                    anImageFrameIPS.setCalibrationAnnotation(m_oldCalibrationAnnotation);
                    anImageFrameIPS.calibrateMeasurements(theImageWindow);
                }
            }
        }
        else if (m_oldPSCalibrationValues != null) {
            if (theImageWindow != null) {
                PresentationState anImageFrameIPS = theImageWindow.getPresentationState();
                if (anImageFrameIPS != null) {
                    anImageFrameIPS.setPresentationPixelSpacing(m_oldPSCalibrationValues[0], m_oldPSCalibrationValues[1]);
                    anImageFrameIPS.calibrateMeasurements(theImageWindow);
                }
            }
        }
        else if (theImageWindow != null && theImageWindow.hasImageCalibrationBeenOffered()) {
            theImageWindow.setImageCalibrationBeenOffered(false);
        }
    }

    private void validatePoints(PresentationState theImageFrameIPS, Point pointInIC) {

        if (theImageFrameIPS != null) {
            Rectangle displayArea = theImageFrameIPS.getDisplayArea();
            if (displayArea != null) {

                // The clamping rectangle takes only the display area's size, so it sits at the
                // origin whatever the area's position.
                Rectangle imageSize = new Rectangle(displayArea.getSize());

                if  (imageSize != null) {

                    PresentationStateUtils.validatePoints(pointInIC, imageSize);
                }
            }
        }

    }
                                                       
    private void removeGenericAnnotations(PresentationState anImageFrameIPS) {
        SharedAnnotationSet aSharedAnnotationSet = anImageFrameIPS.getSharedAnnotationSet();
        Vector<GraphicAnnotationObject> theGraphicAnnotations = aSharedAnnotationSet.getGraphicAnnotationObject();

        // Layer names are read from a copy taken before clearGenericGraphicObject, so the loop
        // still has every removed annotation to drop its layer.
        Vector<GraphicAnnotationObject> oldGraphicAnnotations = (Vector)theGraphicAnnotations.clone();

        aSharedAnnotationSet.clearGenericGraphicObject();

        for (GraphicAnnotationObject aGraphicAnnotation : oldGraphicAnnotations) {
            aSharedAnnotationSet.removeGraphicLayer(aGraphicAnnotation.getGraphicLayerName());
        }
        // Also closes any open text-entry overlay.
        TextGlassPane.disposeActiveInstance();

    }

    private static boolean hasGenericAnnotations(PresentationState anImageFrameIPS) {
        SharedAnnotationSet aSharedAnnotationSet = anImageFrameIPS.getSharedAnnotationSet();
        return aSharedAnnotationSet.getGenricGraphicAnnotationCount() != 0;
    }

    /**
     * Returns the raw JOptionPane answer, and holds the shared flag true only while the modal
     * dialog is open.
     */
    private static int showCalibrationConfirmationDialog(ImageWindow theWindow) {
        LookAndFeelManager.setSynthLookAndFeel();

        String aMessage = "Image is not yet calibrated. Do you want to calibrate now ?";

        colibrationConfirmationDialogDisplayed = true;
        int anAnswer = JOptionPane.showConfirmDialog(theWindow, aMessage, "Calibration confirmation", JOptionPane.YES_NO_OPTION);
        colibrationConfirmationDialogDisplayed = false;
        LookAndFeelManager.resetSystemLookAndFeel();
        return anAnswer;
    }


    /**
     * Offers calibration once per window: only when not yet offered, the presentation state exists
     * and no manual calibration is present. It returns true when it marks the window as offered,
     * even if the prompt was skipped because another window is showing one.
     */
    public static boolean checkForManualCalibrationAndSetCurrentMouseModeToCalibrationMode(ImageWindow theImageWindow) {
        if (! theImageWindow.hasImageCalibrationBeenOffered()) {
            PresentationState anImageFrameIPS = theImageWindow.getPresentationState();
            // ask if user wants to calibrate only if
            // - no manual calibration is present
            // - calibration confirmation dialog is not displayed yet






            if ((anImageFrameIPS != null) && (!anImageFrameIPS.hasManualCalibration())) {
                AbstractSeriesWindow aSeriesWindow = theImageWindow.getSeriesWindow();


                // check if other window displays the calibration message
                if (!colibrationConfirmationDialogDisplayed) {
                    int anAnswer = showCalibrationConfirmationDialog(theImageWindow);
                    if ((anAnswer == JOptionPane.YES_OPTION) && (aSeriesWindow != null)) {
                        MouseModeSet aMouseModeHandler = aSeriesWindow.getMouseModeHandler();
                        if (aMouseModeHandler != null) {
                            aMouseModeHandler.setInternalMouseMode("mouseModeCalibrate");
                        }
                    }
                }
                // The window is marked as offered whatever the answer, so a "No" is not asked
                // again until restoreOldCalibrationAnnotation clears the flag.
                theImageWindow.setImageCalibrationBeenOffered(true);
                return true;
            }
        }
        return false;
    }


}
