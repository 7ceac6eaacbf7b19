/*
 * Shows a modal dialog that lists anatomical body part mapping rules in two tabs: the rules that
 * apply to the given study, and every rule on the server. Rules come from an AbpMapServiceClient
 * taken from a per-server cache. loadRules pushes them into one RulesTableModel per tab, and it
 * runs when the dialog opens, after each add, edit or delete action, and on update notifications.
 * The add, edit and delete actions call back into the dialog, which opens SaveRulesDialog or asks
 * the service to delete, then reloads. Privilege checks gate both viewing and changing rules, and
 * the selected row in the visible tab decides which rule an action targets.
 */
package com.torvodor.viewer.synth.anatomicalbodypart;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.remote.client.AbpMapServiceClient;
import com.torvodor.viewer.remote.client.BpRule;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.ToggleTabbedPane;
import com.torvodor.viewer.synth.ui.common.DataTableContainer;
import com.torvodor.viewer.synth.ui.common.JDataTable;
import com.torvodor.viewer.synth.ui.common.PatientInformationPanel;
import com.torvodor.viewer.synth.ui.common.StudyInformationPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyLocator;
import com.torvodor.viewer.util.WebServiceClientCache;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

/**
 * Listens to its own Close button and, as an AbpRulesUpdateListener, reloads both tables when told
 * that rules changed.
 */
public class ManageRulesDialog extends SynthDialog implements
        ActionListener, AbpRulesUpdateListener {

    private static final long serialVersionUID = -8003178967500158983L;

    /**
     * Passed on to the study information panels and to SaveRulesDialog; the same value keys the
     * service client cache in the constructor.
     */
    private String itsServerURL;

    /**
     * May be null: then the patient and study panels are not built, and only the all-rules tab
     * gets data.
     */
    private Study itsStudy;
    
    /**
     * Assigned last in the constructor; only loadRules and deleteSelectedRule read it, and both
     * run after construction.
     */
    private AbpMapServiceClient itsServiceClient;

    private JPanel itsPatientInformationPanel;

    private JPanel itsAvailableStudyInformationPanel;

    private JPanel itsAvailableStudyPanel;

    private JPanel itsAllStudyPanel;

    private JPanel itsStudyInformation;

    private JPanel itsClosePanel;

    /**
     * Tab 0 is the this-study tab and tab 1 the all-rules tab; getSelectedBodyPartRule relies on
     * that order.
     */
    private ToggleTabbedPane itsRulesTabbedContainer;

    /**
     * Each container builds its own model and stores it here, so after construction this holds the
     * all-rules model. loadRules reads each table's own getModel() and so does not depend on this
     * field.
     */
    private RulesTableModel itsRulesTableModel;

    private RulesTable itsAllStudyDataTable;

    private RulesTable itsAvailableStudyDataTable;

    private DataTableContainer itsAllStudyDataTableContainer;

    private DataTableContainer itsAvailableStudyDataTableContainer;

    private JSeparator itsStudyInfoAllStudySeparation;

    private JSeparator itsStudyInfoSeparation;

    private JButton itsCloseButton;

    private StudyLocator itsStudyLocator;

    /**
     * Actions for the this-study tab; RulesTable.valueChanged switches Delete and Edit on and off
     * with the selection.
     */
    private RuleAction_AddNew itsRuleAction_AddNew;

    private RuleAction_Delete itsRuleAction_Delete;

    private RuleAction_Edit itsRuleAction_Edit;

    /**
     * Separate action instances for the all-rules tab, so each tab's toolbar follows its own
     * table's selection.
     */
    private RuleAction_AddNew itsAllStudyRuleAction_AddNew;

    private RuleAction_Delete itsAllStudyRuleAction_Delete;

    private RuleAction_Edit itsAllStudyRuleAction_Edit;

    private static Logger itsLogger = Logger
            .getLogger(ManageRulesDialog.class);

    public ManageRulesDialog(Frame theOwner, String theServerURL,
            Study theStudy, StudyLocator theStudyLocator) {
        // Modal, so showDialog's setVisible call blocks until the dialog is disposed.
        super(theOwner, "Anatomical Body Part Management", true);
        itsServerURL = theServerURL;
        itsStudy = theStudy;
        itsStudyLocator = theStudyLocator;
        // Order matters: initGUI creates itsRulesTabbedContainer, and constructRuleContainer adds
        // both tabs into it.
        initGUI();
        constructRuleContainer();
        itsServiceClient = WebServiceClientCache.getInstance().getAbpMapServiceClient(theServerURL);
    }

    private void initGUI() {
        LookAndFeelManager.setSynthLookAndFeel();
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            // Only the middle row has weight, so the tab pane takes all extra height; the patient
            // row and the Close row keep their size.
            thisLayout.rowWeights = new double[] { 0.0, 0.1, 0.0 };
            thisLayout.rowHeights = new int[] { 34, 198, 7 };
            thisLayout.columnWeights = new double[] { 0.1 };
            thisLayout.columnWidths = new int[] { 7 };
            getContentPane().setLayout(thisLayout);
            // Null when there is no study, in which case row 0 stays empty.
            if (getPatientInformationPanel() != null) {
                getContentPane().add(getPatientInformationPanel(),
                        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.BOTH,
                                new Insets(10, 10, 10, 10), 0, 0));
            }

            itsRulesTabbedContainer = new ToggleTabbedPane();

            getContentPane().add(itsRulesTabbedContainer,
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH,
                            new Insets(10, 10, 10, 10), 0, 0));

            itsClosePanel = new JPanel();
            FlowLayout itsClosePanelLayout = new FlowLayout();
            itsClosePanelLayout.setAlignment(FlowLayout.RIGHT);
            itsClosePanel.setLayout(itsClosePanelLayout);
            getContentPane().add(itsClosePanel,
                    new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH,
                            new Insets(5, 5, 5, 5), 0, 0));

            itsCloseButton = WidgetFactory.getInstance().getJButton("Close");
            itsClosePanel.add(itsCloseButton);
            itsCloseButton.addActionListener(this);

            setMinimumSize(new Dimension(650, 500));
            pack();
            setSize(629, 475);

            KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0,
                    false);
            // Escape disposes the dialog the same way Close does. Binding it under
            // WHEN_IN_FOCUSED_WINDOW lets it fire whichever child component has focus.
            Action escapeAction = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    ManageRulesDialog.this.dispose();
                }
            };
            // this is the Swing magic that hooks into the JRootPane's built-in
            // ActionMap
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    escape, "ESCAPE");
            getRootPane().getActionMap().put("ESCAPE", escapeAction);
        } catch (Exception theException) {
            // Only the message is logged, and the dialog may still be shown with whatever
            // components were added before the failure.
            itsLogger
                    .error("Exception while initializing the GUI Components :"
                            + theException.getMessage());
        }
    }

    private void constructRuleContainer() {
        try {
            itsAvailableStudyPanel = new JPanel();
            GridBagLayout availableStudyPanelLayout = new GridBagLayout();
            // Row 2 holds the table and is the only weighted row, so the table grows while the
            // info row and separator keep their heights.
            availableStudyPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.1 };
            availableStudyPanelLayout.rowHeights = new int[] { 41, 7, 7 };
            availableStudyPanelLayout.columnWeights = new double[] { 0.1 };
            availableStudyPanelLayout.columnWidths = new int[] { 7 };
            itsAvailableStudyPanel.setLayout(availableStudyPanelLayout);
            itsAllStudyPanel = new JPanel();
            GridBagLayout allStudyPanelLayout = new GridBagLayout();
            allStudyPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.1 };
            allStudyPanelLayout.rowHeights = new int[] { 43, 8, 7 };
            allStudyPanelLayout.columnWeights = new double[] { 0.1 };
            allStudyPanelLayout.columnWidths = new int[] { 7 };
            itsAllStudyPanel.setLayout(allStudyPanelLayout);
            itsRulesTabbedContainer.addTab("True for this Study",
                    itsAvailableStudyPanel);
            itsAvailableStudyPanel.setPreferredSize(new Dimension(428, 281));
            itsAvailableStudyPanel.add(getStudyInfoSeparation(),
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 10, 0, 10), 0, 0));
            // getStudyInformation returns one shared panel, and a Swing component can have only
            // one parent. Its later add to the all-rules tab moves it there. Row 0 of this tab
            // ends up filled by the separate panel from getAvailableStudyInformationPanel.
            if (getStudyInformation() != null) {
                itsAvailableStudyPanel.add(getStudyInformation(),
                        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0), 0, 0));
            }
            itsAvailableStudyPanel.add(getCurrentStudyDataTableContainer(),
                    new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH,
                            new Insets(10, 10, 10, 10), 0, 0));
            // Builds a second StudyInformationPanel from the same study data, so each tab can show
            // its own copy.
            if (getAvailableStudyInformationPanel() != null) {
                itsAvailableStudyPanel.add(getAvailableStudyInformationPanel(),
                        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.BOTH,
                                new Insets(0, 10, 0, 10), 0, 0));
            }
            itsRulesTabbedContainer.addTab("Show all", null, itsAllStudyPanel,
                    null);
            itsAllStudyPanel.add(getStudyInfoAllStudySeparation(),
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 10, 0, 10), 0, 0));
            // Adding the shared panel here removes it from the first tab, which is why the first
            // tab gets its own instance.
            if (getStudyInformation() != null) {
                itsAllStudyPanel.add(getStudyInformation(),
                        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                GridBagConstraints.CENTER,
                                GridBagConstraints.BOTH,
                                new Insets(0, 10, 0, 10), 0, 0));
            }
            itsAllStudyPanel.add(getAllRuleDataTableContainer(),
                    new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH,
                            new Insets(10, 10, 10, 10), 0, 0));
            // Opens on the this-study tab, so selection lookups start against
            // itsAvailableStudyDataTable.
            itsRulesTabbedContainer.setSelectedIndex(0);
        } catch (Exception theException) {
            itsLogger
                    .error("Exception while initializing the GUI components :"
                            + theException.getMessage());
        }
    }
    

    /**
     * Convenience overload that centres the dialog over its owner frame.
     */
    public static void showDialog(JFrame theOwner, String theServerName,
            Study theStudy, StudyLocator theStudyLocator) {
        LookAndFeelManager.setSynthLookAndFeel();
        ManageRulesDialog.showDialog(theOwner, theOwner, theServerName, theStudy, theStudyLocator);
    }
    
    public static void showDialog(JFrame theOwner, Component theComponent, String theServerName,
            Study theStudy, StudyLocator theStudyLocator) {
        LookAndFeelManager.setSynthLookAndFeel();
        final ManageRulesDialog dialog = new ManageRulesDialog(theOwner, theServerName, theStudy,
                theStudyLocator);
       	
        // setVisible on this modal dialog blocks until it closes, so loadRules is queued instead.
        // The queued event runs inside the modal event loop once the dialog is showing, which
        // means the fetch and any error box happen with the dialog on screen.
        SwingUtilities.invokeLater(new Runnable() {
        	public void run() {
        		dialog.loadRules();
        	}
        });
        

        dialog.setLocationRelativeTo(theComponent);
        dialog.setVisible(true);
    }

    private JPanel getPatientInformationPanel() {
        // Built lazily, once, and only when a study is present; otherwise it returns null and
        // callers skip adding it.
        if (itsPatientInformationPanel == null && itsStudy != null) {
            itsPatientInformationPanel = new PatientInformationPanel(itsStudy
                    .getPatientName(), itsStudy.getPatientID(), itsStudy
                    .getPtIDIssuer(), itsStudy.getPatientBirthDate(), itsStudy
                    .getPatientSex(), itsStudy.getPatientAge(), itsStudy
                    .getStudyDate());
        }
        return itsPatientInformationPanel;
    }

    private JPanel getAvailableStudyInformationPanel() {
        if (itsAvailableStudyInformationPanel == null && itsStudy != null) {
            itsAvailableStudyInformationPanel = new StudyInformationPanel(
                    itsStudy.getStudyDate(), itsStudy.getStudyTime(), itsStudy
                            .getPatientID(), itsStudy.getPtIDIssuer(),
                    itsStudy.getAccessionNumber(), itsStudy
                            .getSeriesModalitiesString(), itsStudy
                            .getStudyDescription(), itsStudy
                            .getStudyInstanceUID(), itsServerURL,
                    itsStudyLocator);
        }
        return itsAvailableStudyInformationPanel;
    }

    private JSeparator getStudyInfoSeparation() {
        if (itsStudyInfoSeparation == null) {
            itsStudyInfoSeparation = new JSeparator();
            itsStudyInfoSeparation.setBounds(0, -10, 429, -16);
        }
        return itsStudyInfoSeparation;
    }

    private JPanel getStudyInformation() {
        if (itsStudyInformation == null && itsStudy != null) {
            itsStudyInformation = new StudyInformationPanel(itsStudy
                    .getStudyDate(), itsStudy.getStudyTime(), itsStudy
                    .getPatientID(), itsStudy.getPtIDIssuer(), itsStudy
                    .getAccessionNumber(), itsStudy.getSeriesModalitiesString(),
                    itsStudy.getStudyDescription(),
                    itsStudy.getStudyInstanceUID(), itsServerURL,
                    itsStudyLocator);
        }
        return itsStudyInformation;
    }

    private JSeparator getStudyInfoAllStudySeparation() {
        if (itsStudyInfoAllStudySeparation == null) {
            itsStudyInfoAllStudySeparation = new JSeparator();
            itsStudyInfoAllStudySeparation.setBounds(0, 0, 592, 28);
        }
        return itsStudyInfoAllStudySeparation;
    }

    /**
     * Builds the this-study tab's container, model, sorted table and actions once, when all three
     * fields are still null; later calls return the same container.
     */
    private DataTableContainer getCurrentStudyDataTableContainer()
            throws Exception {
        if (itsAvailableStudyDataTableContainer == null
                && itsRulesTableModel == null && itsAvailableStudyDataTable == null) {
            itsAvailableStudyDataTableContainer = new DataTableContainer();
            itsRulesTableModel = new RulesTableModel();
            itsAvailableStudyDataTable = new RulesTable();
            itsAvailableStudyDataTable.setModel(itsRulesTableModel);
            // The sorter lets users reorder rows by clicking the header, so view row indexes can
            // differ from model indexes; getSelectedBodyPartRule converts between them.
            itsAvailableStudyDataTable.setRowSorter(new TableRowSorter<RulesTableModel>(
                    itsRulesTableModel));
            itsAvailableStudyDataTableContainer
                    .setDataTable(itsAvailableStudyDataTable);
            JTableHeader currentStudyHeader = itsAvailableStudyDataTable
                    .getTableHeader();
            // Centres header text; the cast assumes the header's default renderer is a
            // DefaultTableCellRenderer.
            currentStudyHeader.setUpdateTableInRealTime(true);
            ((DefaultTableCellRenderer) currentStudyHeader.getDefaultRenderer())
                    .setHorizontalAlignment(SwingConstants.CENTER);

            itsRuleAction_AddNew = new RuleAction_AddNew(this);
            itsAvailableStudyDataTableContainer.addAction(itsRuleAction_AddNew);

            itsRuleAction_Delete = new RuleAction_Delete(this);
            itsAvailableStudyDataTableContainer.addAction(itsRuleAction_Delete);

            itsRuleAction_Edit = new RuleAction_Edit(this);
            itsAvailableStudyDataTableContainer.addAction(itsRuleAction_Edit);
            
            // With the manage privilege, a double click edits the selected rule. Without it, all
            // three actions are disabled and no mouse listener is added, so view-only users cannot
            // reach SaveRulesDialog from this tab.
            if (PreferenceManager.getInstance().hasPrivilege("vw.manage.anatomical.bodypart.rules"))
            {
            	 itsAvailableStudyDataTable.addMouseListener(new MouseAdapter()
            	 {
            		 public void mouseClicked(MouseEvent theMouseEvent)
					{
						// A count above one treats double and faster repeated clicks alike as an
						// edit request.
						if (theMouseEvent.getClickCount() > 1)
						{
							editSelectedRule(getSelectedBodyPartRule());
						}
					}
            	 });
            } else
            {
            	itsRuleAction_AddNew.setEnabled(false);
            	itsRuleAction_Delete.setEnabled(false);
            	itsRuleAction_Edit.setEnabled(false);
            }

        }
        return itsAvailableStudyDataTableContainer;
    }

    /**
     * Mirrors getCurrentStudyDataTableContainer for the all-rules tab, with its own model, sorter,
     * actions and privilege check.
     */
    private DataTableContainer getAllRuleDataTableContainer() throws Exception {
        if (itsAllStudyDataTableContainer == null
                && itsAllStudyDataTable == null) {
            itsAllStudyDataTableContainer = new DataTableContainer();
            // Replaces itsRulesTableModel with this tab's model, so the field ends up referring to
            // the all-rules model.
            itsRulesTableModel = new RulesTableModel();
            itsAllStudyDataTable = new RulesTable();
            itsAllStudyDataTable.setModel(itsRulesTableModel);
            itsAllStudyDataTable.setRowSorter(new TableRowSorter<RulesTableModel>(
                    itsRulesTableModel));
            itsAllStudyDataTableContainer.setDataTable(itsAllStudyDataTable);
            JTableHeader allStudyTable = itsAllStudyDataTable.getTableHeader();
            allStudyTable.setUpdateTableInRealTime(true);
            ((DefaultTableCellRenderer) allStudyTable.getDefaultRenderer())
                    .setHorizontalAlignment(SwingConstants.CENTER);

            itsAllStudyRuleAction_AddNew = new RuleAction_AddNew(this);
            itsAllStudyDataTableContainer.addAction(itsAllStudyRuleAction_AddNew);
            
            itsAllStudyRuleAction_Delete = new RuleAction_Delete(this);
            itsAllStudyDataTableContainer.addAction(itsAllStudyRuleAction_Delete);

            itsAllStudyRuleAction_Edit = new RuleAction_Edit(this);
            itsAllStudyDataTableContainer.addAction(itsAllStudyRuleAction_Edit);
            
            if (PreferenceManager.getInstance().hasPrivilege("vw.manage.anatomical.bodypart.rules"))
            {
            	 itsAllStudyDataTable.addMouseListener(new MouseAdapter()
            	 {
            		 public void mouseClicked(MouseEvent theMouseEvent)
					{
						if (theMouseEvent.getClickCount() > 1)
						{
							editSelectedRule(getSelectedBodyPartRule());
						}
					}
            	 });
            } else
            {
            	itsAllStudyRuleAction_AddNew.setEnabled(false);
            	itsAllStudyRuleAction_Delete.setEnabled(false);
            	itsAllStudyRuleAction_Edit.setEnabled(false);
            }

        }
        return itsAllStudyDataTableContainer;
    }

    /**
     * Enabled by default, unlike Delete and Edit, because adding needs no selected row; only a
     * missing manage privilege disables it.
     */
    static class RuleAction_AddNew extends AbstractAction {
        
        private static final long serialVersionUID = 1L;

        private ManageRulesDialog itsManageRulesDialog;

        public RuleAction_AddNew(ManageRulesDialog theManageRulesDialog) {
            itsManageRulesDialog = theManageRulesDialog;
            ImageIcon image = ImageLoader.getImageIcon("plus.png");
            putValue(AbstractAction.SMALL_ICON, image);
            putValue(AbstractAction.NAME, "Add New");
        }

        public void actionPerformed(ActionEvent theEvent) {
            // loadRules refreshes both tables once addNewRule returns.
            itsManageRulesDialog.addNewRule();
            itsManageRulesDialog.loadRules();
        }
    }

    static class RuleAction_Delete extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private ManageRulesDialog itsManageRulesDialog;

        public RuleAction_Delete(ManageRulesDialog theManageRulesDialog) {
            itsManageRulesDialog = theManageRulesDialog;
            ImageIcon image = ImageLoader.getImageIcon("minus.png");
            putValue(AbstractAction.SMALL_ICON, image);
            putValue(AbstractAction.NAME, "Delete");
            // Starts disabled, and RulesTable.valueChanged enables it once the table has a
            // selection.
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent theEvent) {
        	// Applied before the message boxes so they use the same look and feel as the dialog.
        	LookAndFeelManager.setSynthLookAndFeel();
        	BpRule theRule = itsManageRulesDialog.getSelectedBodyPartRule();
        	// Null means no row is selected in the visible tab.
        	if(theRule == null) 
        	{
        		 JOptionPane.showMessageDialog(itsManageRulesDialog, "ABP Map Rule was not selected.", "Error",
                         JOptionPane.ERROR_MESSAGE);
        		return;
        	}
        	else
        	{
        		// Asks for confirmation, naming the rule. Any answer other than Yes, including
        		// closing the box, leaves the rule in place.
        		int choice = JOptionPane.showConfirmDialog(itsManageRulesDialog,"Do you want to delete rule \"" + theRule.getName() + "\"?","Confirm",JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if(choice == JOptionPane.YES_OPTION) {
                	// The rule is looked up again from the current selection and passed to the
                	// delete call, which uses its id.
                	itsManageRulesDialog.deleteSelectedRule(itsManageRulesDialog.getSelectedBodyPartRule());
                	itsManageRulesDialog.loadRules();
                }
        	}
        	
            
        }
    }

    static class RuleAction_Edit extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private ManageRulesDialog itsManageRulesDialog;

        public RuleAction_Edit(ManageRulesDialog theManageRulesDialog) {
            itsManageRulesDialog = theManageRulesDialog;
            ImageIcon image = ImageLoader.getImageIcon("newedit.png");
            putValue(AbstractAction.SMALL_ICON, image);
            putValue(AbstractAction.NAME, "Edit Selected");
            setEnabled(false);
        }

        /**
         * Edits whatever row is selected in the visible tab, then reloads both tables.
         */
        public void actionPerformed(ActionEvent theEvent) {
            itsManageRulesDialog.editSelectedRule(itsManageRulesDialog
                    .getSelectedBodyPartRule());
            itsManageRulesDialog.loadRules();
        }
    }

    /**
     * Passes null in place of a rule, unlike editSelectedRule, which passes the selected one.
     */
    private void addNewRule() {
        SaveRulesDialog.showDialog(this, itsServerURL, itsStudy,
                null);
    }

    /**
     * Opens SaveRulesDialog with the rule currently selected in the visible tab, read through
     * getSelectedBodyPartRule.
     */
    private void editSelectedRule(BpRule theRule) {
        SaveRulesDialog.showDialog(this, itsServerURL, itsStudy,
                getSelectedBodyPartRule());
    }

    /**
     * Returns the rule under the selected row of the visible tab, or null when that tab has no
     * selection.
     */
    private BpRule getSelectedBodyPartRule() {
        BpRule selectedRule = null;
        int selectedIndex = -1;

        // Tab 0 is the this-study tab, and any other index is treated as the all-rules tab.
        if (itsRulesTabbedContainer.getSelectedIndex() == 0) {
            selectedIndex = itsAvailableStudyDataTable.getSelectedRow();
            if (selectedIndex != -1) {
                // The selection index is a view row, so it is mapped through the sorter first. For
                // example, after a descending sort, view row 0 might be model row 4, and
                // getBodyPartRule(4) returns that rule.
                selectedRule = ((RulesTableModel) itsAvailableStudyDataTable
                        .getModel()).getBodyPartRule(itsAvailableStudyDataTable
                        .convertRowIndexToModel(selectedIndex));
            }
        } else {
            selectedIndex = itsAllStudyDataTable.getSelectedRow();
            if (selectedIndex != -1) {
                selectedRule = ((RulesTableModel) itsAllStudyDataTable
                        .getModel()).getBodyPartRule(itsAllStudyDataTable
                        .convertRowIndexToModel(selectedIndex));
            }
        }
        return selectedRule;
    }

    private void loadRules() {
    	// Without the view privilege, an error box is shown and both tables keep whatever they
    	// held before.
    	if (!PreferenceManager.getInstance().hasPrivilege("vw.view.anatomical.bodypart.rules"))
    	{
    		LookAndFeelManager.setSynthLookAndFeel();
    		JOptionPane.showMessageDialog(this, "User doesn't have privileges to view ABP rules.", "Error",
    				JOptionPane.ERROR_MESSAGE);
    		return;
    	}
    	
        try {
        	// All rules are fetched first. If this call throws, the applied-rules table is not
        	// refreshed either.
        	List<BpRule> allRules = itsServiceClient.getAllRules();
            RulesTableModel rulesTableModel = (RulesTableModel)itsAllStudyDataTable.getModel();
            rulesTableModel.setData(allRules);
            
        	List<BpRule> appliedRules = null;
            // Applied rules are looked up by study instance UID, so without a study or UID the
            // this-study tab keeps its previous contents.
            if (itsStudy != null && itsStudy.getStudyInstanceUID() != null)
            {
                appliedRules = itsServiceClient.getAppliedRules(itsStudy.getStudyInstanceUID());
                rulesTableModel = (RulesTableModel)itsAvailableStudyDataTable.getModel();
                rulesTableModel.setData(appliedRules);
            }
        }
        catch (Exception theException)
        {
        	// Any failure in either fetch gives the same message. When only the second call fails,
        	// the all-rules table already holds the new data.
        	LookAndFeelManager.setSynthLookAndFeel();
        	JOptionPane.showMessageDialog(this, "Unable to retrieve ABP Map Rules.", "Error",
        			JOptionPane.ERROR_MESSAGE);

        }
    }

    /**
     * theRule must be non-null because its id is read directly. On failure an error box is shown
     * and the tables are not reloaded.
     */
    private void deleteSelectedRule(BpRule theRule) {
        try {
            itsServiceClient.deleteRule(theRule.getId());
            loadRules();
        } catch (Exception theException) {
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(this, "Unable to delete ABP Map Rule.", "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public void actionPerformed(ActionEvent theCloseEvent) {
        Object source = theCloseEvent.getSource();
        // Only the Close button registers this listener, so any other source is ignored.
        if (source.equals(itsCloseButton)) {
            this.dispose();
        }
    }

    /**
     * Inner, not static, so valueChanged can reach the dialog's action fields and both tables.
     */
    class RulesTable extends JDataTable {
        private static final long serialVersionUID = 1L;

        /**
         * Row stripe colours; the even colour is the lighter of the two.
         */
        private final Color ODDROWCOLOR = new Color(211, 211, 211);

        private final Color EVENROWCOLOR = new Color(231, 231, 231);

        public RulesTable() {
            super();
            this.setRowHeight(23);
            this.setBackground(Color.white);
            this.setShowGrid(false);
            this.setForeground(Color.BLACK);
            this.setFillsViewportHeight(true);
            this.setIntercellSpacing(new Dimension(0, 0));
        }

        public Component prepareRenderer(TableCellRenderer theRenderer,
                int theRow, int theColumn) {

            // theRow is a view row, so stripes stay alternating after sorting. Row 0 gets 231 grey
            // and row 1 gets 211 grey, while the selected row keeps the renderer's selection
            // colours. The renderer is made opaque so the background set here is painted.
            Component component = super.prepareRenderer(theRenderer, theRow,
                    theColumn);

            if (this.getSelectedRow() != theRow) {
                if (theRow % 2 == 0) {
                    component.setBackground(EVENROWCOLOR);
                } else {
                    component.setBackground(ODDROWCOLOR);
                }
            }

            ((JComponent) component).setOpaque(true);
            ((JComponent) component).setBorder(new EmptyBorder(
                    5, 5, 5, 5));

            if (component.isLightweight())
                ((JComponent) component).setOpaque(true);
            return component;
        }

        /**
         * Runs on a selection change in either table, refreshing all four Delete and Edit actions
         * from their own table's selection. Without the manage privilege nothing changes, so the
         * actions stay disabled from construction.
         */
        public void valueChanged(ListSelectionEvent e) {
            super.valueChanged(e);
            if (PreferenceManager.getInstance().hasPrivilege("vw.manage.anatomical.bodypart.rules"))
            {
            	// The null checks cover selection events that arrive while the first tab is being
            	// built, before the other tab's actions exist.
            	if (itsRuleAction_Delete != null) {
            		itsRuleAction_Delete.setEnabled(itsAvailableStudyDataTable
            				.getSelectedColumnCount() > 0);
            	}

            	if (itsRuleAction_Edit != null) {
            		itsRuleAction_Edit.setEnabled(itsAvailableStudyDataTable
            				.getSelectedColumnCount() > 0);
            	}

            	if (itsAllStudyRuleAction_Delete != null) {
            		itsAllStudyRuleAction_Delete.setEnabled(itsAllStudyDataTable
            				.getSelectedColumnCount() > 0);
            	}

            	if (itsAllStudyRuleAction_Edit != null) {
            		itsAllStudyRuleAction_Edit.setEnabled(itsAllStudyDataTable
            				.getSelectedColumnCount() > 0);
            	}

            }

        }
    }

	/**
	 * Called on an update notification; reloads both tables, subject to the same view-privilege
	 * check as any load.
	 */
	public void rulesUpdated() {
		loadRules();
	}
}
