package com.torvodor.viewer.util;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.NativeFont;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.util.PixelSpacing;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.image.ERMFBasedLengthMeasurement;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.fovia.hdrcsrv.PLANEEQF;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.text.DecimalFormat;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

public class AnnotationUtils
{

    private static Logger m_logger = Logger.getLogger(AnnotationUtils.class);

    public static final double rad90 = 0.5 * Math.PI;
    public static final double rad180 = Math.PI;
    public static final double rad360 = 2.0 * Math.PI;
    /**
     * Both are 100, the number of square millimetres in a square centimetre. One divides and the
     * other multiplies.
     */
    public static final double squareCentimeter = 100.0;
    public static final double squareMilimeter = 100.0;

    private static FontMetrics dicomOverlayFontMetrics_ = null;
    private static int nDicomOverlayTextHeight_ = 0;

    // Measure and Annotation Text Location
    private static FontMetrics measureFontMetrics_ = null;
    private static int nHalfTextHeight_ = 0;

    /**
     * Up to two fraction digits with no grouping, and trailing zeros are dropped. The decimal
     * separator follows the default locale.
     */
    private static DecimalFormat itsDecimalFormat = new DecimalFormat("###.##");

    private final static double itsFloatTolerance = 0.0001;

    private static final int TOP = 1;
    private static final int LEFT = 2;
    private static final int BOTTOM = 3;
    private static final int RIGHT = 4;

    /**
     * Orders the points left to right so the sine alone fixes the angle, which lies in [-π/2,
     * π/2]. It is positive when y grows toward the right-hand point. Identical points give 0/0 and
     * so NaN.
     */
    public static  double angleRadians(Point pt1, Point pt2) {

        Point p1;
        Point p2;

        if(pt2.x > pt1.x) {
            p1 = new Point(pt1.x, pt1.y);
            p2 = new Point(pt2.x, pt2.y);
        } else {
            p1 = new Point(pt2.x, pt2.y);
            p2 = new Point(pt1.x, pt1.y);
        }

        double hypot = p1.distance(p2);
        int deltaY = p2.y - p1.y;
        double sinTheta =  deltaY / hypot;

        return Math.asin(sinTheta);
    }

    /**
     * Maps the angle into [0, 2π), measured from the positive x axis with y as given. (0,0) to
     * (-10,10) gives 3π/4, and (0,0) to (0,10) gives π/2. A dx of 0 takes the +π branch because
     * angleRadians swaps the points.
     */
    public static double angleFromXAxis(Point p1, Point p2) {
        double angle = angleRadians(p1,p2);

        int dx = p2.x - p1.x;

        if(dx <= 0) {
            angle += rad180;
        } else if (angle < 0) {
            angle += rad360;
        }

        return angle;
    }

    /**
     * Get a bounding rectangle which will contain the specified text.
     * @param line The line for which this text applies - we will add it along the line or at a vertex.
     * @param sText The message to display in the annotation.
     * @return The region of the image which will contain the annotation.
     */
    public static Rectangle getTextRectangle(Point[] line, String sText, Rectangle imageRect, boolean isROIAnnotation)
    {
    	return getTextRectangle(line, sText, imageRect, false, isROIAnnotation);
    }



    public static Rectangle getTextRectangle(Point[] line, String sText, Rectangle imageRect)
    {
    	return getTextRectangle(line, sText, imageRect, false);
    }

    /**
     * @param line: the line for which we need to add the text label. Note that line can also be a single point
     * instead of a vector. This would require that [0] and [1] indices both point to the same vertex.
     * This would then be the same as adding a text along a vertex instead of a line.
     * @param sText: 	text to be displayed.
     */
    public static Rectangle getTextRectangle(Point[] line, String sText)
    {
        // Checked only when assertions are enabled. When line[0] equals line[1], the text is
        // centered on that point.
        assert((line != null) && (line.length == 2) && (sText != null));

        Dimension aDimension = getTextBounds(measureFontMetrics_, (2 * nHalfTextHeight_), sText);
        int n_w = aDimension.width;
        int n_h = aDimension.height;

        Rectangle rect = new Rectangle();
        // Centers the box on the midpoint. Halving truncates toward zero, so odd totals lose half
        // a pixel.
        rect.setBounds((line[0].x + line[1].x - n_w) / 2,
                       (line[0].y + line[1].y - n_h) / 2,
                        n_w,
                        n_h);

        return rect;
    }

    /**
     * Get the bounds for the specified annotation.  We aren't as concerned about lining annotation up along a vector as we are for measurement text.
     * @param theStartPoint The dimension start point of the annotation.
     * @param sText The message to display in the annotation.
     * @return The bounds of the annotation - used to determine if the mouse is hovering over it.
     */
    public static Rectangle getAnnotationTextBounds(Point theStartPoint, String sText)
    {

        // Make the width of the bounding box a bit bigger than text alone so that the mouse pointer can be over
        //  anywhere of the annotation when hovering.
        int n_w = measureFontMetrics_.stringWidth(sText) + 4;
        // Single line only: unlike getTextBounds, line breaks are not split, and theStartPoint is
        // the box's top left.
        int n_h = 2 * nHalfTextHeight_;


        return new Rectangle(theStartPoint.x,
        					theStartPoint.y,
    						 n_w,
    						 n_h);
    }

    /**
     * Computes the size of possibly multi-line text, using one font height per line.
     */
    public static Dimension getTextBounds(FontMetrics theFontMetrics, int theFontHeight, String theText)
    {

        // Splits on CRLF, CR or LF. String.split drops trailing empty strings, so text made only
        // of line breaks yields no parts and falls to the else branch, while an empty string
        // yields one empty part. "12.3 mm\nArea" with a 16 pixel line height gives a height of 32
        // and the longer line's width plus 4.
        String[] aStrings = theText.split("\r\n|\r|\n");
        Dimension aSize = new Dimension();
        if(aStrings.length > 0)
        {
            int aStringWidth = 0;
            for(String aString : aStrings)
            {
                int aNewStringWidth = theFontMetrics.stringWidth(aString) + 4;
                aStringWidth = aNewStringWidth > aStringWidth ? aNewStringWidth : aStringWidth;
            }
            aSize.setSize(aStringWidth, theFontHeight * aStrings.length);
        }

        else
        {
            int w = theFontMetrics.stringWidth(theText);
            // Make the width of the rectangle a bit bigger than text alone so that we can have nice region for
            //  hit detection in MouseListener to work properly.
            w += 4;
            aSize.setSize(w, theFontHeight);
        }

        return aSize;
    }

    public static Rectangle getTextBounds(String sText)
    {
        Rectangle result;

        Dimension dim = getTextBounds (
                dicomOverlayFontMetrics_,
                2 * nDicomOverlayTextHeight_,
                sText);

        result = new Rectangle (
                0,
                0,
                dim.width,
                dim.height);

        return result;
    }

    public static Dimension getTextSize(String theText)
    {
        return getTextBounds(dicomOverlayFontMetrics_, 2 * nDicomOverlayTextHeight_, theText);
    }

	/**
	 * Returns true when editing may go ahead without a warning. Returns false after showing the
	 * first applicable warning. Every false path records the warning for the study, so later calls
	 * for that study stop at the earlier check with true and no dialog repeats. That check comes
	 * before any permission test.
	 */
	public static boolean validateEditingOfAnnotations(StudyManager studyManager, String studyInstanceUID) {
		// Check preference regarding this to see if we can skip check
		boolean warnAnnotationCannotBeSaved = PreferenceManager.getInstance().getPreferenceAsBoolean("warnAnnotationsCannotBeSaved", true);

		// Are we suppose to check at all?
		if(!warnAnnotationCannotBeSaved) {
			return true;
		}

		// Are we being launched from a patient CD? If so, we only support viewing. They can edit annotations but
		//   the changes will never be saved.
		if(ViewerApplication.isViewerLaunchedFromCD()) {
			return true;
		}

		// Have they already been informed that annotations cannot be saved - then we can assume that
		//  a warning has already been given.
		if(studyManager.hasUserHasBeenWarnedThatAnnotationsWillNotBeSaved(studyInstanceUID)) {
			return true;
		}

		// Determine if user can edit and save annotations.
		if(userCanEditAndSaveAnnotations(studyManager, studyInstanceUID)) {
			return true;
        }

        // Do we have a jailed image? If so then let the user know that the changes will not be saved.
        if(studyManager.isJailedImageViewerMode()) {
        	// Jailed mode is tested before the other causes because userCanEditAndSaveAnnotations
        	// always rejects it. Testing it first gives it its own message.
        	m_logger.warn("execute: attempt to add or modify annotations for a jailed image study");
            Runnable aRunnable = new Runnable()
            {
                @Override
				public void run()
                {
                    LookAndFeelManager.setSynthLookAndFeel();
                    JOptionPane.showMessageDialog(
                            null, "Viewing Jailed Images; annotation changes will not be saved.",
                            "Jailed Image Viewer Notification",
                            JOptionPane.WARNING_MESSAGE);
                    LookAndFeelManager.resetSystemLookAndFeel();
                }
            };

            SwingInvoker.runInEventDispatcher(aRunnable, false);
        	// The flag is set as soon as the dialog is handed to SwingInvoker, not when the user
        	// closes it.
        	studyManager.setUserHasBeenWarnedThatAnnotationsWillNotBeSaved(studyInstanceUID);
            return false;
        }

        // Is this a local study?
        boolean localStudy = studyManager.getStudyLocator(studyInstanceUID).isFileURL();
        if(localStudy)
        {
        	m_logger.warn("execute: attempt to add or modify annotations for a local study");
        	Runnable aRunnable = new Runnable()
			{
		       @Override
			   public void run()
		       {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(
                    null, "Viewing a Local Study; annotation changes will not be saved.",
                    "Local Study Notification",
                    JOptionPane.WARNING_MESSAGE);

	            LookAndFeelManager.resetSystemLookAndFeel();
			   	}
            };

            SwingInvoker.runInEventDispatcher(aRunnable, false);
        	studyManager.setUserHasBeenWarnedThatAnnotationsWillNotBeSaved(studyInstanceUID);
            return false;
        }

        // Check to make sure user has permission to view annotations.
        boolean userCanViewAnnotations = PreferenceManager.getInstance().hasPrivilege("vw.view.annotations");
        if(!userCanViewAnnotations)
        {
            m_logger.warn("execute: attempt to add or modify annotations or spine lables when user does not have permission to even view annotations");
            Runnable aRunnable = new Runnable()
			{
		       @Override
			   public void run()
		       {
		            LookAndFeelManager.setSynthLookAndFeel();
		            JOptionPane.showMessageDialog(
		                    null,
		                    "User does not have permission to save annotations or spine labels; changes will not be saved.",
		                    "Warning", JOptionPane.WARNING_MESSAGE);
		            LookAndFeelManager.resetSystemLookAndFeel();
			   	}
            };

            SwingInvoker.runInEventDispatcher(aRunnable, false);
        	studyManager.setUserHasBeenWarnedThatAnnotationsWillNotBeSaved(studyInstanceUID);
            return false;
        }

        // Check to make sure user has permission to save annotations
        boolean userCanSaveAnnotations = PreferenceManager.getInstance().hasPrivilege("vw.saveannotations");
        if(!userCanSaveAnnotations) {
            m_logger.warn("execute: attempt to add or modify annotations when user does not have permission");

            Runnable aRunnable = new Runnable()
			{
		       @Override
			   public void run()
		       {
		            LookAndFeelManager.setSynthLookAndFeel();
		            JOptionPane.showMessageDialog(
		                    null,
		                    "User does not have permission to save annotations; annotation changes will not be saved.",
		                    "Warning", JOptionPane.WARNING_MESSAGE);
		            LookAndFeelManager.resetSystemLookAndFeel();
			   	}
            };

            SwingInvoker.runInEventDispatcher(aRunnable, false);
        	studyManager.setUserHasBeenWarnedThatAnnotationsWillNotBeSaved(studyInstanceUID);
            return false;
        }

        // Check if study is FINAL
        boolean studyFinal = studyManager.isStudyFinal(studyInstanceUID);

        // See if user has permission to add/edit annotations after study is FINAL.
        boolean keyImageSaveAfterFinal = PreferenceManager.getInstance().hasPrivilege("vw.manage.annotation.after.studyfinal");

        // We put a check in place that if the study is final and the user does not have the permission to
        //  save even onto a final study, then we exit.
        if(studyFinal && !keyImageSaveAfterFinal) {
        	m_logger.warn("execute: attempt to add or modify annotations on study in FINAL state");

        	Runnable aRunnable = new Runnable()
			{
		       @Override
			   public void run()
		       {
		            LookAndFeelManager.setSynthLookAndFeel();
		            JOptionPane.showMessageDialog(
		                    null,
		                    "Annotation Changes on a Study with FINAL Status will not be Saved",
		                    "Warning", JOptionPane.WARNING_MESSAGE);
		            LookAndFeelManager.resetSystemLookAndFeel();
			   	}
            };

            SwingInvoker.runInEventDispatcher(aRunnable, false);
        	studyManager.setUserHasBeenWarnedThatAnnotationsWillNotBeSaved(studyInstanceUID);
            return false;
        }


        // Check if the study has been Read.
        boolean studyRead = studyManager.isStudyRead(studyInstanceUID);

        // Only allow to add annotations if have permission
        boolean keyImageSaveAfterRead = PreferenceManager.getInstance().hasPrivilege("vw.manage.annotation.after.studyread");

        // We put a check in place that if the study has been Read and the user does not have the permission to
        //  save even onto a READ study, then we exit.
        if(studyRead && !keyImageSaveAfterRead)
        {
        	m_logger.warn("execute: attempt to add or modify annotations on study that has been READ");

        	Runnable aRunnable = new Runnable()
			{
		       @Override
			   public void run()
		       {
		            LookAndFeelManager.setSynthLookAndFeel();
		            JOptionPane.showMessageDialog(
		                    null,
		                    "Annotation Changes on a Study in a READ Status State will not be Saved",
		                    "Warning", JOptionPane.WARNING_MESSAGE);
		            LookAndFeelManager.resetSystemLookAndFeel();
			   	}
            };

            SwingInvoker.runInEventDispatcher(aRunnable, false);
        	studyManager.setUserHasBeenWarnedThatAnnotationsWillNotBeSaved(studyInstanceUID);
            return false;
        }

        // We disallow saving of annotations, measurements or spine labels if we have V5 annotations or key images.
		if (studyManager.containsV5Annotations(studyInstanceUID)
				|| studyManager.containsV5KeyImages(studyInstanceUID)) {
        	m_logger.warn("execute: attempt to add or modify V5 converted annotations");
			Runnable aRunnable = new Runnable() {
				@Override
				public void run() {
					LookAndFeelManager.setSynthLookAndFeel();
					JOptionPane
							.showMessageDialog(
									null,
									"Study Contains V55 Annotations or Key Images; changes to annotations will not be saved.",
									"Warning", JOptionPane.WARNING_MESSAGE);
					LookAndFeelManager.resetSystemLookAndFeel();
				}
			};

			SwingInvoker.runInEventDispatcher(aRunnable, false);
        	studyManager.setUserHasBeenWarnedThatAnnotationsWillNotBeSaved(studyInstanceUID);
            return false;
		}
		return true;
	}

	/**
	 * A pure check: no dialogs, and the warning flag is untouched. Status is matched here by the
	 * codes "FI" and "DI", not by isStudyFinal and isStudyRead.
	 */
	public static boolean userCanEditAndSaveAnnotations(StudyManager studyManager, String studyInstanceUID) {

		// Changes to jailed images are never saved.
		if(studyManager.isJailedImageViewerMode()) {
			return false;
		}

		// Do we have permission to view Images at all?
		boolean userAccessImageViewer = PreferenceManager.getInstance().hasPrivilege("vw.access.viewer");
        if(!userAccessImageViewer) {
            m_logger.warn("userCanEditAndSaveAnnotations: attempt to save annotations when user does not have access to the Viewer");
            return false;
        }

        // Check to make sure user has permission to view annotations.
        boolean userCanViewAnnotations = PreferenceManager.getInstance().hasPrivilege("vw.view.annotations");
        if(!userCanViewAnnotations) {
        	return false;
        }

        // Check to make sure user has permission to save annotations
        boolean userCanSaveAnnotations = PreferenceManager.getInstance().hasPrivilege("vw.saveannotations");
        if(!userCanSaveAnnotations) {
        	return false;
        }


        // Is this a local study?
        boolean localStudy = studyManager.getStudyLocator(studyInstanceUID).isFileURL();
        if(localStudy) {
        	return false;
        }


        // Check if study is FINAL
        boolean studyFinal = studyManager.isStudyStatusMatch(studyInstanceUID, "FI");

        // See if user has permission to add/edit annotations after study is FINAL.
        boolean keyImageSaveAfterFinal = PreferenceManager.getInstance().hasPrivilege("vw.manage.annotation.after.studyfinal");

        // We put a check in place that if the study is Final and the user does not have the permission to
        //  save even onto a final study, then we exit.
        if(studyFinal && !keyImageSaveAfterFinal) {
        	return false;
        }


        // Check if the study has been Read.
        boolean studyRead = studyManager.isStudyStatusMatch(studyInstanceUID, "DI");

        // Only allow to add annotations if have permission
        boolean keyImageSaveAfterRead = PreferenceManager.getInstance().hasPrivilege("vw.manage.annotation.after.studyread");

        // We put a check in place that if the study has been Read and the user does not have the permission to
        //  save even onto a READ study, then we exit.
        if(studyRead && !keyImageSaveAfterRead)
        {
        	return false;
        }


        // We put a check in place that if the study has V5 annotations or key images
        //  then we exit.
		if (studyManager.containsV5Annotations(studyInstanceUID)
				|| studyManager.containsV5KeyImages(studyInstanceUID)) {
				return false;
		}

		return true;
	}



    /**
     * Get a bounding rectangle which will contain the specified text.
     * @param line The line for which this text applies - we will add it along the line or at a vertex.
     * @param sText The message to display in the annotation.
     * @param endOnly Whether the text is placed only at the end point of the line.
     * @return The region of the image which will contain the annotation.
     */
    public static Rectangle getTextRectangle(Point[] line, String sText, Rectangle imageRect, boolean endOnly, FontMetrics theFontMetrics)
    {
        // a Vector from line[0] to line[1]
        int dX = line[1].x - line[0].x;
        int dY = line[1].y - line[0].y;
        // Here the font size serves as the per-line height. The other overloads use twice the
        // stored half height.
        Dimension aDimension = getTextBounds(theFontMetrics, theFontMetrics.getFont().getSize(), sText);
        int n_w = aDimension.width;
        int n_h = aDimension.height;

        Rectangle rect = new Rectangle();

        boolean f_in_bounds = false;

        // With endOnly, both candidates anchor at line[1], and only the table differs.
        Point[][][] alignments = new Point[endOnly ? 2 : 4][][];
        Point[] labelPoints = new Point[endOnly ? 2 : 4];

        if (endOnly) {
            alignments[0] = endAlignmentState_;
            alignments[1] = endAlternateAlignmentState_;

            labelPoints[0] = line[1];
            labelPoints[1] = line[1];
        } else {
            alignments[0] = startAlignmentState_;
            alignments[1] = endAlignmentState_;
            alignments[2] = startAlternateAlignmentState_;
            alignments[3] = endAlternateAlignmentState_;

            labelPoints[0] = line[0];
            labelPoints[1] = line[1];
            labelPoints[2] = line[0];
            labelPoints[3] = line[1];
        }

        // Candidates are tried in array order: start before end, primary table before alternate.
        // The first placement that fits inside imageRect wins.
        for (int i = 0; i < alignments.length; ++i) {
            Point alignment = getAlignment(alignments[i], dX, dY);

            if (isTextInBounds(labelPoints[i].x, labelPoints[i].y, alignment.x, alignment.y, n_w, n_h, imageRect)) {
                f_in_bounds = true;

                rect.setBounds(
                        (alignment.x == LEFT) ? labelPoints[i].x : labelPoints[i].x - n_w,
                        (alignment.y == TOP) ? labelPoints[i].y : labelPoints[i].y - n_h,
                        n_w,
                        n_h);
                break;
            }
        }

        // The fallback centers the text on the line's midpoint even if it overflows. A line from
        // (10,10) to (30,50) with a 40 by 20 box gives a rectangle at (0, 20).
        if (!f_in_bounds) {
            rect.setBounds(
                    (line[0].x + line[1].x - n_w) / 2,
                    (line[0].y + line[1].y - n_h) / 2,
                    n_w,
                    n_h);
        }

        return rect;
    }

	private static Rectangle getTextRectangle(Point[] line, String sText, Rectangle imageRect, boolean endOnly, boolean isROIAnnotation)
    {
        // a Vector from line[0] to line[1]
        int dX = line[1].x - line[0].x;
        int dY = line[1].y - line[0].y;

        // This narrows the caller's Rectangle in place by 40 pixels on each side when it is wider
        // than 80. For example, x 0 and width 500 become x 40 and width 420. Passing the same
        // object again narrows it again.
        if(imageRect.getWidth() > 80)
        {
        	imageRect.setBounds((int)(imageRect.getX() + 40), (int)(imageRect.getY()), (int)(imageRect.getWidth() - 80), (int)imageRect.getHeight());
        }
        Dimension aDimension = getTextBounds(measureFontMetrics_, 2 * nHalfTextHeight_, sText);
        int n_w = aDimension.width;
        int n_h = aDimension.height;

        Rectangle rect = new Rectangle();

        boolean f_in_bounds = false;

        Point[][][] alignments = new Point[endOnly ? 2 : 4][][];
        Point[] labelPoints = new Point[endOnly ? 2 : 4];

        if (endOnly) {
            alignments[0] = endAlignmentState_;
            alignments[1] = endAlternateAlignmentState_;

            labelPoints[0] = line[1];
            labelPoints[1] = line[1];
        } else {
            alignments[0] = startAlignmentState_;
            alignments[1] = endAlignmentState_;
            alignments[2] = startAlternateAlignmentState_;
            alignments[3] = endAlternateAlignmentState_;

            labelPoints[0] = line[0];
            labelPoints[1] = line[1];
            labelPoints[2] = line[0];
            labelPoints[3] = line[1];
        }

        // Candidates are tried in array order: start before end, primary table before alternate.
        // The first placement that fits inside the narrowed imageRect wins.
        for (int i = 0; i < alignments.length; ++i) {
            Point alignment = getAlignment(alignments[i], dX, dY);

            if (isTextInBounds(labelPoints[i].x, labelPoints[i].y, alignment.x, alignment.y, n_w, n_h, imageRect)) {
                f_in_bounds = true;

                rect.setBounds(
                        (alignment.x == LEFT) ? labelPoints[i].x : labelPoints[i].x - n_w,
                        (alignment.y == TOP) ? labelPoints[i].y : labelPoints[i].y - n_h,
                        n_w,
                        n_h);
                break;
            }
        }

        if (!f_in_bounds) {
            rect.setBounds(
                    (line[0].x + line[1].x - n_w) / 2,
                    (line[0].y + line[1].y - n_h) / 2,
                    n_w,
                    n_h);
        }

        //This will check indicator text is on flat line exist inside to ROI rect.
        //If yes then label set on other diagonal point of ROI rectangle
        if(isROIAnnotation)
        {
	        // This pass runs after the placement above and can replace it. Every candidate is
	        // checked, and the last one that matches sets rect. A match puts the label below the
	        // endpoint with the larger y when that y plus the text height is under
	        // imageRect.height, otherwise above the other endpoint. It is then shifted left by
	        // however far the label x plus the width passes imageRect.width.
	        for (int i = 0; i < alignments.length; ++i)
	        {
	            Point alignment = getAlignment(alignments[i], dX, dY);
	            if(alignment.x == RIGHT && (imageRect.x > ((labelPoints[i].x - n_w))))
	            {
	         		if(line[0].y > line[1].y)
	            	{
	            		if(imageRect.height > (line[0].y + n_h))
	            			rect.setBounds((labelPoints[i].x + n_w) > (imageRect.width) ? line[0].x + (imageRect.width - (labelPoints[i].x + n_w)) : line[0].x, line[0].y, n_w, n_h);
	            		else
	            			rect.setBounds((labelPoints[i].x + n_w) > (imageRect.width) ? line[1].x + (imageRect.width - (labelPoints[i].x + n_w)) : line[1].x, line[1].y - n_h, n_w, n_h);
	            	}
	            	else
	            	{
	            		if(imageRect.height > (line[1].y + n_h))
	            			rect.setBounds((labelPoints[i].x + n_w) > (imageRect.width) ? line[1].x + (imageRect.width - (labelPoints[i].x + n_w)) : line[1].x, line[1].y, n_w, n_h);
	            		else
	            			rect.setBounds((labelPoints[i].x + n_w) > (imageRect.width) ? line[0].x + (imageRect.width - (labelPoints[i].x + n_w)) : line[0].x, line[0].y - n_h, n_w, n_h);
	            	}
	            }

	            else if(alignment.x == LEFT && ((imageRect.x +imageRect.width) > (labelPoints[i].x - n_w)))
	            {
	            	if(line[0].y > line[1].y)
	            	{
	            		if(imageRect.height > (line[0].y + n_h))
	            			rect.setBounds((labelPoints[i].x + n_w) > (imageRect.width) ? line[0].x + (imageRect.width - (labelPoints[i].x + n_w)) : line[0].x, line[0].y, n_w, n_h);
	            		else
	            			rect.setBounds((labelPoints[i].x + n_w) > (imageRect.width) ? line[1].x + (imageRect.width - (labelPoints[i].x + n_w)) : line[1].x, line[1].y - n_h, n_w, n_h);
	            	}
	            	else
	            	{
	            		if(imageRect.height > (line[1].y + n_h))
	            			rect.setBounds((labelPoints[i].x + n_w) > (imageRect.width) ? line[1].x + (imageRect.width - (labelPoints[i].x + n_w)) : line[1].x, line[1].y, n_w, n_h);
	            		else
	            			rect.setBounds((labelPoints[i].x + n_w) > (imageRect.width) ? line[0].x + (imageRect.width - (labelPoints[i].x + n_w)) : line[0].x, line[0].y - n_h, n_w, n_h);
	            	}
	            }
	        }
        }

        return rect;
    }

    /**
     * Picks the table cell by the signs of the line vector. The row comes from dX (negative, zero,
     * positive) and the column from dY (positive, zero, negative), so (5, -3) selects row 2,
     * column 2. A zero-length line selects Point(0, 0), which matches no direction constant.
     * isTextInBounds then accepts it, and the text lands above and left of the anchor.
     */
    private static Point getAlignment(Point[][] alignments, int dX, int dY) {
        int row = (dX < 0) ? 0 : ((dX == 0) ? 1 : 2);
        int col = (dY > 0) ? 0 : ((dY == 0) ? 1 : 2);

        return alignments[row][col];
    }

    /**
     * RIGHT puts the text's right edge on the anchor and BOTTOM its bottom edge. LEFT and TOP put
     * the left or top edge there. Each test fails only when the text would cross the matching side
     * of imageRectangle, and any other value passes.
     */
    private static boolean isTextInBounds(int x1, int y1, int horiz, int vert, int nTextWidth, int nTextHeight, Rectangle imageRectangle) {
        if ((horiz == RIGHT) && (imageRectangle.x > (x1 - nTextWidth))) {
            return false;
        }

        if ((horiz == LEFT) && ((imageRectangle.x + imageRectangle.width) < (x1 + nTextWidth))) {
            return false;
        }

        if ((vert == BOTTOM) && (imageRectangle.y > (y1 - nTextHeight))) {
            return false;
        }

        if ((vert == TOP) && ((imageRectangle.y + imageRectangle.height) < (y1 + nTextHeight))) {
            return false;
        }

        return true;
    }

    // Rows are indexed by dX (< 0, == 0, > 0), columns by dY (> 0, == 0, < 0).
    private static final Point[][] startAlignmentState_ = {
            {new Point(LEFT, BOTTOM), new Point(LEFT, BOTTOM), new Point(LEFT, TOP)},
            {new Point(LEFT, BOTTOM), new Point(0, 0), new Point(LEFT, TOP)},
            {new Point(RIGHT, BOTTOM), new Point(RIGHT, BOTTOM), new Point(RIGHT, TOP)}
    };

    private static final Point [][] startAlternateAlignmentState_ = {
            {new Point(LEFT, TOP), new Point(LEFT, TOP), new Point(RIGHT, TOP)},
            {new Point(RIGHT, BOTTOM), new Point(0,0), new Point(RIGHT, TOP)},
            {new Point(LEFT, BOTTOM), new Point(RIGHT, TOP), new Point(RIGHT, BOTTOM)}
    };

    private static final Point [][] endAlignmentState_ = {
            {new Point(RIGHT, TOP), new Point(RIGHT, BOTTOM), new Point(RIGHT, BOTTOM)},
            {new Point(LEFT, TOP), new Point(0, 0), new Point(LEFT, BOTTOM)},
            {new Point(LEFT, TOP), new Point(LEFT, BOTTOM), new Point(LEFT, BOTTOM)}
    };

    private static final Point[][] endAlternateAlignmentState_ = {
            {new Point(LEFT, TOP), new Point(RIGHT, TOP), new Point(RIGHT, TOP)},
            {new Point(RIGHT, TOP), new Point(0, 0), new Point(RIGHT, BOTTOM)},
            {new Point(LEFT, BOTTOM), new Point(LEFT, TOP), new Point(LEFT, TOP)}
    };

    /**
     * Always returns a measurement object. It holds only what initValues set when the image, its
     * owner or its SOP class UID is missing. The same holds for images that are neither planar
     * X-ray nor secondary capture when no positive spacing is found. thePSObject must be non-null
     * once a SOP class UID is present.
     */
    public static ERMFBasedLengthMeasurement getERMFBasedMeasurementLabel(Image theImage, int theFrameNumber , PresentationState thePSObject, Point theFirstPoint, Point theSecondPoint)
    {
    	ERMFBasedLengthMeasurement anERMFBasedLengthMeasurement = new ERMFBasedLengthMeasurement();
    	anERMFBasedLengthMeasurement.initValues();
		float aPixelSpacing[] = null;
    	String aPixelSpacingIndicator = "";

    	// If we don't have a image, we don't display a measurement.
    	if(theImage == null || theImage.getOwner() == null) {
    		return anERMFBasedLengthMeasurement;
    	}
    	String aSOPClassUID = theImage.getSOPClassUID();
    	if(aSOPClassUID == null) {
    		// There is a problem if we get here.
    		return anERMFBasedLengthMeasurement;
    	}

    	// Get pixel spacing.
    	PixelSpacingInfo effectivePixelSpacing = AnnotationUtils.getEffectivePixelSpacing(theImage, theFrameNumber, thePSObject);

    	if(theImage.isPlanarXRay() || theImage.isSecondaryCaptureImage())
    	{
    		// Calculate how far the 2 points are from each other in pixels.
			double aDeltaX = Math.abs(theFirstPoint.x - theSecondPoint.x);
			double aDeltaY = Math.abs(theFirstPoint.y - theSecondPoint.y);

    		//Update Pixel spacing and indicator if they are not null
			if(effectivePixelSpacing != null)
			{
				if(effectivePixelSpacing.getPixelSpacing() != null)
				{
					aPixelSpacing = effectivePixelSpacing.getPixelSpacing();
				}

				if( effectivePixelSpacing.getPixelSpacingIndicator() != null)
				{
					aPixelSpacingIndicator = effectivePixelSpacing.getPixelSpacingIndicator();
				}
			}

			// If we don't have an Image Spacing
			if( (aPixelSpacing == null) || !(aPixelSpacing[0] > 0) || !(aPixelSpacing[1] > 0) )
			{
	    		anERMFBasedLengthMeasurement.setMeasurementunits("pixels");
	    		double aDistance = Math.sqrt((aDeltaX * aDeltaX) + (aDeltaY * aDeltaY));
	    		anERMFBasedLengthMeasurement.setMeasurementValue(aDistance);
			}

			// If we have a valid Pixel Spacing
			else
			{
    			// Calculate how far the 2 points are from each other in mm using pixel spacings from image
	    		double aDeltaXMM = aDeltaX * aPixelSpacing[0];
	    		double aDeltaYMM = aDeltaY * aPixelSpacing[1];
	    		double aDistance = Math.sqrt((aDeltaXMM * aDeltaXMM) + (aDeltaYMM * aDeltaYMM));

	    	    anERMFBasedLengthMeasurement.setMeasurementunits("mm");
	    	    anERMFBasedLengthMeasurement.setMeasurementValue(aDistance);

			}
			anERMFBasedLengthMeasurement.setCalibrationIndicator(aPixelSpacingIndicator);

			// format the measurements according to the ERMF rules
		    anERMFBasedLengthMeasurement.calculateERMFMeasurementStringWithPrecision(aPixelSpacing);
			return anERMFBasedLengthMeasurement;
		}

		// get the pixel spacing out of it
		if(effectivePixelSpacing != null && effectivePixelSpacing.getPixelSpacing() != null)
		{
			aPixelSpacing = effectivePixelSpacing.getPixelSpacing();
		}

		if( (aPixelSpacing != null) && (aPixelSpacing[0] > 0) && (aPixelSpacing[1] > 0) )
		{
    		//	Calculate how far the 2 points are from each other in pixels.
    		double aDeltaX = Math.abs(theFirstPoint.x - theSecondPoint.x);
    		double aDeltaY = Math.abs(theFirstPoint.y - theSecondPoint.y);

    		// Calculate how far the 2 points are from each other in mm using the PS
    		double aDeltaXMM = aDeltaX * aPixelSpacing[0];
    		double aDeltaYMM = aDeltaY * aPixelSpacing[1];

    		double aDistance = Math.sqrt((aDeltaXMM * aDeltaXMM) + (aDeltaYMM * aDeltaYMM));

    	    anERMFBasedLengthMeasurement.setMeasurementunits("mm");
    	    anERMFBasedLengthMeasurement.setMeasurementValue(aDistance);
    		// Outside planar X-ray and secondary capture, no calibration indicator is shown.
    		anERMFBasedLengthMeasurement.setCalibrationIndicator("");

    		// format the measurements according to the ERMF rules
		    anERMFBasedLengthMeasurement.calculateERMFMeasurementStringWithPrecision(aPixelSpacing);
		}

        return anERMFBasedLengthMeasurement;
    }

    /**
     * Pairs a pixel spacing with the label shown next to measurements.
     */
    public static class PixelSpacingInfo
	{
		private final float[] pixelSpacing;

		private final String pixelSpacingIndicator;

		private final Float ermf;

		public PixelSpacingInfo(float[] pixelSpacing,
				String pixelSpacingIndicator)
		{
			this.pixelSpacing = pixelSpacing;
			this.ermf = null;
			this.pixelSpacingIndicator = pixelSpacingIndicator;
		}

		public PixelSpacingInfo(float[] pixelSpacing, Float ermf)
		{
			this.pixelSpacing = pixelSpacing;
			this.ermf = ermf;
			// The indicator follows the factor: "cal." when it is above 1.0, otherwise "det.".
			this.pixelSpacingIndicator = isUseERMF() ? "cal." : "det.";
		}

		public String getPixelSpacingIndicator()
		{
			return pixelSpacingIndicator;
		}

		public Float getEstimatedRadiographicMagnificationFactor()
		{
			return ermf;
		}

		boolean isUseERMF()
		{
			// A factor of 1.0 or less, or none at all, means no magnification correction.
			return ermf != null && ermf > 1.0f;
		}

		public float[] getPixelSpacing()
		{
			// Returns the held array itself, so writes through it change this object.
			return pixelSpacing;
		}
	}

	/**
	 * Get info for the effective pixel spacing to overlay annotations.
	 */
	public static PixelSpacingInfo getEffectivePixelSpacing(Image theImage,
			int theFrameNumber, PresentationState thePSObject)
	{
		// Returns null when the SOP class UID is missing or no source gives a spacing. For planar
		// X-ray and secondary capture the steps run in a fixed order, and each can replace the
		// result: imager and image spacing, then manual calibration, then magnification
		// correction, then the calibration check.
		String aSOPClassUID = theImage.getSOPClassUID();
		if(aSOPClassUID == null) {
			return null;
		}

		PixelSpacingInfo pixelSpacingInfo = null;
		if (theImage.isPlanarXRay()|| theImage.isSecondaryCaptureImage())
		{
			PixelSpacing anImagerPixelSpacing = theImage.getImagerPixelSpacing();
			PixelSpacing anImagePixelSpacing = theImage.getImagePixelSpacing(theFrameNumber);
			float anEstimatedRadiographicMagnificationFactor = 0;
			if (anImagerPixelSpacing != null && anImagePixelSpacing != null)
			{
				// When both spacings agree, and always for mammography SOP classes, the imager
				// spacing is used with the magnification factor. Otherwise the image spacing is
				// used and marked "cal.".
				if (anImagePixelSpacing.equals(anImagerPixelSpacing)
						|| theImage.isMGSOP(aSOPClassUID))
				{
					anEstimatedRadiographicMagnificationFactor = theImage.getEstimatedRadiographicMagnificationFactor();

					pixelSpacingInfo = new PixelSpacingInfo(new float[] {
							(float) anImagerPixelSpacing.x,
							(float) anImagerPixelSpacing.y },
							anEstimatedRadiographicMagnificationFactor);
				}
				else
				{
					pixelSpacingInfo = new PixelSpacingInfo(new float[] {
							(float) anImagePixelSpacing.x,
							(float) anImagePixelSpacing.y },
							"cal.");
				}
			}
			else if(anImagerPixelSpacing != null && anImagePixelSpacing == null)
			{
				anEstimatedRadiographicMagnificationFactor = theImage.getEstimatedRadiographicMagnificationFactor();
				pixelSpacingInfo = new PixelSpacingInfo(new float[] {
						(float) anImagerPixelSpacing.x,
						(float) anImagerPixelSpacing.y },
						anEstimatedRadiographicMagnificationFactor);
			}
			else if(anImagerPixelSpacing == null && anImagePixelSpacing != null)
			{
				// For mammography, an image spacing without an imager spacing is not used. Only a
				// manual calibration can then supply a value.
				if (theImage.isMGSOP(aSOPClassUID))
				{
					pixelSpacingInfo =null;
				}
				else
				{
					pixelSpacingInfo = new PixelSpacingInfo(new float[] {
							(float) anImagePixelSpacing.x,
							(float) anImagePixelSpacing.y }, getPixelSpacingIndicator(theImage));
				}
			}
			else
			{
				pixelSpacingInfo = null;
			}

			// thePSObject must be non-null here. The manual calibration only fills in when nothing
			// above produced a spacing, and it is compared again below.
			double calibratedPixelSpacing[] = thePSObject
					.getManualCalibrationValues();
			if (pixelSpacingInfo == null && calibratedPixelSpacing != null)
			{
				pixelSpacingInfo = new PixelSpacingInfo(new float[] {
						(float) calibratedPixelSpacing[0],
						(float) calibratedPixelSpacing[1] },
						"cal. PS");
			}

			if(pixelSpacingInfo != null)
			{
				float[] pixelSpacing = pixelSpacingInfo.getPixelSpacing();
				if(pixelSpacingInfo.isUseERMF())
				{
					// getPixelSpacing returns the array held by pixelSpacingInfo, so this division
					// changes that object in place. isUseERMF can only be true on the two paths
					// that built the object from this same variable, so the divisor matches its
					// factor. Example: an imager spacing of 0.2 mm with a factor of 1.1 becomes
					// about 0.1818 mm.
					pixelSpacing[0] /= anEstimatedRadiographicMagnificationFactor;
					pixelSpacing[1] /= anEstimatedRadiographicMagnificationFactor;
				}
				// The manual calibration replaces the derived spacing whenever either axis differs
				// from it by more than 1 percent. Otherwise the derived values and their indicator
				// are kept.
				if(shouldUseCalibratedPixelSpacing(calibratedPixelSpacing,
						pixelSpacing))
				{
					pixelSpacingInfo = new PixelSpacingInfo(new float[] {
							(float) calibratedPixelSpacing[0],
							(float) calibratedPixelSpacing[1] },
							"cal. PS");
				}
				else
				{
					pixelSpacingInfo = new PixelSpacingInfo(new float[] {
							pixelSpacing[0], pixelSpacing[1] },
							pixelSpacingInfo
									.getPixelSpacingIndicator());
				}
			}
		}
		else
		{
			// Other images take their spacing only from the presentation state, labelled "cal.
			// PS". A null result leaves the info null.
			float aPixelSize[] = thePSObject.getPixelSpacing(theImage,theFrameNumber);
			if (aPixelSize != null)
			{
				pixelSpacingInfo = new PixelSpacingInfo(
						aPixelSize, "cal. PS");
			}
		}

		return pixelSpacingInfo;
	}

	/**
	 * Labels an image spacing: "cal." when a calibration type is present, "" for secondary capture
	 * without one, "unknown" otherwise.
	 */
	private static String getPixelSpacingIndicator(Image theImage) {
		String aPixelSpacingCalibrationType = theImage.getPixelSpacingCalibrationType();
		String aPixelSpacingIndicator;
		if (aPixelSpacingCalibrationType != null){
			aPixelSpacingIndicator = "cal.";
		}else{
			if (theImage.isSecondaryCaptureImage()){
				aPixelSpacingIndicator = "";
			}else{
				aPixelSpacingIndicator = "unknown";
			}
		}
		return aPixelSpacingIndicator;
	}

	/**
	 * When calibrated values are present, both arrays need at least two entries. Returns true when
	 * either axis differs by more than 1 percent.
	 */
	private static boolean shouldUseCalibratedPixelSpacing(double[] calibratedPixelSpacingValues, float[] pixelSpacing)
	{
		if (calibratedPixelSpacingValues == null)
			return false;

		for (int i = 0; i < 2; i++)
		{
			if (!almostEqual(calibratedPixelSpacingValues[i], pixelSpacing[i],
					0.01))
				return true;
		}
		return false;
	}

	private static boolean almostEqual(double a, double b, double maxRelativeDifference)
	{
		double diff = Math.abs(a - b);
		a = Math.abs(a);
		b = Math.abs(b);
		double largest = (b > a) ? b : a;
		// A relative test against the larger magnitude. 0.200 against 0.201 differs by 0.001,
		// which is within 1 percent of 0.201 (0.00201), so they count as equal. Two zeros are
		// equal, but zero against any nonzero value is not.
		if (diff <= largest * maxRelativeDifference)
		{
			return true;
		}
		else
		{
			return false;
		}

	}
    /**
     * Integer halving truncates toward zero, so (0,0) and (3,-3) give (1,-1).
     */
    public static Point midPoint(Point startPoint,Point endPoint){
    	return new Point((startPoint.x + endPoint.x)/2,(startPoint.y + endPoint.y)/2);
    }
    /**
     * Intersects the infinite lines through each pair, not the segments. d is 0 for parallel or
     * coincident lines or a zero-length pair, and then null is returned. (0,0)-(10,10) with
     * (0,10)-(10,0) gives d = -200 and (5, 5). Results truncate toward zero, and the numerators
     * grow with the cube of the coordinates in int arithmetic.
     */
    public static Point getIntersectionPoint(Point aStartPoint1,Point anEndPoint1,Point aStartPoint2,Point anEndPoint2){
        int x1=aStartPoint1.x;
        int y1=aStartPoint1.y;
        int x2=anEndPoint1.x;
        int y2=anEndPoint1.y;
        int x3=aStartPoint2.x;
        int y3=aStartPoint2.y;
        int x4=anEndPoint2.x;
        int y4=anEndPoint2.y;
        int d =(x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        if(d==0)
        {
            return null;
        }
        int xi = ((x3 - x4) * (x1 * y2 - y1 * x2) - (x1 - x2) *  (x3 * y4 - y3 * x4))/d;
        int yi = ((y3 - y4) * (x1 * y2 - y1 * x2) - (y1 - y2) * (x3 * y4 - y3 * x4))/d;
        return new Point(xi,yi);
   }

    /**
     * Returns the second pair's vector pointed toward the endpoint farther from the intersection.
     * On a tie it points from start to end.
     */
    public static Point createVectorPoint(Point PointIntersction,Point aStartPoint,Point anEndPoint){
        double d1 = PointIntersction.distance(aStartPoint);
        double d2 = PointIntersction.distance(anEndPoint);
        int x= 0;
        int y= 0;
        if(d1 > d2)
        {
        x =(aStartPoint.x-anEndPoint.x) ;
        y = (aStartPoint.y-anEndPoint.y);
        }
        else
        {
        x = (anEndPoint.x-aStartPoint.x);
        y = (anEndPoint.y-aStartPoint.y);
        }
        return new Point(x,y);
   }

    // angle between two vector in degree
    public static double getVectorAngle(Point v1,Point v2)
    {
        // Signed angle from v1 to v2 in (-180, 180]. (1,0) to (0,1) gives 90, and swapping them
        // gives -90. A zero vector gives 0.
        double dot = ((v1.x*v2.x)+(v1.y*v2.y));
        double det = ((v1.x*v2.y)-(v1.y*v2.x));
        double angle = Math.atan2(det, dot);
        return   Math.toDegrees(angle);
    }

	/**
	 * The axis strings are full axis lengths, halved for the area formula. The unit is lables[1]
	 * when present, else lables[0], and entries from index 2 on are appended after it. An empty
	 * array throws, and any non-numeric axis gives "None".
	 */
	public static String calculateEllipseArea(String axisA, String axisB, String[] lables)
	{
		String measurement = "";
		if (lables.length > 1)
		{
			measurement = lables[1];
		}
		else
		{
			measurement = lables[0];
		}

		StringBuilder lable = new StringBuilder();
		try
		{
			double majorAxisA = Double.parseDouble(axisA);
			double minorAxisB = Double.parseDouble(axisB);
			double area = Math.PI * (minorAxisB/2) * (majorAxisA/2);

			// Axes of 20 and 10 mm give 157.08 mm², reported as 1.57 cm² when this site preference
			// is on. Units other than mm and cm pass through without squaring.
			if(PreferenceManager.getInstance().getSitePreferenceAsBoolean("roiToolMeasurement", true))
			{
				if(measurement.equals("mm"))
				{
					area = (area/squareMilimeter);
					measurement = "cm\u00B2";
				}
				else if(measurement.equals("cm"))
				{
					measurement = "cm\u00B2";
				}
			}
			else
			{
				if(measurement.equals("cm"))
				{
					area = (area*squareCentimeter);
					measurement ="mm\u00B2";
				}
			}

			if(measurement.equals("mm"))
			{
				measurement = "mm\u00B2";
			}

			lable.append(itsDecimalFormat.format(area)).append(" ").append(measurement);
			for (int i = 2; i < lables.length; i++)
			{
				lable.append(" ").append(lables[i]);
			}
		}
		catch (NumberFormatException nfe)
		{
			return "None";
		}

		return lable.toString();
	}

	/**
	 * Compares the four coefficients as stored, each within 0.0001. The same plane written with
	 * scaled coefficients compares unequal.
	 */
	public static boolean areTwoPlanesSame(PLANEEQF planeEquation1, PLANEEQF planeEquation2) {
		if (planeEquation1 == null || planeEquation2 == null) {
			return false;
		}

		if ((Math.abs(planeEquation1.a - planeEquation2.a) < itsFloatTolerance)
				&& (Math.abs(planeEquation1.b - planeEquation2.b) < itsFloatTolerance)
				&& (Math.abs(planeEquation1.c - planeEquation2.c) < itsFloatTolerance)
				&& (Math.abs(planeEquation1.d - planeEquation2.d) < itsFloatTolerance)) {
			return true;
		}

		return false;
	}

	public static boolean arePointsEqual(Point point1, Point point2) {
		// Two nulls also give false.
		if (point1 == null || point2 == null) {
			return false;
		}

		return point1.equals(point2);
	}

    /**
     * These assignments rely on the static field initializers above having already run. Java runs
     * static initializers in textual order, so moving this block above the "= null" and "= 0"
     * declarations would reset the metrics afterwards.
     */
    static
    {
        NativeFont anAnnotationFont = PresentationState.getAnnotationFontViewport();
        measureFontMetrics_ = Toolkit.getDefaultToolkit().getFontMetrics(new Font(anAnnotationFont.getFontName(), Font.BOLD, anAnnotationFont.getFontSize()));
        // Stores half the line height, rounded, and callers double it. A font height of 15 gives 8
        // here, so a line counts as 16 pixels.
        nHalfTextHeight_ = Math.round((measureFontMetrics_.getHeight()) / 2.f);

        dicomOverlayFontMetrics_ = Toolkit.getDefaultToolkit().getFontMetrics(new Font("Dialog", Font.BOLD, 14));
        // Also a half height, and every use multiplies it by 2.
        nDicomOverlayTextHeight_ = Math.round(dicomOverlayFontMetrics_.getHeight() / 2.f);
    }
}
