/*
 * Draws lines of overlay text into one corner of a 3D window through one shared instance. renderer
 * puts the annotations in draw order and picks a start baseline when none is given. It then
 * resolves each line's font and colour from an optional style prefix and passes the line to
 * renderAnnotaions, whose returned baseline starts the next line. Upper corners stack lines
 * downward from the top, while lower corners stack upward from near the bottom.
 */
package com.torvodor.viewer.container.threed;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.util.DicomOverlayUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Map;

/**
 * ThreeDFontRender<br>
 * Class to handle the annotation rendering.
 * 
 */
public class ThreeDFontRender
{
	/**
	 * itsThreeDFontRenderer- ThreeDFontRenderer
	 */
	private final static ThreeDFontRender itsThreeDFontRenderer = new ThreeDFontRender();

	private final static Color DICOMOVERLAYWHITECOLOR = Color.WHITE;

	private final static Color DICOMOVERLAYYELLOWCOLOR = Color.YELLOW;

	private static final String LOWER_LEFT_ANNOTATION = "LowerLeft";

	private static final String LOWER_RIGHT_ANNOTATION = "LowerRight";

	private static final String UPPER_LEFT_ANNOTATION = "UpperLeft";

	private static final String UPPER_RIGHT_ANNOTATION = "UpperRight";

	/**
	 * gets the ThreeDFontRenderer instance.
	 * 
	 * @return the shared ThreeDFontRender
	 */
	public static ThreeDFontRender getInstance()
	{
		return itsThreeDFontRenderer;
	}

	/**
	 * Renderers the annotations.
	 * 
	 * @param theFonts
	 * @param theStyleCollection
	 * @param theAnnotations
	 * @param g2
	 * @param theLocation
	 * @param theAbstractSeries3DWindow
	 * @param theHeight 
	 * @param theWidth 
	 * @param theYOffset 
	 */
	public void renderer(Map<Integer, Font> theFonts, Map<String, Integer> theStyleCollection,
			ArrayList<String> theAnnotations, Graphics g2, String theLocation,
			AbstractSeries3DWindow theAbstractSeries3DWindow, int theHeight, int theWidth, int theYOffset)
	{
		// Entry 1 is the bold base font, used only when a style prefix contains BOLD; every other
		// line uses entry 0.
		Font anOverrideOverlayBoldFont = theFonts.get(1);
		Font anOverrideOverlayFont = theFonts.get(0);
		ArrayList<String> anAnnotations = null;
		if (UPPER_LEFT_ANNOTATION.equals(theLocation) || UPPER_RIGHT_ANNOTATION.equals(theLocation))
		{
			anAnnotations = theAnnotations;
		}
		else
		{
			anAnnotations = new ArrayList<String>();
			String[] splittedValue;
			for (String annot : theAnnotations)
			{

				splittedValue = annot.split(DicomOverlayUtilities.NEW_LINE);

				for (String overLay : splittedValue)
				{
					// Inserting at the front reverses the order because lower corners draw upward:
					// "A" followed by an entry that splits into B and C becomes [C, B, A], so A
					// lands on the top row.
					anAnnotations.add(0, overLay);
				}
				if (splittedValue.length == 0)
				{
					anAnnotations.add(0, annot);
				}
			}
		}
		
		int anOffSetToRender = theYOffset;
		//A non-positive offset means rendering starts at the location's initial offset.
		if(theYOffset <= 0){
			anOffSetToRender = getInitialOffsetToRender(theLocation, theHeight, theAbstractSeries3DWindow.isOrientationCubeNeeded());
		}
		
		Font aFont = null;
		Color aFontColor = null;
		String anAnnotationToRender = null;
		for (String anAnnotation : anAnnotations)
		{

			if (StringUtils.isNullOrEmpty(anAnnotation))
			{
				continue;
			}

			String aFontStyle[] = anAnnotation.split("_");
			if (aFontStyle != null && aFontStyle[0] != null)
			{
				// A line is styled only if its text before the first underscore, plus an
				// underscore, is a style-map key and a second piece exists; "BOLD_Name" with
				// {BOLD_=2} draws Name in the bold font at its size plus 2, in yellow because the
				// prefix lacks WHITE.
				if (theStyleCollection.containsKey(aFontStyle[0] + "_") && aFontStyle.length > 1)
				{
					if (aFontStyle[0].contains("BOLD"))
					{
						aFont = new Font(anOverrideOverlayBoldFont.getFontName(), anOverrideOverlayBoldFont
								.getStyle(), anOverrideOverlayBoldFont.getSize()
								+ theStyleCollection.get(aFontStyle[0] + "_").intValue());
					}
					else
					{
						aFont = new Font(anOverrideOverlayFont.getFontName(), anOverrideOverlayFont.getStyle(),
								anOverrideOverlayFont.getSize()
										+ theStyleCollection.get(aFontStyle[0] + "_").intValue());
					}
					
					if(aFontStyle[0].contains("WHITE"))
					{
						aFontColor = DICOMOVERLAYWHITECOLOR;
					}
					else
					{
						aFontColor = DICOMOVERLAYYELLOWCOLOR;
					}
					
					// Only the text between the first and second underscore is drawn.
					anAnnotationToRender = aFontStyle[1];

				}
				else
				{
					// Lines with no known prefix use the regular font at its base size, in white,
					// with their full text.
					aFont = new Font(anOverrideOverlayFont.getFontName(), anOverrideOverlayFont.getStyle(),
							anOverrideOverlayFont.getSize());
					aFontColor = DICOMOVERLAYWHITECOLOR;
					anAnnotationToRender = anAnnotation;

				}
			}

			// The returned baseline carries from one iteration to the next, so each line's
			// position depends on every line drawn before it.
			anOffSetToRender = renderAnnotaions(g2, aFontColor, aFont, theLocation, anOffSetToRender, anAnnotationToRender,
					theAbstractSeries3DWindow);
		}
	}

	/**
	 * Renders the annotation.
	 * 
	 * @param theGraphics
	 * @param theColor
	 * @param theFont
	 * @param theLocation
	 * @param theOffSetToRender
	 * @param theAnnotation
	 * @param theAbstractSeries3DWindow 
	 * @return the offset for the next annotation
	 */
	public int renderAnnotaions(Graphics theGraphics, Color theColor, Font theFont, String theLocation, int theOffSetToRender,
			String theAnnotation, AbstractSeries3DWindow theAbstractSeries3DWindow)
	{
		theGraphics.setFont(theFont);
		theGraphics.setColor(theColor);
		// Metrics are read after setFont so they match the new font; the font and colour stay set
		// on the Graphics after this returns.
		FontMetrics aFontMatrics = theGraphics.getFontMetrics(theGraphics.getFont());
		int aXPos = 3;
		int aYPos = theOffSetToRender;
		if (theLocation.equalsIgnoreCase(UPPER_LEFT_ANNOTATION))
		{
			aXPos = 3;
			aYPos = theOffSetToRender;
			// Upper corners move the baseline down by the line height plus one, so a 14 pixel font
			// at 40 gives 55 for the next line.
			theOffSetToRender = theOffSetToRender + aFontMatrics.getHeight() + 1;
		}
		else if (theLocation.equalsIgnoreCase(UPPER_RIGHT_ANNOTATION))
		{
			int aStringWidth = aFontMatrics.stringWidth(theAnnotation);
			// Right corners are right-aligned 10 pixels inside the window width: a width of 500
			// and text 80 wide gives x = 410.
			aXPos = theAbstractSeries3DWindow.getWidth() - (aStringWidth + 10);
			aYPos = theOffSetToRender;
			theOffSetToRender = theOffSetToRender + aFontMatrics.getHeight() + 1;

		}
		else if (theLocation.equalsIgnoreCase(LOWER_LEFT_ANNOTATION))
		{
			aXPos = 3;
			aYPos = theOffSetToRender;
			// Lower corners move the baseline up by the line height minus one, so a 14 pixel font
			// at 455 gives 442 for the line above.
			theOffSetToRender = theOffSetToRender - (aFontMatrics.getHeight() - 1);
		}
		else if (theLocation.equalsIgnoreCase(LOWER_RIGHT_ANNOTATION))
		{
			int aStringWidth = aFontMatrics.stringWidth(theAnnotation);
			aXPos = theAbstractSeries3DWindow.getWidth() - (aStringWidth + 10);
			aYPos = theOffSetToRender;
			theOffSetToRender = theOffSetToRender - (aFontMatrics.getHeight() - 1);
		}
		// A location matching none of the four names draws at x 3 on the given baseline and
		// returns that baseline unchanged.
		theGraphics.drawString(theAnnotation, aXPos, aYPos);
		return theOffSetToRender;

	}
	
	/**
	 * Upper corners start at baseline 40; lower corners start 45 pixels above the bottom, or 120
	 * when the orientation cube is shown, so a height of 600 gives 555 or 480.
	 */
	private int getInitialOffsetToRender(String theLocation, int theHeight, boolean isOrientationCubeNeeded){
		//Variables to hold the real offset to be drawn on the screen
		int anOffSetToRender = 0;
		if(theLocation.equalsIgnoreCase(UPPER_LEFT_ANNOTATION) || theLocation.equalsIgnoreCase(UPPER_RIGHT_ANNOTATION)){
			anOffSetToRender = 40;
		}else{
			if(!isOrientationCubeNeeded){
				anOffSetToRender = theHeight - 45; 
			}else{
				anOffSetToRender = theHeight - 120;
			}
		}
		return anOffSetToRender;
	}

}
