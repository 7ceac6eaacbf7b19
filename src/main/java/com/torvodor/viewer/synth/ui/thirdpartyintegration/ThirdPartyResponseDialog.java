/*
 * Builds a Swing dialog for third-party response settings, with two event checkboxes at the top, a
 * scrolling column of one ThirdPartyExpandPanel per third-party application in the middle, and
 * Save/Cancel buttons at the bottom. It runs in two modes: when template and modified settings
 * maps are passed in, values are read from those maps and Save writes changes back into the
 * modified map; when both are null, values come from and go to PreferenceManager. The constructor
 * runs initialize before loadResponseConfiguration, which fills itsThirdPartyExpandPanel in the
 * same order as itsResponseConfigurationFromServer. On Save, actionPerformed walks that list again
 * and relies on this order to pair each application with its panel.
 */
package com.torvodor.viewer.synth.ui.thirdpartyintegration;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.integration.xml.ThirdPartyResponseConfigurationInstance;
import com.torvodor.viewer.integration.xml.ThirdPartyResponseConfigurationInstanceManager;
import com.torvodor.viewer.integration.xml.ViewerResponseEvent;
import com.torvodor.viewer.remote.client.ThirdPartyApplication;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.common.DataPanel;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.zennerel.pacs.services.PreferenceDto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

/**
 * 
 * Dialog for Third Party Response configuration
 * 
 */
public class ThirdPartyResponseDialog extends SynthDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Next free GridBag row in itsContentPanel; it advances only when an application is actually
     * added, so null applications leave no empty row.
     */
    private int itsGridRow = 0;

    /**
     * Receives the expand panels; it sits at NORTH of a BorderLayout wrapper inside the scroll
     * pane, so the panels stack at the top rather than being stretched to fill the viewport
     * height.
     */
    private final JPanel itsContentPanel = new JPanel();

    /**
     * Indexed like itsResponseConfigurationFromServer, so slot i belongs to application i; slots
     * for null applications stay null.
     */
    private ThirdPartyExpandPanel[] itsThirdPartyExpandPanel = null;

    /**
     * Kept after loading so that Save can walk the applications in the same order the panels were
     * created.
     */
    private List<ThirdPartyApplication> itsResponseConfigurationFromServer;

    private JCheckBox itsAutoActiveStudyMenuItem;

    private JCheckBox itsStudySwitchEventMenuItem;

    private static final Logger itsLogger = Logger.getLogger(ThirdPartyResponseDialog.class);

    /**
     * Non-null only in template mode; on Save the changed checkbox values are put here as
     * PreferenceDto entries instead of being stored through PreferenceManager.
     */
    private HashMap<String, PreferenceDto> itsModifiedSettings = null;

    /**
     * Supplies fallback values and the final (read-only) flag for each key in template mode.
     */
    private HashMap<String, PreferenceDto> itsTemplateSettings = null;

    /**
     * Constructor.
     * 
     * @param theOwner The owner frame
     * @param theTitle The title of the dialog
     */
    public ThirdPartyResponseDialog(Frame theOwner, String theTitle, HashMap<String, PreferenceDto> modifiedSettings,
            HashMap<String, PreferenceDto> templateSettings) {
        super(theOwner, theTitle);
        // Because the minimum size set next is larger, a Window enlarges itself to it, so the
        // dialog actually opens at 740x500 rather than 700x235.
        setBounds(0, 0, 700, 235);
        setMinimumSize(new Dimension(740, 500));

        itsTemplateSettings = templateSettings;
        itsModifiedSettings = modifiedSettings;
        // initialize must run first because it sets the GridBag layout on itsContentPanel, into
        // which loadResponseConfiguration then adds the application panels.
        initialize();
        loadResponseConfiguration();
    }

    /**
     * Shows the dialog.
     * 
     * @param theOwner The owner frame
     */
    public static void showDialog(JFrame theOwner) {
        LookAndFeelManager.setSynthLookAndFeel();
        // Uses the owner as the positioning anchor and passes null maps, which puts the dialog in
        // PreferenceManager mode.
        showDialog(theOwner, theOwner, null, null);
    }

    /**
     * Shows the dialog.
     * 
     * @param theOwner The owner frame
     * @param theComponent the component
     */
    public static void showDialog(JFrame theOwner, Component theComponent,
            HashMap<String, PreferenceDto> modifiedSettings, HashMap<String, PreferenceDto> templateSettings) {
        LookAndFeelManager.setSynthLookAndFeel();
        final ThirdPartyResponseDialog aDialog = new ThirdPartyResponseDialog(theOwner, "Third Party Application Configuration",
                modifiedSettings, templateSettings);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
            }
        });
        // The dialog is centred over theComponent before being shown.
        aDialog.setLocationRelativeTo(theComponent);
        aDialog.setVisible(true);
    }

    /**
     * Initializes the dialog.
     */
    private void initialize() {
        // Content pane rows: 0 holds the event checkboxes, 1 the scroll pane of applications, and
        // 2 the buttons; only row 1 has non-zero weights, so it takes all extra space on resize.
        GridBagLayout aMainPanelLayout = new GridBagLayout();
        this.getContentPane().setMinimumSize(new Dimension(800, 300));

        JScrollPane aScrollPane = new JScrollPane();
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(itsContentPanel, BorderLayout.NORTH);
        aScrollPane.setViewportView(contentPanel);
        this.getContentPane().setLayout(aMainPanelLayout);
        this.getContentPane().add(aScrollPane,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5),
                        0, 0));

        GridBagLayout aContentPanelLayout = new GridBagLayout();
        itsContentPanel.setLayout(aContentPanelLayout);

        TitledBorder aBorder = new TitledBorder(new EtchedBorder(), "Third Party Response Configuration Preference"); //$NON-NLS-1$
        aBorder.setTitleColor(Color.WHITE);
        contentPanel.setBorder(aBorder);

        JPanel aThirdPartyEventConfigurationPanel = new JPanel();
        GridBagLayout aButtonPaneLayout = new GridBagLayout();
        aThirdPartyEventConfigurationPanel.setLayout(aButtonPaneLayout);
        // Fixed column widths of 538, 100 and 7 pixels, with only the last column weighted, keep
        // the checkbox panel's layout steady while extra width goes to the right edge.
        aButtonPaneLayout.rowWeights = new double[] { 0.1 };
        aButtonPaneLayout.rowHeights = new int[] { 7 };
        aButtonPaneLayout.columnWeights = new double[] { 0.0, 0.0, 0.1 };
        aButtonPaneLayout.columnWidths = new int[] { 538, 100, 7 };
        this.getContentPane().add(aThirdPartyEventConfigurationPanel,
                new GridBagConstraints(0, 0, 6, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5),
                        0, 0));

        TitledBorder aBorder1 = new TitledBorder(new EtchedBorder(), "Third Party Event Configuration Preference");
        aBorder1.setTitleColor(Color.WHITE);
        aThirdPartyEventConfigurationPanel.setBorder(aBorder1);

        // create Active menu item
        Boolean anAutoTrackActiveStudy = getCurrentBooleanPreference("autoTrackActiveStudy", false);
        // Falls back to unchecked if the lookup returns null.
        anAutoTrackActiveStudy = (anAutoTrackActiveStudy != null) ? anAutoTrackActiveStudy.booleanValue() : false;
        itsAutoActiveStudyMenuItem = new JCheckBox("Auto Track Active Study");
        itsAutoActiveStudyMenuItem.setSelected(anAutoTrackActiveStudy);
        // enable only if preference is not read only
        itsAutoActiveStudyMenuItem.setEnabled(!isPreferenceReadOnly("autoTrackActiveStudy"));

        aThirdPartyEventConfigurationPanel.add(itsAutoActiveStudyMenuItem, new GridBagConstraints(0, 1, 6, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 5), 0, 0));

        // create switch setting
        Boolean isStudySwitchEventDuringStudyOpen = getCurrentBooleanPreference("studySwitchEventDuringStudyOpen", false);
        // Same null fallback as for the auto-track checkbox.
        isStudySwitchEventDuringStudyOpen = (isStudySwitchEventDuringStudyOpen != null) ? isStudySwitchEventDuringStudyOpen
                .booleanValue() : false;
        itsStudySwitchEventMenuItem = new JCheckBox("Switch Study during Study Open");
        itsStudySwitchEventMenuItem.setSelected(isStudySwitchEventDuringStudyOpen);
        // enable only if preference is not read only
        itsStudySwitchEventMenuItem.setEnabled(!isPreferenceReadOnly("studySwitchEventDuringStudyOpen"));

        aThirdPartyEventConfigurationPanel.add(itsStudySwitchEventMenuItem, new GridBagConstraints(0, 2, 6, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(5, 5, 5, 5), 0, 0));

        final JPanel aButtonPanel = new JPanel();
        GridBagLayout aButtonPaneLayout1 = new GridBagLayout();
        aButtonPanel.setLayout(aButtonPaneLayout1);
        aButtonPaneLayout1.rowWeights = new double[] { 0.1 };
        aButtonPaneLayout1.rowHeights = new int[] { 7 };
        // The empty first column has the only weight, so it absorbs extra width and pushes Save
        // and Cancel (columns 1 and 2, 100 pixels each) to the right.
        aButtonPaneLayout1.columnWeights = new double[] { 0.1, 0.0, 0.0 };
        aButtonPaneLayout1.columnWidths = new int[] { 0, 100, 100 };
        this.getContentPane().add(aButtonPanel,
                new GridBagConstraints(0, 2, 6, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5),
                        0, 0));

        // The "Save" action command is the only one actionPerformed treats specially; every other
        // command closes the dialog without saving.
        final JButton aOkButton = WidgetFactory.getInstance().getJButton("Save"); //$NON-NLS-1$

        aOkButton.setActionCommand("Save"); //$NON-NLS-1$
        aButtonPanel.add(aOkButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // Pressing Enter in the dialog triggers Save.
        this.getRootPane().setDefaultButton(aOkButton);

        aOkButton.addActionListener(this);
        final JButton aCancelButton = WidgetFactory.getInstance().getJButton("Cancel"); //$NON-NLS-1$
        aCancelButton.setActionCommand("Cancel"); //$NON-NLS-1$
        aButtonPanel.add(aCancelButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 8), 0, 0));
        aCancelButton.addActionListener(this);

    }

    /**
     * Load current preference value. Use preference values in template or local preferences.
     */
    private Boolean getCurrentBooleanPreference(String key, Boolean defaultVal) {
        // Template mode requires both maps to be non-null. A modified value takes precedence over
        // a template value, and a key missing from both yields defaultVal. Boolean.parseBoolean is
        // case-insensitive and false for anything else: "TRUE" gives true, "yes" gives false.
        Boolean currPref = defaultVal;
        // if we're in template mode
        if ((itsTemplateSettings != null) && (itsModifiedSettings != null)) {
            // use modified preference values first
            if (itsModifiedSettings.containsKey(key)) {
                currPref = Boolean.parseBoolean(itsModifiedSettings.get(key).getValue());
                // otherwise use preferences in the template
            } else if (itsTemplateSettings.containsKey(key)) {
                currPref = Boolean.parseBoolean(itsTemplateSettings.get(key).getValue());
            }
            // use preference manager for current preference values
        } else {
            // Outside template mode the answer comes straight from PreferenceManager with the same
            // default.
            currPref = PreferenceManager.getInstance().getPreferenceAsBoolean(key, defaultVal);
        }
        return currPref;
    }

    /**
     * Loads the configuration
     */
    private void loadResponseConfiguration() {
        try {

            int anApplicationIndex = 0;

            ThirdPartyResponseConfigurationInstance aConfigurationManager = null;
            // Chooses the template instance whenever a template map is given and hands it both
            // maps; otherwise the per-user instance is used.
            if (itsTemplateSettings != null) {
                aConfigurationManager = ThirdPartyResponseConfigurationInstanceManager.getTemplateConfigurationInstance();
                aConfigurationManager.initializeTemplate(itsTemplateSettings, itsModifiedSettings);
            } else {
                aConfigurationManager = ThirdPartyResponseConfigurationInstanceManager.getUserConfigurationInstance();
            }

            // Get all the possible responses from server
            itsResponseConfigurationFromServer = aConfigurationManager.getResponseConfigurationFromServer();
            // A null list only logs a warning and leaves itsThirdPartyExpandPanel null; Save then
            // sees the null list, logs again and keeps the dialog open.
            if (itsResponseConfigurationFromServer != null) {
                // get all possible combination of Viewer responses
                List<ViewerResponseEvent> aViewerResponseEventList = aConfigurationManager.getViewerResponseEventList();

                // Sized to the whole list, null entries included, so that array indices match list
                // positions.
                itsThirdPartyExpandPanel = new ThirdPartyExpandPanel[itsResponseConfigurationFromServer.size()];

                for (ThirdPartyApplication aThirdPartyApplication : itsResponseConfigurationFromServer) {
                    // The post-increment gives the applications indices 0, 1, 2 and so on in list
                    // order, including null entries, which keeps the array aligned with the list.
                    addApplication(anApplicationIndex++, aThirdPartyApplication, aViewerResponseEventList, itsModifiedSettings,
                            itsTemplateSettings);
                } // end of for loop
            } else {
                itsLogger.warn("Cannot find Mapped Third Party configuration.");
            }

        } catch (Exception anException) {
            // Any failure is only printed, and the dialog still opens with whatever panels were
            // added before the exception.
            anException.printStackTrace();
        }
    }

    /**
     * Adds an application to the view
     * 
     * @param theApplicationIndex The index of the application
     * @param theThirdPartyApplication The application to add
     */
    private void addApplication(int theApplicationIndex, ThirdPartyApplication theThirdPartyApplication,
            List<ViewerResponseEvent> theViewerResponseEventList, HashMap<String, PreferenceDto> modifiedSettings,
            HashMap<String, PreferenceDto> templateSettings) {
        if (theThirdPartyApplication != null) {
            // A Swing component has only one parent, so adding the expand panel to itsContentPanel
            // further down removes it from this panel; the expand panel ends up in
            // itsContentPanel.
            final DataPanel itsFirstGridPanel = new DataPanel(new BorderLayout());
            itsFirstGridPanel.setOpaque(true);
            itsThirdPartyExpandPanel[theApplicationIndex] = new ThirdPartyExpandPanel(theThirdPartyApplication, theViewerResponseEventList,
                    modifiedSettings, templateSettings);
            // 702 by 30 pixels is the preferred starting size; the GridBag constraints below still
            // stretch the panel horizontally.
            itsThirdPartyExpandPanel[theApplicationIndex].setPreferredSize(new Dimension(702, 30));
            itsThirdPartyExpandPanel[theApplicationIndex].setBackground(new Color(0, 0, 0));
            itsThirdPartyExpandPanel[theApplicationIndex].setVisible(true);
            itsThirdPartyExpandPanel[theApplicationIndex].setOpaque(true);
            itsThirdPartyExpandPanel[theApplicationIndex].setForeground(new Color(255, 255, 255));
            itsFirstGridPanel.add(itsThirdPartyExpandPanel[theApplicationIndex]);

            // A weightx of 1.0 with fill BOTH makes each application row as wide as the content
            // panel; rows are stacked by itsGridRow.
            itsContentPanel.add(itsThirdPartyExpandPanel[theApplicationIndex], new GridBagConstraints(0, itsGridRow, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            itsGridRow++;
        }

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The checkboxes are saved only when their state differs from the current effective value
        // computed by getCurrentBooleanPreference, so unchanged settings are not written.
        if (e.getActionCommand().equals("Save")) { //$NON-NLS-1$
            PreferenceManager aPrefManager = PreferenceManager.getInstance();
            // save switch active study settings if not null and different from what has been saved to preferences
            if (itsAutoActiveStudyMenuItem != null
                    && (itsAutoActiveStudyMenuItem.isSelected() != getCurrentBooleanPreference("autoTrackActiveStudy", false)
                            .booleanValue())) {
                // Requires itsTemplateSettings to be non-null whenever itsModifiedSettings is,
                // because the template map is read below without a null check.
                if (itsModifiedSettings != null) {
                    PreferenceDto prefDto = new PreferenceDto();
                    prefDto.setId("autoTrackActiveStudy");
                    prefDto.setValue(Boolean.toString(itsAutoActiveStudyMenuItem.isSelected()));
                    // When the template has no entry for the key, the new entry is written as not
                    // final.
                    Boolean isPrefFinal = false;
                    if (itsTemplateSettings.containsKey("autoTrackActiveStudy")) {
                        isPrefFinal = itsTemplateSettings.get("autoTrackActiveStudy").isFinal();
                    }
                    prefDto.setFinal(isPrefFinal);
                    itsModifiedSettings.put("autoTrackActiveStudy", prefDto);
                } else {
                    // Outside template mode the value is written through PreferenceManager.
                    aPrefManager.setPreference("autoTrackActiveStudy", itsAutoActiveStudyMenuItem.isSelected(), true);
                }
            }
            // save switch setting setting if not null and different from what has been saved to preferences
            if (itsStudySwitchEventMenuItem != null
                    && (itsStudySwitchEventMenuItem.isSelected() != getCurrentBooleanPreference(
                            "studySwitchEventDuringStudyOpen", false).booleanValue())) {
                // Same template-mode precondition and final-flag handling as for the auto-track
                // setting above.
                if (itsModifiedSettings != null) {
                    PreferenceDto prefDto = new PreferenceDto();
                    prefDto.setId("studySwitchEventDuringStudyOpen");
                    prefDto.setValue(Boolean.toString(itsStudySwitchEventMenuItem.isSelected()));
                    Boolean isPrefFinal = false;
                    if (itsTemplateSettings.containsKey("studySwitchEventDuringStudyOpen")) {
                        isPrefFinal = itsTemplateSettings.get("studySwitchEventDuringStudyOpen").isFinal();
                    }
                    prefDto.setFinal(isPrefFinal);
                    itsModifiedSettings.put("studySwitchEventDuringStudyOpen", prefDto);
                } else {
                    aPrefManager.setPreference("studySwitchEventDuringStudyOpen",
                            itsStudySwitchEventMenuItem.isSelected(), true);
                }
            }

            // Application settings are saved, and the dialog closed, only when the server list is
            // non-empty; otherwise Save logs a warning and the dialog stays open.
            if ((null != itsResponseConfigurationFromServer) && (!itsResponseConfigurationFromServer.isEmpty())) {

                int anApplicationIndex = 0;
                // The same buffer is passed to every savePreference call, so whatever it collects
                // carries over from one application to the next.
                StringBuffer aViewerResponseEvent = new StringBuffer();

                for (ThirdPartyApplication aThirdPartyApplication : itsResponseConfigurationFromServer) {
                    // Null applications have no panel, but the index is still advanced so the next
                    // application is paired with its own array slot.
                    if (aThirdPartyApplication == null) {
                        anApplicationIndex++;
                        continue;
                    }
                    String anApplicationName = aThirdPartyApplication.getApplicationName();
                    // Reads the rows currently edited in this application's panel and wraps them
                    // in a ViewerResponseEvent named after the application.
                    List<ViewerResponseEventData> aViewerResponseEventData = itsThirdPartyExpandPanel[anApplicationIndex++].getData();
                    ViewerResponseEvent aResponseEvent = new ViewerResponseEvent(anApplicationName);
                    aResponseEvent.setResponseEventsList(aViewerResponseEventData);

                    // The instance is chosen by whether the modified map is set, whereas loading
                    // chose it by whether the template map is set.
                    if (itsModifiedSettings != null) {
                        ThirdPartyResponseConfigurationInstanceManager.getTemplateConfigurationInstance().savePreference(aResponseEvent,
                                aViewerResponseEvent);
                    } else {
                        ThirdPartyResponseConfigurationInstanceManager.getUserConfigurationInstance().savePreference(aResponseEvent,
                                aViewerResponseEvent);
                    }
                }

                // Closes the dialog only after every application has been saved.
                this.dispose();
            } else {
                itsLogger.warn("itsResponseConfigurationFromServer is null or empty");
            }
        } else {
            this.dispose();
        }

    }

    /**
     * Check if this preference key is read only or not. If not found, assume its read/write
     * 
     * @param key The preference key
     * @return true if the preference is read only
     */
    public boolean isPreferenceReadOnly(String key) {
        // With a template map, a key's read-only state is its final flag, and a missing key counts
        // as writable; without a template map, PreferenceManager decides.
        if (itsTemplateSettings != null) {
            if (itsTemplateSettings.get(key) != null) {
                return itsTemplateSettings.get(key).isFinal();
            } else {
                return false;
            }
        } else {
            return PreferenceManager.getInstance().isPreferenceReadOnly(key);
        }
    }
}
