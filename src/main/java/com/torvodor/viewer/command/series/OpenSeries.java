package com.torvodor.viewer.command.series;

import com.torvodor.viewer.command.AbstractSeriesWindowCommandAdapter;
import com.torvodor.viewer.model.ReadOnlyImageSet;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

/** 
 * Open the given ImageSet in the same Series Window.
 * 
 */

public class OpenSeries extends AbstractSeriesWindowCommandAdapter {
   /** Logger for this class */
   private static Logger m_logger = Logger.getLogger(OpenSeries.class);

   private ReadOnlyImageSet m_imageSet;
   
   /**
    * The image set is fixed here, so every execute opens this same set.
    */
   public OpenSeries(ReadOnlyImageSet seriesModel) {
      m_imageSet = seriesModel;
   }
   protected void mouseReleased(Object source) {
      execute(source);
   }
   
   @Override
   public void execute(Object source) {
      // The shift test uses the modifiers of the triggering input event.
      int m = getModifiers();
      int m2 = InputEvent.SHIFT_MASK;
      
      // With shift held, clone the window; otherwise replace its image set.
      if ((m & m2) != 0) {
         new CloneWindow().execute(source);
      } else {
         findAbstractSeriesWindow(source).replaceWithNewImageSet(m_imageSet);
      }
   }
   
   /**
    * Executes the command directly on mouse press.
    **/
   @Override
   public void mousePressed(MouseEvent e, Object source) {
      super.mousePressed(e, source);
      execute(source);
   }

}
