package com.torvodor.client.worklist.display.widget;

import com.torvodor.viewer.images.LoadImages;

import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Offers the same ids and per-direction caching as DrawnArrowIconFactory, but the icons are loaded
 * from GIF images.
 */
class ImageArrowIconFactory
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
  private static final ImageArrowIconFactory INSTANCE = new ImageArrowIconFactory();
  //--------------------------------------------------------------------------+
  //                                                                          |
  // PUBLIC MEMBER-FUNCTIONS                                                  |
  //                                                                          |
  //--------------------------------------------------------------------------+
  /**
  * Returns the shared factory instance.
  * @return the factory instance.
  */
  final static ImageArrowIconFactory getInstance()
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

    // Any id outside 0 to 3 returns null.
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
    // ImageArrowIcon.getUpIcon builds a new icon on every call, so this cache alone keeps one
    // instance per direction. The image loads while the factory class lock is held, so the other
    // getters wait until it finishes.
    synchronized(ImageArrowIconFactory.class)
    {
      if(UPICON == null)
      {
        UPICON = ImageArrowIcon.getUpIcon();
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
    synchronized(ImageArrowIconFactory.class)
    {
      if(RIGHTICON == null)
      {
        RIGHTICON = ImageArrowIcon.getRightIcon();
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
    synchronized(ImageArrowIconFactory.class)
    {
      if(DOWNICON == null)
      {
        DOWNICON = ImageArrowIcon.getDownIcon();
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
    synchronized(ImageArrowIconFactory.class)
    {
      if(LEFTICON == null)
      {
        LEFTICON = ImageArrowIcon.getLeftIcon();
      }
      result = LEFTICON;
    }//end Synchronized.
    return result;
  }
  ///////////////////////////////////////////////////////////////////////////
  //InnerClass ImageArrowIcon.
  ///////////////////////////////////////////////////////////////////////////
  /**
  * Arrow icon based on images.
  */
  static class ImageArrowIcon
     extends ImageIcon
  {//--------------------------------------------------------------------------+
    //                                                                          |
    // STATIC-MEMBERS                                                           |
    //                                                                          |
    //--------------------------------------------------------------------------+
    private static final long serialVersionUID = 1239525516456549316L;
    //--------------------------------------------------------------------------+
    //                                                                          |
    // CONSTRUCTOR                                                              |
    //                                                                          |
    //--------------------------------------------------------------------------+
    /**
    * Construct a new {@code ImageArrowIcon}.
    * @param pImage the arrow image.
    * @param pDescription the description of the icon.
    */
    private ImageArrowIcon(final Image pImage, final String pDescription)
    {
      super(pImage, pDescription);
    }//end Constructor.

    //--------------------------------------------------------------------------+
    //                                                                          |
    // STATIC MEMBER-FUNCTIONS                                                  |
    //                                                                          |
    //--------------------------------------------------------------------------+
    /**
    * Returns a new up arrow icon.
    * @return the up arrow icon.
    */
    static Icon getUpIcon()
    {
      // The path is relative and is resolved by LoadImages. LoadImages.getImage must return
      // non-null, because getImage() is called on its result straight away.
      final String path = "worklist/UpArrow.gif";
      // Stored as the ImageIcon description, which Swing also uses as the icon's accessible
      // description.
      final String description = "Up pointing arrow";
      final Icon icon = new ImageArrowIcon(LoadImages.getImage(path).getImage(), description);
      return icon;
    }

    /**
    * Returns a new right arrow icon.
    * @return the right arrow icon.
    */
    static Icon getRightIcon()
    {
      final String path = "worklist/RightArrow.gif";
      final String description = "Right pointing arrow";
      final Icon icon = new ImageArrowIcon(LoadImages.getImage(path).getImage(), description);
      return icon;
    }

    /**
    * Returns a new down arrow icon.
    * @return the down arrow icon.
    */
    static Icon getDownIcon()
    {
      final String path = "worklist/DownArrow.gif";
      final String description = "Down pointing arrow";
      final Icon icon = new ImageArrowIcon(LoadImages.getImage(path).getImage(), description);
      return icon;
    }

    /**
    * Returns a new left arrow icon.
    * @return the left arrow icon.
    */
    static Icon getLeftIcon()
    {
      final String path = "worklist/LeftArrow.gif";
      final String description = "Left pointing arrow";
      final Icon icon = new ImageArrowIcon(LoadImages.getImage(path).getImage(), description);
      return icon;
    }
  }//end InnerClass ImageArrowIcon.
}//end Class.
