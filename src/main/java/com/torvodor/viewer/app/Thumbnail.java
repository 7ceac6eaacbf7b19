package com.torvodor.viewer.app;

import com.torvodor.util.ReferenceCounted;
import com.torvodor.viewer.images.LoadImages;
import com.torvodor.viewer.synth.ui.widget.IconState;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * 
 * <b>Implementation Details: (Internal)</b>
 * <ul>
 * <li> Holds thumb- nail data and state.
 * </ul>
 * 
 */
public class Thumbnail extends ReferenceCounted
{

	private static final long serialVersionUID = -1241293822882356623L;

/**
    * Form an enum of possible status values for use by the thumbnail.  This is specified in the constructor.
    */
   public enum ThumbnailStatus
   {
      LOADING, // Thumbnail is loading.
      LOADED, // Thumbnail is loaded.
      ERROR, // There was an error loading the thumbnail.
      IMPORTING, // Importing the series
      DELETION, // Deleting the series

   };

   private static final Color IMAGE_COUNT_COLOR = new Color(255, 255, 127);
   private static final Color IMAGE_COUNT_SHADOW_COLOR = new Color(16, 16, 16);
   private static final Font MESSAGERENDERING_FONT = new Font("Arial", Font.BOLD, 12);
   private static final Font IMAGECOUNTRENDERING_FONT = new Font("Arial", Font.BOLD, 14);
   private static final Font VIEWCIODERENDERING_FONT = new Font("Arial", Font.BOLD, 12);
   private static final String ERRORMESSAGE = "Image Load Error...";
   private static final String LOADINGMESSAGE = "Loading...";
   private static final String IMPORTING_STATUS_MESSAGE = "Importing the series...";
   private static final String DELETE_STATUS_MESSAGE = "Deleting the series..."; 

   private BufferedImage itsImage;
   private int itsImageCount;
   private String itsViewCode;
   private String itsViewCodeModifier;
   private ThumbnailStatus itsStatus;
   private String itsLaterality;
   private boolean itsOverlayExists;
   private boolean itsCineOverlayExists;
   private boolean itsModalityMG;
   private boolean itsDICOM6000OverlayExists;

   /**
    * Constructor for thumbnail broken out width/height and status so that it can be set properly
    * if that data happens to be known.
    * 
    * @param theWidth current width of the thumbnail in pixels
    * @param theHeight current height of the thumbnail in pixels
    * @param theStatus current status of the thumbnail.
    * @param isModalityMG whether to display overlay icon only for MG modality
    * 
    */
   public Thumbnail(int theWidth, int theHeight, ThumbnailStatus theStatus, boolean isModalityMG)
   {
      itsStatus = theStatus;
      // The thumbnail starts with the placeholder image for its status, never with a null image.
      itsImage = getDefaultBuffedImage(theWidth, theHeight, theStatus);       
      itsModalityMG = isModalityMG;
   }
   
   /**
    * Method to return the image representing the thumbnail.  Returns null after the thumbnail has been disposed.
    * 
    * @return Current image for the thumbnail.
    */
   public synchronized BufferedImage getImage()
   {
      return itsImage;
   }

   /**
    * Method that stores the THUMBNAIL image represented by the Thumbnail class.  If a null image is passed
    * in, the Thumbnail will default it to a "loading…" image based on how the Status is set.  This is done
    * so that we make sure not to put any null images into the cache.
    * 
    * @param theImage to be set.
    * @param theStatus Current status of the thumbnail.
    * @param theWidth of thumbnail in pixels
    * @param theHeight of thumbnail in pixels
    */
   public void setImage(BufferedImage theImage, ThumbnailStatus theStatus, int theWidth, int theHeight)
   {
      // no image yet: use the default image for the status
      if(theImage == null)
      {
         theImage = getDefaultBuffedImage(theWidth, theHeight, theStatus);
      }
      // The placeholder is built outside the lock. Image and status are then swapped under one
      // lock so no synchronized reader sees a new image paired with the old status.
      synchronized (this)
      {
         itsImage = theImage;
         itsStatus = theStatus;
      }
   }

   
   
   /**
    * @return the viewCode
    */
   public synchronized String getViewCode()
   {
      return itsViewCode;
   }

   
   /**
    * @param theViewCode the viewCode to set
    */
   public synchronized void setViewCode(String theViewCode)
   {
      this.itsViewCode = theViewCode;
   } 
   
   
   /**
    * @param theViewCodeModifier the viewCodeModifier to set
    */
   public synchronized void setViewModifierCode(String theViewCodeModifier)
   {
      this.itsViewCodeModifier = theViewCodeModifier;
   }

   
   
   /**
    * @return the imageCount
    */
   public synchronized int getImageCount()
   {
      return itsImageCount;
   }

   
   /**
    * @param theImageCount the imageCount to set
    */
   public synchronized void setImageCount(int theImageCount)
   {
      this.itsImageCount = theImageCount;
   }

   /**
    * Getter for thumbnail status
    * 
    * @return Current status of the thumbnail.
    */
   public synchronized ThumbnailStatus getStatus()
   {
      return itsStatus;
   }

   /**
    * Method to get a default IMAGE icon for this Thumbnail.  This will return a default "loading…" message based on the status and the current
    * height and width of the thumbnail.
    * 
    * @param theWidth of default icon
    * @param theHeight of default icon
    * @param theStatus of the thumbnail (Loading, Loaded, Error)
    * 
    * @return A default thumbnail for the status indicating the state of load.
    */
   public static BufferedImage getDefaultBuffedImage(int theWidth, int theHeight, ThumbnailStatus theStatus)
   {
      // A status with no message, LOADED or null, yields a plain black image of the given size.
      BufferedImage aThumbImage = new BufferedImage(theWidth, theHeight, BufferedImage.TYPE_INT_RGB);

      Graphics2D aGraphics2D = aThumbImage.createGraphics();

      aGraphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

      aGraphics2D.setColor(Color.BLACK);
      aGraphics2D.fillRect(0, 0, aThumbImage.getWidth(), aThumbImage.getHeight());
      aGraphics2D.setColor(Color.WHITE);
      aGraphics2D.setFont(MESSAGERENDERING_FONT); 

      String aStatusMessage = "";

      if (theStatus == ThumbnailStatus.ERROR)
      {
         aStatusMessage = ERRORMESSAGE;
      }
      else  if (theStatus == ThumbnailStatus.LOADING)
      {
         aStatusMessage = LOADINGMESSAGE;
      }else if(theStatus == ThumbnailStatus.IMPORTING)
      {
         aStatusMessage = IMPORTING_STATUS_MESSAGE;
      }else if(theStatus == ThumbnailStatus.DELETION)
      {
         aStatusMessage = DELETE_STATUS_MESSAGE;
      }
      
      if (aStatusMessage.length() > 0)
      {
       
         TextLayout aLayout = new TextLayout(aStatusMessage, aGraphics2D.getFont(),
               aGraphics2D.getFontRenderContext());
         Rectangle2D aBounds = aLayout.getBounds();
         // Centres the text horizontally: a 96-pixel-wide image with 60-pixel-wide text gets x =
         // 18.
         int aTextLocationX = (int) ((aThumbImage.getWidth() - aBounds.getWidth()) / 2.0);
         int aTextLocationY = (int) ((aThumbImage.getHeight() - aBounds.getHeight()) / 2.0);
         aGraphics2D.drawString(aStatusMessage, aTextLocationX, aTextLocationY);
      }

      return aThumbImage;
   }

   /**
    * Method to take the thumbnail image and return a scaled version based on the width/height passed in.
    * 
    * @param theTargetWidth size to scale to
    * @param theTargetHeight size to scale to
    * 
    * @return Returns the thumbnail scaled to the given size
    */
   public synchronized BufferedImage getScaledInstance(int theTargetWidth, int theTargetHeight)
   {
      // Keeps the source image type. itsImage must not have been disposed, since its type is read
      // here.
      BufferedImage aThumbImage = new BufferedImage(theTargetWidth, theTargetHeight, itsImage.getType());

      Graphics2D aGraphics2D = aThumbImage.createGraphics();

      aGraphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      aGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      aGraphics2D.drawImage(itsImage, 0, 0, theTargetWidth, theTargetHeight, null);

      return aThumbImage;
   }

   /**
    * Method to take the thumbnail image and return a scaled version based on the width/height passed in,
    * with the requested annotations and overlay indicators rendered on it.
    * 
    * @param theTargetWidth size to scale to
    * @param theTargetHeight size to scale to
    * @param theImageCountRequired whether imagecount display required or not
    * @param theViewCodeRequired to control the viewcode display
    * 
    * @return Returns the thumbnail scaled to the given size
    */
   public synchronized BufferedImage getScaledInstance(int theTargetWidth, int theTargetHeight, boolean theImageCountRequired, boolean theViewCodeRequired)
   {
      // Always TYPE_INT_RGB. Annotations are painted in order: view code, image count, overlay
      // icons, then cine icon, so later ones cover earlier ones where they overlap.
      BufferedImage aThumbImage = new BufferedImage(theTargetWidth, theTargetHeight, BufferedImage.TYPE_INT_RGB);

      Graphics2D aGraphics2D = aThumbImage.createGraphics();

      aGraphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      aGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      aGraphics2D.drawImage(itsImage, 0, 0, theTargetWidth, theTargetHeight, null);

      if (theViewCodeRequired) //To control the display of view code ...
      {
         renderViewCode(aThumbImage, aGraphics2D);
      }
      
      
      // only paint ImageCount if it is required and there is at least one image
      if (theImageCountRequired && itsImageCount >= 1)
      {
         renderImageCount(aThumbImage, itsImageCount);
      }

      if(itsOverlayExists || itsDICOM6000OverlayExists)
      {
         renderOverlayIndicator(aThumbImage);
      }      

      if(itsCineOverlayExists)
      {
         renderCineOverlayIndicator(aThumbImage);
      }
      
      return aThumbImage;
   }

   private void renderOverlayIndicator(BufferedImage theThumbnailImage)
   {
      if(theThumbnailImage != null)
      {
         boolean renderOverlayIconOnRight = false;
         String aViewCode = computeViewCode();
         int anOverlayIndicatorImageLocation = 0;
         // computeViewCode never returns null. A code starting with L puts the icons at the right
         // edge, the same side where renderViewCode draws such a code.
         if(aViewCode != null && aViewCode.trim().length() > 0 && aViewCode.toUpperCase().startsWith("L"))
         {
            renderOverlayIconOnRight = true;
         }

         // CAD icon only for MG. Its x is 0, or width - 23 on the right, which is 73 for a
         // 96-pixel thumbnail. Its y is the icon height.
         if (itsModalityMG && itsOverlayExists)
         {
            ImageIcon anImageIcon = LoadImages.getImage("imageoverlay/CadOverlay.svgt", IconState.NORMAL, 20);
            Image anIndicatorImage = anImageIcon.getImage();
            Graphics aGraphics =  theThumbnailImage.getGraphics();
            int aPosY = anImageIcon.getIconHeight(); 
            if(renderOverlayIconOnRight)
            {
               anOverlayIndicatorImageLocation = theThumbnailImage.getWidth() - 23;
            }
            aGraphics.drawImage(anIndicatorImage, anOverlayIndicatorImageLocation, aPosY, null);
         }
         if(itsDICOM6000OverlayExists)
         {
            Image anIndicatorImage = LoadImages.getImage("imageoverlay/Dicom60000verlay.svgt", IconState.NORMAL, 20).getImage();
           
            Graphics aGraphics =  theThumbnailImage.getGraphics();
            // place the icon next to the CAD overlay icon when both are shown
            if (itsOverlayExists)
            {
               if(renderOverlayIconOnRight)
               {
               anOverlayIndicatorImageLocation = anOverlayIndicatorImageLocation - 23;
               }else
               {
                  anOverlayIndicatorImageLocation = anOverlayIndicatorImageLocation + 23;   
               }
            }
            else
            {
               // Alone, it sits 3 px from the left edge or at width - 23 on the right.
               if(renderOverlayIconOnRight)
               {
                  anOverlayIndicatorImageLocation = theThumbnailImage.getWidth() - 23;
               }else
               {
                  anOverlayIndicatorImageLocation =  3;   
               }
               
            }
            // Fixed y of 6, unlike the CAD icon, whose y is the icon height.
            aGraphics.drawImage(anIndicatorImage, anOverlayIndicatorImageLocation,  6, null);
         }
      }
   }

   private void renderCineOverlayIndicator(BufferedImage theThumbnailImage)
   {
      if(theThumbnailImage != null)
      {
         Graphics aGraphics =  theThumbnailImage.getGraphics();
         Image anIndicatorImage = LoadImages.getImage("imageoverlay/CineOverlay.svgt", IconState.NORMAL, 20).getImage();
         // Fixed top-left slot at (6, 6), painted after every other annotation.
         aGraphics.drawImage(anIndicatorImage, 6,  6, null);
      }
   }
   

   /**
    * Builds "laterality-viewcode", or whichever of the two is set. The L test elsewhere therefore
    * checks the laterality first when one is set.
    */
   private String computeViewCode()
   {
      String aViewCode = null;

      if(itsLaterality != null && itsViewCode != null)
      {
         aViewCode = itsLaterality + "-" + itsViewCode;
      }
      if(itsLaterality != null && itsViewCode == null)
      {
         aViewCode = itsLaterality;
      }
      if(itsViewCode != null && itsLaterality == null)
      {
         aViewCode = itsViewCode;
      }
      // in case they are both null
      if (aViewCode == null)
      {
         // A single space instead of null, so callers can test it with trim() and never need a
         // null check.
         aViewCode = " ";
      }
      
      return aViewCode;
   }

   /**
     * To render the view code on the thumbnail image passed
     * 
     * @param theThumbnailImage
     * @param theGraphics
     */
   private void renderViewCode(BufferedImage theThumbnailImage, Graphics2D theGraphics)
   {
      Rectangle2D aBounds = null;
      String aViewModifierCode = null;
      theGraphics.setFont(VIEWCIODERENDERING_FONT.deriveFont(getViewCodeRenderingFontSize(theThumbnailImage.getWidth())));
      theGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      theGraphics.setColor(IMAGE_COUNT_COLOR);

      String aViewCode = computeViewCode();
      if (aViewCode != null && aViewCode.trim().length() > 0)
      {
         TextLayout aLayout = new TextLayout(aViewCode, theGraphics.getFont(),
               theGraphics.getFontRenderContext());

         aBounds = aLayout.getBounds();
         if(aBounds != null)
         {
            // left laterality is drawn at the right edge
            if(aViewCode.trim().length() > 0 && aViewCode.toUpperCase().startsWith("L"))
            {
               // Right-aligned 5 px from the edge. The baseline is height - text height + 1, e.g.
               // 96 - 10 + 1 = 87.
               theGraphics.drawString(aViewCode, 
                                      (int)(theThumbnailImage.getWidth() - (aBounds.getWidth() + 5.0)), 
                                      theThumbnailImage.getHeight() - (int)aBounds.getHeight() + 1);
            }
            else
            {
               // Left-aligned at x = 2. The baseline is height - text height + 2, e.g. 88 on a
               // 96-pixel image with 10-pixel text.
               theGraphics.drawString(aViewCode, 2, (int)(theThumbnailImage.getHeight() - aBounds.getHeight() + 2.0));            
            }

            if(itsViewCodeModifier != null)
            {
               aViewModifierCode = itsViewCodeModifier; 
            }

            // The modifier is stacked above the view code on the same side. With both 10 px tall
            // on a 96-pixel image, its baseline is 96 - 25 = 71.
            if (aViewModifierCode != null && aViewModifierCode.trim().length() > 0)
            {
               TextLayout aLayoutViewCodeModifier = new TextLayout(aViewModifierCode, theGraphics.getFont(),
                     theGraphics.getFontRenderContext());
               Rectangle2D aBoundsViewCodeModifier = aLayoutViewCodeModifier.getBounds();

               if(aViewCode.trim().length() > 0 && aViewCode.toUpperCase().startsWith("L"))
               {
                  theGraphics.drawString(aViewModifierCode, 
                                         (int)(theThumbnailImage.getWidth() - (5.0 + aBoundsViewCodeModifier.getWidth())), 
                                         theThumbnailImage.getHeight() - (int)(aBounds.getHeight() + aBoundsViewCodeModifier.getHeight() + 5.0));
               }
               else
               {
                  theGraphics.drawString(aViewModifierCode, 2, (int)(theThumbnailImage.getHeight() - aBounds.getHeight() - aBoundsViewCodeModifier.getHeight() - 5.0));
               }
            }            
         }

      }


      

   }

   /**
    * Width 64 or 96 gives 10 points (12 - 2); every other width keeps 12. The fall-through into
    * default only breaks.
    */
   private float getViewCodeRenderingFontSize(int theWidth)
   {
      int aFontSize = VIEWCIODERENDERING_FONT.getSize();
            
      switch (theWidth)
      {        
          case 64:
          case 96:
             aFontSize = aFontSize - 2;
       default:
             break;        
      }       
      
      return aFontSize;
   }

   /**
    * Renders the image count on the thumbnail image passed
    * 
    * @param theImage
    * @param theImageCount
    */
   public static void renderImageCount(BufferedImage theImage, int theImageCount)
   {
      String anImageCountString = String.valueOf(theImageCount);

      // Zero or negative counts render as a single space, so nothing visible is drawn.
      if (theImageCount <= 0)
      {
         anImageCountString = " ";
      }
      renderString(theImage,anImageCountString);
   }

   /**
    * @param theLaterality the laterality to set
    */
   public synchronized void setLaterality(String theLaterality)
   {
      this.itsLaterality = theLaterality;
   }

   /**
    * @return the laterality
    */
   public synchronized String getLaterality()
   {
      return itsLaterality;
   }

   protected synchronized void dispose()
   {
      // After this, getImage returns null and the scaled-instance methods need an image that no
      // longer exists.
      itsImage = null;
   }
   
   /**
    * This Method is used for getting the Flag for the Cad Overlay
    * @return boolean
    */
   public synchronized boolean isOverlayExists()
   {
    return itsOverlayExists;
   }
   
   /**
    * This Method is used for getting the Flag for the Cine Overlay
    * @return boolean
    */
   public synchronized boolean isCineOverlayExists()
   {
      return itsCineOverlayExists;
   }
   
   /**
    * This Method is used for Setting the Flag for the overlay
    * @param theOverlayExists
    */
   public synchronized void setOverlayExists(boolean theOverlayExists)
   {
      this.itsOverlayExists = theOverlayExists;
   }
   
   /**
    * This Method is used for Setting the Flag for the Cine overlay
    * @param theOverlayExists
    */
   public synchronized void setCineOverlayExists(boolean theOverlayExists)
   {
      this.itsCineOverlayExists = theOverlayExists;
   }
   
   public synchronized void setDICOM6000OverlayExists(boolean theOverlayExists)
   {
      itsDICOM6000OverlayExists = theOverlayExists;
   }
   
   /**
    * Draws the text in the top-right corner, scaled to the image width. A width of 96 keeps 14
    * points, 64 gives about 9.3 and 192 gives 28.
    */
   public static void renderString ( BufferedImage theImage, String theRenderingString )
   {
      Graphics2D aGraphics2D = (Graphics2D)theImage.getGraphics();
      // font scales with the image width relative to 96 pixels
      float aScaleFactor = (theImage.getWidth() / 96.0F);
      Font aScaledFont = IMAGECOUNTRENDERING_FONT.deriveFont(aScaleFactor * IMAGECOUNTRENDERING_FONT.getSize());
      aGraphics2D.setFont(aScaledFont);
      aGraphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      TextLayout aLayout = new TextLayout(theRenderingString, aGraphics2D.getFont(), aGraphics2D.getFontRenderContext());
      Rectangle2D aBounds = aLayout.getBounds();
      // Right-aligned with an extra inset of one pixel per character plus 3. y, used as the
      // baseline, is the text height plus 6.
      int aPosX = (int)(theImage.getWidth() - (aBounds.getWidth() + theRenderingString.length() + 3.0));
      int aPosY = (int)(aBounds.getHeight() + 6.0);
      // The shadow goes first, offset by (1, 1), so the main colour is painted on top of it.
      aGraphics2D.setColor(IMAGE_COUNT_SHADOW_COLOR);
      aGraphics2D.drawString(theRenderingString, aPosX + 1, aPosY + 1);
      aGraphics2D.setColor(IMAGE_COUNT_COLOR);
      aGraphics2D.drawString(theRenderingString, aPosX, aPosY);
   }


}
