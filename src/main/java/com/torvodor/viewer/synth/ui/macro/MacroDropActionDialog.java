/*
 * Collects the fields of a drop action custom command (name, linked XML application, drop
 * location, translation template, event, output type and annotation/overlay flags) and saves it
 * through MacroOsCommandInterface and CustomCommad. The constructor captures the selected command
 * and macro names, then init builds the form with prepareNameFieldPanel followed by
 * prepareUIOnNameFieldPanel and, in edit mode, fills it from the stored command. Three
 * SwingWorkers load suggestion lists for the search boxes off the event thread;
 * itsXMLApplicationNames stays null until the first of them finishes, so code that reads it falls
 * back to a direct MacroManager call. Save runs isValidInput, builds a MacroCustomCommand, then
 * calls saveDropActionCommand, whose validate step decides whether the command is stored and the
 * dialog disposed. Radio-button and linked-application listeners enable, lock or hide fields as
 * the user changes them.
 */
package com.torvodor.viewer.synth.ui.macro;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarActionItem;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.remote.client.XmlIntegrationApplication;
import com.torvodor.viewer.service.ViewerApplication;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.WebServiceClientCache;
import com.zennerel.pacs.services.MacroCustomCommand;
import com.zennerel.pacs.services.MacroCustomCommandKey;
import com.zennerel.pacs.services.MacroDto;
import com.zennerel.pacs.services.MacroStepDto;
import com.zennerel.viewer.synth.ui.ActionButtonManager;
import com.zennerel.viewer.synth.ui.SearchTextBox;
import com.zennerel.viewer.synth.ui.ValueChangeListener;
import com.zennerel.xstream.PacsXStream;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * The mode is fixed at construction by macroAction: OSACTION_EDIT loads the command named by the
 * interface's current selection, and any other value starts with an empty form.
 */
public class MacroDropActionDialog extends SynthDialog {

    /**
     * Helper bound to the same command interface, used for the duplicate-name check, the event
     * command check and the final save.
     */
    private CustomCommad itsCustomCommad = null;

    private static final String DROP_ACTION_DIALOG_TITLE = "Drop Action Dialog";

    private static final String NAME_FIELD_PANEL = "NameFieldPanel";

    private static final String MAIN_PANEL = "MainPanel";

    private transient WidgetFactory widgetFactory = null;

    private transient JButton itsAddButton = null;

    private transient JButton itsCloseButton;

    private transient JTextField itsNameTextField = null;
    
    private transient JTextField itsRefXMLApplicationNameTextField = null;

    private transient JTextField itsDropLocationTextField = null;

    private transient JTextField itsTranslationTemplateTextField = null;
    
    /**
     * Created in the field initializer so it already exists when prepareNameFieldPanel hands it to
     * the linked XML application SearchTextBox.
     */
    private RefXMLApplicationNameListener itsRefXMLApplicationNameListener = new RefXMLApplicationNameListener();

    private transient JTextField itsEventTextField = null;

    /**
     * The XML and both items are created only with the XML integration privilege and stay null
     * otherwise, while the JPEG item is always created.
     */
    private JRadioButtonMenuItem itsXMLRadioButton = null;

    private JRadioButtonMenuItem itsJPEGRadioButton = null;

    private JRadioButtonMenuItem itsBothRadioButton = null;

    /**
     * Both checkboxes start hidden and are only shown by ItemStateHandler; the Save handler stores
     * their value only when they are enabled and selected.
     */
    private transient JCheckBox itsSaveAnnotation = null;

    private transient JCheckBox itsSaveOverlays = null;

    private MacroOsCommandInterface commandInterface = null;

    private MacroManagerPanel.MacroAction macroAction = null;

    private ButtonGroup radioButtonGroup = null;

    /**
     * Name of the command being edited; init empties it in add mode, so the duplicate check in
     * validate and hasValidForEditAction compare against an empty name.
     */
    private String itsSelectedCustomCommandName = "";

    /**
     * Read only by hasValidForNewAction, to tell whether the macro the new action is added to is
     * the primary exam launch macro.
     */
    private String itsSelectedMacroName = "";

    /**
     * Single slot for every validation message and for the primary-launch warning, so each new
     * message replaces the previous one.
     */
    private JLabel itsWarningLabel = null;
    
    private JPanel aNameFieldPanel;

    /**
     * The Java literal holds one backslash; loadCommandValues cuts a stored translation template
     * at its last one.
     */
    private static final String SLASH = "\\";

    private static final Logger itsLogger = Logger.getLogger(MacroDropActionDialog.class);

    private static final String VIEWERXML_INTEGRATION_PROPERTY = "ViewerXMLIntegration.properties";

    /**
     * Allows only letters, digits and whitespace, so "Drop 1" passes and "Drop-1" fails; the empty
     * string would match, but isValidInput rejects an empty name before this test.
     */
    private static final String REGEX = "[a-zA-Z0-9\\s]*";

    /**
     * Shown when the command or macro is tied to the primary exam launch macro, alongside
     * disabling the JPEG and both choices.
     */
    private static final String WARNING_MESSAGE = "<html><font color='red'>A drop action with non-xml steps cannot be used for Primary exam launch.</font></html>";

    /**
     * Seeded as the only initial choice of the linked XML application box so the user can pick "no
     * application"; the listener turns it back into an empty string.
     */
    private static final String EMPTY_PLACEHOLDER = "<NONE>";
    
    /**
     * Null until the application-names worker's done runs, and it stays null if that worker fails.
     */
    private Set<String> itsXMLApplicationNames;

    public MacroDropActionDialog(MacroOsCommandInterface customCommandInterface,
            MacroManagerPanel.MacroAction macroAction) {

        // Must be set before CustomCommad is built, because the helper is constructed from this
        // interface.
        commandInterface = customCommandInterface;
        itsCustomCommad = new CustomCommad(commandInterface);
        this.macroAction = macroAction;
        // Both names are read before init because init, loadCommandValues and the association
        // checks depend on them.
        itsSelectedCustomCommandName = commandInterface.getSelectedCommandName();
        itsSelectedMacroName = commandInterface.getSelectedMacroName();
        init();
    }

    /**
     * Any exception while building or loading is only logged, leaving the dialog with whatever
     * parts were already built.
     */
    private void init() {

        try {
            widgetFactory = WidgetFactory.getInstance();
            initUI();
            if (MacroManagerPanel.MacroAction.OSACTION_EDIT.equals(macroAction)) {
                loadCommandValues();
            } else {
                // Add mode has no original command, so the name is cleared before the new-action
                // association check runs.
                itsSelectedCustomCommandName = "";
                // True when the macro selected for the new action is the primary exam launch
                // macro; only XML output is then allowed.
                if (isCurrentActionValid(false)) {
                    itsBothRadioButton.setEnabled(false);
                    itsJPEGRadioButton.setEnabled(false);
                    itsWarningLabel.setText(WARNING_MESSAGE);
                }
            }
        } catch (Exception e) {
            itsLogger.error("Unable to initialize the Macro Drop action dialog ", e);
        }
    }

    /**
     * Must run after prepareNameFieldPanel, because it reads the name field panel from the map
     * that method returns. Column 0 gets labels for rows 0 to 4, row 5 holds the checkboxes, radio
     * items and warning label, and row 6 holds Save and Close.
     */
    private void prepareUIOnNameFieldPanel(Map<String, JPanel> theSetOfPanels) {

        JPanel aNameFieldPanel = theSetOfPanels.get(NAME_FIELD_PANEL);

        JLabel aNameLabel = widgetFactory.getJLabel();
        aNameFieldPanel.add(aNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        aNameLabel.setText("Name :");
        aNameLabel.setPreferredSize(new Dimension(170, 30));
        
        JLabel aXMLApplicationNameLabel = widgetFactory.getJLabel();
        aNameFieldPanel.add(aXMLApplicationNameLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        aXMLApplicationNameLabel.setText("Linked XML application :");
        aXMLApplicationNameLabel.setPreferredSize(new Dimension(170, 30));

        JLabel aDropLocation = widgetFactory.getJLabel();
        aNameFieldPanel.add(aDropLocation, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        aDropLocation.setText("Drop Location :");
        aDropLocation.setPreferredSize(new Dimension(170, 30));

        JLabel aTranslationTemplateLable = widgetFactory.getJLabel();
        aNameFieldPanel.add(aTranslationTemplateLable, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        aTranslationTemplateLable.setText("Translation Template :");
        aTranslationTemplateLable.setPreferredSize(new Dimension(170, 30));

        JLabel aEventLable = widgetFactory.getJLabel();
        aNameFieldPanel.add(aEventLable, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        aEventLable.setText("Event :");
        aEventLable.setPreferredSize(new Dimension(170, 30));

        // One handler is shared by all three radio items and reads the group's selection, not the
        // event source.
        ItemStateHandler anItemStateHandler = new ItemStateHandler();
        itsSaveAnnotation = widgetFactory.getJCheckBox("Annotation");
        aNameFieldPanel.add(itsSaveAnnotation, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.WEST, new Insets(0, 20, 0, 0), 0, 0));
        // Hidden until ItemStateHandler runs for a radio change other than to XML.
        itsSaveAnnotation.setVisible(false);
        itsSaveOverlays = widgetFactory.getJCheckBox("Overlays");
        aNameFieldPanel.add(itsSaveOverlays, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.WEST, new Insets(0, 185, 0, 0), 0, 0));
        itsSaveOverlays.setVisible(false);

        // Only with this privilege are the XML and both choices added; without it JPEG is the only
        // output type offered.
        if (PreferenceManager.getInstance().hasPrivilege("vw.canuseviewerxmlintegration")) {
            itsXMLRadioButton = widgetFactory.getJRadioButtonMenuItem("XML");
            aNameFieldPanel.add(itsXMLRadioButton, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            // Selected before the listener is attached, so no item event fires for this default
            // and the checkboxes stay hidden.
            itsXMLRadioButton.setSelected(true);
            itsXMLRadioButton.setActionCommand("XML");
            itsXMLRadioButton.addItemListener(anItemStateHandler);

            itsBothRadioButton = widgetFactory.getJRadioButtonMenuItem("both");
            aNameFieldPanel.add(itsBothRadioButton, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.WEST, new Insets(0, 20, 0, 0), 0, 0));
            itsBothRadioButton.setActionCommand("both");
            itsBothRadioButton.addItemListener(anItemStateHandler);
        }

        itsJPEGRadioButton = widgetFactory.getJRadioButtonMenuItem("JPEG");
        aNameFieldPanel.add(itsJPEGRadioButton, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        itsJPEGRadioButton.setActionCommand("JPEG");
        itsJPEGRadioButton.addItemListener(anItemStateHandler);

        itsWarningLabel = new JLabel();
        itsWarningLabel.setPreferredSize(new Dimension(200, 80));
        aNameFieldPanel.add(itsWarningLabel, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.BOTH, new Insets(0, 50, 0, 0), 0, 0));

        // One click handler serves both buttons and tells them apart by event source.
        ActionClickHandler aClickHandler = new ActionClickHandler();

        itsAddButton = widgetFactory.getJButton("Save");
        aNameFieldPanel.add(itsAddButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 60, 2, 0), 0, 0));
        itsAddButton.addActionListener(aClickHandler);

        itsCloseButton = widgetFactory.getJButton("Close");
        aNameFieldPanel.add(itsCloseButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
        itsCloseButton.addActionListener(aClickHandler);

        // The ButtonGroup makes the radio items mutually exclusive, and ItemStateHandler reads the
        // current selection from it.
        radioButtonGroup = new ButtonGroup();

        radioButtonGroup.add(itsXMLRadioButton);
        radioButtonGroup.add(itsJPEGRadioButton);
        radioButtonGroup.add(itsBothRadioButton);
    }

    /**
     * Creates the name field panel with its grid and the five input fields in column 1, rows 0 to
     * 4, starts the three suggestion workers, and returns a new map holding both panels, which the
     * caller uses in place of its own.
     */
    private Map<String, JPanel> prepareNameFieldPanel(Map<String, JPanel> theSetOfPanels) {

        JPanel aMainPanel = theSetOfPanels.get(MAIN_PANEL);
        aNameFieldPanel = new JPanel();

        GridBagLayout jPanel1Layout = new GridBagLayout();
        jPanel1Layout.columnWidths = new int[] { 10, 7 };
        jPanel1Layout.rowHeights = new int[] { 30, 40, 40, 40, 50, 30 };
        jPanel1Layout.columnWeights = new double[] { 0.0, 0.1 };
        jPanel1Layout.rowWeights = new double[] { 0, 0, 0, 0, 0, 0 };

        aMainPanel.add(aNameFieldPanel, new GridBagConstraints(0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        aNameFieldPanel.setLayout(jPanel1Layout);

        itsNameTextField = new JTextField();
        aNameFieldPanel.add(itsNameTextField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        itsNameTextField.setPreferredSize(new Dimension(350, 25));
        
        Set<String> values = new HashSet<String>();
        values.add(EMPTY_PLACEHOLDER);
        // Picking a value in this box reaches
        // RefXMLApplicationNameListener.valueChangeNotification, which fills and locks the
        // dependent fields.
        itsRefXMLApplicationNameTextField = new SearchTextBox(values, itsRefXMLApplicationNameListener, true);
        aNameFieldPanel.add(itsRefXMLApplicationNameTextField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        itsRefXMLApplicationNameTextField.setPreferredSize(new Dimension(350, 25));
                
        // load the XML application names in the background
        SwingWorker<Set<String>, Void> aGetXMLApplicationNamesWorker = new SwingWorker<Set<String>, Void>() {
        	
            // doInBackground runs off the event thread, and done runs on it, so Swing components
            // are only touched in done.
            @Override
            public Set<String> doInBackground() {            
                MacroManager macroManager = MacroManager.getInstance();
                return macroManager.getXMLApplicationNames();
            }

            @Override
            public void done() {
                try {
                	// get rethrows any failure from doInBackground, which is caught and logged;
                	// the cache is set before addValues so the Save handler and the listener can
                	// use it.
                	itsXMLApplicationNames = get();
                    ((SearchTextBox) itsRefXMLApplicationNameTextField).addValues(itsXMLApplicationNames);
                } catch (Exception theException) {
                    itsLogger.error("Error while calling getXMLApplicationNames", theException);
                }
            }
        };

        aGetXMLApplicationNamesWorker.execute();
        
        itsDropLocationTextField = new JTextField();
        aNameFieldPanel.add(itsDropLocationTextField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        itsDropLocationTextField.setPreferredSize(new Dimension(350, 25));

        itsTranslationTemplateTextField = new SearchTextBox(new HashSet<String>());
        aNameFieldPanel.add(itsTranslationTemplateTextField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        itsTranslationTemplateTextField.setPreferredSize(new Dimension(350, 25));

        // Translation template suggestions load the same way; on failure the box keeps its empty
        // suggestion set.
        SwingWorker<Set<String>, Void> aGetTranslationTemplatesWorker = new SwingWorker<Set<String>, Void>() {

            @Override
            public Set<String> doInBackground() {
                MacroManager macroManager = MacroManager.getInstance();
                return macroManager.getTranslationTemplates();
            }

            @Override
            public void done() {
                try {
                    ((SearchTextBox) itsTranslationTemplateTextField).addValues(get());
                } catch (Exception theException) {
                    itsLogger.error("Error while calling getTranslationTemplates", theException);
                }
            }
        };

        aGetTranslationTemplatesWorker.execute();

        itsEventTextField = new SearchTextBox(new HashSet<String>());

        aNameFieldPanel.add(itsEventTextField, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        itsEventTextField.setPreferredSize(new Dimension(350, 25));

        // Event suggestions for the event box load the same way, with failures only logged.
        SwingWorker<Set<String>, Void> aGetAllCustomEventWorker = new SwingWorker<Set<String>, Void>() {

            @Override
            public Set<String> doInBackground() {
                MacroManager macroManager = MacroManager.getInstance();
                return macroManager.getAllCustomEvent();
            }

            @Override
            public void done() {
                try {
                    ((SearchTextBox) itsEventTextField).addValues(get());
                } catch (Exception theException) {
                    itsLogger.error("Error while calling getAllCustomEvent", theException);
                }
            }
        };

        aGetAllCustomEventWorker.execute();

        // The map is keyed by the two panel constants so prepareUIOnNameFieldPanel can look up the
        // name field panel.
        Map<String, JPanel> aPanels = new HashMap<String, JPanel>();
        aPanels.put(MAIN_PANEL, aMainPanel);
        aPanels.put(NAME_FIELD_PANEL, aNameFieldPanel);

        return aPanels;
    }

    /**
     * Sets the fixed dialog size, builds both panels in the required order and places the main
     * panel in the centre of a BorderLayout.
     */
    private void initUI() {

        setTitle(DROP_ACTION_DIALOG_TITLE);
        setPreferredSize(new java.awt.Dimension(560, 3600));
        setMinimumSize(new Dimension(560, 360));
        setMaximumSize(new Dimension(560, 360));
        setResizable(false);

        JPanel aMainPanel = new JPanel();

        Map<String, JPanel> panelMap = new HashMap<String, JPanel>();
        panelMap.put(MAIN_PANEL, aMainPanel);

        // Runs first because it creates the name field panel that prepareUIOnNameFieldPanel adds
        // its labels and buttons to.
        panelMap = prepareNameFieldPanel(panelMap);

        aMainPanel = panelMap.get(MAIN_PANEL);

        prepareUIOnNameFieldPanel(panelMap);

        setLayout(new BorderLayout());
        add(aMainPanel, BorderLayout.CENTER);
    }

    /**
     * Checks run in order and the first failure writes its message to the warning label and
     * returns false: duplicate name, then empty working directory together with empty action, then
     * the event command check.
     */
    private boolean validate(MacroCustomCommand theMacroCustomCommand) {

        boolean isValid = false;
        String aResult = "";
        // Compares the code of the entered name with the code of the original name; in add mode
        // the original name is empty.
        if (itsCustomCommad.isOSCommandNameAlreadyExist(
            MacroManager.getInstance().getCodeByName(theMacroCustomCommand.getKey().getCommandName()),
            MacroManager.getInstance().getCodeByName(itsSelectedCustomCommandName))) {
            itsWarningLabel.setText("<html><font color='red'>Custom Action Name Already Exists</font></html>");
        } else if (StringUtils.isNullOrEmpty(theMacroCustomCommand.getWorkingDirectory()) && StringUtils.isNullOrEmpty(theMacroCustomCommand.getAction())) {
            itsWarningLabel.setText("<html><font color='red'>Working Directory and Commands cannot be empty.</font></html>");
        } else if (!(aResult = itsCustomCommad.isInvalidCommands(itsEventTextField.getText())).equalsIgnoreCase("false")) {
            itsWarningLabel.setText(aResult);
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Checks the form fields in order and shows only the first failure: name present, name
     * matching REGEX, drop location present, then template and event when the selection is not
     * JPEG.
     */
    private Boolean isValidInput() {
        boolean isValidInputs = true;

        if (StringUtils.isNullOrEmpty(itsNameTextField.getText())) {
            itsWarningLabel.setText("<html><font color='red'>Drop action name field is empty.<br>"
                + "Please provide a valid drop action name.</font></html>");

            isValidInputs = false;
        } else if (!itsNameTextField.getText().matches(REGEX)) {
            itsWarningLabel.setText("<html><font color='red'>"
                + "Drop action name field should not contain special characters.<br>"
                + "Please provide a valid drop action name.</font></html>");

            isValidInputs = false;
        } else if (StringUtils.isNullOrEmpty(itsDropLocationTextField.getText())) {
            itsWarningLabel.setText("<html><font color='red'>Drop location field is empty.<br>"
                + "Please provide a valid location name.</font></html>");

            isValidInputs = false;
        } else if (!itsJPEGRadioButton.isSelected()) {
            if (StringUtils.isNullOrEmpty(itsTranslationTemplateTextField.getText())) {
                itsWarningLabel.setText("<html><font color='red'>Translation Template field is empty.<br>"
                    + "Please provide a valid template name.</font></html>");

                isValidInputs = false;
            } else if (StringUtils.isNullOrEmpty(itsEventTextField.getText())) {
                itsWarningLabel.setText("<html><font  color='red'>Event field is empty.<br>"
                    + "Please provide a valid event name.</font></html>");

                isValidInputs = false;
            }
        }
        return isValidInputs;
    }

    /**
     * Stores the command only when validate passes; on failure the dialog stays open with the
     * warning shown.
     */
    private void saveDropActionCommand(MacroCustomCommand theMacroCustomCommnad) {

        if (validate(theMacroCustomCommnad)) {
            if (macroAction.equals(MacroManagerPanel.MacroAction.OSACTION_ADD)) {
                itsCustomCommad.saveCustomCommand(theMacroCustomCommnad);
            } else if (macroAction.equals(MacroManagerPanel.MacroAction.OSACTION_EDIT)) {
                // In edit mode the command stored under the original name's code is removed before
                // the new version is saved.
                commandInterface.removeOsCommand(MacroManager.getInstance().getCodeByName(itsSelectedCustomCommandName));
                itsCustomCommad.saveCustomCommand(theMacroCustomCommnad);
            
            }
            // Runs for any mode once validate passes, passing the new name and the original name
            // so the interface can update its table, and then the dialog closes.
            commandInterface.addOrUpdateSelectionTable(theMacroCustomCommnad.getKey().getCommandName(),
                itsSelectedCustomCommandName, theMacroCustomCommnad.getCommandType());
            dispose();
        }
    }

    /**
     * Fills the form in edit mode from the command stored under itsSelectedCustomCommandName and
     * sets the output type. A missing command leaves the form empty, and any exception is only
     * logged.
     */
    private void loadCommandValues() {

        try {
        	final MacroCustomCommand anOsCommand = MacroManager.getInstance().getOSCommand(itsSelectedCustomCommandName);

            if (anOsCommand != null) {
                itsNameTextField.setText(anOsCommand.getKey().getCommandName());
                itsRefXMLApplicationNameTextField.setText(anOsCommand.getRefXMLApplicationName());
                
                // With a linked XML application, drop location and template come from that
                // application's details, fetched in the background.
                if (!StringUtils.isNullOrEmpty(anOsCommand.getRefXMLApplicationName())) {

                    SwingWorker<XmlIntegrationApplication, Void> aGetXmlIntegrationApplicationWorker = new SwingWorker<XmlIntegrationApplication, Void>() {
                        @Override
                        public XmlIntegrationApplication doInBackground() {
                            MacroManager macroManager = MacroManager.getInstance();
                            return macroManager.getDetailsForXMLApplication(anOsCommand.getRefXMLApplicationName());
                        }

                        @Override
                        public void done() {
                            try {
                            	// The fields are disabled because the linked application supplies
                            	// their values; the tooltips show the full values.
                            	XmlIntegrationApplication xmlIntegrationApp = get();
                                itsDropLocationTextField.setText(xmlIntegrationApp.getOutputPathname());
                                itsTranslationTemplateTextField.setText(xmlIntegrationApp.getOutputTranslationTemplate());
                                itsDropLocationTextField.setEnabled(false);
                                itsTranslationTemplateTextField.setEnabled(false);
                                itsDropLocationTextField.setToolTipText(xmlIntegrationApp.getOutputPathname());
                                itsTranslationTemplateTextField.setToolTipText(xmlIntegrationApp.getOutputTranslationTemplate());
                            } catch (Exception theException) {
                                itsLogger.error("Error while calling getAllCustomEvent", theException);
                            }
                        }
                    };
                    aGetXmlIntegrationApplicationWorker.execute();
                } else {

                    // Without a linked application, the stored working directory is the drop
                    // location.
                    itsDropLocationTextField.setText(anOsCommand.getWorkingDirectory());

                    String aTranslationTemplate = anOsCommand.getTranslationTemplate();

                    if (!StringUtils.isNullOrEmpty(aTranslationTemplate)) {

                        // Keeps only the text before the last backslash, so a stored "Folder\file"
                        // shows as "Folder"; a template without a backslash is shown whole after
                        // trimming.
                        if (aTranslationTemplate.lastIndexOf(SLASH) != -1) {

                            aTranslationTemplate = aTranslationTemplate.substring(0, aTranslationTemplate
                                .lastIndexOf(SLASH));
                        }
                        itsTranslationTemplateTextField.setText(aTranslationTemplate.trim());
                    }
                }

                itsEventTextField.setText(anOsCommand.getAction());
                String aCommandType = anOsCommand.getCommandType();

                // Each stored flag enables and selects its checkbox, although the boxes stay
                // hidden until a radio change other than to XML.
                if (anOsCommand.isSaveAnnotation()) {
                    itsSaveAnnotation.setEnabled(true);
                    itsSaveAnnotation.setSelected(true);
                }
                if (anOsCommand.isSaveOverLays()) {
                    itsSaveOverlays.setEnabled(true);
                    itsSaveOverlays.setSelected(true);
                }

                // XML is already selected by default, so this setSelected fires no item event,
                // while selecting both or JPEG does fire ItemStateHandler and updates the fields.
                if (aCommandType.equalsIgnoreCase("XML")) {
                    itsXMLRadioButton.setSelected(true);
                    // In edit mode the command counts as tied to the primary exam launch macro
                    // when one of that macro's steps names it.
                    if (isCurrentActionValid(true)) {
                        itsBothRadioButton.setEnabled(false);
                        itsJPEGRadioButton.setEnabled(false);
                        itsWarningLabel.setText(WARNING_MESSAGE);
                    }

                } else if (aCommandType.equalsIgnoreCase("both")) {
                    itsBothRadioButton.setSelected(true);
                } else if (aCommandType.equalsIgnoreCase("JPEG")) {
                    itsJPEGRadioButton.setSelected(true);
                }

            }
        } catch (Exception e) {
            itsLogger.error("Exception whild load the custom command values.", e);
        }
    }

    /**
     * Save builds a MacroCustomCommand from the form and hands it to saveDropActionCommand; Close
     * disposes the dialog without saving.
     */
    private class ActionClickHandler implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent theActionEvent) {
            Object aSource = theActionEvent.getSource();

            if (aSource.equals(itsAddButton)) {

                if (isValidInput()) {
                    MacroCustomCommand dropActionCommand = new MacroCustomCommand();
                    
                    //set the XMLApplicationName, if it exists
                    String refXMLApp = itsRefXMLApplicationNameTextField.getText();
                    if (!StringUtils.isNullOrEmpty(refXMLApp)) {
                    	Set<String> allXMLAppNames = itsXMLApplicationNames; 
                        // If the background load has not finished, the names are fetched directly
                        // on the event thread.
                        if (allXMLAppNames == null) {
                            MacroManager macroManager = MacroManager.getInstance();
                            allXMLAppNames = macroManager.getXMLApplicationNames();
                        }
                        if (allXMLAppNames != null && allXMLAppNames.contains(refXMLApp)) {
                            dropActionCommand.setRefXMLApplicationName(refXMLApp);
                        }
                    }

                    dropActionCommand.setWorkingDirectory(itsDropLocationTextField.getText());
                    dropActionCommand.setTranslationTemplate(itsTranslationTemplateTextField.getText());
                    dropActionCommand.setUserId(MacroManager.getInstance().getUserId());
                    dropActionCommand.setAction(itsEventTextField.getText());
                    // Both flags default to false and are switched on below only from enabled,
                    // selected checkboxes.
                    dropActionCommand.setSaveAnnotation(false);
                    dropActionCommand.setSaveOverLays(false);

                    String aDropType = null;

                    // the XML and both buttons exist only with the XML integration privilege
                    if (itsXMLRadioButton != null && itsXMLRadioButton.isSelected()) {
                        // The checks run in the order XML, JPEG, both, and the first selected item
                        // wins.
                        aDropType = "XML";
                    } else if (itsJPEGRadioButton.isSelected()) {
                        aDropType = "JPEG";
                    } else if (itsBothRadioButton != null && itsBothRadioButton.isSelected()) {
                        aDropType = "both";
                    }

                    // Selecting XML disables both checkboxes, so XML commands are always saved
                    // with these flags false.
                    if (itsSaveAnnotation.isEnabled() && itsSaveAnnotation.isSelected()) {
                        dropActionCommand.setSaveAnnotation(true);
                    }
                    if (itsSaveOverlays.isEnabled() && itsSaveOverlays.isSelected()) {
                        dropActionCommand.setSaveOverLays(true);
                    }

                    // The application type is looked up in the server's integration properties,
                    // keyed by the translation template text.
                    String aPropertyKey = dropActionCommand.getTranslationTemplate().toString();
                    dropActionCommand.setApplicationType(getViewerXMLIntegrationpropertiesFromServer(aPropertyKey));
                    MacroCustomCommandKey aCustomCommandKey = new MacroCustomCommandKey();
                    // The command code is derived from the entered name through MacroManager, and
                    // the same code keys the toolbar action.
                    aCustomCommandKey.setCommandCode(MacroManager.getInstance().getCodeByName(itsNameTextField.getText()));
                    aCustomCommandKey.setCommandName(itsNameTextField.getText());
                    dropActionCommand.setKey(aCustomCommandKey);
                    dropActionCommand.setCommandType(aDropType);

                    // The toolbar action is registered here, before saveDropActionCommand runs
                    // validate.
                    ToolBarActionItem aToolBarActionItem = new ToolBarActionItem(aCustomCommandKey.getCommandCode(),
                        "generalToolBarItems");
                    ActionButtonManager.getInstance().addToolBarAction(
                        "DropAction: " + aCustomCommandKey.getCommandCode(), aToolBarActionItem);

                    saveDropActionCommand(dropActionCommand);
                }
            } else if (aSource.equals(itsCloseButton)) {
                dispose();
            }
        }
    }

    /**
     * Downloads the integration properties file as XML, deserializes it into Properties, and
     * splits the value for theKey on commas.
     */
    private String getViewerXMLIntegrationpropertiesFromServer(String theKey) {

        String itsServerURL = ViewerApplication.getServerRootURL();
        try {

            String aViewerXMLProperty = WebServiceClientCache.getInstance()
                .getServerConfigurationServiceClient(itsServerURL).getServerPropertyFile(
                    VIEWERXML_INTEGRATION_PROPERTY);
            PacsXStream aXStream = new PacsXStream();
            Properties aProperties = (Properties) aXStream.fromXML(aViewerXMLProperty);
            String[] aPropertyArray = aProperties.getProperty(theKey, "").split(",");
            String aProperty = "";
            aXStream = null;

            // Only a value of exactly three parts yields a result: "a,b,c" gives "c", while "a,b"
            // or a missing key (split of "" gives one part) gives "".
            if (aPropertyArray.length == 3) {
                aProperty = aPropertyArray[2];
            }
            return aProperty;
        } catch (Exception e) {
            // After a failure the method logs and returns null, so the command's application type
            // is then null.
            itsLogger.error("Could not connect to the server at " + itsServerURL, e);
        }
        return null;
    }

    /**
     * Each radio change first restores the defaults (event editable, checkboxes shown and
     * enabled), then narrows them for the selected type; the both choice keeps the defaults.
     */
    private class ItemStateHandler implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent theItemEvent) {

            String selectedRadioBox = radioButtonGroup.getSelection().getActionCommand();
            itsEventTextField.setEditable(true);
            // The template field stays disabled while a linked XML application is set, because
            // that application supplies the template.
            itsTranslationTemplateTextField.setEnabled(StringUtils.isNullOrEmpty(itsRefXMLApplicationNameTextField.getText()));
            itsSaveOverlays.setEnabled(true);
            itsSaveOverlays.setVisible(true);
            itsSaveAnnotation.setEnabled(true);
            itsSaveAnnotation.setVisible(true);

            // JPEG output takes no event or template, so the event becomes read-only and the
            // template disabled.
            if (selectedRadioBox.equalsIgnoreCase("JPEG")) {
                itsEventTextField.setEditable(false);
                itsTranslationTemplateTextField.setEnabled(false);
            } else if (selectedRadioBox.equalsIgnoreCase("XML")) {
                // XML output saves no annotations or overlays, so both checkboxes are disabled and
                // hidden.
                itsSaveOverlays.setEnabled(false);
                itsSaveOverlays.setVisible(false);
                itsSaveAnnotation.setEnabled(false);
                itsSaveAnnotation.setVisible(false);
            }
        }
    }

    /**
     * Returns true when the current action is tied to the primary exam launch macro, named by the
     * "primaryexamlaunch" preference. It finds macros with that name (ignoring case) and checks
     * their steps with the edit or new-action test.
     */
    private boolean isCurrentActionValid(boolean isEditAction) {
        boolean isAssociated = false;
        List<String> primaryMacroList = null;
        String macroName;
        String macro;
        MacroManager macroManager = MacroManager.getInstance();
        primaryMacroList = macroManager.getPrimaryMacroList();
        List<MacroDto> aMacroList = macroManager.getMacrosList();
        macroName = PreferenceManager.getInstance().getPreference("primaryexamlaunch");

        for (MacroDto aMacroDto : aMacroList) {
            macro = aMacroDto.getMacroName();
            if (!StringUtils.isNullOrEmpty(macro)) {
                if (aMacroDto.getMacroName().equalsIgnoreCase(macroName)) {
                    List<MacroStepDto> aMacroSteps = aMacroDto.getMacroSteps();
                    // The new-action test does not look at the step, so it succeeds on the first
                    // step when it holds; a matching macro with no steps yields false.
                    for (MacroStepDto aMacroStepDto : aMacroSteps) {
                        // For an edit, a step counts only when its trimmed command name equals the
                        // original command name, ignoring case.
                        if (isEditAction && hasValidForEditAction(primaryMacroList, aMacroStepDto.getCommandName(), macro)) {
                            isAssociated = true;
                            break;
                        }
                        if (!isEditAction && hasValidForNewAction(primaryMacroList, macro)) {
                            isAssociated = true;
                            break;
                        }
                    }
                    // Returns at the first matching macro; otherwise the search goes on through
                    // the rest of the list.
                    if (isAssociated) {
                        return isAssociated;
                    }
                }
            }
        }
        return isAssociated;

    }

    /**
     * True when the dialog's selected macro is this macro and the primary macro list contains it;
     * a null or empty list gives false.
     */
    private boolean hasValidForNewAction(List<String> primaryMacroList, String macroName) {
        return !StringUtils.isNullOrEmpty(itsSelectedMacroName) && itsSelectedMacroName.equalsIgnoreCase(macroName)
            && primaryMacroList != null && primaryMacroList.size() > 0 && primaryMacroList.contains(macroName);
    }

    /**
     * True when the step's command name matches the command being edited and the macro is in the
     * primary macro list; in add mode the name is empty, so this is false.
     */
    private boolean hasValidForEditAction(List<String> primaryMacroList, String commandName, String macroName) {
        return !StringUtils.isNullOrEmpty(itsSelectedCustomCommandName)
            && commandName.trim().equalsIgnoreCase(itsSelectedCustomCommandName) && primaryMacroList != null
            && primaryMacroList.size() > 0 && primaryMacroList.contains(macroName);
    }
    
    /**
     * Keeps the drop location and template fields in step with the linked XML application picked
     * in the search box.
     */
    private class RefXMLApplicationNameListener implements ValueChangeListener {    	
    	
    	/*
    	 * Fill in the Drop Location and translation template fields if the Linked
    	 * XML application is set.
    	 */
    	@Override
    	public void valueChangeNotification(String theValue) {       
            // If xml appl name is <NONE>, set it to "" so that the SearchTextBox will clear.
            if (EMPTY_PLACEHOLDER.equals(theValue)) {
            	theValue = "";
            }
            // Both fields are re-enabled first, so a pair locked by an earlier link becomes
            // editable when the link is cleared or changed to an unknown name.
            itsDropLocationTextField.setEnabled(true);
            itsTranslationTemplateTextField.setEnabled(true);

            // Writes the normalized value back, so picking the placeholder empties the box.
            itsRefXMLApplicationNameTextField.setText(theValue);

            itsDropLocationTextField.setToolTipText("");
            itsTranslationTemplateTextField.setToolTipText("");
            // Clearing the link also empties both dependent fields.
            if (StringUtils.isNullOrEmpty(theValue)) {
                itsDropLocationTextField.setText("");
                itsTranslationTemplateTextField.setText("");
            } else {
            	Set<String> allXMLAppNames = itsXMLApplicationNames; 
            	MacroManager macroManager = MacroManager.getInstance();
                // Falls back to a direct fetch when the background name load has not finished.
                if (allXMLAppNames == null) {
                    allXMLAppNames = macroManager.getXMLApplicationNames();
                }

                if (allXMLAppNames != null && allXMLAppNames.contains(theValue)) {
                    // Unlike loadCommandValues, the details are fetched on the calling thread
                    // here; unknown names or null details leave the fields empty and editable.
                    XmlIntegrationApplication xmlIntegrationApp = macroManager.getDetailsForXMLApplication(theValue);
                    if (xmlIntegrationApp != null) {
                        itsDropLocationTextField.setText(xmlIntegrationApp.getOutputPathname());
                        itsTranslationTemplateTextField.setText(xmlIntegrationApp.getOutputTranslationTemplate());
                        itsDropLocationTextField.setEnabled(false);
                        itsTranslationTemplateTextField.setEnabled(false);
                        itsDropLocationTextField.setToolTipText(xmlIntegrationApp.getOutputPathname());
                        itsTranslationTemplateTextField.setToolTipText(xmlIntegrationApp.getOutputTranslationTemplate());
                    }
                }
            }
    	}
    }
}
