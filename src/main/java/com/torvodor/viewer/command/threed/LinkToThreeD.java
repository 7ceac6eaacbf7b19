/*
 * Provides the toggle command that links or unlinks an MPR viewport with the 3D view, both as a
 * check box menu item and as a direct action. getMenuItem builds one check box whose state mirrors
 * the owning Series3DWindowManager's isLinkedTo3D answer for the window, and attaches a listener
 * made by createActionListenerWithSource. execute accepts either a manager or a 3D window and
 * resolves it to the MPR viewport to flip. Each flip first reads the current link state and then
 * passes its negation to linkToThreeD.
 */
package com.torvodor.viewer.command.threed;

import com.torvodor.viewer.command.ThreeDWindowCommandAdapter;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.container.threed.AbstractSeries3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindow;
import com.torvodor.viewer.container.threed.Series3DWindowManager;
import com.torvodor.viewer.container.threed.SeriesMPRWindow;

import java.io.IOException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Links the 3D window with MPR windows so as to rotate the 3D data with the 3D
 * plane.
 * 
 */
public class LinkToThreeD extends ThreeDWindowCommandAdapter {
    private static Logger itsLogger = Logger.getLogger(LinkToThreeD.class);

    /**
     * @see com.torvodor.viewer.command.ThreeDWindowCommandAdapter#getMenuItem(Object)
     */
    @Override
    public JMenuItem[] getMenuItem(final Object theSource) {
        assert theSource != null;
        AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
        JMenuItem[] aMenuItem = new JMenuItem[1];
        aMenuItem[0] = new JCheckBoxMenuItem("Link/UnLink 3D");
        if (aMenuItem[0] != null) {
            // The check box stays unselected when no window or owner is found, or when the owner
            // is not a Series3DWindowManager.
            if (null != aSeries3DWindow && null != aSeries3DWindow.getOwner()) {
                try {
                    SeriesWindowManager anOwner = aSeries3DWindow.getOwner();
                    if (anOwner instanceof Series3DWindowManager) {
                        aMenuItem[0].setSelected(((Series3DWindowManager) anOwner).isLinkedTo3D(aSeries3DWindow));
                    }
                } catch (Exception anException) {
                    // A failure while querying the link state only leaves the box unselected; the
                    // menu item is still returned.
                    itsLogger.warn("Error while linking to 3D." + anException);
                }
            }
            // The listener is built for the resolved window rather than for the raw source.
            aMenuItem[0].addActionListener(createActionListenerWithSource(aSeries3DWindow));
        }
        return aMenuItem;
    }

    /**
     * @see com.torvodor.viewer.command.ThreeDWindowCommandAdapter#execute(Object)
     */
    @Override
    public void execute(final Object theSource) {
        try {
            if (null != theSource) {
                // A manager source toggles its matching MPR viewport. A window source is
                // dispatched by its concrete type: an MPR window toggles itself, and a plain 3D
                // window toggles its owner's matching viewport.
                if (theSource instanceof Series3DWindowManager) {
                    linkMatchingViewPortToThreeD((Series3DWindowManager) theSource);
                } else if (theSource instanceof AbstractSeries3DWindow) {
                    AbstractSeries3DWindow aSeries3DWindow = findSeries3DWindow(theSource);
                    if (aSeries3DWindow instanceof SeriesMPRWindow) {
                        linkMPRToThreeD(aSeries3DWindow);
                    } else if (aSeries3DWindow instanceof Series3DWindow) {
                        // The owner is cast without a check, so this branch expects a
                        // Series3DWindow to be owned by a Series3DWindowManager; only IOException
                        // is caught below.
                        linkMatchingViewPortToThreeD((Series3DWindowManager) aSeries3DWindow.getOwner());
                    }
                }
            }
        } catch (IOException anException) {
            itsLogger.warn("Error while Linking the Viewport to 3D.", anException);
        }
    }

    /**
     * Links matching viewport with 3d viewport.
     * 
     * @param theSeries3DWindowManager
     */
    private void linkMatchingViewPortToThreeD(final Series3DWindowManager theSeries3DWindowManager) throws IOException {
        AbstractSeries3DWindow aMPRViewport = theSeries3DWindowManager.getMatchingMPRViewport();
        // If the manager reports the viewport as linked, linkToThreeD(false) unlinks it; otherwise
        // linkToThreeD(true) links it.
        aMPRViewport.linkToThreeD(!theSeries3DWindowManager.isLinkedTo3D(aMPRViewport));
    }

    /**
     * Toggles grouping of the 3D window with the MPR windows.
     * 
     * @param aSeries3DWindow
     */
    private void linkThreeDToMPR(final AbstractSeries3DWindow aSeries3DWindow) {
        SeriesWindowManager anOwner = aSeries3DWindow.getOwner();
        if (anOwner instanceof Series3DWindowManager) {
            Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) anOwner;
            // Grouping changes only while the manager reports a 3D link; then successive calls
            // alternate between createGroupWith3D and stopGroupingWith3D.
            if (aSeries3DWindowManager.isLinkedTo3D()) {
                if (!aSeries3DWindowManager.is3DLinkedToMPR()) {
                    aSeries3DWindowManager.createGroupWith3D();
                } else {
                    aSeries3DWindowManager.stopGroupingWith3D();
                }
            }
        }
    }

    /**
     * link MPR Window to 3D.
     * 
     * @param aSeries3DWindow
     */
    private void linkMPRToThreeD(final AbstractSeries3DWindow aSeries3DWindow) throws IOException {
        SeriesWindowManager anOwner = aSeries3DWindow.getOwner();
        // Windows whose owner is not a Series3DWindowManager are left unchanged.
        if (anOwner instanceof Series3DWindowManager) {
            Series3DWindowManager aSeries3DWindowManager = (Series3DWindowManager) anOwner;
            aSeries3DWindow.linkToThreeD(!aSeries3DWindowManager.isLinkedTo3D(aSeries3DWindow));
        }
    }

    /**
     * @see com.torvodor.viewer.command.ThreeDWindowCommandAdapter#hasToggleState()
     */
    @Override
    public boolean hasToggleState() {
        // Declares this command a toggle, matching the check box built in getMenuItem.
        return true;
    }
}
