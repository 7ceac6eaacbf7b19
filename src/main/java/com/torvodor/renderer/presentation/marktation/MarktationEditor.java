/*
 * Provides an abstract, undecorated, always-on-top Swing dialog for editing a marktation, and the
 * static helpers that hand dictation focus to an integrated reporting system. The layout has three
 * regions: a draggable dark title bar, a main grid of appearance buttons with an optional "LINKED
 * TO" combo box above a stack of text areas, and a bottom row of command buttons. The dialog
 * registers itself as the action listener of every button it creates, and subclasses pass events
 * on to outside listeners through fireAction. All instances share static state: two integration
 * flags and the focus-switch XML path. The constructor fills these through setXMLConfiguration
 * while the path is still empty. getWindowFocusForDictation then reads that state and writes a
 * small XML file to grab or release focus.
 */
package com.torvodor.renderer.presentation.marktation;

import com.torvodor.preferences.PreferenceUtilities;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.MonitorConfigurationInfo;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.integration.xml.IntegratedApplicationDefinition;
import com.torvodor.viewer.integration.xml.StudyContextPublisher;
import com.torvodor.viewer.integration.xml.ThirdPartyIntegrationManager;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.SynthDialog;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.StudyLocator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

public abstract class MarktationEditor extends SynthDialog {

    private static final long serialVersionUID = -2469307219505616341L;
    /**
     * For each point of font size above DEFAULT_FONT_SIZE, getComponentDimension adds this many
     * pixels of width and half as many of height.
     */
    private static final int MAIN_COMP_DIMENSION_MULTIPLIER = 16;
    protected static final String FONT_FAMILY = "Arial";
    /**
     * Baseline used by calculateDifferenceInFontSize; fonts at or below it add no extra size.
     */
    private static final int DEFAULT_FONT_SIZE = 15;
    protected static final String DEFAULT_CAPTION_VALUE = "NEW";
    /**
     * Text-area font size; the title uses this plus 4, and labels, buttons and the combo box use
     * this minus 5.
     */
    private int itsFontSize;
    private int itsLabelAndButtonFontSize;
    /**
     * How far itsFontSize is above DEFAULT_FONT_SIZE, never negative; set only in the constructor.
     */
    private int itsDiffInFontSize;
    /**
     * Image window the editor is currently attached to; setOwner sets it and detach clears it.
     */
    private ImageWindow itsComponent;
    private JPanel itsMainPanel;
    private JPanel itsInnerPanel;
    /**
     * Each name becomes one appearance button whose action command is that name, so
     * setInnerPanelButtonBorder can find a button by its name; buttons are placed in the set's
     * iteration order.
     */
    private Set<String> itsTextButtonDisplayNames;
    private Set<String> itstheButtonPanelDisplayNames;
    private JPanel itsTitlePanel;
    private JPanel itsButtonPanel;
    /**
     * Number of text areas stacked in the main panel below the inner panel; zero adds none.
     */
    private int itsTextFieldCountInInnerPanel;
    /**
     * Built lazily by getComponentDimension unless setComponentDimension has supplied a value
     * first.
     */
    private Dimension itsComponentDimension;
    private Mouselistener itsMouseListener;
    private static Logger itsLogger = Logger.getLogger(MarktationEditor.class);
    /**
     * Read once in the static block and applied by every instance in initGUI.
     */
    private static boolean transparencyEnabled = true;

    /**
     * Action listener list.
     */
    protected ArrayList<ActionListener> actionListener;
    /**
     * Decides whether the "LINKED TO" label and combo box are placed in the column after the last
     * appearance button.
     */
    private boolean isComboBoxToBeAdded;
    /**
     * These three statics are shared by every editor; setXMLConfiguration sets them, and the focus
     * methods read them.
     */
    private static boolean isIntegratedWithMReporting = false;
    private static boolean isIntegratedWithMModal = false;
    /**
     * An empty path makes each new editor call setXMLConfiguration again, and it makes both
     * focus-writing methods return without writing.
     */
    private static String itsFocusSwithXMLpath = "";

    /**
     * Takes the place of ".xml" in the configured output path to name the focus-switch file.
     */
    private static final String FOCUS_SWITCH_XML_FILENAME = "-DictationFocus.xml";

    static {
        // Runs once, when the class loads, so the look and feel is in place before any dialog is
        // built; transparency comes from the system property or the server preference and defaults
        // to true.
        LookAndFeelManager.setSynthLookAndFeel();
        transparencyEnabled = PreferenceUtilities.getFromSystemOrServer(
                "com.torvodor.viewer.transparencyEnabled",
                "Merge.Viewer.MarktationEditorTransparencyEnabled", true);
    }

    /**
     * Fields are assigned first because calculateDifferenceInFontSize and initGUI read them.
     * theImageWindow is dereferenced only while the static path is empty; a null there makes
     * setXMLConfiguration fail, log a warning and leave the integration flags cleared.
     */
    public MarktationEditor(JFrame theFrameOwner,
            Set<String> theTextButtonDisplayNames,
            Set<String> theButtonPanelDisplayNames,
            int theTextFieldCountInInnerPanel, int theFontSize,
            boolean isComboBoxToBeAdded, ImageWindow theImageWindow) {

        super(theFrameOwner, "", true, false);

        itsTextFieldCountInInnerPanel = theTextFieldCountInInnerPanel;
        itsTextButtonDisplayNames = theTextButtonDisplayNames;
        itstheButtonPanelDisplayNames = theButtonPanelDisplayNames;
        itsFontSize = theFontSize;
        // Example: a font size of 20 gives 15 for labels and buttons, 24 for the title and a
        // difference of 5.
        itsLabelAndButtonFontSize = itsFontSize - 5;
        this.isComboBoxToBeAdded = isComboBoxToBeAdded;

        calculateDifferenceInFontSize();

        // The configuration is loaded at most once per successful lookup; if no application
        // matches, the path stays empty and the next editor checks again.
        if (StringUtils.isNullOrEmpty(itsFocusSwithXMLpath)) {
            setXMLConfiguration(theImageWindow);
        }
        // Must come last, since it builds every component from the sizes and name sets assigned
        // above.
        initGUI();
    }

    private void initGUI() {
        // to allow resizing of the dialogue
        this.setResizable(true);
        // keep the dialogue above other windows
        this.setAlwaysOnTop(true);
        // A window must be undecorated before setOpacity is allowed, so this has to precede the
        // opacity call; the custom title panel then takes the place of the native title bar for
        // dragging.
        this.setUndecorated(true);
        setLayout(new BorderLayout());

        if (transparencyEnabled) {
            // Values below 1 let the image behind the editor show through.
            setOpacity(0.9f);
        }

        JLabel itsTitleLabel = new JLabel();
        itsTitleLabel.setText(DEFAULT_CAPTION_VALUE);
        itsTitleLabel.setForeground(Color.WHITE);
        itsTitleLabel.setFont(new Font(FONT_FAMILY, Font.BOLD, itsFontSize + 4));

        // One instance serves both press and drag, because mouseDragged relies on the offset that
        // mousePressed stored.
        itsMouseListener = new Mouselistener();
        itsTitlePanel = new JPanel();
        itsTitlePanel.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 0));
        itsTitlePanel.setOpaque(true);
        itsTitlePanel.addMouseMotionListener(itsMouseListener);
        itsTitlePanel.addMouseListener(itsMouseListener);
        itsTitlePanel.add(itsTitleLabel);
        itsTitlePanel.setBackground(Color.DARK_GRAY);
        itsTitlePanel.setBorder(BorderFactory.createEtchedBorder());

        // The main panel, which builds the inner panel, and then the button panel are created
        // before the three regions are added to the dialog's BorderLayout.
        createMainPanel();

        createButtonPanel();

        this.add(itsTitlePanel, BorderLayout.NORTH);
        this.add(itsMainPanel, BorderLayout.CENTER);
        this.add(itsButtonPanel, BorderLayout.SOUTH);

        // The listener list exists only from this point on, so addActionListener and fireAction
        // can be used only after the constructor has finished.
        actionListener = new ArrayList<ActionListener>();
    }

    /**
     * Lays out one stretchable column: the inner panel in row 0 and one text area per configured
     * count in each row below it.
     */
    private void createMainPanel() {

        itsMainPanel = new JPanel();
        itsMainPanel.setOpaque(false);

        itsMainPanel.setLayout(new GridBagLayout());

        createInnerPanel();

        GridBagConstraints constraints = new GridBagConstraints();

        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.BOTH;
        // Leaves a 5-pixel gap on the right of the inner panel only.
        constraints.insets = new Insets(0, 0, 0, 5);
        itsMainPanel.add(itsInnerPanel, constraints);

        // Rows start at 1 so every text area sits below the inner panel; a count of 2 puts them in
        // rows 1 and 2. The reused constraints keep weight 1 and fill BOTH, so the text areas
        // stretch as well.
        int gridYValue = 1;
        for (int i = 0; i < itsTextFieldCountInInnerPanel; i++) {

            JTextArea textArea = new JTextArea();
            textArea.setBackground(Color.LIGHT_GRAY);
            textArea.setForeground(Color.BLACK);
            textArea.setFont(new Font(FONT_FAMILY, Font.PLAIN, itsFontSize));
            textArea.setWrapStyleWord(true);
            textArea.setLineWrap(true);
            textArea.setMargin(new Insets(4, 6, 4, 6));
            constraints.gridx = 0;
            constraints.gridy = gridYValue;
            constraints.gridheight = 1;
            constraints.gridwidth = 1;
            constraints.insets = new Insets(5, 5, 5, 5);
            gridYValue++;
            itsMainPanel.add(textArea, constraints);
        }

    }

    /**
     * Builds a two-row grid: labels in row 0, and appearance buttons plus the optional combo box
     * in row 1.
     */
    private void createInnerPanel() {

        itsInnerPanel = new JPanel();
        itsInnerPanel.setLayout(new GridBagLayout());

        JLabel appearanceLabel = new JLabel();
        appearanceLabel.setFont(new Font(FONT_FAMILY, Font.BOLD,
                itsLabelAndButtonFontSize));
        appearanceLabel.setText("APPEARANCE");

        JLabel linkedToLabel = new JLabel();
        linkedToLabel.setFont(new Font(FONT_FAMILY, Font.BOLD,
                itsLabelAndButtonFontSize));
        linkedToLabel.setText("LINKED TO");

        // The combo box is always created but is added only when isComboBoxToBeAdded is set, and
        // it starts with no items.
        JComboBox<String> linkedToComboBox = new JComboBox<String>();
        linkedToComboBox.setFont(new Font(FONT_FAMILY, Font.PLAIN,
                itsLabelAndButtonFontSize));

        GridBagConstraints constraints = new GridBagConstraints();
        // Stays 0 when no names are given, so the "LINKED TO" label and combo box then fall into
        // column 0.
        int textButtonCount = 0;


        if (itsTextButtonDisplayNames != null) {
            textButtonCount = itsTextButtonDisplayNames.size();

            constraints.gridheight = 1;
            constraints.gridwidth = 1;
            constraints.weightx = 1;
            constraints.weighty = 1;
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.gridheight = 1;
            // The "APPEARANCE" label spans every button column; with three names it covers columns
            // 0 to 2, and "LINKED TO" goes to column 3.
            constraints.gridwidth = textButtonCount;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(5, 5, 0, 5);
            itsInnerPanel.add(appearanceLabel, constraints);

        }

        if (isComboBoxToBeAdded) {
            // Placed in the column just after the last appearance button, directly above where the
            // combo box goes in row 1.
            constraints.gridx = textButtonCount;
            constraints.gridy = 0;
            constraints.gridheight = 1;
            constraints.gridwidth = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            itsInnerPanel.add(linkedToLabel, constraints);
        }

        // Counts the buttons placed, so the combo box lands in the column after the last one.
        int i = 0;

        if (itsTextButtonDisplayNames != null) {

            for (String buttonDisplayName : itsTextButtonDisplayNames) {

                JButton textButton = WidgetFactory.getInstance()
                        .getJButton(buttonDisplayName);

                textButton.setFont(new Font(FONT_FAMILY, Font.PLAIN,
                        itsLabelAndButtonFontSize));
                textButton.setOpaque(true);
                textButton.setActionCommand(buttonDisplayName);
                // Clicks reach this dialog's actionPerformed with the display name as the action
                // command.
                textButton.addActionListener(this);
                textButton.setMargin(new Insets(6, 10, 6, 10));
                constraints.gridx = i;
                constraints.gridy = 1;
                constraints.gridheight = 1;
                constraints.gridwidth = 1;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                // Gives the buttons small, uneven gaps, with the largest below them.
                constraints.insets = new Insets(2, 4, 5, 2);
                itsInnerPanel.add(textButton, constraints);
                i++;
            }
        }

        if (isComboBoxToBeAdded) {
            constraints.gridx = i;
            constraints.gridy = 1;
            constraints.gridheight = 1;
            constraints.gridwidth = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(0, 5, 5, 0);
            itsInnerPanel.add(linkedToComboBox, constraints);
        }

    }

    /**
     * The names come from a Set, so duplicates are impossible; each button gets the same font,
     * opacity, margin and listener setup as the appearance buttons.
     */
    private void createButtonPanel() {

        itsButtonPanel = new JPanel();
        itsButtonPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 5));

        if (itstheButtonPanelDisplayNames != null) {

            for (String buttonDisplayName : itstheButtonPanelDisplayNames) {
                JButton textButton = WidgetFactory.getInstance()
                        .getJButton(buttonDisplayName);
                textButton.setFont(new Font(FONT_FAMILY, Font.PLAIN,
                        itsLabelAndButtonFontSize));
                textButton.setOpaque(true);
                textButton.setActionCommand(buttonDisplayName);
                textButton.addActionListener(this);
                textButton.setMargin(new Insets(6, 10, 6, 10));
                itsButtonPanel.add(textButton);
            }
        }
    }

    /**
     * Calls the panels under main panel to adjust their components in accordance
     * with the set/changed font size.
     */
    protected void setComponentsInComplianceWithFontSize() {

        // Any failure is logged and swallowed, in which case pack is not reached and the dialog
        // keeps its old size.
        try {

            if (itsInnerPanel != null) {
                // Every component in the inner panel, whether label, button or combo box, gets the
                // label-and-button size; each keeps its family and style.
                for (Component comp : itsInnerPanel.getComponents()) {
                    Font oldFont = comp.getFont();
                    if (oldFont != null) {
                        comp.setFont(new Font(oldFont.getName(),
                                oldFont.getStyle(), itsLabelAndButtonFontSize));
                    }
                }
            }

            if (itsMainPanel != null) {
                for (Component comp : itsMainPanel.getComponents()) {
                    Font oldFont = comp.getFont();
                    // Only the text areas change here; the inner panel is also a child of the main
                    // panel but is left out by the type check.
                    if (oldFont != null && comp instanceof JTextArea) {
                        comp.setFont(new Font(oldFont.getName(),
                                oldFont.getStyle(), itsFontSize));
                    }
                }
            }

            if (itsTitlePanel != null) {
                for (Component comp : itsTitlePanel.getComponents()) {
                    Font oldFont = comp.getFont();
                    // Keeps the title 4 points larger than the text-area font, matching initGUI.
                    if (oldFont != null) {
                        comp.setFont(new Font(oldFont.getName(),
                                oldFont.getStyle(), itsFontSize + 4));
                    }
                }
            }

            if (itsButtonPanel != null) {
                for (Component comp : itsButtonPanel.getComponents()) {
                    Font oldFont = comp.getFont();
                    if (oldFont != null && comp instanceof JButton) {
                        comp.setFont(new Font(oldFont.getName(),
                                oldFont.getStyle(), itsLabelAndButtonFontSize));
                    }
                }
            }

            // Recomputes the dialog size from the new fonts; callers are expected to call
            // setFontSize first, because this method only reads the stored sizes.
            this.pack();

        } catch (Exception exc) {

            itsLogger
                    .error("Exception occured while trying to set the components in accordance with the font size");
        }
    }

    /**
     * Example: 20 gives 5, and 12 gives 0 rather than -3.
     */
    private void calculateDifferenceInFontSize() {
        itsDiffInFontSize = (itsFontSize > DEFAULT_FONT_SIZE) ? (itsFontSize - DEFAULT_FONT_SIZE)
                : 0;
    }

    /**
     * Moves the given point so that the dialog placed there stays within the
     * monitor bounds.
     * 
     * @param point
     *            the location to adjust
     */
    public void updateLocationPointWithinBounds(Point point) {

        // The corners are derived from the preferred size, so the dialog should already be laid
        // out for the result to be meaningful.
        int height = (int) this.getPreferredSize().getHeight();
        int width = (int) this.getPreferredSize().getWidth();

        // Only the top-right and bottom-left corners are tested; each one shows whether the dialog
        // would run past the right edge or past the bottom.
        Point topRightPoint = new Point();
        topRightPoint.x = point.x + width;
        topRightPoint.y = point.y;

        Point bottomLeftPoint = new Point();
        bottomLeftPoint.x = point.x;
        bottomLeftPoint.y = point.y + height;

        boolean isTopRightWithinBounds = PresentationStateUtils
                .isValidPoint(topRightPoint,
                        MonitorConfigurationInfo.getEntireMonitorBounds());

        boolean isBottomLeftWithinBounds = PresentationStateUtils
                .isValidPoint(bottomLeftPoint,
                        MonitorConfigurationInfo.getEntireMonitorBounds());

        // only top right is out of bounds
        if (!isTopRightWithinBounds && isBottomLeftWithinBounds) {
            // Flips the dialog to the left of the point. Example: x 1700 with width 450 gives
            // 1250, so the right edge ends at the original x.
            point.x = point.x - width;
        }
        // only bottom left is out of bounds
        else if (isTopRightWithinBounds && !isBottomLeftWithinBounds) {
            // Flips the dialog above the point, so its bottom edge sits at the original y.
            point.y = point.y - height;
        }
        // both top right and bottom left are out of bounds
        else if (!isTopRightWithinBounds && !isBottomLeftWithinBounds) {
            // Both flips apply together, which puts the point at the dialog's bottom-right corner.
            point.x = point.x - width;
            point.y = point.y - height;
        }

        // The point, already changed in place, is finally passed to validatePoints with the same
        // monitor bounds.
        PresentationStateUtils.validatePoints(point,
                MonitorConfigurationInfo.getEntireMonitorBounds());
    }



    /**
     * Paints a border of the given color around the inner panel button with
     * the given action command and hides the borders of the others.
     * 
     * @param selectedButtonActionCommand
     * @param selectionColor
     */
    protected void setInnerPanelButtonBorder(
            String selectedButtonActionCommand, Color selectionColor) {

        // The empty inner border matches the 6/10 margin the buttons were created with, so the
        // label does not move when the 2-pixel line is added. Every other button loses its visible
        // border, which leaves at most one marked.
        if (itsInnerPanel != null) {

            for (Component component : itsInnerPanel.getComponents()) {
                // Action commands were set to non-null display names at creation, so calling
                // equals on them cannot hit a null command.
                if (component instanceof JButton
                        && ((JButton) component).getActionCommand().equals(
                                selectedButtonActionCommand)) {
                    ((JButton) component).setBorderPainted(true);
                    ((JButton) component)
                            .setBorder(BorderFactory
                                    .createCompoundBorder(
                                            BorderFactory
                                                    .createLineBorder(
                                                            selectionColor, 2,
                                                            false),
                                            BorderFactory.createEmptyBorder(6,
                                                    10, 6, 10)));
                } else if (component instanceof JButton) {
                    ((JButton) component).setBorderPainted(false);
                }
            }

        }

    }

    /**
     * Undoes the addActionListener(this) calls made in createInnerPanel and createButtonPanel; it
     * needs the panel references, so it must run before disposeObjects.
     */
    protected void removeButtonListeners() {
        if (itsInnerPanel != null) {
            for (Component component : itsInnerPanel.getComponents()) {
                if (component instanceof JButton) {
                    ((JButton) component).removeActionListener(this);
                }
            }
        }

        if (itsButtonPanel != null) {
            for (Component component : itsButtonPanel.getComponents()) {
                if (component instanceof JButton) {
                    ((JButton) component).removeActionListener(this);
                }
            }
        }
    }

    /**
     * Detaches the drag listener from the title panel; like removeButtonListeners, it does nothing
     * once disposeObjects has cleared the panel.
     */
    protected void removeMouseListeners() {
        if (itsTitlePanel != null) {
            itsTitlePanel.removeMouseListener(itsMouseListener);
            itsTitlePanel.removeMouseMotionListener(itsMouseListener);
        }
    }

    /**
     * Only drops references; components stay inside the dialog and the static integration state is
     * left as it is.
     */
    protected void disposeObjects() {

        itsButtonPanel = null;
        itsTitlePanel = null;
        itsInnerPanel = null;
        itsMainPanel = null;
        itsComponentDimension = null;
        itstheButtonPanelDisplayNames = null;
        itsTextButtonDisplayNames = null;
        itsComponent = null;
        itsMouseListener = null;
    }

    /**
     * Implements dragging of the undecorated dialog by its title panel.
     */
    class Mouselistener extends MouseAdapter implements MouseMotionListener {
        private double itsY;
        private double itsX;

        @Override
        public void mouseDragged(final MouseEvent theEvent) {

            // The dialog's new location is the screen pointer position minus the offset recorded
            // on press. Example: a press at (30,10) with the pointer at (500,300) moves the dialog
            // to (470,290).
            PointerInfo pointerInfo = MouseInfo.getPointerInfo();
            Point aMouseLocationOnScreen = pointerInfo.getLocation();

            MarktationEditor.this.setLocation(
                    (int) (aMouseLocationOnScreen.getX() - itsX),
                    (int) (aMouseLocationOnScreen.getY() - itsY));

        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Offset of the press inside the title panel, which sits at the top of the dialog.
            itsX = e.getX();
            itsY = e.getY();

        }

        @Override
        public void mouseMoved(MouseEvent theEvent) {
        }
    }

    /**
     * Get the font size.
     * 
     * @return int The font size.
     */
    public int getFontSize() {
        return itsFontSize;
    }

    /**
     * Sets the font size.
     * 
     * @param itsFontSize
     *            The font size.
     */
    public void setFontSize(int itsFontSize) {

        // Does not re-lay out or update itsDiffInFontSize; setComponentsInComplianceWithFontSize
        // must be called for the new sizes to appear.
        this.itsFontSize = itsFontSize;
        itsLabelAndButtonFontSize = itsFontSize - 5;
    }

    public void setOwner(ImageWindow theComponent) {
        itsComponent = theComponent;
    }

    public ImageWindow getCurrentOwner() {
        return itsComponent;
    }

    /**
     * @return the itsComponentDimension
     */
    public Dimension getComponentDimension() {

        // the component grows with the font size beyond the default size
        if (itsComponentDimension == null) {
            // Example: a font size of 20 gives a difference of 5, so 450+5*16 by 200+5*8, that is
            // 530 by 240; the value is cached after the first call.
            itsComponentDimension = new Dimension(
                    450 + (itsDiffInFontSize * MAIN_COMP_DIMENSION_MULTIPLIER),
                    200 + (itsDiffInFontSize * (MAIN_COMP_DIMENSION_MULTIPLIER / 2)));
        }
        return itsComponentDimension;
    }

    /**
     * @param itsComponentDimension
     *            the itsComponentDimension to set
     */
    public void setComponentDimension(Dimension itsComponentDimension) {
        this.itsComponentDimension = itsComponentDimension;
    }

    /**
     * @return the itsMainPanel
     */
    public JPanel getMainPanel() {
        return itsMainPanel;
    }

    /**
     * @return the itsButtonPanel
     */
    public JPanel getButtonPanel() {
        return itsButtonPanel;
    }

    /**
     * @return the itsInnerPanel
     */
    public JPanel getInnerPanel() {
        return itsInnerPanel;
    }

    /**
     * @return the itsTitlePanel
     */
    public JPanel getTitlePanel() {
        return itsTitlePanel;
    }

    /**
     * @return whether a reporting system integration is configured
     */
    public static boolean isIntegratedWithReporting() {
        // True when setXMLConfiguration found an application using either transform.
        return isIntegratedWithMReporting || isIntegratedWithMModal;
    }

    /**
     * Hides the dialog and clears its owner without disposing it, so it can be shown and attached
     * again.
     */
    public void detach() {
        setVisible(false);
        setOwner(null);
    }

    public static void disposeActiveInstance() {
        // Delegates to the subclass's static method.
        BreastMarktationEditor.disposeActiveInstance();
    }

    /**
     * Wraps a marktation for a combo box, which shows its short description, or "None" for a null
     * marktation.
     */
    class ComboBoxItem {
        private Marktation marktation;

        /**
         * @param marktation
         */
        public ComboBoxItem(Marktation marktation) {
            super();
            this.marktation = marktation;
        }

        /**
         * @return the marktation
         */
        public Marktation getMarktation() {
            return marktation;
        }

        @Override
        public String toString() {
            return marktation != null ? marktation.getShortDescription()
                    : "None";
        }
    }

    /**
     * Closes the editor dialog.
     */
    public abstract void closeDialog();

    /**
     * Add the specified action listener.
     * 
     * @param theL
     *            The listener to add.
     */
    public void addActionListener(ActionListener theL) {
        // A listener that is already registered is ignored, so it receives each fired action only
        // once.
        if (!this.actionListener.contains(theL)) {
            this.actionListener.add(theL);
        }
    }

    /**
     * Remove the specified action listener (if one).
     * 
     * @param theL
     *            The action listener to remove.
     */
    public boolean removeActionListener(ActionListener theL) {
        boolean remove = false;
        synchronized (this.actionListener) {
            // Returns false when the listener was not registered.
            remove = this.actionListener.remove(theL);
        }
        return remove;
    }

    /**
     * Fire the specified action to all the listeners.
     * 
     * @param theActionCommand
     *            The action to fire (through the action command).
     */
    protected void fireAction(String theActionCommand) {
        // Work on a copy of the listener list.

        ArrayList<ActionListener> aCopyOfChildren = new ArrayList<ActionListener>();
        synchronized (this) {
            // Listeners are called from a snapshot, so one can add or remove listeners during
            // dispatch without disturbing the loop.
            aCopyOfChildren.addAll(this.actionListener);
        }

        for (ActionListener aL : aCopyOfChildren) {
            try {
                // Each listener gets its own event with this dialog as source, and an exception
                // from one is discarded so the rest are still called.
                aL.actionPerformed(new ActionEvent(this,
                        ActionEvent.ACTION_PERFORMED, theActionCommand));
            } catch (Exception e) {
            }
        }
    }

    static void getWindowFocusForDictation(boolean GainThefocus) {

        // The isIntegratedWithMReporting branch is checked first, so it wins if both flags are
        // set; with neither set, nothing is written.
        if (isIntegratedWithMReporting) {
            getWindowFocusForDictationMReporting(GainThefocus);
        } else if (isIntegratedWithMModal) {
            getWindowFocusForDictationMModal(GainThefocus);
        }
    }

    static void getWindowFocusForDictationMReporting(boolean GainThefocus) {
        try {
            // Nothing is written until setXMLConfiguration has stored a path and enabled this
            // integration.
            if (StringUtils.isNullOrEmpty(MarktationEditor.itsFocusSwithXMLpath)
                    || !isIntegratedWithMReporting) {
                return;
            }

            // The file carries "-1" when focus is gained and "0" when it is released.
            String focusTarget = "0";
            if (GainThefocus) {
                focusTarget = "-1";
            }

            File aFile = new File(MarktationEditor.itsFocusSwithXMLpath);
            int fileCounter = 0;
            // Picks the first free name: the base path, then "-1.xml" up to "-10.xml" in place of
            // ".xml", on the lowercased path.
            while (aFile.exists() && fileCounter < 10) {
                aFile = new File(StringUtils.replace(
                        MarktationEditor.itsFocusSwithXMLpath.toLowerCase(),
                        ".xml", "-" + ++fileCounter + ".xml"));
            }

            // Once ten numbers are tried, the base path is used and overwritten, even when the
            // "-10" file was free.
            if (fileCounter == 10) {
                aFile = new File(MarktationEditor.itsFocusSwithXMLpath);
            }

            FileOutputStream aFOutputStream = new FileOutputStream(aFile);
            BufferedWriter aBufferWriter = new BufferedWriter(
                    new OutputStreamWriter(aFOutputStream));

            // Write the xml
            aBufferWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            aBufferWriter.newLine();
            aBufferWriter.write("<Annotations>");
            aBufferWriter.newLine();
            aBufferWriter.write("    <Action>");
            aBufferWriter.newLine();
            aBufferWriter
                    .write("        <SetDictationHWNDTarget>" + focusTarget
                            + "</SetDictationHWNDTarget>");
            aBufferWriter.newLine();
            aBufferWriter.write("    </Action>");
            aBufferWriter.newLine();
            aBufferWriter.write("</Annotations>");
            aBufferWriter.newLine();
            aBufferWriter.flush();
            // Closing the writer also closes the file stream beneath it.
            aBufferWriter.close();
        } catch (Exception ex) {
            itsLogger
                    .error("Exception Occured while trying to drop xml to reporting system.");
        }
    }

    static void getWindowFocusForDictationMModal(boolean GainThefocus) {
        try {
            if (StringUtils.isNullOrEmpty(MarktationEditor.itsFocusSwithXMLpath)
                    || !isIntegratedWithMModal) {
                return;
            }

            // Rewrites the shared static path itself, so it keeps the last used word and
            // alternates between the Grab and Release file names on later calls.
            if (GainThefocus) {
                MarktationEditor.itsFocusSwithXMLpath = StringUtils.replace(
                        MarktationEditor.itsFocusSwithXMLpath, "Release",
                        "Grab");
            } else {
                MarktationEditor.itsFocusSwithXMLpath = StringUtils.replace(
                        MarktationEditor.itsFocusSwithXMLpath, "Grab",
                        "Release");
            }

            File aFile = new File(MarktationEditor.itsFocusSwithXMLpath);
            int fileCounter = 0;
            // Numbering works as in getWindowFocusForDictationMReporting, on the lowercased path.
            while (aFile.exists() && fileCounter < 10) {
                aFile = new File(StringUtils.replace(
                        MarktationEditor.itsFocusSwithXMLpath.toLowerCase(),
                        ".xml", "-" + ++fileCounter + ".xml"));
            }
            if (fileCounter == 10) {
                aFile = new File(MarktationEditor.itsFocusSwithXMLpath);
            }

            FileOutputStream aFOutputStream = new FileOutputStream(aFile);
            BufferedWriter aBufferWriter = new BufferedWriter(
                    new OutputStreamWriter(aFOutputStream));

            // Write the xml
            aBufferWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            aBufferWriter.newLine();
            aBufferWriter.write("<ChunkData>");
            aBufferWriter.newLine();
            aBufferWriter.write("<Fields>");
            aBufferWriter.newLine();
            aBufferWriter.write("<Field6>");
            // Field6 carries the same Grab or Release word as the file name.
            if (GainThefocus)
                aBufferWriter.write("Grab");
            else
                aBufferWriter.write("Release");
            aBufferWriter.write("</Field6>");
            aBufferWriter.newLine();
            aBufferWriter.write("</Fields>");
            aBufferWriter.newLine();
            aBufferWriter.write("<Event>");
            aBufferWriter.newLine();
            aBufferWriter.write("    <Event1>DictationFocus</Event1>");
            aBufferWriter.newLine();
            aBufferWriter.write("</Event>");
            aBufferWriter.newLine();
            aBufferWriter.write("</ChunkData>");
            aBufferWriter.newLine();
            aBufferWriter.flush();
            aBufferWriter.close();
            aFOutputStream.flush();
            aFOutputStream.close();
            if (GainThefocus)
                itsLogger.debug("XML dropped to gain the dictation focus");
            else
                itsLogger.debug("XML dropped to release the dictation focus");
        } catch (Exception ex) {
            itsLogger
                    .error("Exception Occured while trying to drop xml to reporting system.");
        }
    }

    /*
     * Checks the XML configuration for the study of the given image window
     * and whether it is integrated with a reporting system or with MModal
     * Fluency.
     * 
     * @param imageWindow
     */

    public static void setXMLConfiguration(ImageWindow imageWindow) {
        // Check whether this study is integrated with Reporting System or not.
        // If intergrated then we are setting the flag according to that.

        try {
            // The flags and path describe the study of the given window; a later call for another
            // study replaces them.
            StudyContextPublisher anInstance = StudyContextPublisher
                    .getInstance();
            StudyLocator theStudyLocator = imageWindow.getImageViewerContainer()
                    .getStudyLocator();

            boolean isViewerXMLConfigured = anInstance.isViewerXMLConfigured(
                    theStudyLocator, theStudyLocator.getUsername());
            // Cleared before the check, so a study without matching configuration leaves no
            // integration from an earlier call.
            isIntegratedWithMReporting = false;
            isIntegratedWithMModal = false;
            itsFocusSwithXMLpath = "";
            if (isViewerXMLConfigured) {
                ThirdPartyIntegrationManager aThirdPartyIntegrationManager = anInstance
                        .getThirdPartyConfiguration(theStudyLocator,
                                theStudyLocator.getUsername());

                Iterator<?> iterator = aThirdPartyIntegrationManager
                        .getApplications().values().iterator();
                // Only the first application whose events include ReportMarktation is used,
                // because of the break below.
                while (iterator.hasNext()) {
                    IntegratedApplicationDefinition aApp = (IntegratedApplicationDefinition) iterator
                            .next();
                    // Check if this application definition has a
                    // ReportMarktation event enabled.
                    // If so, indicate it through the boolean.
                    if (aApp.getGenerateOnEventsString().indexOf(
                            StudyContextPublisher.EventType.ReportMarktation.toString()) >= 0) {
                        isIntegratedWithMReporting = aApp
                                .getselectedXsltpName().indexOf(
                                        "MergeReportingXslt.xsl") >= 0;
                        isIntegratedWithMModal = aApp.getselectedXsltpName()
                                .indexOf("FluencyXslt.xsl") >= 0;

                        // Get the path for XML save and set the path for control
                        // Focus XML
                        itsFocusSwithXMLpath = aApp.getPathname();
                        // Each step lowercases the path. Example: "C:\Out\{timestamp}Report.xml"
                        // becomes "c:\out\report.xml", then "c:\out\report-DictationFocus.xml".
                        itsFocusSwithXMLpath = StringUtils
                                .replace(itsFocusSwithXMLpath.toLowerCase(),
                                        "{timestamp}", "");
                        itsFocusSwithXMLpath = StringUtils
                                .replace(itsFocusSwithXMLpath.toLowerCase(),
                                        "{user.home}", "");
                        itsFocusSwithXMLpath = StringUtils
                                .replace(itsFocusSwithXMLpath.toLowerCase(),
                                        ".xml", FOCUS_SWITCH_XML_FILENAME);
                        if (isIntegratedWithMModal) {
                            // Keeps only the directory and appends a fixed Grab file name; with no
                            // backslash in the path, substring throws and the catch below logs a
                            // warning.
                            int index = itsFocusSwithXMLpath.lastIndexOf("\\");
                            itsFocusSwithXMLpath = itsFocusSwithXMLpath
                                    .substring(0, index);
                            itsFocusSwithXMLpath += "\\DictationFocus - Grab.xml";
                            itsLogger
                                    .debug("Dictation Focus enabled for Fluency");
                        }
                        break;
                    }
                }
            }
        } catch (Exception anException) {
            // Failures are only logged; any flags or path set before the exception stay as they
            // were when it occurred.
            itsLogger
                    .warn("Error while loading Reporting System Information."
                            + anException.getMessage());
        }
    }

}
