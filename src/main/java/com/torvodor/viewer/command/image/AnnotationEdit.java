/*
 * Turns mouse events on an image window into edits of the annotation under the cursor, handing
 * each event to a per-type sub-editor chosen by instanceof checks. Moves do hover selection in a
 * fixed order: cut lines, US regions, viewport annotations, then regular annotations. A press runs
 * the same selection, checks that the study may be edited, and keeps a clone of the target; drags
 * move it, and the release records a CHANGED event that pairs the live annotation with that clone.
 * The selected cut line, viewport annotation and regular annotation are held in fields from one
 * event to the next, so a drag or release acts on whatever the latest move or press chose. A
 * MouseClickTimer started on every press can switch to continuous drawing with the current
 * annotation tool, and drags that stay inside a small pixel tolerance are ignored while it runs.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ServerConfiguration;
import com.torvodor.presentation.SpineLabeling.VertebraSpineLabelAnnotation;
import com.torvodor.renderer.presentation.AngleAnnotation;
import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.ArrowAnnotation;
import com.torvodor.renderer.presentation.BTOSlicePositionIndicator;
import com.torvodor.renderer.presentation.CADMarkingSummary;
import com.torvodor.renderer.presentation.ChestLine;
import com.torvodor.renderer.presentation.CircleAnnotation;
import com.torvodor.renderer.presentation.CobbAngleAnnotation;
import com.torvodor.renderer.presentation.CutLineAnnotation;
import com.torvodor.renderer.presentation.DiskLabelAnnotation;
import com.torvodor.renderer.presentation.FreeTextAnnotation;
import com.torvodor.renderer.presentation.IWOverlayIcon;
import com.torvodor.renderer.presentation.LineAnnotation;
import com.torvodor.renderer.presentation.MaskGlassAnnotation;
import com.torvodor.renderer.presentation.NippleLocation;
import com.torvodor.renderer.presentation.PlumbLineAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.ROIAnnotation;
import com.torvodor.renderer.presentation.RegionAnalysisAnnotation;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.renderer.presentation.TextAnnotation;
import com.torvodor.renderer.presentation.TransicialLineAnnotation;
import com.torvodor.renderer.presentation.USRegionAnnotation;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.app.MouseMode;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.CommandInterface;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.CutLineSelectionEvent;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.AnnotationUtils;
import com.torvodor.viewer.util.MouseClickTimer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Selection state lives in instance fields, but the active US region and its cursor flag are
 * static, so every AnnotationEdit instance reads and writes the same values.
 */
public class AnnotationEdit extends ImageWindowCommandAdapter {
    /**
     * Written only in mouseMoved and read in getCursor. It is true only when a US region is
     * active, US regions are visible and the line measurement mode is current.
     */
    private static boolean itsShowUSRegionalMeasurementCursor = false;

    // The cut line annotation currently being edited
    private CutLineAnnotation itsCutLineToEdit = null;

    // Currently active US region
    private static USRegionAnnotation itsActiveUSRegion = null;
    private static final Logger itsLogger = Logger.getLogger(AnnotationEdit.class);
    /**
     * The regular annotation chosen by the latest hover or press. It decides which sub-editor gets
     * drag, release and click events. Only a later selection pass, or the start of continuous
     * drawing, replaces or clears it.
     */
    private Annotation itsAnnotationToEdit = null;
    /**
     * Only FreeTextAnnotation and MaskGlassAnnotation survive selection into this field. When it
     * is set, regular annotation selection is skipped on move and press.
     */
    private Annotation itsViewPortAnnotationToEdit = null;
    /**
     * There is one sub-editor per supported annotation type, and each is created once and reused
     * for every event. The text editor serves both TextAnnotation and FreeTextAnnotation.
     */
    private LineAnnotationEdit itsEditLine = new LineAnnotationEdit();
    private AngleAnnotationEdit itsEditAngle = new AngleAnnotationEdit();
    private MaskGlassAnnotationEdit itsMaskGlassAnnotationEdit = new MaskGlassAnnotationEdit();
    private CobbAngleAnnotationEdit itsEditCobbAngle = new CobbAngleAnnotationEdit();
    private ROIAnnotationEdit itsEditROI = new ROIAnnotationEdit();
    private CircleAnnotationEdit itsEditCircle = new CircleAnnotationEdit();
    private RegionAnalysisAnnotationEdit itsEditRegionAnalysisAnnotation = new RegionAnalysisAnnotationEdit();
    private TextAnnotationEdit itsEditText = new TextAnnotationEdit();
    private ArrowAnnotationEdit itsEditArrow = new ArrowAnnotationEdit();
    private ChestLineEdit itsEditChestLine = new ChestLineEdit();
    private NippleLocationEdit itsEditNippleLocation = new NippleLocationEdit();
    private SpineAnnotationEdit itsEditSpineAnnotation = new SpineAnnotationEdit();
    private DiskLabelAnnotationEdit itsEditDiskLabel = new DiskLabelAnnotationEdit();
    private PlumbLineAnnotationEdit itsEditPlumbLine = new PlumbLineAnnotationEdit();
    private TransicialLineAnnotationEdit itsEditTransicialLine = new TransicialLineAnnotationEdit();
    private BTOSlicePositionIndicatorEdit itsEditSlicePositionIndicator = new BTOSlicePositionIndicatorEdit();
    /**
     * Set at the start of every press, before any preference gate, and cleared on release.
     * getCursor reads it to decide whether to hide the cursor while dragging.
     */
    private boolean itsIsMousePressed = false;
    /**
     * Holds the clone taken on press of whichever target was selected last. The release passes it
     * as the state before the edit in the change event.
     */
    private Annotation itsCopyOfAnnotationsToEdit;
    private CADMarkingSummary itsCADMarkingSummary;
    private final MouseClickTimer itsMouseClickTimer;
    /**
     * Both values are static and read once, in the static block below, when the class loads.
     * Changing the server property has no effect on instances that are already running.
     */
    private static int itsMousePressThresholdTime;
    private static int itsMouseMovePixelTolerance;
    /**
     * The press location in window coordinates. mouseDragged measures its pixel tolerance from
     * this point.
     */
    private Point itsMouseStartPoint;

    static {
        // The second argument of each getTorvodorServerProperty call is the value used when the
        // property is not configured. Here that is 500 for the press threshold and 3 for the pixel
        // tolerance.
        ServerConfiguration aServerConfiguration = PreferenceManager.getInstance().getServerConfiguration();
        itsMousePressThresholdTime = aServerConfiguration.getTorvodorServerProperty("Pacs.Annotation.Continuousdrawing.MousePressThresholdTime", 500);
        itsMouseMovePixelTolerance = aServerConfiguration.getTorvodorServerProperty("Pacs.Annotation.Continuousdrawing.MouseMovePixelTolerance", 3);
    }

    public AnnotationEdit() {
        // The timer calls back with the event, a type code and the source. Only type 1 starts
        // continuous drawing, and only when the current mouse mode is one that supports it.
        MouseClickTimer.Listener aTimerCallback = new MouseClickTimer.Listener() {
            @Override
            public void mouseClicked(MouseEvent theMouseEvent, int theType, Object theSource) {
                // The source is cast to ImageWindow without a check, so the timer must always be
                // given ImageWindow sources.
                MouseMode aCurrentMouseMode = ((ImageWindow) theSource).getSeriesWindow().getMouseModeHandler().getCurrentMouseMode();
                if ((theType == 1) && isContinuousDrawingSupported(aCurrentMouseMode.getName())) {
                    performContinuousDrawing(theMouseEvent, theSource);
                }
            }
        };
        // The timer is built with the shared threshold, so every instance uses the same press
        // delay.
        itsMouseClickTimer = new MouseClickTimer(aTimerCallback, itsMousePressThresholdTime);
    }

    /**
     * Return the cursor to show while this command is active
     */
    @Override
    public Cursor getCursor() {
        // Cursors are chosen in priority order. The US region cursor wins only when nothing at all
        // is selected, then the cut line cursor. An invisible cursor is used while pressing, with
        // annotationShowCursor false and both a regular and a viewport target held; in every other
        // case the hand cursor is returned.
        Cursor aCursor = null;
        // For instance, USRegion, Measurements have a separate cursor 
        if (itsShowUSRegionalMeasurementCursor && (itsAnnotationToEdit == null) && (itsCutLineToEdit == null) && (itsViewPortAnnotationToEdit == null)) {

            // itsActiveUSRegion is non-null here because mouseMoved sets the flag true only when
            // itsActiveUSRegion is non-null.
            aCursor = itsActiveUSRegion.getCursor();
        } else if (itsCutLineToEdit != null) {
            aCursor = CutLineAnnotation.getCursor();
        } else if (!PreferenceManager.getInstance().getPreferenceAsBoolean("annotationShowCursor", true) && (itsAnnotationToEdit != null) && (itsViewPortAnnotationToEdit != null) && itsIsMousePressed) {
            aCursor = CursorManager.getInvisibleCursor();
        } else {
            aCursor = new Cursor(Cursor.HAND_CURSOR);
        }
        return aCursor;
    }

    /**
     * Call the sub-editor method for this mouse press method
     */
    @Override
    public void mousePressed(MouseEvent theMouseEvent, Object theSource) {
        // The order matters. Selection runs before the timer sees the press, so a later
        // continuous-drawing callback can clear whatever this press selected. The start point is
        // stored last so that drag tolerance is measured from this press.
        super.mousePressed(theMouseEvent, theSource);
        performAnnotationEdit(theMouseEvent, theSource);
        itsMouseClickTimer.mousePressed(theMouseEvent, theSource);

        //Capture the start point of the mouse drag
        itsMouseStartPoint = theMouseEvent.getPoint();
    }

    private void performAnnotationEdit(MouseEvent theMouseEvent, Object theSource) {
        // Set before the preference gate below, so getCursor treats the mouse as pressed even when
        // the edit is refused.
        itsIsMousePressed = true;
        // Clear the highlight of all annotations
        highLightAllAnnotations((ImageWindow) theSource, false);
        AbstractSeriesWindow aSeriesWindow = ((ImageWindow) theSource).getSeriesWindow();
        MouseModeSet toolManager = aSeriesWindow.getMouseModeHandler();

        // With onlyEditInAnnotationMode on, a press outside the modes listed in inAnnotationMode
        // selects nothing. The fields chosen by earlier moves remain, though, and drag and release
        // will still act on them.
        if (PreferenceManager.getInstance().getPreferenceAsBoolean("onlyEditInAnnotationMode", false) && (!inAnnotationMode(toolManager.getCurrentMouseMode().getName()))) {
            // If we're only allowing edit in an annotation mode, and we're not in 
            //  an annotation mode, just return             
            return;
        }

        // Java groups this as (not probe AND not 3D cursor) OR annotations visible. For example,
        // in probe mode with annotations hidden nothing is selected, but in probe mode with
        // annotations shown selection proceeds.
        if ((!toolManager.getCurrentMouseMode().getName().equals("mouseModeProbe")) && (!toolManager.getCurrentMouseMode().getName().equals("mouseMode3DCursor"))
                || aSeriesWindow.isAnnotationsVisible()) {
            ImageWindow anImageWindow = (ImageWindow) theSource;
            // The CAD tooltip is considered only for single clicks. A double-click press does not
            // reopen it.
            if (anImageWindow.isCADMarkerAvailble() && (theMouseEvent.getClickCount() == 1)) {
                showCADMarkingToolTip(theMouseEvent, anImageWindow);
            }
            // Viewport annotations take priority. Their result decides whether regular annotations
            // are looked at.
            boolean isViewportAnnotationSelected = processViewPortAnnotaionRegionSelection(theMouseEvent, theSource, true);

            // A visible slice position indicator forces regular selection even when annotations
            // are hidden or a viewport annotation was already chosen.
            if ((aSeriesWindow.isAnnotationsVisible() && !isViewportAnnotationSelected) || aSeriesWindow.isSlicePositionIndicatorVisible()) {
                processSelection(theMouseEvent, theSource, true);
            }
        }
    }

    /**
     * Runs from the timer callback once a press is judged to be the start of a new drawing.
     * Clearing both targets stops the following drag and release from also moving an existing
     * annotation.
     */
    private void performContinuousDrawing(MouseEvent theMouseEvent, Object theSource) {
        // disable highlight for old selected annotation
        if (itsAnnotationToEdit != null) {
            itsAnnotationToEdit.setHighlight(false);
            itsAnnotationToEdit = null;
        }
        if (itsViewPortAnnotationToEdit != null) {
            itsViewPortAnnotationToEdit.setHighlight(false);
            itsViewPortAnnotationToEdit = null;
        }

        //Perform Continuous Drawing
        AnnotationTool aCurrentAnnotationTool = getCurrentAnnotationTool(theSource);

        //Set the mouse cursor to the one of the current annotation tool
        if (aCurrentAnnotationTool != null) {
            // The tool is used only when it reports a cursor. With a null cursor neither the
            // cursor change nor the new annotation happens.
            Cursor aCursor = aCurrentAnnotationTool.getCursor();
            if (aCursor != null) {
                ((ImageWindow) theSource).getSeriesWindow().setCursor(aCurrentAnnotationTool.getCursor());
                //Start a new annotation at the current mouse position
                aCurrentAnnotationTool.mousePressed(theMouseEvent, theSource);
            }
        }
    }

    /**
     * Get the currently selected annotation
     *
     * @param theMouseEvent The mouse event
     * @param theSource The source of the mouse event
     * @return The selected annotation
     */
    private Annotation getSelectedAnnotation(MouseEvent theMouseEvent, Object theSource) {
        // The point is converted to image coordinates before the hit test. The method returns null
        // when the window has no presentation state.
        Annotation anAnnotationToEdit = null;
        ImageWindow anImageWindow = (ImageWindow) theSource;
        PresentationState aPS = anImageWindow.getPresentationState();
        if (aPS != null) {
            Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
            anAnnotationToEdit = aPS.getSelectedAnnotation(aPointInIC, anImageWindow);
        }
        return anAnnotationToEdit;
    }

    /**
     * Gathers the series title, the algorithm summary, the adjustment notification and a flag that
     * is true when the content date or time is missing. It shows the tooltip only if the press
     * falls inside the CAD summary overlay icon.
     */
    private void showCADMarkingToolTip(MouseEvent theMouseEvent, ImageWindow anImageWindow) {
        // aPS is used here before the later null check, so this method expects the window to have
        // a presentation state.
        PresentationState aPS = anImageWindow.getPresentationState();
        itsCADMarkingSummary = aPS.getCADMarkingSummary(anImageWindow);
        Series aSeries = anImageWindow.getSeries();
        String anImageSetDescription = anImageWindow.getSeriesWindow().getImageSet().getImageSetDescription();
        boolean aCheckDateOrTime = false;
        if (itsCADMarkingSummary != null) {
            Vector<String> aCadAlgorithmSummary = itsCADMarkingSummary.getCADAlgorithmSummary();
            String aCadsrAdjustmentNotification = itsCADMarkingSummary.getCADSRAdjustmentNotification();
            String aContentDate = itsCADMarkingSummary.getContentDate();
            String aContentTime = itsCADMarkingSummary.getContentTime();
            // Either value missing is enough to set the flag, which is then passed into
            // CADSummaryToolTip.
            if ((aContentDate == null) || (aContentTime == null)) {
                aCheckDateOrTime = true;
            }
            StringBuilder aTitleString = new StringBuilder();
            // With a series the title reads like "3 | description | time | ", ending with a
            // separator. Without a series it is a fixed message.
            if (aSeries != null) {
                aTitleString.append(aSeries.getSeriesNumber());
                aTitleString.append(" | ");
                aTitleString.append(anImageSetDescription);
                aTitleString.append(" | ");
                aTitleString.append(aSeries.getSeriesTime());
                aTitleString.append(" | ");
            } else {
                aTitleString.append("Series Information not available");
            }
            if (aPS != null) {
                Point aPoint = theMouseEvent.getPoint();
                // The hit test uses the raw window point, not image coordinates, because the icon
                // coordinate is compared directly with it.
                if (isCADSummaryOverlayIconSelected(aPoint, aPS)) {
                    createAndShowCADMarkingSummaryToolTip(aTitleString.toString(), aCadAlgorithmSummary, anImageWindow, aPoint, aCadsrAdjustmentNotification, aCheckDateOrTime);
                }
            }
        }
    }

    private boolean isCADSummaryOverlayIconSelected(Point theMousePoint, PresentationState thePS) {

        // The icon hit area is a fixed 20 by 20 box from the icon coordinate. For an icon at
        // (10,10), Rectangle.contains accepts x and y from 10 to 29, so (29,29) hits and (30,10)
        // misses.
        IWOverlayIcon aIwOverlayIcon = thePS.getIWOverlayIcon(IWOverlayIcon.CADSUMMARYOVERLAY_ICON);
        if (aIwOverlayIcon != null) {
            Point aCoordinate = aIwOverlayIcon.getCoordinate();
            Rectangle aRectangle = new Rectangle(aCoordinate.x, aCoordinate.y, 20, 20);
            if (aRectangle.contains(theMousePoint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Height depends on whether there is an adjustment notification: 160 without it and 190 with
     * it, at a fixed width of 350.
     */
    private CADSummaryToolTip createAndShowCADMarkingSummaryToolTip(String theSeries, Vector<String> theCadAlgorithmSummary, ImageWindow theImageWindow, Point thePoint,
            String theCadsrAdjustmentNotification, boolean isDateOrTime) {
        // create a CADSummaryToolTip
        CADSummaryToolTip aCADSummaryToolTip = new CADSummaryToolTip(theSeries, theCadAlgorithmSummary, isDateOrTime);
        if (theCadsrAdjustmentNotification == null) {
            aCADSummaryToolTip.setPreferredSize(new Dimension(350, 160));
        } else {
            aCADSummaryToolTip.setPreferredSize(new Dimension(350, 190));
        }
        // set the tooltip not to use a light weight popup
        aCADSummaryToolTip.setLightWeightPopupEnabled(false);
        aCADSummaryToolTip.setBackground(Color.BLACK);
        aCADSummaryToolTip.show(theImageWindow, thePoint.x, thePoint.y);
        return aCADSummaryToolTip;

    }

    /**
     * Select or mouse-over select the cut line annotation under the mouse
     *
     * @param theMouseEvent The mouse event
     * @param theSource The source of the mouse event
     * @param isMousePressEvent Whether this is a mouse press event
     */
    private void processCutLineSelection(MouseEvent theMouseEvent, Object theSource, boolean isMousePressEvent) {
        // Used for both hover and press. The cut line under the mouse is picked only outside
        // annotation modes, so drawing tools are not taken over by cut line selection.
        CutLineAnnotation aCutLineToEdit = null;
        ImageWindow anImageWindow = (ImageWindow) theSource;
        MouseModeSet aToolManager = anImageWindow.getSeriesWindow().getMouseModeHandler();
        PresentationState aPS = anImageWindow.getPresentationState();

        // Pick a cut line under the mouse, if we're not in an annotation mode
        Annotation anAnnotationToEdit = getSelectedAnnotation(theMouseEvent, theSource);
        if ((anAnnotationToEdit instanceof CutLineAnnotation) && (!inAnnotationMode(aToolManager.getCurrentMouseMode().getName()))) {
            aCutLineToEdit = (CutLineAnnotation) anAnnotationToEdit;
        }

        // When the target changes, only the highlight of the old cut line is cleared. The new one
        // is marked below.
        if (itsCutLineToEdit != aCutLineToEdit) {
            if (itsCutLineToEdit != null) {
                itsCutLineToEdit.setHighlight(false);
            }
            itsCutLineToEdit = aCutLineToEdit;
        }

        if (itsCutLineToEdit != null) {
            // automatically select/deselect the cut line based on press/hover 
            if (isMousePressEvent) {
                // On a press every other cut line is deselected first, so at most one stays
                // selected. The Series2DWindow two owners up is then notified, and that cast
                // assumes such a window hierarchy.
                aPS.deSelectCutLines(false);
                itsCutLineToEdit.setSelected(true, true);
                Series2DWindow aOwner = (Series2DWindow) anImageWindow.getOwner().getOwner();
                CutLineSelectionEvent aCutLineSelectionEvent = new CutLineSelectionEvent(aOwner, itsCutLineToEdit, itsCutLineToEdit.getParent());
                aOwner.notifyListeners(aCutLineSelectionEvent);
            } else {
                // Hover uses the separate mouse-over selection state, leaving the pressed
                // selection alone.
                aPS.deSelectMouseOverSelectedCutLines(false);
                itsCutLineToEdit.setMouseOverSelected(true, true);

            }

            // Once a cut line is handled, the current mode is set as the internal mode and the
            // event is consumed so later commands do not act on it.
            aToolManager.setInternalMouseMode(aToolManager.getCurrentMouseMode().getName());
            theMouseEvent.consume();
        }
    }

    private void processSelection(MouseEvent theMouseEvent, Object theSource, boolean isMousePressEvent) {

        // In case we have a command that operates on mouse clicks; we don't want to do any
        // processing here that could interfere. 
        AnnotationTool aCurrentCommand = getCurrentAnnotationTool(theSource);
        // Tools that work on clicks get the event untouched. Nothing is selected or consumed here,
        // so their clicks are not taken over.
        if ((aCurrentCommand != null) && (aCurrentCommand.isOperatingOnClick())) {
            return;
        }

        // General way of handling selection
        Annotation anAnnotationToEdit = getSelectedAnnotation(theMouseEvent, theSource);
        ImageWindow anImageWindow = (ImageWindow) theSource;

        // Set annotations visible if user clicks on a visible annotation
        if ((anAnnotationToEdit != null) && (!(anAnnotationToEdit instanceof BTOSlicePositionIndicator))) {
            // On a press, regular selection can run while annotations are hidden, when only the
            // slice position indicator is visible. Hitting a regular annotation then turns
            // annotation display on again.
            anImageWindow.getSeriesWindow().getOwner().getOwner().setAnnotationVisible(true);
        }

        // When the target changes, the previous annotation is switched back out of marker form
        // before the new one is stored.
        if (itsAnnotationToEdit != anAnnotationToEdit) {
            if (itsAnnotationToEdit != null) {
                // Reset previous highlighted annotation's marker
                itsAnnotationToEdit.toggleToMarker(false);
            }
            itsAnnotationToEdit = anAnnotationToEdit;
        }

        if (itsAnnotationToEdit != null) {
            //This is a mouse press event, so let check for the freezed study before Moving the annotation
            if (isMousePressEvent) {
                // The edit check runs only on press, so a frozen study still gets hover feedback
                // but a press cannot start a move.
                boolean anIsEditValid = AnnotationUtils.validateEditingOfAnnotations(anImageWindow.getStudyManager(), anImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID());
                if (!anIsEditValid) {
                    itsAnnotationToEdit = null;
                }
            }
            if (itsAnnotationToEdit != null) {

                // General way of handling selection
                if (itsAnnotationToEdit instanceof LineAnnotation) {
                    itsEditLine.processSelection(theMouseEvent, theSource, (LineAnnotation) itsAnnotationToEdit);
                } else if (itsAnnotationToEdit instanceof AngleAnnotation) {
                    itsEditAngle.processSelection(theMouseEvent, theSource, (AngleAnnotation) itsAnnotationToEdit);
                } else if (itsAnnotationToEdit instanceof CobbAngleAnnotation) {
                    itsEditCobbAngle.processSelection(theMouseEvent, theSource, (CobbAngleAnnotation) itsAnnotationToEdit);
                } else if (itsAnnotationToEdit instanceof ROIAnnotation) {
                    itsEditROI.processSelection(theMouseEvent, theSource, (ROIAnnotation) itsAnnotationToEdit);
                } else if (itsAnnotationToEdit instanceof CircleAnnotation) {
                    itsEditCircle.processSelection(theMouseEvent, theSource, (CircleAnnotation) itsAnnotationToEdit, isMousePressEvent);
                } else if (itsAnnotationToEdit instanceof RegionAnalysisAnnotation) {
                    itsEditRegionAnalysisAnnotation.processSelection(theMouseEvent, theSource, (RegionAnalysisAnnotation) itsAnnotationToEdit, isMousePressEvent);
                } else if (itsAnnotationToEdit instanceof TextAnnotation) {
                    itsEditText.processSelection(theMouseEvent, theSource, (TextAnnotation) itsAnnotationToEdit);
                } else if (itsAnnotationToEdit instanceof ArrowAnnotation) {
                    itsEditArrow.processSelection(theMouseEvent, theSource, (ArrowAnnotation) itsAnnotationToEdit);
                } else if (itsAnnotationToEdit instanceof ChestLine) {
                    itsEditChestLine.processSelection(theMouseEvent, theSource, (ChestLine) itsAnnotationToEdit);
                } else if (itsAnnotationToEdit instanceof NippleLocation) {
                    itsEditNippleLocation.processSelection(theMouseEvent, theSource, (NippleLocation) itsAnnotationToEdit);
                } else if (itsAnnotationToEdit instanceof VertebraSpineLabelAnnotation) {
                    itsEditSpineAnnotation.processSelection(theMouseEvent, theSource, (VertebraSpineLabelAnnotation) itsAnnotationToEdit);
                } else if (itsAnnotationToEdit instanceof DiskLabelAnnotation) {
                    itsEditDiskLabel.processSelection(theMouseEvent, theSource, (DiskLabelAnnotation) itsAnnotationToEdit);
                } else if (itsAnnotationToEdit instanceof PlumbLineAnnotation) {
                    itsEditPlumbLine.processSelection(theMouseEvent, theSource, (PlumbLineAnnotation) itsAnnotationToEdit);
                } else if (itsAnnotationToEdit instanceof TransicialLineAnnotation) {
                    itsEditTransicialLine.processSelection(theMouseEvent, theSource, (TransicialLineAnnotation) itsAnnotationToEdit);
                } else if (itsAnnotationToEdit instanceof BTOSlicePositionIndicator) {
                    itsEditSlicePositionIndicator.processSelection(theMouseEvent, theSource, (BTOSlicePositionIndicator) itsAnnotationToEdit);
                } else {
                    // Not an editable annotation, clear
                    itsAnnotationToEdit = null;
                }
                if (itsAnnotationToEdit != null) {
                    // Keep a copy of the annotation as it was before the edit
                    if (isMousePressEvent) {
                        try {
                            // Only a press takes a snapshot. If clone throws, the warning is
                            // logged and the field keeps its earlier value.
                            itsCopyOfAnnotationsToEdit = itsAnnotationToEdit.clone();
                        } catch (Exception theException) {
                            itsLogger.warn("Exception while cloning the annotation", theException);
                        }
                    }
                    // If we processed the edit with a valid annotation, don't process the rest of the stack
                    theMouseEvent.consume();
                }
            }
        }
    }

    /**
     * Update the active US region to the one under the mouse
     *
     * @param theMouseEvent The mouse event
     * @param theSource The source of the mouse event
     */
    private void processUSRegionSelection(MouseEvent theMouseEvent, Object theSource) {
        // Runs on every mouse move. It is the only place that replaces the static active region.
        USRegionAnnotation anActiveUSRegion = null;
        ImageWindow anImageWindow = (ImageWindow) theSource;
        PresentationState aPS = anImageWindow.getPresentationState();
        Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
        boolean aRegionsVisible = anImageWindow.getSeriesWindow().isUSRegionsVisible();

        // Find the US region under the mouse
        if (aPS != null) {
            anActiveUSRegion = aPS.getSelectedUSRegion(aPointInIC);
        }

        // The region under the mouse has changed
        if (itsActiveUSRegion != anActiveUSRegion) {
            // Remove the highlight of the previous region if the regions are visible
            if (itsActiveUSRegion != null && aRegionsVisible) {
                itsActiveUSRegion.setHighlight(false);
            }

            itsActiveUSRegion = anActiveUSRegion;
        }

        // If there is still a selected region and the regions are visible, set it as highlighted
        if (itsActiveUSRegion != null && aRegionsVisible) {
            itsActiveUSRegion.setHighlight(true);
        }
    }

    /**
     * Works like processSelection for viewport annotations. It returns true when one remains
     * selected, which tells callers to skip regular annotation selection.
     */
    private boolean processViewPortAnnotaionRegionSelection(MouseEvent theMouseEvent, Object theSource, boolean isMousePressEvent) {
        Annotation viewportAnnotation = null;
        ImageWindow anImageWindow = (ImageWindow) theSource;
        PresentationState aPS = anImageWindow.getPresentationState();
        Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
        if (aPS != null) {
            viewportAnnotation = aPS.getSelectedViewPortAnnotation(aPointInIC, anImageWindow);
        }
        // Adopting the hit only when nothing is held lets the comparison further down find a
        // change of target.
        if (itsViewPortAnnotationToEdit == null) {
            itsViewPortAnnotationToEdit = viewportAnnotation;
        }

        //If nothing is under the mouse remove the highlighted one 
        if ((viewportAnnotation == null) && (itsViewPortAnnotationToEdit != null)) {
            itsViewPortAnnotationToEdit.setHighlight(false);
            itsViewPortAnnotationToEdit = null;
            return false;
        }

        //A different viewport annotation is under the mouse
        if (itsViewPortAnnotationToEdit != viewportAnnotation) {
            itsViewPortAnnotationToEdit.setHighlight(false);
            itsViewPortAnnotationToEdit = viewportAnnotation;

        }
        if (itsViewPortAnnotationToEdit != null) {
            //This is a mouse press event, so let check for the freezed state of study before moving the viewport annotation
            if (isMousePressEvent) {
                // As for regular annotations, a frozen study blocks a press from selecting, while
                // hover is still allowed.
                boolean anIsEditValid = AnnotationUtils.validateEditingOfAnnotations(anImageWindow.getStudyManager(), anImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID());
                if (!anIsEditValid) {
                    itsViewPortAnnotationToEdit = null;
                }
            }
            if (itsViewPortAnnotationToEdit != null) {
                // Only FreeTextAnnotation and MaskGlassAnnotation stay selected. Every other
                // viewport type is cleared.
                if (itsViewPortAnnotationToEdit instanceof FreeTextAnnotation) {
                    itsEditText.processSelection(theMouseEvent, theSource, (FreeTextAnnotation) itsViewPortAnnotationToEdit);
                } else if (itsViewPortAnnotationToEdit instanceof MaskGlassAnnotation) {
                    itsMaskGlassAnnotationEdit.processSelection(theMouseEvent, theSource, (MaskGlassAnnotation) itsViewPortAnnotationToEdit);
                } else {
                    // Not an editable annotation, clear
                    itsViewPortAnnotationToEdit = null;
                }
                if (itsViewPortAnnotationToEdit != null) {
                    // Keep a copy of the annotation as it was before the edit
                    if (isMousePressEvent) {
                        try {
                            itsCopyOfAnnotationsToEdit = itsViewPortAnnotationToEdit.clone();
                        } catch (Exception theException) {
                            itsLogger.warn("Exception while cloning the annotation", theException);
                        }
                    }
                    // If we processed the edit with a valid annotation, don't process the rest of the stack
                    if (itsViewPortAnnotationToEdit instanceof MaskGlassAnnotation) {
                        theMouseEvent.consume();
                    }
                }
            }
        }
        return itsViewPortAnnotationToEdit != null;
    }

    /**
     * Get the active US region
     *
     * @return The US region to edit
     */
    public static USRegionAnnotation getActiveUSRegion() {
        return itsActiveUSRegion;
    }

    /**
     * Check if we have selected a US region
     *
     * @param theMouseEvent The mouse event
     * @param theSource The source of the mouse event
     */
    private void checkUSRegionSelection(MouseEvent theMouseEvent, Object theSource) {
        // Consumes the event when the presentation state reports a US region at the
        // image-coordinate point. Nothing else changes.
        ImageWindow anImageWindow = (ImageWindow) theSource;
        PresentationState aPS = anImageWindow.getPresentationState();
        Point aPointInIC = PresentationStateUtils.getPointInImageCoordinates(anImageWindow, theMouseEvent.getPoint());
        // User clicked on a US region
        if (aPS != null && aPS.checkForUSRegionSelection(aPointInIC)) {
            theMouseEvent.consume();
        }
    }

    /**
     * Call the sub-editor method for this mouse released method
     */
    @Override
    public void mouseReleased(MouseEvent theMouseEvent, Object theSource) {
        // The pressed flag and the timer are reset before the null-image check, so both are
        // cleared on every release.
        itsIsMousePressed = false;
        itsMouseClickTimer.mouseReleased(theMouseEvent);
        ImageWindow anImageWindow = (ImageWindow) theSource;
        StudyManager aStudyManager = anImageWindow.getStudyManager();
        Image anImageModel = anImageWindow.getImageModel();

        super.mouseReleased(theMouseEvent, theSource);

        // With no image model nothing is committed, but the event is still consumed at the end.
        if (anImageModel != null) {
            String aStudyInstanceUID = anImageModel.getOwner().getOwner().getStudyInstanceUID();

            // A viewport target and a regular target can both be committed by the same release
            // when both fields are set.
            if (itsViewPortAnnotationToEdit != null) {

                if (itsViewPortAnnotationToEdit instanceof MaskGlassAnnotation) {
                    // Each committed edit marks the study's annotations as moved, records a
                    // CHANGED event paired with the press-time clone, and offers the window as a
                    // key image candidate.
                    aStudyManager.setAnnotationsMovedFlag(aStudyInstanceUID);
                    itsMaskGlassAnnotationEdit.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsViewPortAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                    // The four-level owner chain reaches the container that holds the key image
                    // manager, so the window hierarchy must be that deep.
                    anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(anImageWindow);
                } else if (itsViewPortAnnotationToEdit instanceof FreeTextAnnotation) {
                    aStudyManager.setAnnotationsMovedFlag(aStudyInstanceUID);
                    itsEditText.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsViewPortAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                    anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(anImageWindow);
                }
            }
            if (itsAnnotationToEdit != null) {

                // General way of handling selection
                if (itsAnnotationToEdit instanceof LineAnnotation) {
                    aStudyManager.setAnnotationsMovedFlag(aStudyInstanceUID);
                    itsEditLine.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                    anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(anImageWindow);
                } else if (itsAnnotationToEdit instanceof AngleAnnotation) {
                    aStudyManager.setAnnotationsMovedFlag(aStudyInstanceUID);
                    itsEditAngle.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                    anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(anImageWindow);
                } else if (itsAnnotationToEdit instanceof CobbAngleAnnotation) {
                    aStudyManager.setAnnotationsMovedFlag(aStudyInstanceUID);
                    itsEditCobbAngle.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                    anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(anImageWindow);
                } else if (itsAnnotationToEdit instanceof ROIAnnotation) {
                    aStudyManager.setAnnotationsMovedFlag(aStudyInstanceUID);
                    itsEditROI.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                    anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(anImageWindow);
                } else if (itsAnnotationToEdit instanceof CircleAnnotation) {
                    aStudyManager.setAnnotationsMovedFlag(aStudyInstanceUID);
                    itsEditCircle.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                    anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(anImageWindow);
                } else if (itsAnnotationToEdit instanceof RegionAnalysisAnnotation) {
                    aStudyManager.setAnnotationsMovedFlag(aStudyInstanceUID);
                    itsEditRegionAnalysisAnnotation.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                    anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(anImageWindow);
                } else if (itsAnnotationToEdit instanceof TextAnnotation) {
                    aStudyManager.setAnnotationsMovedFlag(aStudyInstanceUID);
                    itsEditText.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                    anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(anImageWindow);
                } else if (itsAnnotationToEdit instanceof ArrowAnnotation) {
                    aStudyManager.setAnnotationsMovedFlag(aStudyInstanceUID);
                    itsEditArrow.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                    anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(anImageWindow);
                } else if (itsAnnotationToEdit instanceof ChestLine) {
                    // Chest line and nipple location edits record the change but do not add a key
                    // image candidate.
                    aStudyManager.setAnnotationsMovedFlag(aStudyInstanceUID);
                    itsEditChestLine.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                } else if (itsAnnotationToEdit instanceof NippleLocation) {
                    aStudyManager.setAnnotationsMovedFlag(aStudyInstanceUID);
                    itsEditNippleLocation.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                } else if (itsAnnotationToEdit instanceof VertebraSpineLabelAnnotation) {
                    // Spine and disk labels set the spine-labels flag instead of the
                    // annotations-moved flag, and add no key image candidate.
                    aStudyManager.setSpineLabelsModifiedFlag(aStudyInstanceUID);
                    itsEditSpineAnnotation.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                } else if (itsAnnotationToEdit instanceof DiskLabelAnnotation) {
                    aStudyManager.setSpineLabelsModifiedFlag(aStudyInstanceUID);
                    itsEditDiskLabel.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                } else if (itsAnnotationToEdit instanceof PlumbLineAnnotation) {
                    aStudyManager.setAnnotationsMovedFlag(aStudyInstanceUID);
                    itsEditPlumbLine.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                    anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(anImageWindow);
                } else if (itsAnnotationToEdit instanceof TransicialLineAnnotation) {
                    aStudyManager.setAnnotationsMovedFlag(aStudyInstanceUID);
                    itsEditTransicialLine.mouseReleased(theMouseEvent, theSource);
                    annotationChanged(anImageWindow, itsAnnotationToEdit, itsCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType.CHANGED);
                    anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(anImageWindow);
                } else if (itsAnnotationToEdit instanceof BTOSlicePositionIndicator) {
                    itsEditSlicePositionIndicator.mouseReleased(theMouseEvent, theSource);
                    anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(anImageWindow);
                }
            }
        }
        // Every release is consumed, whether or not anything was edited.
        theMouseEvent.consume();
    }

    /**
     * Call the sub-editor method for this mouse dragged method
     */
    @Override
    public void mouseDragged(MouseEvent theMouseEvent, Object theSource) {
        super.mouseDragged(theMouseEvent, theSource);
        MouseMode aCurrentMouseMode = ((ImageWindow) theSource).getSeriesWindow().getMouseModeHandler().getCurrentMouseMode();
        // The tolerance applies only while the click timer runs and the mode supports continuous
        // drawing. From a press at (100,100), a drag to (102,102) is about 2.83 pixels and is
        // ignored, while (103,100) is exactly 3, which is not below 3, so it proceeds.
        if ((itsMouseClickTimer.isTimerRunning()) && isContinuousDrawingSupported(aCurrentMouseMode.getName())) {
            // Ignore mouse movements within the configured pixel tolerance
            Point aMouseDraggingPoint = theMouseEvent.getPoint();
            double aPixelTolarenceDistance = Point2D.distance(itsMouseStartPoint.x, itsMouseStartPoint.y, aMouseDraggingPoint.x, aMouseDraggingPoint.y);
            if (itsMouseMovePixelTolerance > aPixelTolarenceDistance) {
                if (itsLogger.isDebugEnabled()) {
                    itsLogger.debug("mouseDragged:" + aCurrentMouseMode.getName() + "configured MouseMovePixelTolarence value : " + itsMouseMovePixelTolerance + " mouse movement-"
                            + aPixelTolarenceDistance);
                }
                return;
            }
        }
        // The timer hears about a drag only once it is past the tolerance, so small jitter cannot
        // change the timer's press handling.
        itsMouseClickTimer.mouseDragged(theMouseEvent);

        // A viewport target consumes the drag whatever its type. The regular target below can
        // still receive the same event.
        if (itsViewPortAnnotationToEdit != null) {
            if (itsViewPortAnnotationToEdit instanceof MaskGlassAnnotation) {
                itsMaskGlassAnnotationEdit.mouseDragged(theMouseEvent, theSource);
            } else if (itsViewPortAnnotationToEdit instanceof FreeTextAnnotation) {
                itsEditText.mouseDragged(theMouseEvent, theSource);
            }
            theMouseEvent.consume();
        }

        // Dispatch mirrors mouseReleased. The sub-editor keeps the annotation updated during the
        // drag, while study flags and change tracking wait for the release.
        if (itsAnnotationToEdit != null) {
            // General way of handling selection
            if (itsAnnotationToEdit instanceof LineAnnotation) {
                itsEditLine.mouseDragged(theMouseEvent, theSource);
            } else if (itsAnnotationToEdit instanceof AngleAnnotation) {
                itsEditAngle.mouseDragged(theMouseEvent, theSource);
            } else if (itsAnnotationToEdit instanceof CobbAngleAnnotation) {
                itsEditCobbAngle.mouseDragged(theMouseEvent, theSource);
            } else if (itsAnnotationToEdit instanceof ROIAnnotation) {
                itsEditROI.mouseDragged(theMouseEvent, theSource);
            } else if (itsAnnotationToEdit instanceof CircleAnnotation) {
                itsEditCircle.mouseDragged(theMouseEvent, theSource);
            } else if (itsAnnotationToEdit instanceof RegionAnalysisAnnotation) {
                itsEditRegionAnalysisAnnotation.mouseDragged(theMouseEvent, theSource);
            } else if (itsAnnotationToEdit instanceof TextAnnotation) {
                itsEditText.mouseDragged(theMouseEvent, theSource);
            } else if (itsAnnotationToEdit instanceof ArrowAnnotation) {
                itsEditArrow.mouseDragged(theMouseEvent, theSource);
            } else if (itsAnnotationToEdit instanceof ChestLine) {
                itsEditChestLine.mouseDragged(theMouseEvent, theSource);
            } else if (itsAnnotationToEdit instanceof NippleLocation) {
                itsEditNippleLocation.mouseDragged(theMouseEvent, theSource);
            } else if (itsAnnotationToEdit instanceof VertebraSpineLabelAnnotation) {
                itsEditSpineAnnotation.mouseDragged(theMouseEvent, theSource);
            } else if (itsAnnotationToEdit instanceof DiskLabelAnnotation) {
                itsEditDiskLabel.mouseDragged(theMouseEvent, theSource);
            } else if (itsAnnotationToEdit instanceof PlumbLineAnnotation) {
                itsEditPlumbLine.mouseDragged(theMouseEvent, theSource);
            } else if (itsAnnotationToEdit instanceof TransicialLineAnnotation) {
                itsEditTransicialLine.mouseDragged(theMouseEvent, theSource);
            } else if (itsAnnotationToEdit instanceof BTOSlicePositionIndicator) {
                itsEditSlicePositionIndicator.mouseDragged(theMouseEvent, theSource);
            }

            // Cut lines leave the drag event to the rest of the stack
            if (!(itsAnnotationToEdit instanceof CutLineAnnotation)) {
                theMouseEvent.consume();
            }

            AbstractSeriesWindow aSeriesWindow = ((ImageWindow) theSource).getSeriesWindow();
            MouseModeSet aToolManager = aSeriesWindow.getMouseModeHandler();
            // Setting the internal mode to the current mode runs after every drag that has a
            // regular target, cut lines included.
            aToolManager.setInternalMouseMode(aToolManager.getCurrentMouseMode().getName());
        }
    }

    /**
     * Call the sub-editor method for this mouse moved method
     */
    @Override
    public void mouseMoved(MouseEvent theMouseEvent, Object theSource) {
        // Cut line hover runs before the preference gate, so cut lines respond even when
        // annotation edits are restricted to annotation modes.
        super.mouseMoved(theMouseEvent, theSource);

        AbstractSeriesWindow aSeriesWindow = ((ImageWindow) theSource).getSeriesWindow();
        MouseModeSet aToolManager = aSeriesWindow.getMouseModeHandler();

        // Check if we should process a cut line selection
        processCutLineSelection(theMouseEvent, theSource, false);

        if (PreferenceManager.getInstance().getPreferenceAsBoolean("onlyEditInAnnotationMode", false) && (!inAnnotationMode(aToolManager.getCurrentMouseMode().getName()))) {
            // If we're only allowing edit in an annotation mode, and we're not in 
            //  an annotation mode, just return             
            return;
        }

        // Show the US regional measurement cursor only when over an active, visible region in line measurement mode
        processUSRegionSelection(theMouseEvent, theSource);
        // The US cursor flag is recomputed on each move that passes the gate, so leaving the
        // region or the mode turns it off at the next move.
        itsShowUSRegionalMeasurementCursor = (itsActiveUSRegion != null) && aSeriesWindow.isUSRegionsVisible() && aToolManager.getCurrentMouseMode().getName().equals("mouseModeLineMeasurement");

        boolean isViewportAnnotationSelected = processViewPortAnnotaionRegionSelection(theMouseEvent, theSource, false);

        // Regular hover selection needs annotations to be shown and no viewport annotation under
        // the mouse. Unlike a press, the slice position indicator alone does not force it.
        if (aSeriesWindow.isAnnotationsVisible() && (!isViewportAnnotationSelected)) {
            processSelection(theMouseEvent, theSource, false);
        }
    }

    /**
     * Call the sub-editor method for this mouse clicked method
     */
    @Override
    public void mouseClicked(MouseEvent theMouseEvent, Object theSource) {
        super.mouseClicked(theMouseEvent, theSource);

        // A click passes true, so cut lines are selected and listeners are notified, as on a
        // press.
        processCutLineSelection(theMouseEvent, theSource, true);
        // A FreeText viewport target gets the click and then falls through to regular handling.
        // Any other viewport target ends processing here.
        if (itsViewPortAnnotationToEdit != null) {
            if (itsViewPortAnnotationToEdit instanceof FreeTextAnnotation) {
                itsEditText.mouseClicked(theMouseEvent, theSource, (FreeTextAnnotation) itsViewPortAnnotationToEdit);
            } else {
                // Not an editable viewport annotation
                return;
            }
        }

        if (itsAnnotationToEdit != null) {
            if (itsAnnotationToEdit instanceof ArrowAnnotation) {
                itsEditArrow.mouseClicked(theMouseEvent, theSource, (ArrowAnnotation) itsAnnotationToEdit);
            } else if (itsAnnotationToEdit instanceof TextAnnotation) {
                // Text annotations return without consuming, so later commands in the stack still
                // see the click.
                itsEditText.mouseClicked(theMouseEvent, theSource, (TextAnnotation) itsAnnotationToEdit);
                return;
            } else if (itsAnnotationToEdit instanceof CircleAnnotation) {
                itsEditCircle.mouseClicked(theMouseEvent, theSource, (CircleAnnotation) itsAnnotationToEdit);
            } else if (itsAnnotationToEdit instanceof RegionAnalysisAnnotation) {
                itsEditRegionAnalysisAnnotation.mouseClicked(theMouseEvent, theSource, (RegionAnalysisAnnotation) itsAnnotationToEdit);
            } else {
                // Not an editable annotation
                return;
            }
            // If we processed the edit with a valid annotation, don't process the rest of the stack
            theMouseEvent.consume();
        }
    }

    /**
     * Method to highlight/Unhighlight all the annotation for Image.
     *
     * @param theImageWindow Applicable image Window
     * @param isHightLightAll Whether to highlight or unhighlight
     */
    public static void highLightAllAnnotations(ImageWindow theImageWindow, boolean isHightLightAll) {
        // Highlights or clears every annotation through the presentation state. Without a
        // presentation state it does nothing.
        PresentationState thePSState = theImageWindow.getPresentationState();
        if (thePSState != null) {
            thePSState.selectAllAnnotation(isHightLightAll);
        }
    }

    @Override
    public boolean skipCommand(MouseEvent theEvent, Object theSource) {
        // True only while a cine runs in a Series2DWindow. Other series windows are never skipped.
        ImageWindow anImageWindow = (ImageWindow) theSource;
        if (anImageWindow.getSeriesWindow() instanceof Series2DWindow) {
            if (((Series2DWindow) anImageWindow.getSeriesWindow()).isCineRunning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passing the change annotations to the interface
     *
     * @param theImageWindow The changed image window
     * @param theAnnotationToEdit The changed annotation
     * @param theCopyOfAnnotationsToEdit The copy of the annotation before the change
     * @param theEvent The type of change
     */
    public static void annotationChanged(ImageWindow theImageWindow, Annotation theAnnotationToEdit, Annotation theCopyOfAnnotationsToEdit, SharedAnnotationSet.AnnotationChangeEventType theEvent) {
        // Builds the change event from the live annotation and its earlier copy and hands it to
        // the presentation state. For CHANGED and NEW it also updates the window's latest viewing
        // attributes, and that happens even when there is no presentation state.
        annotationChanged(theImageWindow.getPresentationState(), (new SharedAnnotationSet.AnnotationChangeEvent(theAnnotationToEdit, theCopyOfAnnotationsToEdit, theEvent)));
        if ((theEvent == SharedAnnotationSet.AnnotationChangeEventType.CHANGED) || (theEvent == SharedAnnotationSet.AnnotationChangeEventType.NEW)) {
            theImageWindow.updateLatestAnnotationViewingAttributes();
        }
    }

    /**
     * Passing the change annotations to the interface
     *
     * @param theImageFrameIPS The ChangedImageWindow PS
     * @param theAnnotationChangeEvent - Change events
     */
    private static void annotationChanged(PresentationState theImageFrameIPS, SharedAnnotationSet.AnnotationChangeEvent theAnnotationChangeEvent) {
        // Without a presentation state the change is not tracked.
        if (theImageFrameIPS != null) {
            theImageFrameIPS.trackAnnotationChange(theAnnotationChangeEvent);
        }
    }

    /**
     * Is this string a command that signals we are in an annotation mode
     */
    private boolean inAnnotationMode(String theName) {
        // Lists 11 mode names. They gate editing when onlyEditInAnnotationMode is on and stop cut
        // line selection while drawing.
        return ("mouseModeLineMeasurement".equals(theName) || "mouseModeAngleMeasurement".equals(theName)
                || "mouseModeCobbAngle".equals(theName) || "mouseModeROI".equals(theName) || "mouseModeText".equals(theName)
                || "mouseModePointerText".equals(theName) || "mouseModeSpineLabel".equals(theName)
                || "mouseModeHorizontalPlumbLine".equals(theName) || "mouseModeVerticalPlumbLine".equals(theName)
                || "mouseModeTransischial".equals(theName) || "mouseModeJointLine".equals(theName));
    }

    /**
     * Is this string a command that supports Continuous Drawing
     */
    private boolean isContinuousDrawingSupported(String theName) {
        // Lists 8 modes, which is not the set in inAnnotationMode. It adds the mask tool and
        // leaves out plain text, spine labels and both plumb line modes.
        return ("mouseModeLineMeasurement".equals(theName) || "mouseModeAngleMeasurement".equals(theName)
                || "mouseModeCobbAngle".equals(theName) || "mouseModeROI".equals(theName)
                || "mouseModePointerText".equals(theName) || "mouseModeMaskTool".equals(theName)
                || "mouseModeTransischial".equals(theName) || "mouseModeJointLine".equals(theName));
    }

    private AnnotationTool getCurrentAnnotationTool(Object theSource) {
        MouseMode aCurrentMouseMode = ((ImageWindow) theSource).getSeriesWindow().getMouseModeHandler().getCurrentMouseMode();
        // The left mouse handler is cast to CompoundHandler without a check, so every current mode
        // is expected to use one.
        CompoundHandler aCurrentCommand = (CompoundHandler) aCurrentMouseMode.getLeftMouseHandler();

        // Returns the first AnnotationTool in the command list, or null when the mode has none.
        for (CommandInterface aCommand : aCurrentCommand.getCommandList()) {
            if (aCommand instanceof AnnotationTool) {
                return (AnnotationTool) aCommand;
            }
        }
        return null;
    }

    @Override
    public void mouseExited(MouseEvent theEvent, Object theSource) {
        // Only the regular target is reset on exit. Its highlight is cleared and its marker shown
        // again if it has one, while viewport and cut line targets keep their state.
        super.mouseExited(theEvent, theSource);

        if (itsAnnotationToEdit != null) {
            itsAnnotationToEdit.setHighlight(false);
            if (itsAnnotationToEdit.isMarkerAvailable()) {
                // Reset currently highlighted annotation's marker as well
                itsAnnotationToEdit.setMarkerVisible(true);
            }
        }
    }
}
