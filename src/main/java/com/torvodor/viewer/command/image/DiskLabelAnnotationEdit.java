package com.torvodor.viewer.command.image;

import com.torvodor.presentation.SharedSpineLabelSet;
import com.torvodor.presentation.StudyIPS;
import com.torvodor.renderer.presentation.DiskLabelAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.event.ChangeEvent;

/**
 * Allows manipulation and editing of a label annotation on a spine disk.  Changes the 
 * label position.
 * 
 */
public class DiskLabelAnnotationEdit {
	
	private DiskLabelAnnotation m_diskLabelToEdit;
	private enum DiskLabelEditMode { NONE, MOVE_LABEL}
	private DiskLabelEditMode m_editMode = DiskLabelEditMode.NONE;
	private Point       m_firstPoint;
	private Point       m_secondPoint;

	/**
	 * Initializes editing.  Makes annotations visible and highlights the label if it
	 * is selected.  Determines where the mouse is so we can determine what we are editing.
	 */
	public void processSelection(MouseEvent mouseEvent, Object source, DiskLabelAnnotation theAnnotation) {
		// The assert runs only with assertions enabled, so callers must never pass null.
		assert theAnnotation != null;
		m_diskLabelToEdit = theAnnotation;
	    ImageWindow imageWindow = (ImageWindow) source;
	    // Annotations are made visible so the label being edited is seen while it moves.
	    imageWindow.getSeriesWindow().getOwner().getOwner().setAnnotationVisible(true);

		// The hit test on the label bounding box uses image coordinates, not window coordinates.
		Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, mouseEvent.getPoint());

		// See if selecting a disk label to edit
		m_editMode = getEditMode(imageWindow, pointInIC);
		if (m_editMode == DiskLabelEditMode.MOVE_LABEL) {
			m_diskLabelToEdit.setHighlight(true);
		}
		
		// processSelection must run before mouseDragged or mouseReleased, which subtract from this
		// point.
		m_firstPoint = pointInIC;
	}
	
	/**
	 * Returns the mode we are in for editing.
	 * 
	 * @param imageWindow sourceImageWindow
	 * @param thePoint point we pressed the mouse button on
	 * @return DiskLabelEditMode
	 */
	private DiskLabelEditMode getEditMode(ImageWindow imageWindow, Point thePoint) {		
		assert m_diskLabelToEdit != null;
		if (PresentationStateUtils.isLabelSelected(imageWindow, thePoint, m_diskLabelToEdit.getLabelBoundingBox(imageWindow))) {
			return DiskLabelEditMode.MOVE_LABEL; 
		}
		return DiskLabelEditMode.NONE;
	}
	
	/**
	 * Called at the end of editing based on the mode.
	 * 
	 * @param mouseEvent
	 * @param source
	 */
	public void mouseReleased(MouseEvent mouseEvent, Object source) {	
		if (m_diskLabelToEdit != null) {
		    ImageWindow imageWindow = (ImageWindow) source;

		    Point        aCurentMouseLocation = mouseEvent.getPoint();
		    m_secondPoint = new Point(0, 0);
		    m_secondPoint.x = aCurentMouseLocation.x;
		    m_secondPoint.y = aCurentMouseLocation.y;
		    int deltax = m_secondPoint.x - m_firstPoint.x;
		    int deltay = m_secondPoint.y - m_firstPoint.y;

			if (m_editMode == DiskLabelEditMode.MOVE_LABEL) {
				// setLocation takes the raw mouse position together with the window bounds.
				m_diskLabelToEdit.setLocation(aCurentMouseLocation.x, aCurentMouseLocation.y, imageWindow.getBounds());
				PresentationState aFrameIPS = imageWindow.getPresentationState();
				aFrameIPS.annotationAttributeChanged(m_diskLabelToEdit, "LabelCoordinates");
				// Other windows showing the same study's spine labels are refreshed through the
				// shared label set.
				updateAllWindos(aFrameIPS);
		    }
			m_firstPoint = aCurentMouseLocation;
			// The modified flag is set on every release once a label has been chosen, even when
			// the press missed the label and nothing moved.
			imageWindow.getStudyManager().setSpineLabelsModifiedFlag(imageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID());
		}
	}
	
	/**
	 * Drags the annotation based on the mode.
	 * 
	 * @param mouseEvent
	 * @param source
	 */
	public void mouseDragged(MouseEvent mouseEvent, Object source) {	
	    // Relies on processSelection having set m_firstPoint and m_diskLabelToEdit first.
	    ImageWindow imageWindow = (ImageWindow) source;

	    // Determine movement
	   Point aCurrentMouseLocation = mouseEvent.getPoint();
	    m_secondPoint = new Point(0, 0);
	    m_secondPoint.x = aCurrentMouseLocation.x;
	    m_secondPoint.y = aCurrentMouseLocation.y;
	    int deltax = m_secondPoint.x - m_firstPoint.x;
	    int deltay = m_secondPoint.y - m_firstPoint.y;
	    
		if (m_editMode == DiskLabelEditMode.MOVE_LABEL) {
			m_diskLabelToEdit.setLocation(aCurrentMouseLocation.x, aCurrentMouseLocation.y, imageWindow.getBounds());
			PresentationState aFrameIPS = imageWindow.getPresentationState();
			aFrameIPS.annotationAttributeChanged(m_diskLabelToEdit, "LabelCoordinates");
			updateAllWindos(aFrameIPS);
	    }
		m_firstPoint = aCurrentMouseLocation;
		// Consuming the drag keeps other handlers from acting on it while a label is being edited.
		mouseEvent.consume();
	}
	
	/**
	 * Notifies the study's shared spine label set so all windows are updated.
	 * 
	 * @param thePSState the presentation state that was changed
	 */
	public void updateAllWindos(PresentationState thePSState) {
		// Any missing parent level ends the update silently, leaving other windows unrefreshed.
		if (thePSState != null && thePSState.getParent() != null && thePSState.getParent().getParent() != null) {
			StudyIPS aStudyPS = thePSState.getParent().getParent().getParent();
			if (aStudyPS != null) {
				SharedSpineLabelSet aSharedLabelSet = aStudyPS.getSharedSpineLabelSet();
				if (aSharedLabelSet != null) {
					aSharedLabelSet.stateChanged(new ChangeEvent(this));
				}
			}
		}
	}

	/**
	 * Returns true if command should be skipped.
	 * 
	 * @param e MouseEvent
	 * @param source
	 * @return true if command should be skipped
	 */
	public boolean skipCommand(MouseEvent e, Object source) {
		ImageWindow imageWindow = (ImageWindow) source;
		// Editing is skipped when the study does not allow annotation changes, or while cine runs
		// in a 2D series window.
		if (!AnnotationUtils.validateEditingOfAnnotations(imageWindow.getStudyManager(), imageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID())) {
			return true;
		}
		if ((imageWindow.getSeriesWindow() instanceof Series2DWindow) && ((Series2DWindow) imageWindow.getSeriesWindow()).isCineRunning()) {
			return true;
		}
		return false;
	}
}
