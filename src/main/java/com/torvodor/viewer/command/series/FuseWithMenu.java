package com.torvodor.viewer.command.series;

import com.torvodor.viewer.command.CommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.fusion.FusionUtils;
import com.torvodor.viewer.model.ImageSet;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * Menu listing image sets the source window's image set can be fused with.
 */
public class FuseWithMenu extends PickSeriesMenu {
  private static Logger itsLogger = Logger.getLogger(
      FuseWithMenu.class);

  public FuseWithMenu() {
  }

  public JMenuItem[] getMenuItem(Object theSource) {
    // On any failure below, this array with one null element is returned, not a null array.
    JMenuItem[] aTopLevelMenu = new JMenu[1];

    AbstractSeriesWindow aSeriesWindow =
        findAbstractSeriesWindow(theSource);

    if (aSeriesWindow == null) {
      itsLogger.warn("The fuse with menu item requires the source to be a " +
                     "series window.");
    }
    else {
      ReadOnlyImageSet aBaseImageSet = aSeriesWindow.getImageSet();
      if (aBaseImageSet == null) {
        itsLogger.warn("The fuse with menu item requires an image set to " +
                 "be present in the series window.");
      }
      else if (!FusionUtils.isSupportedImageSet(aBaseImageSet)) {
        itsLogger.warn("The fuse with menu item requires an image set " +
                       "that supports fusion.");
      }
      else {
        // The superclass builds the menu. Element 0 is assumed to be a JMenu in the cast below.
        aTopLevelMenu = super.getMenuItem(theSource);

        // Add a "None" menu item if the source window is a fused series
        // window.
        if (aSeriesWindow instanceof SeriesMprFusionWindow) {
          // "None" reopens only the base image set as a plain in-place MPR window. It keeps the
          // current orientation, which drops the overlay.
          JMenuItem aMenuItem = new JMenuItem("None");

          DisplaySingleMprWindow aCommand = new DisplaySingleMprWindow();
          aCommand.setInPlace(true);
          aCommand.setImageSet(aBaseImageSet);
          aCommand.setBaseOrientation(
              ((SeriesMprFusionWindow) aSeriesWindow).getBaseOrientation());

          aMenuItem.addActionListener(
              new CommandAdapter.ActionListenerWithSource(aCommand,
                                                          aSeriesWindow));

          JMenu aMenu = (JMenu) aTopLevelMenu[0];
          // "None" goes first and a separator follows at index 1, above the series list.
          aMenu.insert(aMenuItem, 0);
          aMenu.insertSeparator(1);
        }
      }
    }

    return aTopLevelMenu;
  }

  /**
   * Get the text that will be displayed above the list of series in the
   * top-level menu.
   */
  protected String getTopLevelMenuText() {
    return "Fuse With";
  }

  /**
   * Determine if an image set should be included as an option to fuse
   * with, based on the source series window.
   */
  protected boolean shouldImageSetBeIncluded(
      AbstractSeriesWindow theSeriesWindow,
      ImageSet theImageSet) {

    // The source's own image set is excluded by identity, as is any set that cannot be fused.
    return ((theImageSet != theSeriesWindow.getImageSet()) &&
            (FusionUtils.isSupportedImageSet(theImageSet)));
  }

  /**
   * Get the appropriate command to instantiate a new series window for
   * the specified image set, based on the source series window.
   */
  protected CommandAdapter getNewSeriesCommand(
      AbstractSeriesWindow theSeriesWindow, ImageSet theImageSet) {

    DisplaySingleMprFusionWindow aCommand =
                                      new DisplaySingleMprFusionWindow();
    aCommand.setInPlace(true);
    // Check to see if we are de-fusing.
    if ((theSeriesWindow instanceof SeriesMprFusionWindow) &&
        (theImageSet ==
         ((SeriesMprFusionWindow) theSeriesWindow).getImageSetOverlay())) {
      // Choosing the current overlay swaps roles. It becomes the base, and the old base becomes
      // the overlay.
      aCommand.setImageSet(theImageSet);
      aCommand.setOverlayImageSet(
          ((SeriesMprFusionWindow) theSeriesWindow).getImageSetBase());
    }
    else {
      // Otherwise the source window's image set stays the base and the chosen set is overlaid.
      aCommand.setRelatedSeriesWindow(theSeriesWindow);
      aCommand.setOverlayImageSet(theImageSet);
    }

    return aCommand;
  }
}
