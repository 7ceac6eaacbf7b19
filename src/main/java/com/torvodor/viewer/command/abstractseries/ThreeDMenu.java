/*
 * Builds one "3D" menu for the series window that a popup was requested from, filling it with the
 * first menu item of several display commands. getMenuItem casts the source to an ImageWindow,
 * finds the enclosing series window, and hands createMenu a one-element array that it fills in as
 * an out parameter. Which items appear depends on whether the image set passes the 3D validity
 * check, whether it is a BTO image set, and whether its modality is PT. isAvailable ties the whole
 * command to the "vw.canview3D" privilege.
 */
package com.torvodor.viewer.command.abstractseries;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.command.series.DisplayCropped3dWindow;
import com.torvodor.viewer.command.series.DisplayFloatingMultiMprWindow;
import com.torvodor.viewer.command.series.DisplaySingle3dWindow;
import com.torvodor.viewer.command.series.DisplaySingleMipWindow;
import com.torvodor.viewer.command.series.DisplaySingleMprWindow;
import com.torvodor.viewer.command.series.DisplaySingleSpinningMipWindow;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.threed.Utils;
import com.torvodor.viewer.render3d.RenderControl;
import com.torvodor.viewer.util.StudyUtils;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Command that builds the 3D operations menu for a series window.
 *
 */
public class ThreeDMenu extends AbstractSeriesWindowCommandAdapter {

    /**
     * Creates the 3D menu
     *
     * @param theSeriesWindow the AbstractSeriesWindow containing the image(s)
     * @param theTopLevelMenu the top level menu (in/out parameter)
     * @param theImageWindow  the image window the menu was requested for
     */
    private void createMenu(AbstractSeriesWindow theSeriesWindow, JMenu[] theTopLevelMenu, ImageWindow theImageWindow)  {
        // Reused for each MIP, spinning MIP and single MPR item, so every class assigned to it
        // must be a subtype of DisplaySingle3dWindow.
        DisplaySingle3dWindow aCommand;

        // The menu is created before the validity check, so the caller always gets a non-null
        // menu, which is only disabled when the image set fails the check.
        theTopLevelMenu[0] = new JMenu("3D");
        if (Utils.isImageSetOrSubsetValidFor3d(theSeriesWindow.getImageSet()))  {
            theTopLevelMenu[0].setEnabled(true);

            // Computed once because it steers three choices: one "Aligned" MIP instead of A/S/C,
            // no volume render item, and only the "A" MPR item.
            boolean isBTOImageSet = StudyUtils.isBTOImageSet(theSeriesWindow.getImageSet());
            if (isBTOImageSet) {
                aCommand = new DisplaySingleMipWindow("Aligned");
                // setInPlace must be called before getMenuItem so the built item carries the
                // in-place setting; only element 0 of the returned array is added.
                aCommand.setInPlace(true);
                theTopLevelMenu[0].add(aCommand.getMenuItem(theSeriesWindow)[0]);
            } else {
                aCommand = new DisplaySingleMipWindow("A");
                aCommand.setInPlace(true);
                theTopLevelMenu[0].add(aCommand.getMenuItem(theSeriesWindow)[0]);

                aCommand = new DisplaySingleMipWindow("S");
                aCommand.setInPlace(true);
                theTopLevelMenu[0].add(aCommand.getMenuItem(theSeriesWindow)[0]);

                aCommand = new DisplaySingleMipWindow("C");
                aCommand.setInPlace(true);
                theTopLevelMenu[0].add(aCommand.getMenuItem(theSeriesWindow)[0]);
            }

            ////////////////////////////////////////////////////////////////////////
            // If this is PET, then the user has the option of displaying
            // a spinning MIP.
            ////////////////////////////////////////////////////////////////////////
            if (StudyUtils.isModalityPT(theSeriesWindow.getImageSet())) {
                // Example of the resulting item count: a non-BTO PT set gets 3 MIP, spinning MIP,
                // 3D, 3 MPR, floating and cropped items (10), while a BTO non-PT set gets Aligned
                // MIP, A MPR, floating and cropped (4).
                aCommand = new DisplaySingleSpinningMipWindow();
                aCommand.setInPlace(true);
                theTopLevelMenu[0].add(aCommand.getMenuItem(theSeriesWindow)[0]);
            }

            if (!isBTOImageSet) {
                DisplaySingle3dWindow aDisplayInPlace3dWindow = new DisplaySingle3dWindow();
                aDisplayInPlace3dWindow.setInPlace(true);
                aDisplayInPlace3dWindow.setBaseOrientation(RenderControl.Orientation3D.UNKNOWN);
                // The render type value is passed as given, with the base orientation left
                // UNKNOWN.
                aDisplayInPlace3dWindow.setRenderType(128);
                theTopLevelMenu[0].add(aDisplayInPlace3dWindow.getMenuItem(theSeriesWindow)[0]);
            }

            aCommand = new DisplaySingleMprWindow("A");
            aCommand.setInPlace(true);
            theTopLevelMenu[0].add(aCommand.getMenuItem(theSeriesWindow)[0]);

            if (!isBTOImageSet) {
                aCommand = new DisplaySingleMprWindow("S");
                aCommand.setInPlace(true);
                theTopLevelMenu[0].add(aCommand.getMenuItem(theSeriesWindow)[0]);

                aCommand = new DisplaySingleMprWindow("C");
                aCommand.setInPlace(true);
                theTopLevelMenu[0].add(aCommand.getMenuItem(theSeriesWindow)[0]);
            }

            // Unlike the items above, this one is not set in place and has no related series
            // window.
            DisplayFloatingMultiMprWindow aDisplayFloatingMultiMprWindow = new DisplayFloatingMultiMprWindow();

            theTopLevelMenu[0].add(aDisplayFloatingMultiMprWindow.getMenuItem(theSeriesWindow)[0]);

            ////////////////////////////////////////////////////////////////////////
            // Cropped display, backed by a floating multi-MPR window that is
            // related to this series window.
            ////////////////////////////////////////////////////////////////////////
            aDisplayFloatingMultiMprWindow = new DisplayFloatingMultiMprWindow();
            aDisplayFloatingMultiMprWindow.setRelatedSeriesWindow(theSeriesWindow);

            DisplayCropped3dWindow aDisplayCropped3dWindow = new DisplayCropped3dWindow();
            // The cropped command works through this related multi-MPR command rather than opening
            // its own window type.
            aDisplayCropped3dWindow.setDisplay3dWindowCommand(aDisplayFloatingMultiMprWindow);
            theTopLevelMenu[0].add(aDisplayCropped3dWindow.getMenuItem(theSeriesWindow)[0]);
        } else  {
          // A failing image set yields an empty, disabled menu.
          theTopLevelMenu[0].setEnabled(false);
        }
    }

    /**
     * Returns the 3D menu.
     *
     * @param theSource the menu source
     * @return an array of menuItems
     */
    public JMenuItem[] getMenuItem(Object theSource) {
        ImageWindow    aImageWindow;
        JMenu[]        aTopLevelMenu;

        AbstractSeriesWindow aSeriesWindow;

        // A source that is not an ImageWindow makes this cast throw ClassCastException before any
        // menu is built.
        aImageWindow   = (ImageWindow)theSource;
        aTopLevelMenu = new JMenu[1];

        // The series window is looked up from the original source, not from the cast ImageWindow.
        aSeriesWindow = findAbstractSeriesWindow(theSource);
        createMenu(aSeriesWindow, aTopLevelMenu, aImageWindow);

        return aTopLevelMenu;
    }

    /**
     * Gets the isAvailable flag
     *
     * @return true if privilege is set, otherwise false.
     */
    public boolean isAvailable() {
        // Read on each call, so a change to the privilege takes effect the next time availability
        // is checked.
        return PreferenceManager.getInstance().hasPrivilege("vw.canview3D");
    }
}
