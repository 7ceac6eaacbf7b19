/*
 * Offers a "Create MPR Series" command for a 3D series window. When run, it opens
 * MPRSeriesCreationHandlerDialog with limits taken from the rendered volume's physical extent
 * along the window's base orientation. getMenuItem builds a fresh item on every call. The item is
 * enabled only when the window is linked to 3D, has no series creation controller yet and passes
 * isSupported. execute repeats the isSupported check before it measures the volume. isSupported
 * accepts any study whose locator is not a file URL.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.study.model.Study;
import com.torvodor.viewer.app.StudyManager;
import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.render3d.RenderControl;
import com.fovia.hdrcsrv.VOLUME_DATA_PARAMS;

import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

public class MPRSeriesCreationMenu extends ThreeDWindowCommandAdapter {
    
    /**
     * Physical extent of the volume along the measured axis, in the volume's spacing units,
     * recomputed by each execute call before the dialog opens.
     */
    private int itsRenderVolumeSize;
    
    private static Logger itsLogger = Logger.getLogger(MPRSeriesCreationMenu.class);
    
    @Override
    public void execute(Object theSource) {

        AbstractSeries3DWindow aWindow = this.findSeries3DWindow(theSource);

        try {
            // Only the study locator decides support; the image set and the -1 element index
            // passed here are not consulted by isSupported.
            if( this.isSupported(aWindow.getStudyManager(), aWindow.getImageSet().getStudy(), aWindow.getImageSet(), -1) ) {
                VOLUME_DATA_PARAMS aVolumeDataParams = aWindow.getRenderControl().getHdrcVolumeDataParamsCached();
                int aRenderVolumeSize = 0;
                // Axial windows are measured along z and every other orientation along x. For
                // example, 200 slices at 0.625 spacing give 200 * 0.625 = 125, and the dialog then
                // receives 1, 125, 1 and 120.
                if(aWindow.getBaseOrientation() == RenderControl.AXIAL_ORIENTATION ) {
                    aRenderVolumeSize = aVolumeDataParams.Dimension.z;
                    // The int cast truncates, so an extent below 1, such as one slice at 0.5
                    // spacing, becomes 0 and the check below opens no dialog.
                    itsRenderVolumeSize = (int) (aRenderVolumeSize * aVolumeDataParams.Spacing.z);
                }
                else {
                    aRenderVolumeSize = aVolumeDataParams.Dimension.x;
                    itsRenderVolumeSize = (int) (aRenderVolumeSize * aVolumeDataParams.Spacing.x);
                }
                if (itsRenderVolumeSize != 0) {
                    MPRSeriesCreationHandlerDialog.showDialog(aWindow, 1, itsRenderVolumeSize, 1, itsRenderVolumeSize - 5);
                }
            }
            else {
                itsLogger.warn("MPRSeriesCreation: Unsupported operation.");
            }
        }
        catch(Exception theException) {
            // Any failure while measuring or opening the dialog is logged by its message only,
            // without the stack trace.
            itsLogger.error(theException.getMessage());
        }    
    
    }

    @Override
    public JMenuItem[] getMenuItem(Object theSource) {

        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
        // The single slot stays null when no 3D window is found or its owner is not a
        // Series3DWindowManager.
        JMenuItem [] m_menuItem = new JMenuItem[1];

        if(aSeries3DWindow != null) {
            SeriesWindowManager anOwner = aSeries3DWindow.getOwner();
            if(anOwner instanceof Series3DWindowManager) {
                Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) anOwner;
                m_menuItem[0] = new JMenuItem("Create MPR Series");
                m_menuItem[0].setEnabled(false); //Initially made disabled.
                if(aSeries3DWindowManager.isLinkedTo3D(aSeries3DWindow) && (aSeries3DWindow.getSeriesCreationController() == null))
                {
                    try {
                        // If this check throws, the item keeps the disabled state set above.
                        m_menuItem[0].setEnabled(this.isSupported(aSeries3DWindow.getStudyManager(), aSeries3DWindow.getImageSet().getStudy(), aSeries3DWindow.getImageSet(), -1));
                    }
                    catch (Throwable theException)
                    {
                        itsLogger.warn("Exception occured while checking isSupported() property", theException);
                    }
                }
                // The listener is bound to the window resolved now, so the command later runs
                // against this window.
                m_menuItem[0].addActionListener(createActionListenerWithSource(aSeries3DWindow));
            }
        }
        return m_menuItem;
    }

    @Override
    public boolean isSupported(StudyManager theStudyManager, Study theStudy, ReadOnlyImageSet theImageSet, int theElementIndex) {
        // Support is refused only for studies opened from a file URL.
        return !theStudyManager.getStudyLocator(theStudy.getStudyInstanceUID()).isFileURL();
    }
}
