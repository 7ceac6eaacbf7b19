package com.torvodor.viewer.command.image;

import org.apache.log4j.Logger;

/**
 * Level class. Adjust the level / brightness of the image.
 */
public class Level extends WindowLevel
{
   private static Logger m_logger = Logger.getLogger(Level.class);

   /**
    * Constructor that sets the amount by which to adjust the level.
    *
    * @param theAmount
    *            The amount by which to adjust the level.
    */
   public Level(final int theAmount)
   {
      // A negative amount selects the decrease command name. Zero and positive amounts both count
      // as an increase.
      super(((theAmount < 0) ? "LevelDecrease" : "LevelIncrease"), theAmount); //$NON-NLS-1$ //$NON-NLS-2$
   }
}
