package com.torvodor.client.worklist.display.widget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

import javax.swing.Icon;

/**
 * Hands out four shared arrow icons drawn as vector paths. Ids 0 to 3 map to up, right, down and
 * left. Each icon is created on first request and then reused.
 */
public class DrawnArrowIconFactory
   implements
   IIconFactory
{//--------------------------------------------------------------------------+
  //                                                                          |
  // STATIC-MEMBERS                                                           |
  //                                                                          |
  //--------------------------------------------------------------------------+
  //--------------------------------------------------------------------------+
  // PUBLIC MEMBER CONSTANS                                                   |
  //--------------------------------------------------------------------------+
  /**
  * Constant for up.
  */
  public static final int UPICONID = 0;
  /**
  * Constant for right.
  */
  public static final int RIGHTICONID = UPICONID + 1;
  /**
  * Constant for down.
  */
  public static final int DOWNICONID = RIGHTICONID + 1;
  /**
  * Constant for left.
  */
  public static final int LEFTICONID = DOWNICONID + 1;
  //--------------------------------------------------------------------------+
  // STATIC MEMBERS                                                           |
  //--------------------------------------------------------------------------+
  private static Icon UPICON;
  private static Icon RIGHTICON;
  private static Icon DOWNICON;
  private static Icon LEFTICON;
  /**
   * Created eagerly when the class loads. getInstance is package-private, so only this package
   * reaches the factory through it.
   */
  private static final DrawnArrowIconFactory INSTANCE = new DrawnArrowIconFactory();
  //--------------------------------------------------------------------------+
  //                                                                          |
  // PUBLIC MEMBER-FUNCTIONS                                                  |
  //                                                                          |
  //--------------------------------------------------------------------------+
  /**
  * Returns the shared factory instance.
  * @return the factory instance.
  */
  final static DrawnArrowIconFactory getInstance()
  {
    return INSTANCE;
  }//end Method.

  /**
  * Returns a icon for the given id.
  * @param pIconID id of the icon.  Use the public member constants.
  * @return the icon for the given id or null.
  */
  public Icon getIcon(final int pIconID)
  {
    Icon result;

    // Any id outside 0 to 3 yields null rather than an exception, so callers must handle null.
    switch(pIconID)
    {
      case UPICONID:
        result = getUpIcon();
        break;
      case RIGHTICONID:
        result = getRightIcon();
        break;
      case DOWNICONID:
        result = getDownIcon();
        break;
      case LEFTICONID:
        result = getLeftIcon();
        break;
      default:
        result = null;
        break;
    }//end switch.
    return result;
  }

  //--------------------------------------------------------------------------+
  //                                                                          |
  // PRIVATE MEMBER-FUNCTIONS                                                 |
  //                                                                          |
  //--------------------------------------------------------------------------+
  /**
  * Returns the up arrow icon, creating it on first use.
  * @return the up arrow icon.
  */
  private Icon getUpIcon()
  {
    Icon result;
    // The factory class lock is held while DrawnArrowIcon takes its own class lock. This code
    // always takes the outer lock first. Taking them in the other order elsewhere could deadlock.
    synchronized(DrawnArrowIconFactory.class)
    {
      if(UPICON == null)
      {
        UPICON = DrawnArrowIcon.getUpIcon();
      }
      result = UPICON;
    }//end Synchronized.
    return result;
  }

  /**
  * Returns the right arrow icon, creating it on first use.
  * @return the right arrow icon.
  */
  private Icon getRightIcon()
  {
    Icon result;
    synchronized(DrawnArrowIconFactory.class)
    {
      if(RIGHTICON == null)
      {
        RIGHTICON = DrawnArrowIcon.getRightIcon();
      }
      result = RIGHTICON;
    }//end Synchronized.
    return result;
  }

  /**
  * Returns the down arrow icon, creating it on first use.
  * @return the down arrow icon.
  */
  private Icon getDownIcon()
  {
    Icon result;
    synchronized(DrawnArrowIconFactory.class)
    {
      if(DOWNICON == null)
      {
        DOWNICON = DrawnArrowIcon.getDownIcon();
      }
      result = DOWNICON;
    }//end Synchronized.
    return result;
  }

  /**
  * Returns the left arrow icon, creating it on first use.
  * @return the left arrow icon.
  */
  private Icon getLeftIcon()
  {
    Icon result;
    synchronized(DrawnArrowIconFactory.class)
    {
      if(LEFTICON == null)
      {
        LEFTICON = DrawnArrowIcon.getLeftIcon();
      }
      result = LEFTICON;
    }//end Synchronized.
    return result;
  }
  ///////////////////////////////////////////////////////////////////////////
  //InnerClass DrawnArrowIcon.
  ///////////////////////////////////////////////////////////////////////////
  /**
  * Arrow icon.
  */
  public static class DrawnArrowIcon
     implements Icon
  {//--------------------------------------------------------------------------+
    //                                                                          |
    // STATIC-MEMBERS                                                           |
    //                                                                          |
    //--------------------------------------------------------------------------+
    private static Icon DOWN = null;
    private static Icon LEFT = null;
    private static Icon RIGHT = null;
    private static Icon UP = null;
    //Direction ids.
    private static final int UPDIRECTIONID = 1;
    private static final int LEFTDIRECTIONID = 2;
    private static final int DOWNDIRECTIONID = 3;
    private static final int RIGHTDIRECTIONID = 4;
    /**
     * Used for both width and height. Every path below stays within offsets 0 to 7 of the paint
     * origin.
     */
    private static final int ICONLENGTH = 8;
    //--------------------------------------------------------------------------+
    // PRIVATE MEMBER-VARIABLES                                                 |
    //--------------------------------------------------------------------------+
    private int fDirection;
    //--------------------------------------------------------------------------+
    //                                                                          |
    // CONSTRUCTOR                                                              |
    //                                                                          |
    //--------------------------------------------------------------------------+
    /**
    * Construct a new {@code DrawnArrowIcon}.
    * @param pDirection the direction id of the arrow.
    */
    private DrawnArrowIcon(final int pDirection)
    {
      super();
      fDirection = pDirection;
    }//end Constructor.

    //--------------------------------------------------------------------------+
    //                                                                          |
    // STATIC MEMBER-FUNCTIONS                                                  |
    //                                                                          |
    //--------------------------------------------------------------------------+
    /**
    * Returns the shared down arrow icon.
    * @return the down arrow icon.
    */
    static final Icon getDownIcon()
    {
      synchronized(DrawnArrowIcon.class)
      {
        if(DOWN == null)
        {
          DOWN = new DrawnArrowIcon(DOWNDIRECTIONID);
        }
      }//end Synchronized.
      // The field is read after the lock is released. It is assigned only once, above, and is
      // never cleared here.
      return DOWN;
    }

    /**
    * Returns the shared left arrow icon.
    * @return the left arrow icon.
    */
    static final Icon getLeftIcon()
    {
      synchronized(DrawnArrowIcon.class)
      {
        if(LEFT == null)
        {
          LEFT = new DrawnArrowIcon(LEFTDIRECTIONID);
        }
      }//end Synchronized.
      return LEFT;
    }

    /**
    * Returns the shared right arrow icon.
    * @return the right arrow icon.
    */
    static final Icon getRightIcon()
    {
      synchronized(DrawnArrowIcon.class)
      {
        if(RIGHT == null)
        {
          RIGHT = new DrawnArrowIcon(RIGHTDIRECTIONID);
        }
      }//end Synchronized.
      return RIGHT;
    }

    /**
    * Returns the shared up arrow icon.
    * @return the up arrow icon.
    */
    static final Icon getUpIcon()
    {
      synchronized(DrawnArrowIcon.class)
      {
        if(UP == null)
        {
          UP = new DrawnArrowIcon(UPDIRECTIONID);
        }
      }//end Synchronized.
      return UP;
    }
    //--------------------------------------------------------------------------+
    // PUBLIC FUNCTIONS                                                         |
    //--------------------------------------------------------------------------+
    @Override
    public final int getIconHeight() 
    {
      return ICONLENGTH;
    }

    @Override
    public final int getIconWidth() 
    {
      return ICONLENGTH;
    }

    @Override
    public void paintIcon(final Component pComponent, final Graphics pGraphics, final int pX, 
       final int pY)
    {
      // Assumes the Graphics passed in is a Graphics2D; any other type throws ClassCastException.
      Graphics2D g2d = (Graphics2D)pGraphics;

      // The antialiasing hint stays set on the caller's graphics context after this method
      // returns.
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // The capacity of 3 is only an initial size; the path grows to hold the four points and the
      // close.
      final GeneralPath filledPolygon = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 3);

      if(fDirection == DOWNDIRECTIONID)
      {
        // Down arrow: the wide edge runs from (0,2) to (7,2) and narrows to a 1-pixel flat tip at
        // x 3 to 4, y 5.
        filledPolygon.moveTo(pX, pY + 2);
        filledPolygon.lineTo(pX + 7, pY + 2);
        filledPolygon.lineTo(pX + 4, pY + 5);
        filledPolygon.lineTo(pX + 3, pY + 5);
      }
      else if(fDirection == RIGHTDIRECTIONID)
      {
        // Right arrow: the wide edge runs at x 2 from y 0 to 7, with the tip at x 5, y 3 to 4.
        filledPolygon.moveTo(pX + 2, pY);
        filledPolygon.lineTo(pX + 5, pY + 3);
        filledPolygon.lineTo(pX + 5, pY + 4);
        filledPolygon.lineTo(pX + 2, pY + 7);
      }
      else if(fDirection == LEFTDIRECTIONID)
      {
        // Left arrow: the tip is at x 2, y 3 to 4, and the wide edge runs at x 5 from y 0 to 7.
        filledPolygon.moveTo(pX + 2, pY + 3);
        filledPolygon.lineTo(pX + 5, pY);
        filledPolygon.lineTo(pX + 5, pY + 7);
        filledPolygon.lineTo(pX + 2, pY + 4);
      }
      else if(fDirection == UPDIRECTIONID)
      {
        // Up arrow: the tip is at y 2, x 3 to 4, and the wide edge runs at y 5 from x 0 to 7.
        filledPolygon.moveTo(pX + 3, pY + 2);
        filledPolygon.lineTo(pX + 4, pY + 2);
        filledPolygon.lineTo(pX + 7, pY + 5);
        filledPolygon.lineTo(pX, pY + 5);
      }
      else
      {
        // An unknown direction paints nothing.
        return;
      }
      filledPolygon.closePath();

      // pComponent must not be null. A disabled component gets a gray arrow instead of black.
      if(pComponent.isEnabled())
      {
        g2d.setPaint(Color.black);
      }
      else
      {
        g2d.setPaint(Color.gray);
      }
      g2d.fill(filledPolygon);
    }//end Method.
  }//end InnerClass DrawnArrowIcon.
}//end Class.
