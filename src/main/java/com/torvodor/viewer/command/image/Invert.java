package com.torvodor.viewer.command.image;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.imageop.InvertImageOperation;
import com.torvodor.viewer.util.MammoUtils;

import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * The <code>Invert</code> class provides menu-accessed Invert operation
 * functionality for the ImageFrame based User Interface.
 * 
 */
public class Invert
    extends ImageWindowCommandAdapter
{
    // the toggle/set state of the command to be executed
    private boolean m_invertFlag = false;

    // if this command toggles state based on existing IP settings
    private boolean m_toggle;

    // the menu items for use in interfacing with the user
    private JMenu [] m_topLevelMenu = new JMenu [1];

    // Mammo specific
    private JRadioButtonMenuItem m_fullInvertMenu;
    private JRadioButtonMenuItem m_intelligentInvertMenu;
    private JRadioButtonMenuItem m_noInvertMenu;

    /** The ImageWindow model for this viewer. */
    private ImageWindow m_imageWindow;

    /**
     * -1 means no menu choice was made, as for a toolbar or direct command. 0 is no invert, 1 full
     * invert and 2 intelligent invert, matching the action commands set in createMenu. Once set,
     * the value stays for every later execute.
     */
    private int itsMenuSelection = -1;

    // the explicit auto invert state used for mammo images
    private boolean m_autoInverFlag = false;

    /**
     * Set only by the int constructor. When true, the mammo path skips the plain invert toggle
     * that otherwise applies when no menu choice was made.
     */
    private boolean m_intelligentInvertRequested = false;

    /**
     * Creates an Invert object that toggles its state based on existing IP
     * state
     */
    public Invert()
    {
        super();

        m_toggle = true;
    }

    /**
     * Creates an Invert object that toggles its state based on existing IP
     * state and requests intelligent invert
     */
    public Invert(
            int theInt)
    {
        m_toggle = true;
        m_intelligentInvertRequested = true;
    }

    /**
     * Creates an Invert object which effects a particular and explicit state
     * setting when executed.
     * 
     * @param flag -
     *            Explicitly sets the state to true if this flag is set to true
     */
    public Invert(
            boolean flag)
    {
        m_invertFlag = flag;
        m_toggle = false;
    }

    /**
     * Creates an Invert object which effects a particular and explicit state
     * setting when executed.
     * 
     * @param flag -
     *            Explicitly sets the invert state to true if this flag is set
     *            to true
     * @param autoInvertFlag -
     *            Explicitly sets the auto invert flag to true if this flag is
     *            set to true
     */
    public Invert(
            boolean flag,
            boolean autoInvertFlag)
    {
        m_invertFlag = flag;
        m_autoInverFlag = autoInvertFlag;
        m_toggle = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(
            ActionEvent actionEvent)
    {
        // The source is one of the radio items built in createMenu, whose commands are "0", "1" or
        // "2".
        itsMenuSelection = Integer.parseInt((((JRadioButtonMenuItem) actionEvent
                .getSource()).getActionCommand()));
        execute(m_imageWindow);
    }

    /**
     * Executes the command, ie toggles the invert state if necessary.
     */
    public void execute(
            Object source)
    {
        ImageWindow aSelectedImageWindow = findImageWindow(source);

        // Starts from the explicit flag; the toggle logic or the menu choice below may replace it.
        boolean aValue = m_invertFlag;

        PresentationState aPresentationState = null;
        boolean aModalityMG = false;
        Image anImage = null;

        if (aSelectedImageWindow != null)
        {
            aPresentationState = aSelectedImageWindow.getPresentationState();
            anImage = aSelectedImageWindow.getImageModel();
            if (anImage != null)
            {
                Series aSeries = anImage.getOwner();
                if (aSeries != null
                        && MammoUtils.isMGWorkflowSupported(aSeries
                                .getModality()))
                {
                    aModalityMG = true;
                }
            }
        }

        // Nothing happens without a presentation state.
        if (aPresentationState != null)
        {
            if (!aModalityMG)
            {
                if (m_toggle)
                {
                    // Toggle mode flips the current invert state instead of using m_invertFlag.
                    aValue = !aPresentationState.isInvert();
                }
                // delegate the image operation here
                InvertImageOperation anInvertCommand = new InvertImageOperation(
                        aSelectedImageWindow, aValue, true);

                // Execute the operation
                anInvertCommand.execute(aSelectedImageWindow);
            } else
            {
                boolean aValueAutoInvert = m_autoInverFlag;
                // Mammo images: the menu choice sets both invert and auto invert. -1 and 2 turn
                // auto invert on and leave invert at m_invertFlag.
                switch (itsMenuSelection)
                {
                    case -1:
                    case 2:
                    {
                        aValueAutoInvert = true;
                    }
                        break;
                    case 0:
                    {
                        aValue = false;
                        aValueAutoInvert = false;
                    }
                        break;
                    case 1:
                    {
                        aValue = true;
                        aValueAutoInvert = false;
                    }
                        break;
                    default:
                        break;
                }

                // Toggle mode then overrides the auto invert choice by flipping the current auto
                // invert state.
                if (m_toggle)
                {
                    aValueAutoInvert = !aPresentationState.isAutoInvert();
                }

                // A plain invert on a mammo image with no menu choice toggles full invert and
                // always turns auto invert off. For example, current invert true gives invert
                // false and auto invert false.
                if (!m_intelligentInvertRequested && itsMenuSelection == -1)
                {
                    // the invert button is requested, we want to make sure that
                    // if
                    // the "invert" is on, we turn it off. if it is off, we turn
                    // on
                    // the "invert"
                    boolean aCurrentInvertValue = aPresentationState
                            .isInvert();

                    if (!aCurrentInvertValue)
                    {
                        aValueAutoInvert = false;
                        aValue = true;
                    } else
                    {
                        aValueAutoInvert = false;
                        aValue = false;
                    }
                }

                // Auto invert needs successful tissue region detection. If detection failed, the
                // command returns and leaves all state unchanged. anImage is non-null here because
                // aModalityMG is set only after an image was found.
                if (aValueAutoInvert && !anImage.isTissueRegionDetectionSucceded())
                {
                    return;
                }

                // only users with the mammo workflow privilege can have
                // automatic invert turned on.
                PreferenceManager aPreferenceManager = PreferenceManager
                        .getInstance();
                // This runs after the tissue check, so a failed detection still aborts the command
                // even for users who would lose auto invert here.
                if (!aPreferenceManager.hasPrivilege("vw.access.mg.workflow"))
                {
                    aValueAutoInvert = false;
                }

                // delegate the image operation here
                InvertImageOperation anInvertCommand = new InvertImageOperation(
                        aSelectedImageWindow, aValue, aValueAutoInvert, true);

                // Execute the operation
                anInvertCommand.execute(aSelectedImageWindow);
            }
        }
    }

    private void createMenu(
            ImageWindow theImageWindow)
    {
        // Menu-driven instances use explicit choices, so toggling stops once the menu exists.
        m_toggle = false;
        m_imageWindow = theImageWindow;
        ButtonGroup invertButtonGroup = new ButtonGroup();
        m_topLevelMenu[0] = new JMenu("Invert");
        m_noInvertMenu = new JRadioButtonMenuItem("No Invert");
        m_noInvertMenu.addActionListener(this);
        m_noInvertMenu.setActionCommand("0");
        m_topLevelMenu[0].add(m_noInvertMenu);
        invertButtonGroup.add(m_noInvertMenu);

        m_fullInvertMenu = new JRadioButtonMenuItem("Full Invert");
        m_fullInvertMenu.addActionListener(this);
        m_fullInvertMenu.setActionCommand("1");
        m_topLevelMenu[0].add(m_fullInvertMenu);
        invertButtonGroup.add(m_fullInvertMenu);

        Image anImage = m_imageWindow.getImageModel();
        if (anImage != null)
        {
            PreferenceManager aPreferenceManager = PreferenceManager
                    .getInstance();
            if (aPreferenceManager.hasPrivilege("vw.access.mg.workflow"))
            {
                m_intelligentInvertMenu = new JRadioButtonMenuItem(
                        "Intelligent Invert");
                // The item is still added but disabled, in line with execute refusing auto invert
                // when detection failed.
                if (!anImage.isTissueRegionDetectionSucceded())
                {
                    m_intelligentInvertMenu.setEnabled(false);                    
                }
                m_intelligentInvertMenu.addActionListener(this);
                m_intelligentInvertMenu.setActionCommand("2");
                m_topLevelMenu[0].add(m_intelligentInvertMenu);
                invertButtonGroup.add(m_intelligentInvertMenu);
            }
        }
    }

    public JMenuItem[] getMenuItem(
            Object source)
    {
        ImageWindow imageWindow = findImageWindow(source);
        if (imageWindow == null)
            return null;
        boolean aModalityMG = false;
        Image anImage = imageWindow.getImageModel();
        if (anImage != null)
        {
            Series aSeries = anImage.getOwner();
            if (aSeries != null
                    && MammoUtils.isMGWorkflowSupported(aSeries.getModality()))
            {
                aModalityMG = true;
            }
        }

        PresentationState imageFrameIPS = imageWindow.getPresentationState();
        // Non-mammo images get a new checkbox on each request. It shows the current invert state,
        // and its listener is bound to this window.
        if (!aModalityMG)
        {
            JCheckBoxMenuItem[] m_menuItem = new JCheckBoxMenuItem [1];
            m_menuItem[0] = new JCheckBoxMenuItem("Invert");
            m_menuItem[0].addActionListener(createActionListenerWithSource(
                    imageWindow));

            if (imageFrameIPS != null)
            {
                boolean isInvert = (imageFrameIPS).isInvert();
                m_menuItem[0].setState(isInvert);
            }
            return m_menuItem;
        }

        // The mammo menu is built once and bound to the first window. Later calls only refresh the
        // selections.
        if (m_topLevelMenu[0] == null)
            createMenu(imageWindow);

        boolean valueInvert = imageFrameIPS != null
                && imageWindow.getImageFrameIPS().isInvert();
        boolean valueAutoInvert = imageFrameIPS != null
                && imageFrameIPS.isAutoInvert();

        // The group keeps one item selected. When invert and auto invert are both on, the
        // intelligent item wins because it is set last.
        m_noInvertMenu.setSelected(!valueInvert && !valueAutoInvert);
        m_fullInvertMenu.setSelected(valueInvert);
        if (m_intelligentInvertMenu != null)
        {
            m_intelligentInvertMenu.setSelected(valueAutoInvert);
        }

        return m_topLevelMenu;
    }

}
