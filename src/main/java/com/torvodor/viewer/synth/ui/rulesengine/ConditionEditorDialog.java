package com.torvodor.viewer.synth.ui.rulesengine;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.zennerel.rulesengine.ClientSideRuleContext;
import com.zennerel.rulesengine.Rule;
import com.zennerel.rulesengine.RuleContext;
import com.zennerel.rulesengine.RuleDependencyTracker;
import com.zennerel.rulesengine.RulesEngineServiceWrapper;
import com.zennerel.rulesengine.conditions.Condition;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * A dialog for viewing and editing Rules and their conditions.
 */
public class ConditionEditorDialog extends SynthDialog {

	private static final long serialVersionUID = -153732946146456169L;
	private ConditionEditorPanel itsPanel;
    private JButton itsOkButton;
    private JButton itsCancelButton;
    private int itsStatus = 2;
    /**
     * Kept for the duplicate-name check against the server on OK.
     */
    private final String itsServerURL;
    private final RuleContext itsRuleContext;

    public static ConditionEditorDialog showDialog(
            Window theOwner, 
            Condition theCondition,
            String theConditionName,
            Rule.Type theRuleType,
            String theNameLabel,
            boolean theAllowNameEdits,
            ConditionEditorPanel.Mode theMode,
            String theServerURL) {

        LookAndFeelManager.setSynthLookAndFeel();
        ConditionEditorDialog aDialog = new ConditionEditorDialog(
                theOwner, theCondition, theConditionName, theRuleType,
                theNameLabel, theAllowNameEdits, theMode, theServerURL);
        aDialog.setLocationRelativeTo(theOwner);
        
        // Offset the dialog slightly from its owner's center
        Point aLocation = aDialog.getLocation();
        // Moves the dialog 25 pixels right and 25 down from centred. For example, (100, 100)
        // becomes (125, 125).
        aLocation.x += 25;
        aLocation.y += 25;
        aDialog.setLocation(aLocation);
        
        aDialog.setVisible(true);
        return aDialog;
    }

    /**
     * Private constructor.
     * @param theOwner
     *          the owner window
     * @param theCondition
     *          the Condition to edit, if editing or viewing
     * @param theConditionName
     *          the name of the Rule, if editing or viewing a Rule
     * @param theRuleType
     *          the type of the Rule, if editing or viewing a Rule
     * @param theNameLabel
     *          the label for the name field
     * @param theAllowNameEdits
     *          true if name will be editable, false if read-only
     * @param theMode
     *          the dialog mode
     * @param theServerURL
     *          the rules engine server
     */
    private ConditionEditorDialog(
            Window theOwner, 
            Condition theCondition,
            String theConditionName,
            Rule.Type theRuleType,
            String theNameLabel,
            boolean theAllowNameEdits,
            ConditionEditorPanel.Mode theMode,
            String theServerURL) {

        // The mode's string form becomes the title, so a null mode fails here with a
        // NullPointerException.
        super(theOwner, theMode.toString(), true, false);
        itsServerURL = theServerURL;
        // Built once per dialog and reused by every circular-reference check on OK.
        itsRuleContext = new ClientSideRuleContext(theServerURL);
        initGUI(theCondition, theConditionName, theRuleType, theNameLabel, theAllowNameEdits, theMode, theServerURL);
    }

    /**
     * Build the GUI.
     * @param theMode
     *          the dialog mode.
     * @param theCondition
     *          the Condition to edit, if editing or viewing
     * @param theConditionName
     *          the name of the Rule, if editing or viewing a Rule
     * @param theRuleType
     *          the type of the Rule, if editing or viewing a Rule
     * @param theNameLabel
     *          the label for the name field          
     * @param theAllowNameEdits
     *          true if name will be editable, false if read-only
     * @param theServerURL
     *          the rules engine server         
     */
    private void initGUI( 
            Condition theCondition,
            String theConditionName,
            Rule.Type theRuleType,
            String theNameLabel,
            boolean theAllowNameEdits,
            ConditionEditorPanel.Mode theMode,
            String theServerURL) {
        
        this.setResizable(false);
        this.setModal(true);
        
        // subpanel
        itsPanel = new ConditionEditorPanel(
            this,
            theCondition, 
            theConditionName, 
            theRuleType,
            theNameLabel,
            theMode,
            true, 
            theAllowNameEdits, 
            theServerURL);
        itsPanel.setBorder(BorderFactory.createEtchedBorder());
        
        // buttons
        Dimension aButtonSize = new Dimension(60, 25);
        itsOkButton = new JButton("OK");
        itsOkButton.setPreferredSize(aButtonSize);
        itsOkButton.setMinimumSize(aButtonSize);
        itsOkButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onOkButtonClick();
            }
        });
        itsCancelButton = new JButton("Cancel");
        itsCancelButton.setPreferredSize(aButtonSize);
        itsCancelButton.setMinimumSize(aButtonSize);
        itsCancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onCancelButtonClick();
            }
        });

        // main panel
        Container aContentPane = getContentPane();
        aContentPane.setLayout(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 1;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(10, 10, 10, 10);
        aContentPane.add(itsPanel, c);
        
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.weighty = 0.01;
        c.gridwidth = 1;
        c.insets = new Insets(5, 5, 5, 10);
                       
        c.gridx = 0;
        c.gridy = 1;
        // The 500-pixel strut takes up most of the 660-pixel width, which pushes the buttons to
        // the right.
        aContentPane.add(Box.createHorizontalStrut(500), c);
                       
        c.gridx = 1;
        c.gridy = 1;
        aContentPane.add(itsOkButton, c);
            
        c.gridx = 2;
        c.gridy = 1;
        aContentPane.add(itsCancelButton, c);
            
        this.setName("ConditionEditorDialog");
        this.setSize(660, 535);
   }

    /**
     * Return the status whether the user clicked OK or Cancel.
     * @return
     *          0 for OK or 2 for Cancel.
     */
    public int getStatus() {
        return itsStatus;
    }

    /**
     * Return the result condition as edited by the panels.
     * @return
     *          the result condition.
     */
    public Condition getCondition() {
        return itsPanel.getCondition();
    }

    public String getConditionXml() {
        return itsPanel.getConditionXml();
    }

    public Rule.Type getRuleType() {
        return itsPanel.getRuleType();
    }

    public String getEditedName() {
        return itsPanel.getEditedName();
    }

    /**
     * Returns the name the dialog opened with, so callers can tell a rename from an unchanged
     * name.
     */
    public String getOriginalName() {
        return itsPanel.getInputName();
    }

    /**
     * Handler for when the user clicks the Cancel button.
     */
    private void onCancelButtonClick() {
        dispose();
    }

    /**
     * Handler for when the user clicks the OK button.
     */
    private void onOkButtonClick() {

        // Enforce that there must be a Condition
        if (itsPanel.getCondition() == null) {
            // Every other check assumes a non-null condition, so this one must run first.
            String aMessage = "Condition contents cannot be empty.";
            // The look and feel is reset before each message box so it matches the dialog.
            LookAndFeelManager.setSynthLookAndFeel();
            JOptionPane.showMessageDialog(
                    this, aMessage, "Condition is empty", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Validate the name
        ConditionEditorPanel.Mode aMode = itsPanel.getMode();
        String aName = itsPanel.getEditedName(); 
        // Name, size and circular-reference checks apply only when adding or editing a Rule. Other
        // modes need only a non-null condition.
        if (aMode == ConditionEditorPanel.Mode.ADD_RULE 
                || aMode == ConditionEditorPanel.Mode.EDIT_RULE) {
            if (StringUtils.isNullOrEmpty(aName)) {
                String aMessage = "Please enter a name.";
                LookAndFeelManager.setSynthLookAndFeel();
                JOptionPane.showMessageDialog(
                        this, aMessage, "Name is empty", JOptionPane.WARNING_MESSAGE);
                return;
            } else if (aName.length() > 256) {
                String aMessage = "The name is too long. Please enter a shorter name.";
                LookAndFeelManager.setSynthLookAndFeel();
                JOptionPane.showMessageDialog(
                        this, aMessage, "Name is too long", JOptionPane.WARNING_MESSAGE);
                return;                
            }
            
            // Validate the length of the condition
            if (itsPanel.getConditionXml().length() > 32768 /* 32K */) {
                // The limit is on the length of the XML string: 32768 characters pass and 32769
                // are rejected.
                String aMessage = "The condition is too long.\nPlease shorten it or divide it into several smaller Rules.";
                LookAndFeelManager.setSynthLookAndFeel();
                JOptionPane.showMessageDialog(
                        this, aMessage, "Condition is too long", JOptionPane.WARNING_MESSAGE);
                return;                
            }
            
            // Validate that the condition references do not contain circular references.
            Rule aTempRule = new Rule(itsPanel.getEditedName(), itsPanel.getRuleType(), itsPanel.getCondition());
            RuleDependencyTracker aTracker = new RuleDependencyTracker(aTempRule, itsRuleContext);
            if (aTracker.foundCircularReference()) {
                // The call stack from the tracker is appended so the user can see which Rules form
                // the cycle.
                String aMessage = "The Rule is invalid because it contains a circular reference.\n" +
                    "Please edit the Rule to remove the circular reference.\n\n" +
                    "Details:\n" + 
                    aTracker.prettyPrintCallStack();
                LookAndFeelManager.setSynthLookAndFeel();
                JOptionPane.showMessageDialog(
                        this, aMessage, "Invalid Rule", JOptionPane.WARNING_MESSAGE);
                return;            
            }
        }
        
        // Reject a new or changed name that is already used by another Rule.
        if (aMode == ConditionEditorPanel.Mode.ADD_RULE 
                || (aMode == ConditionEditorPanel.Mode.EDIT_RULE && !aName.equals(itsPanel.getInputName()))) {
            try {
                // The call sends the name with an empty condition string. A false result is read
                // as the name already being taken.
                boolean aRuleExists = !RulesEngineServiceWrapper.addRule(aName, "", getRuleType(), itsServerURL);
                if (aRuleExists) {
                    String aMessage = "A Rule with that name already exists. \nPlease enter a different name.";
                    LookAndFeelManager.setSynthLookAndFeel();
                    JOptionPane.showMessageDialog(
                            this, aMessage, "Name exists", JOptionPane.WARNING_MESSAGE);
                    return;       
                }
            } catch (Exception ex) {
                // Any exception, even one not from the server, shows the database error dialog.
                // The dialog stays open with the status unchanged.
                RulesEngineServiceWrapper.showDatabaseErrorDialog(this);
                return;
            }
        }
        
        // Reached only after every check that applies to the mode has passed, so a status of 0
        // means the input was accepted.
        itsStatus = 0;
        dispose();
    }
}
