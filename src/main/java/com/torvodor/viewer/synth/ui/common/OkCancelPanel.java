package com.torvodor.viewer.synth.ui.common;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A right-aligned OK and Cancel button pair. The panel itself is the source of the action events
 * it sends: "OK" for the first button and "CANCEL" for the second, whatever their labels.
 */
public class OkCancelPanel extends JPanel {

	private static final long serialVersionUID = 2841738806251203373L;

	public static final String OK_COMMAND = "OK";

	public static final String CANCEL_COMMAND = "CANCEL";

	private static final int DEFAULT_GAP = 5;

	private final JButton itsBtnOk;

	private final JButton itsBtnCancel;

	public OkCancelPanel() {
		this("OK", "Cancel", 0, 0, DEFAULT_GAP);
	}

	public OkCancelPanel(String theOkText, String theCancelText, int theOkWidth, int theCancelWidth) {
		this(theOkText, theCancelText, theOkWidth, theCancelWidth, DEFAULT_GAP);
	}

	/**
	 * @param theOkWidth the least width of the OK button; a longer label makes it wider
	 * @param theCancelWidth the least width of the Cancel button
	 * @param theGap the space between and around the buttons
	 */
	public OkCancelPanel(String theOkText, String theCancelText, int theOkWidth, int theCancelWidth, int theGap) {
		super(new FlowLayout(FlowLayout.RIGHT, theGap, theGap));
		setName("OkCancelPanel");
		itsBtnOk = createButton(theOkText, theOkWidth, OK_COMMAND);
		itsBtnCancel = createButton(theCancelText, theCancelWidth, CANCEL_COMMAND);
		add(itsBtnOk);
		add(itsBtnCancel);
	}

	private JButton createButton(String theText, final int theWidth, final String theCommand) {
		JButton aButton = new JButton(theText) {
			private static final long serialVersionUID = 1L;

			public Dimension getPreferredSize() {
				Dimension aSize = super.getPreferredSize();
				return isPreferredSizeSet() ? aSize : new Dimension(Math.max(theWidth, aSize.width), aSize.height);
			}
		};
		aButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent theEvent) {
				fireActionPerformed(theCommand);
			}
		});
		return aButton;
	}

	public JButton getBtnOk() {
		return itsBtnOk;
	}

	public JButton getBtnCancel() {
		return itsBtnCancel;
	}

	public void addActionListener(ActionListener theListener) {
		listenerList.add(ActionListener.class, theListener);
	}

	public void removeActionListener(ActionListener theListener) {
		listenerList.remove(ActionListener.class, theListener);
	}

	private void fireActionPerformed(String theCommand) {
		ActionEvent anEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, theCommand);
		for (ActionListener aListener : listenerList.getListeners(ActionListener.class)) {
			aListener.actionPerformed(anEvent);
		}
	}
}
