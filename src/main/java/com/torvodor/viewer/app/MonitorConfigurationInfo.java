package com.torvodor.viewer.app;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import org.apache.log4j.Logger;

public class MonitorConfigurationInfo 
{
	private static final Logger itsLogger = Logger.getLogger(MonitorConfigurationInfo.class);
	
	// Statically cached configurations of all screen devices.
	private static GraphicsConfiguration[] itsStaticGCs = null;
	
	/**
	 * Returns and statically caches the default GraphicsConfiguration
	 * of every screen device. This method can still be used
	 * on single-monitor PC's  
	 *
	 * @return default GraphicsConfiguration objects, one per monitor.
	 * @see GraphicsConfiguration
	 */
	public static final GraphicsConfiguration[] getMonitorGraphicsConfiguration()
	{
		// The first result is kept for the life of the class, so monitors added, removed or moved
		// later are not seen.
		if (itsStaticGCs != null)
		{
			return itsStaticGCs;
		}
		itsLogger.debug("getMonitorGraphicsConfiguration() ENTER");
		long aTime = System.currentTimeMillis();
		GraphicsEnvironment aGraphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] aGraphicsDeviceArray = aGraphicsEnvironment.getScreenDevices();		
		// One entry per screen device, in the order the environment returns them.
		GraphicsConfiguration [] aValidGraphicsConfigArray = new GraphicsConfiguration[aGraphicsDeviceArray.length];
		for (int anIndex = 0; anIndex < aGraphicsDeviceArray.length; anIndex++)
		{
			GraphicsDevice aGraphicsDevice = aGraphicsDeviceArray[anIndex];
			aValidGraphicsConfigArray[anIndex] = aGraphicsDevice.getDefaultConfiguration();
			itsLogger.debug("monitor device context["+anIndex+"], default gc bounds = " + aValidGraphicsConfigArray[anIndex].getBounds());
		}
		itsLogger.debug("getMonitorGraphicsConfiguration() total time: " + (System.currentTimeMillis() - aTime));
		itsStaticGCs = aValidGraphicsConfigArray;
		return aValidGraphicsConfigArray;
	}

	/**
	 * Returns whether the rectangle is clearly visible within the union of all found monitors
	 * @param theRect the rectangle to test
	 * @return true if the rectangle, shrunk by 20 pixels per side, still intersects the monitors
	 */
	public static boolean isOnScreen(Rectangle theRect)
	{
		GraphicsConfiguration[] anAllGraphicsConfigArray = getMonitorGraphicsConfiguration();
		
		// The union starts from an empty rectangle at the origin, so the point (0,0) is always
		// inside the result.
		Rectangle anEntireSpace = new Rectangle();
		for (int anIndex = 0; anIndex < anAllGraphicsConfigArray.length; anIndex++)
		{
			anEntireSpace=anEntireSpace.union(anAllGraphicsConfigArray[anIndex].getBounds());
		}
		
		//check if the rectangle intersects the monitor space at all
		if (anEntireSpace.intersects(theRect))
		{
			//magic number...
			//intersect shrunk object to see if it clearly any portion of the theRectangle in view	
			Rectangle aTestRect = new Rectangle(theRect);
			// Shrinks the rectangle by 20 pixels per side, so 100x100 becomes 60x60 at an offset
			// of 20. A rectangle 40 pixels wide or high becomes empty, never intersects, and is
			// reported off screen.
			aTestRect.grow(-20, -20);
			if (anEntireSpace.intersects(aTestRect))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	  }

	public static Rectangle getEntireMonitorBounds()
	{
		GraphicsConfiguration[] anAllGraphicsConfigArray = getMonitorGraphicsConfiguration();
		
		Rectangle anEntireSpace = new Rectangle();
		for (int anIndex = 0; anIndex < anAllGraphicsConfigArray.length; anIndex++)
		{
			anEntireSpace=anEntireSpace.union(anAllGraphicsConfigArray[anIndex].getBounds());
		}
		return anEntireSpace;
	}

	/**
	 * Counts the monitors the viewer rectangle overlaps with a positive area. Just touching an
	 * edge doesn't count.
	 */
	public static int getViewerMonitorCount(Rectangle aViewerRect)
	{
		  GraphicsConfiguration[] aMonitors = getMonitorGraphicsConfiguration();
		  int aCount = 0;
		  for (int i = 0; i < aMonitors.length; i++)
		  {
			 
			Rectangle aTempRect = aViewerRect.intersection(aMonitors[i].getBounds());
			if (aTempRect != null)
			{		
				// Rectangles that don't overlap give an intersection with zero or negative size,
				// which this test excludes.
				if (aTempRect.width > 0 && aTempRect.height > 0)
			    {
					aCount++;
				}
			} 
		  }
	      return aCount;
	}

	/**
	 * Gets the largest monitor size out of all attached monitors.
	 * @return The largest monitor dimensions
	 */
	public static Dimension getLargestMonitorSize()
	{
		GraphicsConfiguration[] monitorGCs = MonitorConfigurationInfo.getMonitorGraphicsConfiguration();
		Dimension aLargestMonitorSize = new Dimension();
		// Compares by area, so a tie keeps the earlier monitor. With no monitors the result is
		// 0x0.
		for (int i=0; i<monitorGCs.length; i++){
		    Rectangle bounds = monitorGCs[i].getBounds();
		    if (aLargestMonitorSize.width*aLargestMonitorSize.height<bounds.width*bounds.height){
				aLargestMonitorSize = new Dimension(bounds.getSize());
			}
		}
		return aLargestMonitorSize;		
	}

}
