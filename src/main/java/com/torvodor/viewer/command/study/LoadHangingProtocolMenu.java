package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.ImageViewerContentPane;
import com.torvodor.viewer.container.StudyWindow;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Supplies the "Load Hanging Protocol" submenu; execute does nothing, and only the submenu's
 * enabled state is set here.
 */
public class LoadHangingProtocolMenu extends StudyWindowCommandAdapter
{
    public LoadHangingProtocolMenu()
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
     */
    public void execute(Object theSource)
    {
        // nothing to execute -- this command only provides a menu
    }

    /**
     * This is the specialized interface used to obtain the {@link javax.swing.JMenuItem} corresponding to a command, when providing input through a menu.
     * 
     * @return the JMenuItem for the command identified by this object.
     */
    public JMenuItem[] getMenuItem(Object theSource)
    {
        final StudyWindow studyWindow = findStudyWindow(theSource);

        JMenuItem aJMenuItem[] = new JMenuItem[1];
        // The submenu is returned without items added in this method.
        aJMenuItem[0] = new JMenu("Load Hanging Protocol");

        String[] listOfSPs = ImageViewerContentPane.getAvailableStudyPresentations(studyWindow.getStudy().getStudyInstanceUID());

        // A null list and an empty list both leave the submenu disabled.
        if (listOfSPs == null || listOfSPs.length == 0)
        {
            aJMenuItem[0].setEnabled(false);
        }
        return aJMenuItem;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.command.HasPrivilege#isAvailable()
     */
    public boolean isAvailable()
    {
        // The menu is offered only to users holding this privilege.
        return PreferenceManager.getInstance().hasPrivilege("vw.canviewhangingprotocol");
    }
}
