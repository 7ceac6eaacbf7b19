package com.torvodor.viewer.command.image;

import com.torvodor.client.utilities.Point3D;
import com.torvodor.presentation.SpineLabeling.ParseUtilities;
import com.torvodor.presentation.SpineLabeling.SpineLabelAnnotation;
import com.torvodor.presentation.SpineLabeling.VertebraSpineLabelAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.study.model.Image;
import com.torvodor.util.PixelSpacing;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.AnnotationUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * Tracks one vertebra label edit across press, drag and release. All state is cleared on release.
 */
public class SpineAnnotationEdit{
    private enum VertebraeEditMode {
        NONE, EDIT_START_POINT, EDIT_END_POINT
    };
    /*If user is editing a spine label then a reference is kept for future reference to modify its data*/
    private VertebraSpineLabelAnnotation m_vertebraeToEdit = null;
    /*flag to track what element of the spine label we want to modify (start point or label position*/
    private VertebraeEditMode m_editMode = VertebraeEditMode.NONE;

    /**
     * Function invoked to see if selection belongs to annotation. If it does then we save the selected annotation in a member to track 
     * if user is modifying the annotation. 
     */
    public void processSelection(MouseEvent e, Object source, VertebraSpineLabelAnnotation vertebrae) {
        assert (vertebrae != null);
        m_vertebraeToEdit = vertebrae;
        
        ImageWindow imageWindow = ((ImageWindow)source);
        // Annotations are shown so the label being edited is visible while dragging.
        imageWindow.getSeriesWindow().getOwner().getOwner().setAnnotationVisible(true); 
        Point pointInIC = PresentationStateUtils.getPointInImageCoordinates(imageWindow, e.getPoint());
        // If neither the start point nor the label is hit, the mode stays NONE. Drags then change
        // nothing, but a release still flags the study.
        m_editMode = getEditMode(imageWindow, pointInIC);   
        
        if (m_editMode == VertebraeEditMode.EDIT_START_POINT){//changing the reference position of the vertebrae
            m_vertebraeToEdit.setStartPointHighlight(true);
        } 
        else if (m_editMode == VertebraeEditMode.EDIT_END_POINT){//modifying the label description
            m_vertebraeToEdit.setLabelHighlight(true);
        }
    }
    
    /**
     * Determines which part of the annotation (start point or label) the given point selects.
     */
    private VertebraeEditMode getEditMode(ImageWindow imageWindow,
            Point pointInIC) {
        VertebraeEditMode editMode = VertebraeEditMode.NONE;
        assert (m_vertebraeToEdit != null);
        // The start point is tested first, so it wins where it overlaps the label box.
        if (PresentationStateUtils.isPointSelected(imageWindow,pointInIC, m_vertebraeToEdit.getStartPoint(imageWindow))) {
            return VertebraeEditMode.EDIT_START_POINT;
        }
        else if (PresentationStateUtils.isLabelSelected(imageWindow,pointInIC, m_vertebraeToEdit.getLabelBoundingBox(imageWindow))){
            return VertebraeEditMode.EDIT_END_POINT;
        }
        return editMode;    
    }

    /*when user finish dragging the selected point or label the annotation is updated and the spine labels
     * of the study are flagged as modified. If no image is loaded the release is ignored.
     * */
    public void mouseReleased(MouseEvent e, Object source) {
        // A release without a prior processSelection is ignored.
        if (m_vertebraeToEdit == null){
            return;
        }
        ImageWindow imageWindow = ((ImageWindow)source);
        // With no image there is no position or orientation to map into 3D.
        if(imageWindow.getImageModel() == null) {
            return; 
        }
        Point3D point3D = (getDicom3Dpoint(imageWindow, e.getPoint()));
        switch (m_editMode) {
        case EDIT_START_POINT:
            m_vertebraeToEdit.setXPoint(point3D);//update the model
            // On release the edit state and highlight are turned off. Dragging sets them on so the
            // label draws as in progress.
            m_vertebraeToEdit.deselectVertebrae(false);
            m_vertebraeToEdit.setEditState(false);
            m_vertebraeToEdit.setStartPointHighlight(false);
            break;
        case EDIT_END_POINT:
            m_vertebraeToEdit.setEndPoint(point3D);//update the model
            m_vertebraeToEdit.deselectVertebrae(false);
            m_vertebraeToEdit.setEditState(false);
            break;
        default: 
            break;    
        }     
        // The study is flagged even when the mode is NONE.
        imageWindow.getStudyManager().setSpineLabelsModifiedFlag(imageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID());
        m_editMode = VertebraeEditMode.NONE;
        // This is cleared so stray drags and releases return early until the next selection.
        m_vertebraeToEdit = null;
    }
    
    
    public void mouseDragged(MouseEvent e, Object source) {
        if (m_vertebraeToEdit == null){
            return;
        }
        ImageWindow imageWindow = ((ImageWindow)source);
        if(imageWindow.getImageModel() == null) {
            return; 
        }
        Point3D point3D = (getDicom3Dpoint(imageWindow, e.getPoint()));
        switch (m_editMode) {
        case EDIT_START_POINT:
            m_vertebraeToEdit.setXPoint(point3D);//update the model
            m_vertebraeToEdit.deselectVertebrae(false);
            m_vertebraeToEdit.setEditState(true);
            m_vertebraeToEdit.setStartPointHighlight(true);
            break;
        case EDIT_END_POINT:
            m_vertebraeToEdit.setEndPoint(point3D);//update the model
            m_vertebraeToEdit.setEditState(true);
            break;
        default: 
            break;    
        }     
    }

    /**
     * Function invoked to create a 3D DICOM point based in the mouse click given in Screen coordinates
     */
    private Point3D getDicom3Dpoint(ImageWindow imageWindow, Point thePointInSC) {
        Image imageModel = imageWindow.getImageModel();
        int frameNumber = imageWindow.getImageFrameNumber();
        Point pointInIC = getValidatedPointInImageCoordinates(imageWindow, thePointInSC);
        // Position, orientation and spacing are read per frame, so each frame of a multi-frame
        // image maps with its own geometry.
        double[] imagePositionPts = ParseUtilities.parse1DArray(imageModel.getImagePositionPt(frameNumber));
        double[][] imageOrientationPts = ParseUtilities.parse2DArray(imageModel.getImageOrientPt(frameNumber));
        PixelSpacing pixelSpacing = imageModel.getImagePixelSpacing(frameNumber);
        Point3D point3D = SpineLabelAnnotation.get3DPoint(pointInIC, imagePositionPts, imageOrientationPts, pixelSpacing);
        return point3D;
    }
    
   public boolean skipCommand(MouseEvent e, Object source) {
       ImageWindow imageWindow = (ImageWindow) source;
       // Editing is skipped when the study's annotations may not be edited or when cine is
       // playing.
       if(!AnnotationUtils.validateEditingOfAnnotations(imageWindow.getStudyManager(),imageWindow.getImageModel().getOwner().getOwner().getStudyInstanceUID())){
           return true;
       }   
       if(imageWindow.getSeriesWindow() instanceof Series2DWindow){
           Series2DWindow series2d = (Series2DWindow) imageWindow.getSeriesWindow();
           if(series2d.isCineRunning()){//cine is running
                return true;
           }
       }
       return false;
   }
    
    

   public Point getValidatedPointInImageCoordinates(ImageWindow theWindow, Point thePointInSC) {
       /* Getting the point in Screen Coordinate and validating if this belongs to the image*/
       Point aPointInImageCoordinates = PresentationStateUtils.getPointInImageCoordinates(theWindow, thePointInSC);
       PresentationState anImageFrameIPS  = theWindow.getPresentationState();
       if(anImageFrameIPS!=null){
           // The rectangle starts at 0,0 with the display area's size.
           Dimension aSize = anImageFrameIPS.getDisplayArea().getSize();
           PresentationStateUtils.validatePoints(aPointInImageCoordinates, new Rectangle(aSize));
       }
       return aPointInImageCoordinates;
   }        
}
