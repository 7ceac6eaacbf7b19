package com.torvodor.viewer.command.image;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.StudyWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Handle menu creation for the Mask Tool popup menu.
 */
public class MaskToolPreferenceMenu
{
    private ImageWindow itsImageWindow;

    /**
     *  Build the "Mask Mode" menu.
     *
     * @param theImagewindow the image that the menu applies to
     * @param theTopLevelMenu root of the menu
     */
    private void createMaskModeMenu(final ImageWindow theImagewindow, JComponent theTopLevelMenu)
    {
        final JRadioButtonMenuItem aBlackMask = new JRadioButtonMenuItem("Black Mask");
        final JRadioButtonMenuItem aWhiteMask = new JRadioButtonMenuItem("White Mask");
        // The button group keeps Black and White mutually exclusive.
        ButtonGroup aMaskGroup = new ButtonGroup();

        aMaskGroup.add(aBlackMask);
        aMaskGroup.add(aWhiteMask);
        theTopLevelMenu.add(aBlackMask);
        theTopLevelMenu.add(aWhiteMask);

        final PreferenceManager aPreferenceManager = PreferenceManager.getInstance();

        // BLACK is the default when the preference is unset. Any stored value other than BLACK, in
        // any letter case, shows White as selected.
        String aMaskPixelType = aPreferenceManager.getPreference("maskToolType", EnumPreferenceTypes.MaskToolType.BLACK.name());
        if(EnumPreferenceTypes.MaskToolType.BLACK.name().equalsIgnoreCase(aMaskPixelType))
        {
            aBlackMask.setSelected(true);
        }
        else
        {
            aWhiteMask.setSelected(true);
        }

        ActionListener aMaskToolActionListener = new ActionListener()
        {
            /**
             * Called when one of the mask modes is selected.
             * The method stores the newly selected mask type in the preferences.
             * @param theEvent the action event
             */
            @Override
            public void actionPerformed(ActionEvent theEvent)
            {
                // The source is compared by identity with the two items created above. The chosen
                // value is saved at once, and MaskTool reads it on the next mouse press.
                if (theEvent.getSource() == aBlackMask)
                {
                    aPreferenceManager.setPreference("maskToolType", EnumPreferenceTypes.MaskToolType.BLACK.name());
                }
                else if (theEvent.getSource() == aWhiteMask)
                {
                    aPreferenceManager.setPreference("maskToolType", EnumPreferenceTypes.MaskToolType.WHITE.name());
                }
            }
        };
        aBlackMask.addActionListener(aMaskToolActionListener);
        aWhiteMask.addActionListener(aMaskToolActionListener);
    }

    /**
     * Build the popup menu for the given source.
     *
     * @param source the source of the request
     * @return the popup menu, or null if the source is not a StudyWindow
     */
    public JPopupMenu getPopUpMenuItem(Object source)
    {
        // only display popup if coming from a StudyWindow object
        if (source instanceof StudyWindow)
        {
            // A new menu is built on each request, so it always shows the current stored
            // preference.
            itsImageWindow = ((StudyWindow)source).getFirstImageWindow();
            JPopupMenu aPopupMenu = new JPopupMenu();
            createMaskModeMenu(itsImageWindow, aPopupMenu);
            return aPopupMenu;
        }
        return null;
    }
}
