/*
 * Menu command that replaces a series window, in place, with a 1x1 key image series window. The
 * parameterless execute finds the series window and its study window's key image manager, then
 * calls the KeyImageManager overload. The Object overload also accepts a SelectableImageSet, which
 * reopens the view at a previously selected image. getMenuItem hides the item for studies loaded
 * from file URLs, and disables it when the study has no key images. isAvailable requires the key
 * image viewing privilege.
 */
package com.torvodor.viewer.command.abstractseries;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.SelectableImageSet;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.util.StudyLocator;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class OpenKeyImageSeries extends AbstractSeriesWindowCommandAdapter {

	private static Logger m_logger = Logger.getLogger(ClearSeriesWindow.class);

	public void execute(AbstractSeriesWindow theSeriesWindow,
			KeyImageManager theKeyImageManager) {
		SeriesWindowManager aSelectedSeriesContainer = theSeriesWindow
				.getOwner();
		SeriesKeyImageWindow keyImageWindow = new SeriesKeyImageWindow(
				aSelectedSeriesContainer, theKeyImageManager, new LayoutModel(
						1, 1));
		// The new key image window takes the old window's place in the same container.
		aSelectedSeriesContainer.replaceComponent(theSeriesWindow,
				keyImageWindow);

	}

	@Override
	public void execute(Object source) {
		AbstractSeriesWindow aSeriesWindow = findAbstractSeriesWindow(source);
		SeriesWindowManager aSelectedSeriesContainer = aSeriesWindow.getOwner();
		KeyImageManager aKeyImageManager = aSelectedSeriesContainer
				.getOwner().getKeyImageManager();
		// The argument's static type is KeyImageManager, so Java picks the KeyImageManager
		// overload, not the Object one.
		execute(aSeriesWindow, aKeyImageManager);
	}

	public void execute(AbstractSeriesWindow theSeriesWindow,
			Object theObject) {
		SeriesKeyImageWindow keyImageWindow;
		SeriesWindowManager aSelectedSeriesContainer = theSeriesWindow
				.getOwner();
		
		// This takes care of opening the image window at the previously
		// displayed keyimage
		if (theObject instanceof SelectableImageSet) {
			SelectableImageSet selectableImageSet = (SelectableImageSet) theObject;
			// The read-only image set must be a KeyImageManager, or the cast throws.
			KeyImageManager keyImageManager = (KeyImageManager) selectableImageSet
					.getReadOnlyImageSet();
			keyImageWindow = new SeriesKeyImageWindow(
					aSelectedSeriesContainer, keyImageManager, new LayoutModel(
							1, 1), selectableImageSet
							.getSelectedImageIndex());
		} else {
			// Any other argument must itself be a KeyImageManager; the window then opens with its
			// default selection.
			KeyImageManager keyImageManager = (KeyImageManager) theObject;
			keyImageWindow = new SeriesKeyImageWindow(
					aSelectedSeriesContainer, keyImageManager, new LayoutModel(
							1, 1));
		}
		aSelectedSeriesContainer.replaceComponent(theSeriesWindow,
				keyImageWindow);

	}

	@Override
	public JMenuItem[] getMenuItem(Object source) {
		JMenuItem[] menuItem = null;

		boolean isLocalStudy = false;
		// Goes from the series window to its manager to the study window; that chain must hold up
		// to the manager for this call to work.
		StudyWindow aStudyWindow = findAbstractSeriesWindow(source).getOwner()
				.getOwner();

		// Starts as true, so the item stays enabled whenever the study, study window or key image
		// manager cannot be found.
		boolean isKeyImagePresent = true;

		if (aStudyWindow != null) {
			Study aStudy = aStudyWindow.getStudy();
			if (aStudy != null) {
				StudyManager aStudyManager = aStudyWindow.getStudyManager();
				if (aStudyManager != null) {
					StudyLocator aStudyLocator = aStudyManager
							.getStudyLocator(aStudy.getStudyInstanceUID());
					if (aStudyLocator != null) {
						// A file URL locator marks the study as local, which removes the item
						// entirely.
						isLocalStudy = aStudyLocator.isFileURL();
					}
				}

				KeyImageManager aKeyImageManager = aStudyWindow
						.getKeyImageManager();
				if (aKeyImageManager != null) {
					// With zero key images the item is still shown but greyed out.
					isKeyImagePresent = aKeyImageManager.getNumKeyImages() > 0;
				}

			}
		}

		// Hide the feature for local studies
		if (!isLocalStudy) {
			menuItem = new JMenuItem[1];
			menuItem[0] = new JMenuItem("Open Key Image Series");
			menuItem[0].addActionListener(createActionListenerWithSource(source));
			menuItem[0].setEnabled(isKeyImagePresent);
		}
		// Null here means the command contributes no menu item.
		return menuItem;
	}

	@Override
	public boolean isAvailable() {
		// The item is offered only to users holding the key image viewing privilege.
		boolean userCanViewKeyImages = PreferenceManager.getInstance()
				.hasPrivilege("vw.view.keyimages");
		return userCanViewKeyImages;
	}
}
