/*
 * Provides a modal Swing dialog for viewing and editing keyboard shortcuts, with actions split
 * into image review and non-image review tabs. initModel first fills and sorts the two action list
 * models from the KeyboardShortcutManager display lists, and initGUI then builds the tabs and the
 * key editing panel on those models. Selecting an action reloads the currently assigned keys list
 * and the description text. Pressing a key in the entry field checks it against the four-key
 * limit, the manager's allowed-check and existing conflicts, and stores the conflict state that
 * the Assign button reads later. Each edit (assign, reassign, remove and set primary) goes to the
 * manager along with the template and modified settings maps, and the keys list is then reloaded
 * from the manager.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarActionItem;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutMode;
import com.torvodor.viewer.command.ViewerCommand;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.common.RoundedTextField;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.PreferenceDto;
import com.zennerel.pacs.services.TemplatedUserManagementService;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A modal dialog that is also the selection listener for both action lists. The one valueChanged
 * handles events from either tab, and getSelectedAction looks at the visible tab to decide which
 * list's selection counts.
 */
public class CustomizeKeyboardShortcutsDialog extends SynthDialogAlwaysOnTopHack implements ListSelectionListener {
	private static final long	serialVersionUID	= 2751102202851623479L;
	/**
	 * Used as the parent for confirmation prompts and for the view-all dialog. Both the
	 * constructor and showDialog reject an owner that is null or has no parent.
	 */
	private ImageViewerContentPane itsOwner;
    /**
     * Chooses which tab is shown first and is passed on to the view-all dialog. Any value other
     * than IMAGE_REVIEW opens the Non-Image Review tab.
     */
    private KeyboardShortcutMode.UserContext itsUserContext;
    private DefaultListModel itsImageReviewActionsListModel;
    private DefaultListModel itsNonImageReviewActionsListModel;
    /**
     * Backs the currently-assigned-keys list. Only updateCurrentlyAssignedKeyboardShortcutsList
     * fills it, adding a " (Primary)" suffix to the first entry, and its size is what the four-key
     * limit checks.
     */
    private DefaultListModel itsCurrentKeysListModel;
    private JPanel itsMainPanel;
    private JTabbedPane itsActionsTabbedJPane;
    private JScrollPane itsImageReviewActionsListJScrollPane;
    private JScrollPane itsNonImageReviewActionsListJScrollPane;
    private JList itsImageReviewActionsListJList;
    private JList itsNonImageReviewActionsListJList;
    private JPanel itsNewAndAssignedKeysJPanel;
    private JLabel itsNewShortcutKeyJLabel;
    private RoundedTextField itsNewShortcutKeyRoundedTextField;
    private JTextArea itsNewShortcutKeyValidityJTextArea;
    private JButton itsAssignNewShortcutKeyJButton;
    private JLabel itsCurrentKeysJLabel;
    private JList itsCurrentKeysJList;
    private JButton itsRemoveJButton;
    private JButton itsSetPrimaryJButton;
    private JLabel itsDescriptionJLabel;
    private JPanel itsDescriptionJPanel;
    private JTextArea itsDescriptionJTextArea;
    private JPanel itsBottomButtonsJPanel;
    private JButton itsRestoreDefaultsButton;
    private JButton itsCloseButton;
    private JButton itsViewAllAssignedJButton;
    /**
     * Comma-separated names of the commands that already use the captured key, as built by
     * getConflictString. A null or empty value means there is no conflict; a non-empty value makes
     * Assign ask for confirmation and call reassign instead of add.
     */
    private String itsConflictCommand;
    /**
     * True only when every conflicting command reported by the manager is flagged true, and also
     * true for an empty conflict map. Assign is enabled only while this flag and the allowed-check
     * both hold.
     */
    private boolean itsCanReassign;
    
    /**
     * These settings maps are passed unchanged to each KeyboardShortcutManager call, and either
     * may be null. Reset removes the shortcut entry from the maps only when both are non-null; a
     * null template map makes reset call the server for the logged-in user instead.
     */
    private HashMap<String, PreferenceDto> itsModifiedSettings = null;
    private HashMap<String, PreferenceDto> itsTemplateSettings = null;
    /**
     * The user identifier for the server-side reset on the template-settings path. It is used only
     * when isTemplatePreference is false.
     */
    private String itsPreferenceIdentifier;
    /**
     * Nullable. A null or true value stops reset from calling the server when template settings
     * are present.
     */
    private Boolean isTemplatePreference;
    /**
     * Looked up once from the client cache for the server root URL, and used only by
     * resetAllKeyboardShortcuts.
     */
    private final TemplatedUserManagementService itsTemplatedUserManagementService;
    
    /** Creates a new keyboard shortcut customization dialog. */
    public CustomizeKeyboardShortcutsDialog(ImageViewerContentPane theOwner,
            KeyboardShortcutMode.UserContext theUserContext, HashMap<String, PreferenceDto> templateSettings, HashMap<String, PreferenceDto> modifiedSettings, String thePreferenceIdentifier, Boolean isTemplatePreference) {
        // Rejects a bad owner before any field is set; showDialog makes the same check.
        if ((theOwner == null) || (theOwner.getParent() == null))
            throw new IllegalArgumentException("The owner of the dialog does not exist");
        itsOwner = theOwner;
        itsUserContext = theUserContext;
        this.itsTemplateSettings = templateSettings;
        this.itsModifiedSettings = modifiedSettings;
        this.itsPreferenceIdentifier = thePreferenceIdentifier;
        this.isTemplatePreference = isTemplatePreference;
        // The service is fetched at construction, even though only a confirmed reset uses it.
        this.itsTemplatedUserManagementService = WebServiceClientCache.getInstance().getTemplateUserManagementService(ViewerApplication.getServerRootURL());
        // initModel must run before initGUI. The lists are built on these models, and adding the
        // first tab fires handleTabSelection, which empties itsCurrentKeysListModel.
        initModel();
        initGUI();
    }
    
    /** Populate the model with the data required by the dialog: the image review
     * and non-image review action lists and the currently assigned keys list.
     */
    private void initModel() {
        // Each pair from the manager's display list becomes one list item. Its description comes
        // from the toolbar action when one exists for the code, and otherwise from the viewer
        // command itself.
        itsImageReviewActionsListModel = new DefaultListModel();
        ArrayList<KeyboardShortcutManager.PrefixCommandCodePair> aImgReviewDisplayList = KeyboardShortcutManager.getInstance().getDisplayList(KeyboardShortcutMode.UserContext.IMAGE_REVIEW, false);
        ActionButtonManager actionButtonManager = ActionButtonManager.getInstance();
        
        for (KeyboardShortcutManager.PrefixCommandCodePair aPair:aImgReviewDisplayList) {
            String aCommandCode = aPair.getCommandCode();
            String aDisplayPrefix = aPair.getDisplayPrefix();
            String aCommandDescription = null;
            ViewerCommand aViewerCommand = ViewerCommand.getViewerCommand(aCommandCode);
            // The command is looked up a second time to get its name, which is read straight off
            // the lookup result, so each code in the display list is expected to resolve to a
            // command.
            String aCommandName = ViewerCommand.getViewerCommand(aCommandCode).getCommandName();
            ToolBarActionItem toolBarAction = actionButtonManager.getToolBarAction(aCommandCode);
            // When a toolbar action exists, its description is used whatever its value.
            if (toolBarAction != null)
                aCommandDescription = toolBarAction.getDescription();
            else
                aCommandDescription = aViewerCommand.getDescription();
            itsImageReviewActionsListModel.addElement(new KeyboardShortcutActionListItem(aCommandCode, aDisplayPrefix, aCommandName, aCommandDescription));
        } 
        
        // Sorted by display text (prefix, then name), so the tab shows actions alphabetically
        // rather than in the manager's order.
        this.sortListModel(itsImageReviewActionsListModel);
        
        itsNonImageReviewActionsListModel = new DefaultListModel();
        // Built the same way as the image review list, but from the NON_IMAGE_REVIEW display list.
        ArrayList<KeyboardShortcutManager.PrefixCommandCodePair> aNonImgReviewDisplayList = KeyboardShortcutManager.getInstance().getDisplayList(KeyboardShortcutMode.UserContext.NON_IMAGE_REVIEW, false);
        for (KeyboardShortcutManager.PrefixCommandCodePair aPair:aNonImgReviewDisplayList) {
            String aCommandCode = aPair.getCommandCode();
            String aDisplayPrefix = aPair.getDisplayPrefix();
            String aCommandDescription = null;
            ViewerCommand aViewerCommand = ViewerCommand.getViewerCommand(aCommandCode);
            String aCommandName = ViewerCommand.getViewerCommand(aCommandCode).getCommandName();
            ToolBarActionItem toolBarAction = actionButtonManager.getToolBarAction(aCommandCode);
            if (toolBarAction != null)
                aCommandDescription = toolBarAction.getDescription();
            else
                aCommandDescription = aViewerCommand.getDescription();
            itsNonImageReviewActionsListModel.addElement(new KeyboardShortcutActionListItem(aCommandCode, aDisplayPrefix, aCommandName, aCommandDescription));
        }
        this.sortListModel(itsNonImageReviewActionsListModel);
        // Starts empty and is filled once an action is selected.
        itsCurrentKeysListModel = new DefaultListModel();
    }
    
    /** Show the keyboard shortcut customization dialog.
     * @param theOwner the owner of the dialog
     */
    public static void showDialog(ImageViewerContentPane theOwner, KeyboardShortcutMode.UserContext theUserContext, HashMap<String, PreferenceDto> templateSettings, HashMap<String, PreferenceDto> modifiedSettings, String thePreferenceIdentifier, Boolean isTemplatePreference) {
        // Checked here as well, so the look-and-feel switch below is skipped when the owner is
        // bad.
        if ((theOwner == null) || (theOwner.getParent() == null))
            throw new IllegalArgumentException("The owner of the dialog does not exist");
        // Applied before the constructor creates any components, so those components are built
        // under this look and feel.
        LookAndFeelManager.setSynthLookAndFeel();
        CustomizeKeyboardShortcutsDialog aDialog = new CustomizeKeyboardShortcutsDialog(theOwner, theUserContext, templateSettings, modifiedSettings, thePreferenceIdentifier, isTemplatePreference);
        aDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        aDialog.pack();
        // The dialog is modal (initGUI sets this), so this call blocks until Close or the window's
        // close button disposes the dialog.
        aDialog.setVisible(true);
    }
    
    private void initGUI() {
        //modify the title of this dialog
        String aTitle = "Customize Keyboard Shortcuts";
        {
            // The prefix is always added, so the title is always "User Preferences: Customize
            // Keyboard Shortcuts".
            aTitle = "User Preferences: " + aTitle;
        }
        
        this.setTitle(aTitle);
        setModal(true); // make it so everything that is behind us (has lower index)
                        // can not be edited.
        this.setAlwaysOnTop(true); // make sure this is always top level window in application    
        itsMainPanel = new JPanel();
        getContentPane().add(itsMainPanel, BorderLayout.CENTER);
        GridBagLayout itsMainPanelLayout = new GridBagLayout();
        itsMainPanel.setPreferredSize(new Dimension(715, 550));
        setMinimumSize(new Dimension(780, 580));
        // The grid has four columns: 5-pixel margins at 0 and 3, the action tabs in column 1 and
        // the editing controls in column 2. Row 1 carries all the vertical weight, so extra height
        // goes there.
        itsMainPanelLayout.rowWeights = new double[] {0.0, 1.0, 0.0, 0.0, 0.0};
        itsMainPanelLayout.rowHeights = new int[] {27, 18, 85, 53, 23};
        itsMainPanelLayout.columnWeights = new double[] {0.0, 0.5, 0.5, 0.0};
        itsMainPanelLayout.columnWidths = new int[] {5, 310, 377, 5};
        itsMainPanel.setLayout(itsMainPanelLayout);
        itsActionsTabbedJPane = new JTabbedPane();
        itsActionsTabbedJPane.setName("DialogTabbedPane");
        // This listener is registered before any tab is added, so it also runs when the first tab
        // is added and selected. That is why handleTabSelection must cope with controls that do
        // not exist yet.
        itsActionsTabbedJPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent theTabSelectionEvent) {
                handleTabSelection(theTabSelectionEvent);
            }
        });
        // The tabs span all five rows of column 1, leaving column 2 for the keys panel, the
        // description and the buttons.
        itsMainPanel.add(itsActionsTabbedJPane, new GridBagConstraints(1, 0, 1,
                5, 0.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(10, 0, 10, 10), 0, 0));

        itsActionsTabbedJPane.setBorder(new EmptyBorder(5,5,5,5));
        
        itsImageReviewActionsListJList = new JList(itsImageReviewActionsListModel);
        itsMainPanel.add(itsImageReviewActionsListJList,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        itsImageReviewActionsListJScrollPane = new JScrollPane(itsImageReviewActionsListJList);
        itsImageReviewActionsListJScrollPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        itsActionsTabbedJPane.addTab("Image Review", null, itsImageReviewActionsListJScrollPane, null);
        // Single selection ensures each list holds at most one selected action.
        itsImageReviewActionsListJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // This dialog's valueChanged handles selection in both lists.
        itsImageReviewActionsListJList.addListSelectionListener(this);
        
        itsNonImageReviewActionsListJList = new JList(itsNonImageReviewActionsListModel);
        itsNonImageReviewActionsListJScrollPane = new JScrollPane(itsNonImageReviewActionsListJList);
        itsNonImageReviewActionsListJScrollPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        itsActionsTabbedJPane.addTab("Non-Image Review", null, itsNonImageReviewActionsListJScrollPane, null);
        itsNonImageReviewActionsListJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        itsNonImageReviewActionsListJList.addListSelectionListener(this);
        // Opens on the tab that matches the caller's context. Switching to the second tab here
        // fires handleTabSelection again.
        if (itsUserContext == KeyboardShortcutMode.UserContext.IMAGE_REVIEW)
            itsActionsTabbedJPane.setSelectedComponent(itsImageReviewActionsListJScrollPane);
        else {
            itsActionsTabbedJPane.setSelectedComponent(itsNonImageReviewActionsListJScrollPane);
            itsActionsTabbedJPane.setPreferredSize(new Dimension(350, 490));
        }
        // The keys panel sits in row 0 of column 2, below a 38-pixel top inset. Rows 2 to 4 hold
        // the description label, the description panel and the bottom buttons.
        itsMainPanel.add(getItsNewAndAssignedKeysJPanel(),
                new GridBagConstraints(2, 0, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(38, 0, 0, 0), 0, 0));
        itsDescriptionJLabel = new JLabel();
        itsMainPanel.add(itsDescriptionJLabel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        itsDescriptionJLabel.setText("Description:");
        itsMainPanel.add(getItsDescriptionJPanel(),
                new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        itsMainPanel.add(getItsBottomButtonsJPanel(),
                new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
                        GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 15, 0), 0, 0));
    }
    
    /** Handles tab selection changes.
     * @param theTabSelectionEvent tab selection change event
     */
    private void handleTabSelection(ChangeEvent theTabSelectionEvent) {
        // Clears the selection in the tab now shown, so each tab switch starts with no action
        // selected. valueChanged ignores the empty selection that results.
        if (itsActionsTabbedJPane.getSelectedComponent() == itsImageReviewActionsListJScrollPane)
            itsImageReviewActionsListJList.clearSelection();
        else
            itsNonImageReviewActionsListJList.clearSelection();
        // During initGUI's first tab event these controls are still null, so the entry field is
        // reset only once the keys panel exists.
        if (itsNewShortcutKeyRoundedTextField != null) {
            itsNewShortcutKeyRoundedTextField.setText("");
            itsNewShortcutKeyValidityJTextArea.setText("");
            itsConflictCommand = null;
            itsCanReassign = false;
            itsAssignNewShortcutKeyJButton.setEnabled(false);
        }
        // Passing null empties the current keys list, because there is no selected action to show
        // keys for.
        this.updateCurrentlyAssignedKeyboardShortcutsList(null);
        if (itsDescriptionJTextArea != null)
            itsDescriptionJTextArea.setText("");
    }
    
    private void resetAllKeyboardShortcuts() {
        String aWarningMsg = "You are about to reset your keyboard shortcut preferences to the values currently defined in the site preferences.\n" +
        "All of your current keyboard shortcut preference values will be lost.\n" +
        "Choose Ok to continue.";
        // Always-on-top is turned off so the confirmation can stack above this dialog. It is
        // turned back on at the end, whichever button is chosen.
        setAlwaysOnTop(false);
        LookAndFeelManager.setSynthLookAndFeel();
        int aSelection = JOptionPane.showConfirmDialog(itsOwner, aWarningMsg, "Reset Preferences", JOptionPane.OK_CANCEL_OPTION);
        if (aSelection == JOptionPane.OK_OPTION) {
            //remove the keyboard shortcut prefs
            List<String> aResetPreferenceList = new ArrayList<String>();
            // Only the userKeyboardShortCuts preference is reset.
            aResetPreferenceList.add("userKeyboardShortCuts");
        	// with settings maps present remove the preference from them, otherwise from the preference manager
        	if (((this.itsTemplateSettings != null) && (this.itsModifiedSettings != null))
        			) {
        		for (String aPreferenceString : aResetPreferenceList) {
        			if (itsModifiedSettings.containsKey(aPreferenceString)) {
        				itsModifiedSettings.remove(aPreferenceString);
        			}
        			if (itsTemplateSettings.containsKey(aPreferenceString)) {
        				itsTemplateSettings.remove(aPreferenceString);
        			}
        		}
        	}
        	else {
        		for (String aPreferenceString : aResetPreferenceList) {
        			PreferenceManager.getInstance().removePreference(aPreferenceString);
        		}
        	}
        	// With no template map, the logged-in user's preference is reset on the server. With a
        	// template map, the reset is for itsPreferenceIdentifier, and only when the service
        	// exists and isTemplatePreference is exactly false; in every other case the server is
        	// not called.
        	if (itsTemplateSettings == null) {
	            String aUserName = PreferenceManager.getInstance().getUserLoginName(ViewerApplication.getServerRootURL());
	            itsTemplatedUserManagementService.resetPreferencesForUser(aUserName, aResetPreferenceList);
        	}
        	else if ((itsTemplatedUserManagementService != null) && (isTemplatePreference != null) && (!isTemplatePreference)) {
        		itsTemplatedUserManagementService.resetPreferencesForUser(itsPreferenceIdentifier, aResetPreferenceList);
        	}
            //repaint list to ensure user sees preferences were reset
            this.updateCurrentlyAssignedKeyboardShortcutsList(getSelectedAction());
        }
        setAlwaysOnTop(true);
    }
    
    /** Sets the primary keyboard shortcut for the selected action.
     * @param theActionEvent event that triggered this call.
     */
    private void setPrimaryKeyboardShortcut(ActionEvent theActionEvent) {
        // An action must be selected. Set Primary is enabled only for a selected entry without the
        // Primary suffix, so the list text is passed to the manager unchanged.
        KeyboardShortcutActionListItem aSelectedAction = getSelectedAction();
        String aKeyStringToPromote = (String)itsCurrentKeysJList.getSelectedValue();
        setAlwaysOnTop(false);
        // The manager applies the change against the settings maps. The list is then reloaded, so
        // the Primary marker follows the manager's new first key.
        KeyboardShortcutManager.getInstance().setPrimaryKeyboardShortcut(aSelectedAction.getCommandCode(), aKeyStringToPromote
        		, itsTemplateSettings, itsModifiedSettings);
        this.updateCurrentlyAssignedKeyboardShortcutsList(aSelectedAction);
        setAlwaysOnTop(true);
    }
    
    /** Removes a shortcut key binding for the selected action.
     * @param theActionEvent event that triggered this call.
     */
    private void removeKeyboardShortcut(ActionEvent theActionEvent) {
        KeyboardShortcutActionListItem aSelectedAction = getSelectedAction();
        String aKeyStringToRemove = (String)itsCurrentKeysJList.getSelectedValue();
        // The first entry is shown with " (Primary)" appended, so the suffix is stripped before
        // the manager call. For example, "Ctrl+K (Primary)" becomes "Ctrl+K".
        if (aKeyStringToRemove.endsWith(" (Primary)")) {
            aKeyStringToRemove = aKeyStringToRemove.substring(0, aKeyStringToRemove.indexOf(" (Primary)"));
        }
        setAlwaysOnTop(false);
        KeyboardShortcutManager.getInstance().removeKeyboardShortcut(aSelectedAction.getCommandCode(), aKeyStringToRemove, true
        		, itsTemplateSettings, itsModifiedSettings);
        this.updateCurrentlyAssignedKeyboardShortcutsList(aSelectedAction);
        setAlwaysOnTop(true);
        // Remove stays disabled until another key in the reloaded list is selected.
        itsRemoveJButton.setEnabled(false);
    }
    
    /** Assigns a new keyboard shortcut to the selected action.
     * @param theActionEvent event that triggered this call.
     */
    private void assignNewKeyboardShortcut(ActionEvent theActionEvent) {
        // Starts as OK, so a key with no conflicts is assigned without asking.
        int aSelection = JOptionPane.OK_OPTION;
        if (!StringUtils.isNullOrEmpty(itsConflictCommand)) {
            // need to reassign
            String aWarningMsg = "Do you want to remove this shortcut from the " + itsConflictCommand + " command?";
            setAlwaysOnTop(false);
            LookAndFeelManager.setSynthLookAndFeel();
            // YES_OPTION and OK_OPTION are both 0 in JOptionPane, so choosing Yes passes the check
            // below. Choosing No or closing the prompt cancels the assignment.
            aSelection =  JOptionPane.showConfirmDialog(itsOwner, aWarningMsg, "Reassign Keyboard Shortcut", JOptionPane.YES_NO_OPTION);
            setAlwaysOnTop(true);
        }
        if (aSelection == JOptionPane.OK_OPTION) {
            setAlwaysOnTop(false);
            KeyboardShortcutActionListItem aSelectedAction = getSelectedAction();
            // A non-empty conflict means the key is taken from the other commands through
            // reassign; otherwise it is simply added. Both calls pass the field text, which is the
            // key string set by processNewKeyShortcutPressed.
            if (!StringUtils.isNullOrEmpty(itsConflictCommand))
                KeyboardShortcutManager.getInstance().reassignKeyboardShortcut(aSelectedAction.getCommandCode(), itsNewShortcutKeyRoundedTextField.getText(), false
        		, itsTemplateSettings, itsModifiedSettings);
            else
                KeyboardShortcutManager.getInstance().addKeyboardShortcut(aSelectedAction.getCommandCode(), itsNewShortcutKeyRoundedTextField.getText(), false
        		, itsTemplateSettings, itsModifiedSettings);
            this.updateCurrentlyAssignedKeyboardShortcutsList(aSelectedAction);
            setAlwaysOnTop(true);
            // The entry state is cleared after a successful assignment, so Assign stays off until
            // a new key is pressed.
            itsAssignNewShortcutKeyJButton.setEnabled(false);
            itsNewShortcutKeyRoundedTextField.setText("");
            itsNewShortcutKeyValidityJTextArea.setText("");
            itsConflictCommand = null;
            itsCanReassign = false;
        }
    }
    
    /** Processes key press events on the new keyboard shortcut entry field.
     * @param theKeyEvent the key event generated for the shortcut key
     */
    private void processNewKeyShortcutPressed(KeyEvent theKeyEvent) {
        boolean anIsAllowed = true;
        theKeyEvent.consume(); // don't let the key event bubble up the object hierarchy
        // With no action selected, the key is swallowed and nothing else changes.
        if (this.getSelectedAction() == null)
        	return;
        // Backspace clears the entry instead of being captured, so it cannot itself be assigned
        // from this field.
        if (theKeyEvent.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            itsAssignNewShortcutKeyJButton.setEnabled(false);
            itsNewShortcutKeyRoundedTextField.setText("");
            itsNewShortcutKeyValidityJTextArea.setText("");
            itsConflictCommand = null;
            return;
        }
        // The key string is shown even when the key is rejected, and the reason appears in the
        // validity area.
        String aKeyString = KeyboardShortcutManager.getInstance().getKeyString(theKeyEvent);
        String aValidityMsg = "";
        // Four keys is the per-action limit. When four entries are already listed, any further key
        // is shown but Assign stays off.
        if (itsCurrentKeysListModel.size() == 4) {
            aValidityMsg = "This action already has the maximum allowed number of keyboard shortcuts (4).";
            anIsAllowed = false;
        } else {
            KeyboardShortcutActionListItem aSelectedAction = getSelectedAction();
            // An empty message from the manager means the key is allowed. Any other text is the
            // rejection reason and is shown to the user as is.
            aValidityMsg = KeyboardShortcutManager.getInstance().isKeyboardShortcutAllowed(aSelectedAction.getCommandCode(), theKeyEvent);
            if (StringUtils.isNullOrEmpty(aValidityMsg)) {
                // Conflicts are looked up against the same settings maps. The map's keys give the
                // conflict text and its values decide itsCanReassign.
                Map<String, Boolean> aConflictCodes = KeyboardShortcutManager.getInstance().getConflictCodesForNewKeyShortcut(aSelectedAction.getCommandCode(), aKeyString
                		, itsTemplateSettings, itsModifiedSettings);
                itsConflictCommand = this.getConflictString(aConflictCodes);
                // Reassigning is possible only if no conflicting command is flagged false. For
                // example, {A=true, B=false} gives false, while an empty map gives true.
                itsCanReassign = !aConflictCodes.containsValue(false);
                if (!StringUtils.isNullOrEmpty(itsConflictCommand))
                    aValidityMsg = "Currently assigned to: " + itsConflictCommand;
            } else
                anIsAllowed = false;
        }
        itsNewShortcutKeyValidityJTextArea.setText(aValidityMsg);
        itsNewShortcutKeyRoundedTextField.setText(aKeyString);
        // Assign needs both the allowed-check and the reassign flag to pass. A key held by a
        // command flagged false shows "Currently assigned to: ..." with Assign disabled.
        itsAssignNewShortcutKeyJButton.setEnabled(anIsAllowed && itsCanReassign);
    }
    
    /**
     * Joins the manager's names for the given codes with ", ", in the map's key iteration order.
     * Codes named Pan and Zoom give "Pan, Zoom" or "Zoom, Pan" depending on that order, and an
     * empty map gives "".
     */
    public String getConflictString(Map<String, Boolean> theConflictingCommandCodes) {
        String aConflictSummary = "";
        for (String aCommandCode:theConflictingCommandCodes.keySet()) {
            String aCommandName = KeyboardShortcutManager.getInstance().getCommandNameByCommandCode(aCommandCode);
            if (!StringUtils.isNullOrEmpty(aConflictSummary))
                aConflictSummary += ", ";
            aConflictSummary += aCommandName;
        }
        return aConflictSummary;
    }
    
    /** Called whenever the value of the selection changes.
     * @param theSelectionEvent change event that occurred
     */
    public void valueChanged(ListSelectionEvent theSelectionEvent) {
        // Both action lists report here. Events whose selected value is not an action item are
        // ignored, and that includes a cleared selection, where the value is null.
        if (!(theSelectionEvent.getSource() instanceof JList))
            return;
        if (!(((JList)theSelectionEvent.getSource()).getSelectedValue() instanceof KeyboardShortcutActionListItem))
            return;
        KeyboardShortcutActionListItem aSource = (KeyboardShortcutActionListItem) ((JList)theSelectionEvent.getSource()).getSelectedValue();
        // Any pending key capture belongs to the previous action, so it is discarded and all key
        // buttons are disabled before the keys list is reloaded.
        itsAssignNewShortcutKeyJButton.setEnabled(false);
        itsNewShortcutKeyRoundedTextField.setText("");
        itsNewShortcutKeyValidityJTextArea.setText("");
        itsConflictCommand = null;
        itsCanReassign = false;
        itsRemoveJButton.setEnabled(false);
        itsSetPrimaryJButton.setEnabled(false);
        this.updateCurrentlyAssignedKeyboardShortcutsList(aSource);
        String aDescription = aSource.getCommandDescription();
        // The description area is rewritten only when the action has a non-empty description.
        if (!StringUtils.isNullOrEmpty(aDescription)) {
            StringBuilder aDescriptionBuilder = new StringBuilder();
            aDescriptionBuilder.append(aDescription);
            // A period is added if missing, and then the supported modes are appended. For
            // example, "Zoom in" becomes "Zoom in.  Applies to mode(s): " followed by the
            // manager's comma-joined modes and a final period.
            if (!aDescription.endsWith("."))
                aDescriptionBuilder.append(".");
            aDescriptionBuilder.append("  Applies to mode(s): ").append(
                    KeyboardShortcutManager.getInstance().getSupportedModes(aSource.getCommandCode(), ","))
                    .append(".");
            itsDescriptionJTextArea.setText(aDescriptionBuilder.toString());
        }
    }
    
    /** Update the list of currently assigned keyboard shortcuts.
     * @param theSource The selected list item to use as the action
     */
    private void updateCurrentlyAssignedKeyboardShortcutsList(KeyboardShortcutActionListItem theSource) {
    	// Always emptied first, so a null source leaves the list empty.
    	itsCurrentKeysListModel.removeAllElements();
        if (theSource != null) {
            List<String> aCurrentKeysList = KeyboardShortcutManager.getCurrentKeyboardShortcutsForCommandCode(theSource.getCommandCode()
            		, itsTemplateSettings, itsModifiedSettings);
            // The manager's first key is treated as primary and is shown with " (Primary)". A
            // result of [A, B] becomes "A (Primary)" and "B", while a null or empty result leaves
            // the list empty.
            if ((aCurrentKeysList != null) && (aCurrentKeysList.size() > 0)) {
                itsCurrentKeysListModel.addElement(aCurrentKeysList.get(0)+" (Primary)");
                for (int i = 1; i < aCurrentKeysList.size(); i++)
                    itsCurrentKeysListModel.addElement(aCurrentKeysList.get(i));
            }
        }
    }
    
    /** Sorts a default list model (by default this list model doesn't have
     * a sort algorithm of its own.
     * @param theListModel the model to sort
     */
    private void sortListModel(DefaultListModel theListModel) {
        // well use this mechanism to sort it.
        Object[] anArray = theListModel.toArray();
        // Arrays.sort on objects orders them by compareTo, here the item's display text, and the
        // sort is stable, so items with equal display text keep the manager's order. The model is
        // then refilled in the sorted order.
        Arrays.sort(anArray);
        theListModel.clear();
        for (Object anItem:anArray)
            theListModel.addElement(anItem);
    }
    
    /** Gets the currently selected action from the selected list.
     * @return currently selected action
     */
    private KeyboardShortcutActionListItem getSelectedAction() {
        KeyboardShortcutActionListItem aSelectedAction = null;
        // Only the list in the visible tab counts, since tab switches clear that tab's selection.
        // A null result means no action is selected.
        if (itsActionsTabbedJPane.getSelectedComponent() == itsImageReviewActionsListJScrollPane)
            aSelectedAction = (KeyboardShortcutActionListItem)itsImageReviewActionsListJList.getSelectedValue();
        else
            aSelectedAction = (KeyboardShortcutActionListItem)itsNonImageReviewActionsListJList.getSelectedValue();
        return aSelectedAction;
    }
	
	/** This method initializes itsViewAllAssignedJButton
	 * 
	 * @return javax.swing.JButton
	 */
	private javax.swing.JButton getItsViewAllAssignedJButton() {
		// Created on the first call and reused on later calls.
		if(itsViewAllAssignedJButton == null) {
			itsViewAllAssignedJButton = WidgetFactory.getInstance().getJButton("View All Assigned");
			itsViewAllAssignedJButton.setToolTipText("View a sortable table of all assigned keyboard shortcuts");
			itsViewAllAssignedJButton.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					viewDialogWithAllAssignedKeyboardShortcuts();
				}
			});
		}
		return itsViewAllAssignedJButton;
	}
	
	private void viewDialogWithAllAssignedKeyboardShortcuts() {
		// Passes the same context and settings maps that this dialog edits.
		DisplayKeyboardShortcutsDialog.showDialog(itsOwner, itsUserContext, itsTemplateSettings, itsModifiedSettings);
	}

    /** This method initializes itsNewAndAssignedKeysJPanel	
     * 	
     * @return javax.swing.JPanel	
     */    
    private JPanel getItsNewAndAssignedKeysJPanel() {
        // Built once. initGUI calls this only after the tabs exist, which is why
        // handleTabSelection must cope with these controls being null.
        if (itsNewAndAssignedKeysJPanel == null) {
            itsNewAndAssignedKeysJPanel = new JPanel();
            GridBagLayout aNewAndAssignedKeysJPanelLayout = new GridBagLayout();
            // Ten rows and two columns. Column 0 holds the entry field, the validity text and the
            // key list; column 1 holds Assign, Remove and Set Primary beside them.
            aNewAndAssignedKeysJPanelLayout.rowWeights = new double[] {0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1};
            aNewAndAssignedKeysJPanelLayout.rowHeights = new int[] {7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
            aNewAndAssignedKeysJPanelLayout.columnWeights = new double[] {0.1, 0.1};
            aNewAndAssignedKeysJPanelLayout.columnWidths = new int[] {7, 7};
            itsNewAndAssignedKeysJPanel.setLayout(aNewAndAssignedKeysJPanelLayout);
            itsNewShortcutKeyJLabel = new JLabel();
            itsNewAndAssignedKeysJPanel.add(itsNewShortcutKeyJLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
            itsNewShortcutKeyJLabel.setText("Press new shortcut key or key sequence:");
            itsNewShortcutKeyRoundedTextField = new RoundedTextField();
            itsNewAndAssignedKeysJPanel.add(itsNewShortcutKeyRoundedTextField, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
            // Only keyPressed does any work. Released and typed events are consumed, so the field
            // never inserts typed characters and shows only the key string set by
            // processNewKeyShortcutPressed.
            itsNewShortcutKeyRoundedTextField.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent theKeyEvent) {
                    processNewKeyShortcutPressed(theKeyEvent);
                }
                public void keyReleased(KeyEvent theKeyEvent) {
                    theKeyEvent.consume();
                }
                public void keyTyped(KeyEvent theKeyEvent) {
                    theKeyEvent.consume();
                }
            });
            itsNewShortcutKeyRoundedTextField.setPreferredSize(new Dimension(283, 23));
            itsNewShortcutKeyValidityJTextArea = new JTextArea();
            itsNewAndAssignedKeysJPanel.add(itsNewShortcutKeyValidityJTextArea, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            itsNewShortcutKeyValidityJTextArea.setBackground(new Color(56, 56, 56));
            itsNewShortcutKeyValidityJTextArea.setForeground(new Color(236, 236, 236));
            itsNewShortcutKeyValidityJTextArea.setPreferredSize(new Dimension(280, 49));
            itsNewShortcutKeyValidityJTextArea.setMinimumSize(new Dimension(280, 14));
            // Read-only and unfocusable, so this area only displays the validity message and never
            // takes keyboard focus from the entry field.
            itsNewShortcutKeyValidityJTextArea.setEditable(false);
            itsNewShortcutKeyValidityJTextArea.setWrapStyleWord(true);
            itsNewShortcutKeyValidityJTextArea.setLineWrap(true);
            itsNewShortcutKeyValidityJTextArea.setFocusable(false);
            itsCurrentKeysJLabel = new JLabel();
            itsNewAndAssignedKeysJPanel.add(itsCurrentKeysJLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
            itsCurrentKeysJLabel.setText("Currently assigned keys:");
            itsCurrentKeysJList = new JList(itsCurrentKeysListModel);
            itsCurrentKeysJList.setName("CurrentKeysJList");
            BorderLayout itsCurrentKeysJListLayout = new BorderLayout();
            // The list spans rows 5 and 6, lining up with Remove in row 5 and Set Primary in row
            // 6.
            itsNewAndAssignedKeysJPanel.add(itsCurrentKeysJList,
            		new GridBagConstraints(0, 5, 1, 2, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            				new Insets(0, 0, 0, 0), 0, 0));
            itsCurrentKeysJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            itsCurrentKeysJList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent theSelectionEvent) {
                    // Adjusting events are skipped, so the buttons are updated only from the
                    // settled selection.
                    if (theSelectionEvent.getValueIsAdjusting())
                        return;
                    Object aNewSelection = ((JList)theSelectionEvent.getSource()).getSelectedValue();
                    if (aNewSelection != null) {
                        // The primary entry cannot be promoted again, so Set Primary is enabled
                        // only for the other entries. Remove is allowed for any entry.
                        if (!((String)aNewSelection).endsWith("(Primary)"))
                            itsSetPrimaryJButton.setEnabled(true);
                        else
                            itsSetPrimaryJButton.setEnabled(false);
                        itsRemoveJButton.setEnabled(true);
                    } else {
                    	// No selection, as after the list is reloaded or emptied, disables both
                    	// buttons.
                    	itsSetPrimaryJButton.setEnabled(false);
                    	itsRemoveJButton.setEnabled(false);
                    }
                }
            });
            itsCurrentKeysJList.setPreferredSize(new Dimension(280, 70));
            itsCurrentKeysJList.setLayout(itsCurrentKeysJListLayout);
            itsCurrentKeysJList.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
            itsRemoveJButton = WidgetFactory.getInstance().getJButton("Remove");
            BorderLayout itsRemoveJButtonLayout = new BorderLayout();
            itsNewAndAssignedKeysJPanel.add(itsRemoveJButton,
            		new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            				new Insets(0, 5, 0, 0), 0, 0));
            itsRemoveJButton.setLayout(itsRemoveJButtonLayout);
            itsRemoveJButton.setEnabled(false);
            itsRemoveJButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent theActionEvent) {
                    removeKeyboardShortcut(theActionEvent);
                }
            });
            itsSetPrimaryJButton = WidgetFactory.getInstance().getJButton("Set Primary");
            itsSetPrimaryJButton.setToolTipText("Display this keyboard shortcut in menus and toolbar button help text");
            BorderLayout itsSetPrimaryJButtonLayout = new BorderLayout();
            itsNewAndAssignedKeysJPanel.add(itsSetPrimaryJButton,
            		new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
            				new Insets(0, 5, 0, 0), 0, 0));
            itsSetPrimaryJButton.setLayout(itsSetPrimaryJButtonLayout);
            itsSetPrimaryJButton.setEnabled(false);
            itsSetPrimaryJButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent theActionEvent) {
                    setPrimaryKeyboardShortcut(theActionEvent);
                }
            });
            // Starts disabled. Among the handlers shown, only processNewKeyShortcutPressed enables
            // it.
            itsAssignNewShortcutKeyJButton = WidgetFactory.getInstance().getJButton("Assign");
            itsNewAndAssignedKeysJPanel.add(itsAssignNewShortcutKeyJButton,
            		new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            				new Insets(0, 5, 0, 0), 0, 0));
            itsAssignNewShortcutKeyJButton.setEnabled(false);
            itsAssignNewShortcutKeyJButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent theActionEvent) {
                    assignNewKeyboardShortcut(theActionEvent);
                }
            });
        }
        return itsNewAndAssignedKeysJPanel;
    }

    /** This method initializes itsDescriptionJPanel	
     * 	
     * @return javax.swing.JPanel	
     */    
    private JPanel getItsDescriptionJPanel() {
        // Built once. The text area is read-only, valueChanged fills it and handleTabSelection
        // empties it.
        if (itsDescriptionJPanel == null) {
            itsDescriptionJPanel = new JPanel();
            itsDescriptionJPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
            itsDescriptionJPanel.setPreferredSize(new java.awt.Dimension(377,85));
            itsDescriptionJTextArea = new JTextArea();
            itsDescriptionJPanel.add(itsDescriptionJTextArea);
            itsDescriptionJTextArea.setPreferredSize(new Dimension(369, 61));
            itsDescriptionJTextArea.setBackground(new Color(56, 56, 56));
            itsDescriptionJTextArea.setForeground(new Color(236, 236, 236));
            itsDescriptionJTextArea.setMinimumSize(new Dimension(362, 14));
            itsDescriptionJTextArea.setEditable(false);
            itsDescriptionJTextArea.setWrapStyleWord(true);
            itsDescriptionJTextArea.setLineWrap(true);
            itsDescriptionJTextArea.setFocusable(false);
        }
        return itsDescriptionJPanel;
    }    
 
    private JPanel getItsBottomButtonsJPanel() {
        // Three columns, left to right: Restore Defaults, View All Assigned and Close.
        if (itsBottomButtonsJPanel == null) {
            itsBottomButtonsJPanel = new JPanel();
            GridBagLayout aBottomButtonsJPanelLayout = new GridBagLayout();
            itsBottomButtonsJPanel.setPreferredSize(new Dimension(378, 33));
            aBottomButtonsJPanelLayout.rowWeights = new double[] {0.1};
            aBottomButtonsJPanelLayout.rowHeights = new int[] {7};
            aBottomButtonsJPanelLayout.columnWeights = new double[] {0.1, 0.1, 0.1};
            aBottomButtonsJPanelLayout.columnWidths = new int[] {7, 7, 7};
            itsBottomButtonsJPanel.setLayout(aBottomButtonsJPanelLayout);
            itsRestoreDefaultsButton = WidgetFactory.getInstance().getJButton("Restore Defaults");
            String aResetTooltipText = "Reset keyboard shortcuts to those currently defined in the site preferences";
            itsRestoreDefaultsButton.setToolTipText(aResetTooltipText);
            itsBottomButtonsJPanel.add(itsRestoreDefaultsButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            itsBottomButtonsJPanel.add(getItsViewAllAssignedJButton(), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            		GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            itsCloseButton = WidgetFactory.getInstance().getJButton("Close");
            itsBottomButtonsJPanel.add(itsCloseButton,
                    new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            // Disposing the dialog also ends the modal setVisible call in showDialog.
            itsCloseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dispose(); // just dismiss the dialog
                }
            });
            // Restore Defaults asks for confirmation first; see resetAllKeyboardShortcuts.
            itsRestoreDefaultsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    resetAllKeyboardShortcuts();
                }
            });
        }
        return itsBottomButtonsJPanel;
    } 
 
    /** A class that represents a keyboard shortcut action list item
     * within the system.  Every keyboard shortcut action has an internal
     * command code, a display prefix and command name.
     */    
    public class KeyboardShortcutActionListItem implements Comparable<KeyboardShortcutActionListItem> {
        /**
         * Set only by the constructor. The dialog reads the code and description, and the prefix
         * and name make up the display text.
         */
        private String itsCommandCode;
        private String itsDisplayPrefix;
        private String itsCommandName;
        private String itsCommandDescription;
        
        /**
         * Creates a new KeyboardShortcutActionListItem instance
         * @param theCommandCode the command code for the action
         * @param theDisplayPrefix the display prefix for the action
         * @param theCommandName the command name for the action
         * @param theCommandDescription the command description for the action
         */
        public KeyboardShortcutActionListItem(String theCommandCode, String theDisplayPrefix, String theCommandName, String theCommandDescription) {
            itsCommandCode = theCommandCode;
            itsDisplayPrefix = theDisplayPrefix;
            itsCommandName = theCommandName;
            itsCommandDescription = theCommandDescription;
        }
        
        /**
         * Gets the string representation of this list item.
         * @return the string representation of this list item
         */
        public String toString() {
            // The display text is "prefix: name", or the name alone when the prefix is null or
            // empty. For example, prefix "Zoom" and name "Fit" give "Zoom: Fit", while an empty
            // prefix gives "Fit".
            String aDisplayString = "";
            if (!StringUtils.isNullOrEmpty(itsDisplayPrefix))
                aDisplayString = aDisplayString + itsDisplayPrefix + ": ";
            aDisplayString = aDisplayString + itsCommandName;
            return aDisplayString;
        }
        
        /** Gets the command code for the underlying viewer command.
         * @return the command code for the underlying viewer command
         */
        public String getCommandCode() {
            return itsCommandCode;
        }
        
        /** Gets the description of the action. Used to display to the user when this
         * action is selected.
         * @return Description of the action
         */
        public String getCommandDescription() {
            return itsCommandDescription;
        }

        /** Compares this object with the specified object for order.
         * @param theOtherItem item to compare
         * @return a negative integer, zero, or a positive integer as this object is less than, equal
         *  to, or greater than the specified object.
         */
        public int compareTo(KeyboardShortcutActionListItem theOtherItem) {
            // Orders items by their display text, so the sorted lists match what the user reads.
            // Items with the same text compare as 0 and keep their order in the stable sort.
            return this.toString().compareTo(theOtherItem.toString());
        }
    } 
}
