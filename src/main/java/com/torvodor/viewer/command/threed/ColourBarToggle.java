package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.AppWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;

/**
 * Used to toggle colour bar displays.
 *
 */
public class ColourBarToggle 
	extends AppWindowCommandAdapter
{

	/**
	 * Called to execute the command
	 *
	 * @param theSource Can be used to redirect or grab different stuff
	 */
	@Override
    public void execute(Object theSource)
	{
		// Does nothing when no application window is found for the source.
		ImageViewerContentPane anImageViewerContentPane = findAppWindow(theSource);
		if (anImageViewerContentPane != null)
		{
			// Sets the forced state opposite to what is currently displayed, so each call flips
			// the visible bar.
			if (anImageViewerContentPane.isColourBarDisplayed())
			{
				anImageViewerContentPane.setColourBarState(ImageViewerContentPane.ColourBarState.FORCED_OFF);
			}
			else
			{
				anImageViewerContentPane.setColourBarState(ImageViewerContentPane.ColourBarState.FORCED_ON);
			}
		}
	}

	/**
	 * Returns whether the command has toggle state
	 *
	 * @return Returns true if the command has toggled state, false otherwise
	 */
	@Override
    public boolean hasToggleState()
	{
		return true;
	}

	/**
	 * Returns whether the command is toggled
	 *
	 * @param theSource the source whose state we are interested in, used to redirect find the
	 * view which state we are interested in
	 * @return Returns true if the command is toggled, false otherwise
	 */
	@Override
    public boolean isToggled(Object theSource)
	{
		// With no window found, the command reads as not toggled.
		boolean anIsToggled = false;
		ImageViewerContentPane anImageViewerContentPane = findAppWindow(theSource);
		if ((anImageViewerContentPane != null) && anImageViewerContentPane.isColourBarDisplayed())
		{
			anIsToggled = true;
		}
		return anIsToggled;
	}
}
