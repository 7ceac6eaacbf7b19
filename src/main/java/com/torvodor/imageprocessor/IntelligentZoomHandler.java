package com.torvodor.imageprocessor;

import com.torvodor.decompression.Renderable;
import com.torvodor.renderer.presentation.Orientation;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateUtils;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.ImageFrame;
import com.torvodor.util.ImageOrientationPositionSpacingAndSize;
import com.torvodor.util.ImageOrientationRelativeToPatient;
import com.torvodor.util.ImagePositionRelativeToPatient;
import com.torvodor.util.PixelSpacing;
import com.torvodor.util.StringUtils;
import com.torvodor.viewer.command.image.OrientationMenu;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.ImageWindowManager;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.container.SeriesWindowManager;
import com.torvodor.viewer.util.BTOUtilities;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

/**
 *	Used to find and fix zoom level of images based on the image size
 *  and the available window.
 *  
 *  Also computes pan offsets for mammography images (wall-to-wall joined display,
 *  BTO and non-standard orientations) and default orientations for 2D mammographic images.
 */
public class IntelligentZoomHandler {

    /**
     * Shared by every window, because both the logger and the flag below are static.
     */
    private static Logger m_logger = Logger.getLogger(IntelligentZoomHandler.class);
    /**
     * One process-wide setting, true by default and changed only through setWallsJoinedDisplay.
     * When true, 2D pan offsets push the body part against a side chosen by laterality. When
     * false, they pan from the body part center.
     */
    private static boolean itsBreastWallsJoinedDisplay = true;
 
    /**
     * Compute the zoom that fits rotated image's body part best to the display window
     * 
     * @param imageWindow window for which the zoom is to be computed
     * @return the computed Maximum zoom that can be applied for Intelligent Zoom
     */
    public static float getBodyPartFullViewZoomFactor(ImageWindow imageWindow)
	{
	    // The body part path works on the rotated region and keeps the 0.005 margin. The image
	    // size path uses raw columns and rows, with no rotation and no margin.
	    float intelligentZoom = 0.0F;
	    Image image =null;
	    Rectangle bodyPartRegion = null;

	    //if image window is not null, then compute the intelligent zoom
	    if(imageWindow!=null){	    	
	    	image = imageWindow.getImageModel();
	        if(image!=null){
	        	if (image.getBodyPartRegionBounds()!=null && image.isTissueRegionDetectionSucceded())
		        {
	        	    // Find coordinates of the bounding box of the Image and the Body part, 
	        	    //  so that that Image Frame is transformed on the window
		            bodyPartRegion =  new Rectangle(image.getBodyPartRegionBounds());
		            if(bodyPartRegion!=null){
		                rotateImageRegionCoordinates(imageWindow, bodyPartRegion);
		                intelligentZoom = getIntelligentZoomFactor(bodyPartRegion.height, bodyPartRegion.width,
		                    imageWindow.getHeight(), imageWindow.getWidth());		                
		            }
		        } else
		        {
		        	// Index 0 holds columns and index 1 holds rows, as the fallback below fills
		        	// them.
		        	int[] aDimension={0,0};
		        	image.getDimensions(aDimension);
		        	if(aDimension[0] ==0 || aDimension[1]==0){
		        		//fall back to the renderable of the first frame when the image dimensions are missing
		        		ImageFrame anImageFrame = image.getImageFrame(0);
		        		if(anImageFrame!=null){
		        			Renderable aRenderable=anImageFrame.getRenderable();
			        		if(aRenderable!=null){
			        			aDimension[0]=aRenderable.getColumns();
			        			aDimension[1]=aRenderable.getRows();
			        		}
		        		}
		        	}
		        	intelligentZoom = getZoomFactor(aDimension[1], aDimension[0], imageWindow.getHeight(),
		                imageWindow.getWidth());
		 
		        }
	        }
	    }	    

	    return intelligentZoom;
	}


/**
 * Compute the zoom that fits rotated Image's body part best to the specified display size
 * 
 * @param theImage image for which the zoom is to be computed
 * @param theWindowHeight
 * @param theWindowWidth
 * @return the computed zoom, or 0 if the image is null
 */
    public static float getBodyPartFullViewZoomFactor(Image theImage, float theWindowHeight, 
    		float theWindowWidth)
    {
    	float anIntelligentZoom = 0.0F;
        Rectangle aBodyPartRegion = null;
		//if image is not null, then compute the intelligent zoom
		if(theImage!=null){    	
		    if (theImage.getBodyPartRegionBounds()!=null && theImage.isTissueRegionDetectionSucceded())
		    {
		        // Find coordinates of the bounding box of the Image and the Body part, 
		        //  so that that Image Frame is transformed on the window
		        aBodyPartRegion =  new Rectangle(theImage.getBodyPartRegionBounds());
		        // No window is given, so the region is not rotated. A 90 or 270 degree display can
		        // therefore get a different zoom than the window overload.
		        anIntelligentZoom = getIntelligentZoomFactor(aBodyPartRegion.height, aBodyPartRegion.width,
		            theWindowHeight, theWindowWidth);		                
		    } else
		    {
		    	int[] aDimension={0,0};
		    	theImage.getDimensions(aDimension);
		    	if(aDimension[0] ==0 || aDimension[1]==0 ){
		    		ImageFrame anImageFrame = theImage.getImageFrame(0);
		    		if(anImageFrame!=null){
		    			Renderable aRenderable=anImageFrame.getRenderable();
		    			if(aRenderable!=null){
		    		        aDimension[0]=aRenderable.getColumns();
			                aDimension[1]=aRenderable.getRows();			                
		    			}
		    		}
		    	}
		    	anIntelligentZoom = getZoomFactor(aDimension[1], aDimension[0], 
		    			theWindowHeight,theWindowWidth);
	            
		    }
		}
	    return anIntelligentZoom;
    }

/**
 * Gets a zoom factor necessary to fit an image to the specified size
 * @param theRegionHeight the region or image height
 * @param theRegionWidth the region or image width
 * @param theWindowHeight the window height
 * @param theWindowWidth the window width
 * @return the zoom factor necessary to fill the screen
 */
    public static float getZoomFactor(float theRegionHeight, float theRegionWidth, 
        float theWindowHeight, float theWindowWidth)
    {
        //initialization
        float anIntelligentZoom =0.0F;
        float xRatio = 0.0F;
        float yRatio = 0.0F;

        //Find the ratio vertical and horizontal displacement to the displacement
        // required to keep the entire body part in the window and the maintain the zoom factor
        xRatio = theWindowWidth / theRegionWidth;
        // Example: a region 1000 wide and 2000 tall in an 800 x 600 window gives 0.8 and 0.3, so
        // the zoom is 0.30. A zero region side makes its ratio infinite, and the other ratio wins.
        yRatio = theWindowHeight / theRegionHeight;
        
        //Select the smallest ratio as zoom so that the requirement of not cropping the body part
        //  when the window is zoomed in can be met
        anIntelligentZoom = Math.min(xRatio, yRatio);
        
		// The '.' separator lets Float.parseFloat read the text back in any locale. The value is
		// rounded to two decimals with DecimalFormat's default half-even mode.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
    	DecimalFormat df = new DecimalFormat("0.00", dfs);
        df.setMaximumFractionDigits(2);
        anIntelligentZoom = Float.parseFloat(df.format(anIntelligentZoom));
        return(anIntelligentZoom);
    }	    

    /**
     * Gets a zoom factor a little less than that which will fill the screen
     * @param theRegionHeight the region or image height
     * @param theRegionWidth the region or image width
     * @param theWindowHeight the window height
     * @param theWindowWidth the window width
     * @return a zoom factor a little less than that which will fill the screen
     * a minor safety margin necessary to accommodate floating point drawing errors
     */
        public static float getIntelligentZoomFactor(float theRegionHeight, float theRegionWidth, 
            float theWindowHeight, float theWindowWidth)
        {
            //initialization
            float anIntelligentZoom =0.0F;
            // Example: 0.30 becomes 0.295. A zero window size gives -0.005, which callers reject
            // through their > 0 checks.
            anIntelligentZoom = getZoomFactor(theRegionHeight,theRegionWidth,theWindowHeight,theWindowWidth);
            // Reduce the anIntelligentZoom that way it does not fill the display completely
            // A constant margin of 0.005 compensates the difference between the canvas size and window size
            
            anIntelligentZoom -= 0.005f;
            return(anIntelligentZoom);
        }	

    /**
	 * Compute Intelligent Zoom required for fitting Image and subsequently 
	 *  to fit the body part best to the specified display w(width) x h(height)
 	 * @param imageWindow
	 * @return computed Maximum allowed Zoom 
	 */
	public static float getIntelligentZoomFactor(ImageWindow imageWindow)
	{
		//compute zoom factor.
		float zoomFactorMin = Float.MAX_VALUE;
		// The result is the smallest positive zoom among first image windows of showing Series2D
		// windows. Float.MAX_VALUE means that none qualified or the window chain was incomplete.
		float zoomFactorNew = 0.0F;
		int anIndex =0;

		//initializing
		DragAndDropWindow[] seriesWindows=null;
		Series2DWindow series2DWindow =null;
		ImageWindow firstImageWindow =null;
	    ImageWindowManager imageWindowManager =null;
	    AbstractSeriesWindow abstractSeriesWindow =null;
	    SeriesWindowManager seriesWindowManager =null;

		//Get the abstractSeriesWindow
	    if(imageWindow!=null){
	        imageWindowManager = imageWindow.getOwner();
	        if(imageWindowManager!=null){
	            abstractSeriesWindow = imageWindowManager.getOwner();
	            if(abstractSeriesWindow!=null){
	                seriesWindowManager = abstractSeriesWindow.getOwner();
	                if(seriesWindowManager!=null){
	                    seriesWindows =  seriesWindowManager.getWindows();
	                }
	            }
	        }
	        
	        if (seriesWindows!=null){
				for (anIndex = 0; anIndex < seriesWindows.length; anIndex++)
				{
				    //Consider the first image window of every showing Series2D window
				    if (seriesWindows[anIndex] instanceof Series2DWindow)
				    {
				        series2DWindow = (Series2DWindow)seriesWindows[anIndex];
				        if ((series2DWindow!=null)&&(series2DWindow.isShowing()))
				        {				            
				            //Get first Image window and its Image
				        	firstImageWindow =  series2DWindow.getFirstImageWindow();
				            if (firstImageWindow!=null &&firstImageWindow.isValidForIZandQV())
				            {
				                zoomFactorNew = getBodyPartFullViewZoomFactor(firstImageWindow);
				                //select the minimum valid zoom factor over all series
								if (zoomFactorNew >0.0f){
									zoomFactorMin = Math.min (zoomFactorNew, zoomFactorMin);
								}				                
				            }		            
				        }
				    }
				}
				
	        }
	        
	    }

	    return (zoomFactorMin);
	}	
	
		
   /**
	 * Compute Intelligent Zoom required for fitting Image and subsequently 
	 *  to fit the body part best to the specified display w(width) x h(height)
	 * If the Series Window Manager has a blob, all images generated from it are considered,
	 * otherwise the first image window of each showing Series2D window is used.
 	 * @param imageWindow
	 * @return computed Maximum allowed Zoom 
	 */
	public static float getSynchronizedIntelligentZoomFactor(ImageWindow imageWindow)
	{
		//compute zoom factor.
		float zoomFactorMin = Float.MAX_VALUE;
		float zoomFactorNew = 0.0F;

		//initializing
		DragAndDropWindow[] seriesWindows=null;
		Series2DWindow series2DWindow =null;
		ImageWindow firstImageWindow =null;
	    ImageWindowManager imageWindowManager =null;
	    AbstractSeriesWindow abstractSeriesWindow =null;
	    SeriesWindowManager seriesWindowManager =null;
	    ArrayList<Image> aImageFromHP=null;

		//Get the abstractSeriesWindow
	    if(imageWindow!=null){
	        imageWindowManager = imageWindow.getOwner();
	        if(imageWindowManager!=null){
	            abstractSeriesWindow = imageWindowManager.getOwner();
	            if(abstractSeriesWindow!=null){
	                seriesWindowManager = abstractSeriesWindow.getOwner();
	                if(seriesWindowManager!=null){
	                	// With a blob, every image built from it is sized against this one window.
	                	// Without a blob, each showing series window is sized against its own
	                	// first image window.
	                	if(seriesWindowManager.getSeriesWindowManagerBlob()!=null){
							//generate Image Models from seriesWindowManagerBlob in  HP
							aImageFromHP =  seriesWindowManager.getImageFromHP(seriesWindowManager.getSeriesWindowManagerBlob());							
							
							//for each images
							for(Image anImage: aImageFromHP){								
                                zoomFactorNew = getBodyPartFullViewZoomFactor(anImage, imageWindow.getHeight(),
        		        		    imageWindow.getWidth());
			                    //select the minimum valid zoom factor over all images								
							    if (zoomFactorNew>0.0f){
							    	zoomFactorMin = Math.min (zoomFactorNew, zoomFactorMin);
							    }								
							}
	                	}else{
			                //seriesWindowManagerBlob does not exist, then use the series windows to calculate
						    // synchronized Min Intelligent Zoom
						    seriesWindows =  seriesWindowManager.getWindows();
                            if (seriesWindows!=null)
    				        {
						        for(DragAndDropWindow seriesWindow : seriesWindows)
						        {
			                        //Consider the first image window of every showing Series2D window
			                        if (seriesWindow instanceof Series2DWindow)
			                        {
			                           series2DWindow = (Series2DWindow)seriesWindow;
			                           if (series2DWindow.isShowing())
					                   {
					                        //Get first Image window and its Image
					                    	firstImageWindow =  series2DWindow.getFirstImageWindow();
			                    	        if (firstImageWindow!=null &&firstImageWindow.isValidForIZandQV())
			                    	        {
			                    	        	zoomFactorNew = getBodyPartFullViewZoomFactor(firstImageWindow);
			                    	        	
						                        //select the minimum valid zoom factor over all series								
											    if (zoomFactorNew >0.0f){
											    	zoomFactorMin = Math.min (zoomFactorNew, zoomFactorMin);
											    }	
			                    	        }
								    	}
					                }
								}
				            }	                		
	                	}

				    }
	            }
	        }				     
	    }
	    
	    // Float.MAX_VALUE when no image or window gave a positive zoom.
	    return (zoomFactorMin);
	}	

    /**
     * Compute the Intelligent zoom  and pan offset of the image window to display image body part
     * in the window.
     * @param imageWindow
     * @param panOffset point that receives the computed pan offset
     * @return Intelligent zoom that can be applied for Fixing Zoom 
     */
	public static float getIntelligentZoomFactor(ImageWindow imageWindow, Point panOffset)
    {
         //initialization
        float zoomFactor = 0.0F;

        //compute zoom factor.
        zoomFactor = getIntelligentZoomFactor(imageWindow);
     
        //Calculate pan offset values
        findIntelligentZoomPanoffset(zoomFactor, imageWindow, panOffset);

        return (zoomFactor);
    }
    
    
    /**
     * Compute the pan offset of the image window to display the image body part
     * in the window.
     *    
     * @param zoomFactor
     * @param imageWindow
     * @param panOffset an existing or zero initialized point value that will be set with result
     * @return the computed bounding box of the image body part
     */
    public static Rectangle findIntelligentZoomPanoffset(float zoomFactor, ImageWindow imageWindow, Point panOffset)
    {	         
        int imageWidth=0;
        int imageHeight=0;
        int bodyPartRegionLeft=0;
        int bodyPartRegionRight=0;
        int bodyPartRegionTop=0;
        int bodyPartRegionCenterX=0;
        int bodyPartRegionCenterY=0;
        int imageDisplayPointY=0;
        int viewportWidth=0;
        int viewportHeight=0;
        int currentRotation=0;
        String aLaterality=null;
        Image image = null;
        Rectangle bodyPartRegion = null;
        Renderable renderable = null;

        //If Image Frame Window is null return panOffset as zeros

        //If Intelligent Zoom is zero, return Pan Offset as zero
        if (imageWindow!=null)
        {
        	// A null panOffset is replaced by a local point, so results go only to a point the
        	// caller passed in.
        	if(panOffset == null ){
        		panOffset = new Point();
        	}
        	// A zero or negative zoom leaves the pan offset as passed. Float.MAX_VALUE, which the
        	// window overload returns when nothing qualified, still passes this check.
        	if(zoomFactor > 0.0F){
	            renderable = imageWindow.getImageFrameModel().getRenderable();
	            image = imageWindow.getImageModel();
                int frameNumber = imageWindow.getImageFrameNumber();
	            
	            if ((renderable != null) && (image != null)) {
	                if (image.getBodyPartRegionBounds()!=null) {

	                    // Separate calculation for BTO and non-standard mammo orientations,
	                    // without the wall to wall join

	                    if (image.isBreastTomoImage() ||
	                    		BTOUtilities.hasNonStandardMammoOrientation (image, frameNumber)) {
	                    	// BTO and non-standard orientations center on the body part rather
	                    	// than joining walls, and return that method's box, or null on
	                    	// failure.
	                    	return findIntelligentZoomPanoffsetForBTO (image, frameNumber, imageWindow, zoomFactor, panOffset);
                        }

	                    // BEGIN NORMAL (2D) CASE
	                    aLaterality = image.getLaterality (frameNumber);
	                    bodyPartRegion =  new Rectangle(image.getBodyPartRegionBounds());	                    
	                    // The box is now in displayed coordinates. The returned rotation reports a
	                    // mirror at 0 as 180 and a mirror at 180 as 0.
	                    currentRotation = rotateImageRegionCoordinates(imageWindow, bodyPartRegion);

	                    //Compute for and Pan offset
	                    //specify image dimension after applying intelligent zoom
	                    imageWidth = (int) (renderable.getColumns() * zoomFactor); //TODO: Need Rotation based implementation
	                    // These are unrotated sizes, so the 90 and 270 branches below use
	                    // imageWidth for the displayed height.
	                    imageHeight = (int) (renderable.getRows() * zoomFactor);
	                    
	                    //specify body part region dimension after applying intelligent zoom
	                    bodyPartRegionTop =   (int) (bodyPartRegion.getY() * zoomFactor); 
	                    bodyPartRegionLeft =   (int) (bodyPartRegion.getX() * zoomFactor); 
	                    // Example: zoom 0.5, body x 200 wide 600 gives left 100 and right 400.
	                    bodyPartRegionRight =  (int) (bodyPartRegionLeft + bodyPartRegion.getWidth() * zoomFactor);
	                    bodyPartRegionCenterX = (int) (bodyPartRegionLeft + bodyPartRegion.width / (float) 2 * zoomFactor);	                    
	                    bodyPartRegionCenterY = (int) (bodyPartRegionTop + bodyPartRegion.height / (float) 2 * zoomFactor);
	                    
	                    //specify Image window/viewport dimension
	                    viewportWidth = imageWindow.getWidth();
	                    viewportHeight = imageWindow.getHeight();
	                   
	                    // With walls joined, an L image aligns the body left edge with the
	                    // viewport left (x = -100 in the example) and an R image aligns its right
	                    // edge with the viewport right (x = -(400 - 800) = 400). Rotation 180
	                    // swaps the sides. Otherwise x = viewportWidth / 2 - centerX.
	                    if(itsBreastWallsJoinedDisplay){
		                    String[] aViewCodeACRBI_RADSEquivalents = image.getViewCodeACRBI_RADSEquivalents();
		                    if ("L".equals(aLaterality))
		                    {
		                    	if(currentRotation == 180){
		                    		panOffset.x = -(bodyPartRegionRight - viewportWidth);
		                    	}else{
		                    		panOffset.x = -bodyPartRegionLeft;
		                    	}
		                    } else if ("R".equals(aLaterality))
		                    {
		                    	if(currentRotation == 180){
		                    		panOffset.x = -bodyPartRegionLeft;
		                    	}else{
		                    		panOffset.x = -(bodyPartRegionRight - viewportWidth);
		                    	}
		                    } else if ("B".equals(aLaterality))
		                    {
		                    	// For B laterality, X keeps its incoming value; a warning is
		                    	// logged unless the first ACR BI-RADS view code is CV.
		                    	if(!"CV".equals(aViewCodeACRBI_RADSEquivalents[0])){
		                    		m_logger.warn("Unknown or undefined laterality:" + aLaterality);
		                    	}
		                    } else
		                    {
                                m_logger.warn("Unknown or undefined laterality:" + aLaterality);
		                    } 
	                    }else{
		                    // Pan relative to the body part center
		                    panOffset.x = -(bodyPartRegionCenterX - viewportWidth / 2);
	                    }	                    

	                    // Example: top 50, scaled half-height 500, viewport 600 gives centerY 550
	                    // and display point 250. With an image height of 1200, the branches below
	                    // give y = -(1200 - 250 - 600) = -350.
	                    imageDisplayPointY=(int) (bodyPartRegionCenterY - viewportHeight / (float) 2);

	                    // Covering the entire window height with image height regardless of zoom factor
	                    //Basically this is to make sure that the user can pan h and v to view the image even if the zoom
	                    //fit to entire window has been issued.
	                    if (bodyPartRegion.height > viewportHeight)  //Apply centering as recompute pan offset for  viewportHeight with respect to imageHeight
	                    {
	                        // This test compares the body part height in image pixels with the
	                        // viewport height in screen pixels.
	                        if(currentRotation == 90 || currentRotation == 270 ){
	                            panOffset.y = -(imageWidth -  imageDisplayPointY - viewportHeight);	                            
	                        }else{
	                            panOffset.y = -(imageHeight -  imageDisplayPointY - viewportHeight);	                            
	                        }	                        
	                    }else if (imageHeight > viewportHeight) //Apply centering as recompute pan offset for  viewportHeight with respect to imageHeight
	                    {
	                        if(currentRotation == 90 || currentRotation == 270){
	                            panOffset.y = -(imageWidth -  imageDisplayPointY - viewportHeight);	                            
	                        }else{
	                            panOffset.y = -(imageHeight -  imageDisplayPointY - viewportHeight);	                            
	                        }	                        
	                    }else{ //Center the non-panable image on the viewport
	                    	// Centering the whole image: height 400 in a 600 viewport gives y =
	                    	// 100.
	                    	if(currentRotation == 90 || currentRotation == 270 ){
	                    		panOffset.y = -((imageWidth- viewportHeight)/2);	                    		
	                        }else{
	                            panOffset.y = -((imageHeight- viewportHeight)/2);
	                        }	                    	

	                    }
	                }
	            }
	        }
        }
        // Null when the image has no body part region, when the renderable or image is missing, or
        // when zoom <= 0.
        return(bodyPartRegion);
    } //findIntelligentZoomPanoffset    


    /**
     * Compute the pan offset for BTO images and images with non-standard mammo orientation.
     * 
     * @param theImage
     * @param theFrameNumber
     * @param theImageWindow
     * @param theZoom
     * @param thePanOffset point that receives the computed pan offset
     * @return the bounding box of the image body part, or null on failure
     */
	private static Rectangle findIntelligentZoomPanoffsetForBTO (Image theImage, int theFrameNumber,
			ImageWindow theImageWindow, double theZoom, Point thePanOffset)
	{
		try
		{
            Renderable aRenderable = theImageWindow.getImageFrameModel().getRenderable();
            final Rectangle anImageBBox = new Rectangle ( 0, 0, aRenderable.getColumns(), aRenderable.getRows() ); //bounding box of the image

            // Get or calculate bounding box of the image body part
		
            final Rectangle aBodyPartBBox;  //bounding box of the image body part          	
	        if (theImage.getBodyPartRegionBounds() == null)
	        {
	        	aBodyPartBBox =  new Rectangle (anImageBBox);
	        }
        	else
       		{
        		aBodyPartBBox =  new Rectangle (theImage.getBodyPartRegionBounds());
        	}
	        
	        // Both boxes must be in displayed (rotated) coordinates before the centers and sizes
	        // below are read.
	        rotateImageRegionCoordinates (theImageWindow, aBodyPartBBox);
	        rotateImageRegionCoordinates (theImageWindow, anImageBBox);

			// get orientation of image to screen
			boolean aScreenRightIsPosterior = true; //default when no orientation is available
			// The image orientation is sampled through the window's presentation state. The screen
			// points (0,0) and (10,0) are mapped to patient LPH coordinates, and the sign of the y
			// part of their difference tells whether screen-right runs posterior. With no
			// orientation at all, posterior is assumed.
			ImageOrientationPositionSpacingAndSize anIOPSS = theImage.getImagePlanePositionAndBounds (theFrameNumber);
			
            // When the image orientation & position attribute is missing,
            // derive the orientation from the patient orientation string.
            if(anIOPSS==null){
	            anIOPSS = getOrientationVectorsFromOrientationString (theImage, theFrameNumber);
	        }	        

			if (anIOPSS != null)
			{
				final Point3d anLPHPoint0 = PresentationStateUtils.getPointInPatientCoordinates (theImageWindow, anIOPSS, new Point(0,0));
				final Point3d anLPHPoint1 = PresentationStateUtils.getPointInPatientCoordinates (theImageWindow, anIOPSS, new Point(10,0));
				anLPHPoint1.sub (anLPHPoint0);
				aScreenRightIsPosterior = (anLPHPoint1.y > 0.0);
			}

			// This first term puts the body part center at the window center.
			double aPanX = 0.5 * theImageWindow.getWidth() - (theZoom * aBodyPartBBox.getCenterX());
			// The body part center is measured from the last image row (height - 1 - centerY), not
			// from the top.
			double aPanY = 0.5 * theImageWindow.getHeight() - (theZoom * (anImageBBox.getHeight() - 1.0 - aBodyPartBBox.getCenterY()));
		
			// Half the free width is added or subtracted so the body part touches one side.
			// Example: width 800, zoom 0.5, body x 100 wide 600 gives 200 + 250 = 450, so the body
			// spans screen 500..800. For the anterior case, 200 - 250 = -50 gives 0..300.
			double aShift = 0.5 * theImageWindow.getWidth() - 0.5 * theZoom * aBodyPartBBox.getWidth();
			aPanX += (aScreenRightIsPosterior)? aShift : -aShift;
	
			// Point.setLocation(double, double) rounds both values to the nearest int.
			thePanOffset.setLocation(aPanX, aPanY);

			return (aBodyPartBBox);
		}
		catch (Exception ex)
		{
			// Any failure, such as a null renderable, is logged. The pan offset keeps what it held
			// before the failure, and null is returned.
			m_logger.error ("Failed to compute intelligent zoom pan/offset for BTO image", ex);
			return (null);
		}
	}

	/**
	 * Affects every later 2D intelligent zoom pan computed in the process.
	 */
	public static void setWallsJoinedDisplay(boolean displayFlag)
	{
		itsBreastWallsJoinedDisplay = displayFlag;
	}
	
	/**
	 * Transform the image regions (bounding box) coordinates according to the image presentation state:
	 *  rotate for 90, 180, 270 and flip(mirror)
	 *  The transformed bounding box will have coordinates correctly mapped to the displayed image
	 *  on the screen.
	 *  
	 * @param imageWindow
	 * @param imageRegion bounding box of the image region, transformed in place.
	 * @return the rotation value that is used to transform the coordinates
	 */
	public static int rotateImageRegionCoordinates(ImageWindow imageWindow, Rectangle imageRegion) 
	{
		boolean isFlip=false;
		short currentRotation=0;
		int imageWidth=0;
		int imageHeight=0;
		Rectangle tempRegion = null;
		PresentationState presentationState = null;
		Renderable renderable=null;
		ImageFrame imageFrameModel =null;

		if(imageWindow!=null){
			imageFrameModel = imageWindow.getImageFrameModel();
			if(imageFrameModel!=null){
                renderable = imageFrameModel.getRenderable();
			}

	        if(renderable!=null){
	        	imageWidth = renderable.getColumns();
	        	imageHeight = renderable.getRows();

	        	//Apply rotation of image	        	
	        	presentationState =imageWindow.getPresentationState();
	        	if(presentationState!=null){
		        	// A copy is required because the fields of imageRegion are overwritten while
		        	// the old values are still being read.
		        	tempRegion = new Rectangle(imageRegion);	        	
		        	
		        	//Apply rotation of image	        	
		        	currentRotation =  presentationState.getRotation();
		        	
		        	//check is flip is required
		        	isFlip = presentationState.isFlipHorizontal();	        	
		
		        	//Transform the coordinates for rotation		        	
		        	switch (currentRotation)
		        	{
			            case 0:
			            	// A horizontal mirror at 0 degrees is reported as 180. Callers only
			            	// test for 180 to pick the side of the body part, and a plain mirror
			            	// sends that side the same way.
			            	if(isFlip){
			            		//Mirror horizontally and report the result as a 180 degree rotation
			            		imageRegion.x = imageWidth - (tempRegion.x + tempRegion.width );
			            		imageRegion.y = tempRegion.y;
			                    currentRotation=180;
			            	}
			                break;
			                
			            // Example at 90 degrees without flip, for an image of 1000 columns and
			            // 2000 rows: region x100 y300 w200 h400 becomes x1300 y100 w400 h200.
			            case 90:
			                //Change X as per rotation
			           		if(isFlip){
				                imageRegion.x = tempRegion.y;
			           		}else{
				                imageRegion.x = imageHeight - (tempRegion.y + tempRegion.height );
			           		}
			           		
			                // Change width and height as per 90 or 270 rotation
			                imageRegion.width = tempRegion.height;
			                
			                // Change Y as per rotation
			                imageRegion.y = tempRegion.x;                            
			         
			                // Change  width and height according to the rotation
			                imageRegion.height = tempRegion.width;
			            	break;
			            	
			            case 180:
			            	if(!isFlip){
				                //Apply rotation of image
				                imageRegion.x = imageWidth - (tempRegion.x + tempRegion.width );
				                imageRegion.y = imageHeight - (tempRegion.y + tempRegion.height);
			            	}else{			            		
				                //rotation by 180 combined with the flip results in a vertical flip only,
				                // so X stays unchanged and the rotation is reported as 0
			                    imageRegion.y = imageHeight - (tempRegion.y + tempRegion.height);
			                    // Rotation 180 with flip reports 0, and only Y is mirrored.
			                    currentRotation=0;			                    
			            	}
			            	break;
			            case 270:
			           		if(isFlip){
					            imageRegion.x = imageHeight - (tempRegion.y + tempRegion.height);
			           		}else{
					           imageRegion.x = tempRegion.y;
			           		}			                
			                            
			                // Change width and height as per 90 or 270 rotation
			                imageRegion.width = tempRegion.height;
			                
			                // Change Y as per rotation
			                imageRegion.y = imageWidth - (tempRegion.x + tempRegion.width );               
			            
			                // Change  width and height according to the rotation
			                imageRegion.height = tempRegion.width;
			                break;
		        	}		 	        	   
	        	}	
	        }
		}    
        // The result is 0, with the region untouched, when there is no window, renderable or
        // presentation state. Any other angle is returned as given and leaves the region
        // unchanged.
        return (currentRotation);
	}	
	
    
	 /**
     * Calculates and sets the pan offset for a fixed zoom factor of
     * an image window, depending on rotation and laterality of the image
     * @param zoomFactor
     * @param imageWindow
     * @param panOffset
     * 
     */
    public static void findFixedZoomPanoffset(float zoomFactor, ImageWindow imageWindow, 
    		Point panOffset)
    { 
        int imageWidth=0;
        int imageHeight=0;
        int imageCenterX=0;
        int imageCenterY=0;
        int imageDisplayPointY=0;
        int imageDisplayPointX=0;
        int viewportWidth=0;
        int viewportHeight=0;
        int currentRotation=0;
        int aTopPanY = 0;
        PresentationState imageFrameIPS =null;
        Dimension imageDimension =null;
		Image image = null;
		Rectangle imageRegion = null;
		Renderable renderable = null;
		
		//If Image Window is null leave the pan offset unchanged
        if (imageWindow!=null)
        {
        	if(panOffset == null ){
        		panOffset = new Point();
        	}
        	// As in the intelligent zoom path, a null panOffset is replaced by a local point the
        	// caller never sees.
        	if(zoomFactor > 0.0F){
        		renderable =imageWindow.getImageFrameModel().getRenderable();
	            image = imageWindow.getImageModel();
                int frameNumber = imageWindow.getImageFrameNumber();
                imageFrameIPS = imageWindow.getPresentationState();
                if(imageFrameIPS!=null){
                	imageDimension=imageFrameIPS.getDisplaySize();
                }			
		    
			    if ((renderable != null) && (image != null) && (imageDimension != null)) {
                    // The BTO branch ends here, and the rotation-based cases below are skipped.
                    if (image.isBreastTomoImage() || BTOUtilities.hasNonStandardMammoOrientation (image, frameNumber)) {
                    	findFixedZoomPanoffsetForBTO (image, frameNumber, imageWindow, zoomFactor, panOffset);
				    	return;
                    }
			        imageRegion =  new Rectangle(0, 0, renderable.getColumns(), 
    		        		renderable.getRows());	                        
				    // Only the returned rotation and the swapped width and height of this
				    // full-image box are used.
				    currentRotation = rotateImageRegionCoordinates(imageWindow, imageRegion);
				    
				    //Compute for and Pan offset
				    //specify image dimension after applying intelligent zoom
				    imageWidth = (int) (renderable.getColumns()*zoomFactor); //TODO: Need Rotation based implementation					    
				    imageHeight = (int) (renderable.getRows()*zoomFactor);
				    
				    //specify image center after applying the zoom					    
				    imageCenterX = (int) (imageRegion.width / (float) 2 * zoomFactor);
				    imageCenterY = (int) (imageRegion.height / (float) 2 * zoomFactor);
					    
				    //specify Image window/viewport dimension
				    viewportWidth = imageWindow.getWidth();
				    viewportHeight = imageWindow.getHeight();
				    
				    // Example: image center Y 500 in a 600 viewport gives 200.
				    imageDisplayPointY=(int) (imageCenterY - viewportHeight / (float) 2);
				    imageDisplayPointX=(int) (imageCenterX - viewportWidth / (float) 2);
				    
				    //vertical pan that aligns the bottom of the displayed image with the viewport bottom
				    aTopPanY = (int)( viewportHeight - imageDimension.height*zoomFactor);
				    
				    // Images with laterality other than right keep the unchanged rotation value.
				    //	
				    String imageLaterality = image.getLaterality (frameNumber);
				    // Right images take the opposite rotation so they pan toward the other side.
				    // The mapping is 0↔180 and 90↔270.
				    if ("R".equals (imageLaterality)) {
				    	// for right images, use the opposite rotation for panning
				    	switch (currentRotation) {
				    	case 0:
				    		currentRotation = 180;
				    		break;
				    	case 90:
				    		currentRotation = 270;
				    		break;
				    	case 270:
				    		currentRotation = 90;
				    		break;
				    	case 180:
				    		currentRotation = 0;
				    		break;
				    	} // switch (currentRotation)
				    } // if RIGHT
				    
				    // aTopPanY is the viewport height minus the display size height times the
				    // zoom. For example, 600 - 1000 × 0.5 = 100. Any other rotation value leaves
				    // the pan offset unchanged.
				    switch (currentRotation)
				    {
				    	case 0: 
				    		// At 0 degrees the image is left aligned. At 180 degrees X
				    		// right-aligns it: -(imageWidth - viewportWidth).
				    		panOffset.x = 0;				    		
				    		panOffset.y = - (imageHeight - imageDisplayPointY - viewportHeight);	                            
				    		break;
				    		
				    	case 90: 
				    		panOffset.y = aTopPanY;				    		
				    		panOffset.x =  - ( imageHeight - imageDisplayPointX - viewportWidth);				    		
				    		break;
			    	
				    	case 180:
				    		panOffset.x = - (imageWidth - viewportWidth);
				    		panOffset.y = - (imageHeight - imageDisplayPointY - viewportHeight);			    		             
				    		break;
				    		
				    	case 270: 
				    		panOffset.y = - (imageWidth - viewportHeight + aTopPanY);				    		
				    		panOffset.x = - (imageHeight - imageDisplayPointX - viewportWidth);				    		
				    		break;
				    		
				    } //switch (rotation)			                            		    
			    } //if
        	}
        } //if imageWindow != null   
    } //findFixedZoomPanoffset

    
    private static void findFixedZoomPanoffsetForBTO (Image theImage, int theFrameNumber,
    		ImageWindow theImageWindow, double theZoom, Point thePanOffset)
    {
    	try
    	{
            Renderable aRenderable = theImageWindow.getImageFrameModel().getRenderable();
            final Rectangle anImageBBox = new Rectangle ( 0, 0, aRenderable.getColumns(), aRenderable.getRows() ); //bounding box of the image
            final Rectangle aBodyPartBBox;  //bounding box of the image body part
            
	        if (theImage.getBodyPartRegionBounds() == null)
	        {
	        	aBodyPartBBox =  new Rectangle (anImageBBox);
	        }
        	else
       		{
        		aBodyPartBBox =  new Rectangle (theImage.getBodyPartRegionBounds());
        	}
	        
	        rotateImageRegionCoordinates (theImageWindow, aBodyPartBBox);
	        rotateImageRegionCoordinates (theImageWindow, anImageBBox);

			// get orientation of image to screen
			ImageOrientationPositionSpacingAndSize anIOPSS = theImage.getImagePlanePositionAndBounds (theFrameNumber);
			
            // When the image orientation & position attribute is missing,
            // derive the orientation from the patient orientation string.
            if(anIOPSS==null){
	            anIOPSS = getOrientationVectorsFromOrientationString (theImage, theFrameNumber);
	        }	        

			// Without orientation data, or on an exception, the pan offset is left as it was.
			if (anIOPSS != null)
			{
				final Point3d anLPHPoint00 = PresentationStateUtils.getPointInPatientCoordinates (theImageWindow, anIOPSS, new Point(0,0));
				final Point3d anLPHPoint10 = PresentationStateUtils.getPointInPatientCoordinates (theImageWindow, anIOPSS, new Point(10,0));
				final Point3d anLPHPoint01 = PresentationStateUtils.getPointInPatientCoordinates (theImageWindow, anIOPSS, new Point(0,10));
				anLPHPoint10.sub (anLPHPoint00);
				anLPHPoint01.sub (anLPHPoint00);
				
				// Two screen steps, 10 pixels right and 10 pixels down, are mapped to the patient.
				// The anterior-posterior axis lies along whichever step moves farther in y, and
				// its sign says which way posterior lies on screen.
				boolean anAPDirectionIsHorizontal = Math.abs (anLPHPoint10.y) > Math.abs (anLPHPoint01.y);
				boolean aSignIsFlipped = (anAPDirectionIsHorizontal)? anLPHPoint10.y < 0.0 : anLPHPoint01.y < 0.0;
				
				double aPanX;
				double aPanY;
				
				if (anAPDirectionIsHorizontal)
				{
					// In the horizontal case, X pushes the body part to one side as in the
					// intelligent zoom BTO path, and Y centers the whole image.
					aPanX = 0.5 * theImageWindow.getWidth() - (theZoom * aBodyPartBBox.getCenterX());
					double aShift = 0.5 * theImageWindow.getWidth() - 0.5 * theZoom * aBodyPartBBox.getWidth();
					aPanX += (aSignIsFlipped)? -aShift : aShift;
					aPanY = 0.5 * (theImageWindow.getHeight() - (theZoom * anImageBBox.getHeight()));
				}
				else
				{
					// In the vertical case, the roles swap. The shift has the opposite sign to the
					// horizontal form, and X centers the whole image.
					aPanY = 0.5 * theImageWindow.getHeight() - (theZoom * (anImageBBox.getHeight() - aBodyPartBBox.getCenterY()));
					double aShift = -0.5 * theImageWindow.getHeight() + 0.5 * theZoom * aBodyPartBBox.getHeight();
					aPanY += (aSignIsFlipped)? -aShift : aShift;
					aPanX = 0.5 * (theImageWindow.getWidth() - (theZoom * anImageBBox.getWidth()));
				}
				
				thePanOffset.setLocation(aPanX, aPanY);
			}
    	}
    	catch (Exception ex)
    	{
    		m_logger.error ("Failed to compute fixed zoom pan/offset for BTO image", ex);
    	}
    }
    
    
     /**
     * Calculates and sets the Pan Offset to place the zoomed image at the center of the display
     * associated with specified image window
     * @param zoomFactor
     * @param imageWindow
     * @param panOffset
     */
    public static void findCenteredZoomPanOffset(float zoomFactor, ImageWindow imageWindow,
    		Point panOffset)
    {
        // Only an existing point is updated. A null point, zoom <= 0 or a missing renderable
        // leaves everything unchanged.
        if (imageWindow != null && panOffset != null && zoomFactor > 0F &&
        		imageWindow.getImageFrameModel().getRenderable() != null) {
            Renderable renderable = imageWindow.getImageFrameModel().getRenderable();
            int renderableWidth = renderable.getColumns();
            int renderableHeight = renderable.getRows();
            int currentRotation = rotateImageRegionCoordinates(imageWindow, 
            		new Rectangle( 0, 0, renderableWidth , renderableHeight));
            // Only 90 and 270 swap the sides. A mirror reported as 180 does not.
            boolean swap = currentRotation == 90 || currentRotation == 270;
            int imageWidth = (int) ((swap ? renderableHeight : renderableWidth) * zoomFactor);
            int imageHeight = (int) ((swap ? renderableWidth : renderableHeight) * zoomFactor);            
            int viewportWidth = imageWindow.getWidth();
            int viewportHeight = imageWindow.getHeight();
             
            // Pan offset as depending on viewport and image when image is centered
            panOffset.x = (viewportWidth - imageWidth) / 2;
            // Example: 1000 columns, 2000 rows, zoom 0.25 at 90 degrees gives a 500 x 250 image.
            // In an 800 x 600 viewport the offset is (150, 175). A larger image gives negative
            // offsets.
            panOffset.y = (viewportHeight - imageHeight) / 2;
        }
    }

    public static void setDefaultOrientationFor2DMammoImage 
			(Image theImage, int theFrameNumber, boolean theFlipWallToWall, Orientation theOutputOrientation)
	{
		try
		{
			// Any exception, including a null image or output, is only logged, and the output
			// orientation is then left unchanged.
			ImageOrientationRelativeToPatient anImageOrient = theImage.getImageOrientRelativeToPatient (theFrameNumber);

            // When the image orientation attribute is missing,
            // derive the orientation from the patient orientation string.
            if (anImageOrient == null)
			{
                ImageOrientationPositionSpacingAndSize anIOPSS = getOrientationVectorsFromOrientationString
                        (theImage, theFrameNumber);

                if (anIOPSS == null)
                {
                    // Without orientation data from either source, the output orientation stays as
                    // it was.
                    return;
                }

                anImageOrient = anIOPSS.getImageOrientationRelativeToPatient();
            }

            Vector3d aRowVec = anImageOrient.getRowVector();
			Vector3d aColVec = anImageOrient.getColumnVector();
			aRowVec.normalize();
			aColVec.normalize();

			boolean aNeedToRotate = false;

			// The row vector must carry the anterior-posterior (y) direction. When the column
			// vector has the larger y part, the two are swapped and a 90 degree rotation is added.
			if (Math.abs (aColVec.y) > Math.abs (aRowVec.y)) // anterior-posterior direction runs along the columns
			{
				aNeedToRotate = true;
				Vector3d aTempVec = aColVec;
				aColVec = aRowVec;
				aRowVec = aTempVec;
				// After the swap the former column vector is the row vector. It is negated so its
				// direction matches the added 90 degree rotation.
				aRowVec.negate();
			}

			String aLaterality = theImage.getLaterality(theFrameNumber);

			// Left images need a horizontal flip when the row vector points posterior (y > 0).
			// Every other laterality, null included, needs one when it points anterior (y < 0).
			boolean aFlipHorizontal =   ("L".equalsIgnoreCase (aLaterality) && aRowVec.y > 0.0)
									||  (!"L".equalsIgnoreCase (aLaterality) && aRowVec.y < 0.0);
			
			if (theFlipWallToWall)
			{
				// A wall-to-wall request inverts whatever horizontal flip the anatomy called for.
				aFlipHorizontal = !aFlipHorizontal;
			}

            boolean aFlipVertical = false;

			boolean isMLView = (BTOUtilities.IndicatorViewType.CC != BTOUtilities.getIndicatorViewType (theImage));

			// For indicator view types other than CC, the vertical flip follows the head/foot (z)
			// sign of the column vector. For CC it follows laterality and the left/right (x) sign,
			// and a laterality other than L or R never flips vertically.
			if (isMLView)
			{
			    aFlipVertical = (aColVec.z > 0.0);
			}
			else
			{
			    aFlipVertical =  ("L".equalsIgnoreCase (aLaterality) && aColVec.x > 0.0)
									|| ("R".equalsIgnoreCase(aLaterality) && aColVec.x < 0.0);
			}

			// A vertical flip equals a 180 degree rotation plus a horizontal flip. So a vertical
			// flip adds 180 to the angle and toggles the flip flag. For example, a needed rotation
			// with a vertical flip and no horizontal flip gives 270 with flip set.
			boolean aNetFlipFlag = aFlipHorizontal ^ aFlipVertical;
			// The result is only ever 0, 90, 180 or 270.
			int aNetRotationAngle = (aNeedToRotate? 90 : 0) + (aFlipVertical? 180 : 0);
			theOutputOrientation.setRotateAndFlip ((short) aNetRotationAngle, aNetFlipFlag);
			theOutputOrientation.setWallToWallFlipped (theFlipWallToWall);
		}
		catch (Exception ex)
		{
			m_logger.error ("Failed to compute Orientation for BTO image", ex);
		}
	}

	public static void setDefaultOrientationFor2DMammoImage 
		(Image theImage, int theFrameNumber, OrientationMenu.WallToWallFlip theWallToWallAlignment,
		 Orientation theOutputOrientation)
	{
		if (theImage != null && theOutputOrientation != null)
		{
		    String aLaterality = theImage.getLaterality(theFrameNumber);
			// A flip is needed when the requested wall side differs from the image side: a right
			// image with LEFT, or any non-right image (null laterality included) with RIGHT.
			boolean aFlipWallToWall = 
									  ("R".equalsIgnoreCase(aLaterality) && theWallToWallAlignment == OrientationMenu.WallToWallFlip.LEFT)
									||(!"R".equalsIgnoreCase(aLaterality) && theWallToWallAlignment == OrientationMenu.WallToWallFlip.RIGHT);
		
			if (aFlipWallToWall)
			{
				// The direction is recorded only when flipping; otherwise the orientation keeps
				// its earlier direction.
				theOutputOrientation.setWallToWallFlipDirection(theWallToWallAlignment);
			}

			setDefaultOrientationFor2DMammoImage (theImage, theFrameNumber, aFlipWallToWall, theOutputOrientation);
		}
	}
	
	/* Derives orientation vectors from the patient orientation string when the DICOM orientation information is absent. */
	public static ImageOrientationPositionSpacingAndSize getOrientationVectorsFromOrientationString (Image theImage, int theFrameNumber) 
	{
		try
		{
	        // Only MG images are accepted; a null owner also yields null.
	        if (theImage.getOwner() == null || !"MG".equalsIgnoreCase(theImage.getOwner().getModality())) {
	        	m_logger.warn ("Non-mammogram image passed to getOrientationVectorsFromOrientationString");
	        	return(null);
	        }
	       
	        String aPatientOrientation = theImage.getPatientOrientation (theFrameNumber);
	        
	        if (StringUtils.isNullOrEmpty (aPatientOrientation)) {
	        	return (null);
	        }
	        
	        // The regex "\\\\" matches one literal backslash. The string must split into exactly
	        // two parts, the row direction and the column direction; otherwise the result is null.
	        String[] aTokens = aPatientOrientation.split ("\\\\");	        
	        if (aTokens.length != 2) {
	        	return (null);
	        }
	      

	        String aRowOrient = aTokens [0];
	        String aColOrient = aTokens [1];

			// L/R map to x, P/A to y and H/F to z, with the first letter of each pair winning if
			// both appear. For example, "FL" gives (1, 0, -1), normalized to about (0.707, 0,
			// -0.707). A part with none of these letters gives a zero vector, which normalize
			// turns into NaN components.
			double L = (aRowOrient.contains ("L"))? 1.0 : (aRowOrient.contains ("R"))? -1.0 : 0.0;
			double P = (aRowOrient.contains ("P"))? 1.0 : (aRowOrient.contains ("A"))? -1.0 : 0.0;
			double H = (aRowOrient.contains ("H"))? 1.0 : (aRowOrient.contains ("F"))? -1.0 : 0.0;
			Vector3d aRowVec = new Vector3d (L, P, H);
			aRowVec.normalize();

			L = (aColOrient.contains ("L"))? 1.0 : (aColOrient.contains ("R"))? -1.0 : 0.0;
			P = (aColOrient.contains ("P"))? 1.0 : (aColOrient.contains ("A"))? -1.0 : 0.0;
			H = (aColOrient.contains ("H"))? 1.0 : (aColOrient.contains ("F"))? -1.0 : 0.0;
			Vector3d aColVec = new Vector3d (L, P, H);
			aColVec.normalize();
			
	     // Position and pixel spacing are fixed placeholders here. Only the orientation vectors
	     // come from the string.
	     return new ImageOrientationPositionSpacingAndSize
	        (
	        	new ImageOrientationRelativeToPatient (aRowVec, aColVec),
	        	new ImagePositionRelativeToPatient (0.0, 0.0, 0.0),
	        	new PixelSpacing (1.0, 1.0),
	        	1.0,
	        	1,
	        	1
	        );
		}
		catch (Exception ex)
		{
			m_logger.warn ("Could not get orientation info for image");
			return (null);
		}
	}
}
