package com.torvodor.viewer.command.series;

import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.study.model.Study;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.StudyWindow;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * This command launches a window hosting the terarecon viewer.
 */
public class DisplayTerareconWindow extends DisplaySingle3dWindow {

  /**
   * Default constructor
   */
  public DisplayTerareconWindow() {

  }

  /**
   * This is the method that launches the command, a new separate window containing the reconstructions will be made.
   *
   * @param theSource The source that originally launched this command, will either be an image window (single image viewport)
   * or a series window (multiple images viewport)
   */
  @Override
  public void execute(Object theSource) {

    // Without this privilege the command does nothing and shows no message.
    if (!PreferenceManager.getInstance().hasPrivilege("vw.canlaunchterarecon")){
        return;
    }

      parseSource(theSource);

    // Each series appears once, in insertion order. The first entry is the series of the source
    // window's first image.
    List<Series> serieses = new ArrayList<Series>();
    if (itsRelatedSeriesWindow != null) {
        StudyWindow studyWindow = itsRelatedSeriesWindow.getOwner().getOwner();
        Study study = studyWindow.getStudy();
        ReadOnlyImageSet imageSet = itsRelatedSeriesWindow.getImageSet();
        if(imageSet != null) {
            Image image = imageSet.getFirstImage();
            if(image != null) {
                // add main image
                serieses.add(image.getOwner());
            }
        }

        // Nothing is launched when the study is null or the source window has no first image. No
        // message is shown in that case.
        if (study != null && !serieses.isEmpty()) {
          // Add selected image in other series windows.
          for (DragAndDropWindow window : itsRelatedSeriesWindow.getOwner().getWindows()) {
            if (window instanceof AbstractSeriesWindow) {
              AbstractSeriesWindow abstractSeriesWindow = (AbstractSeriesWindow) window;
              // Selections in the other windows are consumed. They are cleared once gathered, so a
              // later launch will not pick them up again.
              if (abstractSeriesWindow.getSelectedImageManager().getNumSelectedImages() > 0) {
                for (Image image : abstractSeriesWindow.getSelectedImageManager().getSelectedImages()) {
                  if (image != null && !serieses.contains(image.getOwner())) {
                    serieses.add(image.getOwner());
                  }
                }
                // remove selected images
                abstractSeriesWindow.getSelectedImageManager().clearSelectedImages();
              }
            }
          }

          // Display new study window with Terarecon
          StudyWindow terareconStudyWindow = studyWindow.getOwner().displayTerarecon(studyWindow, study, serieses);
          // A null window means there was no room, so the user is told through a dialog.
          if (terareconStudyWindow == null) {
            JOptionPane.showMessageDialog(studyWindow, "There was no room for a Terarecon window.", "Display Error", JOptionPane.ERROR_MESSAGE);
          }
        }
    }
  }
}
