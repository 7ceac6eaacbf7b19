package com.torvodor.renderer;

import com.torvodor.preferences.PreferenceUtilities;
import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.marktation.BreastLandmarks;
import com.torvodor.renderer.presentation.marktation.BreastLocalization;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * The base class for classes that render DICOM images
 * <p>
 * Create concrete subtypes of this class to render DICOM images into different targets.
 * See {@link AMCanvasRenderer}, and {@link AMFileRenderer} for additional details.
 * <P>
 * Methods on this class should be called from a single thread only.
 * It is not thread safe. Callers are required to ensure that access to this class
 * is synchronized.
 * <p>
 */

public class AMBufferRenderer
{

    /**
     * Address of the native peer; 0 means no peer, or that it has been disposed. Methods that
     * reach native code check for 0 first and throw RendererException. dispose() sets it back to
     * 0, which makes a second dispose() a no-op.
     */
    protected long itsNativePtr = 0;
    /**
     * Must be initialized before the static block below, because both init methods log through it.
     */
    private static Logger itsLogger = Logger.getLogger(AMBufferRenderer.class);

    /** Renderer Edge Detector version, initialized from native renderer**/
    private static int itsEdgeDetectorVersion = 0;

    /** Fonts used in the presentation states */
    private static final String[] itsSupportedFontStyles = new String[] { "HILITE_", "HILITESM_", "HILITELG_", "BOLDHILITE_", "BOLDHILITESM_", "BOLDHILITELG_", "BOLDWHITESM_", "BOLDWHITEREG_", "BOLDWHITELG_" };

    /**
     * Default threshold. It is also the fallback when the preference is missing, out of range or
     * unparsable. It must stay declared above the static block: static initializers run in textual
     * order, so a declaration placed after the block would overwrite the loaded value with 0.1.
     */
    private static double itsEdgeDetectorThresholdValue = 0.1;

    /**
     * Runs once when the class is loaded, before any renderer is constructed. A failure in either
     * step is logged and leaves the default in place, so class loading does not fail.
     */
    static
    {
        initEdgeDetectorVersion();
        initEdgeDetectorThresholdValue();
    }

    /**
     * Constructor
     */
    public AMBufferRenderer(double theRescaleSlopeNormalizer)
            throws RendererException, RendererFatalException
    {
        // The native factory returns 0 on failure. In that case no peer exists and the constructor
        // throws, so no instance holds a zero pointer.
        itsNativePtr = TorvodorNativeRenderer.createBufferRenderer(theRescaleSlopeNormalizer);
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
    }

    /**
     * Constructor that uses a <code>DICOMObjectProxy</code> model
     * and a frame number to initialize <code>this</code> instance of the class
     *
     * @param theDDOHandle Handle of a DicomDataObject
     *
     * @throws RendererException if an error condition occurs with the renderer,
     * such as a null pointer.
     * @throws RendererFatalException if a fatal (unrecoverable) condition occurs
     * with the renderer, such as the renderer is in an Invalid state.
     */
    public AMBufferRenderer(long theDDOHandle, int theFrameNumber,
            long theRenderable, double theRescaleSlopeNormalizer)
            throws RendererException, RendererFatalException
    {
        itsNativePtr =
            TorvodorNativeRenderer.createBufferRendererWithModel(
                theDDOHandle, theFrameNumber, theRenderable, theRescaleSlopeNormalizer);
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
    }

    /**
     * Used by subclasses that create their own native peer. From here on this object owns the
     * pointer, and dispose() deletes it. A zero pointer is rejected at once.
     */
    protected AMBufferRenderer(long theNativePointer)
            throws RendererException
    {

        itsNativePtr = theNativePointer;

        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
    }
    
    
    /**
     * Initialize edge detector version through JNI method.
     * Edge detector version is global for renderer and should be called
     * once when the class is loaded.
     *
     */
    private static void initEdgeDetectorVersion() {
        try
        {
            // On RendererException the version stays 0, and the error is logged rather than
            // rethrown.
            itsEdgeDetectorVersion = TorvodorNativeRenderer.getBodyPartEdgeDetectorVersion();
        }
        catch (RendererException anException)
        {
            itsLogger.error("run : Caught Renderer Exception", anException);
        }
    }
    private static void initEdgeDetectorThresholdValue() {
        // Starts from the current default, so any exception below leaves the threshold unchanged.
        double anEdgeDetectorThresholdValue = itsEdgeDetectorThresholdValue;
        try{
            // The current default is passed as the fallback string, so with no setting the parse
            // below yields 0.1.
            String anEdgeDetectorThresholdPropertyValue = PreferenceUtilities.getFromSystemOrServer("com.torvodor.viewer.edgedetector.default_roithreshold_value", 
                    "Viewer.EdgeDetector.DefaultROIThresholdValue", String.valueOf(itsEdgeDetectorThresholdValue));

            // Surrounding whitespace is trimmed before parsing. For example " 0.25 " becomes 0.25.
            // Non-numeric text throws NumberFormatException, which the catch below handles by
            // keeping the default.
            anEdgeDetectorThresholdValue = Double.valueOf(anEdgeDetectorThresholdPropertyValue.trim());
            // Both bounds are inclusive: 0.0 and 1.0 are accepted. For example, 1.5 is logged and
            // replaced by 0.1.
            if(anEdgeDetectorThresholdValue < 0.0 || anEdgeDetectorThresholdValue > 1.0){
                itsLogger.warn("EdgeDetectorThresholdValue is not valid (" + anEdgeDetectorThresholdValue + "). The value should be 0 to 1. Setting to the default value as " +itsEdgeDetectorThresholdValue);
                anEdgeDetectorThresholdValue = itsEdgeDetectorThresholdValue;
            }
        }catch (Exception anException){
            itsLogger.error(anException.getMessage(), anException);
        }
        // The static field is written only once, after validation, so it never holds an
        // out-of-range parsed value.
        itsEdgeDetectorThresholdValue = anEdgeDetectorThresholdValue;
    }
    
    /***
     * Retrieve global renderer edge detector version set by the native renderer
     * 
     * @return  Integer value of edge detector version.
     */
    public static int getEdgeDetectorVersion(){
        return itsEdgeDetectorVersion;
    }

    /**
     * After changing the value of a field on a DICOMObjectProxy, call this
     * method to allow the AMRenderer to retrieve data for the renderer.
     *
     * @param theFrameNumber the frame number to use
     *
     * @param theDICOMObjectProxyHandle Handle of a DICOMObjectProxy
     * 
     * @param thePresentationState PresentationState object having the PR attributes.
     *  
     * @throws RendererException if an error condition occurs with the renderer, such 
     * as a null pointer.
     * @throws RendererFatalException if a fatal (unrecoverable) condition occurs
     * with the renderer, such as the renderer is in an Invalid state.
     */
    public boolean initializePresentationState(long theDICOMObjectProxyHandle,
            int theFrameNumber, long theRenderable, PresentationState thePresentationState)
            throws RendererException, RendererFatalException
    {
        // Checked before the native call, so a disposed renderer raises RendererException instead
        // of passing a zero pointer to native code.
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        return TorvodorNativeRenderer.initializePresentationState(
                itsNativePtr,
                theDICOMObjectProxyHandle,
                theFrameNumber, 
                theRenderable, 
                thePresentationState);
    }

    /**
     * Sets the presentation state of the model
     * 
     * @param thePresentationState PresentationState class instance having all the presentation attributes.
     * @param theIPSOverlayInterface Interface implementation to interact with the IPS Utility native calls.
     * 
     * @throws RendererException if an error condition occurs with the renderer, such as a null pointer.
     */
    public boolean setPresentationState(PresentationState thePresentationState,
            IPSOverlayInterface theIPSOverlayInterface)
            throws RendererException
    {
    	// Same as the three-argument form with DICOM print fonts turned off.
    	return setPresentationState(thePresentationState, theIPSOverlayInterface, false);
    }    
    
    
    /**
     * Sets the presentation state of the model
     * 
     * @param thePresentationState PresentationState class instance having all the presentation attributes.
     * @param theIPSOverlayInterface Interface implementation to interact with the IPS Utility native calls.
     * @param useDicomPrintFont Indicates whether the dicom print fonts must be used to render the overlay text. 
     * 
     * @throws RendererException if an error condition occurs with the renderer, such as a null pointer.
     */
    public boolean setPresentationState(PresentationState thePresentationState,
            IPSOverlayInterface theIPSOverlayInterface, boolean useDicomPrintFont)
            throws RendererException
    {
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        
        return TorvodorNativeRenderer.setPresentationState(
                itsNativePtr,
                thePresentationState,
                theIPSOverlayInterface,
                useDicomPrintFont
        );
    }

    /**
     * Renders the current image in a buffer that is returned to the caller.
     *
     * @param theWindowWidth the area width to render in
     *
     * @param theWindowHeight the area height to render in
     *
     * @throws RendererException if an error condition occurs with the renderer,
     * such as a null pointer.
     */
    public ByteBuffer renderInBuffer(int theWindowWidth, int theWindowHeight)
            throws RendererException, RendererFatalException
    {
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        return TorvodorNativeRenderer.renderInBuffer(itsNativePtr,
                theWindowWidth, theWindowHeight);
    }

    /**
     * Get scaled pixel value at specified location
     *
     * @param theX x screen coordinate.
     *
     * @param theY y screen coordinate.
     *
     * @return double value of pixel at specified location
     *
     * @throws RendererException if an error condition occurs with the renderer,
     * such as a null pointer.
     *
     * NOTE: this is NOT thread safe as the callback buffer would change
     *       while still doing transform.  Should add some kind of thread lock
     *       if multiple threads would call this concurrently.
     */
    public double getScaledPixelValue(int theX, int theY)
            throws RendererException, RendererFatalException
    {
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        return TorvodorNativeRenderer.getScaledPixelValue(itsNativePtr, theX, theY);
    }

    /**
     * Get pixel statistics of an area
     *
     * @param theX x screen coordinate.
     *
     * @param theY y screen coordinate.
     *
     * @param theWidth
     *
     * @param theHeight
     *
     * @return double[] return code,count,mean,sd
     *
     * @throws RendererException if an error condition occurs with the renderer,
     * such as a null pointer.
     */
    public double[] getPixelStatistics(int theX, int theY, int theWidth, int theHeight)
            throws RendererException, RendererFatalException
    {
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        return TorvodorNativeRenderer.getPixelStatistics(itsNativePtr, theX, theY, theWidth, theHeight);
    }

    /**
     * Get pixel values without applying the scaling function
     *
     * @param theX x screen coordinate.
     *
     * @param theY y screen coordinate.
     *
     * @param theWidth
     *
     * @param theHeight
     *
     * @return int array of pixel values
     *
     * @throws RendererException if an error condition occurs with the renderer,
     * such as a null pointer.
     */
    public int[] getPixelValuesInEllipse(int theX, int theY, int theWidth,
            int theHeight) throws RendererException, RendererFatalException
    {
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        return TorvodorNativeRenderer.getPixelValuesInEllipse(itsNativePtr, theX, theY,
                theWidth, theHeight);
    }

    /**
     * Retrieve System generated window and level
     * \param theValues array that the computed values are set into
     * \return true if successfully retrieved, false else
     */
    public boolean getSystemGeneratedWindowLevel(int[] theValues)
    throws RendererException, RendererFatalException
    {
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        return TorvodorNativeRenderer.getSystemGeneratedWindowLevel(itsNativePtr, theValues);
    }

    /**
     * Returns the system window/level, with window in theValues[0] and level in theValues[1].
     * theValues needs at least two elements, or the check below throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean getBestSystemGeneratedWindowLevel(int[] theValues)
    throws RendererException, RendererFatalException
    {
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        boolean aSystemGeneratedWindowLevel = 
        	TorvodorNativeRenderer.getSystemGeneratedWindowLevel(itsNativePtr, theValues);
        
        //
        // If the system level is 0,0 fall back to the auto generated window and level.
        //
        if (theValues[0] == 0 && theValues[1] == 0)
        {
        	return getAutoGeneratedWindowLevel(theValues);
        }
        else 
        {
        	return aSystemGeneratedWindowLevel;
        }
    }
    
    /**
     * Retrieve Min and Max Scaled pixel values
     * \param theValues array that the computed values are set into
     * \return true if successfully retrieved, false else
     */
    public boolean getMinMaxWindowLevel(int[] theValues)
    throws RendererException, RendererFatalException
    {
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        return TorvodorNativeRenderer.getMinMaxWindowLevel(itsNativePtr, theValues);
    }

    /**
     * Retrieve Min and Max Raw pixel values
     * \param theValues array that the computed values are set into
     * \return true if successfully retrieved, false else
     */
    public boolean getMinMaxPixelValue(int[]theValues) throws RendererException
    {
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        return TorvodorNativeRenderer.getMinMaxPixelValue(itsNativePtr, theValues);
    }


    /**
     * Get an automatically computed window and level using renderer magic
     *
     * @param theValues array that the computed values are set into
     * (Window is set in array location 0 and Level is set in array loc 1)
     */
    public boolean getAutoGeneratedWindowLevel(int[] theValues)
    throws RendererException, RendererFatalException
    {

        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        return TorvodorNativeRenderer.getAutoGeneratedWindowLevel(itsNativePtr, theValues);
    }

    /**
     * Get window and level of selected ROI for current image model
     *
     * @param theValues array of window and level (set by renderer)
     *
     * @param theX x starting screen coordinate.
     *
     * @param theY y starting screen coordinate.
     *
     * @param theWidth
     *
     * @param theHeight
     *
     * @return true if the values obtained is valid
     */
    public boolean getROIWindowLevel(int[] theValues, int theX, int theY, int theWidth,
            int theHeight)
        throws RendererException, RendererFatalException
    {

        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        return TorvodorNativeRenderer.getROIWindowLevel(itsNativePtr, theValues, theX, theY,
                theWidth, theHeight);
    }


    /**
     * Perform Body part detection and edge detection of the image
     *
     * @param theRegionInfoFilePath  Path for the file to create holding information about
     *  boundaries of the body part regions in the image.
     *
     * @return edge detection results. Semi-colon delimited string of edges detected for
     *  each region.
     *
     * @throws RendererException if an error condition occurs with the renderer,
     * such as a null pointer.
     */
    public String detectBodyPartRegionAndPersistToFile(String theRegionInfoFilePath)
            throws RendererException
    {
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        return TorvodorNativeRenderer.detectBodyPartRegionAndPersistToFile(itsNativePtr,
                theRegionInfoFilePath);

    }


    /**
     * Detect breast edges using iReadMammo algorithm
     *
     *
     * @return edge detection results. Semi-colon delimited string of edges detected 
     *
     * @throws RendererException if an error condition occurs with the renderer,
     * such as a null pointer.
     */
    public String detectBodyPartEdgesUsingIReadMammo() throws RendererException {
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        // Passes the threshold loaded at class load time, so a changed preference takes effect
        // only after the class is reloaded.
        return TorvodorNativeRenderer.detectBodyPartEdgesUsingIReadMammo(itsNativePtr, itsEdgeDetectorThresholdValue);
    }
    
    
    /**
     * Perform breast body part edge detection and persist in DicomDataObject.
     * 
     * @return true if body part edge is detected successfully. 
     * @throws RendererException
     */
    public boolean detectBodyPartEdgesAndPersistInDICOMObject() throws RendererException {
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        return TorvodorNativeRenderer.detectBodyPartEdgesAndPersistInDICOMObject(itsNativePtr);
    }

    /**
     * Create a shallow image having breast Localization marks displayed on it.
     * 
     * @param nativeHandle handle for database objects of Localization image and CADSt.
     * @param theBreastLocalization Class containing point values localized.
     * @param ipsilateralViewNativeHandle handle of the displayed image (optional).
     * @return <code>int</code> of the return success or fail status of operation.
     */
    public int createLocalizationImageAndPoint(
            long nativeHandle,
            BreastLocalization theBreastLocalization,
            long ipsilateralViewNativeHandle
    ) {
        return TorvodorNativeRenderer.createLocalizationImageAndPoint(
                itsNativePtr,
                nativeHandle, 
                theBreastLocalization, 
                ipsilateralViewNativeHandle
        );
    }    

    public int setBreastLandmarks(long nativeHandle, BreastLandmarks landmarks) { 
        return TorvodorNativeRenderer.
            setBreastLandmarksForShallowLocalizationImage(
                    itsNativePtr,
                    nativeHandle, 
                    landmarks);
    }
    

    /**
     * 
     * Update shallow tomo Localization image's landmarks 
     */
    public int setBreastLandmarksForTomo(
        long nativeHandle,
        double thePixelSpacing,
        double[] theImageOrientation,
        double thePositionerAngle, 
        BreastLandmarks landmarks) {
       return TorvodorNativeRenderer.setBreastLandmarksForShallowTomoLocalizationImage(
               itsNativePtr, 
               nativeHandle, 
               thePixelSpacing, 
               theImageOrientation,
               thePositionerAngle,
               landmarks
       );
    }

    public int createTomoLocalizationImage(
        long theNativeHandle, 
        double thePixelSpacing, 
        double[] theImageOrientation, 
        double thePositionerAngle) {
        return TorvodorNativeRenderer.createTomoLocalizationImage(
                itsNativePtr, 
                theNativeHandle, 
                thePixelSpacing, 
                theImageOrientation, 
                thePositionerAngle);
    }


    /**
     * Upload 2D tomo slice to file renderer.
     * 
     * @param theNativeHandle
     *            Handle of tomo stack
     * @param theImageID
     *            ImageID after uploading
     * @param theFrameNumber
     *            the frame number to use
     * @param theIsLastSlice
     *            Indicates it is last slice to be uploaded.
     * @param theFilePathToMIPDump
     *            A file path to dump the MIP x-ray images.
     * */
    public boolean uploadTomoSlice(
            long theNativeHandle, 
            int theImageID,
            int theFrameNumber, 
            boolean theIsLastSlice, 
            String theFilePathToMIPDump) {
        return TorvodorNativeRenderer.uploadTomoSlice(
                itsNativePtr, 
                theNativeHandle,
                theImageID, 
                theFrameNumber,
                theIsLastSlice,
                theFilePathToMIPDump);
    }


    /**
     * Dispose of the renderer and the native peer
     * Each renderer instance should be disposed after use.
     */
    public synchronized void dispose()
    throws RendererException, RendererFatalException
    {
        // Synchronized and idempotent: the native peer is deleted at most once. Resetting to 0L
        // makes later calls fail fast and lets finalize() skip cleanup.
        if (itsNativePtr != 0)
        {
            TorvodorNativeRenderer.deleteRenderer(itsNativePtr);
            itsNativePtr = 0L;
        }
    }

    /**
     * Retrieves information about the number of times each renderer method was
     * called and the amount of time required to call the methods
     */
    public static String getPerformanceInfo()
            throws RendererException
    {
        // Builds an HTML table with five columns. The native text is inserted verbatim between the
        // header row and the closing tag, so it must consist of table rows to display correctly.
        StringBuffer aBuffer = new StringBuffer();
        String aTableHeader = "<TABLE cellSpacing=0 cellPadding=0 width=\"100%\" border=1>";
        aBuffer.append(aTableHeader);

        String aRowHeader = "<tr bgcolor=#696969><td>AMRenderer</td><td>Avg</td><td>Count</td><td>Max</td><td>Min</td></tr>";
        aBuffer.append(aRowHeader);

        String aPerformanceInfo = TorvodorNativeRenderer.getPerformanceInfo();
        aBuffer.append(aPerformanceInfo);

        aBuffer.append("</table>");
        return aBuffer.toString();
    }

    /**
     * Resets the renderer performance data
     */
    public static void resetPerformanceInfo() throws RendererException
    {
        TorvodorNativeRenderer.resetPerformanceInfo();
    }

    /**
     * Verify implicit object has been destroyed
     *
     * @remarks none
     */
    @Override
    public void finalize() throws Throwable
    {
        // Safety net only: it acts only when dispose() was never called. Exceptions are logged and
        // not rethrown, so super.finalize() still runs.
        if (itsNativePtr != 0)
        {
            itsLogger.warn("finalize called prior to dispose() being called, "
                    + "design pattern not followed, possible memory leak");
            try
            {
                this.dispose();
            }
            catch (RendererException anException)
            {
                itsLogger.error(anException.getMessage(), anException);
            } catch (RendererFatalException anException)
            {
                itsLogger.error(anException.getMessage(), anException);
            }
        }
        super.finalize();
    }

    /**
     * Retrieves the font styles supported in the presentation states
     * 
     * @return Array of font styles supported
     */
    public static String[] getSupportedFontStyles() {
    	// Returns the shared static array itself. A caller that modifies it changes the list seen
    	// by every other caller.
    	return itsSupportedFontStyles;
    }    
    
    /**
     * Initializes the Presentation states fonts.
     */
    public static void initPresentationFonts() {
    	TorvodorNativeRenderer.initPresentationFonts();
    }
    

    /**
     * Retrieve the pixel data that that was calculated giving the mask and optionally 
     * two series such as CT and PET. The mask will be applied to the series, and when
     * two series are specified the first series will be used as the amin and the second 
     * will be the mask. 
     * 
     * \param theDDOHandle handle of a DicomDataObject
     * \param theWindowWidth width of the current presentable area
     * \param theWindowHeight height of the current presentable area
     * \return pixel data
     */
    public ByteBuffer getMaskedPixelData(long theDDOHandle,
            int theWindowWidth, int theWindowHeight) throws RendererException,
            RendererFatalException {
        if (itsNativePtr == 0)
        {
            throw new RendererException("itsNativePtr is null");
        }
        return TorvodorNativeRenderer.getMaskedPixelData(itsNativePtr, theDDOHandle,
        		theWindowWidth, theWindowHeight);
    }    
}
