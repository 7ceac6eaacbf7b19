/*
 * Builds a compound toolbar control: a toggle button that runs CADSRVisibilityToggle against the
 * container's content pane, beside a narrow arrow button that opens a popup with two checkbox
 * items for CAD marking and CAD summary. The toggle button, the arrow button and the compound
 * itself all send their ActionEvents to actionPerformed, which dispatches on the event source.
 * Each popup is built fresh, seeds its checkboxes from stored preferences, and on every change
 * writes the preference back. It then applies both checkbox states to every study window and
 * re-syncs the toggle button so it is selected exactly when at least one item is checked.
 */
package com.torvodor.viewer.command.app;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.app.ImageViewerContainer;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.synth.ui.widget.ArrowIcon;
import com.torvodor.viewer.synth.ui.widget.ToolToggleButton;
import com.torvodor.viewer.synth.ui.widget.WidgetFactory;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

import org.apache.log4j.Logger;

/**
 * Acts as a container rather than a single button: the toggle button and the arrow button are laid
 * out inside it with a BorderLayout, and this component paints only the rounded background and
 * border around them.
 */
public class CADSRMouseModeButton extends ToolToggleButton implements ActionListener
{
    // **********************************************************************
    // Private Constants
    // **********************************************************************
    private static final String CTRL_NAME = "CADSRMouseModeButton"; //$NON-NLS-1$
    private static Logger itsLogger = Logger.getLogger(CADSRMouseModeButton.class);
    private static final long serialVersionUID = 1L;
    /**
     * Read once in the constructor and used to size the icons, the arrow, the whole control and
     * the popup offset; refreshUI does not recompute it.
     */
    private int itsPhysicalIconSize;
    private static final String CADSR_VISIBILITY_TOGGLE = "CADSR Visibility Toggle";
    private static final String CAD_MARKING_SELECTION = "CAD Marking Selection";

    // **********************************************************************
    // Member Variables
    // **********************************************************************
    private ImageViewerContainer itsImageViewerContainer;
    /**
     * Its selected state is driven both by the user's clicks and by CADMenu.updateCADButtonStatus,
     * which keeps it in step with the checkboxes.
     */
    private JToggleButton itsPushButton;
    private JButton itsArrowButton;

    /**
     * Constructor.
     * @param theImageViewerContainer The image viewer container.
     * @param theToolTipText The tool tip text.
     * @param theVisible The visibility
     */
    public CADSRMouseModeButton(ImageViewerContainer theImageViewerContainer,String theToolTipText, boolean theVisible)
    {
        super(null);

        itsImageViewerContainer = theImageViewerContainer;

        // The compound's fixed size below is derived from this value, so a later change in icon
        // size takes effect only when a new button is built.
        itsPhysicalIconSize = FontIconSizeUtils.getPhysicalIconSize();
            
        // The actual push button visibility toggle control widget
        itsPushButton = WidgetFactory.getInstance().getJToggleButton(ActionButtonManager.getInstance().getDefaultIconList(
                "APP_CADSR_VISIBILITY_TOGGLE", itsPhysicalIconSize));
        itsPushButton.setName(CADSR_VISIBILITY_TOGGLE);
        // The name and the action command share one constant, so either can be used to identify
        // the push button.
        itsPushButton.setActionCommand(CADSR_VISIBILITY_TOGGLE);
        itsPushButton.addActionListener(this);
        itsPushButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        itsPushButton.setToolTipText(theToolTipText);
        
        // The arrow is scaled to the icon size; with a 32 pixel icon it gets 32/4 - 2 = 6.
        ArrowIcon theArrowIcon = new ArrowIcon(ArrowIcon.Orientation.DOWN, itsPhysicalIconSize/4 - 2);
        theArrowIcon.setFillColor(Color.WHITE);
        itsArrowButton = WidgetFactory.getInstance().getJButton(theArrowIcon);
        itsArrowButton.addActionListener(this);
        itsArrowButton.setToolTipText(CAD_MARKING_SELECTION);
        itsArrowButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // With a 32 pixel icon the control is 32 + 8 = 40 wide and 32 high; the arrow button takes
        // the EAST strip and the push button the rest. Minimum, maximum and preferred sizes are
        // all set to the same value so a toolbar layout cannot stretch or shrink it.
        int aWidth = itsPhysicalIconSize + itsPhysicalIconSize/4;
        int aHeight = itsPhysicalIconSize;

        setSize(aWidth, aHeight);
        setMinimumSize(new Dimension(aWidth, aHeight));
        setMaximumSize(new Dimension(aWidth, aHeight));
        setPreferredSize(new Dimension(aWidth, aHeight));
        BorderLayout aBorderLayout = new BorderLayout();
        aBorderLayout.setHgap(1);
        setLayout(aBorderLayout);
        
        add(itsPushButton,BorderLayout.CENTER);
        add(itsArrowButton,BorderLayout.EAST);
        setVisible(theVisible);

        // Clicks on the compound itself also reach actionPerformed, but their source is this
        // component, which matches neither branch, so they do nothing.
        setAppToolBarButtonproperty();
    }

    /**
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    public void paintComponent(Graphics theGraphics)
    {
        Graphics2D a2DGraphics = (Graphics2D) theGraphics;
        a2DGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        a2DGraphics.setColor(Color.DARK_GRAY);

        // The dark background is filled before super paints, so the child buttons are drawn on top
        // of it; its 10 pixel arcs sit inside the 8 pixel rounded outline drawn by paintBorder.
        a2DGraphics.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);

        super.paintComponent(theGraphics);
    }

    private void setAppToolBarButtonproperty()
    {
        setName(CTRL_NAME);
        addActionListener(this);
    }

    /**
     * Paint the button border.
     * @param theGraphics The graphics
     */
    protected void paintBorder(Graphics theGraphics)
    {
        Graphics2D a2DGraphics = (Graphics2D) theGraphics;
        a2DGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        a2DGraphics.setColor(Color.LIGHT_GRAY);

        // One pixel is taken off the width and height because drawRoundRect strokes an outline
        // that reaches one pixel past the given size on the right and bottom.
        a2DGraphics.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
    }

    /**
     * Route mouse listeners to the push button.
     */
    public void addMouseListener(MouseListener theListener)
    {
        // Mouse listeners reach only the push button, so the arrow button and the compound never
        // receive them; a listener added before itsPushButton is assigned is dropped.
        if (itsPushButton != null)
        {
            itsPushButton.addMouseListener(theListener);
        }
    }
    
    /**
     * Get the associated image viewer container.
     * @return The associated image viewer container.
     */
    public ImageViewerContainer getAssociatedImageViewerContainer()
    {
        return itsImageViewerContainer;
    }

    /**
     * Update the UI.
     */
    public void refreshUI()
    {
    	updateUI();
    }
    
    /**
     * Listener for the toolbar button presses
     * 
     * @param theEvent The aciton event
     */
    public void actionPerformed(ActionEvent theEvent)
    {
        // A new CADSRVisibilityToggle is made on each press and run against the content pane; when
        // the container has no content pane, only a warning is logged.
        if (theEvent.getSource() == itsPushButton)
        {
            ImageViewerContentPane anImageViewerContentPane = itsImageViewerContainer.getImageViewerContentPane();
            if (anImageViewerContentPane != null)
            {
                CADSRVisibilityToggle aCADSRVisibilityToggle = new CADSRVisibilityToggle();
                aCADSRVisibilityToggle.execute(anImageViewerContentPane);
            }
            else
            {
                itsLogger.warn("Invalid Viewer Container."); //$NON-NLS-1$
            }
        }
        else if(theEvent.getSource() == itsArrowButton && itsImageViewerContainer != null)
        {
            // The popup is shown with the Synth look and feel
            LookAndFeelManager.setSynthLookAndFeel();
            
            JButton aButton = (JButton)theEvent.getSource();
            // The CADMenu constructor shows the popup itself at the end of initGUI, so creating it
            // is all that is needed to display it.
            CADMenu aPopupMenu = new CADMenu(aButton);
            Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener,
                                                            AWTEvent.MOUSE_EVENT_MASK);
            // The shared CommandMenu listener receives mouse events from the whole toolkit and is
            // told which popup is currently open.
            CommandMenu.aListener.setPopUpMenu(aPopupMenu);
        }
    }

    /**
     * A non-static inner class, so it reads and updates the outer button's container, toggle
     * button and icon size directly.
     */
    public class CADMenu extends JPopupMenu
    {
        private static final long serialVersionUID = 1L;
        private JButton itsButton;
        private JCheckBoxMenuItem itsCADSummaryMenuItem;
        private JCheckBoxMenuItem itsCADMarkingMenuItem;

        public CADMenu(JButton theButton)
        {
            itsButton = theButton;
            initGUI();
        }
        
        public void setVisible(boolean theState)
        {
            super.setVisible(theState);
        }

        /**
         * When a JMenu invoked this popup, its popup visibility follows the selection. When
         * another component invoked it, such as the arrow button, the popup shows itself again
         * when the selection leaves it without focus, which keeps it open after a checkbox is
         * clicked.
         */
        public void menuSelectionChanged(boolean theIsIncluded)
        {
            final Object anInvoker = getInvoker();
            if(anInvoker instanceof JMenu)
            {
                JMenu aMenu = (JMenu)anInvoker;
                if(theIsIncluded)
                {
                    aMenu.setPopupMenuVisible(true);
                }
                else
                {
                    aMenu.setPopupMenuVisible(false);
                }
            }
            boolean isPopupMenu = anInvoker != null && !(anInvoker instanceof JMenu);
            // keep a popup-invoked menu open when the selection leaves it
            if(isPopupMenu && !theIsIncluded && !isFocusOwner())
            {
                setVisible(true);
            }
        }

        public void show(Component theInvoker, int theX, int theY)
        {
            super.show(theInvoker, theX, theY);
        }

        public boolean isVisible()
        {
            return super.isVisible();
        }
        
        private void initGUI()
        {
            GridBagLayout aLayout = new GridBagLayout();
            setLayout(aLayout);
            // Both settings default to true when no preference is stored, so a new user starts
            // with markings and summary checked.
            final Boolean aCADMarkingStatus = PreferenceManager.getInstance().getPreferenceAsBoolean("showCADMarking", true);
            final Boolean aCADSummaryStatus = PreferenceManager.getInstance().getPreferenceAsBoolean("showCADSummary", true);
            
            itsCADMarkingMenuItem = new JCheckBoxMenuItem("Show CAD Marking");
            itsCADMarkingMenuItem.setSelected(aCADMarkingStatus);
            // Both items span six grid columns and fill their cell, and the marking item sits in
            // row 1 above the summary item in row 2.
            add(itsCADMarkingMenuItem, new GridBagConstraints(0, 1, 6, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
            itsCADMarkingMenuItem.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent theEvent)
                {
                    // The preference is written first so the next popup starts from the new value.
                    // Each study window is then set to match both checkboxes, and the toggle
                    // button is re-synced.
                    PreferenceManager.getInstance().setPreference("showCADMarking", itsCADMarkingMenuItem.isSelected());
                    ImageViewerContentPane anImageViewerContentPane = itsImageViewerContainer.getImageViewerContentPane();
                    StudyWindowManager aStudyWindowManager = anImageViewerContentPane.getStudyWindowManager();
                    if (aStudyWindowManager != null)
                    {
                        StudyWindow[] aStudyWindows = aStudyWindowManager.getWindows();
                        if(aStudyWindows != null)
                        {
                            for(StudyWindow aStudyWindow : aStudyWindows)
                            {
                                if(aStudyWindow != null)
                                {
                                    final boolean aMarkingsVisible = aStudyWindow.isCADMarkingsVisible();
                                    final boolean aSummaryVisible = aStudyWindow.isCADMarkingsSummaryVisible();
                                    updateCADMarkingVisibilityBasedOnStatusChange(aStudyWindow, !aMarkingsVisible, aSummaryVisible);
                                }
                            }
                        }
                    }
                    updateCADButtonStatus();
                }
            });
            
            
            itsCADSummaryMenuItem = new JCheckBoxMenuItem("Show CAD Summary");
            itsCADSummaryMenuItem.setSelected(aCADSummaryStatus);
            add(itsCADSummaryMenuItem, new GridBagConstraints(0, 2, 6, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
            itsCADSummaryMenuItem.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent theEvent)
                {
                    // Same flow as the marking item: store the summary preference, apply both
                    // checkbox states to every non-null study window, then re-sync the toggle
                    // button.
                    PreferenceManager.getInstance().setPreference("showCADSummary", itsCADSummaryMenuItem.isSelected());
                    ImageViewerContentPane anImageViewerContentPane = itsImageViewerContainer.getImageViewerContentPane();
                    StudyWindowManager aStudyWindowManager = anImageViewerContentPane.getStudyWindowManager();
                    if (aStudyWindowManager != null)
                    {
                        StudyWindow[] aStudyWindows = aStudyWindowManager.getWindows();
                        if(aStudyWindows != null)
                        {
                            for(StudyWindow aStudyWindow : aStudyWindows)
                            {
                                if(aStudyWindow != null)
                                {
                                    final boolean aMarkingVisible = aStudyWindow.isCADMarkingsVisible();
                                    final boolean aSummaryVisible = aStudyWindow.isCADMarkingsSummaryVisible();
                                    updateCADMarkingVisibilityBasedOnStatusChange(aStudyWindow, aMarkingVisible, !aSummaryVisible);
                                }
                            }
                        }
                    }
                    updateCADButtonStatus();
                }
            });
            
            // Placed relative to the arrow button, one icon size to the left and one icon size
            // down; with a 32 pixel icon that is (-32, 32).
            show(itsButton, -itsPhysicalIconSize, itsPhysicalIconSize);
            
        }        
        private void updateCADButtonStatus()
        {
            // Selects the toggle button when either item is checked and clears it when both are
            // unchecked. setSelected raises no ActionEvent, so the visibility toggle command is
            // not run again by this.
            if(!itsPushButton.isSelected() && (itsCADMarkingMenuItem.isSelected() || itsCADSummaryMenuItem.isSelected()))
            {
                itsPushButton.setSelected(true);
            }
            else if(itsPushButton.isSelected() && !itsCADMarkingMenuItem.isSelected() && !itsCADSummaryMenuItem.isSelected())
            {
                itsPushButton.setSelected(false);
            }
        }
        private void updateCADMarkingVisibilityBasedOnStatusChange(StudyWindow theStudyWindow, final boolean theMarkingVisible, final boolean theSummaryVisible)
        {
            // The window's visibility is taken from the checkbox states, not from the two boolean
            // arguments. A checked marking item makes hidden markings visible, and an unchecked
            // one hides them whether or not they are shown; the summary follows the same rule.
            if(itsCADMarkingMenuItem.isSelected() && !theStudyWindow.isCADMarkingsVisible())
            {
                theStudyWindow.setCADMarkingsVisible(true);
            }
            else if(!itsCADMarkingMenuItem.isSelected())
            {
                theStudyWindow.setCADMarkingsVisible(false);
            }
            
            if(itsCADSummaryMenuItem.isSelected() && !theStudyWindow.isCADMarkingsSummaryVisible())
            {
                theStudyWindow.setCADMarkingsSummaryVisible(true);
            }
            else if(!itsCADSummaryMenuItem.isSelected())
            {
                theStudyWindow.setCADMarkingsSummaryVisible(false);
            }
        }
    }
    public void setToolTipText(String theToolTip)
    {
        // Only the push button gets the new tooltip; the arrow button keeps its fixed text.
        itsPushButton.setToolTipText(theToolTip);
    }
}
