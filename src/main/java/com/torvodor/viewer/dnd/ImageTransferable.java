package com.torvodor.viewer.dnd;

import com.torvodor.viewer.container.KeyImageWindow;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Transferable used to drag and drop key image windows.
 */
public class ImageTransferable extends TorvodorTransferable {
    private static Logger m_logger = Logger.getLogger(ImageTransferable.class);

    /**
     * Flavor used for DnD within the application
     */
    public static final DataFlavor LOCAL_FLAVOR =
            new DataFlavor("phoenix/dropImage", "Drop Image");

    /*
     * Flavor used for DnD to other programs, not currently
     * used!
     */

    public static final DataFlavor XML_FLAVOR =
            new DataFlavor("phoenix/xmlImage; charset=unicode; class=java.io.InputStream",
                    "XML Drop Image");

    private KeyImageWindow m_keyImageWindow;

    /*
     * An array of DataFlavor objects for this class
     */

    static final DataFlavor m_imageFlavors[] = {LOCAL_FLAVOR, XML_FLAVOR};

    /**
     * Callers receive the shared array itself, and drop targets register with it. Changing an
     * element changes the flavors for every transferable and target.
     */
    protected static DataFlavor[] getTransferImageFlavors() {
        return m_imageFlavors;
    }


    public ImageTransferable(KeyImageWindow keyImageWindow) {
        super(m_imageFlavors);
        m_keyImageWindow = keyImageWindow;
    }


    @Override
    public InputStream serializeToXML() {
        // XML export of images is not implemented
        return null;
    }


    /*
	  * Returns an object that represents the transferable data for
	  * this class, or throws UnsupportedFlavorException if the
	  * requested flavor can't be supplied.
	  */

    @Override
    public synchronized Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        // Check for availible flavors, order matters
        if (flavor.equals(LOCAL_FLAVOR)) {
            // This hands over the live window, not a copy, so it only makes sense to a drop target
            // in the same JVM.
            return m_keyImageWindow;
        } else if (flavor.equals(XML_FLAVOR)) {
            // XML is listed among the offered flavors, but asking for it always throws here.
            throw new UnsupportedFlavorException(flavor);
        } else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
            m_logger.warn("ImageTransferable_getTransferData, DnD to native file system not supported");
            throw new UnsupportedFlavorException(flavor);
        } else {
            m_logger.warn("ImageTransferable_getTransferData, flavor not supported: " + flavor.toString());
            throw new UnsupportedFlavorException(flavor);
        }
    }

}// end of ImageTransferable
