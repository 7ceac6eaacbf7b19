/*
 * Wraps another Display3dWindow command. On execute it takes the wrapped command's image sets if
 * it has none of its own, reduces them to 3D-valid subsets, and shows a crop dialog for each
 * non-null set using that set's first frame. Each crop result is written into the wrapped command
 * at the same index. If no set lacked a first frame, the wrapped command is then run. Its own
 * build3d is empty, so all rendering happens in the wrapped command.
 */
package com.torvodor.viewer.command.series;

import com.torvodor.study.model.ImageFrame;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderContext;
import com.torvodor.viewer.synth.ui.CropSeriesHandlerDialog;

import java.util.List;

import org.apache.log4j.Logger;

public class DisplayCropped3dWindow extends Display3dWindow
{
	/** Logger. */
	private static Logger itsLogger = Logger.getLogger(DisplayCropped3dWindow.class);
	
	/** The display 3D window command to which this applies. */
	protected Display3dWindow itsDisplay3dWindowCommand = null;
	
	/**
	 * @see com.torvodor.viewer.command.series.Display3dWindow#get3dOperation()
	 */
	protected String get3dOperation()
	{
		String anOperation = "";
		if (itsDisplay3dWindowCommand == null)
		{
			anOperation = "Crop 3D";
		}
		else
		{
			anOperation = "Crop " + itsDisplay3dWindowCommand.get3dOperation();
		}
		return anOperation;
	}
	
	/**
	 * @see com.torvodor.viewer.command.series.Display3dWindow#execute()
	 */
	public void execute(Object theSource)
	{
		parseSource(theSource);
		
		if (itsDisplay3dWindowCommand == null)
		{
			itsLogger.error("The Cropped 3D Window command needs an underlying command.");
		}
		else
		{
			if (itsImageSets.isEmpty())
			{
				// The wrapped command's sets are copied only when this command has none, since
				// parseSource may already have set a base set from the source.
				itsImageSets.addAll(itsDisplay3dWindowCommand.itsImageSets);
			}
			if (itsImageSets.isEmpty())
			{
				itsLogger.error("Cropped 3D needs an image set to operate on.");
			}
			else
			{
				// The result is ignored, so sets still invalid for 3D also reach the crop dialog.
				reduceImageSetsToValidSubset();
				
				boolean anErrorEncountered = false; 
				for (ReadOnlyImageSet anImageSet : itsImageSets)
				{
					if (anImageSet == null)
					{
						continue;
					}
					ImageSetElement anImageSetElement = anImageSet.getImageSetElement(0);
					// A first element with no image or no frames stops the loop and skips the
					// wrapped execute, but sets already cropped stay written into the wrapped
					// command.
					if (anImageSetElement == null || 
						anImageSetElement.getImage() == null ||
						anImageSetElement.getImage().getNumberOfFrames() <= 0)
					{
						anErrorEncountered = true;
						break;
					}
					ImageFrame anImageFrame = anImageSetElement.getImage().getImageFrame(0);
					CropSeriesHandlerDialog.CropResult aCropResult = 
						CropSeriesHandlerDialog.showDialog(
								anImageSet, 1, anImageSet.getImageFrameCount(), anImageFrame);
					// indexOf returns the first matching position, so a set listed twice always
					// maps to its first index.
					itsDisplay3dWindowCommand.setImageSet(itsImageSets.indexOf(anImageSet), aCropResult.getImageSet());
				}
				if (anErrorEncountered)
				{
					itsLogger.error("Could not obtain an image set element from image set.");
				}
				else
				{
					// A null source leaves the wrapped command's parseSource with its existing
					// image sets and windows.
					itsDisplay3dWindowCommand.execute(null);
				}
			}
		}
	}
	
	/**
	 * Assign the underlying display 3D window command.
	 */
	public void setDisplay3dWindowCommand(Display3dWindow theDisplay3dWindowCommand)
	{
		itsDisplay3dWindowCommand = theDisplay3dWindowCommand;
	}
	
	/**
	 * @see com.torvodor.viewer.command.series.Display3dWindow#build3d()
	 */
	protected void build3d(List<RenderContext> theRenderContexts) {}
}
