package com.torvodor.viewer.command.keyimage;

import com.torvodor.decompression.Renderable;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.KeyImageCommandAdapter;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.SeparateContainerWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ImageSet;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Command to open a separate container window for the original series that a
 * selected left-hand image set was created from. Note that the image within
 * the original series that was used to create the image set will be
 * selected when the original window is opened.
 */
public class OpenKeyImageAsSeries extends KeyImageCommandAdapter {

	private static Logger m_logger = Logger.getLogger(OpenKeyImageAsSeries.class);

	/**
	 * Execute the command that will allow the user to open the original series
	 * that a selected left-hand image set was created from.
	 * @param theObject object from a menu action
	 */
	public void execute(Object theObject) {
		KeyImageWindow keyImageWindow = findKeyImageWindow(theObject);
		String studyUID = keyImageWindow.getImageModel()
				.getOwner().getOwner().getStudyInstanceUID();
		StudyManager studyMgr = keyImageWindow.getStudyManager();
		ImageSet[] imageSets = studyMgr.getImageSets(studyUID);
		ImageSet theImageSet = null;
		// Holds the frame's position within the first image set that contains it. It is assigned
		// inside the loop condition.
		int imageIndex = 0;
		for (int i = 0; i < imageSets.length; i++) {
			// A negative result means the set lacks this image and frame. The first set that has
			// it wins.
			if ((imageIndex = imageSets[i].getImageFrameIndex(keyImageWindow
					.getImageModel(), keyImageWindow.getImageFrameNumber())) >= 0) {
				theImageSet = imageSets[i];
				break;
			}
		}
		// No image set of the study holds the key image, so no window is opened.
		if (theImageSet == null) {
			m_logger.warn("invalid condition in execute()");
			return;
		}
		
		StudyWindow newStudyWindow = keyImageWindow.getOwner().getOwner().getOwner().getOwner().getOwner()
				.createFloatableStudyWindow(theImageSet);

		Series2DWindow aSeriesWindow = (Series2DWindow) newStudyWindow.getFirstImageWindow().getSeriesWindow();
		// Moves the new series view to the key image's frame so the original series opens on that
		// image.
		aSeriesWindow.requestImageFrameIndexChange(imageIndex, null, false, false);
		
		// calculate container sizes
		Renderable aRenderable = ((((((findKeyImageWindow(theObject)).getImageFrameModel())).getRenderable())));
		// The container is sized from the image's pixel columns and rows, plus 55 in height. For
		// example, a 512x512 image gives a 512x567 container.
		int theWidth = aRenderable.getColumns();
		int theHeight = aRenderable.getRows();
		
		// build container for copy of the image
		new SeparateContainerWindow(
			newStudyWindow,
			new Dimension(theWidth, theHeight + 55),
			new Point(
				findKeyImageWindow(theObject).getLocationOnScreen().x,
				findKeyImageWindow(theObject).getLocationOnScreen().y),
				false,
				"Original Series for Image");
		// Repainted after the container exists so the first image window draws in its new parent.
		newStudyWindow.getFirstImageWindow().repaint();
	}

	/**
	 * Returns an array of JMenuItems to be added to the context Menu.
	 *
	 * @param theObject object from a menu action
	 * @return JMenuItems menu items to be added to the context Menu
	 */
	  public JMenuItem[] getMenuItem(Object theObject)
	  {
		  KeyImageWindow keyImageWindow = findKeyImageWindow(theObject);
		  Image theImage = keyImageWindow.getImageModel();
		  JMenuItem[] menuItem = new JMenuItem[1];
		  // 3D key images get no menu item at all; callers receive null instead of an array.
		  if (KeyImageManager.is3DKeyImage(theImage))
		  {
			  return null;
		  } 
		  else
		  {
			  menuItem[0] = new JMenuItem("Open original Series");
		  }
		  
		  menuItem[0].addActionListener(this.createActionListenerWithSource(theObject));
		  return (menuItem);
	  }
}
