/*
 * Builds a small dialog that asks for a prefix for new series descriptions. It then hands the
 * caller's pre-grouped image lists, with the typed prefix, to the owner panel's
 * autoSplitImagesToNewSeries. showDialog is the only entry point: it rejects a null series or
 * owner, then constructs and shows the dialog. The Auto Split button starts disabled and is
 * re-evaluated on each key release in the text field. Clicking either button disposes the dialog.
 */
package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Objects;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class QCAutoSplitImageDialog extends SynthDialog {

	private static final long serialVersionUID = 1024986694553093598L;

	private JButton itsCancelButton;
	private JButton itsAutoSplitButton;
	private RoundedTextField itsNewSeriesDesc_TextField;
	private JLabel itsNewSeriesDesc_Label;
	private JPanel itsButtonPanel;
	private JPanel itsTextPanel;
	
	private Series itsSeries;
	private QCEditorWindowPanel itsOwner;
	/**
	 * These groups are passed through unchanged to the owner on Auto Split; they are never read or
	 * null-checked here.
	 */
	private List<List<Image>> itsDistinctImageListsToSplit;
	
	private static final Logger itsLogger = Logger.getLogger(QCAutoSplitImageDialog.class);


	/**
	 * The constructor is private, so the checks in showDialog always run first. initComponents
	 * must come before initListeners, because the listeners attach to the buttons and field that
	 * it creates.
	 */
	private QCAutoSplitImageDialog(final Series theSeries,
			final List<List<Image>> theDistinctImageListsToSplit,
			final QCEditorWindowPanel theOwner) {

		itsSeries = theSeries;
		itsOwner = theOwner;
		itsDistinctImageListsToSplit = theDistinctImageListsToSplit;
		initComponents();
		initListeners();
	}

	private void initListeners() {

		final ButtonListener aButtonListener = new ButtonListener();
		itsCancelButton.addActionListener(aButtonListener);
		itsAutoSplitButton.addActionListener(aButtonListener);
		itsNewSeriesDesc_TextField.addKeyListener(new KeyListener());//to enable or disable the "Auto Split" button
		
	}

	private void initComponents() {

		itsAutoSplitButton = WidgetFactory.getInstance().getJButton("Auto Split");//TODO: i18n
		itsNewSeriesDesc_Label = WidgetFactory.getInstance().getJLabel("Prefix for new series descriptions:");//TODO: i18n
		itsNewSeriesDesc_TextField = new RoundedTextField(10);
		// The button starts disabled because the text field starts empty.
		itsAutoSplitButton.setEnabled(false);
		itsCancelButton = WidgetFactory.getInstance().getJButton("Cancel");//TODO: i18n
		
		itsTextPanel = WidgetFactory.getInstance().getJPanel();
		itsButtonPanel = WidgetFactory.getInstance().getJPanel();

		// The buttons sit after a fixed 50px gap, with 20px between them. The vertical container
		// gap has a maximum of Short.MAX_VALUE, so spare height goes above the buttons and pushes
		// them down, baseline-aligned.
		GroupLayout aButtonPanelLayout = new GroupLayout(itsButtonPanel);
		itsButtonPanel.setLayout(aButtonPanelLayout);
		aButtonPanelLayout
				.setHorizontalGroup(aButtonPanelLayout
				.createParallelGroup(Alignment.LEADING)
				.addGroup(
						aButtonPanelLayout
								.createSequentialGroup()
								.addGap(50, 50, 50)
								.addComponent(itsAutoSplitButton)
								.addGap(20, 20, 20)
								.addComponent(itsCancelButton)
								.addContainerGap()));
		aButtonPanelLayout
				.setVerticalGroup(aButtonPanelLayout
				.createParallelGroup(Alignment.LEADING)
				.addGroup(
						aButtonPanelLayout
								.createSequentialGroup()
								.addContainerGap(-1, Short.MAX_VALUE)
								.addGroup(
										aButtonPanelLayout
												.createParallelGroup(
														Alignment.BASELINE)
												.addComponent(
														itsAutoSplitButton)
												.addComponent(
														itsCancelButton))));

		// The label and field use the same pattern, 5px and 15px from the left edge and from each
		// other, aligned on baseline.
		GroupLayout aTextPanelLayout = new GroupLayout(itsTextPanel);
		itsTextPanel.setLayout(aTextPanelLayout);
		aTextPanelLayout
				.setHorizontalGroup(aTextPanelLayout
				.createParallelGroup(Alignment.LEADING)
				.addGroup(
						aTextPanelLayout
								.createSequentialGroup()
								.addGap(5, 5, 5)
								.addComponent(itsNewSeriesDesc_Label)
								.addGap(15, 15, 15)
								.addComponent(itsNewSeriesDesc_TextField)
								.addContainerGap()));
		aTextPanelLayout
				.setVerticalGroup(aTextPanelLayout
				.createParallelGroup(Alignment.LEADING)
				.addGroup(
						aTextPanelLayout
								.createSequentialGroup()
								.addContainerGap(-1, Short.MAX_VALUE)
								.addGroup(
										aTextPanelLayout
												.createParallelGroup(
														Alignment.BASELINE)
												.addComponent(
														itsNewSeriesDesc_Label)
												.addComponent(
														itsNewSeriesDesc_TextField))));

		// Both panels are indented 50px. The text panel stretches in both directions, while the
		// button panel keeps its preferred height: 12px above, 50px between the panels and 17px
		// below.
		final GroupLayout aFramelayout = new GroupLayout(getContentPane());
		getContentPane().setLayout(aFramelayout);
		aFramelayout.setHorizontalGroup(aFramelayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				aFramelayout
						.createSequentialGroup()
						.addGap(50, 50, 50)
						.addComponent(itsTextPanel, GroupLayout.DEFAULT_SIZE,
								GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)
						.addContainerGap()).addGroup(
				aFramelayout.createSequentialGroup().addGap(50, 50, 50).addComponent(itsButtonPanel,
						GroupLayout.DEFAULT_SIZE,
						GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE).addGap(20, 20, 20)));
		aFramelayout.setVerticalGroup(aFramelayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				javax.swing.GroupLayout.Alignment.TRAILING,
				aFramelayout.createSequentialGroup().addGap(12, 12, 12).addComponent(itsTextPanel,
						GroupLayout.DEFAULT_SIZE,
						GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE).addGap(50, 50, 50).addComponent(itsButtonPanel,
						GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE).addGap(17, 17, 17)));

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// itsSeries is already set, because the constructor assigns it before calling
		// initComponents. A null or empty description falls back to a generic title.
		final String aSeriesDescription = itsSeries.getSeriesDescription();
		if (!StringUtils.isNullOrEmpty(aSeriesDescription)) {
			setTitle("Auto Split Images from Series \""
					+ aSeriesDescription + "\" into New Series");//TODO: i18n
		} else {
			setTitle("Auto Split selected images to New Series");//TODO: i18n
		}
		setResizable(false);
		// pack runs last so the non-resizable window takes the preferred size of the finished
		// layout.
		pack();
	}

	/**
	 * One listener serves both buttons, and the source decides whether the split runs.
	 */
	private class ButtonListener implements ActionListener {

		@Override
		public void actionPerformed(final ActionEvent theEvent) {

			final Object aSource = theEvent.getSource();
			if (Objects.equals(aSource, itsAutoSplitButton)) {
				// The prefix is passed exactly as typed, with no trimming.
				itsOwner.autoSplitImagesToNewSeries(itsDistinctImageListsToSplit, itsNewSeriesDesc_TextField.getText());
			}
			// dispose runs for Cancel and, after the owner call returns, for Auto Split, so the
			// dialog always closes on either button.
			dispose();
		}
	}
	
	class KeyListener extends KeyAdapter
	{
		public void keyReleased(KeyEvent theE)
		{
			// Non-empty text is necessary but not sufficient: the owner class's static
			// isQCOperationAllowed still decides. Clearing the field disables the button again.
			if(!StringUtils.isNullOrEmpty(itsNewSeriesDesc_TextField.getText()))
			{
				itsAutoSplitButton.setEnabled(QCEditorWindowPanel.isQCOperationAllowed());
			}
			else
			{
				itsAutoSplitButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Shows the dialog; the series and the owner must not be null.
	 */
	public static void showDialog(final Series theSeries,
			final List<List<Image>> theDistinctImageListsToSplit, final QCEditorWindowPanel theOwner) {

		// The error is logged before the exception is thrown. The image lists are not validated
		// here.
		if (theSeries == null || theOwner == null) {
			itsLogger
					.error("Series and QCEditorWindowPanel Objects shouldn't be null");
			throw new IllegalArgumentException(
					"Series and QCEditorWindowPanel Objects shouldn't be null");
		}

		final QCAutoSplitImageDialog aQcAutoSplitImageDialog = new QCAutoSplitImageDialog(theSeries, theDistinctImageListsToSplit, theOwner);
		// The dialog is shown only after the constructor has built, packed and wired all
		// components.
		aQcAutoSplitImageDialog.setVisible(true);
	}
}
