/*
 * Opens a DICOM attribute window for the image in the window resolved from the command source,
 * passing along its series number and image number. Nothing opens when there is no window or no
 * image.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.dicom.DicomAttributeWindow;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.zennerel.pacs.qc.core.util.BlindReaderUIUtilities;

import javax.swing.JMenuItem;

public class DisplayDICOMAttributes extends ImageWindowCommandAdapter {

    public DisplayDICOMAttributes() {
    }

    public void execute(Object theSource) {
        ImageWindow aSelectedImageWindow = findImageWindow(theSource);
        Image anImage = (aSelectedImageWindow == null) ? null : aSelectedImageWindow.getImageModel();

        if (anImage == null) {
            return;
        }

        String aSeriesNumber = null;
        // The series number stays null when the window has no series, and the window is still
        // opened.
        if (aSelectedImageWindow != null && aSelectedImageWindow.getSeries() != null) {
                aSeriesNumber = aSelectedImageWindow.getSeries().getSeriesNumber();
        }
        
        String anImageNumber = null;
        if (anImage != null) {
            anImageNumber = anImage.getImageNumber();
        }
        
        DicomAttributeWindow aWindow = new DicomAttributeWindow(anImage, aSeriesNumber, anImageNumber);

        aWindow.initAndShow();
    }

    public JMenuItem[] getMenuItem(Object theSource) {
        // Built once and then reused: later calls ignore theSource, so the listener stays bound to
        // the first source, and the privilege check that enables the item runs only at creation.
        if (itsMenuItem[0] == null) {
            itsMenuItem[0] = new JMenuItem("Display DICOM Attributes...");
            itsMenuItem[0].addActionListener(createActionListenerWithSource(theSource));
            itsMenuItem[0].setEnabled(BlindReaderUIUtilities.hasPatientStudySeriesInfoViewPrivilege());
        }

        return itsMenuItem;
    }

    private JMenuItem[] itsMenuItem = new JMenuItem[1];
}
