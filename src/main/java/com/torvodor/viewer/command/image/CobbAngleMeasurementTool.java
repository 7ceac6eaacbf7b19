package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.AnnotationAWTEventNotifier;
import com.torvodor.renderer.presentation.CobbAngleAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

/**
 * This class contains the logic specific to the Cobb Annotation tool.
 */
public class CobbAngleMeasurementTool extends AnnotationTool
{

	/**
	 * These are the possible states that the Cobb Annotation tool can be in at
	 * any time.
	 */
	private enum AnnotationState
	{
		/**
		 * Each press advances the state: NONE, then LOCK_START_POINT_FIRST_REF, then
		 * LOCK_END_POINT_FIRST_REF, then LOCK_START_POINT_SECOND_REF. The fourth press finishes
		 * the angle and returns the state to NONE.
		 */
		NONE, LOCK_START_POINT_FIRST_REF, LOCK_END_POINT_FIRST_REF, LOCK_START_POINT_SECOND_REF
	}

	/**
	 * This variable contains this Annotation tool's current state.
	 */
	private AnnotationState m_currentState = AnnotationState.NONE;

	/**
	 * The annotation we are building while tool is active.
	 */
	private CobbAngleAnnotation				m_annotation	= null;

	/**
	 * The start point in the image coordinate pixel space.
	 */
	private Point				m_startPointFirstRef;

	/**
	 * This variable contains the end point in the image coordinate pixel space.
	 */
	private Point				m_endPointFirstRef;
	
	/**
	 * The start point in the image coordinate pixel space.
	 */
	private Point				m_startPointSecondRef;

	/**
	 * This variable contains the end point in the image coordinate pixel space.
	 */
	private Point				m_endPointSecondRef;

	PresentationState			m_presentationState;

	AnnotationAWTEventNotifier.AWTEventObserver			awtEventObserver;

	/**
	 * The cursor of the Cobb Annotation.
	 */
	private static Cursor		itsCursor		= CursorManager.getCustomCursor( "cursors/CobbAngleCursor.png", 10, 10 );

	/**
	 * The mouse mode name of this tool.
	 */
	@Override
	String getMouseModeNameOverride()
	{
		return "mouseModeCobbAngle";
	}

	/**
	 * Gets the Cobb Annotation cursor.
	 * 
	 * @return Cobb Annotation cursor.
	 */
	@Override
	public Cursor getCursor()
	{
		// The invisible cursor is used only when the preference is off and an angle is being
		// drawn. Between the two lines (LOCK_END_POINT_FIRST_REF) the normal cursor is still
		// shown.
		Cursor aCursor = itsCursor;
		// if annotations cursor display is turned off
		if ( !PreferenceManager.getInstance().getPreferenceAsBoolean( "annotationShowCursor",
				true ) )
			// if a point of the annotation is being placed
			if ( (m_annotation != null) && (m_currentState != AnnotationState.LOCK_END_POINT_FIRST_REF ))
				// annotation cursor should not be shown
				aCursor = CursorManager.getInvisibleCursor();

		return aCursor;
	}

	@Override
	public void mousePressed(final MouseEvent e, final Object theSource)
	{
		final ImageWindow imageWindow = (ImageWindow) theSource;
		super.mousePressed( e, theSource );

		final Point point = e.getPoint();
		final Point pointInIC = PresentationStateUtils.getPointInImageCoordinates( imageWindow, point );
		if ( m_currentState == AnnotationState.NONE )
		{
			// The presentation state is captured at the first press. If there is none, no
			// annotation is created and the state stays NONE.
			m_presentationState = imageWindow.getPresentationState();
			if ( m_presentationState != null )
				createNewAnnotation( pointInIC );
		}
		else if(m_currentState == AnnotationState.LOCK_START_POINT_FIRST_REF)
		{
			// - Get the end point First Ref
			m_endPointFirstRef = pointInIC;
			
			if ( PresentationStateUtils.isMeasurementLargeEnough( m_annotation.getStartPointFirstRef( imageWindow ), 
					point ) )
			{
				resetTool( true );
			}
			else
			{
				//	- Update the end point		
				m_annotation.setEndPointFirstRef( m_endPointFirstRef );
				
				// - Also set the state so that we can Update the end point Second Ref
				m_currentState = AnnotationState.LOCK_END_POINT_FIRST_REF;
			}
		}
		
		else if(m_currentState == AnnotationState.LOCK_END_POINT_FIRST_REF)
		{
			//	- The second line starts at this point
			m_startPointSecondRef = pointInIC;
			
			//	- Set the end point second ref also the same intially (It will change in the mouse move method
			m_endPointSecondRef = pointInIC;
			
			//	- Update start point and end point.
			m_annotation.setStartPointSecondRef(m_startPointSecondRef);
			// The second line starts with zero length; mouseMoved then stretches its end.
			m_annotation.setEndPointSecondRef(m_endPointSecondRef);
			
			//	- Move to the next state
			m_currentState = AnnotationState.LOCK_START_POINT_SECOND_REF;
		}
		else if ( m_currentState == AnnotationState.LOCK_START_POINT_SECOND_REF )
		{
			// > get the end point
			m_endPointSecondRef = pointInIC;
			
			// > check if it is valid
			if ( PresentationStateUtils.isMeasurementLargeEnough( m_annotation.getStartPointSecondRef( imageWindow ), 
					point ) )
			{
				m_presentationState = imageWindow.getPresentationState();
				if ( m_presentationState != null )
					resetTool( !m_annotation.isCompleted() );
				return;
			}
			else
			{ // - Set the end point second ref
				m_annotation.setEndPointSecondRef( m_endPointSecondRef );
				// - Unlock it
				m_annotation.setLocked( false );
				// - Now update the label number
				m_annotation.updateLabel( imageWindow );
			}

			// - Mark the cobb annotation as been completed
			final ImageWindow anImageWindow = findImageWindow( theSource );
			annotationChanged( imageWindow, m_annotation, null, SharedAnnotationSet.AnnotationChangeEventType.NEW );
			// The annotation is marked completed before the reset, so a later observer event no
			// longer treats it as unfinished.
			m_annotation.setIsCompleted( true );

			resetTool( false );

			anImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager().addKeyImageCandidate( anImageWindow );
			anImageWindow.getStudyManager().setAnnotationsNewFlag(
					anImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID() );
		}
	}

	/**
	 * Resets the Cobb angle tool back to the inactive state.
	 * 
	 * @param removeTheAngle
	 *            Whether to remove the angle from the presentation state.
	 */
	private void resetTool(final boolean removeTheAngle)
	{
		// Safe to call repeatedly. With no annotation or no presentation state, only the fields
		// are cleared. The observer is unsubscribed only on removal.
		if ( (m_annotation != null) && (m_presentationState != null) )
		{
			m_annotation.setLocked( false );
			if ( removeTheAngle )
			{
				m_presentationState.removeCobbAngle( m_annotation );
				AnnotationAWTEventNotifier.getInstance().unsubscribe( awtEventObserver );
			}
		}
		m_currentState = AnnotationState.NONE;
		
		m_startPointFirstRef = null;
		m_endPointFirstRef = null;
		
		m_startPointSecondRef = null;
		m_endPointSecondRef = null;
		
		m_annotation = null;
	}

	private void createNewAnnotation(final Point pointInIC)
	{
		// All four points start at the press point, so the angle begins as a single point.
		m_startPointFirstRef = pointInIC;
		m_endPointFirstRef = pointInIC;
		
		m_startPointSecondRef = pointInIC;
		m_endPointSecondRef = pointInIC;

		m_annotation = new CobbAngleAnnotation( m_startPointFirstRef, m_endPointFirstRef, m_startPointSecondRef, 
				m_endPointFirstRef, "" );
		// The annotation stays locked while it is being drawn; resetTool or the completing press
		// unlocks it.
		m_annotation.setLocked( true );

		m_presentationState.addCobbAngle( m_annotation );

		m_currentState = AnnotationState.LOCK_START_POINT_FIRST_REF;

		// A mouse wheel, any key, or a right click ends drawing. A completed angle is kept; an
		// unfinished one is removed from the presentation state.
		awtEventObserver = new AnnotationAWTEventNotifier.AWTEventObserver()
		{
			@Override
			public void eventOccured(final AWTEvent awtEvent)
			{
				// - Unlock and remove only if
				// >> scrolling is with mouse wheel
				// >> when Key is pressed
				// >> or right mouse click
				if ( awtEvent instanceof MouseWheelEvent
						|| awtEvent instanceof KeyEvent
						|| (awtEvent instanceof MouseEvent && SwingUtilities.isRightMouseButton( (MouseEvent) awtEvent )) )
				{
					// - Just unlock if annotation completed
					// > otherwise unlock and remove from presentation state
					resetTool( m_annotation == null || !m_annotation.isCompleted() );
				}
			}
		};
		AnnotationAWTEventNotifier.getInstance().subscribe( awtEventObserver );
	}

	@Override
	public void mouseExited(final MouseEvent e, final Object theSource)
	{
		super.mouseExited( e, theSource );
		// m_annotation is non-null here only while drawing, because completion resets it. So only
		// an unfinished angle is removed.
		resetTool( true );
	}

	@Override
	public void mouseMoved(final MouseEvent e, final Object theSource)
	{
		super.mouseMoved( e, theSource );
		final ImageWindow imageWindow = (ImageWindow) theSource;
		final Point pointInIC = PresentationStateUtils.getPointInImageCoordinates( imageWindow, e.getPoint() );
		
		// While the first or second line is open, its free end follows the mouse. The label is
		// refreshed only for the second line, once both lines exist.
		if ( m_currentState == AnnotationState.LOCK_START_POINT_FIRST_REF )
		{
			m_endPointFirstRef = pointInIC;

			m_annotation.setEndPointFirstRef( m_endPointFirstRef );
		}
		else if( m_currentState == AnnotationState.LOCK_START_POINT_SECOND_REF )
		{
			m_endPointSecondRef = pointInIC;

			m_annotation.setEndPointSecondRef( m_endPointSecondRef );
			
			m_annotation.updateLabel( imageWindow );
		}
	}

	@Override
	public void keyPressed(final KeyEvent e)
	{
		super.keyPressed( e );
		// Any key press discards the angle being drawn.
		resetTool( true );
	}

	@Override
	public void terminateMouseMode()
	{
		// if we are current in the middle of drawing then exiting this mode
		// will destroy the annotation so we want to unlock and detach it
		resetTool( m_annotation == null || !m_annotation.isCompleted() );
	}

	@Override
	public boolean isOperatingOnClick()
	{
		// True only while an angle is being drawn.
		return null != m_annotation;
	}
}
