/*
 * Base for image window commands: it holds the target image window and a repaint flag, and each
 * subclass changes the presentation state first and then calls execute here to spread the change.
 * execute forces a repaint if asked, refreshes the series window title, and, unless image-level
 * manipulation is on, repaints the other panels and notifies listeners when the series window is
 * grouped.
 */
package com.torvodor.viewer.imageop;

import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.container.AbstractSeries2DWindow;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.container.PSChangedSeriesWindowEvent;
import com.torvodor.viewer.container.SelectedPanel;
import com.torvodor.viewer.container.Series2DWindow;

import java.awt.Cursor;

public abstract class ImageOperation extends CommandAdapter
{
	private ImageWindow m_imageWindow;
	private boolean m_forceRepaint;

	protected ImageWindow getImageWindow()
	{
		return m_imageWindow;
	}
	
	protected boolean forceRepaint()
	{
		return m_forceRepaint;
	}
	
	public ImageOperation(ImageWindow imageWindow, boolean forceRepaint)
	{
		m_imageWindow = imageWindow;
		m_forceRepaint = forceRepaint;
	}
	
	public Cursor getCursor(Object source)
	{
		return getCursor();
	}
	
	public void execute(Object source)
	{
		// This test is false for a null window, so execute then does nothing.
		if (m_imageWindow instanceof ImageWindow)
		{
			if (m_forceRepaint)
				m_imageWindow.forceRepaint();

			final ImageWindow imageWindow = m_imageWindow;
			// The series window is reached as the owner of the image window's owner.
			final AbstractSeriesWindow seriesWindow = m_imageWindow.getOwner().getOwner();
			seriesWindow.updateWindowTitle();
			
			boolean imageLevelManipulation = seriesWindow.isImageLevelManipulation();
			
			if (imageLevelManipulation)
			{
				// Image-level manipulation is expected never to be combined with grouping; this is
				// only checked when assertions are enabled.
				assert(!seriesWindow.isGrouped());
			}
			else
			{
				// The cast assumes a 2D series window and throws ClassCastException otherwise.
				final AbstractSeries2DWindow series2DWindow = (AbstractSeries2DWindow)imageWindow.getSeriesWindow();
				final ImageWindowManager imageContainer = series2DWindow.getImageWindowManager();
				final SelectedPanel[] allWindows = imageContainer.getWindows();
	
				// repaint all other panels of the series window
				for (int i = 0; i < allWindows.length; i++)
				{
					if (!m_imageWindow.equals(allWindows[i]))
					{
						allWindows[i].repaint();
					}
				}

				if (seriesWindow.isGrouped())
				{
					// Grouped windows get a presentation-state-changed event so their listeners
					// can follow the change.
					PSChangedSeriesWindowEvent psEvent = new PSChangedSeriesWindowEvent((Series2DWindow)seriesWindow);
					seriesWindow.notifyListeners(psEvent);
				}
			}
		}
	}
}
