package com.torvodor.viewer.command.keyimage;

import com.torvodor.study.model.Image;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.command.KeyImageCommandAdapter;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.SeparateContainerWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ImageSet;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JMenuItem;

/**
 * Command that opens a copy of a key image in a separate container window,
 * or a live 3D view for 3D key images.
 */
public class OpenKeyImageClone extends KeyImageCommandAdapter
{

	/**
	 * Execute the command that will allow the user to create a new copy of
	 * the key image window.
	 * @param theObject (KeyImageWindow) associated with this keyimage.
	 */
	public void execute(Object theObject)
	{
		KeyImageWindow keyImageWindow = findKeyImageWindow(theObject);
	
		// Created on each call but used only for 3D key images, so its render-node array starts
		// empty every time.
		Open3DKeyImageClone open3DKeyImageClone = new Open3DKeyImageClone();
		if (KeyImageManager.is3DKeyImage(keyImageWindow.getImageModel()) == false)
		{ // 2D key image
			// Image.getOwner().getOwner() yields the Study, so this single-image set belongs to
			// the key image's study.
			ImageSet imageSet = new ImageSet(keyImageWindow.getImageModel().getOwner().getOwner());
			imageSet.add(keyImageWindow.getImageModel());
			StudyWindow newStudyWindow = keyImageWindow.getOwner().getOwner().getOwner().getOwner().getOwner().createFloatableStudyWindow(imageSet);
	
			// The size is the original key image rectangle plus 10 wide and 70 high. For example,
			// 400x300 gives 410x370. The window opens at the key image window's screen position.
			new SeparateContainerWindow(newStudyWindow, 
				new Dimension(findKeyImageWindow(theObject).getOriginalKeyImageRect().width + 10, findKeyImageWindow(theObject).getOriginalKeyImageRect().height + 70), 
				new Point(findKeyImageWindow(theObject).getLocationOnScreen().x, findKeyImageWindow(theObject).getLocationOnScreen().y), false, "Cloned Key Image Viewport");
			
			// carry CAD markings and DICOM 6000 overlay visibility over from the first study window
			boolean isCADMarkingsVisible = false;
			boolean isCADMarkingsSummaryVisible = false;
			boolean isDicom6000OverlayVisible = false;
			// Overlay settings come from the first study window only. If there is none, all three
			// stay false.
			StudyWindow[] aStudyWindows = ((((((((keyImageWindow.getOwner()).getOwner())).getOwner())).getOwner())).getOwner()).getWindows();
			if (aStudyWindows != null && aStudyWindows.length >= 1)
			{
				StudyWindow aStudyWindow = aStudyWindows[0];
				if (aStudyWindow != null)
				{
					isCADMarkingsVisible = aStudyWindow.isCADMarkingsVisible();
					isCADMarkingsSummaryVisible = aStudyWindow.isCADMarkingsSummaryVisible();
					isDicom6000OverlayVisible = aStudyWindow.isDICOM6000OverlayVisible();
				}
			}
			newStudyWindow.setCADMarkingsVisible(isCADMarkingsVisible);
			newStudyWindow.setCADMarkingsSummaryVisible(isCADMarkingsSummaryVisible);
			newStudyWindow.setDICOM6000OverlayVisible(isDicom6000OverlayVisible);
		} 
		else
		{  // 3D key image
			// The 3D path does not copy the CAD or DICOM 6000 overlay settings.
			open3DKeyImageClone.execute(theObject);
		}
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
		if (KeyImageManager.is3DKeyImage(theImage))
		{
			menuItem[0] = new JMenuItem("Open Live 3D Key Image");
		} else
		{
			menuItem[0] = new JMenuItem("Open copy of Key Image");
		}
		
		menuItem[0].addActionListener(this.createActionListenerWithSource(theObject));
		// For studies holding V5 key images, the item is still returned but disabled.
		if (keyImageWindow.getStudyManager().containsV5KeyImages(theImage.getOwner().getOwner().getStudyInstanceUID()))
		{
			menuItem[0].setEnabled(false);
		}

	    return (menuItem);
	}
}
