/*
 * Holds the mouse modes available to one 3D series window and tracks which one is current. The
 * constructor picks the starting mode using the modality of the series that owns the window's
 * first image, from which the mode list and cycle list are generated. In advanced mouse mode the
 * start is instead the first generated 3D mouse action, which is also kept as the mode to restore.
 * The setters look up a mode by name or group name, make it current, take the cursor from its left
 * mouse handler and repaint the window. The name setter can also pass the change on to the shared
 * mouse mode manager.
 */
package com.torvodor.viewer.container.threed;

import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.viewer.app.MouseMode;
import com.torvodor.viewer.container.MouseModeSet;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.awt.Cursor;

public class Series3DWindowMouseModeSet extends MouseModeSet
{

    private MouseMode itsCurrentSeriesWindowMouseMode;
    private MouseMode[] itsMouseModeInterfaces;
    private String[] itsMouseCycleList;
    /**
     * This mode is returned for every modifier combination; the constructor and the setters keep
     * it equal to itsCurrentSeriesWindowMouseMode.
     */
    private MouseMode itsCurrentWindowMouseMode;

    private MouseMode[] mouseActionList;
    private AbstractSeries3DWindow itsSeriesWindow;
    /**
     * Set only in the advanced mouse mode branch; resetToCurrentInternalMouseMode switches back to
     * it.
     */
    private MouseMode itsOriginalWindowMouseMode = null;

    protected MouseMode[] getMouseModeInterfaces() { return itsMouseModeInterfaces; }

    @Override
    public MouseMode getInternalMouseMode(int theModifiers) {
        // Modifiers are ignored: the same current mode serves every combination.
        return itsCurrentWindowMouseMode;
    }
    public Series3DWindowMouseModeSet(AbstractSeries3DWindow theSeries3DWindow, String viewPort)
    {
        super(theSeries3DWindow.getMouseModeManager(), viewPort);
        itsSeriesWindow = theSeries3DWindow;

        ReadOnlyImageSet anImageSet = theSeries3DWindow.getImageSet();

        // Without an image set whose first image has an owner series, no modality is found and
        // both lists stay null. The name and group setters iterate itsMouseModeInterfaces, so they
        // need this path to have run.
        if (anImageSet != null) {
            ImageSetElement anImageSetElement = anImageSet.getImageSetElement(0);
            if (anImageSetElement != null) {
                Image anImage = anImageSetElement.getImage();
                if (anImage != null) {
                    Series anOwner = anImage.getOwner();
                    if (anOwner != null) {
                        String aModality = anOwner.getModality();
                        // Init
                        if (itsMouseModeInterfaces == null) {
                            itsMouseModeInterfaces = generateMouseModeList(aModality,null);
                        }
                 
                        if (itsMouseCycleList == null) {
                            itsMouseCycleList = generateMouseModeCycleList(aModality,null);
                        }
                    }
                }
            }
        }

            // In advanced mouse mode the starting mode is the first 3D mouse action, when any
            // exist, rather than one from the modality lists.
            if(advancedMouseMode){
                if (mouseActionList == null) {
					mouseActionList = generateMouseActions("3D");
				}

                if(mouseActionList != null && mouseActionList.length != 0){
                   itsCurrentWindowMouseMode = mouseActionList[0];
                }
            }

           //Default is not advancedMouseMode

           else if (itsMouseCycleList == null || itsMouseCycleList.length == 0) {
                 if (itsMouseModeInterfaces != null && itsMouseModeInterfaces.length != 0) {
                     itsCurrentWindowMouseMode = itsMouseModeInterfaces[0];
                 }
           } else {
              itsCurrentWindowMouseMode = getCurrentMouseMode(itsMouseModeInterfaces,itsMouseCycleList[0]);
            }

    itsCurrentSeriesWindowMouseMode = itsCurrentWindowMouseMode;

    if (advancedMouseMode)
    {
        itsOriginalWindowMouseMode = itsCurrentWindowMouseMode;
    }

        
    }

    public boolean setInternalMouseMode(String theMouseMode) {
        // This form always propagates, and it repaints again even when no mode matched.
        boolean retValue = setInternalMouseMode(theMouseMode, true);
        // just in case there are no listeners
        itsSeriesWindow.repaint();
        return retValue;
    }

    public boolean setInternalMouseMode(String theMouseMode, boolean thePropagate) {
        for (int i = 0; i < itsMouseModeInterfaces.length; i++) {
            // Names match ignoring case and the first match wins; with no match nothing changes
            // and false is returned.
            if (itsMouseModeInterfaces[i].getName().equalsIgnoreCase(theMouseMode)) {
                itsCurrentWindowMouseMode = itsMouseModeInterfaces[i];
                itsCurrentSeriesWindowMouseMode = itsCurrentWindowMouseMode;
                Cursor cursor = itsCurrentSeriesWindowMouseMode.getLeftMouseHandler().getCursor(itsSeriesWindow);
                // A handler with no cursor leaves the window's cursor as it was.
                if (cursor != null) {
                    itsSeriesWindow.setCursor(cursor);
                }
                if (thePropagate) {
                    // The manager gets the name exactly as passed in, not the matched mode's own
                    // spelling.
                    itsMouseModeManager.mouseModeUpdate(theMouseMode);
                }

                // just in case there are no listeners
                itsSeriesWindow.repaint();

                return true;
            }
        }
        return false;
    }

    /**
     * Terminates the current internal mouse mode and returns to the original one, then notifies
     * the listeners that it was restored.
     *
     * @param propagate - propagate to modeManager?
     */
    public void resetToCurrentInternalMouseMode(boolean propagate)
    {
        // The outgoing mode's left handler is terminated before switching back.
        // itsOriginalWindowMouseMode must be set, which happens only in advanced mouse mode.
        itsCurrentWindowMouseMode.getLeftMouseHandler().terminateMouseMode();
        itsCurrentWindowMouseMode = itsOriginalWindowMouseMode;
        itsCurrentSeriesWindowMouseMode = itsCurrentWindowMouseMode;

        Cursor cursor = itsCurrentWindowMouseMode.getLeftMouseHandler().getCursor(itsSeriesWindow);
        if (cursor != null)
            itsSeriesWindow.setCursor(cursor);

        if(propagate)
            itsMouseModeManager.resetAllToCurrentInternalMouseMode(this);
        // Listeners hear the restored handler's name with RESTORED whether or not the reset was
        // propagated.
        itsMouseModeManager.notifyListener(itsCurrentWindowMouseMode.getLeftMouseHandler().getName(), "RESTORED");
    }

    public boolean setInternalMouseModeByGroupName(String theGroupName)
    {
        if (theGroupName == null) {
			return false;
		}

        if (itsCurrentWindowMouseMode != null) {
            // The current mode is terminated before the search, so if no group matches it stays
            // current but terminated.
            itsCurrentWindowMouseMode.getLeftMouseHandler().terminateMouseMode();
        }

        for (int i = 0; i < itsMouseModeInterfaces.length; i++) {
            // Group names must match exactly, and unlike the name setter this never informs the
            // mouse mode manager.
            if (theGroupName.equals(itsMouseModeInterfaces[i].getGroupName())) {
                itsCurrentWindowMouseMode = itsMouseModeInterfaces[i];
                itsCurrentSeriesWindowMouseMode = itsCurrentWindowMouseMode;
                Cursor cursor = itsCurrentSeriesWindowMouseMode.getLeftMouseHandler().getCursor(itsSeriesWindow);
                if (cursor != null) {
                    itsSeriesWindow.setCursor(cursor);
                }

                // just in case there are no listeners
                itsSeriesWindow.repaint();

                return true;
            }
        }
        return false;
    }

    public void resetInternalMouseMode() {
        // No cursor change, repaint or notification follows this reset.
        itsCurrentWindowMouseMode = itsCurrentSeriesWindowMouseMode;
    }

    /**
     * May be null when no modality was found; the array itself is returned, not a copy.
     */
    public String[] getMouseModeCycleList() { return itsMouseCycleList; }

    public void dispose() {
        super.dispose();
        // The setters repaint this window and set its cursor, so they must not run after dispose.
        itsSeriesWindow = null;
    }
}
