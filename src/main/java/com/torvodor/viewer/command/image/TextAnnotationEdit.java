package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.FreeTextAnnotation;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.TextAnnotation;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * This class handles in-place editing of text annotations.
 */
public class TextAnnotationEdit implements ActionListener
{
	private static final int MIN_FONT_HEIGHT = 8;
	private static final int MAX_FONT_WIDTH = 75;

	/**
	 * Constant used by the mouse listeners to know what is being modified in the
	 * annotations.
	 */
	private enum TextEditMode
	{
		NONE,
		MOVE,
		MOVE_START_POINT,
		MOVE_END_POINT
	}
	private static final int MIN_FONT_WIDTH = 8;

	/**
	 * The glass pane we're working with.
	 */
	private TextGlassPane m_textPane = null;

	/**
	 * The annotation we're editing.
	 */
	private TextAnnotation m_textAnnotationToEdit;

	/**
	 * Tells us what part of the annotation to modify.
	 */
	private TextEditMode m_editMode = TextEditMode.NONE;

	/**
	 * Keeps track of the starting point for mouse events.
	 */
	private Point m_firstPoint = null;

    /**
     * Keeps track of the second point for mouse events.
     */
    private Point m_secondPoint = null;

	/**
	 * The image window this edit is performed on.
	 */
	private ImageWindow m_imageWindow;

	/**
	 * The string/text to be shown to user for editing.
	 */
	private String m_strText;

	/**
	 * Look at the current bounding box and if user was pointing to it or the start/end and
	 * edit mode.
	 * @param imageWindow the image we're looking at.
	 * @param pointInIC the mouse point converted to IC.
	 * @return if the user clicked on the text string, on the start point, on the end point...
	 */
	private TextEditMode getEditMode(ImageWindow imageWindow, Point pointInIC)
	{
		assert(m_textAnnotationToEdit != null);

		//
		// Get the points for the bounds.
		//
		Rectangle aLabelBoundingBox = m_textAnnotationToEdit.getLabelBoundingBox(imageWindow);

		//
		// Next test to see if the click was on either of the points (x, y) or
		// the endpoint (x, y).
		//
		if (m_textAnnotationToEdit instanceof FreeTextAnnotation)
		{
			Point aTopLeftPoint = ((FreeTextAnnotation)m_textAnnotationToEdit).getTopLeftPoint(imageWindow);
			Point aBottomRightPoint = ((FreeTextAnnotation)m_textAnnotationToEdit).getBottomRightPoint(imageWindow);

			// Either the annotation's own top-left point or the label box's top-left corner
			// selects the start point; start is tested before end, so start wins when both
			// overlap.
			if (PresentationStateUtils.isPointSelected(imageWindow, pointInIC, aTopLeftPoint) ||
					(aLabelBoundingBox != null) && PresentationStateUtils.isPointSelected(imageWindow, pointInIC, new Point(aLabelBoundingBox.x, aLabelBoundingBox.y)))
				return(TextEditMode.MOVE_START_POINT);

			// Bottom-right corner of the label box, e.g. box (10,20,100,15) gives (110,35).
			if (PresentationStateUtils.isPointSelected(imageWindow, pointInIC, aBottomRightPoint) ||
					(aLabelBoundingBox != null) && PresentationStateUtils.isPointSelected(imageWindow, pointInIC, new Point(aLabelBoundingBox.x + aLabelBoundingBox.width, aLabelBoundingBox.y + aLabelBoundingBox.height)))
				return(TextEditMode.MOVE_END_POINT);
		}

		//
		// Next we need to check to see if the click was on the label or not.
		//
		if ((aLabelBoundingBox != null) && PresentationStateUtils.isLabelSelected(imageWindow, pointInIC, aLabelBoundingBox))
		{
			return(TextEditMode.MOVE);
		}

		return TextEditMode.MOVE;
	}

    /**
     * Handle a button press event on an annotation.
     */
    public void processSelection(MouseEvent mouseEvent, Object source, TextAnnotation annotation)
    {
    	assert(annotation != null);

    	// A press while the editor is open is ignored, so typing is not interrupted by switching
    	// annotations.
    	if (m_textPane != null && m_textPane.isVisible())
    		return;
    	// Any earlier edit is closed before a new annotation becomes the target.
    	if (m_textAnnotationToEdit != null)
    		stopEdit();

    	m_textAnnotationToEdit = annotation;

		ImageWindow imageWindow = (ImageWindow)source;
		Point pointInIC = null;
		//
		// Free text and burnt-in text should behave differently!
		//
		if (m_textAnnotationToEdit instanceof FreeTextAnnotation)
		{
	    	// Free text works in window coordinates, other text in image coordinates; the same
	    	// split recurs in every mouse handler.
	    	pointInIC = mouseEvent.getPoint();
		}
		else
		{
			// Non-free text is only editable when annotations are shown, so they are made visible
			// first.
			imageWindow.getSeriesWindow().getOwner().getOwner().setAnnotationVisible(true);
			pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, mouseEvent.getPoint());
		}

		// The edit mode is hit tested in image coordinates, also for free text.
		m_editMode = getEditMode(imageWindow, PresentationStateUtils.getPointInImageCoordinates(imageWindow, mouseEvent.getPoint()));

		if (m_editMode == TextEditMode.MOVE_START_POINT)
			m_textAnnotationToEdit.setTopLeftPointHighlight(true);
		else if (m_editMode == TextEditMode.MOVE_END_POINT)
			m_textAnnotationToEdit.setBottomRightPointHighlight(true);
		else if (m_editMode == TextEditMode.MOVE)
			m_textAnnotationToEdit.setHighlight(true);

		// Origin for the deltas computed in mouseDragged and mouseReleased; those handlers depend
		// on it being set here.
		m_firstPoint = pointInIC;
	}

    /**
     * When the mouse has been clicked, check to see if user clicked on text or
     * the end points of the label.  If so, start the edit process.
     */
    public void mouseClicked(MouseEvent mouseEvent, Object source, TextAnnotation annotation)
    {
		// Only single clicks on an annotation are handled here.
		if ((mouseEvent.getClickCount() != 1) || (annotation == null))
			return;

		m_textAnnotationToEdit = annotation;

		ImageWindow imageWindow = (ImageWindow)source;
		// The edit mode is hit tested in image coordinates, also for free text.
		Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, mouseEvent.getPoint());

		//
		// Find out which part of the label was clicked.
		//
		m_editMode = getEditMode(imageWindow, pointInIC);
		// The in-place editor opens only for a single click that hits MOVE on a non-empty
		// annotation.
		if ((m_editMode == TextEditMode.MOVE) && (m_textAnnotationToEdit.getText().length() > 0))
		{
			startEdit(mouseEvent, source);
		}
	}

    /**
     * The mouse has been dragged on an annotation.
     */
    public void mouseDragged(MouseEvent mouseEvent, Object source)
    {
    	FreeTextAnnotation aFreeTextAnnotation = null;
    	if (m_textAnnotationToEdit instanceof FreeTextAnnotation)
    	{
    		aFreeTextAnnotation = (FreeTextAnnotation)m_textAnnotationToEdit;
    	}

    	//
    	// If the user is mid-edit, then ignore this drag.
    	//
		if (m_textAnnotationToEdit != null)
		{
			// While the editor is visible, drags must not move the annotation being typed into.
			if (m_textPane != null && m_textPane.isVisible())
				return;

			ImageWindow imageWindow = (ImageWindow)source;

			Point pointInIC = null;
			//
			// Free text and burnt-in text should behave differently!
			//
			if (m_textAnnotationToEdit instanceof FreeTextAnnotation)
			{
		    	pointInIC = mouseEvent.getPoint();
			}
			else
			{
				pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, mouseEvent.getPoint());
			}

			Rectangle displayArea = new Rectangle(imageWindow.getPresentationState().getDisplayArea().getSize());

			m_secondPoint = new Point(0,0);
			m_secondPoint.x = pointInIC.x;
			m_secondPoint.y = pointInIC.y;

			// Deltas are relative to the previous event, since m_firstPoint is advanced below;
			// e.g. from (100,50) to (104,47) gives (4,-3).
			int deltax = m_secondPoint.x - m_firstPoint.x;
			int deltay = m_secondPoint.y - m_firstPoint.y;

			// Free text can resize from either corner or move; other text can only move, bounded
			// by the display area.
			if (aFreeTextAnnotation != null)
			{
				if (m_editMode == TextEditMode.MOVE_START_POINT)
					aFreeTextAnnotation.updateStartPoint(deltax, deltay, imageWindow);
				else if ((aFreeTextAnnotation != null) && (m_editMode == TextEditMode.MOVE_END_POINT))
					aFreeTextAnnotation.updateEndPoint(deltax, deltay, imageWindow);
				else if ((aFreeTextAnnotation != null) && (m_editMode == TextEditMode.MOVE))
					aFreeTextAnnotation.move(deltax, deltay, imageWindow);
			}
			else if (m_editMode == TextEditMode.MOVE)
				m_textAnnotationToEdit.move(deltax, deltay, displayArea);

			m_firstPoint = pointInIC;
		}
    }

    /**
     * User released mouse.  If the user is still editing the text, finish the edit.
     * If the user is working with moving an annotation, move it.
     */
    public void mouseReleased(MouseEvent mouseEvent, Object source)
    {
    	//
    	// If the user is editing, finish the edit.
    	//
		if (m_textPane != null && m_textPane.isVisible())
		{
			// Releasing anywhere while editing commits the typed text and ends the edit instead of
			// moving anything.
			doneEditing();
			return;
		}

		ImageWindow imageWindow = (ImageWindow)source;

		Point pointInIC = null;
		//
		// Free text and burnt-in text should behave differently!
		//
		if (m_textAnnotationToEdit instanceof FreeTextAnnotation)
		{
	    	pointInIC = mouseEvent.getPoint();
		}
		else
		{
			pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, mouseEvent.getPoint());
		}

		m_secondPoint = new Point(0,0);
		m_secondPoint.x = pointInIC.x;
		m_secondPoint.y = pointInIC.y;

		int deltax = m_secondPoint.x - m_firstPoint.x;
		int deltay = m_secondPoint.y - m_firstPoint.y;

		//
		// At this point we should handle the moving of the label so that it's reflected in real time.
		//
		if ((m_textAnnotationToEdit instanceof FreeTextAnnotation) && (m_editMode == TextEditMode.MOVE))
			m_textAnnotationToEdit.move(deltax, deltay, imageWindow);
		else if (m_editMode == TextEditMode.MOVE)
		{
			Rectangle displayArea = new Rectangle(imageWindow.getPresentationState().getDisplayArea().getSize());
			m_textAnnotationToEdit.move(deltax, deltay, displayArea);
		}

		m_firstPoint = pointInIC;

		// Consumed so other listeners do not also act on this release.
		mouseEvent.consume();
	}

	/**
	 * The user cancelled the edit so discard any changes made during the edit.
	 */
	private void cancelTextEntry()
	{
		// Restores the text saved in startEdit, undoing changes made while the editor was open.
		if (m_textAnnotationToEdit != null)
			m_textAnnotationToEdit.setText(m_strText);

		stopEdit();
	}

	/**
	 * The editing is done so merge the text back into the text annotation.
	 */
	private void doneEditing()
	{
		// Empty editor text leaves the annotation unchanged; identical text skips the update;
		// stopEdit runs in every case.
		if (m_textAnnotationToEdit != null && m_imageWindow != null && m_textPane != null &&
				m_textPane.getText().length() > 0)
		{
			//
			// Only update if there is not a blank string and if the new text is not
			// the same as the existing text.
			//
			if (m_textPane.getText().equals(m_textAnnotationToEdit.getText()) == false)
			{
				m_textAnnotationToEdit.updateText(m_textPane.getText(), m_imageWindow, true);
			}
		}

		stopEdit();
	}

    /**
     * Begin editing the text annotation in-place on the <code>ImageWindow</code>.
     * @param mouseEvent The mouse event that caused this method to be called.
     * @param source The <code>ImageWindow</code> of the annotation we started editing.
     */
    private void startEdit(MouseEvent mouseEvent, Object source)
    {
		ImageWindow imageWindow = (ImageWindow) source;
		if ((imageWindow == null) || (imageWindow.getPresentationState() == null))
			return;

		if (m_textAnnotationToEdit == null)
			return;

		//
		// Prepare the edit pane for use.
		//
		init(imageWindow);

		//
		// Update the edit pane layout.
		//
		if (m_textPane != null)
		{
			Point point = SwingUtilities.convertPoint(imageWindow,
					m_textAnnotationToEdit.getLabelBoundingBox(imageWindow).getLocation(), imageWindow);

			// The original text is saved before the editor shows so cancel can restore it and
			// stopEdit can detect a change.
			m_strText = m_textAnnotationToEdit.getText();
			m_textPane.showEditor(m_textAnnotationToEdit.getText(), point.x, point.y);
			m_textPane.requestFocus();
		}
	}

	/**
	 * Remove the actionListener and such that were used for the time being.
	 */
	private void stopEdit()
	{
		// Does nothing when no editor is open, so the target annotation and points survive until
		// an editor is closed.
		if (m_textPane != null)
		{
			String activeText = m_textPane.getText();

			//
			// We might need to register a key image if any changes happened.
			//
			if (StringUtils.isNullOrEmpty(activeText) == false &&
					activeText.equalsIgnoreCase(m_strText) == false)
			{
				m_imageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate(m_imageWindow);
			}

			// Listener removed before detaching so later events from the pane no longer reach this
			// edit.
			m_textPane.removeActionListener(this);
			m_textPane.detach();

			m_textPane = null;
			m_imageWindow = null;
			m_firstPoint = null;
			m_secondPoint = null;
			m_textAnnotationToEdit = null;
			m_strText = "";
		}
	}

	/**
	 * Remove the previous text pane and get a new one from the RendererWindow.
	 * @param imageWindow The ImageWindow the edit pane is to be added to.
	 */
	private void init(ImageWindow imageWindow)
	{
		//
		// Get rid of the old pane.
		//
		if (m_textPane != null)
			m_textPane.detach();

		//
		// Get a new edit pane.
		// free text annotations should behave differently!
		//
		m_imageWindow = imageWindow;
		if (m_textAnnotationToEdit instanceof FreeTextAnnotation)
			m_textPane = FreeTextGlassPane.getSharedTextEditor(m_imageWindow.getRendererWindow(), "mouseModeBurnt-InText");
		else
			m_textPane = TextGlassPane.getSharedTextEditor(m_imageWindow.getRendererWindow(), "mouseModeText");

		m_textPane.addActionListener(this);
	}

	/**
	 * Notification from the edit panel that an action has occurred - either commit change
	 * or value changed or cancelled.
	 * @param actionEvent the action that triggered this event.
	 */
	public void actionPerformed(ActionEvent actionEvent)
	{
		// Only events from the current pane are handled; events from a pane already released are
		// ignored.
		if (actionEvent.getSource() == m_textPane && m_textPane != null)
		{
			if (actionEvent.getActionCommand() == "COMMIT_EDIT")
			{
				doneEditing();
			}
			else if (actionEvent.getActionCommand() == "CANCEL_EDIT")
			{
				cancelTextEntry();
			}
			else if (actionEvent.getActionCommand() == "VALUE_CHANGED")
			{
				// nothing to do
			}
			else if (actionEvent.getActionCommand() == "STOP_EDIT")
			{
				stopEdit();
			}
		}
	}

	/**
	 * Returns true, skipping the command, when the study does not allow annotation editing or a
	 * cine is running in a 2D series window.
	 */
	public boolean skipCommand(MouseEvent e, Object source)
	{
		ImageWindow imageWindow = (ImageWindow) source;
		if (AnnotationUtils.validateEditingOfAnnotations(
				imageWindow.getStudyManager(),
				imageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID()) == false)
			return true;

		if (imageWindow.getSeriesWindow() instanceof Series2DWindow)
		{
			if ((((Series2DWindow)imageWindow.getSeriesWindow()).isCineRunning()) == true)
				return true;
		}

		return false;
	}
}
