package com.torvodor.renderer.presentation.marktation;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.ChestLine;
import com.torvodor.renderer.presentation.NippleLocation;
import com.torvodor.renderer.presentation.PosteriorNippleLine;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.synth.ui.SynthDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * This is the abstract base class for the breast marktation editor. It is implemented by the BreastLocalizationMarktationEditor and
 * BreastTextMarktationEditor classes. Responsible for positioning, displaying and updating the editor, as well as providing a
 * public interface for external use. This class also handles any user interactions such as entering free text, saving changes,
 * canceling changes, selecting a severity, etc.
 */
public abstract class BreastMarktationEditor extends MarktationEditor {

    private static final long serialVersionUID = -2469307219505616341L;

    private static final String LINK_MARKTATIONS_WARNING_MESSAGE = " Findings might not correspond! ";

    /**
     * The text shown to the user while waiting for a location to be determined.
     */
    protected static final String DEFAULT_LOCATION_INFO = "Waiting for the localization information.";

    /**
     * Alert text if the location cannot be determined.
     */
    protected static final String LOCALIZATION_FAILED = "Location cannot be determined automatically.\n" +
                                                        "Edit nipple / chest wall location below, or dictate/type location.";

    private static final String SEND_TO_REPORT_ACTION = "send to report";

    private static final String SAVE = "Save";

    private static final String UPDATE = "Update";

    /**
     * Text of the cancel button
     */
    protected static final String CANCEL_ACTION = "Cancel";

    /**
     * Green used for the benign severity.
     */
    private static final Color COLOR_GREEN = Color.decode("#25a52b");

    /**
     * Warning text for creating new marktation
     */
    private static final String CANCEL_ON_CREATE_WARNING =
                    "You are about to cancel creation of this Marktation. \n Are you sure?";

    /**
     * Warning text for editing existing marktation
     */
    private static final String CANCEL_ON_EDIT_WARNING =
                    "You are about to discard your changes to this Marktation. \n Are you sure?";

    /**
     * The marktation object associated with this marktation editor.
     */
    protected BreastMarktation itsBreastMarktation;

    /**
     * The text associated with the severity group of buttons. These will be specific to each implementation subclass.
     */
    private Set<String> itsTextButtonDisplayNames;

    /**
     * The editable free text text area that allows the user to change or enter free text.
     */
    protected JTextArea itsFreeText;

    /**
     * The text area that contains the automated text (from the localization library).
     */
    protected JTextArea itsLocalizationTextFromLibrary;

    /**
     * The combo box used to link and unlink two marktations.
     */
    private JComboBox<ComboBoxItem> itsLinkComboBox;

    /**
     * The label describing the link combo box.
     */
    private JLabel itsLinkComboBoxLabel;

    /**
     * The save (and send to report) button.
     */
    protected JButton itsSaveAndSendToReportButton;

    /**
     * The title label.
     */
    private JLabel itsTitleLabel;

    private JLabel itsWarningLabel;

    /**
     * Logger.
     */
    private static final Logger itsLogger = Logger.getLogger(BreastMarktationEditor.class);

    /**
     * Constructor for breast marktation editor. It is called by the subclasses.
     *
     * @param theFrame              The owner frame of this editor.
     * @param theFontSize           Font size used for UI text
     * @param theImageWindow        The image window that the marktation is attached to.
     */
    public BreastMarktationEditor(JFrame theFrame, Set<String> theTextButtonDisplayNames, Set<String> theButtonPanelDisplayNames,
                                  int theTextFieldCountInInnerPanel, int theFontSize, BreastMarktation theMarktation,
                                  ImageWindow theImageWindow) {
        super(theFrame, theTextButtonDisplayNames, theButtonPanelDisplayNames, theTextFieldCountInInnerPanel, theFontSize, true, theImageWindow);
        // The location is marked valid from the start.
        setValidLocation(true);
        itsTextButtonDisplayNames = theTextButtonDisplayNames;
        initComponents();
    }

    protected void initComponents() {
        // The title label is expected at position 0 of the title panel; the == null checks keep
        // fields that are already set.
        Component comp = getTitlePanel().getComponent(0);
        if (comp instanceof JLabel && itsTitleLabel == null) {
            itsTitleLabel = (JLabel) comp;
        }
        initializeMainPanelComponents();
        initializeInnerPanelComponents();
        // The save button is expected at position 0 of the button panel and starts disabled until
        // enableSaveButton decides.
        comp = getButtonPanel().getComponent(0);
        if (comp instanceof JButton && itsSaveAndSendToReportButton == null) {
            itsSaveAndSendToReportButton = (JButton) comp;
            itsSaveAndSendToReportButton.setEnabled(false);
        }
        // The warning label stays hidden until setWarningMessage is given a non-empty text.
        itsWarningLabel = new JLabel("");
        itsWarningLabel.setVisible(false);
        itsWarningLabel.setOpaque(true);
        itsWarningLabel.setBackground(Color.RED);
        getButtonPanel().add(itsWarningLabel);
        JRootPane aRootPane = this.getRootPane();
        ActionMap anActionMap = aRootPane.getActionMap();
        // Any existing escape action is removed before this editor binds its own.
        anActionMap.remove("escape");
        final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);

        Action escapeAction = new AbstractAction() {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // The wording depends on whether a severity is already set, i.e. discarding an
                // edit versus abandoning a new marktation.
                String aWarningMessage = isEditMode() ? CANCEL_ON_EDIT_WARNING : CANCEL_ON_CREATE_WARNING;
                final int aConfirmation = SynthDialog.showConfirmDialog(BreastMarktationEditor.this, aWarningMessage,
                                                                        "Merge PACS Workstation", JOptionPane.YES_NO_OPTION,
                                                                        JOptionPane.WARNING_MESSAGE);
                if (aConfirmation == JOptionPane.YES_OPTION) {
                    cancel();
                }
            }
        };
        // WHEN_IN_FOCUSED_WINDOW lets Escape work from any focused child, e.g. the free text area.
        this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "escape");
        this.getRootPane().getActionMap().put("escape", escapeAction);
    }

    public void updateMarktation(BreastMarktation marktation, ImageWindow imageWindow) {
        itsBreastMarktation = marktation;
        setLinkedToDropDownItems(marktation.getUnlinkedMarktations(imageWindow));
        addSpecificInformation();
        // Load linked marktations
        if (itsBreastMarktation.isLinked()) {
            itsFreeText.setText(getFreeText());
            if (marktation.warningOutsideLinkTolerance(true)) {
                setWarningMessage(LINK_MARKTATIONS_WARNING_MESSAGE);
            }
        }
    }

    public void initializeInnerPanelComponents() {
        // The link label and combo box are found by fixed positions 1 and 5 of the inner panel; if
        // those positions hold other types the fields stay null and the link controls are skipped.
        Component comp = getInnerPanel().getComponent(1);

        if (comp instanceof JLabel && itsLinkComboBoxLabel == null) {
            itsLinkComboBoxLabel = (JLabel) comp;
            itsLinkComboBoxLabel.setVisible(false);
        }
        comp = getInnerPanel().getComponent(5);

        if (comp instanceof JComboBox && itsLinkComboBox == null) {
            itsLinkComboBox = (JComboBox<ComboBoxItem>) comp;
            itsLinkComboBox.setVisible(false);
            itsLinkComboBox.addActionListener(this);
        }
    }

    private void initializeMainPanelComponents() {
        // The first JTextArea in the main panel becomes the free text and the second the
        // localization text, so their order in the panel decides which is which.
        for (Component comp : getMainPanel().getComponents()) {
            if (comp instanceof JTextArea) {
                if (itsFreeText == null) {
                    itsFreeText = (JTextArea) comp;

                    itsFreeText.addComponentListener(new ComponentAdapter() {

                        // Wrapped text can grow the area, so the visible dialog is re-packed to
                        // fit it.
                        @Override
                        public void componentResized(ComponentEvent theEvent) {
                            if (getSharedInstance() != null && getSharedInstance().isVisible()) {
                                getSharedInstance().pack();
                            }
                        }
                    });
                    itsFreeText.getDocument().addDocumentListener(new DocumentListener() {

                        @Override
                        public void removeUpdate(DocumentEvent e) {
                            if (itsFreeText.isVisible() && itsFreeText.getText().isEmpty()) {
                                enableSaveButton();
                            }
                        }

                        @Override
                        public void insertUpdate(DocumentEvent e) {
                            // Only an insertion at offset 0, such as the first character typed
                            // into an empty area, checks the save state again; typing further
                            // along does not.
                            if (itsFreeText.isVisible() && !itsFreeText.getText().isEmpty() &&
                                e.getOffset() == 0 && e.getLength() > 0) {
                                enableSaveButton();
                            }
                        }

                        @Override
                        public void changedUpdate(DocumentEvent e) {
                            if (itsFreeText.isVisible() && itsFreeText.getText().isEmpty()) {
                                enableSaveButton();
                            }
                        }
                    });
                    itsFreeText.addFocusListener(new FocusListener() {

                        @Override
                        public void focusGained(FocusEvent e) {
                            getWindowFocusForDictation(true);
                        }

                        @Override
                        public void focusLost(FocusEvent e) {
                            getWindowFocusForDictation(false);
                        }
                    });
                    itsFreeText.requestFocus();
                } else if (itsLocalizationTextFromLibrary == null) {
                    itsLocalizationTextFromLibrary = (JTextArea) comp;

                    itsLocalizationTextFromLibrary.addComponentListener(new ComponentAdapter() {

                        @Override
                        public void componentResized(ComponentEvent theEvent) {
                            if (getSharedInstance() != null && getSharedInstance().isVisible()) {
                                getSharedInstance().pack();
                            }
                        }
                    });
                    itsLocalizationTextFromLibrary.getDocument().addDocumentListener(new DocumentListener() {

                        @Override
                        public void removeUpdate(DocumentEvent e) {
                            if (itsLocalizationTextFromLibrary.isVisible() && itsLocalizationTextFromLibrary.getText().isEmpty()) {
                                enableSaveButton();
                            }
                        }

                        @Override
                        public void insertUpdate(DocumentEvent e) {
                            if (itsLocalizationTextFromLibrary.isVisible() && !itsLocalizationTextFromLibrary.getText().isEmpty() &&
                                e.getOffset() == 0 && e.getLength() > 0) {
                                enableSaveButton();
                            }
                        }

                        @Override
                        public void changedUpdate(DocumentEvent e) {
                            if (itsLocalizationTextFromLibrary.isVisible() && itsLocalizationTextFromLibrary.getText().isEmpty()) {
                                enableSaveButton();
                            }
                        }
                    });
                    itsLocalizationTextFromLibrary.addFocusListener(new FocusListener() {

                        @Override
                        public void focusGained(FocusEvent e) {
                            getWindowFocusForDictation(true);
                        }

                        @Override
                        public void focusLost(FocusEvent e) {
                            getWindowFocusForDictation(false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Makes this marktation editor appear on-screen.
     *
     * @param imageWindow                           The image window that this marktation is attached to
     * @param point                                 Position (in image window coordinate space) of the editor
     * @param unlinkedMarktationsInIpsilateralViewList Other (ipsilateral) marktations in this series.
     */
    public synchronized void showEditor(ImageWindow imageWindow, Point point,
                                        List<Marktation> unlinkedMarktationsInIpsilateralViewList) {
        setOwner(imageWindow);
        // The local font size preference wins; components are resized only when it differs from
        // the current size.
        int newFontSize = PreferenceManager.getInstance().getLocalPreferencesAsInt("marktationEditorFontSize", getFontSize());
        if (newFontSize != getFontSize()) {
            setFontSize(newFontSize);
            setComponentsInComplianceWithFontSize();
        }
        itsFreeText.setText(getFreeText());
        addSpecificInformation();
        setLinkedToDropDownItems(unlinkedMarktationsInIpsilateralViewList);
        // An existing marktation shows the Update text and has its save state checked again.
        if (isEditMode()) {
            itsSaveAndSendToReportButton.setText(getSaveButtonText(false));
            enableSaveButton();
        }
        // The point comes in owner coordinates and is converted in place to screen coordinates, so
        // the caller's Point is changed; the owner must be set first.
        SwingUtilities.convertPointToScreen(point, getCurrentOwner());
        // The editor is kept within bounds before it is placed.
        updateLocationPointWithinBounds(point);
        this.setLocation(point.x, point.y);
        itsFreeText.requestFocus();
        this.setVisible(true);
    }

    public void setLinkedToDropDownItems(List<Marktation> unlinkedMarktationsInIpsilateralViewList) {
        ComboBoxItem linkedItem;
        if (itsLinkComboBox != null) {
            // The listener is detached while the items are cleared so the selection change does
            // not reach actionPerformed and unlink the current marktation.
            itsLinkComboBox.removeActionListener(this);
            itsLinkComboBox.removeAllItems();
            itsLinkComboBox.addActionListener(this);
            if ((unlinkedMarktationsInIpsilateralViewList != null && !unlinkedMarktationsInIpsilateralViewList.isEmpty()) ||
                itsBreastMarktation.isLinked()) {
                itsLinkComboBoxLabel.setVisible(true);
                itsLinkComboBox.setVisible(true);
                // Add the empty (null) item.
                Vector<ComboBoxItem> otherViewUnlinkedMarktations = new Vector<>();
                // linkedItem ends up as either the empty entry or the existing link, so the combo
                // box always opens on the current state.
                linkedItem = null;
                linkedItem = new MarktationEditor.ComboBoxItem(null);
                otherViewUnlinkedMarktations.addElement(linkedItem);
                if (itsBreastMarktation.isLinked()) {
                    // If we already have a link, include the linked marktation in the drop-down list and select it.
                    Marktation linkedMarktation = itsBreastMarktation.getLinkedMarktation();
                    if (linkedMarktation != null) {
                        linkedItem = new MarktationEditor.ComboBoxItem(linkedMarktation);
                        otherViewUnlinkedMarktations.addElement(linkedItem);
                    }
                }
                if (unlinkedMarktationsInIpsilateralViewList != null) {
                    for (Marktation ipsilateralViewMarktation : unlinkedMarktationsInIpsilateralViewList) {
                        BreastMarktation otherView = (BreastMarktation) ipsilateralViewMarktation;
                        // Only add the other view's marktation if it has been classified with a Severity (Benign, Probably Benign or Suspicious).
                        if (otherView.getSeverity() != null) {
                            otherViewUnlinkedMarktations.addElement(new ComboBoxItem(otherView));
                        }
                    }
                }
                ComboBoxModel<ComboBoxItem> linkedToComboBoxModel =
                                new DefaultComboBoxModel<>(otherViewUnlinkedMarktations);
                itsLinkComboBox.setModel(linkedToComboBoxModel);
                // Selecting the current link programmatically must not run linkTo or unlink again,
                // so the listener is detached around setSelectedItem.
                itsLinkComboBox.removeActionListener(this);
                itsLinkComboBox.setSelectedItem(linkedItem);
                itsLinkComboBox.addActionListener(this);
            }
            this.pack();
        }
    }

    /**
     * Adds information that is specific to the type of marktation and/or the level of detail. Note that subclasses will override
     * this to add further detail. The caption at the top of the editor shows the marktation label and the severity
     * assigned to it.
     */
    protected void addSpecificInformation() {
        itsTitleLabel.setText(getTitleCaptionFromMarktation());
        enableSaveButton();
    }

    public static void disposeActiveInstance() {
        // Both subclasses keep their own active instance, so both are disposed.
        BreastLocalizationMarktationEditor.disposeActiveInstance();
        BreastTextMarktationEditor.disposeActiveInstance();
    }

    /**
     * Items are cleared while this editor still listens; the null check in actionPerformed makes
     * that harmless.
     */
    public void disposeInstance() {
        this.removeAll();
        this.setVisible(false);
        if (itsLinkComboBox != null) {
            itsLinkComboBox.removeAllItems();
            itsLinkComboBox.removeActionListener(this);
        }
        // proceeding with disposing this class's objects
        this.disposeObjects();
    }

    @Override
    protected void disposeObjects() {
        // After this the fields are null, so the instance must not be shown or used again.
        super.disposeObjects();
        itsLinkComboBox = null;
        itsLinkComboBoxLabel = null;
        itsWarningLabel = null;
        itsTitleLabel = null;
        itsSaveAndSendToReportButton = null;
        itsTextButtonDisplayNames = null;
        itsBreastMarktation = null;
        itsFreeText = null;
        itsLocalizationTextFromLibrary = null;
    }

    protected void setMarktation(BreastMarktation itsMarktation) {
        this.itsBreastMarktation = itsMarktation;
    }

    /**
     * @return A set of severity strings for the UI buttons.
     */
    protected static Set<String> getTextButtonDisplayNames() {
        // A LinkedHashSet keeps the order of insertion and drops repeated UI texts.
        Set<String> textButtonDisplayNames = new LinkedHashSet<>();
        // Add the breast marktation severities as buttons.
        // Note: The order is reversed, as we want the severity buttons to be aligned from suspicious to benign.
        BreastMarktation.Severity[] severityList = BreastMarktation.Severity.values();
        if (severityList != null && severityList.length > 0) {
            // The enum is walked backwards so the buttons run from suspicious down to benign.
            for (int i = severityList.length - 1; i >= 0; i--) {
                textButtonDisplayNames.add(severityList[i].getUIText());
            }
        }
        return textButtonDisplayNames;
    }

    @Override
    public void actionPerformed(ActionEvent theEvent) {
        Object actionSource = theEvent.getSource();
        String actionCommand = theEvent.getActionCommand();
        // Severity buttons are matched by action command before the source checks, so any command
        // equal to a severity text is taken as a severity choice.
        if (itsTextButtonDisplayNames.contains(actionCommand)) {
            setSeverity(actionCommand);
            enableSaveButton();
            itsFreeText.requestFocus();
        } else if (actionSource.equals(itsSaveAndSendToReportButton)) {
            removeBreastLandmarks();
            closeDialog();
        } else if (actionSource.equals(itsLinkComboBox)) {
            ComboBoxItem selectedItem = (ComboBoxItem) itsLinkComboBox.getSelectedItem();
            // This is null when the model is emptied, e.g. by removeAllItems in disposeInstance
            // while this editor is still a listener.
            if (selectedItem == null) {
                return;
            }
            Marktation selectedMarktation = selectedItem.getMarktation();
            // The empty entry means unlink; the warning is cleared and the localization text is
            // restored from the marktation.
            if (selectedMarktation == null) {
                setWarningMessage("");
                itsBreastMarktation.unlink();
                if (itsLocalizationTextFromLibrary != null && itsBreastMarktation instanceof BreastLocalizationMarktation) {
                    String localizationText = ((BreastLocalizationMarktation) itsBreastMarktation).getLastUpdatedLocalizationInformation();
                    itsLocalizationTextFromLibrary.setText(localizationText == null? "" : localizationText);
                }
                itsTitleLabel.setText(getTitleCaptionFromMarktation());
            } else if (itsBreastMarktation.getLinkedMarktation() == null ||
                       !selectedMarktation.equals(itsBreastMarktation.getLinkedMarktation())) {
                int ret = itsBreastMarktation.linkTo(selectedMarktation.getIdentifier());

                if (itsLocalizationTextFromLibrary != null && itsBreastMarktation instanceof BreastLocalizationMarktation) {
                    String localizationText = ((BreastLocalizationMarktation) itsBreastMarktation).getLastUpdatedLocalizationInformation();
                    itsLocalizationTextFromLibrary.setText(localizationText == null? "" : localizationText);
                }
                itsFreeText.setText(getFreeText());
                itsTitleLabel.setText(getTitleCaptionFromMarktation());
                // A result of 1 means the linked findings are outside the link tolerance.
                if (ret == 1) {
                    setWarningMessage(LINK_MARKTATIONS_WARNING_MESSAGE);
                } else {
                    setWarningMessage("");
                }
            }
            itsFreeText.requestFocus();
        } else if (actionCommand.equals(CANCEL_ACTION)) {
            // The user wants to cancel this portion of the wizard.
            cancel();
        }
    }

    private void setWarningMessage(String newWarningMessage) {
        // A null or empty message hides the label; pack then resizes the dialog either way.
        itsWarningLabel.setText(newWarningMessage);
        if (!StringUtils.isNullOrEmpty(newWarningMessage)) {
            itsWarningLabel.setFont(new Font("Arial", Font.BOLD, getFontSize()));
            itsWarningLabel.setVisible(true);
        } else {
            itsWarningLabel.setVisible(false);
        }
        pack();
    }

    /**
     * Called when the user selects anything that warrants a cancellation of the marktation creation wizard.
     */
    private void cancel() {
        // Remove breast landmarks
        removeBreastLandmarks();
        // The user wants to cancel the marktation, rather than edit it.
        itsBreastMarktation.setIsCancelled();
        resetComponents();
        fireAction(Marktation.Command.CANCEL.name());
    }

    /**
     * Method that happens when the dialog is closed after saving.
     */
    @Override
    public void closeDialog() {
        try {
            // Nothing is saved and no COMPLETE is fired unless the shared instance is showing. Any
            // exception is only logged, so the editor stays as it was at the failure.
            if (getSharedInstance() != null && getSharedInstance().isVisible()) {
                itsBreastMarktation.setFreeText(itsFreeText.getText().trim());
                if (itsBreastMarktation instanceof BreastLocalizationMarktation) {
                    String updatedAutomatedText = itsLocalizationTextFromLibrary.getText().trim();
                    // In the event no localization was done for some reason, don't update the information in the report.
                    if (!updatedAutomatedText.startsWith(DEFAULT_LOCATION_INFO) &&
                        !updatedAutomatedText.startsWith(LOCALIZATION_FAILED)) {
                        ((BreastLocalizationMarktation) itsBreastMarktation).setLastUpdatedLocalizationInformation(updatedAutomatedText);
                    }
                }
                // Update the linked marktation if there is one
                if (itsBreastMarktation.isLinked()) {
                    itsBreastMarktation.updateLinkedMarktation(getCurrentOwner());
                }
                // resetComponents disposes the dialog before listeners get COMPLETE.
                resetComponents();
                fireAction(Marktation.Command.COMPLETE.name());
            }
        } catch (Exception exception) {
            // Any kind of exception is caught and logged.
            itsLogger.error("Exception caught while trying to save changes and close the marktation editor", exception);
        }
    }

    /**
     * Extends the waiting text of the localization area if it is still waiting for the localization information.
     *
     * @param level warning level
     */
    public void increaseTheWarningLevel(final int level) {
        Runnable aRunnable = new Runnable() {

            @Override
            public void run() {
                final String localizationInfo = itsLocalizationTextFromLibrary.getText().trim();
                // Only the waiting text is extended; once real localization text or user input is
                // present it is left alone.
                if (!localizationInfo.startsWith(DEFAULT_LOCATION_INFO)) {
                    return;
                }
                String warningInfo = DEFAULT_LOCATION_INFO;
                // Level 1 appends the extra hint; any other level puts back the plain waiting
                // text.
                switch (level) {
                    case 1:
                        warningInfo += " This might take several seconds...";
                        break;
                    default:
                        break;
                }
                itsLocalizationTextFromLibrary.setText(warningInfo);
            }
        };
        // The text area is changed on the event dispatch thread; calls from other threads are
        // queued there.
        if (SwingUtilities.isEventDispatchThread()) {
            aRunnable.run();
        } else {
            SwingUtilities.invokeLater(aRunnable);
        }
    }

    /**
     * Resets the components when the editor is closed or cancelled. These items are either hidden or reset to their
     * default text.
     */
    protected void resetComponents() {
        setWarningMessage("");
        itsLinkComboBox.setVisible(false);
        itsLinkComboBoxLabel.setVisible(false);
        itsSaveAndSendToReportButton.setEnabled(false);
        itsSaveAndSendToReportButton.setText(getSaveButtonText(true));
        dispose();
    }

    /**
     * Returns the caption used in the title of the dialog which indicate the state of the marktation (severity) and the marktation
     * label (if previously saved).
     *
     * @return The caption used in the title of the dialog
     */
    private String getTitleCaptionFromMarktation() {
        // With a severity the caption is the label, a space and the description; without one it
        // reads "NEW". It also sets the button border and may enable saving.
        StringBuilder severityString = new StringBuilder();
        BreastMarktation.Severity severity = itsBreastMarktation.getSeverity();
        setButtonBorder(severity);
        if (severity != null) {
            severityString.append(itsBreastMarktation.getLabel());
            severityString.append(" ");
            severityString.append(severity.getDescription());
            enableSaveButton();
        } else {
            severityString.append("NEW");
        }
        return severityString.toString();
    }

    /**
     * Sets the severity of the marktation based on the text of the selected severity button.
     *
     * @param theSeverityDescription Severity string
     */
    private void setSeverity(String theSeverityDescription) {
        BreastMarktation.Severity oldSeverity = itsBreastMarktation.getSeverity();
        // A description that matches no severity gives null, which clears a severity that was set
        // before.
        BreastMarktation.Severity newSeverity = null;
        if (theSeverityDescription.startsWith(BreastMarktation.Severity.BENIGN.getUIText())) {
            newSeverity = BreastMarktation.Severity.BENIGN;
        } else if (theSeverityDescription.startsWith(BreastMarktation.Severity.PROBABLY_BENIGN.getUIText())) {
            newSeverity = BreastMarktation.Severity.PROBABLY_BENIGN;
        } else if (theSeverityDescription.startsWith(BreastMarktation.Severity.SUSPICIOUS.getUIText())) {
            newSeverity = BreastMarktation.Severity.SUSPICIOUS;
        }
        // Check if severity was changed. Null checks for the case where this is a new marktation editor.
        if (!Objects.equals(oldSeverity, newSeverity)) {
            // Set the new severity and relabel the marktation.
            itsBreastMarktation.setSeverity(newSeverity);
            itsBreastMarktation.labelMarktation();
        }
        itsTitleLabel.setText(getTitleCaptionFromMarktation());
    }

    /**
     * Returns the free text of the marktation if it exists.
     *
     * @return the free text of the marktation if it exists
     */
    private String getFreeText() {
        if (itsBreastMarktation != null && itsBreastMarktation.getFreeText() != null) {
            return itsBreastMarktation.getFreeText();
        } else {
            return "";
        }
    }

    /**
     * Edit mode means the severity has already been set.
     *
     * @return true if the marktation is in the edit (vs new) mode
     */
    private boolean isEditMode() {
        return itsBreastMarktation.getSeverity() != null;
    }

    /**
     * Set the color of the button border to indicate severity.
     *
     * @param severity breast marktation severity
     */
    private void setButtonBorder(BreastMarktation.Severity severity) {
        boolean isGrayScaleMode = PreferenceManager.getInstance()
                        .getPreferenceAsBoolean("renderAnnotationsInGrayscaleMode", false);
        // In grayscale mode every severity border is white; without a severity it is gray.
        Color colorForBenign = isGrayScaleMode ? Color.white : COLOR_GREEN;
        Color colorForProbablyBenign = isGrayScaleMode ? Color.white : Color.ORANGE;
        Color colorForSuspicious = isGrayScaleMode ? Color.white : Color.RED;

        String buttonActionCommand = null;
        Color color = Color.gray;
        if (severity != null) {
            buttonActionCommand = severity.getUIText();
            switch (severity) {
                case BENIGN:
                    color = colorForBenign;
                    break;
                case PROBABLY_BENIGN:
                    color = colorForProbablyBenign;
                    break;
                case SUSPICIOUS:
                    color = colorForSuspicious;
                    break;
                default:
                    break;
            }
        }
        setInnerPanelButtonBorder(buttonActionCommand, color);
    }

    protected abstract BreastMarktationEditor getSharedInstance();

    /**
     * Implemented by subclasses to enable or disable the save button.
     */
    protected abstract void enableSaveButton();

    /**
     * Returns the default save button text.
     *
     * @param isSave flag indicating if the save is for the first time
     * @return Save button text.
     */
    protected static String getSaveButtonText(boolean isSave) {
        // For a first save this gives "Save", otherwise "Update"; with reporting integration " &
        // send to report" is appended, e.g. "Save & send to report".
        String buttonText = isSave ? SAVE : UPDATE;
        if (isIntegratedWithReporting()) {
            buttonText += " & " + SEND_TO_REPORT_ACTION;
        }
        return buttonText;
    }

    /**
     * Remove the breast landmarks (nipple locations, chest lines and posterior nipple lines) from the presentation state.
     */
    private void removeBreastLandmarks() {
        // Each landmark kind has its own try block, so a failure on one kind does not stop the
        // others; exceptions are ignored.
        try {
            Vector<NippleLocation> nipples = getCurrentOwner().getPresentationState().getNippleLocations();
            if (nipples != null && nipples.size() > 0) {
                for (NippleLocation nipple : nipples) {
                    getCurrentOwner().getPresentationState().removeNippleLocation(nipple);
                }
            }
        } catch (Exception e) {
        }

        try {
            Vector<ChestLine> chestLines = getCurrentOwner().getPresentationState().getChestLines();
            if (chestLines != null && chestLines.size() > 0) {
                for (ChestLine chestLine : chestLines) {
                    getCurrentOwner().getPresentationState().removeChestLine(chestLine);
                }
            }
        } catch (Exception e) {
        }

        try {
            Vector<PosteriorNippleLine> posteriorNippleLines = getCurrentOwner().getPresentationState().getPosteriorNippleLines();
            if (posteriorNippleLines != null && posteriorNippleLines.size() > 0) {
                for (PosteriorNippleLine line : posteriorNippleLines) {
                    getCurrentOwner().getPresentationState().removePosteriorNippleLine(line);
                }
            }
        } catch (Exception e) {
        }
    }
}
