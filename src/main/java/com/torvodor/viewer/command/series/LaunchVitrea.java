package com.torvodor.viewer.command.series;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.integration.vitrea.VitreaController;

import javax.swing.JMenuItem;

/**
 * Defines a command for launching the Vitrea application from the viewer.
 *
 */
public class LaunchVitrea extends AbstractSeriesWindowCommandAdapter {
  
  /**
   * {@inheritDoc}
   */ 
  public void execute(Object source) {
    // The cast assumes the source's series window is a Series2DWindow.
    Series2DWindow aSeriesWindow = (Series2DWindow) findAbstractSeriesWindow(source);
    
    launchVitreaApp(aSeriesWindow);
    
  }
  
  /**
   * This method launches the Vitrea application with the study, series and image information.
   * 
   * @param theSeriesWindow the series window containing this series
   */
  private synchronized void launchVitreaApp(Series2DWindow theSeriesWindow) {
    
    String aStudyInstanceUID = theSeriesWindow.getImageSet().getStudy().getStudyInstanceUID();
    // This stays null if there is no first image window or it has no image. It is passed on as
    // null.
    String aSeriesID = null;
    
    ImageWindow anImageWindow = theSeriesWindow.getFirstImageWindow();
    if (null != anImageWindow) {
      Image anImage = anImageWindow.getImageModel();
      if (null != anImage) {
        aSeriesID = anImage.getOwner().getSeriesInstanceUID();
      }
    }
    
    // The image ID always comes from element 0 of the image set, whichever image the first window
    // shows.
    String anImageID = theSeriesWindow.getImageSet().getImageSetElement(0).getImage().getSOPInstanceUID();
    
    VitreaController aVitreaController = VitreaController.getInstance();
    aVitreaController.launch(aStudyInstanceUID, aSeriesID, anImageID);
    
  }

  /**
   * Presents a command menu item to the user
   * 
   * @return a menu item for the user to trigger the appropriate behavior, or null if Vitrea is not configured
   */
  public JMenuItem[] getMenuItem(Object source) {
    
    // need to retrieve the preference to see if we should launch Vitrea from viewer
    String prefValue = PreferenceManager.getInstance().getPreference("launchVitrea");
    // The item appears only if the preference is non-blank and its first comma-separated field is
    // non-blank. "a,b" shows it, while " ,b" hides it.
    if ((prefValue != null) && (prefValue.trim().length() > 0)) {
      String[] parameters = prefValue.split(",");
      if ((parameters.length > 0) && (parameters[0] != null) && (parameters[0].trim().length() > 0)) {
        JMenuItem[] menuItem = new JMenuItem[1];
        menuItem[0] = new JMenuItem("Launch Vitrea");
        menuItem[0].addActionListener(createActionListenerWithSource(source));
        return menuItem;
      }
    }
    
    // Null here means no menu item, not an empty array.
    return null;
  }

}
