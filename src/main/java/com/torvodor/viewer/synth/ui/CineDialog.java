/*
 * Builds a modeless Swing dialog that drives cine playback through a shared CineController, using
 * a frame rate slider paired with a text field, backward, pause and forward toggles, and loop and
 * bounce toggles. The constructor runs initIcons, then initGUI, then the optional rabbit-mode key
 * bindings, then initControls; later steps read the widgets and icons that earlier steps create.
 * Every slider change flows through one listener, which mirrors the value into the text field and
 * the controller and, outside auto mode, saves it as the cineInitialFrameRate preference. Wherever
 * the upper limit changes, the slider maximum, the controller's maximum frame rate and the text
 * field's IntegerRangeDocument bound are set together. changeParentFrame rebuilds the dialog under
 * another frame and carries over its visible state.
 */
package com.torvodor.viewer.synth.ui;

import com.torvodor.client.utilities.IntegerRangeDocument;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.synth.images.ImageLoader;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class CineDialog extends SynthDialog {
    private static Logger itsLogger = Logger.getLogger(CineDialog.class);

    private static final long serialVersionUID = -8961949553579889704L;
    /**
     * Minimum is 1 from initControls; the maximum is rebounded by initControls,
     * setPlayAsFastAsPossible and executeRabbitMode, and the slider clamps its value into that
     * range.
     */
    private JSlider itsSliderFrameRate;
    private JPanel itsPanelSlider;
    private JLabel itsLabelEffectiveFrameRate;
    private JLabel itsLabelFrameRate;
    /**
     * Its document is replaced each time the upper limit changes, which discards the shown text,
     * so every replacement is followed by a setText.
     */
    private JTextField itsTextFrameRate;
    private JPanel itsPanelFPS;
    private JToggleButton itsButtonBackward;
    private JToggleButton itsButtonPause;
    private JToggleButton itsButtonForward;
    private JSeparator itsSeparator;
    private JToggleButton itsButtonBounce;
    private JToggleButton itsButtonLoop;
    private JPanel itsPanelButtons;
    /**
     * Loop and bounce share this group, so selecting one deselects the other.
     */
    private ButtonGroup itsButtonGroupMode;
    /**
     * Backward, pause and forward share this group, so at most one direction button is selected at
     * a time.
     */
    private ButtonGroup itsButtonsControlGroup;
    /**
     * Supplies frame rate limits and receives every rate, direction and mode change;
     * changeParentFrame hands the same controller to the replacement dialog.
     */
    private CineController itsCineController;

    /**
     * Each button has an "off" icon for the normal state and an "on" icon used both while pressed
     * and while selected.
     */
    private ImageIcon itsBackwardIcon;
    private ImageIcon itsSelectedBackwardIcon;
    private ImageIcon itsPauseIcon;
    private ImageIcon itsSelectedPauseIcon;
    private ImageIcon itsSelectedForwardIcon;
    private ImageIcon itsForwardIcon;
    private ImageIcon itsLoopIcon;
    private ImageIcon itsSelectedLoopIcon;
    private ImageIcon itsSelectedBounceIcon;
    private ImageIcon itsBounceIcon;
    /**
     * When true, the slider's upper limit comes from the cineMaximumFrameRate preference instead
     * of the controller's calculated upper frame limit.
     */
    private boolean isPlayAsFastAsPossible;

    public CineDialog(CineController theCineController, ImageViewerContainer theDiagnosticWorkstationFrame,
            String theTitle) {
        // The replacement dialog built by changeParentFrame uses this constructor, so it always
        // starts with isPlayAsFastAsPossible false.
        this(theCineController, theDiagnosticWorkstationFrame, theTitle, false);
    }

    public CineDialog(CineController theCineController, ImageViewerContainer theDiagnosticWorkstationFrame,
            String theTitle, boolean isPlayAsFastAsPossible) {
        // The dialog is owned by whichever frame the container currently reports.
        super(theDiagnosticWorkstationFrame.getCurrentFrame());
        this.isPlayAsFastAsPossible = isPlayAsFastAsPossible;
        setTitle(theTitle);
        itsCineController = theCineController;

        // Icons must load before initGUI assigns them to buttons, and initGUI must create the
        // widgets before the key bindings and initControls use them.
        initIcons();
        initGUI();

        // Shift+Left and Shift+Right are bound only when the cineRabbitMode preference reads true;
        // otherwise the slider limit changes only through initControls and
        // setPlayAsFastAsPossible.
        boolean aIsRabbitMode = PreferenceManager.getInstance().getPreferenceAsBoolean("cineRabbitMode", true);
        if (aIsRabbitMode) {
            registerRabbitModeKeyAction();
        }
        initControls();
    }

    /**
     * Shift+Right raises and Shift+Left lowers the slider's upper frame rate limit.
     */
    private void registerRabbitModeKeyAction() {
        // SHIFT_DOWN_MASK restricts both bindings to arrow presses with Shift held; plain arrows
        // still reach the focused component.
        KeyStroke aRightStroke = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, java.awt.event.InputEvent.SHIFT_DOWN_MASK);
        KeyStroke aLeftStroke = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, java.awt.event.InputEvent.SHIFT_DOWN_MASK);

        ActionListener aRightArrowActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent theEvent) {
                CineController.FrameRateInfo aFrameRateInfo = itsCineController.getCalculatedFrameRateFromDicomAndPreference();
                // Raises the limit by one step of the controller's upper frame limit, e.g. a
                // maximum of 30 with a step of 30 becomes 60, then 90, up to the cap.
                int aSliderFrameRate = itsSliderFrameRate.getMaximum() + aFrameRateInfo.getUpperFrameLimit();
                int aCineMaximumFrameRate = PreferenceManager.getInstance().getPreferenceAsInt("cineMaximumFrameRate",
                        200);
                // Caps at cineMaximumFrameRate (200 when read with that fallback), so with a step
                // of 30 the sequence 180, 210 ends at 200.
                if (aSliderFrameRate > aCineMaximumFrameRate) {
                    aSliderFrameRate = aCineMaximumFrameRate;
                }
                executeRabbitMode(aSliderFrameRate);
            }
        };
        ActionListener aLeftArrowActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent theEvent) {
                CineController.FrameRateInfo aFrameRateInfo = itsCineController.getCalculatedFrameRateFromDicomAndPreference();
                // Lowers the limit by one step, e.g. 90 becomes 60 and then 30 with a step of 30.
                int aSliderFrameRate = itsSliderFrameRate.getMaximum() - aFrameRateInfo.getUpperFrameLimit();
                int aDefaultInitialCiniFrameRateFromPreference = itsCineController
                        .getDefaultCiniUpperFrameLimitFromPreference();
                // The floor is the controller's default upper limit from preferences, so repeated
                // Shift+Left stops there instead of reaching zero or going negative.
                if (aSliderFrameRate < aDefaultInitialCiniFrameRateFromPreference) {
                    aSliderFrameRate = aDefaultInitialCiniFrameRateFromPreference;
                }
                executeRabbitMode(aSliderFrameRate);
            }
        };
        // Registering on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work
        // whichever child of the dialog holds focus.
        getRootPane().registerKeyboardAction(aRightArrowActionListener, aRightStroke,
                javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        getRootPane().registerKeyboardAction(aLeftArrowActionListener, aLeftStroke,
                javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * Sets the slider range, text bound and starting rate from the controller, either from its
     * auto initial rate or from the rate calculated from the image data and preferences.
     */
    private void initControls() {

        int initialFrameRate = 0;

        boolean isInitialFrameRateAuto = itsCineController.isInitialFrameRateAuto();

        itsTextFrameRate.setText("1");
        // Raising the minimum from the JSlider default of 0 to 1 means the slider, and so the
        // controller, never receives a zero rate from the slider.
        itsSliderFrameRate.setMinimum(1);

        if (isInitialFrameRateAuto) {
            initialFrameRate = itsCineController.getInitialFrameRate();
            // Auto mode stays on while the slider is positioned so that the change listener does
            // not save these start-up values as cineInitialFrameRate; it is switched off at the
            // end of this method.
            itsCineController.setIsAutoFrameRate(true);
            itsCineController.setFrameRate(initialFrameRate);
            itsSliderFrameRate.setMaximum(itsCineController.getUpperFrameRateLimit());
            itsCineController.setMaximumFrameRate(itsCineController.getUpperFrameRateLimit());
            // Replacing the document empties the field, so the text is restored two lines later.
            itsTextFrameRate.setDocument(new IntegerRangeDocument(0, itsCineController.getUpperFrameRateLimit()));
            // If the value changes, this fires the slider's change listener, which repeats
            // setFrameRate with the same value.
            itsSliderFrameRate.setValue(initialFrameRate);
            itsTextFrameRate.setText(initialFrameRate + "");
        } else {
            CineController.FrameRateInfo aFrameRateInfo = itsCineController
                    .getCalculatedFrameRateFromDicomAndPreference();
            int aCalculatedFrameRateFromDicomAndPreference = aFrameRateInfo
                    .getCalculatedFrameRateFromDicomAndPreference();
            // The fast mode takes its limit from cineMaximumFrameRate; the normal mode uses the
            // calculated upper frame limit, the same choice setPlayAsFastAsPossible makes later.
            if (isPlayAsFastAsPossible) {
                int maxFrameRate = PreferenceManager.getInstance().getPreferenceAsInt("cineMaximumFrameRate", 200);
                itsSliderFrameRate.setMaximum(maxFrameRate);
                itsCineController.setMaximumFrameRate(maxFrameRate);
                itsTextFrameRate.setDocument(new IntegerRangeDocument(0, maxFrameRate));
            } else {
                // Lowering the maximum below the slider's current value (20 from initGUI) clamps
                // the value and fires the listener; the setValue below then sets the final rate.
                itsSliderFrameRate.setMaximum(aFrameRateInfo.getUpperFrameLimit());
                itsCineController.setMaximumFrameRate(aFrameRateInfo.getUpperFrameLimit());
                itsTextFrameRate.setDocument(new IntegerRangeDocument(0, aFrameRateInfo.getUpperFrameLimit()));
            }
            // A calculated rate of 0 or below is raised to 1 to match the slider minimum, so the
            // controller, text and slider all show the same value.
            if (aCalculatedFrameRateFromDicomAndPreference < 1) {
                aCalculatedFrameRateFromDicomAndPreference = 1;
            }
            itsCineController.setFrameRate(aCalculatedFrameRateFromDicomAndPreference);
            itsTextFrameRate.setText(String.valueOf(aCalculatedFrameRateFromDicomAndPreference));
            // Auto mode is off in this branch, so the listener saves this value as the
            // cineInitialFrameRate preference if the slider value changes.
            itsSliderFrameRate.setValue(aCalculatedFrameRateFromDicomAndPreference);
        }

        this.setModal(false);
        // Closing does nothing by default; the windowClosing listener from initGUI only hides the
        // dialog, so it can be shown again with its state kept.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        if (isInitialFrameRateAuto) {
            // Ends the suppression that started above, so later user changes on the slider are
            // saved.
            itsCineController.setIsAutoFrameRate(false);
        }
    }

    /**
     * Loads each icon once; the buttons in initGUI share these instances.
     */
    private void initIcons() {
        itsBackwardIcon = ImageLoader.getImageIcon("cine_back_off.png");
        itsSelectedBackwardIcon = ImageLoader.getImageIcon("cine_back_on.png");
        itsPauseIcon = ImageLoader.getImageIcon("cine_pause_off.png");
        itsSelectedPauseIcon = ImageLoader.getImageIcon("cine_pause_on.png");
        itsForwardIcon = ImageLoader.getImageIcon("cine_forward_off.png");
        itsSelectedForwardIcon = ImageLoader.getImageIcon("cine_forward_on.png");
        itsLoopIcon = ImageLoader.getImageIcon("cine_loop_off.png");
        itsSelectedLoopIcon = ImageLoader.getImageIcon("cine_loop_on.png");
        itsBounceIcon = ImageLoader.getImageIcon("cine_bounce_off.png");
        itsSelectedBounceIcon = ImageLoader.getImageIcon("cine_bounce_on.png");
    }

    private void initGUI() {
        try {
            GridBagLayout aMainGBLayout = new GridBagLayout();
            // Four rows: the slider panel, the effective rate label, the button bar, and a last
            // row with the only nonzero weight that takes up spare height.
            aMainGBLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.1 };
            aMainGBLayout.rowHeights = new int[] { 43, 28, 64, 20 };
            aMainGBLayout.columnWeights = new double[] { 0.0, 0.1 };
            aMainGBLayout.columnWidths = new int[] { 175, 20 };
            getContentPane().setLayout(aMainGBLayout);
            // The dialog is hidden rather than disposed, and only while a controller is attached.
            this.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    if (itsCineController != null) {
                        setVisible(false);
                    }
                }
            });

            itsPanelSlider = new JPanel();
            GridBagLayout aSliderGBLayout = new GridBagLayout();
            aSliderGBLayout.rowWeights = new double[] { 0.0 };
            aSliderGBLayout.rowHeights = new int[] { 39 };
            aSliderGBLayout.columnWeights = new double[] { 0.0, 0.1 };
            aSliderGBLayout.columnWidths = new int[] { 248, 7 };
            itsPanelSlider.setLayout(aSliderGBLayout);

            itsSliderFrameRate = new JSlider();
            // Placeholder within the JSlider default range of 0 to 100; initControls replaces
            // range and value.
            itsSliderFrameRate.setValue(20);
            itsSliderFrameRate.setMajorTickSpacing(50);
            itsSliderFrameRate.setMinorTickSpacing(10);
            // Single path for rate changes from any source, whether dragging, typing, rabbit-mode
            // clamping or setRequestedFrameRate.
            itsSliderFrameRate.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent changeEvent) {
                    JSlider slider = (JSlider) changeEvent.getSource();
                    int aSliderFPSTickValue = slider.getValue();
                    itsTextFrameRate.setText(aSliderFPSTickValue + "");
                    itsCineController.setFrameRate(aSliderFPSTickValue);
                    // Saving is skipped in auto mode, which initControls uses only during
                    // start-up.
                    if (!itsCineController.isAutoFrameRate()) {
                        PreferenceManager.getInstance().setPreference("cineInitialFrameRate", aSliderFPSTickValue);
                    }
                }
            });
            itsPanelSlider.add(itsSliderFrameRate, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

            itsPanelFPS = new JPanel();
            BorderLayout m_panelfpsLayout = new BorderLayout();
            itsPanelFPS.setLayout(m_panelfpsLayout);

            itsTextFrameRate = new JTextField();
            // Start-up bound from the preference; initControls swaps in a document bounded by the
            // actual limit.
            itsTextFrameRate.setDocument(new IntegerRangeDocument(0, PreferenceManager.getInstance()
                    .getPreferenceAsInt("cineMaximumFrameRate", 200)));
            itsTextFrameRate.setBorder(new LineBorder(new Color(0, 0, 0), 1, false));
            itsTextFrameRate.setPreferredSize(new Dimension(38, 23));
            itsTextFrameRate.setHorizontalAlignment(SwingConstants.RIGHT);
            // Typed values take effect when the field loses focus or on Enter below; an empty
            // field is ignored, leaving the slider unchanged.
            itsTextFrameRate.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent evt) {
                    JTextField data = (JTextField) evt.getSource();
                    if (!data.getText().equalsIgnoreCase("")) {
                        // The slider clamps the typed number into its range, e.g. 0 becomes 1,
                        // while the next line passes the unclamped number to the controller.
                        itsSliderFrameRate.setValue(Integer.parseInt(data.getText()));
                        itsCineController.setFrameRate(Integer.parseInt(data.getText()));
                    }
                }
            });
            itsPanelFPS.add(itsTextFrameRate, BorderLayout.CENTER);
            itsTextFrameRate.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent evt) {
                    // Reacts on key release so the Enter keystroke has finished before the text is
                    // read.
                    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                        JTextField data = (JTextField) evt.getSource();
                        if (!data.getText().equalsIgnoreCase("")) {
                            itsSliderFrameRate.setValue(Integer.parseInt(data.getText()));
                            itsCineController.setFrameRate(Integer.parseInt(data.getText()));
                        }
                    }
                }
            });

            itsLabelFrameRate = new JLabel();
            itsLabelFrameRate.setText("  FPS");
            itsPanelFPS.add(itsLabelFrameRate, BorderLayout.EAST);
            itsPanelSlider.add(itsPanelFPS, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(6, 5, 10, 0), 0, 0));

            getContentPane().add(itsPanelSlider, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

            itsPanelButtons = new JPanel();
            FlowLayout jPanel1Layout = new FlowLayout();
            itsPanelButtons.setLayout(jPanel1Layout);
            getContentPane().add(itsPanelButtons, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

            itsLabelEffectiveFrameRate = new JLabel();
            // Shown disabled as a read-only readout; setEffectiveFrameRate rewrites its text.
            itsLabelEffectiveFrameRate.setText("Effective Frame Rate is 1 FPS");
            itsLabelEffectiveFrameRate.setEnabled(false);
            getContentPane().add(itsLabelEffectiveFrameRate, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10), 0, 0));

            itsButtonsControlGroup = new ButtonGroup();

            itsButtonBackward = new JToggleButton();
            itsPanelButtons.add(itsButtonBackward);
            itsButtonBackward.setIcon(itsBackwardIcon);
            itsButtonBackward.setPressedIcon(itsSelectedBackwardIcon);
            itsButtonBackward.setSelectedIcon(itsSelectedBackwardIcon);
            itsButtonBackward.setRolloverEnabled(false);
            itsButtonBackward.setPreferredSize(new Dimension(56, 49));
            // Stops a running playback first so that start runs again with the reversed direction.
            itsButtonBackward.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    if (itsCineController.isRunning()) {
                        itsCineController.stop();
                    }
                    itsCineController.setCineForward(false);
                    itsCineController.start();
                }
            });
            itsButtonsControlGroup.add(itsButtonBackward);
            itsButtonBackward.setToolTipText("Backward");

            itsButtonPause = new JToggleButton();
            itsPanelButtons.add(itsButtonPause);
            itsButtonPause.setIcon(itsPauseIcon);
            itsButtonPause.setPressedIcon(itsSelectedPauseIcon);
            itsButtonPause.setPressedIcon(itsSelectedPauseIcon);
            itsButtonPause.setSelectedIcon(itsSelectedPauseIcon);
            itsButtonPause.setRolloverEnabled(false);
            itsButtonPause.setPreferredSize(new Dimension(56, 49));
            // Only stops playback; direction and mode stay as they were for the next start.
            itsButtonPause.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {

                    if (itsCineController.isRunning()) {
                        itsCineController.stop();
                    }
                }
            });
            itsButtonsControlGroup.add(itsButtonPause);
            itsButtonPause.setToolTipText("Pause");

            itsButtonForward = new JToggleButton();
            itsPanelButtons.add(itsButtonForward);
            itsButtonForward.setIcon(itsForwardIcon);
            itsButtonForward.setPressedIcon(itsSelectedForwardIcon);
            itsButtonForward.setPressedIcon(itsSelectedForwardIcon);
            itsButtonForward.setSelectedIcon(itsSelectedForwardIcon);
            itsButtonForward.setRolloverEnabled(false);
            itsButtonForward.setPreferredSize(new Dimension(56, 49));
            // Same stop, set direction, start sequence as backward, with the direction set to
            // forward.
            itsButtonForward.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    if (itsCineController.isRunning()) {
                        itsCineController.stop();
                    }
                    itsCineController.setCineForward(true);
                    itsCineController.start();
                }
            });
            itsButtonsControlGroup.add(itsButtonForward);
            itsButtonForward.setToolTipText("Forward");

            itsSeparator = new JSeparator();
            itsPanelButtons.add(itsSeparator);
            itsSeparator.setPreferredSize(new Dimension(3, 53));
            itsSeparator.setOrientation(SwingConstants.VERTICAL);

            itsButtonGroupMode = new ButtonGroup();

            itsButtonLoop = new JToggleButton();
            itsPanelButtons.add(itsButtonLoop);
            itsButtonLoop.setPreferredSize(new Dimension(56, 49));
            itsButtonLoop.setIcon(itsLoopIcon);
            itsButtonLoop.setPressedIcon(itsSelectedLoopIcon);
            itsButtonLoop.setPressedIcon(itsSelectedLoopIcon);
            itsButtonLoop.setSelectedIcon(itsSelectedLoopIcon);
            // Loop and bounce only switch the controller's mode and do not stop or restart
            // playback.
            itsButtonLoop.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    itsCineController.setCineLoop(true);
                }
            });
            itsButtonGroupMode.add(itsButtonLoop);
            itsButtonLoop.setToolTipText("Loop");

            itsButtonBounce = new JToggleButton();
            itsPanelButtons.add(itsButtonBounce);
            itsButtonBounce.setPreferredSize(new Dimension(56, 49));
            itsButtonBounce.setIcon(itsBounceIcon);
            itsButtonBounce.setPressedIcon(itsSelectedBounceIcon);
            itsButtonBounce.setPressedIcon(itsSelectedBounceIcon);
            itsButtonBounce.setSelectedIcon(itsSelectedBounceIcon);
            itsButtonBounce.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {

                    itsCineController.setCineLoop(false);
                }
            });
            itsButtonGroupMode.add(itsButtonBounce);
            itsButtonBounce.setToolTipText("Bounce");

            // Preferred sizes are set above, so the width is known before layout, e.g. 5 buttons
            // of 56 plus 5 times the separator's 3 plus 50 gives 345.
            int aCinePanelWidth = (int) getPanelWidthBasedOnButtonSize();

            this.setSize(aCinePanelWidth, 174);

        } catch (Exception anException) {
            itsLogger.warn(anException.getMessage(), anException);
        }
    }

    /**
     * Moves the frame rate slider to the requested value, at least 1.
     *
     * @param theRequestedFrameRate
     */
    public void setRequestedFrameRate(int theRequestedFrameRate) {
        // Ignored while the slider is null, which happens only if initGUI failed before creating
        // it.
        if (itsSliderFrameRate != null) {
            // Values below 1 are raised to 1, the slider minimum, e.g. 0 or -5 becomes 1; larger
            // values are clamped by the slider to its maximum.
            if (theRequestedFrameRate < 1) {
                theRequestedFrameRate = 1;
            }
            itsSliderFrameRate.setValue(theRequestedFrameRate);
        }
    }

    /**
     * Reads the slider when it exists, otherwise the controller's default rate from preferences,
     * so changeParentFrame always gets a usable rate.
     */
    public int getRequestedFrameRate() {
        if (itsSliderFrameRate != null) {
            return itsSliderFrameRate.getValue();
        }
        return itsCineController.getDefaultInitialCiniFrameRateFromPreference();
    }

    /**
     * Updates the "Effective Frame Rate is ..." label to the specified value.
     *
     * @param theEffectiveFrameRate
     */
    public void setEffectiveFrameRate(int theEffectiveFrameRate) {
        // Only updates the label; it does not change the slider or the controller's rate.
        itsLabelEffectiveFrameRate.setText("Effective Frame Rate is " + theEffectiveFrameRate + " FPS");
    }

    @Override
    public void dispose() {
        super.dispose();
        // Resetting after super.dispose switches back to the system look and feel once this dialog
        // is gone.
        LookAndFeelManager.resetSystemLookAndFeel();
    }

    public CineDialog changeParentFrame(ImageViewerContainer diagnosticWorkstationFrame) {
        // The Synth look and feel is active only while the replacement dialog's components are
        // created, then reset at the end.
        LookAndFeelManager.setSynthLookAndFeel();
        CineDialog newCineDialog = new CineDialog(itsCineController, diagnosticWorkstationFrame, getTitle());
        newCineDialog.setVisible(this.isVisible());
        newCineDialog.setLocation(getLocation());
        newCineDialog.setSize(getSize());
        // Copies the rate through the slider, which fires the change listener and updates the new
        // dialog's text field and controller.
        newCineDialog.setRequestedFrameRate(getRequestedFrameRate());
        LookAndFeelManager.resetSystemLookAndFeel();
        return newCineDialog;
    }

    /**
     * Selects the pause (0), forward (1) or backward (any other value) button, and the loop or bounce button
     * according to the controller.
     *
     * @param theButtonSelectionValue
     */
    public void setButtonMode(int theButtonSelectionValue) {

        // setSelected fires no ActionEvent, so this only updates the buttons to match the
        // controller and never starts or stops playback.
        if (theButtonSelectionValue == 0) {

            itsButtonForward.setSelected(false);
            itsButtonBackward.setSelected(false);
            itsButtonPause.setSelected(true);
        } else if (theButtonSelectionValue == 1) {

            itsButtonForward.setSelected(true);
            itsButtonBackward.setSelected(false);
            itsButtonPause.setSelected(false);
        } else {

            itsButtonBackward.setSelected(true);
            itsButtonPause.setSelected(false);
            itsButtonForward.setSelected(false);
        }

        // The mode buttons follow the controller's loop flag rather than the argument.
        if (itsCineController.isCineLoop()) {
            itsButtonLoop.setSelected(true);
            itsButtonBounce.setSelected(false);

        } else {
            itsButtonLoop.setSelected(false);
            itsButtonBounce.setSelected(true);
        }

    }

    public void setPlayAsFastAsPossible(boolean isPlayAsFastAsPossible) {
        // Bounds are rebuilt only when the flag actually changes, with the same two limit sources
        // initControls uses.
        if (this.isPlayAsFastAsPossible != isPlayAsFastAsPossible) {
            this.isPlayAsFastAsPossible = isPlayAsFastAsPossible;
            if (isPlayAsFastAsPossible) {
                int maxFrameRate = PreferenceManager.getInstance().getPreferenceAsInt("cineMaximumFrameRate", 200);
                itsSliderFrameRate.setMaximum(maxFrameRate);
                itsCineController.setMaximumFrameRate(maxFrameRate);
                itsTextFrameRate.setDocument(new IntegerRangeDocument(0, maxFrameRate));
            } else {
                CineController.FrameRateInfo aFrameRateInfo = itsCineController
                        .getCalculatedFrameRateFromDicomAndPreference();
                itsSliderFrameRate.setMaximum(aFrameRateInfo.getUpperFrameLimit());
                itsCineController.setMaximumFrameRate(aFrameRateInfo.getUpperFrameLimit());
                itsTextFrameRate.setDocument(new IntegerRangeDocument(0, aFrameRateInfo.getUpperFrameLimit()));
            }
        }
        // Runs even when the flag is unchanged, so every call resets the slider to the calculated
        // rate.
        updateSliderFrameRate();
    }

    /**
     * Moves the slider to the calculated rate and resyncs the text, which is needed after a
     * document replacement emptied it or when setValue fired no change because the value was the
     * same.
     */
    private void updateSliderFrameRate() {
        CineController.FrameRateInfo aFrameRateInfo = itsCineController.getCalculatedFrameRateFromDicomAndPreference();

        // The slider clamps the value into its current range, e.g. a calculated 0 shows as 1, and
        // a value above the maximum shows as the maximum.
        itsSliderFrameRate.setValue(aFrameRateInfo.getCalculatedFrameRateFromDicomAndPreference());
        itsTextFrameRate.setText(itsSliderFrameRate.getValue() + "");
    }

    private void executeRabbitMode(int theSliderFrameRate) {
        // Lowering the maximum below the current value makes the slider clamp the value and fire
        // its listener, which also lowers the controller's rate.
        itsSliderFrameRate.setMaximum(theSliderFrameRate);
        itsCineController.setMaximumFrameRate(theSliderFrameRate);
        itsTextFrameRate.setDocument(new IntegerRangeDocument(0, theSliderFrameRate));
        // Restores the text that the document replacement just cleared.
        itsTextFrameRate.setText(itsSliderFrameRate.getValue() + "");
    }

    /**
     * Sums the five toggle widths, five times the separator width and 50 extra, which sets the
     * dialog width in initGUI.
     */
    private double getPanelWidthBasedOnButtonSize() {
        double aCinePanelWidth = itsButtonBounce.getPreferredSize().getWidth()
                + itsButtonLoop.getPreferredSize().getWidth() + itsButtonForward.getPreferredSize().getWidth()
                + itsButtonPause.getPreferredSize().getWidth() + itsButtonBackward.getPreferredSize().getWidth()
                + itsSeparator.getPreferredSize().getWidth() * 5 + 50;
        return aCinePanelWidth;
    }
}
