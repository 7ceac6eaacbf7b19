/*
 * Asks the user to confirm deleting the images, series or studies selected in the QC editor, then
 * hands the deletion to the owning editor panel. showDialog builds and shows the dialog on the
 * Swing event thread. The constructor first sets the title, message and button text from the first
 * selected element, then creates and lays out the widgets. When the OK/Cancel panel fires OK and a
 * second confirmation succeeds, deleteSelectedObjects chooses the delete call by the type of the
 * first element. The selection list and the owner are kept for the dialog's lifetime.
 */
package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.ClientDisplayUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.OkCancelPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.qc.core.util.QCOperationConstants;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Confirmation dialog for deleting the selected images, series or studies.
 * 
 */

public class QCDeleteDialog extends SynthDialog {
	private static final long serialVersionUID = 482701309459248889L;

	/**
	 * Loaded once for the class and shared by every dialog instance; it sits to the left of the
	 * message text.
	 */
	private static final Icon OPTION_PANE_QUESTION = ImageLoader.getImageIcon(
	        "option_pane_question.png");

	private JLabel itsOptionPaneQuestionLabel = new JLabel(OPTION_PANE_QUESTION);

	// No modifier key for the key stroke
	private static final int NO_MODIFIER = 0;

	// Trigger on key press rather than key release
	private static final boolean ON_KEY_PRESS = false;

	// Input keyboard key stroke for Enter
	private static final KeyStroke ENTER_PRESSED = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
	        NO_MODIFIER, ON_KEY_PRESS);

	/**
	 * Created in initComponents; its action events reach ButtonActionListener, which decides
	 * whether to delete.
	 */
	private OkCancelPanel itsOkCancelPanel;

	/**
	 * A non-editable, wrapping text area rather than a label, so a long message with an appended
	 * warning paragraph wraps across lines.
	 */
	private JTextArea itsWarningLabel;

	/**
	 * Never null or empty after construction. Element 0 alone decides both the wording and the
	 * kind of deletion, so a mixed list is handled by its first element's type.
	 */
	private List<?> itsSelectedListObjects;

	private QCEditorWindowPanel itsOwner;

	/**
	 * Set by initDeleteDialogTitles before initComponents reads them for the tooltips and the OK
	 * button text.
	 */
	private String itsDialogLabelName, itsDeleteButtonName, itsDialogTitle;

	/**
	 * May be null; when it is, none of the trash-bin warnings are added to the message.
	 */
	private final Study itsAssociatedStudy;

	private static final Logger itsLogger = Logger.getLogger(QCDeleteDialog.class);

	/**
	 * Appended after a blank line to the message in standalone server mode when the study has an
	 * instance that has only a lossy copy.
	 */
	private static final String WARN_FOR_LOSSY_TO_TRASHBIN = "If you proceed with this deletion, and then need to recover the instances from the PACS trash bin, only the lossy instances will be available.";

	/**
	 * For a study whose state is "DELETED_C", this warning replaces the lossy one instead of being
	 * added to it.
	 */
	private static final String WARN_FOR_WATERMARKED_STUDY =
	        "This will be a permanent deletion. You will not be able to recover these instances from the PACS trash bin.";

	/**
	 * Private; callers go through showDialog, which constructs the dialog on the event thread.
	 */
	private QCDeleteDialog(final Study theStudy, final List<?> theSelectedListObjects,
	        final QCEditorWindowPanel theOwner) {
		// A null or empty selection or a null owner throws IllegalArgumentException; a null study
		// is accepted.
		if ((theSelectedListObjects == null) || theSelectedListObjects.isEmpty()
		        || (theOwner == null)) {
			throw new IllegalArgumentException(
			        "Selected Objects should not be null or empty."); //$NON-NLS-1$
		}

		itsSelectedListObjects = theSelectedListObjects;
		itsOwner = theOwner;
		itsAssociatedStudy = theStudy;

		// Must run before initComponents, because that method builds the tooltips and button label
		// from these strings; in the reverse order they would still be null.
		initDeleteDialogTitles();

		initComponents();
		initializeGUI();

		// Center the window.
		setLocationRelativeTo(this);
	}

	/**
	 * Create all the graphical objects for the Qc Delete Dialog.
	 * 
	 */
	private void initComponents() {

		itsLogger.info("Displaying the Delete Dialog"); //$NON-NLS-1$

		// Attach OK and Cancel button to an ActionListener.
		final ButtonActionListener aButtonListener = new ButtonActionListener();

		// Customize a standard OK/Cancel panel.
		itsOkCancelPanel = new OkCancelPanel();
		itsOkCancelPanel.addActionListener(aButtonListener);

		// Ok button Label and to execute on key stroke "enter"
		// and cancel button label and to execute on key stroke "escape"
		itsOkCancelPanel.getBtnOk().setToolTipText(
		        "Click " + itsDeleteButtonName + " or press enter to " + itsDialogTitle);
		itsOkCancelPanel.getBtnCancel().setToolTipText("Click Cancel or press escape key to " + //$NON-NLS-1$
		        "dispose"); //$NON-NLS-1$

		itsOkCancelPanel.getBtnOk().setText(itsDeleteButtonName);
		itsOkCancelPanel.getBtnOk().setName("jButton_QCDelete_ConfirmButton"); //$NON-NLS-1$

		itsOkCancelPanel.getBtnOk().setMnemonic(KeyEvent.VK_D);
		itsOkCancelPanel.getBtnCancel().setMnemonic(KeyEvent.VK_C);

		InputMap aInputMap = itsOkCancelPanel.getBtnOk().getInputMap();

		// put the input in the desired map
		aInputMap.put(ENTER_PRESSED, "Enter");//$NON-NLS-1$

		// As the root pane's default button, OK is triggered by Enter from anywhere in the dialog.
		getRootPane().setDefaultButton(itsOkCancelPanel.getBtnOk());

		itsWarningLabel = new JTextArea();
		itsWarningLabel.setWrapStyleWord(true);
		itsWarningLabel.setLineWrap(true);
		itsWarningLabel.setEditable(false);
		itsWarningLabel.setText(itsDialogLabelName);
		itsWarningLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.PLAIN, 12));
		itsWarningLabel.setOpaque(false);
		itsWarningLabel.setForeground(LookAndFeelManager.useLightUI() ? Color.BLACK : Color.WHITE);
		// OK is enabled only when QCEditorWindowPanel reports that the user has delete privilege.
		itsOkCancelPanel.getBtnOk().setEnabled(QCEditorWindowPanel.isUserHasDeletePriv());
	}

	/**
	 * Layout all the graphical objects for the Qc Delete dialog.
	 * 
	 */
	@SuppressWarnings ("boxing")
	private void initializeGUI() {
		final GridBagLayout aGbgLayout = new GridBagLayout();
		getContentPane().setLayout(aGbgLayout);

		// Grid: the icon in column 0 of row 0, the message across columns 1 to 4, and the buttons
		// across all five columns of row 2, anchored east.
		getContentPane().add(itsOptionPaneQuestionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
		        new Insets(10, 10, 10, 10), 0, 0));

		getContentPane().add(itsWarningLabel, new GridBagConstraints(1, 0, 4, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10),
		        0, 0));

		getContentPane().add(itsOkCancelPanel, new GridBagConstraints(0, 2, 5, 1, 0.1, 0.0,
		        GridBagConstraints.EAST, GridBagConstraints.BOTH,
		        new Insets(0, 0, 0, 10), 0, 0));

		// OK/Cancel panel + listener
		itsOkCancelPanel.addActionListener(this);

		setTitle(itsDialogTitle);
		// The 580x160 minimum keeps the window from shrinking below that size when pack applies
		// the preferred size.
		setMinimumSize(new Dimension(580, 160));

		pack();
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Customize the Delete Dialog title if images are selected/if series are selected/if
	 * studies are selected
	 * 
	 */
	private void initDeleteDialogTitles() {

		itsLogger.debug("initDeleteDialogTitles: Displaying Delete Dialog"); //$NON-NLS-1$
		// Defaults for one instance; the Image branch appends to them. For example, two images
		// from series "CHEST" give "Delete Instances", "...delete the selected instances from this
		// Series ?" and the title "Delete the selected instances from Series "CHEST" ". If element
		// 0 is not an Image, Series or QCEditorStudy, these defaults stay as they are.
		itsDialogTitle = "Delete the selected instance"; //$NON-NLS-1$
		itsDialogLabelName = "Are you sure you want to delete the selected instance"; //$NON-NLS-1$
		itsDeleteButtonName = "Delete Instance"; //$NON-NLS-1$
		if (getSelectedObject() instanceof Image) {
			// The description is taken from the first image's series only, even if other selected
			// images belong to other series.
			String aSeriesDescription = ((Image) getSelectedObject()).getOwner()
			        .getSeriesDescription();
			if (itsSelectedListObjects.size() > 1) {
				itsDeleteButtonName += "s";
				itsDialogLabelName += "s from this Series ?"; //$NON-NLS-1$
				if (!StringUtils.isNullOrEmpty(aSeriesDescription)) {
					itsDialogTitle += "s from Series \"" + aSeriesDescription + "\" "; //$NON-NLS-1$ //$NON-NLS-2$

				} else {
					itsDialogTitle += "s from this Series"; //$NON-NLS-1$
				}

			} else {
				itsDialogLabelName += " from this Series ?"; //$NON-NLS-1$
				if (!StringUtils.isNullOrEmpty(aSeriesDescription)) {
					itsDialogTitle += " from Series \"" + aSeriesDescription + "\" "; //$NON-NLS-1$ //$NON-NLS-2$

				} else {
					itsDialogTitle += " from this Series"; //$NON-NLS-1$
				}
			}
			// The lossy warning needs all three conditions: a non-null study, an instance with
			// only a lossy copy, and standalone server mode.
			if ((itsAssociatedStudy != null) && itsAssociatedStudy.hasInstanceWithOnlyLossyCopy()
			        && PreferenceManager.getInstance().getServerConfiguration()
			                .isStandaloneMode()) {
				itsDialogLabelName += "\n\n";
				itsDialogLabelName += WARN_FOR_LOSSY_TO_TRASHBIN;
			}
		} else if (getSelectedObject() instanceof Series) {
			String aStudyDescription = ((Series) getSelectedObject()).getOwner()
			        .getStudyDescription();
			// This branch replaces the defaults instead of appending, and its wording does not
			// change with the number of selected series.
			itsDeleteButtonName = "Delete Series"; //$NON-NLS-1$
			itsDialogLabelName = "Are you sure you want to delete the Selected Series" + //$NON-NLS-1$
			        " from this Study?"; //$NON-NLS-1$
			if (!StringUtils.isNullOrEmpty(aStudyDescription)) {
				itsDialogTitle = "Delete the selected Series from Study \"" + aStudyDescription + //$NON-NLS-1$
				        "\" "; //$NON-NLS-1$

			} else {
				itsDialogTitle = "Delete the selected Series from  this Study"; //$NON-NLS-1$
			}
			if ((itsAssociatedStudy != null) && itsAssociatedStudy.hasInstanceWithOnlyLossyCopy()
			        && PreferenceManager.getInstance().getServerConfiguration()
			                .isStandaloneMode()) {
				itsDialogLabelName += "\n\n";
				itsDialogLabelName += WARN_FOR_LOSSY_TO_TRASHBIN;
			}
		} else if (getSelectedObject() instanceof QCEditorStudy) {
			QCEditorStudy aStudy = (QCEditorStudy) getSelectedObject();
			// The patient name shown in the title comes from the first selected study.
			String aPatientName = ClientDisplayUtils.getTextField(aStudy.getStudy(), "PatientName");
			// The plural depends on the list size. For three studies, the button reads "Delete
			// Studies" and the message ends "...selected studies from this patient?".
			String aLabel = itsSelectedListObjects.size() > 1 ? "Studies" : "Study";
			itsDeleteButtonName = "Delete " + aLabel; //$NON-NLS-1$
			itsDialogLabelName = "Are you sure you want to delete the selected " + //$NON-NLS-1$
			        aLabel.toLowerCase() + " from this patient?"; //$NON-NLS-1$
			if (!StringUtils.isNullOrEmpty(aPatientName)) {
				itsDialogTitle = "Delete Selected " + aLabel + " from Patient \"" + aPatientName + //$NON-NLS-1$
				        "\" "; //$NON-NLS-1$

			} else {
				itsDialogTitle = "Delete Selected " + aLabel + " from this Patient"; //$NON-NLS-1$
			}
			if ((itsAssociatedStudy != null)
			        && PreferenceManager.getInstance().getServerConfiguration().isStandaloneMode()) {
				// The "DELETED_C" state is checked first, so such a study gets only the
				// permanent-deletion warning and the lossy check is skipped.
				if ("DELETED_C".equals(itsAssociatedStudy.getTorvodorState())) {
					itsDialogLabelName += "\n\n";
					itsDialogLabelName += WARN_FOR_WATERMARKED_STUDY;
				} else if (itsAssociatedStudy.hasInstanceWithOnlyLossyCopy()) {
					itsDialogLabelName += "\n\n";
					itsDialogLabelName += WARN_FOR_LOSSY_TO_TRASHBIN;
				}
			}
		}

	}

	/**
	 * Delete Selected Image or Series or QCEditorStudy instances.
	 * 
	 */
	private void deleteSelectedObjects() {

		// Check Selected Object is Series or not
		if (itsSelectedListObjects.get(0) instanceof Series) {

			// Get Selected Series
			final Series aSeries = (Series) itsSelectedListObjects.get(0);

			// For series, the study-presentation check runs first. Any non-empty warning is shown
			// and the whole deletion is abandoned.
			String aWarningMessage;
			// get warning message for the study presentation
			aWarningMessage = QCViewerUtil.getStudyPresentationWarning(itsOwner.getStudyManager(),
			        aSeries, QCOperationConstants.QCOperationsType.DELETED, itsSelectedListObjects);

			// If Warning message not null,only need to show the warning
			if (!StringUtils.isNullOrEmpty(aWarningMessage)) {

				// Display a warning message in modal dialog.
				SynthDialog.showMessageDialogInEventThread(aWarningMessage,
				        JOptionPane.WARNING_MESSAGE);

				// Nothing is deleted on this path; the listener still disposes the dialog
				// afterwards.
				return;
			}

			// Can not delete series that has PR
			if (QCViewerUtil.canProceedIfHasPR(QCViewerUtil
			        .getSelectedImageList((List<Series>) itsSelectedListObjects),
			        itsOwner.getStudyManager())) {
				// Reached only when canProceedIfHasPR accepts the images gathered from every
				// selected series.
				itsOwner.deleteSeries((List) itsSelectedListObjects, true);

				itsLogger.info("deleteSelectedObjects: Deleted the selected series"); //$NON-NLS-1$

			}

		} else if (itsSelectedListObjects.get(0) instanceof DICOMInstance) {

			// Get Selected Instances from different Series
			final ArrayList<Image> anImageList = new ArrayList<Image>();

			// Only Image elements go into the PR check list, but deleteImages receives the full
			// selection. When no element is an Image, the PR check is skipped.
			for (DICOMInstance anImage : (List<DICOMInstance>) itsSelectedListObjects) {
				if (anImage instanceof Image) {
					anImageList.add((Image) anImage);
				}
			}
			// Delete Images from different Series
			// Can not delete images that have PR
			if (anImageList.isEmpty()
			        || QCViewerUtil.canProceedIfHasPR(anImageList, itsOwner.getStudyManager())) {
				itsOwner.deleteImages((List) itsSelectedListObjects);

				itsLogger.info("deleteSelectedObjects: Deleted the selected Images"); //$NON-NLS-1$

			}
		} else if (itsSelectedListObjects.get(0) instanceof QCEditorStudy) {
			// Studies are deleted without the presentation or PR checks applied to series and
			// images.
			itsOwner.deleteStudies((List) itsSelectedListObjects, true);

			itsLogger.info("deleteSelections: Deleted the selected Studies"); //$NON-NLS-1$
		}
	}

	/**
	 * To get the selected object
	 * 
	 */
	private Object getSelectedObject() {
		// Index 0 always exists, because the constructor rejects an empty list.
		return itsSelectedListObjects.get(0);
	}

	/**
	 * To display the Delete dialog
	 * 
	 */
	public static void showDialog(final Study theStudy, final List<?> theSelectedListObjects,
	        final QCEditorWindowPanel theOwner) {
		// Creation is deferred to the event thread, so showDialog returns before the dialog
		// appears. An IllegalArgumentException from the constructor is raised there, not in the
		// caller.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				final QCDeleteDialog aDeleteDialog = new QCDeleteDialog(theStudy,
				        theSelectedListObjects, theOwner);
				aDeleteDialog.setName("jDialog_QCDeleteDialog"); //$NON-NLS-1$
				aDeleteDialog.setVisible(true);
			}
		});
	}

	/**
	 * ActionListener For Delete Dialog Buttons Delete or cancel
	 * 
	 * 
	 */
	private class ButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(final ActionEvent theEvent) {
			final Object aSource = theEvent.getSource();
			// Deletion needs both the panel's "OK" command and a true result from the second
			// confirmation in QCViewerUtil.showConfirmDialog.
			if (Objects.equals(aSource, itsOkCancelPanel)) {
				if (theEvent.getActionCommand() == "OK") { //$NON-NLS-1$

					if (QCViewerUtil.showConfirmDialog()) {
						deleteSelectedObjects();
					}
				}
			}
			// The dialog is disposed after every action from the panel, including Cancel, a
			// declined confirmation and a deletion aborted by a warning.
			dispose();
		}
	}
}
