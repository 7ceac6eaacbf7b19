/*
 * Accepts drag-and-drop onto a series window and either fuses the dropped series into it or swaps
 * the dropped content with it. The window passed to the constructor serves as the highlighted
 * panel, as the source of the fusion-area test and as the DropActionHandler, and the accepted
 * flavors come from SeriesTransferable. Only local transfers are processed. A dropped series
 * window or image set is fused when the drop point lies in the window's fusion target area and the
 * window allows fusion; otherwise it is exchanged. Other local data is read as an XML stream if
 * the source offers it. Errors are caught and reported with dropComplete(false).
 */
package com.torvodor.viewer.dnd;

import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.SelectedPanel;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * This class is a Drag and Drop target for Series.
 */
public class SeriesDropTarget extends TorvodorDropTarget {
    //logger
    private static Logger m_logger = Logger.getLogger(SeriesDropTarget.class);
    private static final long serialVersionUID = -3227615632287590197L;
    private DropActionHandler m_dropActionHandler;
    private SelectedPanel m_seriesWindow;

    @Override
    protected void setDropTargetBorder(boolean b)   {
        m_seriesWindow.setDropTargetBorder(b);
    }

    /**
     * The cast holds while the field keeps the AbstractSeriesWindow given to the constructor; this
     * must not be called after dispose() has cleared it.
     */
    @Override
    protected void setFusionDropTarget(boolean bFusionDropHighlight, DropTargetDragEvent anEvent) {
        ((AbstractSeriesWindow) m_seriesWindow).setFusionDropTarget(bFusionDropHighlight, anEvent);
    }


    @Override
    public void dispose() {
        // Cleared before the base dispose; setDropTargetBorder and setFusionDropTarget dereference
        // m_seriesWindow afterwards.
        m_dropActionHandler = null;
        m_seriesWindow = null;
        super.dispose();

    }

    public SeriesDropTarget(AbstractSeriesWindow seriesWindow) {
        super(seriesWindow, SeriesTransferable.getTransferSeriesFlavors());
        m_dropActionHandler = seriesWindow;
        m_seriesWindow = seriesWindow;

    }


    @Override
    public void drop(DropTargetDropEvent e) {
        // The flavor is only used for local transfers below; for a non-local drop no data is read,
        // yet the drop is still completed as successful.
        DataFlavor flavor = SeriesTransferable.XML_FLAVOR;     // default to XML

        if (e.isLocalTransfer()) {
            flavor = SeriesTransferable.LOCAL_FLAVOR;
        }
        Object data = null;  // import data from the drag action

        try {
            // Cleared before any data is read, so the border is reset on both the success and the
            // failure path.
            setDropTargetBorder(false);
            // must accept the drop first
            e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
            if (e.isLocalTransfer()) {
                Transferable t = e.getTransferable();
                data = t.getTransferData(flavor);
                // For example, a series window dragged onto the fusion area of a window whose
                // getCanFuseSeries() is true has its image set fused here. Dropped anywhere else,
                // or onto a window that cannot fuse, the two panels are exchanged instead.
                if (data instanceof AbstractSeriesWindow) {
                    // if data is dropped on a image fusion target area then fuse two series

                    if (((AbstractSeriesWindow) m_seriesWindow).isInFusionTargetArea(e.getLocation()) &&
                            ((AbstractSeriesWindow) m_seriesWindow).getCanFuseSeries()) {

                        ReadOnlyImageSet anImageSet = ((AbstractSeriesWindow) data).getImageSet();
                        // A source window without an image set fuses nothing, and the drop still
                        // completes as successful.
                        if (anImageSet != null) {
                            ((AbstractSeriesWindow) m_seriesWindow).fuseSeries(anImageSet);
                            // Turns the fusion highlight off once fusion has run; no drag event is
                            // passed for this.
                            setFusionDropTarget(false, null);
                        }

                    } else {
                        SelectedPanel s = (SelectedPanel) data;
                        m_dropActionHandler.exchangeComponents(s);
                    }
                } else if (data instanceof ReadOnlyImageSet) {
                    //fuse series of dropped on the target series
                    if (((AbstractSeriesWindow) m_seriesWindow).isInFusionTargetArea(e.getLocation()) &&
                            ((AbstractSeriesWindow) m_seriesWindow).getCanFuseSeries()) {
                        if (data != null) {
                            ((AbstractSeriesWindow) m_seriesWindow).fuseSeries((ReadOnlyImageSet) data);
                            setFusionDropTarget(false, null);
                        }
                    } else {
                        // For a 2D series window that has a first image window, that image window
                        // is marked selected before the exchange takes place.
                        if (m_dropActionHandler instanceof Series2DWindow
                                && ((Series2DWindow) m_dropActionHandler).getFirstImageWindow() != null) {
                            ((Series2DWindow) m_dropActionHandler).getFirstImageWindow().setSelected(true);
                        }
                        m_dropActionHandler.exchangeComponents(data);
                    }
                } else if (e.getTransferable().isDataFlavorSupported(SeriesTransferable.XML_FLAVOR)) {
                    data = e.getTransferable().getTransferData(SeriesTransferable.XML_FLAVOR);
                    InputStream in = (InputStream) data;
                    m_dropActionHandler.processStream(in);
                } else {
                    // Sends an unusable payload into the catch block, so the drag source is told
                    // the drop failed.
                    throw (new ClassCastException());
                }


            }
            e.dropComplete(true);

        } catch (Throwable t) {
            System.err.println("!!SteriesDropTarget_drop, Couldn't get transfer data: " + t.getMessage());
            m_logger.error("SteriesDropTarget_drop, Couldn't get transfer data: " + t.getMessage());
            t.printStackTrace();
            e.dropComplete(false);
        }
    }

}


// end of SeriesDropTarget
