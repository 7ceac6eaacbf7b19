package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.CobbAngleAnnotation;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * This class contains the logic to support the editing of an Cobb Annotation.
 * The viewer application uses this class to deal with the moving, resizing, and
 * deleting of an Cobb Annotation.
 */
public class CobbAngleAnnotationEdit
{

	/**
	 * The mode of the editing to be performed.
	 */
	private enum CobbAngleEditMode
	{
		/**
		 * NONE is the initial mode. Each non-NONE mode is fixed on press by getEditMode and stays
		 * in force through every drag and the release.
		 */
		NONE, MOVE_LABEL, MOVE_ANNOTATION, EDIT_SATRT_POINT_FIRST_REF, EDIT_END_POINT_FIRST_REF, EDIT_START_POINT_SECOND_REF, EDIT_END_POINT_SECOND_REF
	}

	/**
	 * The {@link CobbAngleAnnotation} being edited.
	 */
	private CobbAngleAnnotation	m_angleToEdit		= null;

	/**
	 * The {@link CobbAngleEditMode} defines the mode of the editing to be done.
	 */
	private CobbAngleEditMode	m_editMode			= CobbAngleEditMode.NONE;

	/**
	 * The image coordinate of the first mouse press.
	 */
	private Point				m_firstPoint		= null;

	/**
	 * The image coordinate of the current mouse position.
	 */
	private Point				m_secondPoint		= null;


	/**
	 * Which reference line is moved when the whole annotation is moved.
	 */
	private int m_lineToMove = 0;
	
	/**
	 * Processes the selection of a Cobb angle in preparation for direct
	 * manipulation by the user.
	 * 
	 * @param theMouseEvent
	 *            The user's MouseEvent that has caused the selection.
	 * @param theSource
	 *            The ImageWindow within which the selection has occurred.
	 * @param theCobbAngle
	 *            The Cobb angle that has been selected.
	 */
	public void processSelection(final java.awt.event.MouseEvent theMouseEvent,
			final java.lang.Object theSource, final CobbAngleAnnotation theCobbAngle )
	{
		// Precondition: this assert only runs when assertions are enabled. Without them a null
		// angle fails later, on first use.
		assert theCobbAngle != null;
		m_angleToEdit = theCobbAngle;
		// theSource must be an ImageWindow; any other type throws ClassCastException here.
		final ImageWindow theImageWindow = (ImageWindow) theSource;

		// - Make the annotations visible
		final StudyWindow aSource = theImageWindow.getSeriesWindow().getOwner().getOwner();
		// Annotations are switched on before editing starts, so the angle being manipulated is
		// visible.
		aSource.setAnnotationVisible(true);

		final Point pointInIC = PresentationStateUtils
				.getPointInImageCoordinates(theImageWindow, theMouseEvent.getPoint());
		// Handles are tested before the label, and the label before the lines. A press that lands
		// on several of them gets the first match.
		this.m_editMode = getEditMode(theImageWindow, pointInIC);
		if ( this.m_editMode == CobbAngleEditMode.MOVE_LABEL )
		{
			this.m_angleToEdit.setLabelHighlight(true);
			// The label stays locked for the whole label drag.
			this.m_angleToEdit.setLabelLocked( true );
		}

		else if ( this.m_editMode == CobbAngleEditMode.MOVE_ANNOTATION )
		{
			this.m_angleToEdit.setHighlight(true);
		}

		else if ( this.m_editMode == CobbAngleEditMode.EDIT_SATRT_POINT_FIRST_REF )
		{
			this.m_angleToEdit.setStartPointFirstRefHighlight(true);
		}
		
		else if ( this.m_editMode == CobbAngleEditMode.EDIT_END_POINT_FIRST_REF )
		{
			this.m_angleToEdit.setEndPointFirstRefHighlight(true);
		}
		else if ( this.m_editMode == CobbAngleEditMode.EDIT_START_POINT_SECOND_REF )
		{
			this.m_angleToEdit.setStartPointSecondRefHighlight(true);
		}
		else if ( this.m_editMode == CobbAngleEditMode.EDIT_END_POINT_SECOND_REF )
		{
			this.m_angleToEdit.setEndPointSecondRefHighlight(true);
		}

		// - All the modes also cause a highlight for the selection.
		this.m_firstPoint = pointInIC;
	}

	/**
	 * Get the edit mode for the Cobb angle based on the pointInIC.
	 * 
	 *    
	 * @param theImageWindow
	 *            The ImageWindow within which the selection has occurred.
	 * @param pointInIC
	 *            The mouse location in image coordinates.
	 * @return CobbAngleEditMode value.
	 */
	private CobbAngleEditMode getEditMode(final ImageWindow theImageWindow, final Point pointInIC)
	{
		// Any press that misses the four endpoints and the label yields MOVE_ANNOTATION, whether
		// or not a line was hit.
		CobbAngleEditMode editMode = CobbAngleEditMode.MOVE_ANNOTATION;
		assert this.m_angleToEdit != null;

		if ( PresentationStateUtils.isPointSelected(theImageWindow, pointInIC,
				this.m_angleToEdit.getStartPointFirstRef( theImageWindow ) ) )
		{
			return CobbAngleEditMode.EDIT_SATRT_POINT_FIRST_REF;
		}
		
		if ( PresentationStateUtils.isPointSelected(theImageWindow, pointInIC,
				this.m_angleToEdit.getEndPointFirstRef( theImageWindow ) ) )
		{
			return CobbAngleEditMode.EDIT_END_POINT_FIRST_REF;
		}
		
		if ( PresentationStateUtils.isPointSelected(theImageWindow, pointInIC,
				this.m_angleToEdit.getStartPointSecondRef( theImageWindow ) ) )
		{
			return CobbAngleEditMode.EDIT_START_POINT_SECOND_REF;
		}
		
		if ( PresentationStateUtils.isPointSelected(theImageWindow, pointInIC,
				this.m_angleToEdit.getEndPointSecondRef( theImageWindow ) ) )
		{
			return CobbAngleEditMode.EDIT_END_POINT_SECOND_REF;
		}

		
		//Check if the Label has been selceted or not.
		if ( PresentationStateUtils.isLabelSelected(theImageWindow, pointInIC,
				this.m_angleToEdit.getLabelBoundingBox( theImageWindow ) ) )
		{
			return CobbAngleEditMode.MOVE_LABEL;
		}
		
		//Now Check if point is within the part of any of the line infrigmant or not ?
		final double aZoomFactor = theImageWindow.getPresentationState().getZoomFactor();
		if ( PresentationStateUtils.isLineSelectedUsingJava2D( pointInIC, 
				this.m_angleToEdit.getStartPointFirstRef(), this.m_angleToEdit.getEndPointFirstRef(), aZoomFactor ) )
			
		{
			//Now Store which of the lines is adjusted, so that it can be translated
			//only that much only.
			m_lineToMove = 1;
		}
		
		//Now Check if point is within the part of any of the line infrigmant or not ?
		if( PresentationStateUtils.isLineSelectedUsingJava2D( pointInIC, 
				this.m_angleToEdit.getStartPointSecondRef(), this.m_angleToEdit.getEndPointSecondRef(), aZoomFactor ) )
		{
			// The second line is tested after the first, so when a press hits both lines, 2 wins.
			m_lineToMove = 2;
		}
		
		
		return editMode;
	}

	/**
	 * Terminates processing of the editing operation.
	 * 
	 * @param theMouseEvent
	 *            The user's Swing event that has caused the command to be run.
	 * @param theSource
	 *            The ImageWindow within which the command is running.
	 */
	public void mouseReleased(final java.awt.event.MouseEvent theMouseEvent, final java.lang.Object theSource)
	{
		// Does nothing if no selection has been processed yet.
		if ( this.m_angleToEdit != null )
		{
			final ImageWindow theImageWindow = (ImageWindow) theSource;

			final Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(theImageWindow, theMouseEvent
					.getPoint());

			// A fresh copy, so m_secondPoint shares no state with the converted point.
			this.m_secondPoint = new Point(0, 0);
			this.m_secondPoint.x = pointInIC.x;
			this.m_secondPoint.y = pointInIC.y;

			// Deltas are incremental. For example, if the last point was (100,50) and the mouse is
			// now at (108,47), the move is (8,-3).
			final int deltax = this.m_secondPoint.x - this.m_firstPoint.x;
			final int deltay = this.m_secondPoint.y - this.m_firstPoint.y;

			switch ( this.m_editMode )
			{
				case MOVE_LABEL :
				{
					this.m_angleToEdit.moveLabel( deltax, deltay );
					break;
				}
				case MOVE_ANNOTATION :
				{
					this.m_angleToEdit.move( deltax, deltay, m_lineToMove );
					break;
				}

				case EDIT_SATRT_POINT_FIRST_REF :
				{
					// Endpoint edits take the absolute release point rather than a delta, then
					// recompute the label because the angle has changed.
					this.m_angleToEdit.setStartPointFirstRef( pointInIC );
					this.m_angleToEdit.updateLabel( theImageWindow );
					break;
				}
				
				case EDIT_END_POINT_FIRST_REF :
				{
					this.m_angleToEdit.setEndPointFirstRef( pointInIC );
					this.m_angleToEdit.updateLabel( theImageWindow );
					break;
				}
				
				case EDIT_START_POINT_SECOND_REF :
				{
					this.m_angleToEdit.setStartPointSecondRef( pointInIC );
					this.m_angleToEdit.updateLabel( theImageWindow );
					break;
				}
				
				case EDIT_END_POINT_SECOND_REF :
				{
					this.m_angleToEdit.setEndPointSecondRef( pointInIC );
					this.m_angleToEdit.updateLabel( theImageWindow );
					break;
				}
			}
			// Rebased so that any further event measures its delta from here.
			this.m_firstPoint = pointInIC;
		}
	}

	/**
	 * Processes an ongoing editing operation as the mouse is dragged.
	 * 
	 * @param theMouseEvent
	 *            The user's Swing event that has caused the command to be run.
	 * @param theSource
	 *            The ImageWindow within which the command is running.
	 */
	public void mouseDragged(final java.awt.event.MouseEvent theMouseEvent, final java.lang.Object theSource)
	{
		if ( this.m_angleToEdit != null )
		{
			final ImageWindow theImageWindow = (ImageWindow) theSource;

			final Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(theImageWindow, theMouseEvent
					.getPoint());

			this.m_secondPoint = new Point(0, 0);
			this.m_secondPoint.x = pointInIC.x;
			this.m_secondPoint.y = pointInIC.y;

			final int deltax = this.m_secondPoint.x - this.m_firstPoint.x;
			final int deltay = this.m_secondPoint.y - this.m_firstPoint.y;

			switch ( this.m_editMode )
			{
				case MOVE_LABEL :
				{
					// The label is anchored before it moves while dragging.
					this.m_angleToEdit.setLabelAnchor( true );
					this.m_angleToEdit.moveLabel( deltax, deltay );
					break;
				}
				case MOVE_ANNOTATION :
				{
					// During a drag, a whole-annotation move also refreshes the label.
					this.m_angleToEdit.move( deltax, deltay, m_lineToMove );
					this.m_angleToEdit.updateLabel( theImageWindow );
					break;
				}
			
				case EDIT_SATRT_POINT_FIRST_REF :
				{
					this.m_angleToEdit.setStartPointFirstRef( pointInIC );
					this.m_angleToEdit.updateLabel( theImageWindow );
					break;
				}
				
				case EDIT_END_POINT_FIRST_REF :
				{
					this.m_angleToEdit.setEndPointFirstRef( pointInIC );
					this.m_angleToEdit.updateLabel( theImageWindow );
					break;
				}
				
				case EDIT_START_POINT_SECOND_REF :
				{
					this.m_angleToEdit.setStartPointSecondRef( pointInIC );
					this.m_angleToEdit.updateLabel( theImageWindow );
					break;
				}
				
				case EDIT_END_POINT_SECOND_REF :
				{
					this.m_angleToEdit.setEndPointSecondRef( pointInIC );
					this.m_angleToEdit.updateLabel( theImageWindow );
					break;
				}
			}
			// Rebasing after every drag event keeps the deltas incremental; without it, each move
			// would add up the whole drag again.
			this.m_firstPoint = pointInIC;
		}
	}

	/**
	 * Determines if this command should be skipped.
	 * 
	 * @param e
	 *            The user's MouseEvent that has caused the request to skip this
	 *            command.
	 * @param theSource
	 *            The ImageWindow within which the command may be run.
	 * @return True if the command should be skipped.
	 */
	public boolean skipCommand(final java.awt.event.MouseEvent e, final java.lang.Object theSource)
	{
		// Editing is skipped when the study does not allow annotation editing, or while cine
		// playback runs in a 2D series window.
		final ImageWindow imageWindow = (ImageWindow) theSource;
		if ( !AnnotationUtils.validateEditingOfAnnotations( imageWindow.getStudyManager(), imageWindow
				.getImageModel().getOwner().getOwner().getStudyInstanceUID() ) )
			return true;
		if ( imageWindow.getSeriesWindow() instanceof Series2DWindow
				&& ((Series2DWindow) imageWindow.getSeriesWindow()).isCineRunning() )
			return true;

		return false;
	}
}
