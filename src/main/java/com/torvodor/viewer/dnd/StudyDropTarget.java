/*
 * Accepts drag-and-drop of a study onto a study window and passes it to that window's
 * exchangeComponents. The constructor registers the window with StudyTransferable's flavors and
 * keeps it both for the border highlight and as the DropActionHandler. drop() requests
 * LOCAL_FLAVOR for local transfers and XML_FLAVOR otherwise, accepts only a StudyWindow, Study or
 * StudySynopsis, and clears the border on both the success and the failure path.
 */
package com.torvodor.viewer.dnd;

import com.torvodor.models.StudySynopsis;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.container.StudyWindow;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import org.apache.log4j.Logger;

/**
 * This class is a Drag and Drop target for Studies
 */
public class StudyDropTarget extends TorvodorDropTarget {
    //logger
    private static Logger m_logger = Logger.getLogger(StudyDropTarget.class);
    private static final long serialVersionUID = -7845587942659112157L;

    private DropActionHandler m_dropActionHandler;
    private StudyWindow m_studyWindow;

    @Override
    protected void setDropTargetBorder(boolean b)   {
        m_studyWindow.setDropTargetBorder(b);
    }

    /**
     * Set drop target border and fusion title, is sub class should overide
     *
     * @param bDropHighlight
     * @param anEvent
     */
    @Override
    protected void setFusionDropTarget(boolean bDropHighlight, DropTargetDragEvent anEvent) {

    }


    @Override
    public void dispose() {

        super.dispose();

    }

    /**
     * The registered flavors are StudyTransferable's local flavor and the Java file list flavor.
     */
    public StudyDropTarget(StudyWindow studyWindow) {
        super(studyWindow, StudyTransferable.getTransferStudyFlavors());
        m_studyWindow = studyWindow;
        m_dropActionHandler = studyWindow;
    }


    @Override
    public void drop(DropTargetDropEvent e) {


        DataFlavor flavor = StudyTransferable.XML_FLAVOR;     // default to XML


        if (e.isLocalTransfer()) {
            flavor = StudyTransferable.LOCAL_FLAVOR;
        }


        Object data = null;  // import data from the drag action

        try {
            e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);  // must accept the drop first

            Transferable t = e.getTransferable();
            // For a local drag from a StudyTransferable, this yields its window when it has one,
            // otherwise its study synopsis.
            data = t.getTransferData(flavor);
            if ((data instanceof StudyWindow) || (data instanceof Study) || (data instanceof StudySynopsis)) {
                m_dropActionHandler.exchangeComponents(data);

            }            else  {
                // A null payload makes this toString call throw, which lands in the same catch
                // block as the ClassCastException.
                m_logger.info("data: " + data.toString());
                throw (new ClassCastException());
            }

            // The border is reset only after the payload was handled; the catch block resets it as
            // well, after reporting failure.
            setDropTargetBorder(false);
            e.dropComplete(true);

        } catch (Throwable t) {
            System.err.println("StudyDropTarget_drop, Couldn't get transfer data: " + t.getMessage());
            t.printStackTrace();
            e.dropComplete(false);
            setDropTargetBorder(false);
        }
    }

}// end of StudyDropTarget
