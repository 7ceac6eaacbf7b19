package com.torvodor.viewer.command.keyimage;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.command.KeyImageCommandAdapter;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.synth.ui.KeyImageDescriptionDialog;
import com.torvodor.viewer.synth.ui.common.UICommonUtil;
import com.torvodor.viewer.synth.ui.model.KeyImageDescriptionDataModel;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Allows editing the description of a key image.
 * <p/>
 *
 */
public class DescribeKeyImage extends KeyImageCommandAdapter
{
    private static Logger m_logger = Logger.getLogger(DescribeKeyImage.class);

    /**
     * For an open study, if changes to the key image set are supported, allows the user to edit
     * the image and series description of a single key image, via the right click menu.
     * 
     * @param source
     */
    public void execute(Object source)
    {
        KeyImageWindow keyImageWindow = findKeyImageWindow(source);

        // Changeability is checked against the primary study UID, not the study of this key image
        // set.
        if( !keyImageWindow.getKeyImageManager().isKeyImageSetChangable( keyImageWindow.getStudyManager().getPrimaryStudyUID() ) )
        {
            m_logger.warn( "execute: cannot describe key image set for study that is FINAL or READ (if not permitted)" );
            return;
        }

        // Only the primary study's key image set can be edited. Key image sets of other loaded
        // studies are refused.
        if( !( keyImageWindow.getStudyManager().getPrimaryStudy() ).equals( keyImageWindow.getKeyImageManager().getStudy() ) )
        {
            m_logger.warn( "DescribeKeyImage: cannot edit non-primary key image set" );
            return;
        }

        m_logger.debug("delete key image: " + keyImageWindow.getWindowNumber());
        KeyImageManager keyImageManager = keyImageWindow.getKeyImageManager();
        Image imageModel = keyImageWindow.getImageModel();
        KeyImageSetElement aKeyImageSetElement = keyImageWindow.getKeyImageSetElement();
        if (imageModel != null && aKeyImageSetElement != null)
        {
            // A null result means the dialog was cancelled, so nothing is updated.
            KeyImageDescriptionDataModel aNewDescription = KeyImageDescriptionDialog.showKeyImageDescDialog( UICommonUtil.getJFrame(keyImageWindow),
                    aKeyImageSetElement.getDescription(), aKeyImageSetElement.getSeriesDescription(), false );
            if ( aNewDescription != null )
            {
                keyImageManager.updateKeyImageDescription(aKeyImageSetElement, aNewDescription.getImageDescription(), aNewDescription.getSeriesDescription());
            }
        }
    }

    /**
     * Create a JMenuItem array with one menu item. The source object is needed for menu layout.
     * 
     * @param source SeriesWindow containing a set of key images, or ImageWindow containing a single key image
     * @return JMenuItem[] array, containing one element
     */
    public JMenuItem[] getMenuItem(Object source)
    {
        JMenuItem[] menuItem = new JMenuItem[1];
        menuItem[0] = new JMenuItem("Describe Key Image");
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        return menuItem;
    }

    public boolean isAvailable()
    {
        return PreferenceManager.getInstance().hasPrivilege("vw.canviewkimage");
    }
}
