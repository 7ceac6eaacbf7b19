package com.torvodor.viewer.command.study;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.util.SortableArrayList;
import com.torvodor.viewer.command.StudyWindowCommandAdapter;
import com.torvodor.viewer.container.StudyWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Builds a submenu with one item for each presentation state series of the study, labelled with
 * its series UID.
 */
public class LoadStudyPresentationMenu  extends StudyWindowCommandAdapter
{
    private boolean m_bShowWarningDialog = false;

	public LoadStudyPresentationMenu()
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
     */
    public void execute(Object theSource)
    {
        // return blank -- we have sub-menus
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
        aJMenuItem[0] = new JMenu("Load Study Presentation");

        Study aStudy = studyWindow.getStudy();
        SortableArrayList<Series> aNonImageSeriesList = aStudy.getNonImageSeriesList();
        Iterator<Series> aIterator = aNonImageSeriesList.iterator();
        while (aIterator.hasNext())
        {
            final Series aSeries = aIterator.next();

            // The modality match ignores case; other series are skipped, so a study without PR
            // series gets an empty submenu.
            if (aSeries.getModality().equalsIgnoreCase("PR"))            {
                JMenuItem menuItem = new JMenuItem(aSeries.getSeriesInstanceUID());
                aJMenuItem[0].add(menuItem);
                // Each item applies the study presentation step of its own PR series.
                menuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent theE)
                    {
                        new UseStudyPresentation(aSeries.getSeriesInstanceUID()).execute(studyWindow);
                    }
                });
            }
        }

        return aJMenuItem;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.torvodor.viewer.command.Command#isAvailable()
     */
    public boolean isAvailable()
    {
        // The menu is offered only to users holding this privilege.
        return PreferenceManager.getInstance().hasPrivilege("vw.access.study.presentation");
    }
}
