package com.torvodor.viewer.command.threed;

import com.torvodor.dicomproxy.MUIDFactoryProxy;
import com.torvodor.viewer.command.util.SecondaryCaptureKeyImageCreator;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one group key image from the four viewports of a grouped layout: coronal, sagittal, axial
 * and 3D.
 */
public class ThreeDGroupKeyImageCreator extends ThreeDKeyImageCreator {

    /**
     * Constructor
     *
     * @param sourceWindow
     *            The source window (or thumbnail) for this KeyImageCreator.
     */
    public ThreeDGroupKeyImageCreator(AbstractSeries3DWindow sourceWindow) {
        super(sourceWindow);
    }

    /**
     * Get all the 3D ThreeDSecondaryCaptureKeyImage object for this group key image.
     * This will capture four images from the coronal, sagittal, axial and 3D windows.
     * @param sourceWindow
     */
    @Override
    protected List<SecondaryCaptureKeyImageCreator.SecondaryCaptureKeyImage> getSecondaryCaptureKeyImages(AbstractSeriesWindow sourceWindow) throws Exception {
        // Sized for the four captures added below.
        List<SecondaryCaptureKeyImageCreator.SecondaryCaptureKeyImage> secondaryCaptureKeyImages = new ArrayList<SecondaryCaptureKeyImageCreator.SecondaryCaptureKeyImage>(4);

        AbstractSeries3DWindow series3dWindow = (AbstractSeries3DWindow) sourceWindow;
        // Only windows owned by a Series3DWindowManager and marked as grouped can produce a group
        // key image. Any other window throws.
        if (series3dWindow.getOwner() instanceof Series3DWindowManager && series3dWindow.isGroupedViewPort()) {
            Series3DWindowManager container = (Series3DWindowManager) series3dWindow.getOwner();
            AbstractSeries3DWindow coronalWindow = container.getCoronalViewport();
            AbstractSeries3DWindow sagittalWindow = container.getSagittalViewport();
            AbstractSeries3DWindow axialWindow = container.getAxialViewport();
            AbstractSeries3DWindow threeDWindow = container.get3DViewport();

            // If any of the four viewports is missing, this throws rather than return a partial
            // group.
            if (coronalWindow != null && sagittalWindow != null && axialWindow != null && threeDWindow != null) {
                // All four UIDs are created before any capture, so every capture receives the full
                // array. Index i belongs to the i-th window in the order coronal, sagittal, axial,
                // 3D.
                String[] sopInstanceUids = { MUIDFactoryProxy.getUID(), MUIDFactoryProxy.getUID(), MUIDFactoryProxy.getUID(), MUIDFactoryProxy.getUID() };
                /**
                 * Create Secondary capture object for all the four windows
                 * Ensure that we pass the Added sopInstance array so that we can use the SOP instance UID in the composite key images.
                 */
                secondaryCaptureKeyImages.add(getSecondaryCaptureKeyImage(coronalWindow, sopInstanceUids[0], sopInstanceUids));
                secondaryCaptureKeyImages.add(getSecondaryCaptureKeyImage(sagittalWindow, sopInstanceUids[1], sopInstanceUids));
                secondaryCaptureKeyImages.add(getSecondaryCaptureKeyImage(axialWindow, sopInstanceUids[2], sopInstanceUids));
                secondaryCaptureKeyImages.add(getSecondaryCaptureKeyImage(threeDWindow, sopInstanceUids[3], sopInstanceUids));
            } else {
                throw new Exception("Null window found.");
            }
        } else {
            throw new Exception("Cannot use ThreeDGroupKeyImageCreator on a non-MPR dialog window.");
        }
        return secondaryCaptureKeyImages;
    }
}
