package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.LineAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.ImageWindow;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

/**
 * Mouse tool that draws a swipe line annotation on an image.
 */
public class SwipeSegmentationTool extends AnnotationTool {
	/**
	 * Commented-out logging only; no other code here reads this logger.
	 */
	private static final Logger logger = Logger.getLogger(SwipeSegmentationTool.class);

	/**
	 * Save the custom cursor for use later.
	 */
	private static final Cursor cursor = CursorManager.getCustomCursor(
			"cursors/SwipeCursor.png", 10, 10);

	/**
	 * As the user manipulates the swipe, we construct one on the fly.
	 */
	private LineAnnotation swipeAnnotation;

	/**
	 * Keep track of the points involved.
	 */
	private Point swipeStart;
	private Point swipeEnd;

	private boolean swipeAnnotationAddedToPs;

    /**
     * Name this tool reports as its mouse mode instead of the inherited default.
     */
    protected String getMouseModeNameOverride() {
    	return "mouseModeSwipeSegmentation";
    }

	@Override
	public Cursor getCursor()
	{
		Cursor cursorToUse = cursor;
		// The cursor is hidden only while a swipe is in progress and "annotationShowCursor" is
		// false; the preference defaults to true, so by default the custom cursor always shows.
		if ((PreferenceManager.getInstance().getPreferenceAsBoolean("annotationShowCursor", true) == false) &&
				(swipeAnnotation != null))
		{
			cursorToUse = CursorManager.getInvisibleCursor();
		}
		return cursorToUse;
	}

	public void mousePressed(MouseEvent mouseEvent, Object source)
	{
    	super.mousePressed(mouseEvent, source);

    	ImageWindow imageWindow = (ImageWindow)source;
		PresentationState presentationState = imageWindow.getPresentationState();
		if (presentationState == null) return;

		// Release always clears the annotation, so a leftover one here means a release was not
		// seen; it is simply replaced.
		if (swipeAnnotation != null)
			logger.warn("mousePressed: already had a swipe annotation.");

		//
		// Constrain to the area where the image is located in the window.
		//
		Point point = mouseEvent.getPoint();
		Rectangle bounds = PresentationStateUtils.getRenderedImageBounds(imageWindow);
		// Presses outside the rendered image create no annotation, so the following drag and
		// release return without effect.
		if (bounds.contains(point))
		{
			//
			// Mode as a point (this is not a drag).
			//
			Point pointInImage = PresentationStateUtils.getPointInImageCoordinates(imageWindow, point);
			// Start and end begin equal; mouseDragged relies on that equality to recognise the
			// first drag.
			swipeStart = pointInImage;
			swipeEnd = pointInImage;
			//
			// Construct a new annotation.
			//
			swipeAnnotation = new LineAnnotation(swipeStart, swipeEnd, "");
			swipeAnnotation.updateLabel(imageWindow);

			//
			// Mark the swipe annotation as not being part of the PS at the moment.
			//
			swipeAnnotationAddedToPs = false;

			//
			// Show it.
			//
			imageWindow.repaint();
		}
    }

    public void mouseDragged(MouseEvent mouseEvent, Object source)
	{
 		super.mouseDragged(mouseEvent, source);

 		if ((swipeAnnotation == null) || (swipeStart == null))
 			return;

 		ImageWindow imageWindow = (ImageWindow)source;
		PresentationState presentationState = imageWindow.getPresentationState();

		//
		// If we haven't added the annotation yet, do so.
		//
		if ((presentationState != null) && (!swipeAnnotationAddedToPs) && (swipeStart.equals(swipeEnd) == true))
		{
			presentationState.addLine(swipeAnnotation);
			swipeAnnotationAddedToPs = true;
		}

		swipeEnd = PresentationStateUtils.getPointInImageCoordinates(imageWindow, mouseEvent.getPoint());

		// The end point is checked against a rectangle at 0,0 with the display area's size, e.g. a
		// 512x512 area at (40,30) gives (0,0,512,512).
		constrainEndPoint(imageWindow.getPresentationState());

		swipeAnnotation.setEndPoint(swipeEnd, false);
		swipeAnnotation.updateLabel(imageWindow);

		imageWindow.repaint();
    }

    public void mouseReleased(MouseEvent mouseEvent, Object source)
    {
        super.mouseReleased(mouseEvent, source);

 		if ((swipeAnnotation != null) && (swipeStart != null))
 		{
	 		ImageWindow imageWindow = (ImageWindow)source;

			swipeEnd = PresentationStateUtils.getPointInImageCoordinates(imageWindow, mouseEvent.getPoint());

	        //
	        // If the new start and end points are not the same, then we want to have
	        // a line drawn between the two points, so remove the old line and add
	        // the new line.
	        //
			// if we allow small points, so we also allow it if only one direction has changed
			boolean allowSmallLines = PreferenceManager.getInstance().getPreferenceAsBoolean("annotationAllowSmallLines", false);
			boolean hasXChanged = swipeAnnotation.getStartPoint(imageWindow).x != mouseEvent.getPoint().x;
			boolean hasYChanged = swipeAnnotation.getStartPoint(imageWindow).y != mouseEvent.getPoint().y;
			boolean measurementLargeEnough =
				!PresentationStateUtils.isMeasurementLargeEnough(swipeAnnotation.getStartPoint(imageWindow), mouseEvent.getPoint());

			// With small lines allowed, any change in x or y keeps the line; otherwise the size
			// check decides.
			if ((allowSmallLines && (hasXChanged || hasYChanged))
				|| (!allowSmallLines && measurementLargeEnough))
			{
				constrainEndPoint(imageWindow.getPresentationState());

				swipeAnnotation.setEndPoint(swipeEnd);

				annotationChanged(imageWindow, swipeAnnotation, null, SharedAnnotationSet.AnnotationChangeEventType.NEW);
	        }
			else
			{
				//
				// Start and end are the same, so the annotate was added to the PS, but
				// we need to remove it.
				//
				if (swipeAnnotationAddedToPs == true)
				{
					PresentationState imageFrameIPS = imageWindow.getPresentationState();
					if (imageFrameIPS != null)
						imageFrameIPS.removeLine(swipeAnnotation);
				}
			}

			swipeAnnotation.updateLabel(imageWindow);

			imageWindow.repaint();
 		}

		// Reset after every release, including ones whose press fell outside the image, so the
		// next press starts fresh and the normal cursor returns.
		swipeStart = null;
		swipeEnd = null;
		swipeAnnotation = null;
	}

	/**
	 * Constrain the end point of the swipe annotation to the image area.
	 * @param presentationState the presentation state whose display area limits the point
	 */
	private void constrainEndPoint(PresentationState presentationState) {
		if (presentationState != null) {
			Rectangle displayArea = presentationState.getDisplayArea();

            if (displayArea != null) {
                // Built from the size only, so the rectangle's origin is 0,0 regardless of where
                // the display area sits.
                Rectangle imageSize = new Rectangle(displayArea.getSize());

    			PresentationStateUtils.validatePoints(swipeEnd, imageSize);
            }
		}
	}
}
