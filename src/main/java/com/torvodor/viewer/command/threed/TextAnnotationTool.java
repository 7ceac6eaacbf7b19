package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.command.image.TextGlassPane;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.TextAnnotation;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 *
 * This tool draws a text annotation on the image located
 * at the point of a mouse click.
 *
 */
public class TextAnnotationTool extends ThreeDWindowCommandAdapter {

    /**
     * The cursor's hotspot is pixel (10, 10) of the cursor image, so a click registers at that
     * point of the icon.
     */
    private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/TextCursor.png", 10, 10);

    public static int itsListenercount = 0;

    private TextAnnotation itsTextAnnotation;
    private TextGlassPane itsTextPane = null;
    private boolean isEditMode = false;
    private String itsStrText = "";

    private AbstractSeries3DWindow itsAbstractSeries3DWindow;

    public String getMouseModeNameOverride() {
        return "mouseModeText";
    }

    /**
     * Get the Cursor for this tool.
     *
     * Return a custom cursor so users realize they are invoking the editor.
     *
     * @return cursor The Cursor object for this tool.
     */
    @Override
    public Cursor getCursor() {
        return itsCursor;
    }

    /**
     * Handle a mouse-clicked event that relates to this tool. For this tool, a mouse click anywhere over
     * an image opens a text edit window.
     *
     * @param theMouseEvent
     *            The MouseEvent that triggered this method.
     * @param theSourceWindow
     *            The Object that was the target of the mouse event.
     */
    @Override
    public void mouseClicked(MouseEvent theMouseEvent, Object theSourceWindow) {
        super.mouseClicked(theMouseEvent, theSourceWindow);
        // Only single clicks start an edit. The second event of a double click has a click count
        // of 2 and so cannot open a second editor on top of the first.
        if (theMouseEvent.getClickCount() == 1) {
            startEdit(theMouseEvent, theSourceWindow);
        }
    }

    @Override
    public void mousePressed(MouseEvent theMouseEvent, Object theSourceWindow) {
        super.mousePressed(theMouseEvent, theSourceWindow);
        // Swing delivers the press before the click, so any edit in progress is committed here
        // before the following click starts a new one.
        doneEditing();
    }

    /**
     * Open the text editor at the indicated location, and associate the MouseEvent with the
     * Image window that opened it.
     *
     * @param mouseEvent   - MouseEvent that triggered starting the text edit
     * @param theSourceWindow - The object that is the target of the MouseEvent.
     */
    private void startEdit(MouseEvent mouseEvent, Object theSourceWindow) {
        // Clicks outside a 3D series window are ignored.
        AbstractSeries3DWindow anAbstractSeries3DWindow = findSeries3DWindow(theSourceWindow);
        if (anAbstractSeries3DWindow != null) {
            init(anAbstractSeries3DWindow);
            Point aPoint = mouseEvent.getPoint();
            ThreeDAnnotation selectedAnnotation = anAbstractSeries3DWindow.getSelectedAnnotation(aPoint);
            // The editor pane is attached to the render control, so the click point is converted
            // into that component's coordinates.
            Point point = SwingUtilities.convertPoint(anAbstractSeries3DWindow, aPoint, anAbstractSeries3DWindow.getRenderControl().asHdrcRenderControl());
            // Any selected annotation that is not a text annotation falls through to the else
            // branch, which creates a new text annotation.
            if (selectedAnnotation != null && selectedAnnotation instanceof TextAnnotation) {
                MouseModeSet mouseModeHandler = anAbstractSeries3DWindow.getMouseModeHandler();
                // An existing text annotation is reopened only in the "mouseMode3DTextAnnotation"
                // mode. In any other mode, a click on one does nothing.
                if (mouseModeHandler.getCurrentMouseMode().getName().equals("mouseMode3DTextAnnotation")) {
                    itsTextAnnotation = (TextAnnotation) selectedAnnotation;
                    itsAbstractSeries3DWindow = anAbstractSeries3DWindow;
                    Rectangle aLableBounds = itsTextAnnotation.getLableBounds();
                    Point location = aLableBounds.getLocation();

                    Point aPointToEdit = SwingUtilities.convertPoint(anAbstractSeries3DWindow, location, anAbstractSeries3DWindow.getRenderControl().asHdrcRenderControl());
                    // Marks an existing annotation, so cancelling keeps it instead of removing it.
                    isEditMode = true;
                    itsStrText = itsTextAnnotation.getAnnotationText();
                    // The editor opens two label heights below the label's top-left corner. For
                    // example, a label at y=40 with height 12 puts the editor at y=64.
                    itsTextPane.showEditor(itsTextAnnotation.getAnnotationText(), aPointToEdit.x, aPointToEdit.y + aLableBounds.height * 2);
                }
            } else {
                // Kept so that commit and cancel can repaint or remove from the window that
                // received the new annotation.
                itsAbstractSeries3DWindow = anAbstractSeries3DWindow;
                toggleAnnotationOn(itsAbstractSeries3DWindow);
                itsTextAnnotation = anAbstractSeries3DWindow.addTextAnnotation("", aPoint);
                itsTextAnnotation.setAnnotationText("");
                // The editor for a new annotation opens 27 pixels below the click point.
                itsTextPane.showEditor("", point.x, point.y + 27);
            }
        }
    }

    /**
     * Unregisters from the shared pane and detaches it, so later pane actions no longer reach this
     * tool. Nulling the pane makes the next init fetch it and register again.
     */
    public void stopEdit() {
        itsTextAnnotation = null;
        if (itsTextPane != null) {
            itsTextPane.removeActionListener(this);
            itsTextPane.detach();
        }
        itsTextPane = null;
        itsStrText = "";
        isEditMode = false;
    }

    private void init(AbstractSeries3DWindow anAbstractSeries3DWindow) {
        // The listener is added only while no pane is held. Because stopEdit always nulls the
        // pane, each edit session registers exactly once.
        if (itsTextPane == null) {
            itsTextPane = TextGlassPane.getSharedTextEditor(anAbstractSeries3DWindow.getRenderControl().asHdrcRenderControl(), "mouseModeText");
            itsTextPane.addActionListener(this);
        }
        itsTextPane.setCursor(getCursor());
    }

    private void doneEditing() {
        // Commit any existing label entry.

        if (itsTextAnnotation != null && (isEditMode = itsStrText != null && itsTextAnnotation.getAnnotationText().length() >= 0)) {
            // Capture the text and delegate back to the object itself.
            String aText = itsTextPane.getText();
            itsTextAnnotation.setAnnotationText(aText);
            itsTextAnnotation.setLableSize(aText);
            itsAbstractSeries3DWindow.repaint();
        }
        // Runs on every mouse press. With no annotation in progress it only resets the state.
        stopEdit();
    }

    /**
     * User canceled editing the text label. If this is the first time editing the label
     * remove it, otherwise simply ignore any changes.
     */
    protected void cancelTextEntry() {
        // A newly created annotation (isEditMode false) is removed. An existing annotation keeps
        // its old text, because the pane text is never copied to it.
        if (!isEditMode && itsTextAnnotation != null && itsTextAnnotation.getAnnotationText().length() >= 0) {
            itsAbstractSeries3DWindow.removeAnnotation(itsTextAnnotation);
            itsAbstractSeries3DWindow.repaint();
        }
        stopEdit();

    }

    /**
     * Handle the case when an actionEvent has occurred on an underlying component. If the
     * action has come from the text editor pane and the pane is non-null, this means that
     * the user has made a change to the annotation text. The nature of the change is indicated
     * by the action command. For a committed edit, forward the new text and cleanup, for a canceled
     * edit, delete the annotation text from the Image.
     *
     * @param actionEvent
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Test if the action has come from the text editor - if so respond based on the action command
        // otherwise delegate up the chain.
        if (actionEvent.getSource() != itsTextPane || itsTextPane == null) {
            // Actions from other sources, and any that arrive after stopEdit cleared the pane, go
            // to the superclass.
            super.actionPerformed(actionEvent);
        } else {
            if (actionEvent.getActionCommand() == "COMMIT_EDIT") {
                doneEditing();
            } else if (actionEvent.getActionCommand() == "CANCEL_EDIT") {
                cancelTextEntry();
            } else if (actionEvent.getActionCommand() == "VALUE_CHANGED") {
                // No action on intermediate text changes.
            }
        }
    }
}
