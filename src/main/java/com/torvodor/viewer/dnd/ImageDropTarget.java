/*
 * Accepts drag-and-drop onto a key image window and hands the dropped content to that window. The
 * constructor registers the window with ImageTransferable's flavors and keeps it twice: as the
 * SelectedPanel whose border is highlighted and as the DropActionHandler that receives the data.
 * drop() clears the highlight and accepts the drop, then picks the flavor by whether the transfer
 * is local. A local window or image set is exchanged with this window, while XML content arrives
 * as an InputStream passed to processStream. Any failure while reading or handling the data is
 * caught and reported with dropComplete(false).
 */
package com.torvodor.viewer.dnd;

import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.SelectedPanel;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p/>
 * This class is a Drag and Drop target for Image windows.
 */
public class ImageDropTarget extends TorvodorDropTarget {
    //logger
    private static Logger m_logger = Logger.getLogger(ImageDropTarget.class);
    private static final long serialVersionUID = -1744769604752335047L;
    /**
     * Holds the same object as m_keyImageWindow; this reference is used only for exchanging
     * components and processing streams.
     */
    private DropActionHandler m_dropActionHandler;
    private SelectedPanel m_keyImageWindow;

    @Override
    protected void setDropTargetBorder(boolean b)   {
        m_keyImageWindow.setDropTargetBorder(b);
    }

    /**
     * Set drop target border and fusion title, is sub class should overide
     *
     * @param bFusionDropHighlight
     * @param anEvent
     */
    @Override
    protected void setFusionDropTarget(boolean bFusionDropHighlight, DropTargetDragEvent anEvent) {

    }


    @Override
    public void dispose() {
        // Both references are released before the base dispose runs; setDropTargetBorder
        // dereferences the window field, so it must not be called after this.
        m_dropActionHandler = null;
        m_keyImageWindow = null;
        super.dispose();

    }

    public ImageDropTarget(KeyImageWindow keyImageWindow) {
        super(keyImageWindow, ImageTransferable.getTransferImageFlavors());
        m_dropActionHandler = keyImageWindow;
        m_keyImageWindow = keyImageWindow;

    }


    @Override
    public void drop(DropTargetDropEvent e) {


        // A non-local drop keeps XML_FLAVOR and so takes the XML branch below; a local drop asks
        // the source for its in-process object instead.
        DataFlavor flavor = ImageTransferable.XML_FLAVOR;     // default to XML

        if (e.isLocalTransfer()) {
            flavor = ImageTransferable.LOCAL_FLAVOR;
        }


        Object data;  // import data from the drag action

        try {
            // Done first inside the try, so the highlight is gone whether the drop later succeeds
            // or fails.
            setDropTargetBorder(false);

            e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);  // must accept the drop first

            if (e.isLocalTransfer()) {
                Transferable t = e.getTransferable();
                data = t.getTransferData(flavor);
                if (data instanceof KeyImageWindow) {
                    // The cast holds because a KeyImageWindow is itself a SelectedPanel, as the
                    // constructor's assignment to m_keyImageWindow shows.
                    SelectedPanel s = (SelectedPanel) data;
                    m_dropActionHandler.exchangeComponents(s);

                } else if (data instanceof ReadOnlyImageSet) {
                    m_dropActionHandler.exchangeComponents(data);

                } else if (e.getTransferable().isDataFlavorSupported(ImageTransferable.XML_FLAVOR)) {
                    data = e.getTransferable().getTransferData(ImageTransferable.XML_FLAVOR);
                    InputStream in = (InputStream) data;
                    m_dropActionHandler.processStream(in);
                } else {
                    // Sends an unusable payload into the catch block, so the drag source is told
                    // the drop failed.
                    throw (new ClassCastException());
                }
            } else if (flavor == DataFlavor.javaFileListFlavor) {
                Transferable t = e.getTransferable();
                for (Object fileObject : (List) t.getTransferData(DataFlavor.javaFileListFlavor)) {
                    File file = (File) fileObject;
                    m_dropActionHandler.processStream(new FileInputStream(file.getCanonicalFile()));
                }

            } else if (flavor == ImageTransferable.XML_FLAVOR) {
                data = e.getTransferable().getTransferData(flavor);

                InputStream in = (InputStream) data;
                m_dropActionHandler.processStream(in);
            } else {
                m_logger.warn("ImageDropTarget: unsupported datatype: " + flavor.toString());
            }
            // Every branch that finishes without throwing reports success to the drag source,
            // including the unsupported-datatype warning branch.
            e.dropComplete(true);

        } catch (Throwable t) {
            System.err.println("!!SteriesDropTarget_drop, Couldn't get transfer data: " + t.getMessage());
            m_logger.error("SteriesDropTarget_drop, Couldn't get transfer data: " + t.getMessage());
            t.printStackTrace();
            e.dropComplete(false);
        }
    }
}


// end of ImageDropTarget
