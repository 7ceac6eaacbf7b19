/*
 * Modal dialog where the user names and describes a rule, edits its DICOM tags through a
 * DicomTagPanel, and moves body parts between an "available" table and a "selected" table, then
 * sends everything to the server with AbpMapServiceClient.saveRule.
 * getAvailableBodyPartDataTableContainer creates both table models and hands the selected model to
 * the available one, so it must run before getSelectedBodyPartDataTableContainer, which installs
 * that selected model on its own table. Body parts move by double-click or through the Add/Remove
 * actions. Each move takes parts out of one model's list, passes them to the other model's
 * setData, and fires change events on both models. Save runs validateUserInput, then saveRule,
 * then notifies the owner if it is an AbpRulesUpdateListener and disposes the dialog; Cancel and
 * Escape dispose without saving.
 */
package com.torvodor.viewer.synth.anatomicalbodypart;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.remote.client.AbpMapServiceClient;
import com.torvodor.viewer.remote.client.BpRule;
import com.torvodor.viewer.remote.client.BpRuleDicomTag;
import com.torvodor.viewer.synth.anatomicalbodypart.AvailableRulesTableModel.BPart;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;

import org.apache.log4j.Logger;

/**
 * Dialog to create or edit a rule and save it to the server. If a rule is being edited, the id of the rule passed
 * to the constructor is sent along when saving; otherwise -1 is sent.
 */
public class SaveRulesDialog extends SynthDialog {

    private static final long serialVersionUID = 3988767672082571997L;
    /**
     * Fetched from WebServiceClientCache for the server URL in the constructor and used only when
     * Save is pressed.
     */
    private AbpMapServiceClient itsServiceClient;
    private String itsServerURL;
    private Study itsStudy;
    /**
     * Null when a new rule is being created. When set, it pre-fills the name and description,
     * seeds SelectedRulesTableModel and DicomTagPanel, and supplies the id sent on save.
     */
    private BpRule itsBodyPartRule;

    private DataPanel itsMainRulesPanel;
    private JPanel itsRulePanel;
    private DicomTagPanel itsDicomTagPanel;
    private JPanel itsAdditionRemovalPanel, itsButtonsPanel;
    private RoundedTextField itsRuleDescriptionTextfield;
    private JLabel itsRuleDescriptionLabel;
    private RoundedTextField itsRuleNameTextField;
    private JLabel itsRuleNameLabel;
    private JSeparator itsRuleTagSeperator, itsDicomTagSeperator;
    private JLabel itsBodyPartLabel;

    private DataTableContainer itsAvailableBodyPartDataTableContainer;
    private AvailableRulesTableModel itsAvailableTableModel;
    private JDataTable itsAvailableTable;
    private DataTableContainer itsSelectedBodyPartDataTableContainer;
    private JDataTable itsSelectedTable;
    private SelectedRulesTableModel itsSelectedTableModel;
    /**
     * Scratch array that addToSelectedItem and removeFromSelectedItem overwrite on every call; it
     * keeps no state between calls.
     */
    private int[] itsSelectedRows;
    /**
     * Both table getters assign this field, so it ends up holding whichever listener was built
     * last. Each listener stays registered on its own table either way.
     */
    private MouseAdapter itsMouseListener;
    private JButton itsSaveButton, itsCancelButton;
    private static final Logger itsLogger = Logger.getLogger(SaveRulesDialog.class);

    /**
     * Set only when the owner component implements AbpRulesUpdateListener; when null, the
     * notification after a successful save is skipped.
     */
    private AbpRulesUpdateListener itsRulesUpdateListener = null;

    public SaveRulesDialog(Component theOwner, String theServerURL, Study theStudy, BpRule theBodyPartRule) {
        // The owner's parent is cast to JFrame, so it must be a JFrame or null, or the cast throws
        // ClassCastException.
        super((JFrame)theOwner.getParent(), true);
        itsServerURL = theServerURL;
        itsServiceClient = WebServiceClientCache.getInstance().getAbpMapServiceClient(theServerURL);
        if (theOwner instanceof AbpRulesUpdateListener) itsRulesUpdateListener = (AbpRulesUpdateListener)theOwner;
        itsStudy = theStudy;
        itsBodyPartRule = theBodyPartRule;
        // initGUI creates the text fields, so it has to run before the edit values are written
        // into them; before it, getRuleName() returns null.
        initGUI();
        if (itsBodyPartRule != null) {
            getRuleName().setText(itsBodyPartRule.getName());
            getRuleDescription().setText(itsBodyPartRule.getDescription());
        }
    }

    private void initGUI() {
        // The look and feel is applied once here, and the listener below applies it again whenever
        // the window gains or loses focus.
        LookAndFeelManager.setSynthLookAndFeel();
        addWindowFocusListener( new WindowFocusListener() {
        	public void windowGainedFocus(WindowEvent arg0) {
        		LookAndFeelManager.setSynthLookAndFeel();
        	}

			public void windowLostFocus(WindowEvent arg0) {
				LookAndFeelManager.setSynthLookAndFeel();
			}
		});
        // Any exception while building the components is logged and swallowed, so the constructor
        // still returns a dialog, possibly only partly built.
        try {
            setSize(615, 615);
            GridBagLayout frameLayout = new GridBagLayout();
            // The top row holds the main panel and absorbs all extra height (weight 0.1). The
            // button row has weight 0 and keeps its 38 px minimum.
            frameLayout.rowWeights = new double[] {0.1, 0.0};
            frameLayout.rowHeights = new int[] {328, 38};
            frameLayout.columnWeights = new double[] {0.1};
            frameLayout.columnWidths = new int[] {7};
            getContentPane().setLayout(frameLayout);
            this.setTitle("Create / Edit ABP Rule");
            this.setPreferredSize(new java.awt.Dimension(589, 614));
            itsMainRulesPanel = new DataPanel();
            GridBagLayout itsMainRulesPanelLayout = new GridBagLayout();
            // Five rows: name/description fields, separator, tag panel, separator, body-part
            // tables. Only rows 2 and 4 grow, in the ratio 0.1 to 0.2, so 30 extra pixels give 10
            // to the tag panel and 20 to the tables.
            itsMainRulesPanelLayout.rowWeights = new double[] {0.0, 0.0, 0.1, 0.0, 0.2};
            itsMainRulesPanelLayout.rowHeights = new int[] {46, 6, 205, 9, 7};
            itsMainRulesPanelLayout.columnWeights = new double[] {0.1};
            itsMainRulesPanelLayout.columnWidths = new int[] {7};
            itsMainRulesPanel.setLayout(itsMainRulesPanelLayout);
            getContentPane().add(itsMainRulesPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
            itsRulePanel = new JPanel();
            GridBagLayout itsRulePanelLayout = new GridBagLayout();
            itsRulePanelLayout.rowWeights = new double[] {0.0, 0.0};
            itsRulePanelLayout.rowHeights = new int[] {22, 13};
            // Column 0 holds the labels (84 px) and column 1 the text fields (236 px). Only column
            // 2 has weight, so extra width goes to its right and the fields stay at their minimum.
            itsRulePanelLayout.columnWeights = new double[] {0.0, 0.0, 0.1};
            itsRulePanelLayout.columnWidths = new int[] {84, 236, 7};
            itsRulePanel.setLayout(itsRulePanelLayout);
            itsMainRulesPanel.add(itsRulePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
            itsRuleNameLabel = new JLabel();
            itsRulePanel.add(itsRuleNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            itsRuleNameLabel.setText("Rule Name:");
            itsRuleNameLabel.setHorizontalAlignment(SwingConstants.TRAILING);
            itsRuleNameTextField = new RoundedTextField();
            itsRulePanel.add(itsRuleNameTextField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
            itsRuleDescriptionLabel = new JLabel();
            itsRulePanel.add(itsRuleDescriptionLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            itsRuleDescriptionLabel.setText("Rule Description:");
            itsRuleDescriptionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
            itsRuleDescriptionTextfield = new RoundedTextField();
            itsRulePanel.add(itsRuleDescriptionTextfield, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
            itsRuleTagSeperator = new JSeparator();
            itsMainRulesPanel.add(itsRuleTagSeperator, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));
            // The tag panel gets the study and the rule being edited. On save its getDicomTags()
            // result is both validated and sent.
            itsDicomTagPanel = new DicomTagPanel(itsStudy, itsBodyPartRule);
            itsMainRulesPanel.add(itsDicomTagPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
            itsDicomTagSeperator = new JSeparator();
            itsMainRulesPanel.add(itsDicomTagSeperator, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            itsAdditionRemovalPanel = new JPanel();
            GridBagLayout itsBodyPartAdditionRemovalPanelLayout = new GridBagLayout();
            itsBodyPartAdditionRemovalPanelLayout.rowWeights = new double[] {0.0, 0.1};
            itsBodyPartAdditionRemovalPanelLayout.rowHeights = new int[] {27, 7};
            // Columns 0 and 2 hold the two tables at a 190 px minimum. Columns 1 and 3 carry the
            // weight, so extra width goes to the gap between the tables and to the right edge, not
            // to the tables.
            itsBodyPartAdditionRemovalPanelLayout.columnWeights = new double[] {0.0, 0.1, 0.0, 0.1};
            itsBodyPartAdditionRemovalPanelLayout.columnWidths = new int[] {190, 7, 190, 7};
            itsAdditionRemovalPanel.setLayout(itsBodyPartAdditionRemovalPanelLayout);
            itsMainRulesPanel.add(itsAdditionRemovalPanel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
            itsBodyPartLabel = new JLabel();
            itsAdditionRemovalPanel.add(itsBodyPartLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
            itsBodyPartLabel.setText("Body Parts:");
            // Order matters: this call creates both table models. If the selected container were
            // built first, its table would be given a null itsSelectedTableModel.
            itsAdditionRemovalPanel.add(getAvailableBodyPartDataTableContainer(), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            itsAdditionRemovalPanel.add(getSelectedBodyPartDataTableContainer(), new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            itsButtonsPanel = new JPanel();
            FlowLayout itsButtonsPanelLayout = new FlowLayout();
            itsButtonsPanelLayout.setAlignment(FlowLayout.RIGHT);
            itsButtonsPanel.setLayout(itsButtonsPanelLayout);
            getContentPane().add(itsButtonsPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
            itsSaveButton = WidgetFactory.getInstance().getJButton("Save");
            itsSaveButton.setLayout(null);
            itsButtonsPanel.add(itsSaveButton);
            // Both buttons report to this dialog's actionPerformed, which tells them apart by
            // event source.
            itsSaveButton.addActionListener(this);
            itsCancelButton = WidgetFactory.getInstance().getJButton("Cancel");
            itsCancelButton.setLayout(null);
            itsButtonsPanel.add(itsCancelButton);
            itsCancelButton.addActionListener(this);

            // The binding is registered under WHEN_IN_FOCUSED_WINDOW, so Escape closes the dialog
            // whichever child has focus. Like Cancel, it disposes without saving.
            KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
            Action escapeAction = new AbstractAction() {
	            public void actionPerformed(ActionEvent theEvent) {
	                dispose();
	            }
            };
            this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "ESCAPE");
            this.getRootPane().getActionMap().put("ESCAPE", escapeAction);
        }
        catch(Exception theException) {
            itsLogger.error("Exception while initializing the GUI Components :" + theException.getMessage());
        }
    }

    /**
     * Lazily builds the selected-parts table once, guarded on both fields being null. It relies on
     * itsSelectedTableModel having been created by getAvailableBodyPartDataTableContainer.
     */
    private Component getSelectedBodyPartDataTableContainer() throws Exception {
        if ((itsSelectedBodyPartDataTableContainer == null) && (itsSelectedTable == null)) {
            itsSelectedBodyPartDataTableContainer = new DataTableContainer();
            itsSelectedTable = new JDataTable();
            itsSelectedTable.setForeground(Color.black);
            itsSelectedTable.setModel(itsSelectedTableModel);
            itsSelectedBodyPartDataTableContainer.setDataTable(itsSelectedTable);
            itsMouseListener = new MouseAdapter() {
                public void mouseClicked(MouseEvent theMouseEvent) {
                    // Any click count above one counts as a double-click and moves the clicked
                    // part back to the available table.
                    if (theMouseEvent.getClickCount() > 1) {
                        //getting the row index of the selected item
                        int selectedRow = itsSelectedTable.rowAtPoint(theMouseEvent.getPoint());
                        // rowAtPoint returns -1 when the click falls below the last row, so
                        // nothing is moved then.
                        if (selectedRow != -1) { // has selected a row
                            // The model's own list is changed in place and then handed back to
                            // setData. Example: selected [A, B, C], double-click row 1: B goes to
                            // the available model and the selected list becomes [A, C].
                            List<BPart> removeBodyParts = itsSelectedTableModel.getRuleBodyParts();
                            BPart part = removeBodyParts.get(selectedRow);
                            removeBodyParts.remove(selectedRow);
                            // update the models
                            itsAvailableTableModel.setData(part);
                            itsSelectedTableModel.setData(removeBodyParts);
                            itsSelectedTable.setModel(itsSelectedTableModel);
                            itsAvailableTable.setModel(itsAvailableTableModel);
                        }
                        // Both change events fire even when no row was hit, which just repaints
                        // the unchanged tables.
                        itsAvailableTableModel.fireTableChanged(new TableModelEvent(itsAvailableTableModel));
                        itsSelectedTableModel.fireTableChanged(new TableModelEvent(itsSelectedTableModel));
                    }
                }
            };
            itsSelectedTable.addMouseListener(itsMouseListener);
            itsSelectedBodyPartDataTableContainer.addAction(new Action_Remove(this));
        }
        return itsSelectedBodyPartDataTableContainer;
    }

    
    private DataTableContainer getAvailableBodyPartDataTableContainer() throws Exception {
        // Built only once. It creates both table models, seeding the selected model from the rule
        // being edited (which may be null) and passing the selected model to the available model's
        // constructor.
        if (itsAvailableBodyPartDataTableContainer == null) {
            itsAvailableBodyPartDataTableContainer = new DataTableContainer(2);
            itsSelectedTableModel = new SelectedRulesTableModel(itsBodyPartRule);
            itsAvailableTableModel = new AvailableRulesTableModel(itsServerURL, itsSelectedTableModel);
            itsAvailableTable = new JDataTable();
            itsAvailableTable.setForeground(Color.black);
            itsAvailableTable.setModel(itsAvailableTableModel);
            itsAvailableBodyPartDataTableContainer.setDataTable(itsAvailableTable);
            itsMouseListener = new MouseAdapter() {
                public void mouseClicked(MouseEvent theMouseEvent) {
                    // Mirror of the selected-table listener: a double-click moves the clicked
                    // available part into the selected model.
                    if (theMouseEvent.getClickCount() > 1) {
                        //getting the row index of the double clicked item
                        int selectedRow = itsAvailableTable.rowAtPoint(theMouseEvent.getPoint());
                        if (selectedRow != -1) { // has selected a row
                            List<BPart> availableBodyParts = itsAvailableTableModel.getAvailableBodyParts();
                            BPart part = availableBodyParts.get(selectedRow);
                            // Removal is by index, which is safe here because only a single row is
                            // involved and its part was read first.
                            availableBodyParts.remove(selectedRow);
                            // update the models
                            itsSelectedTableModel.setData(part);
                            itsAvailableTableModel.setData(availableBodyParts);
                            itsAvailableTable.setModel(itsAvailableTableModel);
                            itsSelectedTable.setModel(itsSelectedTableModel);
                        }
                        itsAvailableTableModel.fireTableChanged(new TableModelEvent(itsAvailableTableModel));
                        itsSelectedTableModel.fireTableChanged(new TableModelEvent(itsSelectedTableModel));
                    }
                }
            };
            itsAvailableTable.addMouseListener(itsMouseListener);
            itsAvailableBodyPartDataTableContainer.addAction(new Action_Add(this));
        }
        return itsAvailableBodyPartDataTableContainer;
    }

    /**
     * Convenience overload that centers the dialog on its own owner.
     */
    public static void showDialog(Component theOwner, String theServerName, Study theStudy, BpRule theBodyPartRule) {
    	LookAndFeelManager.setSynthLookAndFeel();
    	showDialog(theOwner, theOwner, theServerName, theStudy, theBodyPartRule);
    }
    /**
     * Method is responsible for creating and showing the popup dialog.
     * @param theOwner - Component which owns this component.
     * @param theComponent on which the dialog window should be centered.
     * @param theServerName
     * @param theStudy
     * @param theBodyPartRule
     */
    
    public static void showDialog(Component theOwner, Component theComponent, String theServerName, Study theStudy, BpRule theBodyPartRule) {
    	LookAndFeelManager.setSynthLookAndFeel();
        // The constructor builds the whole UI. setVisible then shows the dialog, and the preferred
        // size and toFront calls run only after setVisible returns.
        SaveRulesDialog dialog = new SaveRulesDialog(theOwner, theServerName, theStudy, theBodyPartRule);
        dialog.setLocationRelativeTo(theComponent);
        dialog.setVisible(true);
        dialog.setPreferredSize(new Dimension(804, 900));
        dialog.toFront();
    }

    /**
     * Accessor shared by the constructor, which pre-fills the field, and by the save path, which
     * reads it.
     */
    public JTextField getRuleDescription() {
        return itsRuleDescriptionTextfield;
    }

    /**
     * Accessor used for pre-filling, for the empty-name check in validateUserInput, and for the
     * saveRule call.
     */
    public JTextField getRuleName() {
        return itsRuleNameTextField;
    }

    public void actionPerformed(ActionEvent theCloseEvent) {
        Object source = theCloseEvent.getSource();
        // Dispatches on the event source; events from any other source are ignored.
        if (source.equals(itsSaveButton)) {
            try {
                // A false result means validateUserInput has already shown its error message, so
                // nothing else happens and the dialog stays open.
                boolean isValidationOK = validateUserInput();
                if (isValidationOK) {
                    try {
                        // The id sent is the edited rule's id when both the rule and its id are
                        // non-null, otherwise -1. Editing rule 42 sends 42; a new rule, or a rule
                        // with a null id, sends -1.
                        itsServiceClient.saveRule(
                                itsBodyPartRule != null && itsBodyPartRule.getId() != null ? itsBodyPartRule.getId() : -1,
                                        getRuleName().getText(),
                                        getRuleDescription().getText(),
                                        itsDicomTagPanel.getDicomTags(),
                                        itsSelectedTableModel.getSelectedBodyParts());
                        // The listener is notified before dispose, and only after saveRule
                        // returned without throwing.
                        if (itsRulesUpdateListener != null) itsRulesUpdateListener.rulesUpdated();
                        this.dispose();
                    } catch (Exception theExeception) {
                    	LookAndFeelManager.setSynthLookAndFeel();
                        JOptionPane.showMessageDialog(this,
                                "Unable to save rule to server: " + itsServerURL,
                                "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            catch(HeadlessException theException) {
                itsLogger.error("Exception during communication to server :"+theException.getMessage());
            }
            catch(Exception theException) {
                itsLogger.error("Exception during Authentication :"+theException.getMessage());
            }
        } else if (source.equals(itsCancelButton)) {
            this.dispose();
        }
    }
    
    /**
     * Checks run in a fixed order and stop at the first failure. Each failure shows one error
     * dialog and returns false, so the user sees only the first problem.
     */
    private boolean validateUserInput() throws HeadlessException, Exception {
    	LookAndFeelManager.setSynthLookAndFeel();
        // Only an empty string is rejected here; a name made only of spaces passes.
        if (getRuleName().getText() == null || getRuleName().getText().equals("")) {
            JOptionPane.showMessageDialog(this,
                            "Please enter rule name.",
                            "Error", JOptionPane.ERROR_MESSAGE);
        	return false;
        }
        // Validation for Selected Body Parts
        if (itsSelectedTableModel.getSelectedBodyParts().size() == 0) {
        	JOptionPane.showMessageDialog(this,
                    "Please select at least one body part.",
                    "Error", JOptionPane.ERROR_MESSAGE);
        	return false;
        }
        // validation for DicomTags
        if (itsDicomTagPanel.getDicomTags().size() == 0) {
        	JOptionPane.showMessageDialog(this,
                    "Please select at least one dicom tag.",
                    "Error", JOptionPane.ERROR_MESSAGE);
        	return false;
        }
        for (BpRuleDicomTag tag : itsDicomTagPanel.getDicomTags()) {
        	// A tag fails if its group or element is null or 0, or its value is null or the
        	// literal "*null*". A single failing tag blocks the whole save.
        	if (tag.getDicomTagGroup() == null || tag.getDicomTagGroup() == 0 || tag.getDicomTagElement() == null || tag.getDicomTagElement() == 0 || tag.getDicomTagValue() == null || tag.getDicomTagValue().equals("*null*")) {
            	JOptionPane.showMessageDialog(this,
                        "Please initialize all dicom tags which were added, or remove empty tags.",
                        "Error", JOptionPane.ERROR_MESSAGE);
                return false;
        	}
        }
        // validation passed
        return true;
    }

    /**
     * Toolbar action for the available table. It carries the "Add Items" name, an arrow icon and
     * left-placed text, and clicking it calls addToSelectedItem.
     */
    static class Action_Add extends AbstractAction {

        private static final long serialVersionUID = 1L;
        private SaveRulesDialog itsSaveRulesDialog;

        public Action_Add(SaveRulesDialog theSaveRulesDialog) {
            itsSaveRulesDialog = theSaveRulesDialog;
            ImageIcon image = ImageLoader.getImageIcon("greatarrow.png");
            putValue(Action.NAME,"Add Items");
            putValue(Action.SMALL_ICON, image);
            putValue(DataTableContainer.HORIZONTALTEXTPOSITION, SwingConstants.LEFT);
        }

        public void actionPerformed(ActionEvent theEvent) {
            itsSaveRulesDialog.addToSelectedItem();
        }
    }

    /**
     * Toolbar action for the selected table. It carries the "Remove Items" name and an arrow icon,
     * and clicking it calls removeFromSelectedItem.
     */
    static class Action_Remove extends AbstractAction {

        private static final long serialVersionUID = 1L;
        private SaveRulesDialog itsSaveRulesDialog;

        public Action_Remove(SaveRulesDialog theSaveRulesDialog) {
            itsSaveRulesDialog = theSaveRulesDialog;
            ImageIcon image = ImageLoader.getImageIcon("lessarrow.png");
            putValue(Action.SMALL_ICON, image);
            putValue(Action.NAME,"Remove Items");
        }

        public void actionPerformed(ActionEvent theEvent) {
            itsSaveRulesDialog.removeFromSelectedItem();
        }
    }

    /**
     * Moves every highlighted part from the selected table back to the available table. With
     * nothing highlighted, only the two change events fire.
     */
    public void removeFromSelectedItem() {
        // get the row indices of the selected items
        itsSelectedRows = itsSelectedTable.getSelectedRows();
        if (itsSelectedRows != null && itsSelectedRows.length > 0) {
            // get the selected body parts from model
            List<BPart> removeBodyParts = itsSelectedTableModel.getRuleBodyParts();
            // Storing the selected body parts before getting removed
            List<BPart> selectedBodyParts = new ArrayList<BPart>();
            // getting the selected body parts. Cause on removal the row indices will change.
            for (int selectedRow : itsSelectedRows) {
                // Parts are collected by index before anything is removed, because removing by
                // index would shift later rows. Example: [A, B, C, D] with rows {1, 3}: B and D
                // are collected and the list ends as [A, C]. Removing index 1 and then index 3
                // would instead fail on the three-element list.
                BPart part = removeBodyParts.get(selectedRow);
                itsAvailableTableModel.setData(part);
                selectedBodyParts.add(part);
            }
            //removing the body parts from the selected body part list
            for (BPart part : selectedBodyParts)
                removeBodyParts.remove(part);
            // The edited list is handed back to the selected model, and both tables are given
            // their models again before the change events fire.
            itsSelectedTableModel.setData(removeBodyParts);
            itsSelectedTable.setModel(itsSelectedTableModel);
            itsAvailableTable.setModel(itsAvailableTableModel);
        }
        itsAvailableTableModel.fireTableChanged(new TableModelEvent(itsAvailableTableModel));
        itsSelectedTableModel.fireTableChanged(new TableModelEvent(itsSelectedTableModel));
    }

    
    /**
     * Mirror of removeFromSelectedItem: moves every highlighted available part into the selected
     * model, one setData call per part, in selection order.
     */
    public void addToSelectedItem() {
        // get the row indices of the selected items
        itsSelectedRows = itsAvailableTable.getSelectedRows();
        if (itsSelectedRows != null && itsSelectedRows.length > 0) {
            // get the available body parts from model
            List<BPart> availableBodyParts = itsAvailableTableModel.getAvailableBodyParts();
            // Storing the selected body parts before getting removed
            List<BPart> selectedBodyParts = new ArrayList<BPart>();
            // getting the selected body parts. Cause on removal the row indices will change.
            for (int selectedRow : itsSelectedRows) {
                // Row indices are read against the model's list before any removal, for the same
                // index-shift reason as in removeFromSelectedItem.
                BPart part = availableBodyParts.get(selectedRow);
                itsSelectedTableModel.setData(part);
                selectedBodyParts.add(part);
            }
            //removing the body parts from the available body part list
            for (BPart part : selectedBodyParts)
                availableBodyParts.remove(part);
            // The available model gets back its own list, now without the moved parts, and the
            // change events below make both tables refresh.
            itsAvailableTableModel.setData(availableBodyParts);
            itsAvailableTable.setModel(itsAvailableTableModel);    //setting the Data Table model
            itsSelectedTable.setModel(itsSelectedTableModel);       //setting the Data Table model
        }
        itsAvailableTableModel.fireTableChanged(new TableModelEvent(itsAvailableTableModel));
        itsSelectedTableModel.fireTableChanged(new TableModelEvent(itsSelectedTableModel));
    }
    
}
