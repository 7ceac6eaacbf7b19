/*
 * Creates a key image from a 3D window, with or without a description, through three entry points.
 * execute handles a direct invocation. createActionListenerWithSource serves toolbar listeners,
 * and in "DropDown" mode it pops up a two-item menu. A menu built once by getMenuItem routes its
 * items to actionPerformed. After a key image is created, the key image montage window is opened
 * if the "showKeyImageMontageWhenImageAdded" preference (default true) is set, or if the key image
 * manager is already visible. Modes are compared case-insensitively.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.command.abstractseries.OpenKeyImageWindow;
import com.torvodor.viewer.command.util.SecondaryCaptureKeyImageCreator;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.ui.common.FixedFontMenuItem;

import java.awt.AWTEvent;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * Command which creates a key image from a 3D window, with or without a
 * description.
 */
public class SetKeyImage extends ThreeDWindowCommandAdapter {

	private static Logger m_logger = Logger.getLogger(SetKeyImage.class);
	/**
	 * Holds one menu, built on the first getMenuItem call that supplies a window and reused
	 * afterwards.
	 */
	private JMenu[] itsTopLevelMenu = new JMenu[1];

	/**
	 * Captured only when the menu is first built, so the menu actions keep targeting that window
	 * even if getMenuItem later receives another one.
	 */
	private AbstractSeries3DWindow its3Dwindow;

	/**
	 * These strings must equal the action commands set in createMenu, which actionPerformed
	 * compares against.
	 */
	private static final String ADD_3DKEYIMAGE = "Add 3DKeyImage";
	private static final String ADD_3DKEYIMAGE_DESC = "Add 3DKeyImage With Description";

	/**
	 * Expected to be "Default", "Description" or "DropDown"; any other value makes execute do
	 * nothing and the listener factory return null.
	 */
	private String itsMode;

	public SetKeyImage(String theMode) {
		this.itsMode = theMode;
	}

	/**
	 * Execute this command by creating a key image for the 3D Window of the
	 * source, with or without description depending on the mode.
	 *
	 * @param theSource
	 *            is the command that called this event.
	 */
	@Override
	public void execute(Object theSource) {

		AbstractSeries3DWindow a3DWindow = findSeries3DWindow(theSource);

		if (a3DWindow != null) {
			// The two checks are independent; "DropDown" matches neither, so execute does nothing
			// in that mode.
			if (this.itsMode.equalsIgnoreCase("Default"))
				setKeyImageWithoutDescription(a3DWindow);
			if (this.itsMode.equalsIgnoreCase("Description"))
				setKeyImageWithDescription(a3DWindow);
		}

	}

	@Override
	public ActionListener createActionListenerWithSource(Object realSource) {

		// The window is resolved once, here, and captured by every lambda returned below.
		AbstractSeries3DWindow a3DWindow = findSeries3DWindow(realSource);


		if (this.itsMode.equalsIgnoreCase("Default")) {
			return theEvent -> setKeyImageWithoutDescription(a3DWindow);
		}
		if (this.itsMode.equalsIgnoreCase("Description")) {

			return theEvent -> setKeyImageWithDescription(a3DWindow);
		}
		if (this.itsMode.equalsIgnoreCase("DropDown")) {
			// Each button press builds a fresh popup with two items.
			return theEvent -> {
				JMenu aKeyImageMenu = new JMenu();
				JMenuItem aMenuItem = new FixedFontMenuItem(ADD_3DKEYIMAGE);
				aMenuItem.setFont(new Font("MS Sans Serif", Font.PLAIN, 12));
				// Each item re-checks the captured window, because it may have been null when the
				// listener was created.
				aMenuItem.addActionListener(theEvent1 -> {
					if (a3DWindow != null) {
						setKeyImageWithoutDescription(a3DWindow);
					}
				});
				aKeyImageMenu.add(aMenuItem);

				aMenuItem = new FixedFontMenuItem(ADD_3DKEYIMAGE_DESC);
				aMenuItem.setFont(new Font("MS Sans Serif", Font.PLAIN, 12));
				aMenuItem.addActionListener(theEvent12 -> {
					if (a3DWindow != null) {
						setKeyImageWithDescription(a3DWindow);
					}
				});
				aKeyImageMenu.add(aMenuItem);

				JPopupMenu aPopupMenu = aKeyImageMenu.getPopupMenu();
				// Keeps the popup from taking keyboard focus away from the viewer.
				aPopupMenu.setFocusable(false);
				// Registers the shared CommandMenu listener for all mouse events and gives it this
				// popup.
				Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener,
						AWTEvent.MOUSE_EVENT_MASK);
				CommandMenu.aListener.setPopUpMenu(aPopupMenu);
				// The event source must be a JButton, or the cast throws ClassCastException.
				JButton aButton = (JButton) theEvent.getSource();
				// Opens the popup directly below the button's left edge.
				aPopupMenu.show(aButton, 0, aButton.getHeight());
			};
		}
		return null;
	}


	/**
	 * Sets the Key Image with Description
	 */

	private void setKeyImageWithDescription(AbstractSeries3DWindow the3DWindow) {


		if (the3DWindow != null) {
			// Declared outside the try so the cancellation check below can see whether a creator
			// was made.
			SecondaryCaptureKeyImageCreator threeDKeyImageCreator = null;

			try {
				// This will make sure key image supported.
				if (isSupported(the3DWindow.getStudyManager(), the3DWindow
						.getImageSet().getStudy(), the3DWindow.getImageSet(), -1)) {
					threeDKeyImageCreator = new ThreeDKeyImageCreator(the3DWindow);
					// true selects the description path here, while the no-description method
					// passes false.
					threeDKeyImageCreator.execute(true);

				} else {
					itsLogger.info("SetKeyImage: Unsupported operation");
				}

			} catch (Exception exception) {
				m_logger.error("Unable to create the  key image ",
						exception);
			}

			// Skipped when the study is unsupported, when creation threw, or when the user
			// cancelled the key image.
			if (threeDKeyImageCreator != null && !threeDKeyImageCreator.isKeyImageCancelled()) {

				if (PreferenceManager.getInstance().getPreferenceAsBoolean(
						"showKeyImageMontageWhenImageAdded", true)) {
					new OpenKeyImageWindow().execute(the3DWindow.getOwner()
							.getOwner().getStudyWindowManager(), the3DWindow
							.getOwner().getOwner().getStudyWindowManager()
							.getStudyManager().getKeyImageManager(
									the3DWindow.getOwner().getOwner().getStudy()
									.getStudyInstanceUID()));
				} else if (the3DWindow.getOwner().getOwner().getKeyImageManager()
						.isVisible()) {
					new OpenKeyImageWindow().execute(the3DWindow.getOwner()
							.getOwner().getStudyWindowManager(), the3DWindow
							.getOwner().getOwner().getStudyWindowManager()
							.getStudyManager().getKeyImageManager(
									the3DWindow.getOwner().getOwner().getStudy()
									.getStudyInstanceUID()));
				}
			}

		}


	}

	/**
	 * Sets the Key Image without Description
	 */
	private void setKeyImageWithoutDescription(AbstractSeries3DWindow the3DWindow) {


		// Unlike the description path, the montage step below runs whether or not a creator was
		// built or succeeded.
		if (the3DWindow != null)
		{
			try {
				// This will make sure key image supported.
				if (isSupported(the3DWindow.getStudyManager(), the3DWindow.getImageSet().getStudy(),
						the3DWindow.getImageSet(), -1))
				{
					ThreeDKeyImageCreator threeDKeyImageCreator = new ThreeDKeyImageCreator(the3DWindow);
					threeDKeyImageCreator.execute(false);
				}
				else
				{
					itsLogger.info("SetKeyImage: Unsupported operation");
				}
			} catch (Exception exception) {
				m_logger.error("Unable to create the  key image ",exception);
			}

			if (PreferenceManager.getInstance().getPreferenceAsBoolean("showKeyImageMontageWhenImageAdded", true)) {
				new OpenKeyImageWindow().execute(the3DWindow.getOwner().getOwner().getStudyWindowManager(),the3DWindow.getOwner().getOwner().getStudyWindowManager()
						.getStudyManager().getKeyImageManager(the3DWindow.getOwner().getOwner().getStudy().getStudyInstanceUID()));
			} else if (the3DWindow.getOwner().getOwner().getKeyImageManager().isVisible()) {
				new OpenKeyImageWindow().execute(the3DWindow.getOwner()
						.getOwner().getStudyWindowManager(), the3DWindow
						.getOwner().getOwner().getStudyWindowManager()
						.getStudyManager().getKeyImageManager(
								the3DWindow.getOwner().getOwner().getStudy()
								.getStudyInstanceUID()));

			}

		}

	}



	/**
	 * Gets the top-level menu for this command. The menu is created on demand
	 * once a 3D Window is found, and is enabled only when key images are
	 * supported for it.
	 */
	@Override
	public JMenuItem[] getMenuItem(Object source) {
		AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(source);
		// Any Throwable from building or checking the menu is only logged, and the array is
		// returned, possibly holding null.
		try {
		// Can only create menu after  window has been constructed
		// to get image set, study, etc. (happens on demand).

		if ((itsTopLevelMenu[0] == null) && (aSeries3DWindow != null)) {
			createMenu(aSeries3DWindow);
		}

		// Enablement is recomputed on every call, so it follows the study of the window passed in.
		if ((itsTopLevelMenu[0] != null) && (aSeries3DWindow != null)) {
			itsTopLevelMenu[0].setEnabled(isSupported(aSeries3DWindow
					.getStudyManager(),
					aSeries3DWindow.getImageSet().getStudy(),
					aSeries3DWindow.getImageSet(), -1));
		}
		}
		catch(Throwable theException) {
			itsLogger.info("Exception occured while checking isSupported() property",theException);
		}
		return itsTopLevelMenu;
	}

	@Override
	public boolean isAvailable() {
		return PreferenceManager.getInstance().hasPrivilege("vw.canviewkimage");
	}

	/**
	 * Key image is not supported for studies loaded from a file URL.
	 *
	 * @param theStudyManager
	 *            The study manager providing access to the study.
	 * @param theStudy
	 *            The current study.
	 * @param theImageSet
	 *            The image set currently being viewed.
	 * @param theElementIndex
	 *            Not used here.
	 */
	@Override
	public boolean isSupported(StudyManager theStudyManager, Study theStudy,
			ReadOnlyImageSet theImageSet, int theElementIndex) {
		// The result depends only on the study's locator; the image set and index are ignored.
		return !theStudyManager
				.getStudyLocator(theStudy.getStudyInstanceUID())
				.isFileURL();
	}

	/**
	 * Method which creates the menu on demand. This way we can get at the
	 * resources in the image.
	 */
	private void createMenu(AbstractSeries3DWindow the3DWindow) {
		// This window becomes the target of every later menu action.
		its3Dwindow = the3DWindow;
		if (its3Dwindow != null) {
			itsTopLevelMenu[0] = new JMenu("Key Image");
			JMenuItem aMenuItem = null;
			// A null keystroke, meaning no shortcut, leaves the item without an accelerator.
			KeyStroke aKeyStroke = KeyboardShortcutManager.getInstance()
					.getKeyStrokeForCommand("THREED_SET_KEY_IMAGE");

			// The label, command and name all equal ADD_3DKEYIMAGE, which is how actionPerformed
			// recognises the item.
			aMenuItem = createSubMenuItem("Add 3DKeyImage", "Add 3DKeyImage", "Add 3DKeyImage", aKeyStroke,
					this, null);

			itsTopLevelMenu[0].add(aMenuItem);

			aKeyStroke = KeyboardShortcutManager.getInstance().getKeyStrokeForCommand("THREED_SET_KEY_IMAGE_WITH_DESCRIPTION");

			aMenuItem = createSubMenuItem("Add 3DKeyImage With Description", "Add 3DKeyImage With Description",
					"Add 3DKeyImage With Description", aKeyStroke, this, null);
			itsTopLevelMenu[0].add(aMenuItem);


		}

	}

	private JMenuItem createSubMenuItem(String theLabel,
			String theActionCommand, String theName, KeyStroke theKey,
			ActionListener theAction, MouseListener aMouseListener) {
		JMenuItem aMenuItem = new JMenuItem(theLabel);

		if (theKey != null) {
			aMenuItem.setAccelerator(theKey);
		}
		aMenuItem.setActionCommand(theActionCommand);
		aMenuItem.setName(theName);
		aMenuItem.addActionListener(theAction);
		return aMenuItem;

	}

	@Override
	public void actionPerformed(ActionEvent theActionEvent) {

		// Guards menu actions that arrive before createMenu has captured a window.
		if (its3Dwindow == null) {
			m_logger.error("Image Window is null");
			return;
		}


		// A command matching neither constant does nothing.
		if (ADD_3DKEYIMAGE.equals(theActionEvent.getActionCommand())) {
			setKeyImageWithoutDescription(its3Dwindow);
		}
		if (ADD_3DKEYIMAGE_DESC.equals(theActionEvent.getActionCommand())) {
			setKeyImageWithDescription(its3Dwindow);
		}

	}

}
