/*
 * Builds a flat menu of the series window's cycle-list mouse modes. Each mode that
 * isAvailableMouseMode allows gets one item, with an icon derived from the mode name and a
 * listener that runs a new SetCycleMouseMode for that mode against the window.
 */
package com.torvodor.viewer.command.abstractseries;

import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.widget.IconState;
import com.torvodor.viewer.util.FontIconSizeUtils;
import com.zennerel.viewer.synth.ui.ActionButtonManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JMenuItem;

public class SetCycleMouseMode extends SetMouseMode {


	public SetCycleMouseMode(String theMode)
	{
		super(theMode);
	}

	public SetCycleMouseMode()
	{
	}

	@Override
	public JMenuItem[] getMenuItem (Object source)
	{
	    // The source must resolve to a series window, because the next line dereferences it.
	    AbstractSeriesWindow seriesWindow = findAbstractSeriesWindow(source);
	    
        MouseModeSet aMouseModeHandler = seriesWindow.getMouseModeHandler();        
        String[] mouseModes = aMouseModeHandler.getMouseModeCycleList();
        List<JMenuItem> aList = new ArrayList<JMenuItem>();

        String aMouseMode = "MouseMode"; 
        for (String anActionDisplayName : mouseModes)
        {
        	String anIconName = anActionDisplayName;
        	// The prefix is found case-insensitively and moved to the end, so "mouseModeZoom"
        	// becomes "ZoomMouseMode", matching the icon naming.
        	int aSearchIndex =  anActionDisplayName.toLowerCase().indexOf("MouseMode".toLowerCase());
        	if(aSearchIndex >=0)
        	{
        		anIconName = anIconName.substring("MouseMode".length());
        		anIconName += "MouseMode";
        	}
    		// Except for the 3D cursor, drop "3D" from the name so the default tool icon is used.
        	if(!"3DCursorMouseMode".equalsIgnoreCase(anIconName) && anIconName.contains("3D"))
        	{
        		anIconName = anIconName.replaceAll("3D", "");
        	}
            String iconNameSize = anIconName + FontIconSizeUtils.getPhysicalIconSize();
    		Map<IconState, Icon> anIconMap = null;
    		if(!StringUtils.isNullOrEmpty(iconNameSize))
    		{
            anIconMap = ActionButtonManager.getInstance().getDefaultIconList(iconNameSize);
            if(anIconMap == null)
            {
    				// The size is taken as the last two characters: with size 24,
    				// "ZoomMouseMode24" splits into "ZoomMouseMode" and 24, and the icon is loaded
    				// from toolbar/ZoomMouseMode.svgt at that size.
    				String name = iconNameSize.substring (0, iconNameSize.length() - 2);
    				String anIconSize = iconNameSize.substring(name.length());
    				anIconMap = LoadImages.getIconMap("toolbar/" + name + ".svgt", Integer.parseInt(anIconSize));
    			}
    		}
            // The command keeps the full mode name; only the label below is shortened.
            SetCycleMouseMode mouseMode = new SetCycleMouseMode(anActionDisplayName);
        	// For example "mouseMode3DROI" is labelled "ROI".
        	anActionDisplayName = anActionDisplayName.replaceFirst("mouseMode", "");
        	anActionDisplayName = anActionDisplayName.replaceAll("3D", "");
            JMenuItem menuItem = new JMenuItem(anActionDisplayName);
            if(anIconMap !=null)
            {
            menuItem.setIcon (anIconMap.get(IconState.NORMAL));
            }
            menuItem.setName(anActionDisplayName);
            // Modes this window or user may not use are left out of the list entirely rather than
            // shown disabled.
            if (isAvailableMouseMode(mouseMode.getMouseModeName(), seriesWindow))
             {
                menuItem.addActionListener( new CommandAdapter.ActionListenerWithSource ( mouseMode, seriesWindow ) );
                aList.add(menuItem);
            }
        }
        return aList.toArray(new JMenuItem[aList.size()]);
	}
	
}
