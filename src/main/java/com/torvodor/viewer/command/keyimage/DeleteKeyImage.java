/*
 * Removes the key image shown in a key image window from the study's key image set, triggered by
 * keyboard shortcut or context menu. execute climbs from the key image window to its study window
 * and refuses when the set cannot be changed. It removes only images created by this system and
 * warns for external ones. A 3D group key image, recognised by a private string in its DICOM
 * object, removes all of its related secondary captures at once. Afterwards the image window for
 * the SOP instance is repainted and dropped, and the key image window is reopened or hidden
 * depending on what remains.
 */
package com.torvodor.viewer.command.keyimage;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.KeyImageManager;
import com.torvodor.viewer.app.keyboardshortcuts.KeyboardShortcutManager;
import com.torvodor.viewer.command.KeyImageCommandAdapter;
import com.torvodor.viewer.command.abstractseries.OpenKeyImageWindow;
import com.torvodor.viewer.command.threed.ThreeDKeyImageAttributeSet;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.KeyImageSetElement;
import com.torvodor.viewer.synth.ui.SynthDialog;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Allows selective deletion of key images from the generation.
 * <p/>
 *
 */
public class DeleteKeyImage extends KeyImageCommandAdapter {
    private static Logger m_logger = Logger.getLogger(DeleteKeyImage.class);

    /**
     * Handles the keyboard shortcut by deleting the key image, if shortcuts
     * are allowed in image review.
     * 
     * @param e the key event resulting from the key press
     */
    public void keyPressed(KeyEvent e)
    {
    	// When shortcuts are not allowed in image review the event is left unconsumed for other
    	// listeners.
    	if (!KeyboardShortcutManager.getInstance().isKeyboardShortcutAllowedImageReview(e))
    		return;
    	
        execute(e.getSource());
        // Consuming stops further key listeners from handling the same press.
        e.consume();
    }

    /**
     * For an open study, if changes to the key image set are supported, allows the user to remove
     * a single key image from the Torvodor key image set, via the right click menu.
     *
     * @param source
     */
    public void execute(Object source)
    {
        KeyImageWindow keyImageWindow = findKeyImageWindow(source);
        
        // A source outside any key image window fails here with a NullPointerException instead of
        // returning quietly.
        if (keyImageWindow == null)
        throw new NullPointerException("INVALID WINDOW");

        // Four owner steps lead up to the study window, which supplies the study UID here and the
        // study window manager at the end.
        StudyWindow aStudyWindow = keyImageWindow.getOwner().getOwner().getOwner().getOwner();
        
        // When changes are not allowed, only a warning is logged and nothing is removed.
        if( !keyImageWindow.getKeyImageManager().isKeyImageSetChangable( aStudyWindow.getStudy().getStudyInstanceUID() ) )
        {
            m_logger.warn( "execute: cannot delete key image set for study that is FINAL or READ (if not permitted)" );
            return;
        }
        m_logger.debug("delete key image: " + keyImageWindow.getWindowNumber());
        KeyImageManager keyImageManager = keyImageWindow.getKeyImageManager();
        Image imageModel = keyImageWindow.getImageModel();
        KeyImageSetElement aKeyImageSetElement = keyImageWindow.getKeyImageSetElement();
        // With no image model or no set element, nothing is removed and no window is refreshed.
        if (imageModel != null && aKeyImageSetElement != null) {
            // The else branch shows a warning and returns before the refresh steps, so external
            // key images are never removed.
            if ( aKeyImageSetElement.isCreatedByMergePACS() )
            {
                DICOMDataObjectProxy ddo = imageModel.getDICOMObject();                                
                // With no DICOM object, or an invalid one, no 3D attributes can be read, so the
                // element is removed directly.
                if ( ddo != null && ddo.isValid() )
                {
                    try
                    {
                        // A null private string marks an ordinary key image, removed on its own in
                        // the else branch.
                        String privateString = ddo.getPrivateString( "TORVODOR0", "AMICAS3DKeyImage" );                    
                        if ( privateString != null )
                        {
                            Study aStudy = imageModel.getOwner().getOwner(); // imageModel.getOwner() == Series, Series.getOwner = Study                            
                            ThreeDKeyImageAttributeSet threeDKeyImageAttributeSet = ThreeDKeyImageAttributeSet.getThreeDKeyImageAttributeSet( privateString, aStudy );
                            // A group key image stands for several secondary captures, so each
                            // element found for the related SOP instance UIDs is removed. The
                            // current element is included only if it is among them, and a null UID
                            // array or null result removes nothing.
                            if ( threeDKeyImageAttributeSet != null && threeDKeyImageAttributeSet.isGroupKeyImage() )
                            {
                                String[] relatedImagesSOPUID = threeDKeyImageAttributeSet.getRelatedImagesSOPUID();
                                if ( relatedImagesSOPUID != null )
                                {
                                    List<KeyImageSetElement> keyImagesSetElements = keyImageManager.getRelatedSecondaryCaptureKeyImageFrameCollectionElements( relatedImagesSOPUID );
                                    if ( keyImagesSetElements != null )
                                    {
                                        for ( int i = 0; i < keyImagesSetElements.size(); i++ )
                                        {
                                            keyImageManager.removeKeyImage( keyImagesSetElements.get(i) );
                                        }
                                    }
                                }
                            } else
                            {
                                keyImageManager.removeKeyImage(aKeyImageSetElement);
                            }
                            // Disposed whether or not it described a group.
                            if ( threeDKeyImageAttributeSet != null )
                            {
                                threeDKeyImageAttributeSet.dispose();
                                threeDKeyImageAttributeSet = null;
                            }

                        } else
                        {
                            keyImageManager.removeKeyImage(aKeyImageSetElement);
                        }
                    }catch(DICOMProxyException theException)
                    {
                        // The failure is only logged; the method still goes on to refresh the
                        // windows below.
                        m_logger.error( "Failed to retrieve the 3D key image attribute set ", theException );
                    }
                } else
                {
                    keyImageManager.removeKeyImage(aKeyImageSetElement);
                }                
                
            } else
            {
                String aMessage = "System will not be able to remove the key images came from external system.";                
                SynthDialog.showMessageDialogInEventThread( aMessage, "Failed to delete key image", JOptionPane.WARNING_MESSAGE);
                m_logger.warn( "This key image is created by external system."+aMessage );
                return;
                
            }            
            // The window for this SOP instance is repainted, then dropped from the manager's
            // lookup so it no longer refers to the removed image.
            ImageWindow aWindow = keyImageManager.getImageWindow( imageModel.getSOPInstanceUID() ); 
            if ( aWindow != null )
            {
                aWindow.forceRepaint();
                keyImageManager.removeImageWindow( imageModel.getSOPInstanceUID() );
            }            
            // Reopening rebuilds the key image window from the remaining images; with none left
            // the key image display is hidden.
            if (keyImageManager.getNumKeyImages() > 0)
                new OpenKeyImageWindow().execute(aStudyWindow.getStudyWindowManager(), keyImageManager);
            else
                keyImageManager.setVisible( false );

        }
    }

    /**
     * Create a JMenuItem array with one menu item. The source object is needed for menu layout.
     *
     * @param source SeriesWindow containing a set of key images, or ImageWindow containing a single key image
     * @return JMenuItem[] array, containing one element
     */
    public JMenuItem[] getMenuItem(Object source) {
        JMenuItem[] menuItem = new JMenuItem[1];
        menuItem[0] = new JMenuItem("Delete Key Image");
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        return menuItem;
    }

    /**
     * Offered only to users holding the key image viewing privilege.
     */
    public boolean isAvailable() {
        return PreferenceManager.getInstance().hasPrivilege("vw.canviewkimage");
    }
}
