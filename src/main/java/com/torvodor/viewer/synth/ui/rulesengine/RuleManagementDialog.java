/*
 * Provides a modal dialog for browsing, adding, editing, copying and deleting rules held by a
 * rules-engine server, with one tab per rule type and optional Import and Export buttons.
 * showDialog builds the dialog and calls loadRules, which has each tab's panel fetch its rule
 * names in a background SwingWorker, before the dialog is made visible. Each inner panel keeps a
 * sorted local list of names that mirrors its table. After a successful server call, the panel
 * changes that list and rebuilds the table from it rather than re-reading the server. The server
 * URL given to showDialog is held in one field and passed to each rule lookup or change and to the
 * import and export dialogs.
 */
package com.torvodor.viewer.synth.ui.rulesengine;

import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.progressindicator.SpinningProgressIndicator;
import com.zennerel.rulesengine.Rule;
import com.zennerel.rulesengine.RulesEngineServiceWrapper;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * @see RuleManagementPanel
 * @see ConditionEditorPanel
 * @see RuleImportDialog
 * @see RuleExportDialog
 */
public class RuleManagementDialog extends SynthDialog {

    private static final long       serialVersionUID = -15747774674698290L;

    /** Logger */
    private static final Logger     itsLogger        = Logger.getLogger(RuleManagementDialog.class);

    /**
     * Tabbed pane containing management panels for each rule type.
     */
    private JTabbedPane             itsTabbedPane;
    /**
     * One panel per Rule.Type, created in initGUI and reloaded together by loadRules; each panel
     * reads the outer dialog's server URL directly.
     */
    private RuleManagementPanel     itsBasicRulesPanel;
    private RuleManagementPanel     itsSeriesRulesPanel;
    private RuleManagementPanel     itsStudyRulesPanel;

    private JButton                 itsExportButton;
    private JButton                 itsImportButton;
    private JButton                 itsCloseButton;

    /**
     * Final and set once in the constructor; the inner panels, their workers and the import/export
     * handlers all read it.
     */
    private final String            itsServerURL;

    /**
     * This method initializes and displays this modal dialog.
     */
    public static void showDialog(Window theOwner, boolean theShowImport,
        boolean theShowExport, String theServerURL) {
        // Set before the dialog is constructed so its components are created under the Synth look
        // and feel.
        LookAndFeelManager.setSynthLookAndFeel();

        RuleManagementDialog aDialog = new RuleManagementDialog(theOwner, theShowImport, theShowExport, theServerURL);
        // Loading starts before setVisible because, for a modal dialog, setVisible does not return
        // until the dialog is closed; the workers finish while the dialog is open and fill the
        // tables from the event thread.
        aDialog.loadRules();
        aDialog.setLocationRelativeTo(theOwner);
        aDialog.setVisible(true);
    }

    /** Creates new form RuleManagementDialog */
    private RuleManagementDialog(Window theOwner, boolean theShowImport, boolean theShowExport, String theServerUrl) {
        super(theOwner, "Manage User Rules", true, false);
        itsServerURL = theServerUrl;
        initGUI(theShowImport, theShowExport, theServerUrl);
    }

    private void initGUI(boolean theShowImport, boolean theShowExport, String theServerUrl) {
        // == tabbed pane ==
        this.setResizable(false);
        this.setModal(true);
        itsTabbedPane = new JTabbedPane();
        itsBasicRulesPanel = new RuleManagementPanel(Rule.Type.BASIC);
        itsSeriesRulesPanel = new RuleManagementPanel(Rule.Type.SERIES);
        itsStudyRulesPanel = new RuleManagementPanel(Rule.Type.STUDY);
        // Tab order is fixed: index 0 Basic, 1 Series, 2 Study; index 0 is selected so the dialog
        // opens on Basic rules.
        itsTabbedPane.insertTab("Basic Rules", null, itsBasicRulesPanel, null, 0);
        itsTabbedPane.insertTab("Series Rules", null, itsSeriesRulesPanel, null, 1);
        itsTabbedPane.insertTab("Study Rules", null, itsStudyRulesPanel, null, 2);

        itsTabbedPane.setSelectedIndex(0);
        itsTabbedPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

        // == buttons ==
        Dimension aButtonSize = new Dimension(80, 22);

        itsExportButton = new JButton("Export");
        itsExportButton.setPreferredSize(aButtonSize);
        itsExportButton.setMinimumSize(aButtonSize);
        // The caller decides whether export is offered; the button is always created and wired,
        // only its visibility changes.
        itsExportButton.setVisible(theShowExport);
        itsExportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onExport();
            }
        });

        itsImportButton = new JButton("Import");
        itsImportButton.setPreferredSize(aButtonSize);
        itsImportButton.setMinimumSize(aButtonSize);
        itsImportButton.setVisible(theShowImport);
        itsImportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onImport();
            }
        });

        // Close gets a narrower 60x22 size; Export and Import share the earlier 80x22 Dimension.
        aButtonSize = new Dimension(60, 22);
        itsCloseButton = new JButton("Close");
        itsCloseButton.setPreferredSize(aButtonSize);
        itsCloseButton.setMinimumSize(aButtonSize);
        itsCloseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        // == layout ==
        Container aContentPane = getContentPane();
        aContentPane.setLayout(new GridBagLayout());

        // The tabbed pane spans all four columns of row 0 with weights of 1, so it takes nearly
        // all extra space, leaving the button row at its small weights.
        GridBagConstraints c = new GridBagConstraints(0, 0, 4, 1, 1, 1, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(15, 15, 5, 15), 0, 0); // top, left, botton, right
        aContentPane.add(itsTabbedPane, c);

        c    = new GridBagConstraints(0, 1, 1, 1, 0.01, 0.01, GridBagConstraints.WEST,
                              GridBagConstraints.NONE, new Insets(5, 30, 7, 10), 0, 0); // top, left, botton, right
        aContentPane.add(itsExportButton, c);

        c = new GridBagConstraints(1, 1, 1, 1, 0.01, 0.01, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 7, 0), 0, 0); // top, left, botton, right
        aContentPane.add(itsImportButton, c);

        // Horizontal glue in column 2 with weightx 1.0 absorbs the row's spare width, keeping
        // Export and Import at the left and pushing Close to the right edge.
        c = new GridBagConstraints(2, 1, 1, 1, 1.0, 0.01, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0); // top, left, botton, right
        aContentPane.add(Box.createHorizontalGlue(), c);

        c = new GridBagConstraints(3, 1, 1, 1, 0.01, 0.01, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(5, 0, 7, 35), 0, 0); // top, left, botton, right
        aContentPane.add(itsCloseButton, c);

        this.setName("RuleManagementDialog");
        // A fixed 660x535 size is used because the dialog is not resizable and the layout relies
        // on these bounds.
        setSize(660, 535);
    }

    /**
     * Each reloadRules call only starts a worker and returns, so the three tabs load independently
     * and in any order. Also called after an import that brought in at least one file.
     */
    private void loadRules() {
        itsBasicRulesPanel.reloadRules();
        itsSeriesRulesPanel.reloadRules();
        itsStudyRulesPanel.reloadRules();
    }

    private void onExport() {
        RuleExportDialog.showDialog(this,itsServerURL);
    }

    private void onImport() {
        File aSelectedFile = RuleImportDialog.promptForRulesFile(this);

        // A null file means no file was chosen, so no import dialog is shown.
        if (aSelectedFile == null) {
            return; // user clicked 'Cancel'
        }

        RuleImportDialog.ImportStatusListener aStatusListener = new RuleImportDialog.ImportStatusListener() {
            public void onImportComplete(int theNumFilesImported) {
                // Reloads only when something was imported; for example, a count of 0 leaves the
                // tables as they are.
                if (theNumFilesImported > 0) {
                    loadRules();
                }
            }
        };
        RuleImportDialog.showDialog(this, aSelectedFile, aStatusListener,itsServerURL);
    }

    /**
     * Panel for managing rules for a particular rule type: Basic, Series, or Study.
     */
    private class RuleManagementPanel extends JPanel {
        private static final long   serialVersionUID = 3700582778923746886L;

        private final Rule.Type     itsRuleType;
        /**
         * Sorted list of rule names that the table mirrors row for row. reloadRules replaces it,
         * the add, edit, copy and delete handlers change it in place, and updateTableEntries
         * rebuilds the table from it.
         */
        private List<String>        itsRuleNameList;
        private final String        itsNameLabelText;

        // == table for names of rules ==
        private JTable              itsRulesTable;
        private DefaultTableModel   itsTableModel;

        // == buttons ==
        private JButton             itsAddButton;
        private JButton             itsCopyButton;
        private JButton             itsDeleteButton;
        private JButton             itsEditButton;


        public RuleManagementPanel(Rule.Type theRuleType) {
            itsRuleType = theRuleType;
            // Builds the editor's name label from the type, for example SERIES becomes "series",
            // then "Series", giving "Series Rule Name : ".
            itsNameLabelText = StringUtils.capitalise(itsRuleType.name().toLowerCase()) + " Rule Name : ";
            itsRuleNameList = new ArrayList<String>();
            initGUI();
        }

        private void initGUI() {
            createRulesTable();
            createActionButtons();

            this.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.weightx = 1; c.weighty = 1; c.gridx = 0; c.gridy = 0;

            // == the table of rules ==
            c.weightx = 1; c.weighty = 1; c.gridx = 0; c.gridy = 1; c.gridheight = 6;
            // The table sits in column 0 and spans rows 1 to 6, so it runs the full height of the
            // button column beside it.
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(20, 20, 15, 0); // top, left, bottom, right
            JScrollPane aScrollPane = new JScrollPane();
            aScrollPane.getViewport().add(itsRulesTable);
            aScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
            this.add(aScrollPane,  c);

            // == buttons ==
            c.weightx = .085; c.gridwidth = 1; c.gridheight = 1;
            c.fill = GridBagConstraints.NONE; c.insets = new Insets(0, 0, 0, 0); // top, left, bottom, right
            // Buttons occupy rows 2 to 5 of column 1, between a 10-pixel strut in row 1 and a
            // 160-pixel strut in row 6 that keeps them near the top.
            c.gridx = 1; c.gridy = 1;
            this.add(Box.createVerticalStrut(10), c);
            c.gridx = 1; c.gridy = 2;
            this.add(itsAddButton, c);
            c.gridx = 1; c.gridy = 3;
            this.add(itsEditButton, c);
            c.gridx = 1; c.gridy = 4;
            this.add(itsCopyButton, c);
            c.gridx = 1; c.gridy = 5;
            this.add(itsDeleteButton, c);
            c.gridx = 1; c.gridy = 6;
            this.add(Box.createVerticalStrut(160), c);

            // No row is selected at first, so only Add is usable; onTableSelectionChange enables
            // the other buttons as the selection changes.
            itsEditButton.setEnabled(false);
            itsCopyButton.setEnabled(false);
            itsDeleteButton.setEnabled(false);
        }

        private void createActionButtons() {
            Dimension aSize = new Dimension(60, 22);

            itsAddButton = new JButton();
            itsAddButton.setText("Add");
            itsAddButton.setPreferredSize(aSize);
            itsAddButton.setMinimumSize(aSize);
            itsAddButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    onAdd(evt);
                }
            });

            itsEditButton = new JButton();
            itsEditButton.setText("Edit");
            itsEditButton.setPreferredSize(aSize);
            itsEditButton.setMinimumSize(aSize);
            itsEditButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    onEdit(evt);
                }
            });

            itsCopyButton = new JButton();
            itsCopyButton.setText("Copy");
            itsCopyButton.setPreferredSize(aSize);
            itsCopyButton.setMinimumSize(aSize);
            itsCopyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    onCopy(evt);
                }
            });

            itsDeleteButton = new JButton();
            itsDeleteButton.setText("Delete");
            itsDeleteButton.setPreferredSize(aSize);
            itsDeleteButton.setMinimumSize(aSize);
            itsDeleteButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    onDelete(evt);
                }
            });
        }

        private void createRulesTable() {
            // The model starts with one empty row until the first updateTableEntries clears it.
            // Cells are never editable, so names can only change through the editor dialog.
            itsTableModel = new DefaultTableModel(new String[][] {{""}}, new String[] {"  Available Rules"}) {
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            itsRulesTable = new JTable(itsTableModel);
            itsRulesTable.setSelectionForeground(Color.white);
            // Every selection change re-runs the button enablement rules.
            itsRulesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    onTableSelectionChange();
                }
            });
        }

        /**
         * Shows a spinner over the layered pane, fetches and sorts names on a worker thread, then
         * swaps the list and refreshes the table on the event thread in done.
         */
        private void reloadRules() {
            final SpinningProgressIndicator aProgressIndicator = new SpinningProgressIndicator(getLayeredPane());
            new SwingWorker<List<String>, Void>() {
                @Override
                public List<String> doInBackground() {
                    List<String> aRuleNameList = RulesEngineServiceWrapper.getRuleNames(itsRuleType,itsServerURL);
                    // Sorting happens off the event thread; if getRuleNames returned null, sort
                    // throws, and get() in done reports that as a failure.
                    Collections.sort(aRuleNameList);
                    return aRuleNameList;
                }

                @Override
                public void done() {
                    // The spinner is disposed first, so it goes away whether the fetch succeeded
                    // or failed.
                    aProgressIndicator.dispose();
                    Exception anException = null;
                    try {
                        itsRuleNameList = get();
                    } catch (Exception ex) {
                        anException = ex;
                    }

                    // On any failure, the error is logged and shown and the list becomes empty, so
                    // the table is cleared rather than left with stale names.
                    if (anException != null || itsRuleNameList == null) {
                        itsLogger.error("Error in RuleManagementDialog, while fetching rule names.",
                                anException);
                        RulesEngineServiceWrapper.showDatabaseErrorDialog(RuleManagementPanel.this);
                        itsRuleNameList = new ArrayList<String>();
                    }
                    updateTableEntries();
                }
            }.execute();
        }

        private void updateTableEntries() {
            DefaultTableModel aTableModel = (DefaultTableModel) itsRulesTable.getModel();
            // Clears all rows and appends names in list order, so after a rebuild table row i
            // holds list entry i. All callers run on the event thread: listeners and worker done
            // methods.
            aTableModel.setRowCount(0);

            for (String aRuleName : itsRuleNameList) {
                aTableModel.addRow(new Object[] { aRuleName });
            }
        }

        /**
         * Sets the enabled state of buttons based on the selection of rule entries.
         */
        protected void onTableSelectionChange() {
            // Edit needs exactly one row; Copy and Delete need one or more. For example, with 3
            // rows selected Edit is disabled while Copy and Delete are enabled.
            int aNumSelectedRows = itsRulesTable.getSelectedRowCount();
            itsEditButton.setEnabled(aNumSelectedRows == 1);
            itsCopyButton.setEnabled(aNumSelectedRows >= 1);
            itsDeleteButton.setEnabled(aNumSelectedRows >= 1);
        }

        private void onAdd(ActionEvent theEvent) {
            // Opens the editor in ADD_RULE mode with no condition and an empty name. The status
            // and edited values are read right after this call returns.
            ConditionEditorDialog aDialog = ConditionEditorDialog.showDialog(/*owner*/
                                                    RuleManagementDialog.this, null, "", itsRuleType,
                                                    itsNameLabelText, true, ConditionEditorPanel.Mode.ADD_RULE,
                                                    itsServerURL);

            // Only an OK result saves anything; any other status leaves the server and the list
            // untouched.
            if (aDialog.getStatus() == JOptionPane.OK_OPTION) {
               try{
            	   // This runs on the event thread. A false result is treated as a name clash, and
            	   // the local list grows only when the update reports success.
            	   if(RulesEngineServiceWrapper.updateRule(aDialog.getEditedName(),aDialog.getOriginalName(), aDialog.getConditionXml(), itsRuleType,itsServerURL)){
            		   itsRuleNameList.add(aDialog.getEditedName());
            		   Collections.sort(itsRuleNameList);
            		   updateTableEntries();
            	   }else{
            		  // rule exist with that name
            		   String aMessage = "A Rule with that name already exists. \nPlease enter a different name.";
            		   LookAndFeelManager.setSynthLookAndFeel();
 					   JOptionPane.showMessageDialog(this, aMessage, "Name exists", JOptionPane.WARNING_MESSAGE);
            	   }

               }catch(Exception ex){
            		// Any exception from the update shows the generic database error and leaves
            		// the list unchanged.
            		RulesEngineServiceWrapper.showDatabaseErrorDialog(this);
               }

            }
        }

        private void onEdit(ActionEvent theEvent) {
            // Edit is enabled only with exactly one selected row, so getSelectedRow returns that
            // row, and its name is read from the model.
            int aSelectedRowIndex = itsRulesTable.getSelectedRow();
            String aSelectedRuleName = (String) itsTableModel.getValueAt(aSelectedRowIndex, 0);
            // The rule is fetched on the event thread. A null result is logged and reported, and
            // no editor is opened.
            Rule aRule = RulesEngineServiceWrapper.getRule(aSelectedRuleName, itsRuleType,itsServerURL);
            if (aRule == null) {
                itsLogger.error("getRule failed for Rule name " + aSelectedRuleName + " "
                        + itsRuleType.toString());
                LookAndFeelManager.setSynthLookAndFeel();

                JOptionPane.showMessageDialog(this, "Failed to get Rule.",
                        "Could not get Rule for editing.", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // The editor opens in EDIT_RULE mode, prefilled with the rule's current condition and
            // name.
            ConditionEditorDialog aDialog = ConditionEditorDialog.showDialog(/*owner*/
                        RuleManagementDialog.this, aRule.getCondition(), aSelectedRuleName, itsRuleType,
                        itsNameLabelText, true, ConditionEditorPanel.Mode.EDIT_RULE, itsServerURL);
            if (aDialog.getStatus() == JOptionPane.OK_OPTION) {
                String aRuleName = aDialog.getEditedName();
                String anOriginalRuleName = aDialog.getOriginalName();
                String aConditionXml = aDialog.getConditionXml();

                try {
                    // A false result or an exception both show the database error and return
                    // before any local change.
                    if (!RulesEngineServiceWrapper.updateRule(aRuleName,anOriginalRuleName, aConditionXml,itsRuleType,itsServerURL)) {
                        RulesEngineServiceWrapper.showDatabaseErrorDialog(this);
                        return;
                    }
                } catch (Exception ex) {
                    RulesEngineServiceWrapper.showDatabaseErrorDialog(this);
                    return;
                }

                // When the name changed, the rule under the original name is deleted and the list
                // entry is swapped and re-sorted. When the name is unchanged, the list is already
                // correct and the table is not rebuilt.
                if (!aRuleName.equals(anOriginalRuleName)) {
                    // if the rule name has been change
                    RulesEngineServiceWrapper.deleteRule(anOriginalRuleName, itsRuleType, itsServerURL);
                    itsRuleNameList.remove(anOriginalRuleName);
                    itsRuleNameList.add(aRuleName);
                    Collections.sort(itsRuleNameList);
                    updateTableEntries();
                }
            }
        }

        /**
         * Retrieves the selected rules and creates a copy of each one.
         */
        private void onCopy(ActionEvent theEvent) {
            int aNumSelectedRows = itsRulesTable.getSelectedRowCount();
            List<String> aRulesToCopy = new ArrayList<String>();
            // Selected names are read from the model on the event thread before the worker starts;
            // the worker only touches this separate list.
            for (int aRowIndex : itsRulesTable.getSelectedRows()) {
            	 String aRuleName = (String) itsTableModel.getValueAt(aRowIndex, 0);
            	 aRulesToCopy.add(aRuleName);
            }

            final SpinningProgressIndicator aProgressIndicator = new SpinningProgressIndicator(getLayeredPane());
            new SwingWorker<List<String>, Void>() {
                @Override
                public List<String> doInBackground() {
                    List<String> aResult = new ArrayList<String>();

                    // Each rule is copied on its own, so one failure is logged and skipped while
                    // the rest still go ahead. A null or empty copy name counts as a failure.
                    for (String aRuleName : aRulesToCopy) {
                        try {
                            String aCopyName = RulesEngineServiceWrapper.createCopy(aRuleName, itsRuleType,itsServerURL);
                            if (!com.torvodor.util.StringUtils.isNullOrEmpty(aCopyName)) {
                                aResult.add(aCopyName);
                            } else {
                                // Thrown so that a failed copy goes through the same logging path
                                // as a service exception.
                                throw new Exception("Copy failed.");
                            }

                        } catch (Exception ex) {
                            itsLogger.error("Error while copying Rule " + aRuleName, ex);
                        }
                    }

                    // Holds only the names of copies that were created; for example, copying A and
                    // B where B fails returns just A's copy name.
                    return aResult;
                }

                @Override
                public void done() {
                    aProgressIndicator.dispose();
                    List<String> aCopyNames = null;

                    try {
                        // Per-rule failures are already absorbed, so get() throws only if the
                        // worker itself failed; then nothing is added to the list.
                        aCopyNames = get();
                    } catch (Exception ex) {
                        itsLogger.error("Error in RuleManagementDialog, while copying Rules.", ex);
                        RulesEngineServiceWrapper.showDatabaseErrorDialog(RuleManagementPanel.this);
                        aCopyNames = new ArrayList<String>();
                    }

                    // New copy names are merged into the list and re-sorted before the table is
                    // rebuilt.
                    itsRuleNameList.addAll(aCopyNames);
                    Collections.sort(itsRuleNameList);
                    updateTableEntries();
                }
            }.execute();
        }

        private void onDelete(ActionEvent theEvent) {
            final int aNumSelectedRows = itsRulesTable.getSelectedRowCount();

            // The wording follows the selection count: 3 rows gives "these 3 rules?", and 1 row
            // gives "the selected rule?".
            String aMessage = "Note: Deleting a rule may cause rules that reference it to fail.\nAre you sure you want to delete "
                + (aNumSelectedRows > 1 ? ("these " + aNumSelectedRows + " rules?") : "the selected rule?");

            LookAndFeelManager.setSynthLookAndFeel();
            int aDialogResult = JOptionPane.showConfirmDialog(this, aMessage, "Warning", JOptionPane.OK_CANCEL_OPTION);
            // Cancel, or closing the confirm box, returns without deleting anything.
            if (aDialogResult != JOptionPane.OK_OPTION) {
                return;
            }

            List<String> aRulesToDelete = new ArrayList<String>();
            // Collects the names the server refused to delete; it is filled on the worker thread
            // and read in done after the worker has finished.
            final List<String> associateRules = new ArrayList<String>();

            for (int aRowIndex : itsRulesTable.getSelectedRows()) {
                String aRuleName = (String) itsTableModel.getValueAt(aRowIndex, 0);
                aRulesToDelete.add(aRuleName);
            }

            final SpinningProgressIndicator aProgressIndicator = new SpinningProgressIndicator(getLayeredPane());
            new SwingWorker<List<String>, Void>() {
                @Override
                public List<String> doInBackground() {
                    List<String> aResult = new ArrayList<String>();

                    for (String aRuleName : aRulesToDelete) {
                        // A true result marks the rule as deleted. A false result is reported to
                        // the user as a rule that is used in a macro.
                        if (RulesEngineServiceWrapper.deleteRule(aRuleName, itsRuleType, itsServerURL)) {
                            aResult.add(aRuleName);
                        }else{
                            associateRules.add(aRuleName);
                        }
                    }

                    return aResult;
                }

                @Override
                public void done() {
                    aProgressIndicator.dispose();
                    List<String> aDeletedRules = null;

                    try {
                        aDeletedRules = get();
                    } catch (Exception ex) {
                        itsLogger.error("Error in RuleManagementDialog, while deleting Rules.", ex);
                        RulesEngineServiceWrapper.showDatabaseErrorDialog(RuleManagementPanel.this);
                        aDeletedRules = new ArrayList<String>();
                    }

                    // Only the names that were deleted are removed, so refused rules stay listed
                    // in the table.
                    itsRuleNameList.removeAll(aDeletedRules);
                    updateTableEntries();

                    StringBuilder associateRuleWithMacro=new StringBuilder();
                     if(associateRules!=null && associateRules.size()>0){
                          for (String associateRule : associateRules) {
                              // Each refused name is wrapped in angle brackets; for example,
                              // refused rules X and Y read as "<X><Y>".
                              associateRuleWithMacro.append("<").append(associateRule).append(">");
                          }
                          // One message lists every refused rule, after the table has already been
                          // updated for the rules that were deleted.
                          SynthDialog.showMessageDialogInEventThread(RuleManagementDialog.this,
                                          "Failed to delete " +associateRuleWithMacro+".Rules is used in at least one macro", "Deletion Failed",JOptionPane.INFORMATION_MESSAGE,false);
                     }

                }
            }.execute();

        }
    }
}
