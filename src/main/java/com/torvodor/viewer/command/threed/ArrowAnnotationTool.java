package com.torvodor.viewer.command.threed;

import com.torvodor.util.CursorManager;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.command.image.TextGlassPane;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.ArrowAnnotation;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * This class adds and edits arrow annotations. It uses a state machine to track whether it is in adding mode
 * or editing mode.
 */
public class ArrowAnnotationTool extends ThreeDWindowCommandAdapter {

	/**
	 * Listener counter for the shared text pane.
	 */
	public static int itsListenercount = 0;

	/**
	 * The arrow annotation that is currently being edited.
	 */
	private ArrowAnnotation itsArrowAnnotation;

	/**
	 * Glass pane for editing whatever is in the ArrowAnnotations text.
	 */
	private TextGlassPane itsTextPane = null;

	/**
	 * The current text for the arrow annotation, which is updated with any edits.
	 */
	private String itsStrText = "";

	/**
	 * The current window.
	 */
	private AbstractSeries3DWindow itsAbstractSeries3DWindow;

	/**
	 * This flag tracks the pressed, (dragging), released sequence when we are adding a line.
	 */
	private boolean itsAnnotationStateLock;

	/**
	 * The cursor to display while in this editing mode.
	 */
	private static Cursor itsCursor = CursorManager.getCustomCursor("cursors/PointerCursor.png", 13, 13);

	// ********************************************************************************
	// initialization
	// ********************************************************************************

	/**
	 * Gives the mouse mode name used by this tool.
	 * 
	 * @return The name of this mouse mode.
	 */
	public String getMouseModeNameOverride() {
		// Same name as the one used to obtain the shared text editor in init.
		return "mouseModePointerText";
	}

	/**
	 * Gives the cursor.
	 * 
	 * @return The cursor that this class uses.
	 */
	@Override
	public Cursor getCursor() {
		return itsCursor;
	}

	// ********************************************************************************
	// mouse methods
	// ********************************************************************************

	/**
	 * Mouse pressed in the specified window, which is the start point for an arrow annotation.
	 * 
	 * @param e
	 *            The mouse event that occurred.
	 * @param source
	 *            The window in which the mouse action occurred.
	 */

	@Override
	public void mousePressed(MouseEvent e, Object source) {
		super.mousePressed(e, source);
		AbstractSeries3DWindow aSeriesWindow = findSeries3DWindow(source);
		// Commits any text still open for the previous arrow before a new one is started.
		doneEditing();
		toggleAnnotationOn(aSeriesWindow);
		// A new arrow starts with zero length, both ends at the press point, and empty text.
		itsArrowAnnotation = aSeriesWindow.addArrowAnnotation(e.getPoint(), e.getPoint(), "");
		// Marks an add in progress. mouseReleased acts only while this is set.
		itsAnnotationStateLock = true;
	}

	/**
	 * Method called when mouse is released to end adding the arrow and open the text editor.
	 */

	@Override
	public void mouseReleased(MouseEvent theMouseEvent, Object theSourceWindow) {
		super.mouseReleased(theMouseEvent, theSourceWindow);
		itsAbstractSeries3DWindow = findSeries3DWindow(theSourceWindow);
		Point aPoint = theMouseEvent.getPoint();
		// Ignores releases that do not follow a press or drag in this tool.
		if (!itsAnnotationStateLock) {
			return;
		}
		if (null != itsAbstractSeries3DWindow) {
			// An arrow without enough measurement is removed and no text editor is opened.
			if (null != itsArrowAnnotation && !itsArrowAnnotation.hasEnoughMeasurement(itsAbstractSeries3DWindow)) {
				itsAbstractSeries3DWindow.removeAnnotation(itsArrowAnnotation);

				stopEdit();
			} else {
				ThreeDAnnotation aSelectedAnnotation = itsAbstractSeries3DWindow.getSelectedAnnotation(aPoint);
				if (null != aSelectedAnnotation && aSelectedAnnotation instanceof ArrowAnnotation
						&& !itsAnnotationStateLock) {
					MouseModeSet aMouseHandler = itsAbstractSeries3DWindow.getMouseModeHandler();
					String aCurrentMouseModeName = aMouseHandler.getCurrentMouseMode().getName();
					if (aCurrentMouseModeName.equals("mouseMode3DArrowAnnotation")) {
						stopEdit();
						return;
					}
				}
				init(itsAbstractSeries3DWindow);
				// The editor is positioned in render-control coordinates, 40 pixels below the
				// release point.
				Point aTextannotationPoint = SwingUtilities.convertPoint(itsAbstractSeries3DWindow, aPoint, itsAbstractSeries3DWindow
						.getRenderControl().asHdrcRenderControl());
				itsTextPane.showEditor("", aTextannotationPoint.x, aTextannotationPoint.y + 40);
			}
			// Cleared whether the arrow was kept or removed, so the next release is ignored until
			// another press.
			itsAnnotationStateLock = false;
		}
	}

	/**
	 * Handle mouse click events, whether or not we are in an arrow annotation edit mode.
	 * 
	 * @param theMouseEvent
	 *            The mouse event that occurred.
	 * @param theSourceWindow
	 *            The window in which the mouse occurred.
	 */
	@Override
	public void mouseClicked(MouseEvent theMouseEvent, Object theSourceWindow) {
		super.mouseClicked(theMouseEvent, theSourceWindow);
		itsAbstractSeries3DWindow = findSeries3DWindow(theSourceWindow);
		Point aPoint = theMouseEvent.getPoint();
		if (null != itsAbstractSeries3DWindow) {
			ThreeDAnnotation aSelectedAnnotation = itsAbstractSeries3DWindow.getSelectedAnnotation(aPoint);
			// The shared text pane is attached and this tool is added as its listener on every
			// click, before the selection is checked.
			init(itsAbstractSeries3DWindow);
			if (null != aSelectedAnnotation && aSelectedAnnotation instanceof ArrowAnnotation
					&& !itsAnnotationStateLock) {
				MouseModeSet aMouseHandler = itsAbstractSeries3DWindow.getMouseModeHandler();
				String aCurrentMouseModeName = aMouseHandler.getCurrentMouseMode().getName();
				if (aCurrentMouseModeName.equals("mouseMode3DArrowAnnotation")) {
					itsArrowAnnotation = (ArrowAnnotation) aSelectedAnnotation;
					Rectangle aLableBounds = itsArrowAnnotation.getLableBounds();
					Point location = aLableBounds.getLocation();
					Point aPointToEdit = SwingUtilities.convertPoint(itsAbstractSeries3DWindow, location,
							itsAbstractSeries3DWindow.getRenderControl().asHdrcRenderControl());
					// Saved so cancelTextEntry can restore the text as it was when editing began.
					itsStrText = itsArrowAnnotation.getAnnotationText();
					// Places the editor below the label, at two label heights plus 5 pixels.
					itsTextPane.showEditor(itsArrowAnnotation.getAnnotationText(), aPointToEdit.x, aPointToEdit.y
							+ aLableBounds.height * 2 + 5);
				}
			}
		}
	}

	/**
	 * Mouse drag event.
	 * 
	 * @param e
	 *            The MouseEvent
	 * @param source
	 *            The object that created the event where the mouse was dragged. This is the window.
	 */
	@Override
	public void mouseDragged(MouseEvent e, Object source) {
		super.mouseDragged(e, source);
		AbstractSeries3DWindow window = findSeries3DWindow(source);
		// Moves the end point and the label with the cursor. Setting the lock lets the next
		// mouseReleased finish the arrow.
		if (itsArrowAnnotation != null) {
			itsArrowAnnotation.setEndPoint(e.getPoint(), window);
			itsArrowAnnotation.setLabelCoordinate(e.getPoint());
			itsAnnotationStateLock = true;
			window.repaint();
		}
	}

	// ********************************************************************************
	// Text processing methods
	// ********************************************************************************

	/**
	 * Resets everything so there is no selected annotation, and no TextGlassPane.
	 */
	public void stopEdit() {
		itsArrowAnnotation = null;
		// Removing this listener and detaching the shared pane keeps it from sending edits to a
		// finished annotation.
		if (null != itsTextPane) {
			itsTextPane.removeActionListener(this);
			itsTextPane.detach();
		}
		itsTextPane = null;
		// Clears the saved text so a later cancel cannot restore text from another annotation.
		itsStrText = "";
	}

	/**
	 * Gets the shared TextGlassPane for the current window and listens to it.
	 * 
	 * @param theAbstractSeries3DWindow
	 *            The current window.
	 */
	private void init(AbstractSeries3DWindow theAbstractSeries3DWindow) {
		itsTextPane = TextGlassPane.getSharedTextEditor(theAbstractSeries3DWindow.getRenderControl()
				.asHdrcRenderControl(), "mouseModePointerText");
		itsTextPane.setCursor(getCursor());
		itsTextPane.addActionListener(this);
	}

	/**
	 * Call this when we are done editing, and want to commit to whatever is in the ArrowAnnotation's text
	 * field.
	 */
	private void doneEditing() {
		if (itsArrowAnnotation != null && itsStrText != null && itsArrowAnnotation.getAnnotationText().length() >= 0) {
			// Expects itsTextPane to be attached whenever an arrow is set.
			String aText = itsTextPane.getText();
			itsArrowAnnotation.setAnnotationText(aText);
			// The label size follows the committed text.
			itsArrowAnnotation.setLableSize(aText);
			itsAbstractSeries3DWindow.repaint();
		}
		stopEdit();
	}

	/**
	 * Canceling the text entry, so the ArrowAnnotation's text is restored to its previous value.
	 */
	protected void cancelTextEntry() {
		if (itsArrowAnnotation != null && itsArrowAnnotation.getAnnotationText().length() >= 0) {
			// Restores the text saved when editing began.
			itsArrowAnnotation.setAnnotationText(itsStrText);
			itsAbstractSeries3DWindow.repaint();
		}
		stopEdit();
	}

	/**
	 * Listen for action events from the TextGlassPane.
	 * 
	 * @param theActionEvent
	 *            The action event that occurred to be handled.
	 */
	@Override
	public void actionPerformed(ActionEvent theActionEvent) {
		// Events from any source other than the attached pane go to the superclass.
		if (theActionEvent.getSource() == itsTextPane && itsTextPane != null) {
			if (theActionEvent.getActionCommand() == "COMMIT_EDIT") {
				doneEditing();
			} else if (theActionEvent.getActionCommand() == "CANCEL_EDIT") {
				cancelTextEntry();
			} else if (theActionEvent.getActionCommand() == "VALUE_CHANGED") {
				// Nothing to be done from here.
			}
		} else {
			super.actionPerformed(theActionEvent);
		}
	}
}
