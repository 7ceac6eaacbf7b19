/*
 * Builds and maintains the title strip above a study or series window: a study icon on the west, a
 * centered title label, and on the east a progress bar beside a toolbar of command buttons built
 * from toolbar preferences. Both public constructors run init, which reads the toolbar definition
 * or its default, takes colours from the study's window model or a fixed red scheme in jailed
 * mode, and registers for selection, key, mouse, full-screen and preference events.
 * createButtonToolbar rebuilds the buttons when the study, a relevant preference or the screen
 * mode changes, and setSelectedState then sets button visibility and background from the
 * visibility mode string and the selection state. Multi-frame image sets of listed modalities also
 * get an arrow stack indicator whose clicks load frames on background threads, and dispose
 * unregisters listeners and drops references.
 */
package com.torvodor.viewer.ui;

import com.torvodor.client.worklist.display.widget.table.ReportViewerToolTipWorker;
import com.torvodor.client.worklist.display.widget.table.ToolTipWorker;
import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.preferences.model.ToolBarActionItem;
import com.torvodor.preferences.model.ToolBarButton;
import com.torvodor.preferences.model.ToolBarButtonItem;
import com.torvodor.preferences.model.ToolBarPreferences;
import com.torvodor.study.model.Study;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.command.CommandFactory;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.ViewerCommand;
import com.torvodor.viewer.command.app.PreferenceMenu;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.SelectedPanel;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.ShadedLabel;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;
import com.torvodor.viewer.synth.ui.widget.ToolWidget;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * This is a widget that contains a toolbar of buttons and a title string allowing actions in a container window. This
 * class is responsible for maintaining the state of its buttons and patient label. It communicates events up to its
 * container.
 */
public class TitleButtonBar extends SelectedPanel implements ImageViewerContainer.FullScreenListener,
        SelectedPanel.SelectionListener, KeyListener, PreferenceManager.PreferenceChangeListener {
    private static final long serialVersionUID = 7513403541963627879L;

    private static final Logger itsLogger = Logger.getLogger(TitleButtonBar.class);

    /**
     * Tile image used by paint while the bar is selected; it is loaded once and shared by every
     * instance.
     */
    private static final Image itsSelectedPattern = LoadImages.getImage("patterns/SelectedPattern.gif").getImage();

    /**
     * Tile image used by paint while the bar is not selected, also shared by every instance.
     */
    private static final Image itsNonSelectedPattern = LoadImages.getImage("patterns/NonSelectedPattern.gif").getImage();

    // constants
    public static final String ADDITIONAL_PATIENT_HISTORY = "Additional Patient History (0010,21b0)";

    /**
     * Modalities for which the stack arrow indicator may be shown.
     */
    private static final List<String>
            itsAllowedModalitiesForArrowIndicator = Arrays.asList(new String[] { "MG" });

    /**
     * Functional wrapper for a Swing button and a CommandInterface. Once an object is constructed it should be added
     * to the itsButtonList list.
     */
    private static class AvailableButton {

        private AbstractButton itsButton;

        private CommandAdapter itsCommand;

        public AvailableButton(AbstractButton theButton, CommandAdapter theCommand) {
            itsButton = theButton;
            itsCommand = theCommand;
        }
    }

    /**
     * Compared case-insensitively in setSelectedState against "Never" and "always"; any other
     * value makes the buttons follow the selection state. init, createButtonToolbar and
     * screenViewingModeChanged overwrite this initial value from the toolbar preference.
     */
    private String itsDisplayVisibilityMode = "OnlyWhenSelected";

    /**
     * Preference key of the toolbar definition. When it is null or empty, init builds no buttons
     * and registers neither the patient-pane mouse handler nor the preference listener, and
     * screenViewingModeChanged returns at once.
     */
    private String itsToolbarID;

    private Study itsStudy;

    /**
     * Set only by the image-set constructor and null otherwise; a null value means no arrow
     * indicator and is passed as the image set to each command's isEnabled check.
     */
    private ReadOnlyImageSet itsImageSet;

    /**
     * True when this study's instance UID equals the study manager's primary study UID;
     * studyChanged recomputes it, and createButtonToolbar uses it to hide the hanging protocol
     * button in a StudyWindow of another study.
     */
    private boolean itsIsPrimaryStudy;

    /**
     * Buttons currently in itsButtonPanel, each paired with its command; createButtonToolbar
     * clears and refills it, updateToggleButtonState reads the commands, and dispose strips the
     * buttons' listeners.
     */
    private List<AvailableButton> itsButtonList = new ArrayList<AvailableButton>();

    /**
     * Starts hidden; getProgressBar hands it to callers that show and drive it.
     */
    private JProgressBar itsProgressBar = new JProgressBar();

    /**
     * init replaces this initial toolbar with a new one; dispose sets the field to null, which
     * setSelectedState and setActionsDisabled check before touching it.
     */
    private JToolBar itsButtonPanel = new JToolBar("blank toolbar");

    /**
     * Holds the button toolbar in its center and the progress bar on its west, and sits on the
     * east side of this panel.
     */
    private JPanel itsProgressAndButtonPanel = new JPanel(new BorderLayout());

    /**
     * Owning window that receives selection requests, focus and key events; dispose sets it to
     * null, after which preferenceChanged returns early.
     */
    private SelectedPanel itsParentPanel;

    /**
     * Unselected background; loadStudyIcon and createButtonToolbar replace this default with the
     * window model's colour or the jailed-mode red.
     */
    private Color itsBackgroundColor = new Color(32, 32, 32);

    /**
     * Selected background; replaced together with itsBackgroundColor whenever the colours are
     * reloaded.
     */
    private Color itsSelectedBackgroundColor = new Color(64, 64, 64);

    /**
     * Last list passed to setTitleText; hasTitleChanged compares each new list with it so an
     * unchanged title does not rebuild the label.
     */
    private List<String> itsLastTitleTextList = null;

    /**
     * Only read by toString.
     */
    private String itsTitleString = "Undefined Patient Name";

    /**
     * Title entries each followed by " | "; the result becomes both the label text and the patient
     * pane's tooltip.
     */
    private StringBuffer itsToolTipString = new StringBuffer();

    /**
     * Its GridBagLayout is set in init, and setTitleText removes and re-adds its single title
     * label.
     */
    private JPanel itsPatientPane = new JPanel(); // This is the text panel

    /**
     * Image tiled by paint; setSelectedState switches it between the selected and unselected
     * patterns.
     */
    private Image itsBorderImage = itsNonSelectedPattern;

    /**
     * When true, paint tiles itsBorderImage behind the children and setSelectedState gives the
     * background an alpha of 0 so the tiles show through.
     */
    private boolean itsRenderPatternTitlebar = false;

    /**
     * Holds the study icon on its west and, when created, the stack indicator on its east.
     */
    private JPanel itsIconPanel = new JPanel(new BorderLayout());

    /**
     * Shows the study icon; hidden for the primary study outside jailed mode, and its tooltip
     * mirrors the title text.
     */
    private JLabel itsStudyIDIcon;

    private PreferenceManager itsPrefs;

    /**
     * Set by setActionsDisabled; while true, setSelectedState leaves the button panel's visibility
     * untouched, so the panel stays hidden.
     */
    private boolean isActionDisabled;

    /**
     * Arrow indicator for stepping through the image frames.
     */
    private StackIndicator itsStackIndicator;

    /**
     * Kept so dispose can remove the same listener instance it added.
     */
    private StackIndicatorActionListener itsStackIndicatorListener;

    /**
     * Single handler that setActionsDisabled removes from and re-adds to the patient pane; init
     * attaches separate new instances instead.
     */
    private TitleButtonBarMouseHandler itsTitleButtonBarMouseHandler = new TitleButtonBarMouseHandler();

    /**
     * Shared first step of both public constructors, clearing the disabled flag before init runs.
     */
    private TitleButtonBar() {
        isActionDisabled = false;
    }

    /**
     * Keeps the image set for the arrow indicator and command enablement, then initialises with
     * the set's own study.
     */
    public TitleButtonBar(SelectedPanel theParentPanel, String theToolbarID, ReadOnlyImageSet theReadOnlyImageSet) {
        this();
        itsImageSet = theReadOnlyImageSet;
        init(theParentPanel, theToolbarID, theReadOnlyImageSet.getStudy());
    }

    /**
     * Study-only variant: itsImageSet stays null, so no arrow indicator is created and commands
     * see a null image set.
     */
    public TitleButtonBar(SelectedPanel theParentPanel, String theToolbarID, Study theStudy) {
        this();
        init(theParentPanel, theToolbarID, theStudy);
    }

    /**
     * Steps run in a fixed order: fields and the primary flag first, then loadStudyIcon because it
     * sets the colours used by setBackground and the toolbar, then the visibility mode before
     * setSelectedState reads it, then the components, listeners and the optional arrow indicator.
     */
    private void init(SelectedPanel theParentPanel, String theToolbarID, Study theStudy) {
        // Components created below pick up whichever look and feel is current, so the system one
        // is restored first; the right-click handler switches to the synth look and back.
        LookAndFeelManager.resetSystemLookAndFeel();

        itsStudy = theStudy;
        itsParentPanel = theParentPanel;
        itsToolbarID = theToolbarID;

        // True for a null or empty toolbar ID; it gates button building, the patient-pane mouse
        // handler and the preference listener below.
        boolean isEmptyTooBar = StringUtils.isNullOrEmpty(itsToolbarID);

        // Determine if this TitleButtonBar for the Primary study.
        itsIsPrimaryStudy = theParentPanel.getStudyManager().getPrimaryStudyUID()
                .equals(itsStudy.getStudyInstanceUID());

        // the progress bar stays hidden until needed
        itsProgressBar.setVisible(false);

        // Kept so the same preference manager can later have this listener removed in dispose and
        // setActionsDisabled.
        itsPrefs = PreferenceManager.getInstance();

        itsStudyIDIcon = new JLabel(" ", SwingConstants.LEFT);
        // Must run before setBackground on the next lines, since it sets itsBackgroundColor and
        // itsSelectedBackgroundColor.
        loadStudyIcon(itsStudy);

        setLayout(new BorderLayout());
        setBackground(itsBackgroundColor);

        // The preference is only consulted for a real ID; a missing or unnamed definition falls
        // back to the ToolBarPreferences default.
        ToolBarButton anAppToolbar = null;

        if (!isEmptyTooBar) {
            anAppToolbar = PreferenceManager.getInstance().getPreferenceAsToolBarButton(itsToolbarID);
        }
        if (anAppToolbar == null) {
            //This Toolbar not defined in the preference, create default one.
            anAppToolbar = ToolBarPreferences.getDefaultToolBarButton(itsToolbarID);
        }
        // Full-screen mode is not considered here; createButtonToolbar and
        // screenViewingModeChanged pick the laptop-mode behaviour later when it applies.
        itsDisplayVisibilityMode = anAppToolbar.getDefaultToolbarBehavior();

        boolean anIsVisible = false;
        // A series window whose owner's owner is a floatable study window always starts with its
        // toolbar visible.
        if (itsParentPanel instanceof AbstractSeriesWindow) {
            AbstractSeriesWindow asw = (AbstractSeriesWindow) itsParentPanel;
            if (asw.getOwner().getOwner().isFloatableStudyWindow()) {
                anIsVisible = true;
            }
        }


        // reset the default visibility mode
        if (itsDisplayVisibilityMode.equalsIgnoreCase("always")) {
            // An "always" mode also starts visible, in any kind of parent.
            anIsVisible = true;
        }

        // Initialize this TitleButtonBar to the correct state.
        setSelectedState(anIsVisible);
        // setSelectedState sets colours and visibility first; setSelected then records the state
        // and, for non-series parents, moves focus to the parent.
        setSelected(anIsVisible);

        // Create the tab panel where the buttons appear.
        itsButtonPanel = new JToolBar();
        itsButtonPanel.setFloatable(false);
        itsButtonPanel.setBackground(itsBackgroundColor);
        // Only build the buttons when a toolbar ID is given.
        if (!isEmptyTooBar) {
            createButtonToolbar();
        }
        // Buttons fill the center and the progress bar sits to their left.
        itsProgressAndButtonPanel.add(itsButtonPanel, BorderLayout.CENTER);
        itsProgressAndButtonPanel.add(itsProgressBar, BorderLayout.WEST);

        itsProgressBar.setOpaque(false);
        itsProgressBar.setStringPainted(true);

        // Add the toolbar and the title the this panel.
        add(itsProgressAndButtonPanel, BorderLayout.EAST);

        itsButtonPanel.setFloatable(false);
        itsButtonPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Reapplies the start visibility to the toolbar created above, since setSelectedState ran
        // against the field's earlier toolbar instance.
        itsButtonPanel.setVisible(anIsVisible);
        itsButtonPanel.setOpaque(false);

        // The patient pane is a square of the toolbar icon size, which sets the bar's height; the
        // minimum size keeps it from collapsing.
        int aSize = FontIconSizeUtils.getToolbarPhysicalIconSize();
        itsPatientPane.setPreferredSize(new Dimension(aSize, aSize));
        itsPatientPane.setMinimumSize(new Dimension(aSize, aSize));
        itsPatientPane.setOpaque(false);
        itsPatientPane.setName("PatientLabel_JPanel");

        add(itsPatientPane, BorderLayout.CENTER);

        // The study icon goes west; setArrowIndicator later adds the stack indicator east in the
        // same panel.
        itsIconPanel.add(itsStudyIDIcon, BorderLayout.WEST);
        itsIconPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        itsIconPanel.setOpaque(false);

        add(itsIconPanel, BorderLayout.WEST);

        // This window ensures that it can detect mouse events and shows tooltips.
        addSelectionListener(this);
        addKeyListener(this);

        // Each component gets its own handler instance, so hovering anywhere over the bar selects
        // the parent and a right click can open the preference menu.
        addMouseListener(new TitleButtonBarMouseHandler());
        itsButtonPanel.addMouseListener(new TitleButtonBarMouseHandler());
        if (!isEmptyTooBar) {
            // The patient pane only gets a handler when there is a toolbar ID, so an unnamed bar's
            // title area neither selects on hover nor opens the menu.
            itsPatientPane.addMouseListener(new TitleButtonBarMouseHandler());
        }

        // allows the text to be centered
        GridBagLayout aLayout = new GridBagLayout();

        // A single cell with a small column weight takes the spare width; addTitleText fills it
        // with the label at 0,0 with a 5-pixel left inset.
        aLayout.rowWeights = new double[] { 0.0 };
        aLayout.rowHeights = new int[] { 7 };
        aLayout.columnWeights = new double[] { 0.1 };
        aLayout.columnWidths = new int[] { 7 };

        itsPatientPane.setLayout(aLayout);

        // Applies the current screen mode now; for an empty toolbar ID the call returns without
        // changing anything.
        screenViewingModeChanged(isFullScreenMode());

        // Registers for full-screen changes; dispose removes this listener.
        getImageViewerContainer().addScreenViewChangeListener(this);
        if (!isEmptyTooBar) {
            itsPrefs.addPreferenceChangeListener(this);
        }

        // The indicator is only created for the image-set constructor, and only when
        // canEnableArrowIndicator accepts that set.
        if (itsImageSet != null && canEnableArrowIndicator(itsImageSet)) {
            // Multi-frame image set of an allowed modality: show the frame arrows.
            setArrowIndicator();
        }

        validate();
    }

    /**
     * Returns true when the set's study modality equals an entry of the allowed list and the set
     * has more than one frame. For example, a listed modality with 1 frame gives false and with 3
     * frames gives true; a set whose study is null gives false.
     */
    public boolean canEnableArrowIndicator(ReadOnlyImageSet theImageSet) {
        if (theImageSet.getStudy() != null) {
            for (int index = 0; index < itsAllowedModalitiesForArrowIndicator.size(); index++) {
                if (theImageSet.getStudy().getModality()
                        .equals(itsAllowedModalitiesForArrowIndicator.get(index))) {
                    //Only matters for study with more than 1 frame.
                    if (theImageSet.getImageFrameCount() > 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets the icon's visibility and reloads both background colours. The icon is hidden only for
     * the primary study outside jailed mode; jailed mode shows a red flag with fixed red colours
     * (128,0,0) and (192,0,0), and otherwise the icon and colours come from the study's window
     * model.
     */
    private void loadStudyIcon(Study theStudy) {
        if (getStudyManager().getPrimaryStudyUID().equals(theStudy.getStudyInstanceUID()) && !getStudyManager().isJailedImageViewerMode()) {
            itsStudyIDIcon.setVisible(false);
        } else {
            itsStudyIDIcon.setVisible(true);
        }

        // Fetched before the mode check, but only the non-jailed branch reads it.
        WindowModel aWindowModel = getStudyManager().getWindowModel(theStudy.getStudyInstanceUID());

        if (getStudyManager().isJailedImageViewerMode()) {
            itsStudyIDIcon.setIcon(LoadImages.getImage("redflag.png"));
            itsBackgroundColor = new Color(128, 0, 0);
            itsSelectedBackgroundColor = new Color(192, 0, 0);
        } else {
            itsStudyIDIcon.setIcon(aWindowModel.getSmallStudyIcon());
            itsStudyIDIcon.setBackground(aWindowModel.getWindowColor());
            itsBackgroundColor = aWindowModel.getWindowColor();
            itsSelectedBackgroundColor = aWindowModel.getWindowSelectedColor();
        }
    }

    /**
     * Create Arrow Indicator
     */
    public void setArrowIndicator() {
        // Height and font size both derive from the icon-size preference, and preferenceChanged
        // resizes them when that preference changes.
        int aSize = getArrowButtonHeight();
        itsStackIndicator =
                new StackIndicator("", Color.gray, Color.white, Color.darkGray,
                        aSize);
        Font aFont = new Font("Arial", Font.BOLD, getFontSize());
        itsStackIndicator.setFont(aFont);
        // Added east of the icon panel and left hidden; updateStackIndicatorState makes it visible
        // only in a 1 x 1 layout.
        getIconPanel().add(itsStackIndicator, BorderLayout.EAST);
        itsStackIndicatorListener = new StackIndicatorActionListener();
        itsStackIndicator.addActionListener(itsStackIndicatorListener);
        itsStackIndicator.setVisible(false);
    }

    /**
     * Update this title bar to reflect the state of the window.
     */
    public void resetSeriesWindowTitle(Study theStudy) {
        // Reloads icon and colours for the given study without storing it in itsStudy, unlike
        // studyChanged.
        loadStudyIcon(theStudy);
        setBackground(itsBackgroundColor);
        // The button panel always takes the selected colour here, whatever the current selection
        // state.
        itsButtonPanel.setBackground(itsSelectedBackgroundColor);
    }

    /**
     * Called when the shown study changes.
     */
    public void studyChanged(Study theStudy) {
        // Updates the study and the primary flag, then rebuilds the buttons, which may be filtered
        // differently for the new study's modality and primary status.
        itsStudy = theStudy;
        if (itsParentPanel != null && itsStudy != null) {
            itsIsPrimaryStudy = itsParentPanel.getStudyManager().getPrimaryStudyUID()
                    .equals(itsStudy.getStudyInstanceUID());
        }
        // Runs whatever the toolbar ID; with an empty ID createButtonToolbar falls back to the
        // default toolbar definition.
        createButtonToolbar();
        validate();
        screenViewingModeChanged(isFullScreenMode());
    }

    /**
     * Call back from the PreferenceChangeListener when a value of the Preferences changes.
     */
    @Override
    public void preferenceChanged(String theKey) {
        // Only logs a warning off the event thread; the Swing work below still runs on the calling
        // thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            itsLogger.warn("preferenceChanged: not on main Event thread");
        }

        // dispose nulls the parent, and getImageViewerContainer would dereference it, so a late
        // notification returns here.
        if (itsParentPanel == null) {
            itsLogger.debug("preferenceChanged() called after disposal: " + theKey);
            return;
        }

        // Rebuilds on the colour theme, this toolbar's own key, any key ending in "ToolBarItems",
        // or the icon size; for example "iconSize" both rebuilds the buttons and resizes the arrow
        // indicator below.
        if (theKey.equals("windowColorTheme") || theKey.equals(itsToolbarID) || theKey.endsWith("ToolBarItems") ||
                theKey.equals("iconSize")) {
            // Only rebuild once the container is available.
            if (getImageViewerContainer() != null) {
                createButtonToolbar();
                validate();
                screenViewingModeChanged(isFullScreenMode());
            }
        }
        if (theKey.equals("iconSize")) {
            //set the right arrow font size when you see preference change.

            Font aFont = new Font("Arial", Font.BOLD, getFontSize());
            if (itsStackIndicator != null) {
                itsStackIndicator.setFont(aFont);
                itsStackIndicator.setArrowButtonHeight(getArrowButtonHeight());
            }
        }
    }

    @Override
    public ImageViewerContainer getImageViewerContainer() {
        // Dereferences the parent, so it throws a NullPointerException once dispose has cleared
        // itsParentPanel.
        return itsParentPanel.getImageViewerContainer();
    }

    /**
     * This allows for panes to be taken out and added to another panel.
     *
     * @return A pane that can be dragged
     */
    public Component getDragSource() {
        // Returns the title area as the component that callers drag.
        return itsPatientPane;
    }

    /**
     * Called when this TitleButtonBar is selected by a user.
     */
    @Override
    public void panelSelected(SelectedPanel theSelectedPanel, EventType theEventType) {
        // Selecting the bar selects the parent window with the same event type.
        itsParentPanel.requestSelection(itsParentPanel, theEventType);
    }

    /**
     * Finalizer. This is just a backup. Clients should always call dispose().
     */
    @Override
    public void finalize() throws Throwable {
        // dispose nulls all three references together, so any non-null one means dispose has not
        // run yet.
        if (itsButtonPanel != null || itsParentPanel != null || itsPatientPane != null) {
            itsLogger.warn("finailize() has detected that object was not properly released");
            dispose();
        }
        super.finalize();
    }

    /**
     * Release all assets held and Listeners being managed.
     */
    public void dispose() {
        // The listener removals below need itsParentPanel through getImageViewerContainer, so they
        // must come before the references are cleared.
        super.dispose();

        if (!SwingUtilities.isEventDispatchThread()) {
            itsLogger.warn("dispose: not on main Event thread");
        }

        removeSelectionListener(this);
        getImageViewerContainer().removeScreenViewChangeListener(this);

        // Removed unconditionally, even when init never registered it because the toolbar ID was
        // empty.
        itsPrefs.removePreferenceChangeListener(this);

        if (itsButtonPanel != null || itsParentPanel != null || itsPatientPane != null) {
            // Removes every mouse listener on the pane and every mouse and action listener on each
            // button, including ones not added by this class.
            for (MouseListener aListener : itsPatientPane.getMouseListeners()) {
                itsPatientPane.removeMouseListener(aListener);
            }
            for (AvailableButton anAvailableButton : itsButtonList) {
                for (MouseListener aListener : anAvailableButton.itsButton.getMouseListeners()) {
                    anAvailableButton.itsButton.removeMouseListener(aListener);
                }
            }
            for (AvailableButton anAvailableButton : itsButtonList) {
                for (ActionListener aListener : anAvailableButton.itsButton.getActionListeners()) {
                    anAvailableButton.itsButton.removeActionListener(aListener);
                }
            }
            removeKeyListener(this);
            if (itsPatientPane != null) {
                itsPatientPane.removeAll();
            }

            if (itsButtonPanel != null) {
                itsButtonPanel.removeAll();
            }

            // Clearing these marks the bar as disposed for finalize and makes preferenceChanged
            // return early.
            itsButtonPanel = null;
            itsParentPanel = null;
            itsPatientPane = null;
            itsStudy = null;
            itsTitleButtonBarMouseHandler = null;
        }

        // The indicator's listener is removed before the indicator is released, and the field is
        // cleared so later updates skip it.
        if (itsStackIndicator != null) {
            itsStackIndicator.removeActionListener(itsStackIndicatorListener);
            itsStackIndicator.freeInstance();
            itsStackIndicator = null;
        }
    }

    /*
     * Create the button panel from the toolbar preference.
     */
    private void createButtonToolbar() {

        // Without a study manager nothing is built and the current buttons are left as they are.
        if (getStudyManager() == null) {
            // No StudyManager available yet.
            return;
        }
        // Restore the system look and feel before building the buttons.
        LookAndFeelManager.resetSystemLookAndFeel();
        // Kept opaque so the background colour set by setSelectedState is painted.
        setOpaque(true);

        // Saved so the selection state, with its visibility and colours, can be restored after the
        // rebuild.
        boolean anInitialSelectedState = isSelected();
        ToolTipWorker toolTipWorker = null;

        // Same colour choice as loadStudyIcon, but the icon's visibility is left alone, so a
        // colour theme change recolours the bar without hiding or showing the icon.
        WindowModel aWindowModel = getStudyManager().getWindowModel(itsStudy.getStudyInstanceUID());

        if (getStudyManager().isJailedImageViewerMode()) {
            itsStudyIDIcon.setIcon(LoadImages.getImage("redflag.png"));
            itsBackgroundColor = new Color(128, 0, 0);
            itsSelectedBackgroundColor = new Color(192, 0, 0);
        } else {
            itsStudyIDIcon.setIcon(aWindowModel.getSmallStudyIcon());
            itsStudyIDIcon.setBackground(aWindowModel.getWindowColor());
            itsBackgroundColor = aWindowModel.getWindowColor();
            itsSelectedBackgroundColor = aWindowModel.getWindowSelectedColor();
        }

        // No empty-ID check here; an empty or unknown ID falls back to the default definition on
        // the next lines.
        ToolBarButton anAppToolbar = PreferenceManager.getInstance().getPreferenceAsToolBarButton(itsToolbarID);
        if (anAppToolbar == null) {
            //This Toolbar not defined in the preference, create default one.
            anAppToolbar = ToolBarPreferences.getDefaultToolBarButton(itsToolbarID);
        }

        // In full-screen mode the laptop-mode behaviour applies, otherwise the default behaviour.
        itsDisplayVisibilityMode =
                isFullScreenMode() ? anAppToolbar.getLaptopModeToolbarBehavior() : anAppToolbar
                        .getDefaultToolbarBehavior();


        // Old buttons are removed from the panel and stripped of their listeners before the list
        // is cleared, so replaced commands no longer receive clicks.
        if (itsButtonList != null) {
            itsButtonPanel.removeAll();
            for (AvailableButton anAvailableButton : itsButtonList) {
                for (MouseListener aListener : anAvailableButton.itsButton.getMouseListeners()) {
                    anAvailableButton.itsButton.removeMouseListener(aListener);
                }
                for (ActionListener aListener : anAvailableButton.itsButton.getActionListeners()) {
                    anAvailableButton.itsButton.removeActionListener(aListener);
                }
            }
            itsButtonList.clear();
        }

        // Each item names a command code, resolved first through ActionButtonManager and then
        // through the ToolBarPreferences defaults.
        List<ToolBarButtonItem> aToolBarWindowItems = anAppToolbar.getToolBarButtonItems();

        if (aToolBarWindowItems != null) {
            for (ToolBarButtonItem aToolBarWindowItem : aToolBarWindowItems) {
                ToolBarActionItem aToolBarActionItem =
                        ActionButtonManager.getInstance()
                                .getToolBarAction(aToolBarWindowItem.getCommandCode());
                if (aToolBarActionItem == null) {
                    //This Toolbar not defined in the preference, create default one.
                    aToolBarActionItem = ToolBarPreferences.getToolBarActionItem(aToolBarWindowItem.getCommandCode());
                }

                String aCommandCode = aToolBarActionItem.getCommandCode();
                String aToolTipText = null;
                // Comments get a fixed text naming ADDITIONAL_PATIENT_HISTORY; the report viewer
                // gets a worker built from the study's identifiers and no fixed text, so it falls
                // back to the command name; all other items use their own tooltip and no worker.
                if ("ADD_STUDY_COMMENTS".equals(aCommandCode)) {
                    aToolTipText = "Add Study Comments [" + ADDITIONAL_PATIENT_HISTORY + "]";
                } else if ("STUDY_REPORT_VIEWER".equals(aCommandCode)) {
                    toolTipWorker =
                            new ReportViewerToolTipWorker(itsStudy.getStudyInstanceUID(), itsStudy.getPatientID(),
                                    itsStudy.getPtIDIssuer(), itsStudy.getAccessionNumber());
                } else {
                    toolTipWorker = null;
                    aToolTipText = aToolBarActionItem.getToolTip();
                }
                // Codes with no ViewerCommand are skipped without a log entry.
                ViewerCommand aCommandPref = ViewerCommand.getViewerCommand(aCommandCode);
                if (aCommandPref==null) {
                    continue;
                }
                String aCommandClass = aCommandPref.getCommandClass();
                if (StringUtils.isNullOrEmpty(aToolTipText)) {
                    aToolTipText = aCommandPref.getCommandName();
                }

                // skip commands that do not support the study's modality
                if (!aToolBarActionItem.isSupportModality(itsStudy.getModality())) {
                    continue;
                }

                /**
                 * Hide the close study and clear series buttons in a key image window of a floatable study window.
                 */
                boolean aHideItFlag = false;
                // Hidden items still get a button and a list entry, only made invisible, so toggle
                // updates and listener cleanup still cover them. Only the first matching branch
                // applies, even when a parent matches more than one type.
                if (itsParentPanel instanceof SeriesKeyImageWindow) {
                    SeriesKeyImageWindow aSeriesKeyImageWindow = (SeriesKeyImageWindow) itsParentPanel;
                    // compareTo equal to 0 means the command class name matches exactly.
                    if (aCommandClass.compareTo("study.CloseStudyWindow") == 0
                            || aCommandClass.compareTo("abstractseries.ClearSeriesWindow") == 0) {
                        if (aSeriesKeyImageWindow.getOwner().getOwner().isFloatableStudyWindow()) {
                            aHideItFlag = true;
                        }
                    }
                } else if (itsParentPanel instanceof StudyWindow && !itsIsPrimaryStudy) {
                    //If this not the primary study window, then we hide hanging protocol button.
                    if (aCommandClass.compareTo("study.HangingProtocol") == 0) {
                        // A StudyWindow of a study other than the primary one gets no hanging
                        // protocol button.
                        aHideItFlag = true;
                    }
                } else if (itsParentPanel instanceof AbstractSeriesWindow) {
                    //In a floatable study window, hide the clear window button and the BTO orientation buttons.
                    AbstractSeriesWindow anAbstractSeriesWindow = (AbstractSeriesWindow) itsParentPanel;
                    // Only a series window in a floatable study window has buttons hidden here.
                    boolean isFloatable = anAbstractSeriesWindow.getOwner().getOwner().isFloatableStudyWindow();
                    if (isFloatable) {
                        if (aCommandClass.compareTo("abstractseries.ClearSeriesWindow") == 0) {
                            // The clear series button is hidden in every floatable series window.
                            aHideItFlag = true;
                        }
                        //Hide BTO bar for this series card.
                        boolean isBTOImage = ((AbstractSeriesWindow) itsParentPanel).getImageSet().isBTOImageSet();
                        // For a BTO image set, the sagittal and coronal orientation buttons are
                        // hidden as well.
                        if (isBTOImage &&
                                (aCommandClass.compareTo("threed.SagittalOrientation") == 0 ||
                                        aCommandClass.compareTo("threed.CoronalOrientation") == 0)) {
                            aHideItFlag = true;
                        }
                    }
                }
                // Any exception from creating the adapter or its widget is logged and only that
                // item is skipped; the loop goes on with the next one.
                try {
                    CommandAdapter aCommand = CommandFactory.createCommandAdapter(aCommandClass);
                    // See if the command is valid for this series.
                    boolean anIsSupported = true;
                    // Series windows pass their image set and current frame index; other parents
                    // pass null and -1.
                    if (itsParentPanel instanceof AbstractSeriesWindow) {
                        anIsSupported =
                                aCommand.isSupported(itsParentPanel.getStudyManager(), itsStudy,
                                        ((AbstractSeriesWindow) itsParentPanel).getImageSet(),
                                        ((AbstractSeriesWindow) itsParentPanel).getCurrentImageFrameIndex());
                    } else {
                        anIsSupported =
                                aCommand.isSupported(itsParentPanel.getStudyManager(), itsStudy, null, -1);
                    }
                    // Only commands that are both available and supported here get a button;
                    // others are dropped silently.
                    if (aCommand.isAvailable() && anIsSupported) {
                        // The icon is two pixels smaller than the toolbar icon size and its number
                        // is appended to the icon name; the button adds the two back. For example,
                        // a size of 24 gives icon name suffix "22" and a 24 x 24 button.
                        int anIconButtonSize = FontIconSizeUtils.getToolbarPhysicalIconSize()-2;
                        ToolWidget aToolWidget =
                                new ToolWidget(aCommandCode, aToolTipText,
                                        aCommand.hasToggleState(),
                                        aToolBarActionItem.getIconName()+anIconButtonSize,
                                        aCommand.createActionListenerWithSource(itsParentPanel), toolTipWorker);
                        AbstractButton aButton = aToolWidget.getWidget();
                        // Enablement is checked once here against itsImageSet, which is null for
                        // study-only bars.
                        aButton.setEnabled(aCommand.isEnabled(itsParentPanel.getStudyManager(), itsStudy,
                                itsImageSet));
                        aButton.setVisible(!aHideItFlag);
                        aButton.setPreferredSize(new Dimension(anIconButtonSize + 2, anIconButtonSize + 2));

                        // Each button sits in its own borderless panel.
                        JPanel aButtonPanel = new JPanel(new BorderLayout(0, 0));
                        aButtonPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
                        aButtonPanel.add(aButton, BorderLayout.CENTER);
                        itsButtonPanel.add(aButtonPanel);

                        // Recorded for toggle updates and for listener cleanup on the next rebuild
                        // or in dispose.
                        itsButtonList.add(new AvailableButton(aButton, aCommand));
                    }
                } catch (Exception anException) {
                    itsLogger.warn("CommandInterface not found: " + aCommandCode + ".", anException);
                }
            }

        }

        // New toggle buttons start in their command's current state.
        updateToggleButtonState();

        // Restore the correct state.
        setSelectedState(anInitialSelectedState);
        // setSelectedState reapplies visibility with the visibility mode chosen above, then
        // setSelected records the saved state.
        setSelected(anInitialSelectedState);
    }

    /**
     * Only ToolToggleButton buttons are updated, each selected to its command's isToggled answer
     * for the parent window; callers can run it after a command's state changes.
     */
    public void updateToggleButtonState() {
        // Update the toggle buttons from the state of their commands.
        for (AvailableButton anAvailableButton : itsButtonList) {
            if (anAvailableButton.itsButton instanceof ToolToggleButton) {
                anAvailableButton.itsButton.setSelected(anAvailableButton.itsCommand
                        .isToggled(itsParentPanel));
            }
        }
    }

    /**
     * Callers show and drive this bar for long work; init keeps it hidden.
     */
    public JProgressBar getProgressBar() {
        return itsProgressBar;
    }

    /**
     * Single-string form that sets the icon tooltip right away, then goes through the list form
     * without forcing, so an unchanged title is not rebuilt.
     */
    public void setTitleText(String theText) {
        itsStudyIDIcon.setToolTipText(theText);
        ArrayList<String> aSingleElement = new ArrayList<String>(1);
        aSingleElement.add(theText);
        setTitleText(aSingleElement, false);
    }

    private void addTitleText(String theText) {
        // Builds the single bold white title label, sized from the font icon size, in the pane's
        // only grid cell.
        JLabel aLabel = WidgetFactory.getInstance().getJLabel();
        aLabel.setFont(WidgetFactory.getInstance().getDefaultFont(Font.BOLD, FontIconSizeUtils.getFontPhysicalIconSize()));
        aLabel.setForeground(Color.WHITE);
        aLabel.setText(theText);
        aLabel.setName("PatientLabel_JLabel");
        itsPatientPane.add(aLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        // The study icon's tooltip always shows the same joined text as the label.
        itsStudyIDIcon.setToolTipText(theText);
    }

    /**
     * Copies the joined title into the pane's tooltip, then validates and repaints so the new
     * label is laid out and shown.
     */
    public void updateTextPane() {
        itsPatientPane.setToolTipText(itsToolTipString.toString());
        validate();
        itsPatientPane.repaint();
    }

    /**
     * Returns a new centered label each call; this bar does not add it anywhere.
     */
    public ShadedLabel getExamShadedLabel() {
        ShadedLabel anExamLabel = WidgetFactory.getInstance().getShadedLabel("", new Color(238, 238, 238), Color.DARK_GRAY);
        anExamLabel.setHorizontalAlignment(JLabel.CENTER);
        return anExamLabel;
    }

    /**
     * Joins the entries, each followed by " | ", into one label; for example ["A", "B"] gives "A |
     * B | " and ["A", null] gives "A |  | ". A null or empty list clears the pane and returns
     * before updateTextPane runs.
     */
    public void setTitleText(List<String> theTextList, boolean force) {
        if (force || hasTitleChanged(theTextList)) {

            // The caller's list itself is kept, so the next comparison sees it as it is at that
            // time.
            itsLastTitleTextList = theTextList;
            itsToolTipString = new StringBuffer();
            itsPatientPane.removeAll();

            if (theTextList == null || theTextList.isEmpty()) {
                return;
            }

            for (String aText : theTextList) {
                if (aText == null) {
                    aText = "";
                }
                itsToolTipString.append(aText);
                itsToolTipString.append(" | ");
            }

            // Show the joined title text in a single label.
            addTitleText(itsToolTipString.toString());
            updateTextPane();
        }
    }

    /**
     * Disabling hides the buttons and detaches the shared mouse handler and the preference
     * listener; enabling shows the panel and reattaches both. Handler instances added in init stay
     * attached either way.
     */
    public void setActionsDisabled(boolean theIsActionsDisabled) {
        isActionDisabled = theIsActionsDisabled;
        if (itsButtonPanel != null) {
            itsButtonPanel.setVisible(!theIsActionsDisabled);
        }
        if (theIsActionsDisabled) {
            itsPatientPane.removeMouseListener(itsTitleButtonBarMouseHandler);
            itsPrefs.removePreferenceChangeListener(this);
        } else {
            itsPatientPane.addMouseListener(itsTitleButtonBarMouseHandler);
            itsPrefs.addPreferenceChangeListener(this);
        }
    }

    /**
     * Compares element by element, treating two nulls as equal. For example, ["A","B"] against
     * ["A","C"] is a change at index 1, two null lists are no change, and lists of different sizes
     * are always a change.
     */
    private boolean hasTitleChanged(List<String> theTitleTextList) {
        boolean hasTitleChanged = false;

        if (theTitleTextList == null && itsLastTitleTextList != null) {
            hasTitleChanged = true;
        } else if (theTitleTextList != null && itsLastTitleTextList == null) {
            hasTitleChanged = true;
        } else if (theTitleTextList != null && itsLastTitleTextList != null) {
            if (theTitleTextList.size() == itsLastTitleTextList.size()) {
                for (int i = 0; i < theTitleTextList.size(); ++i) {
                    String aThis = theTitleTextList.get(i);
                    String aThat = itsLastTitleTextList.get(i);

                    if ((aThis == null && aThat != null) || (aThis != null && aThat == null) ||
                            (aThis != null && aThat != null && !aThis.equals(aThat))) {
                        hasTitleChanged = true;
                        break;
                    }
                }
            } else {
                hasTitleChanged = true;
            }
        }

        return hasTitleChanged;
    }

    /**
     * Switch to full screen and return to normal mode
     *
     * @param theFullScreenMode true is full screen, false is normal
     */
    @Override
    public void screenViewingModeChanged(boolean theFullScreenMode) {
        // Bars without a toolbar ID keep their size and mode untouched.
        if (StringUtils.isNullOrEmpty(itsToolbarID)) {
            return;
        }
        ToolBarButton anAppToolbar = PreferenceManager.getInstance().getPreferenceAsToolBarButton(itsToolbarID);
        int aSize = FontIconSizeUtils.getToolbarPhysicalIconSize();
        // The bar becomes a square of the current toolbar icon size, matching the patient pane set
        // in init.
        setPreferredSize(new Dimension(aSize, aSize));
        setMinimumSize(new Dimension(aSize, aSize));

        if (anAppToolbar != null) {
            // Only the stored mode changes here; setSelectedState is not called, so visibility
            // follows the new mode at the next selection change or rebuild.
            itsDisplayVisibilityMode =
                    theFullScreenMode ? anAppToolbar.getLaptopModeToolbarBehavior() : anAppToolbar
                            .getDefaultToolbarBehavior();
        }

        // Lays the bar out again with its new preferred size.
        revalidate();
    }

    /**
     * Override of the paint method to allow for background images to be painted to the background. The pattern is
     * only tiled when itsRenderPatternTitlebar is true, in fixed 18 x 24 tiles.
     *
     * @param theGraphics The context to be painted into
     */
    public void paint(Graphics theGraphics) {
        // Tiles start at x 0 and step by 18; for a width of 100, tiles are drawn at 0, 18, 36, 54,
        // 72 and 90. They are painted before super.paint so the children draw over them.
        Rectangle aBounds = getBounds();

        if (itsRenderPatternTitlebar) {
            for (int anIndex = 0; anIndex < aBounds.width; anIndex += 18) {
                theGraphics.drawImage(itsBorderImage, anIndex, 0, 18, 24, null);
            }
        }
        super.paint(theGraphics);
    }

    /**
     * Delegate function to SelectedPanel interface Redirects itself to a child component to avoid recursion
     */
    public void grabFocus() {
        // A Series2DWindow passes focus to its first image window and does nothing when it has
        // none; other parents take the focus themselves.
        if (itsParentPanel instanceof Series2DWindow) {
            if (((Series2DWindow) itsParentPanel).getFirstImageWindow() != null) {
                ((Series2DWindow) itsParentPanel).getFirstImageWindow().grabFocus();
            }
        } else {
            itsParentPanel.grabFocus();
        }

    }

    /**
     * Delegate function to SelectedPanel interface Redirects itself to a child component to avoid recursion
     *
     * @return true if it has focus
     */
    public boolean requestFocusInWindow() {
        // Same delegation as grabFocus; a Series2DWindow with no image window returns false.
        if (itsParentPanel instanceof Series2DWindow) {
            if (((Series2DWindow) itsParentPanel).getFirstImageWindow() != null) {
                return ((Series2DWindow) itsParentPanel).getFirstImageWindow().requestFocusInWindow();
            }
            return false;
        } else {
            return itsParentPanel.requestFocusInWindow();
        }
    }

    /**
     * Selects this panel and, unless the parent is an AbstractSeriesWindow, moves the focus to the parent.
     */
    public void setSelected(boolean theState) {
        // itsParentPanel must already be set, as init does before its first call, because a true
        // state reaches it below.
        super.setSelected(theState);
        // Must exclude AbstractSeriesWindow, because its image panel would not receive the keyboard event.
        if (theState && !(itsParentPanel instanceof AbstractSeriesWindow)) {
            itsParentPanel.grabFocus();
            itsParentPanel.requestFocusInWindow();
        }
    }

    /**
     * This is a Button state block that sets the state of this button to either Selected or deselected. The visual UI
     * components should be managed here.
     *
     * @param theIsSelected A boolean indecating the state of the ControlPanel.
     */
    protected void setSelectedState(boolean theIsSelected) {
        // Buttons are visible when the mode is "always" or the parent is in a floatable study
        // window, which also paints the selected colours; a "Never" mode hides them elsewhere; any
        // other mode follows the state. For example, "OnlyWhenSelected" and deselected hides them
        // on itsBackgroundColor.
        LookAndFeelManager.resetSystemLookAndFeel();
        setOpaque(true);
        boolean anIsVisible = theIsSelected;

        boolean aFloatingParentSeries2DWindow = false;
        if (itsParentPanel instanceof AbstractSeriesWindow) {
            AbstractSeriesWindow anAbstractSeriesWindow = (AbstractSeriesWindow) itsParentPanel;
            if (anAbstractSeriesWindow.getOwner().getOwner().isFloatableStudyWindow()) {
                aFloatingParentSeries2DWindow = true;
            }
        }

        // reset the default visibility mode
        if (itsDisplayVisibilityMode.equalsIgnoreCase("Never") && !aFloatingParentSeries2DWindow) {
            anIsVisible = false;
        } else if (itsDisplayVisibilityMode.equalsIgnoreCase("always") || aFloatingParentSeries2DWindow) {
            anIsVisible = true;
            theIsSelected = true;
        } else if (itsParentPanel instanceof AbstractSeriesWindow &&
                ((AbstractSeriesWindow) itsParentPanel).getOwner().getOwner().isFloatableStudyWindow()) {
            anIsVisible = true;
        } else {
            anIsVisible = theIsSelected;
        }

        // A null button panel means dispose has run; only an attempt to select is logged.
        if (itsButtonPanel == null) {
            if (theIsSelected) {
                itsLogger.error("setSelected: attepting to select an empty StudyWindow");
            }
        } else {
            // While actions are disabled the panel stays hidden whatever the mode says.
            if (!isActionDisabled) {
                itsButtonPanel.setVisible(anIsVisible);
            }

            // With pattern rendering on, the background keeps the colour but with alpha 0, so the
            // tiles painted in paint show through.
            if (isFullScreenMode()) {
                if (theIsSelected) {
                    if (itsRenderPatternTitlebar) {
                        Color aNewBackground =
                                new Color(itsSelectedBackgroundColor.getRed() / 1,
                                        itsSelectedBackgroundColor.getGreen() / 1,
                                        itsSelectedBackgroundColor.getBlue() / 1, 0);
                        setBackground(aNewBackground);
                    } else {
                        Color aNewBackground =
                                new Color(itsSelectedBackgroundColor.getRed() / 1,
                                        itsSelectedBackgroundColor.getGreen() / 1,
                                        itsSelectedBackgroundColor.getBlue() / 1);

                        // Without pattern rendering the tile image is still switched, so it
                        // matches the state if pattern rendering is turned on.
                        itsBorderImage = itsSelectedPattern;
                        setBackground(aNewBackground);
                    }
                } else {
                    if (itsRenderPatternTitlebar) {
                        Color aNewBackground =
                                new Color(itsBackgroundColor.getRed() / 1, itsBackgroundColor.getGreen() / 1,
                                        itsBackgroundColor.getBlue() / 1, 0);
                        setBackground(aNewBackground);
                    } else {
                        Color aNewBackground =
                                new Color(itsBackgroundColor.getRed() / 1, itsBackgroundColor.getGreen() / 1,
                                        itsBackgroundColor.getBlue() / 1);
                        setBackground(aNewBackground);
                        itsBorderImage = itsNonSelectedPattern;
                    }
                }
            } else {
                // Outside full screen the stored colours are used as they are, or made transparent
                // when tiles are rendered.
                if (theIsSelected) {
                    if (itsRenderPatternTitlebar) {
                        Color aNewBackground =
                                new Color(itsSelectedBackgroundColor.getRed(), itsSelectedBackgroundColor.getGreen(),
                                        itsSelectedBackgroundColor.getBlue(), 0);
                        setBackground(aNewBackground);
                        itsBorderImage = itsSelectedPattern;
                    } else {
                        setBackground(itsSelectedBackgroundColor);
                    }
                } else {
                    if (itsRenderPatternTitlebar) {
                        Color aNewBackground =
                                new Color(itsBackgroundColor.getRed(), itsBackgroundColor.getGreen(),
                                        itsBackgroundColor.getBlue(), 0);
                        setBackground(aNewBackground);
                        itsBorderImage = itsNonSelectedPattern;
                    } else {
                        setBackground(itsBackgroundColor);
                    }
                }
            }
        }

        // Repaints so the new background and tiles are shown.
        repaint();
    }

    public String toString() {
        // Identifies the bar by class name and itsTitleString.
        return getClass().getName() + ": " + itsTitleString;
    }

    /**
     * Exposes the west panel where the study icon and the stack indicator live.
     */
    public JPanel getIconPanel() {
        return itsIconPanel;
    }

    /**
     * Intentionally empty; only key presses are forwarded.
     */
    @Override
    public void keyTyped(KeyEvent keyEvent) {

    }

    /**
     * Passes key presses on to the parent series window.
     *
     * @param keyEvent
     */
    @Override
    public void keyPressed(KeyEvent keyEvent) {
        // Only series-window parents get the key; anything thrown is printed here so it does not
        // propagate into event dispatch.
        try {
            if (itsParentPanel instanceof AbstractSeriesWindow) {
                ((AbstractSeriesWindow) itsParentPanel).processKeyboardEvents(keyEvent);
            }
        } catch (Throwable anythingThrown) {
            // Report anything thrown while handling the key event.
            anythingThrown.printStackTrace();
        }
    }

    /**
     * Intentionally empty; key releases are not forwarded.
     */
    @Override
    public void keyReleased(KeyEvent keyEvent) {

    }

    /**
     * This class is responsible for handling mouse events
     */
    private class TitleButtonBarMouseHandler extends MouseAdapter {

        /**
         * Hovering over the bar selects the parent window with the MOUSE_ENTERED event type.
         */
        @Override
        public void mouseEntered(MouseEvent anEvent) {
            itsParentPanel.requestSelection(itsParentPanel, EventType.MOUSE_ENTERED);
        }


        /**
         * Shows the preference popup menu on a right click.
         */
        @Override
        public void mousePressed(MouseEvent theEvent) {
            // Acts only on a right click while managing user preferences is available; left clicks
            // fall through to the MouseAdapter defaults.
            if (PreferenceMenu.isManageUserPrefAvailable() && SwingUtilities.isRightMouseButton(theEvent)) {
                // The popup is built under the synth look and feel, and the system look and feel
                // is restored once it is shown.
                LookAndFeelManager.setSynthLookAndFeel();
                JPopupMenu itsRightClickPopupMenu = new JPopupMenu();

                // Menu items come from a PreferenceMenu for this toolbar's ID, attached to the
                // container's content pane.
                PreferenceMenu aPreferenceMenu = new PreferenceMenu(itsToolbarID);
                JMenuItem[] aMenuItems = aPreferenceMenu.getMenuItem(getImageViewerContainer().getImageViewerContentPane());

                if (aMenuItems != null) {
                    for (int anIndex = 0; anIndex < aMenuItems.length; anIndex++) {
                        itsRightClickPopupMenu.add(aMenuItems[anIndex]);
                    }
                }

                // The shared CommandMenu listener receives all mouse events and is handed this
                // popup.
                Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener, AWTEvent.MOUSE_EVENT_MASK);
                CommandMenu.aListener.setPopUpMenu(itsRightClickPopupMenu);
                itsRightClickPopupMenu.show(theEvent.getComponent(), theEvent.getX(), theEvent.getY());
                LookAndFeelManager.resetSystemLookAndFeel();
            }
        }

    }

    private int getFontSize() {
        // we apply font size relative to icon size
        int aSize = FontIconSizeUtils.getPhysicalIconSize() / 4;
        EnumPreferenceTypes.IconSize anIconSize =
                EnumPreferenceTypes.IconSize.valueOf(PreferenceManager.getInstance().getLocalPreference("iconSize"));
        // slightly larger font for the SMALLEST and SMALL icon sizes
        if (anIconSize == EnumPreferenceTypes.IconSize.SMALL || anIconSize == EnumPreferenceTypes.IconSize.SMALLEST) {
            aSize = aSize + 2;
        }
        return aSize;
    }

    private int getArrowButtonHeight() {
        //the button size is used to provide enough space for this arrow button.
        int aSize = FontIconSizeUtils.getPhysicalIconSize() / 2;
        EnumPreferenceTypes.IconSize anIconSize =
                EnumPreferenceTypes.IconSize.valueOf(PreferenceManager.getInstance().getLocalPreference("iconSize"));
        if (anIconSize == EnumPreferenceTypes.IconSize.SMALL || anIconSize == EnumPreferenceTypes.IconSize.SMALLEST) {
            aSize = aSize + 4;
        }
        return aSize;
    }

    public void updateStackIndicatorState() {
        // Casts the parent unconditionally, so only a Series2DWindow parent is valid here; it is
        // also called from the frame-loading threads.
        Series2DWindow
            aSeries2DWindow = (Series2DWindow) itsParentPanel;
        int aCurrentImageFrameIndex = aSeries2DWindow.getCurrentImageFrameIndex();
        int anImageFrameCount = aSeries2DWindow.getImageSet().getImageFrameCount();
        if (itsStackIndicator != null) {
            if (itsParentPanel != null) {
                // Only visible in a 1 x 1 layout.
                LayoutModel aLayoutModel = aSeries2DWindow.getLayoutModel();
                if (aLayoutModel != null) {
                    itsStackIndicator.setVisible(aLayoutModel.getRows() == 1 &&
                            aLayoutModel.getCols() == 1);
                }
            }

            // Both arrows are enabled first, then disabled at the ends; with a single frame both
            // end up disabled.
            itsStackIndicator.setLeftArrowButtonEnable(true);
            itsStackIndicator.setRightArrowButtonEnable(true);

            if (aCurrentImageFrameIndex == 0) {
                // Disable the left button if the current image frame is at index 0.
                itsStackIndicator.setLeftArrowButtonEnable(false);
            }
            if (anImageFrameCount - 1 == aCurrentImageFrameIndex) {
                // Disable the right button if the current image frame is the last one.
                itsStackIndicator.setRightArrowButtonEnable(false);
            }
            // Shows a one-based position; index 0 of 5 frames gives "1/5" with the left arrow
            // disabled, and index 4 gives "5/5" with the right arrow disabled.
            itsStackIndicator.setText(aCurrentImageFrameIndex + 1 + "/" + anImageFrameCount);

        }
    }

    /**
     * Listener for the stack indicator's arrow button action events.
     */
    private class StackIndicatorActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent theEvent) {
            // Only events from this bar's indicator are handled; "Next" loads with a delta of -1
            // and "Previous" with a delta of +1.
            if (theEvent.getSource() == itsStackIndicator) {
                if (theEvent.getActionCommand() == "Next") {
                    loadImageFrame(-1);
                } else if (theEvent.getActionCommand() == "Previous") {
                    loadImageFrame(1);
                }
            }
        }

        /**
         * Set and read by the loader threads; while a load runs, further clicks start a thread
         * that returns at once, so those clicks are dropped.
         */
        private boolean isImageLoading = false;

        private void loadImageFrame(final int theDeltaIndex) {
            // Each click starts a new thread, so the blocking frame change does not run on the
            // event thread.
            Thread aThread = new Thread() {
                @Override
                public void run() {
                    if (isImageLoading)
                        return;

                    isImageLoading = true;
                    Series2DWindow
                        aSeries2DWindow = (Series2DWindow) itsParentPanel;
                    int aCurrentImageFrameIndex = aSeries2DWindow.getCurrentImageFrameIndex();


                    try {
                        // Requests the frame at the current index plus the delta; for example, at
                        // frame 3 a delta of 1 requests frame 4.
                        aSeries2DWindow.requestImageFrameIndexChangeAndBlock(aCurrentImageFrameIndex + theDeltaIndex,
                            true, false);
                    } catch (Exception theException) {
                        itsLogger.error("Error while loading the next image ", theException);
                    }
                    finally {
                        // Runs after success or failure, so the indicator is refreshed and the
                        // loading flag cleared even when the load throws.
                        updateStackIndicatorState();
                        isImageLoading = false;
                    }
                }
            };

            aThread.start();
        }
    }
}
