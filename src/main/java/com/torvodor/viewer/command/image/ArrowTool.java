package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.ArrowAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

/**
 * Mouse listeners used to control ArrowAnnotation tool.
 */
public class ArrowTool extends AnnotationTool {

	/************************************************************************
	 * Private data
	 ************************************************************************/

	/** Arrow annotation that user is editing. */
	private ArrowAnnotation itsAnnotation = null;

	/** Active text editor be for editing annotation labels on the overlay. */
	private TextGlassPane itsTextEditor;

	/** The start point of the arrow in image coordinates. */
	private Point itsStartPoint;

	/** The end point of the arrow in image coordinates. */
	private Point itsEndPoint;

	/** The image window containing the arrow. */
	private ImageWindow itsImageWindow;

	/** Returns mouse mode name */
	@Override
	protected String getMouseModeNameOverride() {
		return "mouseModePointerText";
	}

	/**
	 * Overrides the cursor property from the super class so that the annotation
	 * tool can display its preferred cursor.
	 */
	@Override
	public Cursor getCursor() {
		// The pointer cursor is hidden only while an arrow exists (being drawn or labelled) and
		// the "annotationShowCursor" preference, default true, is switched off.
		Cursor aCursor = itsCursor;
		if (!PreferenceManager.getInstance().getPreferenceAsBoolean(
				"annotationShowCursor", true) && itsAnnotation != null) {
			aCursor = CursorManager.getInvisibleCursor();
		}
		return aCursor;
	}

	/********************************************************************
	 * MouseListener Methods
	 ********************************************************************/

	/**
	 * Starts a new arrow at the pressed point.
	 * 
	 * @param e
	 *            The mouse event that describes what happened.
	 */
	public void mousePressed(MouseEvent e, Object source) {
		ImageWindow imageWindow = (ImageWindow) source;
		// One arrow at a time: a press is ignored while an arrow is still being drawn or its label
		// edited, and on a window with no presentation state.
		if (imageWindow.getPresentationState() == null || itsAnnotation != null) {
			return;
		}

		super.mousePressed(e, source);
		// create an annotation object
		Point point = e.getPoint();

		Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(
				imageWindow, point);

		// Start and end begin as the same point, so the new arrow has zero length until the first
		// drag.
		itsStartPoint = pointInIC;
		itsEndPoint = pointInIC;
		itsAnnotation = new ArrowAnnotation(itsStartPoint, itsEndPoint, "");
		imageWindow.getPresentationState().addArrow(itsAnnotation);
		// Unlocked marks the drawing phase; drag and release handlers move the end point only
		// while this is false.
		itsAnnotation.setLocked(false);
		itsAnnotation.updateLabelCoordinates(imageWindow);
		imageWindow.repaint();

	}

	/**
	 * Ends the current arrow and brings up the text editor for its label, or
	 * removes the arrow.
	 * 
	 * @param e
	 *            The mouse event that describes what happened.
	 */
	public void mouseReleased(MouseEvent e, Object source) {
		super.mouseReleased(e, source);
		if (itsAnnotation == null) {
			return;
		}
		if (itsStartPoint == null) {
			return;
		}

		// A locked arrow means the label editor is open, so this release commits the label instead
		// of moving the end point.
		if (itsAnnotation.isLocked()) { // in the midst of updating a label on
			// the arrow
			doneEditing();
			return;
		}
		ImageWindow imageWindow = (ImageWindow) source;
		Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(
				imageWindow, e.getPoint());
		itsEndPoint = pointInIC;

		if (!PresentationStateUtils.isMeasurementLargeEnough(itsAnnotation
				.getStartPoint(imageWindow), e.getPoint())) {
			itsAnnotation.setEndPoint(itsEndPoint);
			itsAnnotation.setLabelHighlight(false);
			// startEdit sets itsImageWindow through init, so it must run before annotationChanged
			// below, which passes that field.
			startEdit(e, source);
			// lock so no other annotations can be created
			itsAnnotation.setLocked(true);
			annotationChanged(itsImageWindow, itsAnnotation, null,
					SharedAnnotationSet.AnnotationChangeEventType.NEW);

		} else { // remove the arrow
			PresentationState imageFrameIPS = imageWindow
					.getPresentationState();
			if (imageFrameIPS != null) {
				imageFrameIPS.removeArrow(itsAnnotation);
				// Clearing every field lets the next press start a fresh arrow.
				itsImageWindow = null;
				itsStartPoint = null;
				itsEndPoint = null;
				itsAnnotation = null;
			}
		}
	}

	/**
	 * Updates the current arrow.
	 * 
	 * @param e
	 *            The mouse event that describes what happened.
	 */
	public void mouseDragged(MouseEvent e, Object source) {
		super.mouseDragged(e, source);
		if (itsAnnotation == null) {
			return;
		}
		if (itsStartPoint == null) {
			return;
		}

		// The end point stays fixed while the label is being edited.
		if (itsAnnotation.isLocked()) {
			return;
		}

		ImageWindow imageWindow = (ImageWindow) source;

		Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(
				imageWindow, e.getPoint());
		itsEndPoint = pointInIC;

		itsAnnotation.setEndPoint(itsEndPoint);

		if (PresentationStateUtils.isMeasurementLargeEnough(itsAnnotation
				.getStartPoint(imageWindow), e.getPoint())) {
			// The highlight is only switched on here; release switches it off when the label
			// editor opens.
			itsAnnotation.setLabelHighlight(true);
		}

		itsAnnotation.updateLabelCoordinates(imageWindow);

		imageWindow.repaint();
	}

	/** Mouse wheel event in edit mode stops editing */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e, Object source) {
		super.mouseWheelMoved(e, source);
		// Scrolling while the label editor is open commits the label, as a release would.
		if (itsAnnotation == null || itsStartPoint == null) {
			return;
		}
		if (itsAnnotation.isLocked()) {
			doneEditing();
			return;
		}
	}

	/********************************************************************
	 * ActionListener Methods
	 ********************************************************************/

	public void actionPerformed(ActionEvent actionEvent) {

		// Check event source
		if (actionEvent.getSource() == itsTextEditor && itsTextEditor != null) {

			// Handle COMMIT_EDIT event
			if (actionEvent.getActionCommand() == "COMMIT_EDIT") {

				// Finish editing the arrow label
				doneEditing();
			}

			// Handle CANCEL_EDIT or STOP_EDIT events
			else if (actionEvent.getActionCommand() == "CANCEL_EDIT"
					|| actionEvent.getActionCommand() == "STOP_EDIT") {

				// Cancel editing the arrow label
				cancelTextEntry();
			}

			// Handle VALUE_CHANGED event
			else if (actionEvent.getActionCommand() == "VALUE_CHANGED") {
				updateAnnotation(itsTextEditor.getText());
			}

		}

		// Otherwise, event is not from the text editor, invoke super class
		else {

			// Invoke super class method
			super.actionPerformed(actionEvent);

		}

	}

	/**
	 * Handles a change of the label text; currently does nothing.
	 * 
	 * @param str
	 *            The current text of the text editor.
	 */
	private void updateAnnotation(String str) {
		if (itsAnnotation != null) {
			
		}
	}

	/**
	 * Cancels the editing of the arrow label in the text box.
	 */
	private void cancelTextEntry() {
		if (itsAnnotation != null) {
			// Cancelling discards the typed text by clearing the label before the edit ends.
			itsAnnotation.setLabel("");
		}
		stopEdit();
	}

	/**
	 * Finishes the editing of the arrow label placed in the text box.
	 */
	private void doneEditing() {
		// The label is applied only with a window from init and an open editor; stopEdit runs in
		// every case.
		if (itsAnnotation != null && itsImageWindow != null
				&& itsTextEditor != null) {
			if (itsTextEditor != null) {
				if (itsTextEditor.getText() != null) {
					String aText = itsTextEditor.getText();
					// Empty input is stored as a single space so the arrow still gets a label.
					if (aText.equalsIgnoreCase("")) {
						aText = " ";
					}
					itsAnnotation.updateLabel(aText, itsImageWindow);
				}
			}

		}
		stopEdit();
	}

	private void startEdit(MouseEvent e, Object source) {
		ImageWindow imageWindow = (ImageWindow) source;
		if (imageWindow == null || imageWindow.getPresentationState() == null) {
			// Check that image frame is valid
			return;
		}
		// create text editor and location of text editor
		init(imageWindow);
		// Convert the drawing point into the glass pane coordinate system
		// Ensure the entire text editor is visible in the glass pane region
		Point pointInSC = e.getPoint();
		// A copy of the original point lets the code detect whether validatePoints moved
		// pointInSC.
		Point cachedPoint = new Point();
		cachedPoint.x = pointInSC.x;
		cachedPoint.y = pointInSC.y;
		PresentationStateUtils.validatePoints(pointInSC,
				imageWindow.getBounds());

		// If the point was pulled in from outside the window, or sits on its left edge, the editor
		// is shifted left by its own width to stay in view.
		if (cachedPoint.x > pointInSC.x
				|| cachedPoint.x == imageWindow.getBounds().x) {
			pointInSC.x = pointInSC.x - itsTextEditor.getWidth();
		}

		if (cachedPoint.y > pointInSC.y
				|| cachedPoint.y == imageWindow.getBounds().y) {
			pointInSC.y = pointInSC.y - itsTextEditor.getHeight();
		}

		Point point = SwingUtilities.convertPoint(imageWindow, pointInSC,
				imageWindow);

		// Show the text editor
		itsTextEditor.showEditor("", point.x, point.y);
	}

	private void stopEdit() {
		// Without an open editor and window there is no edit to end, so the tool state is left
		// untouched.
		if (itsTextEditor == null || itsImageWindow == null) {
			return;
		}
		annotationChanged(itsImageWindow, itsAnnotation, null,
				SharedAnnotationSet.AnnotationChangeEventType.NEW);
		// The editor is shared, so this tool unregisters and detaches it; a null itsTextEditor
		// means no edit is in progress.
		itsTextEditor.removeActionListener(this);
		itsTextEditor.detach();
		itsTextEditor = null;
		if (itsAnnotation != null) {
			itsAnnotation.setLocked(false);
			String label = itsAnnotation.getLabel();
			if (label == null) {
				PresentationState imageFrameIPS = itsImageWindow
						.getPresentationState();
				if (imageFrameIPS != null) {
					imageFrameIPS.removeArrow(itsAnnotation);
				}
			} else {
				annotationChanged(itsImageWindow, itsAnnotation, null,
						SharedAnnotationSet.AnnotationChangeEventType.NEW);

				// We need to report this as a key image candidate:
				findImageWindow(itsImageWindow).getOwner().getOwner().getOwner().getOwner().getKeyImageManager()
						.addKeyImageCandidate(findImageWindow(itsImageWindow));

				itsImageWindow.getStudyManager().setAnnotationsNewFlag(
						itsImageWindow.getImageModel().getOwner().getOwner()
								.getStudyInstanceUID());
			}
		}
		// restore defaults
		itsImageWindow = null;
		itsStartPoint = null;
		itsEndPoint = null;
		itsAnnotation = null;

	}

	/**
	 * Obtains the shared TextGlassPane text field for the arrow tool.
	 * 
	 * @param imageFrame
	 *            The image frame that needs a TextGlassPane.
	 */
	private void init(ImageWindow imageFrame) {
		itsImageWindow = imageFrame;

		// The shared editor is fetched for each edit; the listener added below is removed again in
		// stopEdit.
		itsTextEditor = TextGlassPane.getSharedTextEditor(itsImageWindow
				.getRendererWindow(), "mouseModeText");
		itsTextEditor.setCursor(getCursor());

		itsTextEditor.addActionListener(this);
		itsTextEditor.requestFocus();

	}

	/**
	 * Hotspot sits at pixel (10, 10) of the cursor image.
	 */
	private static Cursor itsCursor = CursorManager.getCustomCursor(
			"cursors/PointerCursor.png", 10, 10);

}
