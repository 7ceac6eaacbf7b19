package com.torvodor.viewer.command.series;

import com.torvodor.viewer.app.CineController;
import com.torvodor.viewer.command.SeriesWindowCommandAdapter;
import com.torvodor.viewer.container.Series2DWindow;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

import org.apache.log4j.Logger;

/**
 * display a dialog for configuring cine settings <br>
 * also auto-start the clip
 * 
 */

public class OpenCineDialog extends SeriesWindowCommandAdapter {
   private static Logger m_logger = Logger.getLogger(OpenCineDialog.class);
   private JCheckBoxMenuItem[] m_menuItem = new JCheckBoxMenuItem[1];
   /**
    * When false, execute closes the cine instead of starting it.
    */
   private boolean m_startRunning = true;
   
   /**
    * Default constructor will mean cine will start to run immediately
    */
   public OpenCineDialog() {
      
   }
   
   /**
    * Use this constructor when you normally don't want the cine to initially run on execute().
    * @param runningState whether the cine starts running on execute()
    */
   public OpenCineDialog(boolean runningState) {
      m_startRunning = runningState;
   }
   
   /** Create a Dialog for controlling the cine settings.
    * @see com.torvodor.viewer.command.Command#execute(java.lang.Object)
    */
   @Override
   public void execute(Object source) {
      // operate only on the selected window.
      Series2DWindow selectedWindow = findSeriesWindow(source);

      CineController cineController = selectedWindow.getCineController();

      //show dialog will init the cinecontroller with the current series window
      if (m_startRunning && (!cineController.isRunning())) {
         cineController.showDialog(true, false);
         cineController.start();
      } else {
         cineController.close();
         cineController.showDialog(false, false);
      }
   }
   
   @Override
   public JMenuItem[] getMenuItem(Object source) {
      // Created once per command instance and reused. The listener stays bound to the source of
      // the first call.
      if(m_menuItem[0] == null) {
         m_menuItem[0] = new JCheckBoxMenuItem("Cine...");
         m_menuItem[0].addActionListener(createActionListenerWithSource(source));
      }
      Series2DWindow seriesWindow = findSeriesWindow(source);
      m_menuItem[0].setState(seriesWindow.getCineController().isRunning());
      // Enabled only with more than one frame and a first image. For MG studies the first image
      // must itself have more than one frame.
      m_menuItem[0].setEnabled(seriesWindow.getTotalNumImageFrames() > 1 && 
               seriesWindow.getImageSet().getFirstImage() != null &&
               (!seriesWindow.getStudy().getModality().equals("MG") ||
               seriesWindow.getImageSet().getFirstImage().getNumberOfFrames() > 1)
               );
      return m_menuItem;
   }
   
}
