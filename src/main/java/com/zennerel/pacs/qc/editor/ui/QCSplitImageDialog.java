/*
 * Shows a dialog for splitting selected images out of a series into a new series, with a table of
 * the new series' DICOM attributes that the user can review and edit. The static showDialog checks
 * its arguments, builds the dialog and shows it. The constructor stores the series, owner panel
 * and selected images, then builds the widgets and table model before wiring the listeners, which
 * depend on those widgets existing. One inner listener handles both buttons and the table's
 * validation events. On Perform Split, the selected images and the table model's edits go to the
 * owner panel's splitImagesToNewSeries, and the dialog then closes.
 */
package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.service.QCParams;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Objects;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

import org.apache.log4j.Logger;

/**
 * This class will show the new series information in the DICOM Attributes Table
 * By using that data will create the new Series from Selected Images
 * 
 */
public class QCSplitImageDialog extends SynthDialog {
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	private javax.swing.JButton itsCancelButton;
	private javax.swing.JButton itsPerformSplitButton;
	private QCSplitTableModel itsQCSplitTableModel;
	private javax.swing.JScrollPane itsTableJScrollPane;
	private QCSplitTable itsQCSplitTable;
	private JPanel itsButtonPanel;
	private JPanel itsTablePanel;
	private Series itsSeries;
	/**
	 * Supplies the server URL for the table, the study manager for the linked-entity check, and
	 * the split operation itself.
	 */
	private QCEditorWindowPanel itsOwner;
	/**
	 * Passed unchanged to the linked-entity check and to the split call; this class never reads
	 * its contents.
	 */
	private List<Image> itsSelectedObjects;
	private static final Logger itsLogger = Logger.getLogger(QCSplitImageDialog.class);

	/**
	 * Instantiates a new qC split image dialog.
	 *
	 * @param theSeries the series to be splitted
	 * @param theSelectedObjects the selected Images/Objects
	 * @param theOwner the Owner
	 */
	private QCSplitImageDialog(Series theSeries, List<Image> theSelectedObjects, QCEditorWindowPanel theOwner) {

		itsSeries = theSeries;
		itsOwner = theOwner;
		itsSelectedObjects = theSelectedObjects;
		initComponents();
		initListeners();

	}

	/**
	 * Inits the listeners.
	 */
	private void initListeners() {

		// A single instance serves as the action listener for both buttons and as the table's
		// validation listener.
		ButtonListener aButtonListener = new ButtonListener();
		itsCancelButton.addActionListener(aButtonListener);
		itsPerformSplitButton.addActionListener(aButtonListener);
		itsQCSplitTable.addTableValidationListener(aButtonListener);
	}

	/**
	 * Inits the components.
	 */
	private void initComponents() {

		itsPerformSplitButton = WidgetFactory.getInstance().getJButton("Perform Split");
		// The split button starts enabled only if the user has the merge/move/split privilege.
		// When the plugin check passes, the source series must also have a non-empty description.
		boolean enableSplitButton = QCEditorWindowPanel.isUserHasMergeMoveSplitPriv();
		if (QCParams.getInstance().isValidPlugin()) {
			
			// Enable the split option if we have valid series description
			enableSplitButton = enableSplitButton && !StringUtils.isNullOrEmpty(itsSeries.getSeriesDescription());
		}
		itsPerformSplitButton.setEnabled(enableSplitButton);
	
		itsCancelButton = WidgetFactory.getInstance().getJButton("Cancel");
		itsTablePanel = WidgetFactory.getInstance().getJPanel();
		itsTableJScrollPane = new JScrollPane();
		// The true flag marks the model as describing a new series, so its constructor generates a
		// fresh Series Instance UID for the UID row.
		itsQCSplitTableModel = new QCSplitTableModel(itsSeries, true);
		itsQCSplitTable = new QCSplitTable(itsQCSplitTableModel, itsOwner.getServerURL());
		itsButtonPanel = WidgetFactory.getInstance().getJPanel();

		/** setting up layout for the panel */
		GroupLayout aButtonPanelLayout = new GroupLayout(itsButtonPanel);
		itsButtonPanel.setLayout(aButtonPanelLayout);
		// Places a fixed 360 px gap before Perform Split and 18 px between the two buttons. The
		// trailing gap is at least 106 px and absorbs any extra width.
		aButtonPanelLayout.setHorizontalGroup(aButtonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				aButtonPanelLayout.createSequentialGroup().addGap(360, 360, 360).addComponent(itsPerformSplitButton)
						.addGap(18, 18, 18).addComponent(itsCancelButton).addContainerGap(106, Short.MAX_VALUE)));
		// The growable leading container gap pushes the baseline-aligned buttons to the bottom of
		// the button panel.
		aButtonPanelLayout.setVerticalGroup(aButtonPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				aButtonPanelLayout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addGroup(aButtonPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(itsPerformSplitButton).addComponent(itsCancelButton))));
		QCEditorPanelUtil.setEtchedTitledBorder(itsTablePanel,
				"New Series DICOM Attributes");

		itsTableJScrollPane.setViewportView(itsQCSplitTable);
		GroupLayout aTablePanelLayout = new GroupLayout(itsTablePanel);
		itsTablePanel.setLayout(aTablePanelLayout);
		// The scroll pane fills the table panel's width, with the default container gaps on both
		// sides.
		aTablePanelLayout.setHorizontalGroup(aTablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				aTablePanelLayout.createSequentialGroup().addContainerGap().addComponent(itsTableJScrollPane).addContainerGap()));
		// The scroll pane prefers a height of 127 px and can grow without limit, with no gap below
		// it.
		aTablePanelLayout
				.setVerticalGroup(aTablePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						aTablePanelLayout.createSequentialGroup().addComponent(itsTableJScrollPane, GroupLayout.DEFAULT_SIZE, 127,
								Short.MAX_VALUE).addGap(0, 0, 0)));
		// setting up layout for the frame
		GroupLayout aFramelayout = new GroupLayout(getContentPane());
		getContentPane().setLayout(aFramelayout);
		// The table panel is indented 23 px from the left; the button panel is indented 25 px on
		// the left and 150 px on the right.
		aFramelayout.setHorizontalGroup(aFramelayout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						aFramelayout.createSequentialGroup().addGap(23, 23, 23)
								.addComponent(itsTablePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addContainerGap())
				.addGroup(
						aFramelayout.createSequentialGroup().addGap(25, 25, 25)
								.addComponent(itsButtonPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGap(150, 150, 150)));
		// From the top: a 24 px gap, the growable table panel, a related gap, the button panel at
		// its preferred height, and a 17 px gap.
		aFramelayout.setVerticalGroup(aFramelayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				aFramelayout.createSequentialGroup().addGap(24, 24, 24)
						.addComponent(itsTablePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(itsButtonPanel, javax.swing.GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(17, 17, 17)));
		// Closing the window disposes the dialog without performing a split.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		String aSeriesDescription = itsSeries.getSeriesDescription();

		if (!StringUtils.isNullOrEmpty(aSeriesDescription)) {

			setTitle("Split selected images from series \"" + aSeriesDescription
					+ "\" to New Series");
		} else {

			setTitle("Split selected images to New Series");
		}
		// Loads the source series' values into the new-value column with editing unblocked.
		// Because the model is in new-series mode, the UID row gets the generated UID and the
		// Series Number row gets the study's maximum plus one; for example, if the highest number
		// is 5, the row shows 6.
		itsQCSplitTableModel.setSeriesValues(itsSeries.getSeriesInstanceUID(), false);
		// The 950x440 minimum is set before pack, so pack will not size the dialog below it.
		setMinimumSize(new java.awt.Dimension(950, 440));
		pack();
	}

	/**
	 * Show dialog.
	 *
	 * @param theSeries the series
	 * @param theSelectedObjects the selected objects
	 * @param theOwner the owner
	 */
	public static void showDialog(Series theSeries, List<Image> theSelectedObjects, QCEditorWindowPanel theOwner) {

		// theSelectedObjects is not checked and may reach the split call as given.
		if (theSeries == null || theOwner == null) {

			itsLogger.error("Series and QCEditorWindowPanel Objects should n't be null");
			throw new IllegalArgumentException("Series and QCEditorWindowPanel Objects should n't be null");
		}
		QCSplitImageDialog aQcSplitImageDialog = new QCSplitImageDialog(theSeries, theSelectedObjects, theOwner);
		aQcSplitImageDialog.setVisible(true);
	}

	/**
	 * The Class ButtonListener.
	 */
	private class ButtonListener implements ActionListener, TableValidationListener {
		/**
		 * @param theEvent
		 *            the theEvent
		 */
		public void actionPerformed(ActionEvent theEvent) {

			Object aSource = theEvent.getSource();

			// Any other source, which here is the Cancel button, skips straight to dispose.
			if (Objects.equals(aSource, itsPerformSplitButton)) {

				// The split runs only if this check returns true and the user then confirms. When
				// the check returns false, the dialog just closes.
				boolean isSeriesHasPROrKOOrCAD = QCViewerUtil.canProceedIfHasLinkedEntities(itsSelectedObjects,
						itsOwner.getOwner().getStudyWindowManager().getStudyManager());

				if (isSeriesHasPROrKOOrCAD) {
					// confirm the dialog
					if (!QCViewerUtil.showConfirmDialog()) {
						return;
					}
					// A failure during the split is logged and not shown to the user; the dialog
					// is still disposed afterwards.
					try {
						itsOwner.splitImagesToNewSeries(itsSelectedObjects, itsQCSplitTableModel
								.getModifications(), itsQCSplitTableModel.getModifiedDICOMAttributeValues());
					} catch (Exception anException) {

						itsLogger.error("Exception occurred while splitting images to new series", anException);
					}
				}
			}
			dispose();
		}

		/**
		 * @param theValidationEvent
		 *            the theValidationEvent
		 */
		public void tableValidated(TableValidationEvent theValidationEvent) {

			// Each validation event resets the button state from the privilege and the validation
			// result alone, replacing the state set in initComponents.
			itsPerformSplitButton.setEnabled(QCEditorWindowPanel.isUserHasMergeMoveSplitPriv() && theValidationEvent.isTableValidateResult());
			// A message is shown only if it is non-empty and not the text "undefined" in any
			// letter case, using the event's message type.
			if (!StringUtils.isNullOrEmpty(theValidationEvent.getMessage())
					&& !"undefined".equalsIgnoreCase(theValidationEvent.getMessage())) {
				SynthDialog.showMessageDialogInEventThread(QCSplitImageDialog.this, theValidationEvent.getMessage(),
						"Merge PACS Workstation", theValidationEvent.getMessageType(), false);
			}
		}
	}
}
