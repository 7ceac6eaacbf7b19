package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.util.StudyUtils;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
* Provides a popup menu that allows user to select wich colour map to apply.
*/
public class ColourMapMenu extends ThreeDWindowCommandAdapter implements ColourMapListMenu.ColorMaps
{

    protected AbstractSeries3DWindow itsSeries3DWindow;
    ColourMapListMenu itsColourMapListMenu;
    
    /**
     * Tells if this command is available in a given context. Overwrites standard command behaviour
     * by forcing the command to be unavailable if the study is loaded in BTO mode.
     *
     * @param source Specific instance of the context used to determine if it's available.
     * @return true if available, false otherwise.
     */
    @Override
    public boolean isAvailable(Object source )
    {
        // Only MPR windows are checked for BTO. Any other window, or none found, counts as
        // available.
        boolean isBTO = false; 
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(source);
        if(aSeries3DWindow instanceof SeriesMPRWindow)
        {
            isBTO = StudyUtils.isBTOImageSet((aSeries3DWindow).getImageSet());
        }
        return !isBTO;
    }

    
    public JMenuItem[] getMenuItem(Object theSource)
    {
        // On either warning path the returned array holds a single null element.
        JMenuItem aTopLevelMenu[] = new JMenu[1];
  
        itsSeries3DWindow = findSeries3DWindow(theSource);

        if (!(itsSeries3DWindow instanceof SeriesMPRWindow))
        {
            itsLogger.warn("The set color map menu item requires the source to be an MPR viewport.");
        }
        else
        {
            ReadOnlyImageSet aBaseImageSet = (itsSeries3DWindow).getImageSet();
    
            if (aBaseImageSet == null)
            {
                itsLogger.warn("The set color map menu item requires an image set to be present in the series viewport.");
            }
            else
            {
                // A fresh list menu per request, with this as callback, so selections reach the
                // window found here.
                itsColourMapListMenu = new ColourMapListMenu(this);
                aTopLevelMenu = itsColourMapListMenu.createMenu(itsSeries3DWindow);
            }
        }
        return aTopLevelMenu;
    }
    
    /**
     * Applies to the window from the most recent getMenuItem call.
     */
    public void setColorMap(String text, int Type) {
    	itsSeries3DWindow.setColourMap(text, Type);
	}

}
