package com.torvodor.viewer.command.image;

import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.study.model.Image;
import com.torvodor.study.model.Series;
import com.torvodor.viewer.command.ImageWindowCommandAdapter;
import com.torvodor.viewer.container.AbstractSeriesWindow;
import com.torvodor.viewer.container.ImageWindow;
import com.torvodor.viewer.container.KeyImageWindow;
import com.torvodor.viewer.container.Series2DWindow;
import com.torvodor.viewer.util.MammoUtils;

import org.apache.log4j.Logger;

/**
 * Performs invert on the paired views.
 *
 */
public class PairedInvert extends ImageWindowCommandAdapter
{
    private static final Logger itsLogger = Logger.getLogger(PairedInvert.class);
    private ImageWindow itsCurrentImageWindow;

    /**
     * Called to execute the command.
     * @param theSource The source of the ActionEvent associated with the command.
     */
    @Override
    public void execute(Object theSource)
    {
        // The window is kept in a field so that performInvertAction acts on the window of the last
        // execute.
        itsCurrentImageWindow = findImageWindow(theSource);
        performInvertAction();       
    }
        
    /**
     * Inverts the current image window and its linked image window.
     */
    public void performInvertAction()
    {
        // Without a window, nothing is inverted, not even the linked one.
        if (itsCurrentImageWindow != null)
        {
            invertImage(itsCurrentImageWindow);
            
            AbstractSeriesWindow aSeriesWindow = itsCurrentImageWindow.getSeriesWindow();
            ImageWindow aLinkedImageWindow = null;
            
            // Only a Series2DWindow has a linked window; other series windows invert just the
            // current image.
            if(aSeriesWindow instanceof Series2DWindow)
            {
                aLinkedImageWindow =  ((Series2DWindow)aSeriesWindow).getLinkedImageWindow();
            }
            if( aLinkedImageWindow != null )
            {
                // Key image windows are skipped when reached as the linked window.
                if(aLinkedImageWindow instanceof KeyImageWindow)
                {
                    itsLogger.debug("Trying to apply invert on KeyImageWindow for Lineked Image");
                }
                else
                {
                    // Each window is toggled from its own state, so linked windows whose invert
                    // states differ stay different.
                    invertImage(aLinkedImageWindow);
                }
            }
        }
    }
    
	public String getMouseModeNameOverride()
	{
		return "mouseModeInvert";
	}

    /**
     * Invert the image.
     * @param theImageWindow The ImageWindow.
     */
    private void invertImage(ImageWindow theImageWindow)
    {
        boolean aModalityMG = false;
        boolean isRegionDetect = false;
        PresentationState aPresentationState = theImageWindow.getPresentationState();
        boolean isMonochrome1Image  = theImageWindow.isPhotometricInterpretationMonochrome1();
        
        Image anImage = theImageWindow.getImageModel();
        
        if (anImage != null)
        {
            Series aSeries = anImage.getOwner();
            isRegionDetect = anImage.isTissueRegionDetectionSucceded();
            if (aSeries != null)
            {
                // MG-workflow series use the three-state intelligent invert; everything else uses
                // a plain toggle.
                aModalityMG = MammoUtils.isMGWorkflowSupported(aSeries.getModality());
            }

        }

        
        if (aPresentationState != null)
        {
            if (!aModalityMG)
            {
                /*MONOCHROME1 Images are already inverted so no need to apply the invert from UI*/
                boolean anInvert = isMonochrome1Image ? aPresentationState.isInvert() : !aPresentationState.isInvert(); 
                aPresentationState.setInvert(anInvert);
            }
            else
            {
                setIntelligentInvert(aPresentationState , isRegionDetect, isMonochrome1Image) ;
            }
        }
    }

    /**
     * Apply intelligent invert to mammo images.
     * available options: No Invert, Intelligent Invert, Invert.
     *        1. If Invert & AutoInvert are disabled, then Set autoinvert to true.
     *        2. Else If invert =true & isAutoInvert = true; then Set autoInvert to false and Set invert to true.
     *        3. Else If invert =false & AutoInvert =false; then Set autoinvert to false and Set invert to false.
     *        4. If one function is already disabled then we need to disable another function
     *        5. For Monochrome1 images, the invert is already set to true and we dont need to apply it again.
     *        
     * @param thePresentationState The PresentationState to update.
     * @param isRegionDetect Whether tissue region detection succeeded for the image.
     * @param isMonochrome1Image Whether the image is MONOCHROME1.
     */
    private void setIntelligentInvert(PresentationState thePresentationState, boolean isRegionDetect, boolean isMonochrome1Image)
    {
        boolean aValue = false;
        boolean aValueAutoInvert = false;
        boolean aIPSAutoInvert = thePresentationState.isAutoInvert();

        // For a non-MONOCHROME1 image this is true when invert is currently off.
        boolean aPSInvert = isMonochrome1Image? thePresentationState.isInvert() : !thePresentationState.isInvert();

        //If invert is enable, then enable intelligent invert
        if (aPSInvert && (!aIPSAutoInvert))
        {
            aValueAutoInvert = true;
            itsLogger.debug ("Intelligent invert option is selected");

        }
        // intelligent invert is toggle from enable to disable
        else if (aIPSAutoInvert)
        {
            aValueAutoInvert = false;
            itsLogger.debug ("No invert option is selected");
        }
        // If Intelligent invert is enabled and region detection did not succeed, apply full invert on image
        if (aValueAutoInvert && (!isRegionDetect))
        {
            aValue =true;
            aValueAutoInvert =false;
            itsLogger.debug ("Full invert option is selected");

        }
        /*MONOCHROME1 Images are already inverted so no need to apply the invert from UI*/
        aValue  = isMonochrome1Image ? !aValue : aValue;
        thePresentationState.setInvert(aValue);
        thePresentationState.setAutoInvert(aValueAutoInvert);
        itsLogger.debug ("Image invert is completed");
        
    }
}
