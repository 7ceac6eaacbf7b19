/*
 * Deletes the single annotation last selected in a 2D image window or a 3D series window, as a
 * one-item menu command. When the menu is built, the item captures an AnnotationSelectionModel
 * that records the container and its last selected annotation, and execute reads both back from
 * it. For 2D the annotation is removed from the presentation state, and also from the series
 * window if it is a mask-glass or free-text annotation. The image is then registered as a key
 * image candidate, and the QC save button is set by whether viewport annotations remain.
 */
package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.Annotation;
import com.torvodor.renderer.presentation.FreeTextAnnotation;
import com.torvodor.renderer.presentation.MaskGlassAnnotation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.render3d.annotations.ThreeDAnnotation;
import com.zennerel.pacs.qc.editor.ui.QCButtonPanel;
import com.zennerel.pacs.qc.editor.ui.QCEditorWindowPanel;

import javax.swing.JMenuItem;

/**
 * A delete annnotation command
 */
public class DeleteAnnotation extends ImageWindowCommandAdapter {
    public DeleteAnnotation() {
    }

    /**
     * Execute the command on the source object
     */
    public void execute(Object source) {
        // Only an AnnotationSelectionModel, as built by getMenuItem, is acted on; any other source
        // is ignored.
        if (source instanceof AnnotationSelectionModel) {
            AnnotationSelectionModel anAnnotationSelectionModel = (AnnotationSelectionModel) source;
            if (anAnnotationSelectionModel.is2DAnnotationSelectionModel()) {
                ImageWindow aSelectedImageWindow = (ImageWindow) anAnnotationSelectionModel.getSource();
                PresentationState anImageFrameIPS = aSelectedImageWindow.getPresentationState();
                // Without a presentation state the annotation is not removed from it, but the
                // window-level removal, key image and QC steps below still run.
                if (null != anImageFrameIPS) {
                    anImageFrameIPS.removeAnnotation((Annotation) anAnnotationSelectionModel.getSelectedAnnotation());
                }
                
                Series2DWindow window = (Series2DWindow) aSelectedImageWindow.getSeriesWindow();
                // Mask-glass and free-text annotations get a second removal on the series window,
                // in addition to the presentation state removal above.
                if ((Annotation)anAnnotationSelectionModel.getSelectedAnnotation() instanceof MaskGlassAnnotation){
            	   window.removeMaskGlassAnnotation((MaskGlassAnnotation)anAnnotationSelectionModel.getSelectedAnnotation());
                }
                if ((Annotation)anAnnotationSelectionModel.getSelectedAnnotation() instanceof FreeTextAnnotation){
                	 window.removeFreeTextAnnotation((FreeTextAnnotation)anAnnotationSelectionModel.getSelectedAnnotation());
                 }

                //register the image as a key image candidate
    	    	aSelectedImageWindow.getOwner().getOwner().getOwner().getOwner().getKeyImageManager()
    	    			.addKeyImageCandidate(aSelectedImageWindow);
            	
    	    	QCEditorWindowPanel qcEditorPanel = window.getImageViewerContainer().getImageViewerContentPane().getQCEditorWindowPanel();
    	    	
    	    	if (qcEditorPanel != null) {
	    	    	QCButtonPanel qcButtonPanel = qcEditorPanel.getQCButtonPanel();
	    	    	// The button stays enabled only while the series window still has viewport
	    	    	// annotations, so deleting the last one disables it.
	    	    	qcButtonPanel.getSaveMaskTextButton().setEnabled(window.getViewPortAnnotations().hasViewPortAnnotation());
    	    	}
            } else if (anAnnotationSelectionModel.getSource() instanceof AbstractSeries3DWindow) {
                // Reached when the 2D branch does not apply and the container is an
                // AbstractSeries3DWindow.
                AbstractSeries3DWindow aSeries3DWindow = (AbstractSeries3DWindow) anAnnotationSelectionModel.getSource();
                aSeries3DWindow.removeAnnotation((ThreeDAnnotation) anAnnotationSelectionModel.getSelectedAnnotation());
            }
        }
    }

    /**
     * Get the menu item for this command on the source object
     */
    public JMenuItem[] getMenuItem(Object source) {
        JMenuItem[] menuItem = new JMenuItem[1];
        menuItem[0] = new JMenuItem("Delete Annotation");
        // The selection is captured here, so the annotation deleted is the one selected when the
        // menu was built, even if the selection changes before the click.
        menuItem[0].addActionListener(createActionListenerWithSource(new AnnotationSelectionModel(source)));
        return menuItem;
    }

    /**
     * Pairs a container with its last selected annotation, which is read once at construction.
     */
    private static class AnnotationSelectionModel {
        private Object itsContainer;
        private Object itsSelectedAnnotation;

        public AnnotationSelectionModel(Object theContainer) {
            itsContainer = theContainer;
            updateSelectedAnnotaion(theContainer);
        }

        private void updateSelectedAnnotaion(Object theSource) {
            if (theSource instanceof ImageWindow) {
                ImageWindow aSelectedImageWindow = (ImageWindow) theSource;
                PresentationState anImageFrameIPS = aSelectedImageWindow.getPresentationState();
                // If the presentation state is null the selection stays null, so
                // is2DAnnotationSelectionModel returns false and execute does nothing for that
                // window.
                if (null != anImageFrameIPS) {
                    itsSelectedAnnotation = anImageFrameIPS.getLastSelectedAnnotation();
                }
            } else if (theSource instanceof AbstractSeries3DWindow) {
                AbstractSeries3DWindow aSeries3DWindow = (AbstractSeries3DWindow) theSource;
                itsSelectedAnnotation = aSeries3DWindow.getLastSelectedAnnotation();
            }
        }

        public Object getSelectedAnnotation() {
            return itsSelectedAnnotation;
        }

        public Object getSource() {
            return itsContainer;
        }

        public boolean is2DAnnotationSelectionModel() {
            // Returns false for an ImageWindow with no selection or with a selection that is not
            // an Annotation; execute then tries the 3D branch, which does not match an ImageWindow
            // either.
            return itsContainer instanceof ImageWindow && itsSelectedAnnotation instanceof Annotation;
        }

    }

}
