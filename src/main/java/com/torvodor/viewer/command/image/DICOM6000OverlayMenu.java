/*
 * Supplies a check-box menu item that shows whether the study window's DICOM 6000 overlay is
 * visible and, when chosen, flips that visibility. The item is enabled only when the image in the
 * resolved image window carries a non-empty OverlayType value. Its action listener is created from
 * the same source object passed to getMenuItem.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.dicomproxy.DICOMProxyException;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.StudyWindow;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * A specific menu item for showing/hiding the DICOM "6000" overlay if present
 */
public class DICOM6000OverlayMenu extends ImageWindowCommandAdapter {

    @Override
    public JMenuItem[] getMenuItem(Object theSource) {
        JCheckBoxMenuItem[] aMenuItems = new JCheckBoxMenuItem[1];
        JCheckBoxMenuItem aShowDICOM6000Overlay = new JCheckBoxMenuItem(
                "Show DICOM6000 Overlay");
        aShowDICOM6000Overlay.addActionListener(createActionListenerWithSource(theSource));
        // With no image window or no image, the item is shown unchecked and disabled.
        boolean aEnableDICOM6000Overlay = false;
        boolean aDICOM6000OverlayState = false;

        ImageWindow anImageWindow = findImageWindow(theSource);
        if (anImageWindow != null) {
            StudyWindow aStudyWindow = anImageWindow.getSeriesWindow().getOwner()
                    .getOwner();
            // The check state reads a flag held by the study window, not one stored per image.
            aDICOM6000OverlayState = aStudyWindow.isDICOM6000OverlayVisible();
            Image anImage = anImageWindow.getImageModel();
            if (anImage != null) {
                aEnableDICOM6000Overlay = isDICOM6000OverlayPresent(anImage);
            }
        }

        aShowDICOM6000Overlay.setState(aDICOM6000OverlayState);
        aShowDICOM6000Overlay.setEnabled(aEnableDICOM6000Overlay);

        aMenuItems[0] = aShowDICOM6000Overlay;
        return aMenuItems;

    }

    @Override
    public void execute(Object theSource) {
        ImageWindow aSelectedImageWindow = findImageWindow(theSource);
        if (aSelectedImageWindow != null) {
            StudyWindow aStudyWindow = aSelectedImageWindow.getOwner()
                    .getOwner().getOwner().getOwner();
            // Flips the current study-level flag; nothing happens when the source does not resolve
            // to an image window.
            boolean aNewState = !aStudyWindow.isDICOM6000OverlayVisible();
            aStudyWindow.setDICOM6000OverlayVisible(aNewState);
        }
    }

    /*
     * Determine if the image contains a DICOM 6000 overlay
     * 
     * @param theImage
     */
    private boolean isDICOM6000OverlayPresent(Image theImage) {
        if (theImage == null) {
            return false;
        }
        // Presence means the OverlayType attribute reads as a non-empty string. A missing data
        // object, a null or empty value, or a DICOMProxyException all count as absent.
        DICOMDataObjectProxy aDDO = theImage.getDICOMObject();
        if (aDDO == null) {
            return false;
        }
        try {
            String aOverlayType = aDDO.getString("OverlayType");
            if ((aOverlayType == null) || (aOverlayType.length() <= 0)) {
                return false;
            }
            return true;
        } catch (DICOMProxyException e) {
            return false;
        }
    }

}
