package com.torvodor.viewer.command.keyimage;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.KeyImageCommandAdapter;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.SeriesKeyImageWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Creates a collage key image from the key images on the current page.
 */
public class CreateCollage extends KeyImageCommandAdapter {

    private static final Logger logger = Logger.getLogger(CreateCollage.class);
    
    public void execute(Object source) {
        try {
            KeyImageWindow keyImageWindow = findKeyImageWindow(source);
            // The owner two levels up must be a SeriesKeyImageWindow. Otherwise the
            // ClassCastException is caught below.
            SeriesKeyImageWindow keyImageSeriesWindow = (SeriesKeyImageWindow)keyImageWindow.getOwner().getOwner();
            CollageKeyImageCreator creator = new CollageKeyImageCreator(keyImageSeriesWindow);
            creator.execute();
        }
        catch (Exception e) {
            // Every failure, including the "no key images" exception, is only logged. The user
            // sees no dialog for it.
            logger.error("Could not create collage.", e);
        }
    }

    /**
     * Create a JMenuItem array with one menu item. The source object is needed for menu layout.
     *
     * @param source
     * @return JMenuItem[] array, containing one element
     */
    public JMenuItem[] getMenuItem(Object source) {
        JMenuItem[] menuItem = {new JMenuItem("Create Key Image Collage")};
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        return menuItem;
    }

    public boolean isAvailable() {
        return PreferenceManager.getInstance().hasPrivilege("vw.canviewkimage");
    }
    
    /**
     * Not offered when the study was loaded from a file URL.
     */
    public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex) {
        boolean bRet = !theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL();
        return bRet;
    }
}
