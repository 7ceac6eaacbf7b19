/*
 * Builds a popup menu that lets a study window switch between two circle tool variants, one with
 * measurement and one without. getPopUpMenuItem checks the source and then fills a fresh popup
 * with two items. The stored "circleToolType" preference decides which item starts out selected.
 * Choosing an item writes the matching preference value and switches the owning manager's mouse
 * mode to the circle variant chosen.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.container.StudyWindowManager;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.widget.IconState;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class CircleToolPreferenceMenu
{
    private final static String CIRCLE_MEASUREMENT_BUTTON_ICON  = "toolbar/CircleMeasurementMouseMode.svgt";
    private final static String CIRCLE_BUTTON_ICON              = "toolbar/CircleMouseMode.svgt";
    
    
    /**
     * Creates custom menu items for the circle mouse mode.
     */
    private void createCircleMouseModeMenu(final StudyWindowManager theStudyWindowManager, final JComponent theTopLevelMenu)
    {
        // Both icon maps are loaded at size 20, and only each map's NORMAL state icon is used for
        // the menu items.
        final Map<IconState, Icon> aCircleToolWithMeasurementIconMap = LoadImages.getIconMap( CIRCLE_MEASUREMENT_BUTTON_ICON, 20 );
        final Map<IconState, Icon> aCircleToolWithOutMeasurementIconMap      = LoadImages.getIconMap( CIRCLE_BUTTON_ICON,20 );
        
        final JMenuItem aMeasurementMenuItem = new JMenuItem( "Circle Measurement", aCircleToolWithMeasurementIconMap.get(IconState.NORMAL) );
        final JMenuItem aWithOutMeasurementMenuItem = new JMenuItem( "Circle", aCircleToolWithOutMeasurementIconMap.get(IconState.NORMAL) );
        
        theTopLevelMenu.add( aMeasurementMenuItem );
        theTopLevelMenu.add( aWithOutMeasurementMenuItem );
        
        final PreferenceManager aPreferenceManager = PreferenceManager.getInstance();
        // WITHMEASUREMENT's name is passed as the default value, so the measurement variant is the
        // assumed choice when nothing else is returned.
        final String            aDisplayLabelModePref =
            aPreferenceManager.getPreference("circleToolType", EnumPreferenceTypes.CircleToolType.WITHMEASUREMENT.name());
        
        // The comparison ignores case, so "withmeasurement" also selects the measurement item; any
        // other value, including WITHOUTMEASUREMENT or an unrecognised string, selects the plain
        // Circle item.
        if ( EnumPreferenceTypes.CircleToolType.WITHMEASUREMENT.name().equalsIgnoreCase(aDisplayLabelModePref) )
        { aMeasurementMenuItem.setSelected(true); }
        else
        { aWithOutMeasurementMenuItem.setSelected(true); }
        
        // A single listener serves both items and tells them apart by the identity of the event
        // source; an event from any other source changes nothing.
        final ActionListener aToolActionListener =
                new ActionListener()
                {
                    @Override
                    public void actionPerformed( final ActionEvent theEvent )
                    {
                        if ( theEvent.getSource() == aMeasurementMenuItem )
                        {
                            aPreferenceManager.setPreference(
                                    "circleToolType", EnumPreferenceTypes.CircleToolType.WITHMEASUREMENT.name());
                            theStudyWindowManager.getMouseModeManager().mouseModeUpdate("mouseModeCircleMeasurement" );
                        }
                        else if ( theEvent.getSource() == aWithOutMeasurementMenuItem )
                        {
                            aPreferenceManager.setPreference(
                                    "circleToolType", EnumPreferenceTypes.CircleToolType.WITHOUTMEASUREMENT.name());
                            theStudyWindowManager.getMouseModeManager().mouseModeUpdate( "mouseModeCircle"  );
                        }
                    }
                };
                
        aMeasurementMenuItem.addActionListener( aToolActionListener );
        aWithOutMeasurementMenuItem.addActionListener( aToolActionListener );
    }
    
    /**
     * Get PopUpMenu For the Circle Button Mouse goes in Pressed Mode
     * 
     * @param  theSource  Object mouse is over
     */
    public JPopupMenu getPopUpMenuItem(Object theSource)
    {
        // Any other source, including null, yields null, so callers must cope with having no menu.
        if(theSource instanceof StudyWindow)
        {
            // The listener captures this manager, so later clicks on the items act on this
            // window's manager.
            final StudyWindowManager aOwner = ((StudyWindow)theSource).getOwner();
            final JPopupMenu aPopupMenu = new JPopupMenu();
            
            createCircleMouseModeMenu(aOwner, aPopupMenu); 
            return aPopupMenu;
        }    
        return null;
    }
}
