/*
 * A menu command that clears the key image manager's V5 key image conversion flag for the study
 * shown in the chosen key image window. execute finds the window from the source, climbs its
 * owners to reach the study UID, and resets the flag for that UID.
 */
package com.torvodor.viewer.command.keyimage;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.KeyImageCommandAdapter;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import javax.swing.JMenuItem;

public class ResetV5KeyImageConversion extends KeyImageCommandAdapter {

	@Override
	public void execute(final Object source) {
		// Get the study Instance UID
		final KeyImageWindow keyImageWindow = findKeyImageWindow(source);
		// The study is reached four owner levels above the key image window.
		final String currStudyInstanceUID = keyImageWindow.getOwner().getOwner().getOwner().getOwner().getStudy()
				.getStudyInstanceUID();

		keyImageWindow.getKeyImageManager().resetV5KeyImageConversionFlag(currStudyInstanceUID);
	}

	@Override
	public boolean isSupported(final StudyManager theStudyManager,
			final Study theStudy, final ReadOnlyImageSet theImageSet,
			final int theElementIndex) {
		// Always false, whatever study or image set is passed.
		return false;
	}

	@Override
	public boolean isAvailable() {
		// Always false, so the command reports itself as not available.
		return false;
	}

	@Override
	public JMenuItem[] getMenuItem(final Object source) {
		// The item is enabled only when the user holds the vw.canviewkimage privilege.
		boolean autoAddAnnotatedImagesAsKeyImages = PreferenceManager.getInstance().hasPrivilege("vw.canviewkimage");

        final JMenuItem[] menuItem = new JMenuItem[1];
        menuItem[0] = new JMenuItem("Reset V5 Key Image Conversion Flag");
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        menuItem[0].setEnabled(autoAddAnnotatedImagesAsKeyImages);

        return menuItem;
    }
}
