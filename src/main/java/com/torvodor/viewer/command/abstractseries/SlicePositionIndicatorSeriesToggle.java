/*
 * Offers a checkbox menu item, only for series windows whose image set StudyUtils.isBTOImageSet
 * accepts, that flips the window's slice position indicator. The checkbox state and isToggled both
 * read the window's current visibility, so the menu follows changes made elsewhere.
 */
package com.torvodor.viewer.command.abstractseries;

import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.util.StudyUtils;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * Toggles the visibility of the slice position indicator in a series window.
 */
public class SlicePositionIndicatorSeriesToggle extends AbstractSeriesWindowCommandAdapter
{

    /**
     * Built lazily and reused; its listener keeps the source of the first getMenuItem call that
     * found a qualifying window.
     */
    private JCheckBoxMenuItem[] m_menuItem = new JCheckBoxMenuItem [1];

    /**
     * Get the menu item that invokes this command.
     */
    @Override
    public JMenuItem[] getMenuItem ( Object source )
    {
        AbstractSeriesWindow aSeriesWindow = findAbstractSeriesWindow ( source );
        if ((aSeriesWindow != null) && StudyUtils.isBTOImageSet(aSeriesWindow.getImageSet()))
        {
            if ( m_menuItem[0] == null )
            {
                m_menuItem[0] = new JCheckBoxMenuItem( "Show Slice Position Indicator" );
                m_menuItem[0].addActionListener( createActionListenerWithSource( source ) );
            }

            // Refreshed on every call, because the indicator may have been toggled since the item
            // was built.
            m_menuItem[0].setState(aSeriesWindow.isSlicePositionIndicatorVisible ());

            return m_menuItem;
        }

        // Returns null, not an empty array, when the window is missing or its image set does not
        // qualify.
        return null;
    }

    /**
     * Execute the command.
     */
    @Override
    public void execute ( Object source )
    {
        AbstractSeriesWindow aSeriesWindow = findAbstractSeriesWindow(source);
        if (aSeriesWindow != null)
        {
            // The new state is derived from the window, not from the checkbox, so the flip is
            // correct even if the checkbox is out of date.
            boolean aNewMode = ! aSeriesWindow.isSlicePositionIndicatorVisible();
            aSeriesWindow.setSlicePositionIndicatorVisible ( aNewMode );
        }
    }

    /**
     * This command supports a toggled state representation
     */
    @Override
    public boolean hasToggleState ( )
    {
        return true;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public boolean isToggled(Object theSource)
    {
        AbstractSeriesWindow aSeriesWindow = findAbstractSeriesWindow(theSource);
        return ((aSeriesWindow != null) && aSeriesWindow.isSlicePositionIndicatorVisible());
    }

}
