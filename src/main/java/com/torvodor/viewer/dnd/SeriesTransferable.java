package com.torvodor.viewer.dnd;

import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.ui.LayoutModel;
import com.torvodor.viewer.xml.GenerateSeriesXML;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Transferable used to drag and drop series.
 */
public class SeriesTransferable extends TorvodorTransferable {
    private static Logger m_logger = Logger.getLogger(SeriesTransferable.class);
    /**
     * Flavor used for DnD within the application
     */
    public static final DataFlavor LOCAL_FLAVOR =
            new DataFlavor("phoenix/dropSeries", "Drop Series");

    /*
     * Flavor used for DnD to other programs, not currently
     * used!
     */

    public static final DataFlavor XML_FLAVOR =
            new DataFlavor("phoenix/xmlSeries; charset=unicode; class=java.io.InputStream",
                    "XML Drop Series");

    /**
     * Every instance writes to this one fixed path, so each serialization overwrites the file left
     * by the last one.
     */
    private final String TMP_FILENAME = "c:\\" + "phoenix.series.xml";

    //create data objects to be serialized to XML
    private AbstractSeriesWindow m_selectedWindow;
    private ReadOnlyImageSet m_imageSet;
    private LayoutModel m_layoutModel;

    /*
     * An array of DataFlavor objects for this class
     */

    static final DataFlavor m_seriesFlavors[] = {LOCAL_FLAVOR, XML_FLAVOR};

    protected static DataFlavor[] getTransferSeriesFlavors() {
        return m_seriesFlavors;
    }

    public SeriesTransferable(ReadOnlyImageSet imageSet, LayoutModel layoutModel) {
        super(m_seriesFlavors);
        m_imageSet = imageSet;
        m_layoutModel = layoutModel;
    }

    //uses a 1x1 layout
    public SeriesTransferable(ReadOnlyImageSet imageSet) {
        // Transfers built from an image set alone get a 1x1 layout.
        this(imageSet, new LayoutModel(1, 1));
    }

    //image set and layout are taken from the selected window at transfer time
    @Override
    public InputStream serializeToXML() {
        // For a window-built transfer, the image set and layout are read at serialization time,
        // not at construction. 2D windows supply their own layout; all other windows get 1x1.
        if (m_selectedWindow != null) {
            m_imageSet = m_selectedWindow.getImageSet();
            if (m_selectedWindow instanceof Series2DWindow) {
                m_layoutModel = ((Series2DWindow) m_selectedWindow).getLayoutModel();
            } else {
                m_layoutModel = new LayoutModel(1, 1);
            }
        }
        //generate XMl file
        GenerateSeriesXML generateXML = new GenerateSeriesXML(
                m_imageSet.getImageSetElement(0).getImage().getOwner(),
                m_layoutModel);
        // The owner comes from element 0, so the image set must be non-null and non-empty. The XML
        // file is written before a stream is opened on it.
        generateXML.createXML(TMP_FILENAME);
        //return an input stream on that file
        try {
            InputStream is = new FileInputStream(TMP_FILENAME);
            return is;
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        // The caller gets null if the written file cannot be opened.
        return null;
    }

    /**
     * Create a new transferable object with a particular series window
     *
     * @param theWindow
     */
    public SeriesTransferable(AbstractSeriesWindow theWindow) {
        // Both fields start out null. serializeToXML fills them from the window.
        this(null, null);
        m_selectedWindow = theWindow;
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
            // The window takes precedence. The image set is returned only for transfers built
            // without a window.
            Object retObj = m_selectedWindow;
            if (retObj == null) {
                retObj = m_imageSet;
            }
            return retObj;
        } else if (flavor.equals(XML_FLAVOR)) {
            // XML is listed as a flavor, but it is never served from here, so serializeToXML is
            // not reached through this path.
            throw new UnsupportedFlavorException(flavor);
        } else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
            m_logger.warn("SeriesTransferable_getTransferData, DnD to native file system not supported");
            throw new UnsupportedFlavorException(flavor);
        } else {
            m_logger.warn("SeriesTransferable_getTransferData, flavor not supported: " + flavor.toString());
            throw new UnsupportedFlavorException(flavor);
        }
    }

}// end of SeriesTransferable
