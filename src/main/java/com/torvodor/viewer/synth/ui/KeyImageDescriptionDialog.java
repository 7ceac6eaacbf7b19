/*
 * Shows an undecorated, always-on-top dialog for editing an image description and a series
 * description, with a custom title bar that drags the window and a 7-pixel strip on the right edge
 * that resizes it. The constructors assign the description fields before calling initGUI, because
 * initGUI copies them into the text fields. OK copies the field text into a new
 * KeyImageDescriptionDataModel and saves the "do not display" checkbox state as a preference,
 * while Cancel and the close icon leave the model null. The static showDialog returns only the
 * image description string, while showKeyImageDescDialog returns the model.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.FixedLengthPlainDocument;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.model.KeyImageDescriptionDataModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Dialog to change Key Image Descriptions
 * 
 */
public class KeyImageDescriptionDialog extends SynthDialog {

	private static final long serialVersionUID = -3875026141155039447L;
	/**
	 * Passed to the FixedLengthPlainDocument of both text fields.
	 */
	private static final int MAX_LEN_DESCRIPTION = 64; // maximum number of
														// characters in a
														// description
	private String itsDescription;
	/**
	 * Stays null when the two-argument constructor is used.
	 */
	private String itsSeriesDescription;
	private JLabel itsCloseLabel;
	private OkCancelPanel okCancelPanel;
	private JLabel itsSeriesDescriptionLabel;
	private RoundedTextField itsSeriesDescriptionTextField;
	private JLabel itsImageDescriptionLabel;
	private RoundedTextField itsImageDescriptionTextField;
	private JCheckBox itsDlgDisplayOptionCheckBox;;
	/**
	 * Mirrors the checkbox selection: loaded from the preference in initGUI, updated in
	 * actionPerformed on each toggle, and written back to the preference on OK.
	 */
	private boolean itsCurrentDlgDisplayOption = true;
	/**
	 * When false, initGUI hides the checkbox, but its state is still loaded and is saved again on
	 * OK.
	 */
	private boolean itsCheckboxVisibility = true;

	private static final Logger itsLogger = Logger
			.getLogger(KeyImageDescriptionDialog.class);

	private static Cursor itsDefaultCursor = Cursor
			.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	/**
	 * Shown while the pointer is over the right-edge resize strip; mouseDragged resizes only while
	 * the dialog has this cursor type.
	 */
	private static Cursor itsResizeCursor = Cursor
			.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

	/**
	 * Result of the dialog: null until OK builds it, set back to null by Cancel or by a release on
	 * the close icon, and returned by showKeyImageDescDialog.
	 */
	private KeyImageDescriptionDataModel itsKeyImageDescriptionData;

	static {
		// Installs the Synth look and feel when the class loads, before any instance builds its
		// components.
		LookAndFeelManager.setSynthLookAndFeel();
	}

	/**
	 * Opens a sample dialog on the event dispatch thread, with an empty description and a new
	 * frame that is never shown as its owner.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				KeyImageDescriptionDialog inst = new KeyImageDescriptionDialog(
						frame, "");
				inst.setVisible(true);
			}
		});
	}

	/**
	 * Builds the dialog for the image description only and centres it on the frame; unlike the
	 * four-argument constructor, it adds no mouse listener to the dialog itself.
	 */
	public KeyImageDescriptionDialog(JFrame frame, String theDescription) {
		super(frame);
		itsDescription = theDescription;
		initGUI();
		setLocationRelativeTo(frame);
	}

	/**
	 * Takes both descriptions and the checkbox visibility, and adds a resize-mode Mouselistener
	 * (isMove false) to the dialog; it does not call setLocationRelativeTo.
	 */
	public KeyImageDescriptionDialog(JFrame frame, String theDescription,
			String theSeriesDescription, boolean isCheckboxVisible) {
		super(frame);
		itsDescription = theDescription;
		itsSeriesDescription = theSeriesDescription;
		itsCheckboxVisibility = isCheckboxVisible;
		initGUI();
		Mouselistener aMouseListener = new Mouselistener(false);
		addMouseMotionListener(aMouseListener);
		addMouseListener(aMouseListener);
	}

	/**
	 * Builds a title bar in NORTH and a 5-row, 2-column GridBag form in CENTER; any exception is
	 * logged by its message only, and the components added before it stay in place.
	 */
	private void initGUI() {

		try {

			// Starting size of 350x170; setMinimumSize further down enlarges the window to at
			// least 370x180.
			this.setPreferredSize(new Dimension(350, 170));
			this.setSize(new Dimension(350, 170));
			// Without native decorations, moving, closing and resizing depend on the custom title
			// bar and on Mouselistener.
			this.setUndecorated(true);
			BorderLayout mainLayout = new BorderLayout();
			this.setLayout(mainLayout);
			{

				JPanel aContainer = new JPanel();
				this.add(aContainer, BorderLayout.CENTER);
				aContainer.setPreferredSize(new java.awt.Dimension(396, 281));

				// One move-mode listener is shared by the close icon and the title bar, so a press
				// on either records a drag offset, and a release on the close icon closes the
				// dialog.
				Mouselistener aMouseListener = new Mouselistener(true);
				itsCloseLabel = new JLabel();
				itsCloseLabel.setPreferredSize(new java.awt.Dimension(37, 15));
				itsCloseLabel.setIcon(ImageLoader
						.getImageIcon("close_button.gif"));
				itsCloseLabel.setHorizontalAlignment(SwingConstants.RIGHT);
				itsCloseLabel.setToolTipText("Close");
				itsCloseLabel.addMouseListener(aMouseListener);
				itsCloseLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));

				JLabel itsTitleLabel = new JLabel();
				itsTitleLabel.setText("Edit Key Image Description");

				JPanel aNorthPanel = new JPanel();
				aNorthPanel.setLayout(new BorderLayout());
				aNorthPanel.setPreferredSize(new Dimension(200, 25));
				aNorthPanel.setBorder(BorderFactory.createEtchedBorder());

				aNorthPanel.add(itsCloseLabel, BorderLayout.EAST);
				aNorthPanel.add(itsTitleLabel, BorderLayout.CENTER);
				aNorthPanel.addMouseMotionListener(aMouseListener);
				aNorthPanel.addMouseListener(aMouseListener);

				GridBagLayout thisLayout = new GridBagLayout();
				// Row heights and column widths act as minimum pixel sizes; all weights are zero,
				// so extra space is not given to any cell.
				thisLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0 };
				thisLayout.rowHeights = new int[] { 10, 10, 10, 10, 10, };
				thisLayout.columnWeights = new double[] { 0.0, 0.0 };
				thisLayout.columnWidths = new int[] { 50, 50 };

				JPanel aCenterPanel = new JPanel();
				aCenterPanel.setLayout(thisLayout);

				itsSeriesDescriptionLabel = new JLabel();
				aCenterPanel.add(itsSeriesDescriptionLabel,
						new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.NORTH,
								GridBagConstraints.HORIZONTAL, new Insets(4, 2,
										4, 10), 0, 0));
				itsSeriesDescriptionLabel.setText("Series Description");

				itsSeriesDescriptionTextField = new RoundedTextField();
				// The document is installed before setText, so the initial text also goes into the
				// fixed-length document.
				itsSeriesDescriptionTextField.setDocument(new FixedLengthPlainDocument(
						MAX_LEN_DESCRIPTION));
				itsSeriesDescriptionTextField.setText(itsSeriesDescription);
				aCenterPanel.add(itsSeriesDescriptionTextField,
						new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
								GridBagConstraints.NORTH,
								GridBagConstraints.HORIZONTAL, new Insets(4, 4,
										4, 10), 0, 0));
				itsSeriesDescriptionTextField.setPreferredSize(new Dimension(
						300, 21));

				itsImageDescriptionLabel = new JLabel();
				aCenterPanel.add(itsImageDescriptionLabel,
						new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
								GridBagConstraints.NORTH,
								GridBagConstraints.HORIZONTAL, new Insets(4, 0,
										4, 10), 0, 0));
				itsImageDescriptionLabel.setText("Image Description");

				itsImageDescriptionTextField = new RoundedTextField();
				itsImageDescriptionTextField.setDocument(new FixedLengthPlainDocument(
						MAX_LEN_DESCRIPTION));
				itsImageDescriptionTextField.setText(itsDescription);
				aCenterPanel.add(itsImageDescriptionTextField,
						new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
								GridBagConstraints.NORTH,
								GridBagConstraints.HORIZONTAL, new Insets(4, 4,
										4, 10), 0, 0));
				itsImageDescriptionTextField.setPreferredSize(new Dimension(
						300, 21));

				itsDlgDisplayOptionCheckBox = new JCheckBox(
						"Do not display this dialog box again");

				// The checkbox and the OK/Cancel panel share row 4, in columns 0 and 1.
				aCenterPanel.add(itsDlgDisplayOptionCheckBox,
						new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
								GridBagConstraints.NORTH,
								GridBagConstraints.HORIZONTAL, new Insets(10,
										0, 0, 10), 0, 0));
				itsDlgDisplayOptionCheckBox
						.setPreferredSize(new Dimension(300, 21));
				itsDlgDisplayOptionCheckBox.addActionListener(this);
				// The saved preference, false when absent, sets the initial checkbox selection.
				itsCurrentDlgDisplayOption = PreferenceManager.getInstance()
						.getPreferenceAsBoolean(
								"doNotShowKeyImageDescriptionDialogAlways",
								false);
				itsDlgDisplayOptionCheckBox
						.setSelected(itsCurrentDlgDisplayOption);

				if (!itsCheckboxVisibility) {
					itsDlgDisplayOptionCheckBox.setVisible(false);
				}

				okCancelPanel = new OkCancelPanel("OK", "CANCEL", 60, 60, 13);
				aCenterPanel.add(okCancelPanel,
						new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
								GridBagConstraints.EAST,
								GridBagConstraints.BOTH,
								new Insets(10, 0, 0, 0), 0, 0));
				okCancelPanel.addActionListener(this);
				// Enter anywhere in the dialog presses the panel's OK button.
				this.getRootPane().setDefaultButton(okCancelPanel.getBtnOk());

				this.add(aNorthPanel, BorderLayout.NORTH);
				// BorderLayout keeps one component per position, so aCenterPanel replaces
				// aContainer in CENTER for layout.
				this.add(aCenterPanel, BorderLayout.CENTER);

				setMinimumSize(new Dimension(370, 180));
				super.setAlwaysOnTop(true);
			}
		} catch (Exception theException) {
			itsLogger.error(theException.getMessage());
		}
	}

	public static String showDialog(JFrame theOwner, String theDescription) {
		// The owner also serves as the component the dialog is placed against.
		return showDialog(theOwner, theOwner, theDescription);
	}

	/**
	 * Uses Synth while the dialog is built and shown, and restores the system look and feel after
	 * setVisible returns; the string is the edited image description after OK, otherwise the
	 * description passed in.
	 */
	public static String showDialog(JFrame theOwner, Component theComponent,
			String theDescription) {
		LookAndFeelManager.setSynthLookAndFeel();
		KeyImageDescriptionDialog dialog = new KeyImageDescriptionDialog(
				theOwner, theDescription);
		// Put the dialog relative to the component, not the owner.
		dialog.setLocationRelativeTo(theComponent);
		dialog.setVisible(true);
		LookAndFeelManager.resetSystemLookAndFeel();
		return dialog.getDescription();
	}

	/**
	 * Returns the model built on OK, or null after Cancel or the close icon; this method neither
	 * sets nor resets the look and feel.
	 */
	public static KeyImageDescriptionDataModel showKeyImageDescDialog(
			JFrame theOwner, String theDescription,
			String theSeriesDescription, boolean isCheckboxVisible) {
		KeyImageDescriptionDialog dialog = new KeyImageDescriptionDialog(
				theOwner, theDescription, theSeriesDescription,
				isCheckboxVisible);
		dialog.setVisible(true);
		return dialog.itsKeyImageDescriptionData;
	}

	private String getDescription() {
		return itsDescription;
	}

	/**
	 * Works in two modes: with isMove true it moves the window from the title bar and handles the
	 * close icon; with isMove false it resizes from the right edge.
	 */
	class Mouselistener extends MouseAdapter implements MouseMotionListener {
		boolean isMove;
		/**
		 * Pointer offset inside the pressed component, recorded on each press in move mode.
		 */
		private double itsY;
		private double itsX;

		public Mouselistener(boolean isMove) {
			this.isMove = isMove;
		}

		@Override
		public void mouseDragged(MouseEvent theEvent) {
			// Screen coordinates come from MouseInfo, so they do not shift as the window moves;
			// e.g. a press at (40, 10) and a pointer at screen (500, 300) move the dialog to (460,
			// 290).
			if (isMove) {
				PointerInfo aPointerInfo = MouseInfo.getPointerInfo();
				Point aMouseLocationOnScreen = aPointerInfo.getLocation();
				KeyImageDescriptionDialog.this
						.setLocation((int) (aMouseLocationOnScreen.getX() - itsX),
								(int) (aMouseLocationOnScreen.getY() - itsY));
			} else {
				// Resizes only if mouseMoved last set the E-resize cursor; the event's x and y,
				// relative to the dialog, become the new preferred width and height, and pack
				// applies them.
				if (KeyImageDescriptionDialog.this.getCursor().getType() == Cursor.E_RESIZE_CURSOR) {
					KeyImageDescriptionDialog.this
							.setPreferredSize(new java.awt.Dimension(theEvent
									.getX(), theEvent.getY()));
					KeyImageDescriptionDialog.this.pack();
				}
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
			if (isMove) { // remember where the press happened so the dialog
							// keeps this offset to the pointer while dragged
				itsX = e.getX();
				itsY = e.getY();
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Only the close icon reacts to a release; it clears the result and hides the dialog
			// rather than disposing it.
			if (e.getSource() == itsCloseLabel) {
				itsKeyImageDescriptionData = null;
				KeyImageDescriptionDialog.this.setVisible(false);
			}
		}

		@Override
		public void mouseMoved(MouseEvent theEvent) {
			// Builds a strip 7 pixels wide along the right edge over the full height, in screen
			// coordinates; e.g. a dialog at x 100 and 350 wide gives x 443 to 449. Both listener
			// instances run this.
			Point aLocationOnScreen = KeyImageDescriptionDialog.this
					.getLocationOnScreen();
			Rectangle aResizableRectangle = new Rectangle(aLocationOnScreen.x
					+ (KeyImageDescriptionDialog.this.getWidth() - 7),
					aLocationOnScreen.y, 7,
					KeyImageDescriptionDialog.this.getHeight());
			PointerInfo aMousePointer = MouseInfo.getPointerInfo();
			Point aMouseLocationOnScreen = aMousePointer.getLocation();
			if (aResizableRectangle.contains(aMouseLocationOnScreen)) {
				KeyImageDescriptionDialog.this
						.setCursor(KeyImageDescriptionDialog.itsResizeCursor);
			} else {
				KeyImageDescriptionDialog.this
						.setCursor(KeyImageDescriptionDialog.itsDefaultCursor);
			}
		}
	}

	/**
	 * The panel check and the checkbox check are separate ifs, so each event is tested against
	 * both sources.
	 */
	public void actionPerformed(ActionEvent theActionEvent) {
		Object source = theActionEvent.getSource();
		if (source.equals(okCancelPanel)) {

			if ("CANCEL".equals(theActionEvent.getActionCommand())) {
				itsKeyImageDescriptionData = null;
				dispose();
			}

			if ("OK".equals(theActionEvent.getActionCommand())) {

				try {
					// Get the new model values.
					itsDescription = itsImageDescriptionTextField.getText();
					itsKeyImageDescriptionData = new KeyImageDescriptionDataModel();
					// The model receives the negation of the checkbox state, so it is true when
					// "Do not display" is unchecked.
					itsKeyImageDescriptionData
							.setCurrentDlgDisplayOption(!itsCurrentDlgDisplayOption);
					itsKeyImageDescriptionData
							.setSeriesDescription(itsSeriesDescriptionTextField
									.getText());
					itsKeyImageDescriptionData
							.setImageDescription(itsImageDescriptionTextField
									.getText());

					// The preference stores the checkbox state itself, which initGUI reads the
					// next time the dialog opens.
					PreferenceManager.getInstance().setPreference(
							"doNotShowKeyImageDescriptionDialogAlways",
							itsCurrentDlgDisplayOption);

				} catch (NumberFormatException theException) {
					// If a NumberFormatException is raised, focus moves to the series field and
					// the dialog stays open without saving the preference.
					itsSeriesDescriptionTextField.requestFocus();
					return;
				}
				dispose();
			}
		}

		// Keeps itsCurrentDlgDisplayOption equal to the checkbox after each toggle.
		if (source.equals(itsDlgDisplayOptionCheckBox)) {
			if (itsDlgDisplayOptionCheckBox.isSelected()) {
				itsCurrentDlgDisplayOption = true;
			} else {
				itsCurrentDlgDisplayOption = false;
			}
		}
	}
}
