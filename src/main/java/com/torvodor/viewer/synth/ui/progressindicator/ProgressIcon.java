package com.torvodor.viewer.synth.ui.progressindicator;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

/**
 * This class is an abstract class used as basis for different methods of rendering an
 * animated progress icon. </p> This class should be extended the following
 * way: creating local variables and giving the implementation of
 * {@link #createImageFrame(Component, int)} which is used to render each frame of the animated progress
 * icon.
 * 
 */
public abstract class ProgressIcon
{
	/**
	 * The number of frames in this animated progress icon.
	 */
	private int itsFrameCount;
	/**
	 * The width of the icon.
	 */
	private int itsWidth;
	/**
	 * The height of the icon.
	 */
	private int itsHight;
	/**
	 * The current frame number of this progress icon.
	 */
	private int itsCurrentFrame;
	/**
	 * The rendered frame images. Don't use directly but call {@link #getCurrentImageFrame()}.
	 */
	protected Image[] itsFrames;

	/**
	 * Constructor that accepts frame count parameter. 
	 * @param theFrameCount - number of frames to use for this icon
	 * @param theWidth - width in pixels of progress icon
	 * @param theHight - height in pixels of progress icon
	 */
	protected ProgressIcon(int theFrameCount, int theWidth, int theHight)
	{
		// Slots start null and each is filled on the first draw of that frame, so the array length
		// must equal the frame count.
		itsFrameCount = theFrameCount;
		itsFrames = new Image[theFrameCount];
		itsWidth = theWidth;
		itsHight = theHight;
	}

	/**
	 * Get number of frames in this icon.
	 * @return number of frames in this icon
	 */
	public int getFrameCount()
	{
		return itsFrameCount;
	}

	/**
	 * Update the current frame to be the next frame in the animation.
	 */
	public void goToNextFrame()
	{
		setFrame(getCurrentFrame() + 1);
	}

	/**
	 * Set this icon to show the Nth frame.
	 * @param theFrame - the frame number to use
	 */
	private void setFrame(int theFrame)
	{
		itsCurrentFrame = theFrame;
		// A zero frame count skips the modulo, which avoids division by zero. With 16 frames,
		// frame 15 plus one wraps to 0.
		if (itsFrameCount != 0)
		{
			itsCurrentFrame = itsCurrentFrame % itsFrameCount;
		}
	}

	/**
	 * Get the current frame shown by this icon.
	 * @return the 0 based index of the current frame
	 */
	public int getCurrentFrame()
	{
		return itsCurrentFrame;
	}

	/**
	 * Get the current image used by this icon.
	 * @return image of current frame
	 */
	public Image getCurrentImageFrame()
	{
		int idx = getCurrentFrame();
		// An index out of range yields null instead of throwing. With zero frames, every index is
		// out of range.
		if (idx >= 0 && idx < itsFrames.length)
		{
			return itsFrames[idx];
		}
		return null;
	}

	/**
	 * Render this icon into the Graphics context passed in at the location passed in.
	 * @param theComponent - the component to render in
	 * @param theGraphics - graphics to render to
	 * @param theX - the X location to render the component. This is the upper left corner.
	 * @param theY - the Y location to render the component. This is the upper left corner.
	 */
	protected void renderFrame(Component theComponent,
			Graphics theGraphics, int theX, int theY)
	{
		Image aCurrentImageFrame = getCurrentImageFrame();
		// Each frame is rendered only once, on its first draw, and the cached image is reused
		// afterwards.
		if (aCurrentImageFrame == null)
		{
			updateCurrentImageFrame(theComponent);
			aCurrentImageFrame = getCurrentImageFrame();
		}
		// This can still be null if the subclass returned no image. Nothing is drawn then.
		if (aCurrentImageFrame != null)
		{
			theGraphics.drawImage(aCurrentImageFrame, theX, theY, null);
		}
	}

	/**
	 * Render the image for the current frame and store it.
	 * @param theComponent - the component to render in
	 */
	private void updateCurrentImageFrame(Component theComponent)
	{
		Image aCurrentImageFrame = createImageFrame(theComponent,
				itsCurrentFrame);
		itsFrames[getCurrentFrame()] = aCurrentImageFrame;
	}

	/**
	 * This is the implimentation specific code for rendering an animation frame.
	 * @param theComponent - the component to render in
	 * @param theFrameIndex -the Nth frame to render
	 * @return the rendered image
	 */
	abstract protected Image createImageFrame(Component theComponent,
			int theFrameIndex);

	/**
	 * @return the width of the icon.
	 */
	public int getIconWidth()
	{
		return itsWidth;
	}

	/**
	 * @return the height of the icon.
	 */
	public int getIconHeight()
	{
		return itsHight;
	}

	/**
	 * Clean up this object.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		dispose();
		super.finalize();
	}

	/**
	 * Clean up this object.
	 */
	public void dispose()
	{
		// Drops the cached frame images so they can be reclaimed.
		itsFrames = null;
	}
}
