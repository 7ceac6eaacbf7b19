package com.torvodor.viewer.command.image;

import com.torvodor.preferences.EnumPreferenceTypes;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.renderer.presentation.MaskGlassAnnotation;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.renderer.presentation.SharedAnnotationSet;
import com.torvodor.util.CursorManager;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.zennerel.pacs.qc.editor.table.QCEditorTable;
import com.zennerel.pacs.qc.editor.ui.QCButtonPanel;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Class to manipulate the Mask tool
 */
public class MaskTool extends AnnotationTool
{
    private static final Cursor itsCursor = CursorManager.getCustomCursor("cursors/MaskToolCursor.png", 20, 20);
    private static final Cursor itsNotSupportedCursor = CursorManager
            .getCustomCursor("cursors/MaskToolCursor-NA.png", 20, 20);

    /**
     * This cursor is static, so every MaskTool shares it. It switches to the not-supported cursor
     * on a press over an unsupported image and switches back on the release that follows.
     */
    private static Cursor itsCurrentCursor = itsCursor;
    private Point itsStartPoint;
    private Point itsEndPoint;
    private ImageWindow itsImageWindow;
    private MaskGlassAnnotation itsMaskGlassAnnotation;
    private boolean isAnnotationAdded;

    /**
     * Returns the cursor for the tool
     *
     * @return cursor for the tool
     */
    @Override
    public Cursor getCursor()
    {
        return itsCurrentCursor;
    }

    /**
     * returns "mouseModeMaskTool" for localization
     *
     * @return localization key
     */
    @Override
    String getMouseModeNameOverride()
    {
        return "mouseModeMaskTool";
    }

    /**
     * Called when mouse button is pressed. If the image supports the QC special tools,
     * a new mask annotation is started at the mouse press location
     *
     * @param theMouseEvent mouse event
     * @param theSource     event source
     */
    @Override
    public void mousePressed(MouseEvent theMouseEvent, Object theSource)
    {
        itsImageWindow = (ImageWindow) theSource;

        if(PresentationStateUtils.canSupportQCSpecialTools(itsImageWindow))
        {
            // Overlays and annotations are hidden so that they do not show while the mask is
            // drawn. This method never turns them back on.
            StudyWindow studyWindow = itsImageWindow.getOwner().getOwner().getOwner().getOwner();
            //turn off the dicom overlays and the annotations while masking
            studyWindow.setDICOMOverlayVisible(false);
            studyWindow.setDICOM6000OverlayVisible(false);
            studyWindow.setAnnotationVisible(false);
            
            Point aStartPoint = theMouseEvent.getPoint();
            itsStartPoint = aStartPoint;
    
            String aMaskToolType = PreferenceManager.getInstance().getPreference("maskToolType");
    
            // The mask starts with zero size at the press point. Only the WHITE preference gives a
            // white mask; a missing value or any other value gives a black one.
            itsMaskGlassAnnotation = new MaskGlassAnnotation(itsStartPoint, itsStartPoint, EnumPreferenceTypes.MaskToolType.WHITE.toString().equals(aMaskToolType));
            isAnnotationAdded = false;
        }
        else
        {
            itsCurrentCursor = itsNotSupportedCursor;
        }
    }

    /**
     * Called when mouse is dragged and there is an uncompleted mask annotation;
     * the mask is resized to the new mouse position
     *
     * @param theMouseEvent mouse event
     * @param theSource     event source
     */
    @Override
    public void mouseDragged(MouseEvent theMouseEvent, Object theSource)
    {
        if (itsImageWindow != null)
        {
            if (itsMaskGlassAnnotation != null)
            {
                Point anEndPoint = theMouseEvent.getPoint();

                // The annotation is added to the series window on the first drag only, so a click
                // without a drag adds nothing to it. The flag stays false when the series window
                // is not a Series2DWindow, so later drags try the add again.
                if (!isAnnotationAdded)
                {
                    if (itsImageWindow.getSeriesWindow() instanceof Series2DWindow)
                    {
                        ((Series2DWindow) itsImageWindow.getSeriesWindow())
                                .addMaskGlassAnnotation(itsMaskGlassAnnotation);
                        isAnnotationAdded = true;
                        QCButtonPanel qcButtonPanel = itsImageWindow.getImageViewerContainer().getImageViewerContentPane().getQCEditorWindowPanel().getQCButtonPanel();
                        
                        // The QC buttons are refreshed only when the series or image table is
                        // selected.
                        if(qcButtonPanel.getSelectedType() == QCEditorTable.QCTableType.SERIES_TABLE_MODEL ||
                           qcButtonPanel.getSelectedType() == QCEditorTable.QCTableType.IMAGE_TABLE_MODEL)
                        {
                            qcButtonPanel.updateQCButtons(qcButtonPanel.getSelectedType());
                        }
                    }
                }

                itsEndPoint = anEndPoint;
                // The start point stays fixed at the press point, so the mask is stretched from
                // that anchor to the current point. No incremental delta is used here.
                itsMaskGlassAnnotation.updateMask(itsStartPoint, itsEndPoint, itsImageWindow);
            }
        }
    }

    /**
     * Called when mouse button is released. Completes the mask annotation and
     * resets the start point, end point and current annotation to null
     *
     * @param theMouseEvent mouse event
     * @param theSource     event source
     */
    @Override
    public void mouseReleased(MouseEvent theMouseEvent, Object theSource)
    {
        if(itsMaskGlassAnnotation != null && isAnnotationAdded && itsImageWindow != null && PresentationStateUtils.canSupportQCSpecialTools(itsImageWindow))
        {
            // This reports a NEW annotation change, marks the image as a key image candidate and
            // flags the study as having new annotations.
            annotationChanged(itsImageWindow, itsMaskGlassAnnotation, null,
                    SharedAnnotationSet.AnnotationChangeEventType.NEW);
            //Add the image as a key image candidate
            itsImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager()
                    .addKeyImageCandidate(itsImageWindow);
            //Flag that the annotation has been added to mark the study as dirty     
            itsImageWindow.getStudyManager()
                    .setAnnotationsNewFlag(itsImageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID());
        }
        else
        {
            itsCurrentCursor = itsCursor;
        }

        // State is cleared on every release. A drag before the next press finds no annotation and
        // does nothing, even though itsImageWindow is kept.
        itsStartPoint = null;
        itsEndPoint = null;
        itsMaskGlassAnnotation = null;
    }
}
