/*
 * Builds a "Select Color Map" menu of radio items, one for each colour map name from
 * ColourMapManager. A "None" item comes first when the target series already has a map. For a
 * fused viewport, two submenus are created, titled with the base and overlay series descriptions.
 * A shared mouse listener records in itsSeriesType which submenu the pointer entered. Choosing an
 * item calls actionPerformed, which passes the item text and that series type to the ColorMaps
 * callback.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.renderer.presentation.ColourMapManager;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class ColourMapListMenu extends ThreeDWindowCommandAdapter
{
    /**
     * Series index constants, passed to getColourMapName and to ColorMaps.setColorMap.
     */
    public static final int BASE_SERIES	= 0;
    public static final int OVERLAY_SERIES	= 1;
    
    /**
     * Starts as BASE_SERIES, so a non-fused menu, which has no hover listener, always targets the
     * base series.
     */
    private int itsSeriesType = BASE_SERIES;
    protected String itsBaseSeriesDescr; 
    protected String itsOverlaySeriesDescr;
    
    private JMenuItem[] itsTopLevelMenu = new JMenu[1];
    
    /**
     * Receives every selection made in the menu.
     */
    ColorMaps itsColorMaps = null;
    
    ColourMapListMenu(ColorMaps theColorMaps) {
        itsColorMaps = theColorMaps;
   }
   
    /**
     * Gets the top level menu items.
     *
     * @param source the item that the request came from.
     * @return the top level menu item array
     */
    public JMenuItem[] getMenuItem(Object source) 
    {
        return itsTopLevelMenu;
    }
    
    /**
     * Returns a new one-element array holding the top menu; a fused viewport gets series submenus,
     * any other viewport gets a flat list.
     */
    public JMenuItem[] createMenu(AbstractSeries3DWindow theSeries3DWindow)
    {
        JMenu aTopLevelMenu[] = new JMenu[1];
        
        String[] aColourMapNames = ColourMapManager.getInstance().getColorMapNames();
        aTopLevelMenu[0] = new JMenu("Select Color Map");

        if (isFusedViewport(theSeries3DWindow)) 
        {
            //Add creation of Sub MENU for each series
            createSeriesMenu(theSeries3DWindow, aTopLevelMenu[0], aColourMapNames);
        }
        else
        {
            // For example, if the base series has no map (null), only the named maps are listed
            // and "None" is left out.
            boolean bAddNoneItem = (theSeries3DWindow.getColourMapName(BASE_SERIES) != null);
            ButtonGroup aButtonGroup = new ButtonGroup();
            createColorMapList(theSeries3DWindow, aTopLevelMenu[0], aButtonGroup, aColourMapNames, bAddNoneItem);
        }
       
        return aTopLevelMenu;
    }
    
    protected void createSeriesMenu(AbstractSeries3DWindow theSeries3DWindow, JMenu theTopLevelMenu, String[] aColourMapNames)
    {
        // The casts rely on createMenu calling this method only when isFusedViewport is true.
        itsBaseSeriesDescr = ((SeriesMprFusionWindow)theSeries3DWindow).getImageSetBase().getImageSetDescription();
        itsOverlaySeriesDescr = ((SeriesMprFusionWindow)theSeries3DWindow).getImageSetOverlay().getImageSetDescription();

        // A single listener serves both submenus and tells them apart by their title text.
        MouseListener aListener = new MouseListener();

        {    
            JMenuItem[] aSeriesSubMenu = new JMenu[2];
            
            ButtonGroup aBaseSeriesButtonGroup = new ButtonGroup();
            aSeriesSubMenu[0] = new JMenu(itsBaseSeriesDescr);
            aSeriesSubMenu[0].addMouseListener(aListener);
            
            // The "None" choice depends on each series' own current map, checked separately for
            // the base and the overlay.
            boolean bAddNoneItem = (theSeries3DWindow.getColourMapName(BASE_SERIES) != null);
            createColorMapList(theSeries3DWindow, aSeriesSubMenu[0], aBaseSeriesButtonGroup, aColourMapNames, bAddNoneItem);
            theTopLevelMenu.add(aSeriesSubMenu[0]);
        }
        {
            ButtonGroup aOverlaySeriesButtonGroup = new ButtonGroup();
            JMenuItem[] aSeriesSubMenu = new JMenu[2];
            
            aSeriesSubMenu[1] = new JMenu(itsOverlaySeriesDescr);
            aSeriesSubMenu[1].addMouseListener(aListener);
            
            boolean bAddNoneItem = (theSeries3DWindow.getColourMapName(OVERLAY_SERIES) != null);
            createColorMapList(theSeries3DWindow, aSeriesSubMenu[1], aOverlaySeriesButtonGroup, aColourMapNames, bAddNoneItem);
            theTopLevelMenu.add(aSeriesSubMenu[1]); 
        }
        
    }

    
    protected void createColorMapList(AbstractSeries3DWindow theSeries3DWindow, JMenuItem theTopLevelMenu, ButtonGroup theButtonGroup,
                                      String[] aColourMapNames, boolean theAddNoneItem)
    {
        JRadioButtonMenuItem aMenuItem;

        if (theAddNoneItem)
        {
            String aName = "None";
            aMenuItem = createJRadioButtonMenuItem(aName);
            theButtonGroup.add(aMenuItem);
            theTopLevelMenu.add(aMenuItem);
        }

        // All items share one ButtonGroup, so at most one map in this list shows as selected.
        for (String aName : aColourMapNames)
        {
            aMenuItem = createJRadioButtonMenuItem(aName);
            theButtonGroup.add(aMenuItem);
            theTopLevelMenu.add(aMenuItem);
        }
    }

    protected JRadioButtonMenuItem createJRadioButtonMenuItem(String theName)
    {
        JRadioButtonMenuItem aMenuItem = new JRadioButtonMenuItem(theName);
        // The map name becomes both the item text and its component name; actionPerformed reads
        // the text.
        aMenuItem.setName(theName);
        // Every item reports to this command, so every choice ends in actionPerformed.
        aMenuItem.addActionListener(this);

        return aMenuItem;
    }


    protected boolean isFusedViewport(AbstractSeries3DWindow theSeries3DWindow)
    {
        return (theSeries3DWindow instanceof SeriesMprFusionWindow);
    }

    class MouseListener extends MouseAdapter
    {
        /**
         * Method called when the mouse cursor enters a series sub menu; records which series it belongs to.
         *
         * @param theEvent the mouse event directed at the menu item.
         */
        public void mouseEntered(MouseEvent theEvent)
        {
            JMenuItem source = (JMenuItem) theEvent.getSource();
            // The base description is checked first; entering any other component leaves
            // itsSeriesType unchanged.
            if ((source instanceof JMenu) && (((AbstractButton) theEvent.getComponent()).getText() == itsBaseSeriesDescr))
            {
                itsSeriesType = BASE_SERIES;
            }
            else if ((source instanceof JMenu) && (((AbstractButton) theEvent.getComponent()).getText() == itsOverlaySeriesDescr))
            {
                itsSeriesType = OVERLAY_SERIES;
            }
        }
    }

	/**
	 * For example, if the pointer last entered the overlay submenu and the user picks a map,
	 * setColorMap(name, 1) is called; picking "None" passes the text "None".
	 */
	public void actionPerformed(ActionEvent e){
		JMenuItem source = (JMenuItem)(e.getSource());
		String text = source.getText();
		itsColorMaps.setColorMap(text, itsSeriesType);
		
	}

	//This interface needs to be implemented to respond the action events from the menu selections
	public interface ColorMaps {
		public void setColorMap(String text, int Type);
	}
}
