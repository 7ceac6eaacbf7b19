package com.torvodor.viewer.command.threed;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.CommandMenu;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.manager.LookAndFeelManager;
import com.torvodor.viewer.util.StudyUtils;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Tool button that shows a popup menu for selecting the colour map of a 3D viewport.
 */
public class ColourMapTool extends ThreeDWindowCommandAdapter
{

    ColourMapMenu itsColourMapMenu = null;

    /**
     * Creates an ActionListener, with a given source. The source object should be listened to
     * for runtime changes (such as on-the-fly current image set changes).
     *
     * @param theSource a source to associate with the ActionListener (created on a per-call basis!)
     */
    @Override
	public ActionListener createActionListenerWithSource(Object theSource)
    {
        // The window is resolved once, when the listener is created, not on each click.
        final AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);

        return new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent theEvent)
            {
                // A new menu each click, so the "None" entries reflect the current colour maps.
                itsColourMapMenu = new ColourMapMenu();
				// Menu components are created under the Synth look and feel. The system look and
				// feel is restored once the popup exists.
				LookAndFeelManager.setSynthLookAndFeel();
                JMenuItem[] aMenuItem = itsColourMapMenu.getMenuItem(aSeries3DWindow);
                JPopupMenu aPopupMenu = null;

   				if (aMenuItem.length > 0)
   				{
   					// For a JMenu the first sub-element is its popup menu, so this takes the popup
   					// of the last top-level menu.
   					aPopupMenu = ((JPopupMenu)aMenuItem[aMenuItem.length-1].getSubElements()[0]);
   					/**
   					 * Keeps the popup from taking the focus off the application.
   				 	 */
   					aPopupMenu.setFocusable(false);
			    	LookAndFeelManager.resetSystemLookAndFeel();
   				    // The shared CommandMenu listener receives all application mouse events and is
   				    // told which popup is showing.
   				    Toolkit.getDefaultToolkit().addAWTEventListener(CommandMenu.aListener,
	                    AWTEvent.MOUSE_EVENT_MASK );
    			    CommandMenu.aListener.setPopUpMenu(aPopupMenu);
               	    JButton aButton = (JButton)theEvent.getSource();
					// Shown directly below the pressed button.
					aPopupMenu.show(aButton, 0, aButton.getHeight());
   				}
            }
        };
    }

    /**
     * The colour map tool is not supported for BTO image sets.
     */
    @Override
    public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex)
    {
        return !(StudyUtils.isBTOImageSet(theImageSet));
    }
}
