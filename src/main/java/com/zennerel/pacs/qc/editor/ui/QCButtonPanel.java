/*
 * Builds the bottom row of QC editor buttons and decides, on every table selection change, which
 * operations the user may start. One listener, registered in initListeners, receives selection
 * events, sort events and button clicks. A selection event runs updateQCButtons. It scans the
 * selected rows once to find the row count, the first object, the offline state, the
 * external-prior state and whether every selected series holds images, then passes these to one
 * canEnable method per button. A click first passes a study-state check, then opens the matching
 * dialog, and itsStudy, itsSeries and itsSelectedType are shared state refreshed from the current
 * selection for the checks and dialogs to read. A Columns mode swaps the operation buttons for
 * Done and Cancel to save column preferences, and updateProgressBar reports mask-save progress on
 * the event thread.
 */
package com.zennerel.pacs.qc.editor.ui;

import com.torvodor.client.worklist.core.util.AvailabilityStatusManager;
import com.torvodor.study.model.DICOMInstance;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Patient;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.study.query.patient.TorvodorStudy;
import com.torvodor.util.StopWatch;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.QCSeriesWindowManager;
import com.torvodor.viewer.container.QCStudyWindowManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.ViewPortAnnotations;
import com.torvodor.viewer.remote.client.QcStudy;
import com.torvodor.viewer.service.QCParams;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyUtils;
import com.zennerel.pacs.qc.core.QCRequestManager;
import com.zennerel.pacs.qc.core.util.QCOperationConstants;
import com.zennerel.pacs.qc.core.util.QCOperationConstants.QCOperationsType;
import com.zennerel.pacs.qc.core.util.QCOperationDetails;
import com.zennerel.pacs.qc.core.util.QCViewerUtil;
import com.zennerel.pacs.qc.dicom.editor.DICOMTagEditorDialog;
import com.zennerel.pacs.qc.editor.table.QCEditorStudy;
import com.zennerel.pacs.qc.editor.table.QCEditorTable;
import com.zennerel.pacs.qc.editor.table.QCEditorTable.QCTableType;
import com.zennerel.pacs.qc.editor.ui.config.ImageNode;
import com.zennerel.pacs.qc.editor.ui.config.QCConfigPanel;
import com.zennerel.pacs.qc.editor.ui.config.SeriesNode;
import com.zennerel.pacs.qc.editor.ui.config.StudyNode;
import com.zennerel.pacs.qc.editor.ui.merge.QCMergeDialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

/**
 * This Panel contains all the Button(Delete, Merge, Move, Copy, Edit) in
 * BottomPanel and related Listeners.
 */

public class QCButtonPanel extends JPanel {
    /**
     * A UID for the ButtonPanel as a Serializable Class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * This creates a LOG4J instance to write related logs.
     */
    private static final Logger itsLogger = Logger
            .getLogger(QCButtonPanel.class);

    /**
     * Inner panel that holds every button. init lays it out with GroupLayout and makes it the only
     * child of this panel, so new buttons belong in its layout groups, not in this panel's.
     */
    private final JPanel itsButtonPanel = WidgetFactory.getInstance()
            .getJPanel();
    /**
     * The final buttons are the QC operation buttons that showButtons hides and shows together.
     * initButtons sets their component names again on every selection change.
     */
    private final JButton itsDeleteButton = WidgetFactory.getInstance()
            .getJButton("Delete");
    private final JButton itsMergeButton = WidgetFactory.getInstance()
            .getJButton("Merge");
    private final JButton itsMoveButton = WidgetFactory.getInstance()
            .getJButton("Move");
    private final JButton itsSplitButton = WidgetFactory.getInstance()
            .getJButton("Split");
    private final JButton itsCopyButton = WidgetFactory.getInstance()
            .getJButton("Copy");
    private final JButton itsEditButton = WidgetFactory.getInstance()
            .getJButton("Edit");
    private final JButton itsSaveMaskTextButton = WidgetFactory.getInstance()
            .getJButton("Save Mask/Text");
    /**
     * Columns, Done and Cancel make up the column-preference mode. Columns hides the operation
     * buttons and shows Done and Cancel, and either Done or Cancel reverses that.
     */
    private JButton itsColumnsButton = WidgetFactory.getInstance().getJButton(
            "Columns...");
    private JButton itsDoneButton = WidgetFactory.getInstance().getJButton(
            "Done");
    private JButton itsCancelButton = WidgetFactory.getInstance().getJButton(
            "Cancel");
    /**
     * Auto Split is disabled at construction. Within this class only sorterPerformed enables it,
     * after an image-table sort, so selection changes alone never turn it on.
     */
    private JButton itsAutoSplitButton = WidgetFactory.getInstance().getJButton(
            "Auto Split");
    /**
     * Set by maskSaveStatus while a mask save runs. canEnableEditButton returns false while it is
     * true, so Edit stays off until the operation completes, fails or is cancelled.
     */
    private boolean isMaskOperationInProgress = false;
    /**
     * Yellow warning shown by updateQCButtons only when the selected study is offline, or when a
     * non-DICOM archive has deleted its uncompressed images. Under the same condition the
     * canEnable methods restrict Delete, Move, Edit and Merge to higher levels and refuse Copy,
     * Split and Save Mask/Text.
     */
    private static final JLabel itsAlertMessageLabel = WidgetFactory
            .getInstance()
            .getJLabel(
                    "Only certain patient-level and study-level operations are currently allowed for these studies.");

    private final QCEditorWindowPanel itsOwner;
    /**
     * Stays null unless the second constructor supplies it. When set, showDoneDialog saves
     * preferences to this panel's tree and table instead of the owner's modality tree table panel.
     */
    private QCConfigPanel itsQCConfigPanel = null;
    /**
     * Series and study taken from the first selected row by initStudyAndSeriesObjects. itsStudy
     * feeds the archive-deleted checks and the Delete and Edit dialogs, and itsSeries feeds Split,
     * Auto Split and Edit. initAutoSplitButtonListener can also overwrite itsSeries directly.
     */
    private Series itsSeries = null;
    private Study itsStudy = null;
    // verify user have config privilege or not
    private boolean itsUserHasConfigPrivilege;
    /**
     * Contains the type of Table selected (Patient, Study, Series or Image).
     */
    private QCEditorTable.QCTableType itsSelectedType;
    // Variable to hold the Non DICOM archival mode.
    private boolean isNonDICOMArchive;
    /**
     * Hidden until updateProgressBar first runs. actionPerformed hides it again on every button
     * click.
     */
    private JProgressBar itsQCOperationProgressBar;

    /**
     * Parameterized Constructor for the Class QCButtonPanel.
     *
     * @param theOwner Reference QCEditorWindowPanel.
     */
    public QCButtonPanel(QCEditorWindowPanel theOwner) {
        // A null owner must be rejected here because initListeners dereferences it at once to
        // reach the table controller.
        if (theOwner == null) {
            itsLogger.error("QCEditorWindowPanel object cannot be null.");
            throw new IllegalArgumentException(
                    "QCEditorWindowPanel object cannot be null.");
        }
        itsOwner = theOwner;
        // Read once at construction. initButtons and the Done and Cancel handlers use it to show
        // the Columns button and to re-enable it after configuration mode.
        itsUserHasConfigPrivilege = QCEditorWindowPanel
                .isUserHasSitePreferencePrivilege();
        // isNonDICOMArchive stays false unless archiving is enabled and no DICOM archive is
        // configured. Every uncompressed-images-deleted check in this class is ANDed with it, so a
        // DICOM archive never triggers that restriction.
        if (AvailabilityStatusManager.isArchiveEnabled()) {
            isNonDICOMArchive = !QCViewerUtil.isDICOMArchiveConfigured();
        }

        // Determinate with a painted string, so updateProgressBar can show text such as 3/10 over
        // the filled part.
        itsQCOperationProgressBar = new JProgressBar();
        itsQCOperationProgressBar.setIndeterminate(false);
        itsQCOperationProgressBar.setStringPainted(true);
        itsQCOperationProgressBar.setVisible(false);
        // Listeners are registered before the layout is built. The same ButtonListener also
        // receives the selection and sort events.
        initListeners();
        init();
        // Auto Split starts disabled until an image-table sort shows differing values in the
        // sorted columns.
        itsAutoSplitButton.setEnabled(false);
    }

    /**
     * Parameterized Constructor for the Class QCButtonPanel.
     *
     * @param theOwner          Reference QCEditorWindowPanel.
     * @param theQCConfigPanel  The Reference of QCConfigPanel
     */
    public QCButtonPanel(QCEditorWindowPanel theOwner,
                         QCConfigPanel theQCConfigPanel) {
        if (theOwner == null) {
            itsLogger.error("QCEditorWindowPanel object cannot be null.");
            throw new IllegalArgumentException(
                    "QCEditorWindowPanel object cannot be null.");
        }
        itsOwner = theOwner;
        // With a config panel stored, showDoneDialog saves to that panel's tree and table and
        // skips the visibility reset it performs in owner mode.
        itsQCConfigPanel = theQCConfigPanel;
    }

    /**
     * This Method initialize listeners for ButtonPanel.
     */
    private void initListeners() {

        itsLogger.debug("Adding Listeners in initListener of ButtonPanel.");
        // One listener instance serves every role, so actionPerformed tells buttons apart by
        // comparing the event source with each button field.
        ButtonListener aButtonListener = new ButtonListener();
        // Selection events from the table controller drive updateQCButtons, and sort events drive
        // sorterPerformed for Auto Split.
        itsOwner.getQCTreeTablePanel().getTableController()
                .addQCTreeSelectionChangeListener(aButtonListener);
        itsOwner.getQCTreeTablePanel().getTableController()
                .addQCTableSortChangeListener(aButtonListener);
        itsCopyButton.addActionListener(aButtonListener);
        itsDeleteButton.addActionListener(aButtonListener);
        itsMoveButton.addActionListener(aButtonListener);
        itsMergeButton.addActionListener(aButtonListener);
        itsSplitButton.addActionListener(aButtonListener);
        itsEditButton.addActionListener(aButtonListener);
        itsColumnsButton.addActionListener(aButtonListener);
        itsCancelButton.addActionListener(aButtonListener);
        itsDoneButton.addActionListener(aButtonListener);
        itsAutoSplitButton.addActionListener(aButtonListener);
        itsSaveMaskTextButton.addActionListener(aButtonListener);

    }

    /**
     * This method creates the component and adds them to frame.
     */
    private void init() {
        itsLogger.debug("ButtonPanel: Initilization");
        // The horizontal sequence runs Cancel, Done and Columns on the left, then the alert label
        // between two stretchable gaps, then the operation buttons with 18-pixel gaps and the
        // progress bar on the right.
        GroupLayout aButtonPanelLayout = new GroupLayout(itsButtonPanel);
        itsButtonPanel.setLayout(aButtonPanelLayout);
        itsButtonPanel.setBorder(BorderFactory
                .createEtchedBorder(EtchedBorder.RAISED));
        // Done and Cancel appear only in column-preference mode, which showColumnsPreferences
        // enters.
        itsCancelButton.setVisible(false);
        itsDoneButton.setVisible(false);
        // Only the colour is set here. updateQCButtons sets the label's visibility for each
        // selection.
        itsAlertMessageLabel.setForeground(Color.YELLOW);
        aButtonPanelLayout
                .setHorizontalGroup(aButtonPanelLayout
                        .createParallelGroup(Alignment.LEADING)
                        .addGroup(
                                javax.swing.GroupLayout.Alignment.TRAILING,
                                aButtonPanelLayout
                                        .createSequentialGroup()
                                        .addGap(60, 60, 60)
                                        .addComponent(itsCancelButton)
                                        .addGap(18, 18, 18)
                                        .addComponent(itsDoneButton)
                                        .addGap(18, 18, 18)
                                        .addComponent(itsColumnsButton)
                                        .addContainerGap(10, Short.MAX_VALUE)
                                        .addComponent(itsAlertMessageLabel)
                                        .addContainerGap(5, Short.MAX_VALUE)
                                        .addComponent(itsCopyButton)
                                        .addGap(18, 18, 18)
                                        .addComponent(itsMoveButton)
                                        .addGap(18, 18, 18)
                                        .addComponent(itsSplitButton)
                                        .addGap(18, 18, 18)
                                        .addComponent(itsMergeButton)
                                        .addGap(18, 18, 18)
                                        .addComponent(itsEditButton)
                                        .addGap(18, 18, 18)
                                        .addComponent(itsDeleteButton)
                                        .addGap(18, 18, 18)
                                        .addComponent(itsAutoSplitButton)
                                        .addGap(18, 18, 18)
                                        .addComponent(itsSaveMaskTextButton)
                                        .addContainerGap().addGap(18, 18, 18)
                                        .addComponent(itsQCOperationProgressBar)
                                        .addContainerGap()));
        // Vertically every component sits on one baseline row, pushed down by a stretchable gap
        // and followed by a fixed 12-pixel gap.
        aButtonPanelLayout
                .setVerticalGroup(aButtonPanelLayout
                        .createParallelGroup(Alignment.LEADING)
                        .addGroup(
                                javax.swing.GroupLayout.Alignment.TRAILING,
                                aButtonPanelLayout
                                        .createSequentialGroup()
                                        .addContainerGap(-1, Short.MAX_VALUE)
                                        .addGroup(
                                                aButtonPanelLayout
                                                        .createParallelGroup(
                                                                Alignment.BASELINE)
                                                        .addComponent(
                                                                itsCancelButton)
                                                        .addComponent(
                                                                itsDoneButton)
                                                        .addComponent(
                                                                itsColumnsButton)
                                                        .addComponent(
                                                                itsDeleteButton)
                                                        .addComponent(
                                                                itsEditButton)
                                                        .addComponent(
                                                                itsMergeButton)
                                                        .addComponent(
                                                                itsSplitButton)
                                                        .addComponent(
                                                                itsMoveButton)
                                                        .addComponent(
                                                                itsCopyButton)
                                                        .addComponent(
                                                                itsAutoSplitButton)
                                                        .addComponent(
                                                                itsSaveMaskTextButton)
                                                        .addComponent(
                                                                itsQCOperationProgressBar)
                                                        .addComponent(
                                                                itsAlertMessageLabel))
                                        .addGap(12, 12, 12)));

        // This panel holds only the inner panel, which fills it in both directions.
        GroupLayout aGroupLayout = new GroupLayout(this);
        this.setLayout(aGroupLayout);
        aGroupLayout.setHorizontalGroup(aGroupLayout
                .createParallelGroup(Alignment.LEADING)
                .addComponent(itsButtonPanel));

        aGroupLayout.setVerticalGroup(aGroupLayout
                .createParallelGroup(Alignment.LEADING)
                .addComponent(itsButtonPanel));
        // Revalidate and repaint so the newly assigned layout managers take effect.
        this.revalidate();
        this.repaint();
    }

    /**
     * This Method resets the names and the default enabled state of the
     * Buttons before they are updated for a selection change in QCTable.
     */
    private void initButtons() {
        // Delete starts enabled and the rest disabled. updateQCButtons overrides every one of
        // these states right after calling this method, so the defaults matter only between those
        // two calls.
        itsLogger.debug("Resetting the Buttons as Disable state.");
        itsDeleteButton.setName("jButton_QCDeleteButton");
        itsMergeButton.setName("jButton_QCMergeButton");
        itsCopyButton.setName("jButton_QCCopyButton");
        itsEditButton.setName("jButton_QCEditButton");
        itsMoveButton.setName("jButton_QCMoveButton");
        itsSplitButton.setName("jButton_QCSplitButton");
        itsSaveMaskTextButton.setName("jButton_QCSaveMaskButton");

        itsDeleteButton.setEnabled(true);
        itsMergeButton.setEnabled(false);
        itsCopyButton.setEnabled(false);
        itsEditButton.setEnabled(false);
        itsMoveButton.setEnabled(false);
        itsSplitButton.setEnabled(false);
        itsSaveMaskTextButton.setEnabled(false);
        // The label is disabled here. updateQCButtons then changes only its visibility.
        itsAlertMessageLabel.setEnabled(false);
        // If user have Site preference privilege, user can access Column
        // Preferences option
        itsColumnsButton.setVisible(itsUserHasConfigPrivilege);
    }

    public QCEditorWindowPanel getOwner() {
        return itsOwner;
    }

    /**
     * This method is used to initialize Study and Series objects.
     */
    private void initStudyAndSeriesObjects() {

        // An empty selection leaves itsStudy and itsSeries unchanged, so they keep the values from
        // the last non-empty selection.
        List aSelectedListObjects = getSelectedListObjects();
        if (aSelectedListObjects.size() <= 0) {
            return;
        }
        // For an image, the series is the image's owner and the study is that series' owner.
        if (aSelectedListObjects.get(0) instanceof Image) {
            itsStudy = ((Image) aSelectedListObjects.get(0)).getOwner()
                    .getOwner();
            itsSeries = ((Image) aSelectedListObjects.get(0)).getOwner();
        } else if (aSelectedListObjects.get(0) instanceof Series) {
            itsStudy = ((Series) aSelectedListObjects.get(0)).getOwner();
            itsSeries = (Series) aSelectedListObjects.get(0);
        } else if (aSelectedListObjects.get(0) instanceof QCEditorStudy) {
            // For a study row, an offline study leaves no series, and an online study with series
            // uses its first series.
            QCEditorStudy qcStudy = (QCEditorStudy) (aSelectedListObjects
                    .get(0));
            itsStudy = qcStudy.getStudy();
            if (!qcStudy.isOnline()) {
                itsSeries = null;
            } else if (itsStudy.getSeriesCount() > 0) {
                itsSeries = itsStudy.getSeries(0);
            }
        } else if (aSelectedListObjects.get(0) instanceof Patient) {
            // A patient row reaches its study through its owner. The first series is used, or null
            // when the series list is empty or absent.
            itsStudy = ((Patient) aSelectedListObjects.get(0)).getOwner()
                    .getStudy();
            if (itsStudy.getSeriesList() != null && !itsStudy.getSeriesList().isEmpty()) {
                itsSeries = itsStudy.getSeries(0);
            } else {
                itsSeries = null;
            }

        }
    }

    /**
     * This Method selects the element object (Patient, Study, Series or Image).
     *
     * @return List of selected Objects.
     */
    public List getSelectedObjects() {
        List aSelectedListObjects = getSelectedListObjects();
        if (aSelectedListObjects.size() > 0) {
            if (aSelectedListObjects.get(0) instanceof Image) {
                return aSelectedListObjects;
            } else if (aSelectedListObjects.get(0) instanceof Series) {
                return aSelectedListObjects;
            }
        }
        return aSelectedListObjects;
    }

    /**
     * This Method selects the selectedListObject (Patient, Study, Series or
     * Image) Patient/study -> QCEditorPatient/QCEditorStudy Series -> Series
     * Image object -> Image.
     *
     * @return List of selected Objects.
     */
    private List<?> getSelectedListObjects() {
        // The element type follows the table level. updateQCButtons branches on QCEditorStudy for
        // study rows, on Series and DICOMInstance below that, and on Patient at patient level.
        return itsOwner.getQCTable().getSelectedObjects();
    }

    /**
     * This Method gets the RowCount based on the Table being Selected.
     *
     * @return Total Rows in the Table.
     */
    private int getTotalRows() {
        // Returns 0 when there is no table. canEnableSplitButton needs more than one row, so Split
        // stays off for a table with a single image.
        return itsOwner.getQCTable() != null ? itsOwner.getQCTable().getModel()
                .getRowCount() : 0;
    }

    /**
     * This Method Initialize the Delete button based on QC Table Type selection
     * change.
     * <p>
     * 1. Makes Delete button available at Image, Series and Study level for
     * PACS-DICOM and NON-DICOM(NON-DICOM is allowed if the images in the
     * Archive have not been deleted), otherwise only at Study level. 2. In
     * case of External launch, Delete button should be enabled at Image,
     * Series and Study level. 2.1 In case of External Prior, delete operaton
     * is allowed at image level only
     * <p>
     *
     * @return boolean
     */
    private boolean canEnableDeleteButton(int theNumberOfSelectedEntries,
                                          QCEditorTable.QCTableType theSelectedType,
                                          boolean isStudyOffline, boolean isExternalLaunch,
                                          boolean isExternalPrior) {

        // Without the delete privilege, Delete is off whatever the level or selection.
        if (!QCEditorWindowPanel.isUserHasDeletePriv()) {
            return false;
        }
        boolean canEnable = false;

        // Patient level is never allowed for Delete.
        boolean canEnableDeletionForAllLevels = theSelectedType == QCEditorTable.QCTableType.IMAGE_TABLE_MODEL
                || theSelectedType == QCEditorTable.QCTableType.STUDY_TABLE_MODEL
                || theSelectedType == QCEditorTable.QCTableType.SERIES_TABLE_MODEL;

        // The order of the branches matters. An external launch allows image, series and study.
        // Otherwise an external prior allows image only. Otherwise an offline or archive-deleted
        // study allows study only. Example: a series selection in an external prior returns false.
        if (theNumberOfSelectedEntries > 0) {
            if (isExternalLaunch) {
                canEnable = canEnableDeletionForAllLevels;
            } else if (isExternalPrior) {
                canEnable = (theSelectedType == QCEditorTable.QCTableType.IMAGE_TABLE_MODEL);
            } else {

                // itsStudy must be current here. updateQCButtons calls initStudyAndSeriesObjects
                // before the canEnable methods for that reason.
                if (isStudyOffline || (isNonDICOMArchive && QCViewerUtil
                        .isUncompressedImagesDeleted(itsStudy))) {
                    canEnable = theSelectedType == QCEditorTable.QCTableType.STUDY_TABLE_MODEL;
                } else {
                    canEnable = canEnableDeletionForAllLevels;
                }
            }
        }
        return canEnable;
    }

    /**
     * This Method Initialize the Split button based on QC Table Type selection
     * change
     * <p>
     * Split button should be enabled at: 1. Image level for PACS-DICOM
     * archive. 2. Image level for NON-DICOM archive if the images in the
     * Archive have not been deleted.
     * <p>
     *
     * @return boolean
     */
    private boolean canEnableSplitButton(int theNumberOfSelectedEntries,
                                         QCEditorTable.QCTableType theSelectedType,
                                         Object theFirstSelectedObject, boolean isStudyOffline) {
        // Split needs the merge/move/split privilege, an image-level selection whose first element
        // is an Image, and more than one row in the table. An offline or archive-deleted study
        // then forces false. Example: one image selected out of five rows in an online study gives
        // true, while the same selection in a one-row table gives false.
        if (!QCEditorWindowPanel.isUserHasMergeMoveSplitPriv()) {
            return false;
        }
        boolean canEnable = false;
        if (theNumberOfSelectedEntries > 0) {
            if (getTotalRows() > 1
                    && (theSelectedType == QCEditorTable.QCTableType.IMAGE_TABLE_MODEL)) {
                canEnable = theFirstSelectedObject instanceof Image;
            }
            if (isStudyOffline
                    || (isNonDICOMArchive && QCViewerUtil
                    .isUncompressedImagesDeleted(itsStudy))) {
                canEnable = false;
            }
        }
        return canEnable;
    }

    /**
     * Sets Merge Button to enabled or disabled condition.
     * <p>
     * Merge button should be enabled at: 1. Series or Study level at PACS-DICOM
     * archive, allow merge between two series or two studies.
     * 2.Series or Study level for NON-DICOM archive if the images in the
     * Archive have not been deleted. 3. Patient level if the user may merge
     * between patients (not in case of External Launch).
     * <p>
     *
     * @return boolean
     */
    private boolean canEnableMergeButton(int theNumberOfSelectedEntries,
                                         QCEditorTable.QCTableType theSelectedType,
                                         boolean hasOnlyImageSeries, boolean isStudyOffline, boolean isExternalLaunch) {
        // Series and study merges accept one or two selections. With one, showMergeDialog opens a
        // destination chooser, and with two it merges the pair directly. Three or more selections
        // give false.
        boolean canEnable = false;
        if (!QCEditorWindowPanel.isUserHasMergeMoveSplitPriv()) {
            return false;
        }
        if (theNumberOfSelectedEntries > 0) {
            if (theSelectedType == QCEditorTable.QCTableType.SERIES_TABLE_MODEL && !isStudyOffline) {
                if (theNumberOfSelectedEntries == 1
                        || theNumberOfSelectedEntries == 2) {
                    // A series merge also needs every selected series to contain images, as
                    // computed in updateQCButtons.
                    canEnable = hasOnlyImageSeries;
                }
                // A non-DICOM archive with deleted uncompressed images blocks series and study
                // merges. The patient-level branch does not consult this condition or the offline
                // state.
                if (isNonDICOMArchive
                        && QCViewerUtil.isUncompressedImagesDeleted(itsStudy)) {
                    canEnable = false;
                }
            } else if (theSelectedType == QCEditorTable.QCTableType.STUDY_TABLE_MODEL && !isStudyOffline) {
                canEnable = (theNumberOfSelectedEntries == 1 || theNumberOfSelectedEntries == 2);
                if (isNonDICOMArchive
                        && QCViewerUtil.isUncompressedImagesDeleted(itsStudy)) {
                    canEnable = false;
                }
            } else if (theSelectedType == QCEditorTable.QCTableType.PATIENT_TABLE_MODEL && !isExternalLaunch) {
                if ((theNumberOfSelectedEntries == 1 || theNumberOfSelectedEntries == 2)) {
                    canEnable = QCEditorWindowPanel.isUserHasMergeBetweenPatientsPriv();
                }

            }
        }
        return canEnable;
    }

    /**
     * Sets Save Mask/Text Button to enabled or disabled condition.
     * <p>
     * The Save Mask/Text button should be enabled at: 1. Series level: When the
     * selected series contains images, and the viewer shows mask/text. 2. Image
     * level: When the viewer shows mask/text.
     *
     */
    private boolean canEnableSaveButton(int theNumberOfSelectedEntries,
                                        QCEditorTable.QCTableType theSelectedType,
                                        Object theFirstSelectedElement,
                                        boolean hasOnlyImageSeries, boolean isStudyOffline) {
        // Needs a primary study window, and with none the button stays disabled. Otherwise the
        // modifiable series window of the QC series window manager must carry viewport
        // annotations.
        boolean canEnable = false;
        StudyWindow aStudyWindow = getOwner().getOwner()
                .getStudyWindowManager().getPrimaryStudyWindow();

        if (aStudyWindow != null) {
            QCStudyWindowManager aStudyWindowManager = (QCStudyWindowManager) aStudyWindow
                    .getStudyWindowManager();
            QCSeriesWindowManager aQCSeriesWindowManager = aStudyWindowManager
                    .getSeriesWindowManager();
            ViewPortAnnotations viewPortAnnotations = aQCSeriesWindowManager
                    .getModifiableSeriesWindow().getViewPortAnnotations();

            // The conditions are ANDed step by step: series or image level with annotations, at
            // least one selected row, every selected series holding images or an Image first, and
            // an online study whose archive images remain. Example: an image selection in an
            // offline study passes the first three steps and fails the last.
            canEnable = ((theSelectedType == QCEditorTable.QCTableType.SERIES_TABLE_MODEL || theSelectedType == QCEditorTable.QCTableType.IMAGE_TABLE_MODEL) && viewPortAnnotations
                    .hasViewPortAnnotation());

            canEnable = canEnable && theNumberOfSelectedEntries > 0;
            canEnable = canEnable
                    && (hasOnlyImageSeries || theFirstSelectedElement instanceof Image);
            canEnable = canEnable && !isStudyOffline
                    && (!isNonDICOMArchive || !QCViewerUtil
                    .isUncompressedImagesDeleted(itsStudy));
        }
        return canEnable;

    }

    /**
     * Sets Move Button to enabled or disabled condition.
     * <p>
     * Move button should be enabled at Image, Series or Study level, but only
     * at Study level if the study is offline or the images in a NON-DICOM
     * Archive have been deleted. It is never enabled in case of External
     * Launch or External Prior.
     * <p>
     *
     * @return boolean
     */
    private boolean canEnableMoveButton(int theNumberOfSelectedEntries,
                                        QCEditorTable.QCTableType theSelectedType,
                                        Object theFirstSelectedObject, boolean hasOnlyImageSeries, boolean isStudyOffline, boolean isExternalLaunch,
                                        boolean isExternalPrior) {
        // The privilege and external checks return false before any selection is examined, so Move
        // is never offered in an external launch or for an external prior.
        if (!QCEditorWindowPanel.isUserHasMergeMoveSplitPriv()) {
            return false;
        }
        if (isExternalLaunch || isExternalPrior) {
            return false;
        }
        boolean canEnable = false;
        if (theNumberOfSelectedEntries > 0) {
            if (theSelectedType == QCEditorTable.QCTableType.SERIES_TABLE_MODEL
                    || theSelectedType == QCEditorTable.QCTableType.IMAGE_TABLE_MODEL
                    || itsSelectedType == QCEditorTable.QCTableType.STUDY_TABLE_MODEL) {
                // Images and study rows enable Move directly. Series enable it only when every
                // selected series holds images.
                if (theFirstSelectedObject instanceof Image
                        || theFirstSelectedObject instanceof QCEditorStudy) {
                    canEnable = true;
                }
                if (theFirstSelectedObject instanceof Series) {
                    canEnable = hasOnlyImageSeries;
                }
            }
            // For an offline or archive-deleted study this overrides the checks above and allows
            // Move at study level only.
            if (isStudyOffline
                    || (isNonDICOMArchive && QCViewerUtil
                    .isUncompressedImagesDeleted(itsStudy))) {

                canEnable = theSelectedType == QCEditorTable.QCTableType.STUDY_TABLE_MODEL;
            }
        }
        return canEnable;
    }

    /**
     * Sets Copy Button to enabled or disabled condition.
     * <p>
     * Copy button should be enabled at 1. Image level. 2. Series level, if
     * the selected series contain images. It is not enabled if the study is
     * offline or the images in a NON-DICOM Archive have been deleted.
     * <p>
     *
     * @return boolean
     */
    private boolean canEnableCopyButton(int theNumberOfSelectedEntries,
                                        QCEditorTable.QCTableType theSelectedType,
                                        Object theFirstSelectedElement, boolean hasOnlyImageSeries,
                                        boolean isStudyOffline) {
        // Level and content decide Copy. An Image first always qualifies at series or image level,
        // and otherwise every selected series must hold images.
        boolean canEnable = false;
        if (theNumberOfSelectedEntries > 0) {
            if (theSelectedType == QCEditorTable.QCTableType.SERIES_TABLE_MODEL
                    || theSelectedType == QCEditorTable.QCTableType.IMAGE_TABLE_MODEL) {
                if (theFirstSelectedElement instanceof Image) {
                    canEnable = true;
                } else {
                    canEnable = hasOnlyImageSeries;
                }
            }
            // An offline or archive-deleted study never allows Copy, whatever the level.
            if (isStudyOffline
                    || (isNonDICOMArchive && QCViewerUtil
                    .isUncompressedImagesDeleted(itsStudy))) {
                canEnable = false;
            }
        }
        return canEnable;
    }

    /**
     * Sets Edit Button to enabled or disabled state. Edit button should be
     * enabled only for 1 selected Series/ Study/ Patient.
     * <p>
     * Hence in case of Study/Patient level, always check for either selected
     * table type is Study or Patient and last selected object belongs to
     * Series/Study/Patient.
     * <p>
     *
     * @return boolean
     */
    private boolean canEnableEditButton(int theNumberOfSelectedEntries, QCEditorTable.QCTableType theSelectedType, Object theFirstSelectedElement, boolean isStudyOffline, boolean isExternalLaunch, boolean isExternalPrior) {

        // Edit is off during a mask save and in an external launch, before any privilege check.
        if (isMaskOperationInProgress || isExternalLaunch) {
            return false;
        }

        // Patient level needs the patient-edit privilege. Study level accepts either the
        // patient-edit or the study-edit privilege.
        if ((theSelectedType == QCEditorTable.QCTableType.PATIENT_TABLE_MODEL && !QCEditorWindowPanel.isUserHasPatientEditPriv()) || (theSelectedType == QCEditorTable.QCTableType.STUDY_TABLE_MODEL && !QCEditorWindowPanel.isUserHasPatientEditPriv() && !QCEditorWindowPanel.isUserHasStudyEditPriv())) {
            return false;
        }

        // Needs exactly one selected row at series, study or patient level, so the image level
        // never allows Edit.
        boolean canEnable = (theNumberOfSelectedEntries == 1) && (theSelectedType == QCEditorTable.QCTableType.SERIES_TABLE_MODEL || theSelectedType == QCEditorTable.QCTableType.STUDY_TABLE_MODEL || theSelectedType == QCEditorTable.QCTableType.PATIENT_TABLE_MODEL);


        if (canEnable) {
            // A selected series with no images disables Edit.
            if (theFirstSelectedElement instanceof Series) {
                canEnable = ((Series) theFirstSelectedElement).getImageCount() > 0;
            }

        }
        if (canEnable) {
            // For an offline or archive-deleted study, Edit stays allowed at patient level, and at
            // study level unless the study is an external prior. It is refused at series level.
            // Example: one offline study row, not external, stays enabled.
            if (isStudyOffline || (isNonDICOMArchive && QCViewerUtil.isUncompressedImagesDeleted(itsStudy))) {
                canEnable = ((theSelectedType == QCEditorTable.QCTableType.PATIENT_TABLE_MODEL) || (theSelectedType == QCEditorTable.QCTableType.STUDY_TABLE_MODEL && !isExternalPrior));
            }
        }


        return canEnable;
    }

    /**
     * This Method checks the QCTable based on the (QCTable Type) Selection, It
     * enable/Disable the QCButtons.
     *
     * @param theQcTableSelectionEventType the selected table type
     */
    public void updateQCButtons(
            QCEditorTable.QCTableType theQcTableSelectionEventType) {

        // The stopwatch only times this method for debug logging.
        StopWatch aStopWatch = new StopWatch("PROFILE: "
                + this.getClass().getSimpleName() + " selectionChanged: ");
        aStopWatch.start();
        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug(aStopWatch
                    .formatLapTime("TableSelection is Changed."));
        }
        // Stored before the checks because several helpers and the click handlers read
        // itsSelectedType rather than a parameter.
        itsSelectedType = theQcTableSelectionEventType;

        int aNoOfRowsSelected = 0;
        List aSelectedListObjects = getSelectedListObjects();
        Object aFirstSelectedObject = null;
        boolean hasOnlyImageSeries = false;
        boolean isStudyOffline = false;
        boolean isExternalPrior = false;
        // External launch is asked once. In that case every branch below leaves isExternalPrior
        // false, because the Delete, Move and Edit rules treat the two cases separately.
        boolean isExternalLaunch = itsOwner.isExternalLaunch();
        if (aSelectedListObjects != null) {
            aNoOfRowsSelected = aSelectedListObjects.size();
            if (aNoOfRowsSelected > 0) {
                aFirstSelectedObject = aSelectedListObjects.get(0);
                // Series selection. Only the first series' study decides external prior.
                // hasOnlyImageSeries starts true and turns false at the first series with no
                // images. The loop stops at a non-Series element or on the step after that.
                // Example: two series holding 4 and 0 images give false.
                if (aFirstSelectedObject instanceof Series) {
                    isExternalPrior = isExternalLaunch ? false : itsOwner
                            .isExternalPriorStudy(((Series) aFirstSelectedObject)
                                    .getStudyInstanceUID());

                    hasOnlyImageSeries = true;
                    for (Object anObject : aSelectedListObjects) {
                        if (hasOnlyImageSeries && anObject instanceof Series) {
                            Series aSeries = (Series) anObject;
                            hasOnlyImageSeries = hasOnlyImageSeries
                                    && aSeries.getImageCount() > 0;
                            isStudyOffline = aSeries.getOwner().getTorvodorState()
                                    .equalsIgnoreCase("DELETED_C");
                        } else {
                            break;
                        }
                    }
                } else if (aFirstSelectedObject instanceof QCEditorStudy) {
                    // Study rows. Any external study, or any study whose state equals DELETED_C
                    // ignoring case, marks the whole selection offline.
                    for (Object qcStudy : aSelectedListObjects) {
                        if (((QCEditorStudy) qcStudy).isExternalStudy()
                                || ((QCEditorStudy) qcStudy).getStudy()
                                .getTorvodorState()
                                .equalsIgnoreCase("DELETED_C")) {
                            isStudyOffline = true;
                            break;
                        }
                    }
                    // Outside an external launch, isExternalPrior becomes true as soon as any
                    // selected study is external. Because the assignment sits inside the
                    // condition, the loop stops with the value true.
                    if (!isExternalLaunch) {
                        for (Object qcStudy : aSelectedListObjects) {
                            if ((isExternalPrior = ((QCEditorStudy) qcStudy)
                                    .isExternalStudy())) {
                                break;
                            }
                        }
                    }
                } else if (aFirstSelectedObject instanceof DICOMInstance) {
                    // DICOMInstance rows. The first instance's series decides external prior, and
                    // the loop stops once a parent study is found in the DELETED_C state.
                    isExternalPrior = isExternalLaunch ? false : itsOwner
                            .isExternalPriorStudy(((DICOMInstance) aFirstSelectedObject)
                                    .getOwner().getStudyInstanceUID());
                    for (Object anObject : aSelectedListObjects) {

                        if (!isStudyOffline) {
                            Series aParentSeries = ((DICOMInstance) anObject)
                                    .getOwner();
                            hasOnlyImageSeries = hasOnlyImageSeries
                                    && aParentSeries.getImageCount() > 0;
                            isStudyOffline = aParentSeries.getOwner().getTorvodorState()
                                    .equalsIgnoreCase("DELETED_C");
                        } else {
                            break;
                        }
                    }
                } else if (aFirstSelectedObject instanceof Patient) {
                    // Patient rows. The selection is offline once any patient's study is in the
                    // DELETED_C state. Unless in an external launch, it is an external prior once
                    // any patient's study is an external prior study.
                    for (Object anObject : aSelectedListObjects) {
                        if (isStudyOffline) {
                            break;
                        }
                        Study aStudy = ((Patient) anObject).getOwner().getStudy();
                        isStudyOffline = aStudy.getTorvodorState().equalsIgnoreCase("DELETED_C");
                    }
                    if (!isExternalLaunch) {
                        for (Object anObject : aSelectedListObjects) {
                            Study aStudy = ((Patient) anObject).getOwner().getStudy();
                            if ((isExternalPrior = itsOwner.isExternalPriorStudy(aStudy.getStudyInstanceUID()))) {
                                break;
                            }

                        }
                    }
                }
            }
        }
        // initButtons resets names and defaults. initStudyAndSeriesObjects then refreshes itsStudy
        // for the archive checks that follow, and each button is set from its own rule.
        initButtons();
        initStudyAndSeriesObjects();
        itsEditButton.setEnabled(canEnableEditButton(aNoOfRowsSelected, itsSelectedType, aFirstSelectedObject, isStudyOffline, isExternalLaunch, isExternalPrior));
        itsCopyButton.setEnabled(canEnableCopyButton(aNoOfRowsSelected,
                itsSelectedType, aFirstSelectedObject, hasOnlyImageSeries,
                isStudyOffline));
        itsMoveButton.setEnabled(canEnableMoveButton(aNoOfRowsSelected,
                itsSelectedType, aFirstSelectedObject, hasOnlyImageSeries, isStudyOffline, isExternalLaunch, isExternalPrior));
        itsSplitButton.setEnabled(canEnableSplitButton(aNoOfRowsSelected,
                itsSelectedType, aFirstSelectedObject, isStudyOffline));
        itsSaveMaskTextButton.setEnabled(canEnableSaveButton(
                aNoOfRowsSelected, itsSelectedType, aFirstSelectedObject,
                hasOnlyImageSeries, isStudyOffline));
        itsMergeButton.setEnabled(canEnableMergeButton(aNoOfRowsSelected,
                itsSelectedType, hasOnlyImageSeries, isStudyOffline, isExternalLaunch));
        itsDeleteButton.setEnabled(canEnableDeleteButton(aNoOfRowsSelected, itsSelectedType, isStudyOffline, isExternalLaunch, isExternalPrior));
        // The alert shows under the same offline or archive-deleted condition that the rules use
        // to restrict levels.
        itsAlertMessageLabel.setVisible(isStudyOffline
                || (isNonDICOMArchive && QCViewerUtil
                .isUncompressedImagesDeleted(itsStudy)));

        if (itsLogger.isDebugEnabled()) {
            itsLogger.debug(aStopWatch
                    .formatLapTime("completed the table selection"));
        }
        aStopWatch.stop();
    }

    /**
     * Single listener for table selection, table sort and every button click. Clicks are routed by
     * comparing the event source with each button field.
     */
    private class ButtonListener implements ActionListener,
            QCTableSelectionListener, QCTableSortListener {
        @Override
        public void selectionChanged(
                QCTableSelectionEvent theQcTableSelectionEvent) {
            // Every selection change recomputes every button state.
            updateQCButtons(theQcTableSelectionEvent.getSelectedType());
        }

        /**
         * Checks the QCTable based on the Button Selection.
         *
         * @param theEvent the button event
         */
        public void actionPerformed(ActionEvent theEvent) {
            // Hiding the bar on any click clears the last mask-save report before a new action
            // starts.
            itsQCOperationProgressBar.setVisible(false);
            Object aSource = theEvent.getSource();
            // A failed study-state check ends handling here, before any dialog of this method
            // opens.
            if (!isStudyAvailableForQC(aSource)) {
                return;
            }
            // Columns, Cancel, Done and Copy are handled first. The remaining actions open dialogs
            // that need the owner panel.
            if (Objects.equals(aSource, itsColumnsButton)) {
                showColumnsPreferences();
            } else if (Objects.equals(aSource, itsCancelButton)) {
                cancelPreferences();
            } else if (Objects.equals(aSource, itsDoneButton)) {
                showDoneDialog();
            } else if (Objects.equals(aSource, itsCopyButton)) {
                showQCCopyDialog();
            } else {
                QCEditorWindowPanel qcEditorPanel = getOwner();
                if (Objects.equals(aSource, itsMoveButton)) {
                    QCDestinationSelectionDialog.showDialog(
                            getSelectedObjects(), qcEditorPanel,
                            QCOperationConstants.QCOperationsType.MOVE);
                } else if (Objects.equals(aSource, itsSplitButton)) {
                    // Split passes itsSeries as set by the last selection, or as refreshed by the
                    // study-state check when that check ran for this click.
                    QCSplitImageDialog.showDialog(itsSeries,
                            getSelectedObjects(), qcEditorPanel);
                } else if (Objects.equals(aSource, itsDeleteButton)) {
                    // Delete passes the raw selection together with itsStudy.
                    QCDeleteDialog.showDialog(itsStudy,
                            getSelectedListObjects(), qcEditorPanel);
                } else if (Objects.equals(aSource, itsEditButton)) {
                    // Refresh study and series from the current selection.
                    initStudyAndSeriesObjects();
                    DICOMTagEditorDialog.showDialog(itsStudy, itsSeries,
                            qcEditorPanel, itsSelectedType);
                } else if (Objects.equals(aSource, itsAutoSplitButton)) {
                    // Auto Split uses itsSeries, possibly set by initAutoSplitButtonListener,
                    // together with the table's distinct sorted image list for that series.
                    QCAutoSplitImageDialog.showDialog(itsSeries,
                            itsOwner.getQCTreeTablePanel().getTableController()
                                    .getQCTable().getDistinctSortedImageList(itsSeries),
                            itsOwner);
                } else if (Objects.equals(aSource, itsMergeButton)) {
                    showMergeDialog();
                } else if (Objects.equals(aSource, itsSaveMaskTextButton)) {
                    // this will trigger the process to save mask/text on
                    // selected series/image
                    qcEditorPanel.requestToSaveViewPortAnnotations(
                            getSelectedObjects(), itsSelectedType);
                }

            }

        }

        /**
         * This method is used to checks for study selected for various QC
         * operations is avaliable or not.
         */
        private boolean isStudyAvailableForQC(Object theEventSource) {
            // Merge always goes through the state check. Split, Auto Split, Copy, Delete and Move
            // go through it only when study status is not ignored and the level is not patient.
            // Any other button passes straight through.
            boolean isStudyAvailableForQC = true;
            if ((!StudyUtils.isIgnoreStudyStatus())
                    && (itsSelectedType != QCEditorTable.QCTableType.PATIENT_TABLE_MODEL)
                    && (Objects.equals(theEventSource, itsAutoSplitButton)
                    || Objects.equals(theEventSource, itsSplitButton)
                    || Objects.equals(theEventSource, itsCopyButton)
                    || Objects.equals(theEventSource, itsDeleteButton)
                    || Objects.equals(theEventSource, itsMoveButton))
                    || Objects.equals(theEventSource, itsMergeButton)) {
                List<?> aSelectedListObjects = getSelectedListObjects();
                List<QCEditorStudy> aList = null;
                // At study level, selected studies in read or after-read state are collected. A
                // non-empty result is shown in a dialog and blocks the action.
                if (itsSelectedType == QCEditorTable.QCTableType.STUDY_TABLE_MODEL) {
                    aList = QCViewerUtil.getStudyStateReadOrAfterReadStudies(
                            (List<QCEditorStudy>) aSelectedListObjects, itsOwner);
                }

                if (aList != null && !aList.isEmpty()) {
                    QCIgnoreStudyStatusDialog.showDialog(aList);
                    isStudyAvailableForQC = false;
                } else {
                    if (!Objects.equals(theEventSource, itsAutoSplitButton)) {
                        // Refresh study and series from the current
                        // selection; auto split keeps the series it was
                        // given.
                        initStudyAndSeriesObjects();
                    }
                    // The study UID comes from itsSeries first, then itsStudy, else null. The
                    // owner then decides whether that study may undergo QC.
                    String aStudyInstanceUID = itsSeries != null ? itsSeries
                            .getStudyInstanceUID() : (itsStudy != null ? itsStudy
                            .getStudyInstanceUID() : null);
                    isStudyAvailableForQC = itsOwner.checkStudyStateForQC(
                            aStudyInstanceUID, null, itsOwner);
                }
            }
            return isStudyAvailableForQC;
        }

        @Override
        public void sorterPerformed(QCTableSortEvent theQcTableSortEvent) {
            // Only image-table sorts affect Auto Split. It is enabled when the sorted key columns
            // hold differing values and the archive's uncompressed images are present, and
            // disabled otherwise.
            if (theQcTableSortEvent.getSortedType() == QCEditorTable.QCTableType.IMAGE_TABLE_MODEL) {
                // disable auto split button if sorted column values all same
                // ascending or descending order
                if (itsOwner.getQCTreeTablePanel().getTableController()
                        .getQCTable()
                        .isDiffValuesInSortedColumn(
                                theQcTableSortEvent.getSortedKeys())
                        && !(isNonDICOMArchive && QCViewerUtil
                        .isUncompressedImagesDeleted(itsStudy))) {
                    itsAutoSplitButton.setEnabled(true);
                } else {
                    itsAutoSplitButton.setEnabled(false);
                }
            }
        }

    }

    /**
     * Listens to the {@code ActionEvent} generated by the Columns Button to
     * change elements visibility in the ButtonPanel. Makes visible the "Done"
     * and "Cancel" Buttons and invisible the QC operations buttons i.e.
     * Copy,Delete,Move etc.
     */

    public void showColumnsPreferences() {
        // Puts the owner into configuration mode and swaps the operation buttons for Done and
        // Cancel. Columns is disabled so the mode cannot be entered twice.
        getOwner().setConfigPanel(true);
        itsCancelButton.setVisible(true);
        itsDoneButton.setVisible(true);
        itsColumnsButton.setEnabled(false);
        showButtons(false);
        itsButtonPanel.revalidate();

    }

    /**
     * Listens to {@code ActionEvent} generated by the Done Button to save the
     * column preferences and change elements visibility in the ButtonPanel.
     * Makes visible the QC operations buttons i.e. Copy,Delete,Move etc and
     * invisible "Done" and "Cancel" Buttons.
     */
    public void showDoneDialog() {
        // Takes the tree from the config panel when one is set, otherwise from the owner's
        // modality tree table panel.
        JTree aQCTree = null;
        if (itsQCConfigPanel == null) {
            aQCTree = getOwner().getQCModalityTreeTablePanel().getQCTree();
        } else {
            aQCTree = itsQCConfigPanel.getQCTree();
        }
        Object lastSelectedPathComponent = aQCTree
                .getLastSelectedPathComponent();
        String aModality = "";
        String aQCTableType = "";
        // The table-type key and modality come from the last selected tree node. A node that is
        // not a study, series or image node leaves both at their initial values.
        if (lastSelectedPathComponent instanceof DefaultMutableTreeNode) {
            if (((DefaultMutableTreeNode) lastSelectedPathComponent)
                    .getUserObject() instanceof StudyNode) {
                aQCTableType = "qcST";
                aModality = ((StudyNode) ((DefaultMutableTreeNode) lastSelectedPathComponent)
                        .getUserObject()).getModality();
            } else if (((DefaultMutableTreeNode) lastSelectedPathComponent)
                    .getUserObject() instanceof SeriesNode) {
                aQCTableType = "qcSE";
                aModality = ((SeriesNode) ((DefaultMutableTreeNode) lastSelectedPathComponent)
                        .getUserObject()).getModality();
            } else if (((DefaultMutableTreeNode) lastSelectedPathComponent)
                    .getUserObject() instanceof ImageNode) {
                aQCTableType = "qcIM";
                aModality = ((ImageNode) ((DefaultMutableTreeNode) lastSelectedPathComponent)
                        .getUserObject()).getModality();
            }
        }
        // In owner mode the preferences are saved, a message dialog reports it, and the panel
        // leaves configuration mode. With a config panel, only the save happens.
        if (itsQCConfigPanel == null) {
            getOwner().getQCModalityTreeTablePanel().getTableController()
                    .getQCTable()
                    .saveSingleModalitySpecificPreferences(aQCTableType, aModality);
            String aDoneDialogTitle = "Success";
            String aDoneDialogLabel = "Configurations Saved Succesfully";
            JOptionPane.showMessageDialog(QCButtonPanel.this,
                    aDoneDialogLabel, aDoneDialogTitle,
                    JOptionPane.ERROR_MESSAGE);
            getOwner().setConfigPanel(false);
            itsCancelButton.setVisible(false);
            itsDoneButton.setVisible(false);
            itsColumnsButton.setEnabled(itsUserHasConfigPrivilege);
            showButtons(true);
        } else {
            itsQCConfigPanel.getTableController().getQCTable()
                    .saveSingleModalitySpecificPreferences(aQCTableType, aModality);
        }
    }

    /**
     * Listens to {@code ActionEvent} generated by the Cancel Button to change
     * elements visibility in the ButtonPanel. Makes invisible the "Done" and
     * "Cancel" Buttons and visible the QC operations buttons i.e.
     * Copy,Delete,Move etc.
     */

    public void cancelPreferences() {
        // Leaves configuration mode without saving. Columns is re-enabled only for users with the
        // site preference privilege.
        getOwner().setConfigPanel(false);
        itsCancelButton.setVisible(false);
        itsDoneButton.setVisible(false);
        itsColumnsButton.setEnabled(itsUserHasConfigPrivilege);
        showButtons(true);
    }

    /**
     * Toggles the eight operation buttons together. Columns, Done, Cancel, the alert label and the
     * progress bar are handled separately.
     */
    private void showButtons(boolean theVisibility) {
        itsCopyButton.setVisible(theVisibility);
        itsMoveButton.setVisible(theVisibility);
        itsSplitButton.setVisible(theVisibility);
        itsDeleteButton.setVisible(theVisibility);
        itsEditButton.setVisible(theVisibility);
        itsSaveMaskTextButton.setVisible(theVisibility);
        itsAutoSplitButton.setVisible(theVisibility);
        itsMergeButton.setVisible(theVisibility);
    }

    /**
     * Calls method to show QCCopyDialog .
     */
    private void showQCCopyDialog() {
        // Copy is enabled only with a selection, so an empty selection here is treated as an
        // argument error.
        List aSelectedListObjects = getSelectedListObjects();
        if (aSelectedListObjects == null || aSelectedListObjects.isEmpty()
                || getOwner() == null) {
            throw new IllegalArgumentException(
                    "SelectedListObjects and QCEditorWindowPanel Objects should not be null");
        }
        // Several series go to the multiple-series copy dialog. A single series, or any image
        // selection, goes to the standard copy dialog.
        if (aSelectedListObjects.get(0) instanceof Series
                && aSelectedListObjects.size() > 1) {
            QCCopyDialog.showCopyMultipleSeriesDialog(aSelectedListObjects,
                    getOwner());
        } else {
            QCCopyDialog.showDialog(aSelectedListObjects, getOwner());
        }
    }

    /**
     * This Method sets the series used by the AutoSplit button.
     *
     * @param theSeriesObject series object
     */
    public void initAutoSplitButtonListener(Series theSeriesObject) {
        // A null series is ignored, so the previous itsSeries is kept.
        if (theSeriesObject == null) {
            return;
        }
        itsSeries = theSeriesObject;
    }

    public QCTableType getSelectedType() {
        // Maps any value other than image, series or study, including null before the first
        // selection, to patient level.
        if (itsSelectedType == QCTableType.IMAGE_TABLE_MODEL) {
            return QCTableType.IMAGE_TABLE_MODEL;
        } else if (itsSelectedType == QCTableType.SERIES_TABLE_MODEL) {
            return QCTableType.SERIES_TABLE_MODEL;
        } else if (itsSelectedType == QCTableType.STUDY_TABLE_MODEL) {
            return QCTableType.STUDY_TABLE_MODEL;
        }
        return QCTableType.PATIENT_TABLE_MODEL;
    }

    /**
     * Listens to {@code ActionEvent} generated by the Merge Button to perform
     * different Merge operations for different Table Type selection.
     */
    private void showMergeDialog() {
        // The first selected patient is replaced in the selection list by the patient of the
        // owner's own study with the same UID, so the dialogs work on the owner's objects.
        if (itsSelectedType == QCTableType.PATIENT_TABLE_MODEL) {
            List<Patient> aSelectedListObjects = ((List<Patient>) getSelectedListObjects());
            Patient aSourcePatient = aSelectedListObjects.get(0);
            Study aSourceStudy = itsOwner.getStudy(aSourcePatient
                    .getOwner().getStudy().getStudyInstanceUID());
            aSelectedListObjects.set(0, aSourceStudy.getOwner()
                    .getPatient());
            // With one patient, updatePatientID refreshes the first PCS study's ID, and a
            // destination chooser opens instead of the merge dialog.
            if (aSelectedListObjects.size() == 1) {
                updatePatientID(aSourceStudy);
                QCDestinationSelectionDialog.showDialog(aSelectedListObjects,
                        getOwner(), QCOperationConstants.QCOperationsType.MERGE);
                return;
            }
            // With two patients, studies for the destination patient ID are fetched. If both IDs
            // match, the target is the destination patient's own study, otherwise the first
            // fetched study.
            Patient aDestinationPatient = aSelectedListObjects.get(1);
            TorvodorStudy[] aTorvodorStudies = QCViewerUtil.getTorvodorStudies(null,
                    String.valueOf(aDestinationPatient.getID()),
                    itsOwner.getServerURL());
            Study aTargetStudy = null;
            if (aDestinationPatient.getID() == aSourcePatient.getID()) {
                aTargetStudy = itsOwner
                        .getStudy(aDestinationPatient.getOwner().getStudy()
                                .getStudyInstanceUID());
            } else {
                aTargetStudy = itsOwner.getStudy(aTorvodorStudies[0]
                        .getStudyInstanceUID());
            }

            // Master IDs are copied from the selected patients onto the patients of the owner's
            // studies before the merge dialog receives them.
            Patient patient = aSourceStudy.getOwner().getPatient();
            patient.setMasterIPID(aSourcePatient.getMasterIPID());
            patient.setMasterPID(aSourcePatient.getMasterPID());

            patient = aTargetStudy.getOwner().getPatient();
            patient.setMasterIPID(aDestinationPatient.getMasterIPID());
            patient.setMasterPID(aDestinationPatient.getMasterPID());
            new QCMergeDialog(aSourceStudy.getOwner().getPatient(),
                    aTargetStudy.getOwner().getPatient(), aTorvodorStudies, this)
                    .setVisible(true);

        } else if (itsSelectedType == QCTableType.STUDY_TABLE_MODEL) {
            // With one study, a presentation warning stops the merge, and without one a
            // destination chooser opens. With two, the first is the source and the second the
            // destination.
            List aSelectedListObjects = getSelectedListObjects();
            Study aSourceStudy = ((QCEditorStudy) aSelectedListObjects.get(0))
                    .getStudy();
            Study aDestinationStudy = null;
            if (aSelectedListObjects.size() == 2) {
                aDestinationStudy = ((QCEditorStudy) aSelectedListObjects
                        .get(1)).getStudy();
            }
            if (aDestinationStudy == null) {
                String aWarningMessage = QCViewerUtil
                        .getStudyPresentationWarning(itsOwner.getStudyManager(),
                                aSourceStudy, QCOperationsType.MERGE, null);
                if (!StringUtils.isNullOrEmpty(aWarningMessage)) {
                    SynthDialog.showMessageDialogInEventThread(aWarningMessage,
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
                QCDestinationSelectionDialog.showDialog(getSelectedObjects(),
                        getOwner(), QCOperationConstants.QCOperationsType.MERGE);
                return;
            }
            new QCMergeDialog(aSourceStudy, aDestinationStudy, this)
                    .setVisible(true);
        } else if (itsSelectedType == QCTableType.SERIES_TABLE_MODEL) {
            List aSelectedListObjects = getSelectedListObjects();
            // One series opens the destination chooser. With two, modality compatibility is
            // checked before the merge dialog opens.
            if (aSelectedListObjects.size() == 1) {
                QCDestinationSelectionDialog.showDialog(getSelectedObjects(),
                        getOwner(), QCOperationConstants.QCOperationsType.MERGE);
                return;
            }

            Series aSourceSeries = (Series) aSelectedListObjects.get(0);
            Series aDestinationSeries = (Series) aSelectedListObjects.get(1);
            if (!QCViewerUtil.checkModalityCompatibility(aSourceSeries,
                    aDestinationSeries)) {
                JOptionPane
                        .showMessageDialog(
                                QCButtonPanel.this,
                                "The system is not currently configured to allow merging of the series you have selected.",
                                "", JOptionPane.ERROR_MESSAGE);
                return;
            }
            new QCMergeDialog(aSourceSeries, aDestinationSeries, this)
                    .setVisible(true);
        }
    }

    /**
     * This method checks whether the study status of the selected objects
     * allows deletion.
     *
     * @return boolean If deletion can be performed true, else false
     */
    private boolean doesStatusAllowsDeletion(List theSelectedObjects) {

        if (StudyUtils.isIgnoreStudyStatus()) {
            return true;
        }

        if (theSelectedObjects == null || theSelectedObjects.isEmpty()) {
            return true;
        }

        Object anObject = theSelectedObjects.get(0);
        boolean isEnabled = true;

        if (anObject instanceof Series) {
            for (Series aSeries : (List<Series>) theSelectedObjects) {
                if (itsOwner.isStudyStateReadOrAfterRead(aSeries
                        .getStudyInstanceUID())) {
                    isEnabled = false;
                    break;
                }
            }
        } else if (anObject instanceof DICOMInstance) {
            isEnabled = !itsOwner
                    .isStudyStateReadOrAfterRead(((DICOMInstance) anObject)
                            .getOwner().getStudyInstanceUID());
        } else if (anObject instanceof QCEditorStudy) {
            isEnabled = !itsOwner
                    .isStudyStateReadOrAfterRead(((QCEditorStudy) anObject)
                            .getStudyInstanceUID());
        }
        return isEnabled;
    }

    /**
     * The Method is used to update the PatientID of the first PCS study.
     *
     * @param theStudy Study object
     */
    private void updatePatientID(Study theStudy) {
        // Acts only when the owner reports that patient-identifying tags were modified. The ID
        // starts as the study's own ID, and for an online study it becomes the server's ID when
        // that parses as an integer. The result goes to the first PCS study and its patient.
        List<QCEditorStudy> aPcsStudyList = itsOwner.getPcsStudyList();
        Patient aSourcePatient = aPcsStudyList.get(0).getPatient();
        int anId;
        if (itsOwner.isPatientIdentifyTagsModified()) {
            anId = theStudy.getID();
            if (QCViewerUtil.isOnlineStudy(theStudy)) {
                QcStudy aQcStudy = QCRequestManager.getQCStudy(
                        itsOwner.getServerURL(), theStudy.getStudyInstanceUID());
                try {
                    anId = Integer.parseInt(aQcStudy.getStudyInfo().getId());
                } catch (Exception e) {

                }
            }
            aSourcePatient.setID(anId);
            aPcsStudyList.get(0).getStudy().setID(anId);
        }
    }

    /**
     * Updates the progress bar with the state of a QC operation. This method
     * calculates the number of instances processed for the current status.
     *
     * @param qcOperationDetail the details of the QC operation
     */
    public void updateProgressBar(final QCOperationDetails qcOperationDetail) {
        // Visibility is set on the calling thread, and the values are set later on the event
        // thread through invokeLater.
        itsQCOperationProgressBar.setVisible(true);

        Runnable aRunnable = new Runnable() {

            @Override
            public void run() {

                // The text reads count/total. Example: IN_PROGRESS with 3 queued of 10 shows 3/10
                // with the bar at 3 of 10. REQUESTED shows the total as the count, so the bar
                // starts full.
                String progressMsg = "/"
                        + qcOperationDetail.getTotalInstanceCount();
                int progressValue = 0;

                switch (qcOperationDetail.getQcOperationStatus()) {
                    case REQUESTED:
                        progressValue = qcOperationDetail
                                .getTotalInstanceCount();
                        progressMsg = progressValue + progressMsg;
                        break;
                    case IN_PROGRESS:
                        // mark that QC operations were performed
                        QCParams.getInstance().setQCOperationsPerformed(true);
                        progressValue = qcOperationDetail
                                .getQueuedToServerCount();
                        progressMsg = progressValue + progressMsg;
                        // IN_PROGRESS marks a mask save as running, which disables Edit.
                        // COMPLETED, FAILED and CANCELLED clear that flag and recompute every
                        // button.
                        maskSaveStatus(true);
                        break;
                    case COMPLETED:
                        progressValue = qcOperationDetail.getCompletedCount();
                        progressMsg = progressValue + progressMsg;
                        maskSaveStatus(false);
                        break;
                    case FAILED:
                        progressValue = qcOperationDetail
                                .getFailedInstancesCount();
                        progressMsg = progressValue + progressMsg;
                        maskSaveStatus(false);
                        break;
                    case CANCELLED:
                        progressValue = qcOperationDetail.getCancelledCount();
                        progressMsg = progressValue + progressMsg;
                        maskSaveStatus(false);
                        break;
                }

                // The maximum is reset on each update so that a new operation's total replaces the
                // previous one.
                itsQCOperationProgressBar.setMaximum(qcOperationDetail
                        .getTotalInstanceCount());
                itsQCOperationProgressBar.setString("QC-MASK "
                        + qcOperationDetail.getQcOperationStatus()
                        .getCustomString() + ": " + progressMsg);
                itsQCOperationProgressBar.setValue(progressValue);
                repaint();

            }
        };
        SwingUtilities.invokeLater(aRunnable);
    }

    public JProgressBar getQCOperationProgressBar() {
        return itsQCOperationProgressBar;
    }

    public JButton getSaveMaskTextButton() {
        return itsSaveMaskTextButton;
    }

    /**
     * When a mask operation ends, the button states are recomputed for the current selection.
     */
    public void maskSaveStatus(boolean theIsMaskOperationInProgress) {
        // Starting a mask save only sets the flag, and Edit stays as it is until the next
        // recompute.
        isMaskOperationInProgress = theIsMaskOperationInProgress;
        if (!theIsMaskOperationInProgress) {
            updateQCButtons(itsSelectedType);
        }
    }

    /**
     * Disable the Auto Split button. Sets state of Auto Split button to false.
     */
    public void disableAutoSplitButton() {
        // sorterPerformed may enable it again on the next image-table sort.
        itsAutoSplitButton.setEnabled(false);
    }

    /**
     * Enables or disables the edit button.
     *
     * @param enableEdit true to enable the edit button
     */
    public void enableEditButton(boolean enableEdit) {
        // Sets Edit directly, bypassing canEnableEditButton. The next selection change recomputes
        // it.
        itsEditButton.setEnabled(enableEdit);
    }

}
