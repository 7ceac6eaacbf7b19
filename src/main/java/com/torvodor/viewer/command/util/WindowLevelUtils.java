package com.torvodor.viewer.command.util;

import com.torvodor.dicomproxy.DICOMDataObjectProxy;
import com.torvodor.preferences.PreferenceManager;
import com.torvodor.study.model.EnhancedMultiFrameModule;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.util.StringUtils;
import com.torvodor.util.WindowCenter;
import com.torvodor.util.WindowCenterWidthExplanation;
import com.torvodor.util.WindowWidth;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.DragAndDropWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.threed.SeriesMprFusionWindow;
import com.torvodor.viewer.model.ImageSetElement;
import com.torvodor.viewer.model.ReadOnlyImageSet;
import com.torvodor.viewer.synth.preferences.ModalitySpecificPreferences;

import org.apache.log4j.Logger;

/**
 * Provides utility methods related to window and level.
 */
public class WindowLevelUtils
{
    private static Logger itsLogger = Logger.getLogger(WindowLevelUtils.class);

    /**
     * Checks if the window (ImageWindow or AbstractSeriesWindow) uses the range
     * of the image when calculating window and level.
     * 
     * @param window the ImageWindow or AbstractSeriesWindow
     * @return true if the window uses the range, false otherwise
     * @see #imageUsesRange(Image)
     */
    public static boolean windowUsesRange(DragAndDropWindow window)
    {
        // Delegates with overlay false, so a fusion window is judged by its underlay image.
        return(windowUsesRange(window, false));
    }

    /**
     * Checks if the window (ImageWindow or AbstractSeriesWindow) uses the range
     * of the image when calculating window and level.
     * 
     * @param window the ImageWindow or AbstractSeriesWindow
     * @param overlay true if using the overlay image, false if using the underlay
     * image (underlay could actually be the only image). Only applicable
     * to SeriesMprFusionWindow.
     * @return true if the window uses the range, false otherwise
     * @see #imageUsesRange(Image)
     */
    public static boolean windowUsesRange(DragAndDropWindow window, boolean overlay)
    {
        // The image is null for other window types or an empty image set, and imageUsesRange then
        // returns false.
        Image anImage = getImageFromWindow(window, overlay);

        return(imageUsesRange(anImage));
    }

    /**
     * Checks if the window (ImageWindow or AbstractSeriesWindow) contains a PET image.
     * 
     * @param window the ImageWindow or AbstractSeriesWindow
     * @return true if the first image in the window is a PET image, false otherwise
     */
    public static boolean windowContainsPETImage(DragAndDropWindow window, boolean overlay)
    {
        // Stays false when no image can be found in the window.
        boolean result = false;

        Image anImage = getImageFromWindow(window, overlay);
        if (anImage != null)
        {
            result = anImage.isPETImage();
        }

        return(result);
    }

    /**
     * @param overlay true if using the overlay image, false if using the underlay
     * image (underlay could actually be the only image). Only applicable
     * to SeriesMprFusionWindow.
     */
    private static Image getImageFromWindow(DragAndDropWindow window, boolean overlay)
    {
        // Returns null for a window that is neither an ImageWindow nor an AbstractSeriesWindow,
        // and for a series window whose image set is null, empty or has a null first element.
        Image image = null;

        if (window instanceof ImageWindow)
        {
            image = ((ImageWindow)window).getImageModel();
        }
        else if (window instanceof AbstractSeriesWindow)
        {
            AbstractSeriesWindow seriesWindow = (AbstractSeriesWindow)window;
            // use the first image in the series (not the current image)
            ReadOnlyImageSet imageSet = null;
            // The overlay flag only matters for SeriesMprFusionWindow; any other series window
            // always uses its main image set.
            if (overlay && seriesWindow instanceof SeriesMprFusionWindow)
            {
                imageSet = ((SeriesMprFusionWindow)seriesWindow).getImageSetOverlay();
            }
            else
            {
                imageSet = seriesWindow.getImageSet();
            }

            // The frame count is checked before asking for element 0, so an empty set yields null.
            if (imageSet != null && imageSet.getImageFrameCount() > 0)
            {
                ImageSetElement imageSetElement = imageSet.getImageSetElement(0);
                if (imageSetElement != null)
                {
                    image = imageSetElement.getImage();
                }
            }
        }
        return(image);
    }

    /**
     * Checks if the image uses the range when window and level gets recalculated.
     * 
     * @return true if the image uses the range, false otherwise
     */
    public static boolean imageUsesRange(Image image)
    {
        // Returns false without a preference lookup for a null image, an image with no owner
        // series, or a null or empty modality.
        boolean usesRange = false;

        if (image != null)
        {
            Series series = image.getOwner();
            if (series != null)
            {
                String modality = series.getModality();
                if (!StringUtils.isNullOrEmpty(modality))
                {
                    // Per-modality "useWindowRange" preference, falling back to the modality's
                    // default from ModalitySpecificPreferences when not set.
                    usesRange = PreferenceManager.getInstance().
                            getPreferenceForModalityAsBoolean(
                                    "useWindowRange",
                                    modality,
                                    ModalitySpecificPreferences.
                                                getDefaultModalityPreference(
                                                        "useWindowRange",
                                                        modality));
                }
            }
        }
        return(usesRange);
    }

    /**
     * Example: center 40, width 400 gives lower -160 and upper 240.
     */
    public static double getLowerFromCenterAndWidth(double center, double width)
    {
        return(center - (width / 2.0));
    }

    public static double getUpperFromCenterAndWidth(double center, double width)
    {
        return(center + (width / 2.0));
    }

    /**
     * Inverse of the two methods above: lower -160, upper 240 gives center 40 and width 400.
     */
    public static double getCenterFromLowerAndUpper(double lower, double upper)
    {
        return((upper + lower) / 2.0);
    }

    public static double getWidthFromLowerAndUpper(double lower, double upper)
    {
        return(upper - lower);
    }

    /**
     * Reads the window center, width and explanation stored in the DICOM object
     * into the given outputs. The outputs are cleared first; for enhanced
     * multi-frame objects the per-frame VOI LUT values are used when present.
     */
	public static void getSystemGeneratedCenterAndWidth( 
			 DICOMDataObjectProxy theDDO
			 , int theFrameNumber
			 , WindowCenter theOutputWindowCenter
			 , WindowWidth theOutputWindowWidth
			 , WindowCenterWidthExplanation theOutputWindowCenterWidthExplanation
			)
	{
            // Outputs are cleared first so that a null object or a missing value leaves them empty
            // rather than holding earlier data.
            if( theOutputWindowCenter != null )       
                theOutputWindowCenter.setData(""); 

            if( theOutputWindowWidth != null )       
                theOutputWindowWidth.setData(""); 

            if( theOutputWindowCenterWidthExplanation  != null )       
                theOutputWindowCenterWidthExplanation.setData(""); 

            // With no object, all non-null outputs stay empty.
            if( theDDO == null )
                return;

            try
            {
                String 
                      aWindowCenterString = ""
                    , aWindowWidthString = ""
                    , anExplanationString = ""
                    ; 

                // The SOP class decides whether values come from the per-frame VOI LUT sequence or
                // the top-level attributes.
                String aSOPClassUID = theDDO.getString("SOPClassUID");

                // Extract Center and Width
                if( Image.isEnhancedMultiFrameSOPClass(aSOPClassUID) == false )
                {
                    aWindowCenterString = theDDO.getString("WindowCenter");
                    aWindowWidthString  = theDDO.getString("WindowWidth");
                    anExplanationString = theDDO.getString("WindowCenterWidthExplanation");
                }
                else
                {
                    // theFrameNumber selects which frame's VOI LUT values are read.
                    aWindowCenterString = EnhancedMultiFrameModule.getAttribute("FrameVOILUTSequence"
                            , "WindowCenter", theDDO, theFrameNumber);         

                    aWindowWidthString = EnhancedMultiFrameModule.getAttribute("FrameVOILUTSequence"
                            , "WindowWidth", theDDO, theFrameNumber);         

                    anExplanationString = EnhancedMultiFrameModule.getAttribute("FrameVOILUTSequence"
                            , "WindowCenterWidthExplanation", theDDO, theFrameNumber);    

                    // fallback to non - enhanced multi frame  module
                    if( StringUtils.isNullOrEmpty(aWindowCenterString) 
                            && StringUtils.isNullOrEmpty(aWindowWidthString) )
                    {
                        aWindowCenterString = theDDO.getString("WindowCenter");
                        aWindowWidthString  = theDDO.getString("WindowWidth");
                        anExplanationString = theDDO.getString("WindowCenterWidthExplanation");
                    }
                }

                // Each output is set only when its value is non-empty and the output is non-null;
                // otherwise it keeps the empty value from the start.
                if( StringUtils.isNullOrEmpty(aWindowCenterString) == false && theOutputWindowCenter != null )       
                    theOutputWindowCenter.setData(aWindowCenterString); 

                if( StringUtils.isNullOrEmpty(aWindowWidthString) == false && theOutputWindowWidth != null )      
                    theOutputWindowWidth.setData(aWindowWidthString); 

                if( StringUtils.isNullOrEmpty(anExplanationString) == false && theOutputWindowCenterWidthExplanation != null ) 
                    theOutputWindowCenterWidthExplanation.setData(anExplanationString); 
            }
            catch (Exception ex)
            {
                 // Errors are logged, not rethrown. Outputs keep whatever was already written, at
                 // least the empty values set at the start.
                 itsLogger.error("Error while getting system generated center and width", ex);
            }
        
	}
}
