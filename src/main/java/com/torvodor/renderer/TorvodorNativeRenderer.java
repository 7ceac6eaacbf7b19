/*
 * Declares the Java side of the native imaging library as static native methods, plus one plain
 * static method. Loading the class first loads four native libraries and then runs the native
 * initialiser, so no method here can run before that has finished. A renderer is referred to by
 * the long that a create method returns; the other renderer methods take it back as theNativePtr.
 * AMThumbnailRenderer, for example, builds its renderer from createThumbnailRendererWithModel and
 * then reads pixels into a BufferedImage through getRenderedPixelData. Other longs name DICOM
 * objects, sequences or input buffers, and the localization methods work on a BreastLocalization
 * or BreastLandmarks object together with a DDO handle.
 */
package com.torvodor.renderer;

import com.torvodor.renderer.presentation.IPSOverlayInterface;
import com.torvodor.renderer.presentation.KeyImageObjectSelectionDocumentIOD;
import com.torvodor.renderer.presentation.PresentationState;
import com.torvodor.renderer.presentation.PresentationStateIOD;
import com.torvodor.renderer.presentation.PresentationStateIdentifier;
import com.torvodor.renderer.presentation.marktation.BreastLandmarks;
import com.torvodor.renderer.presentation.marktation.BreastLocalization;
import com.torvodor.util.NativeLibraryLoader;

import java.awt.Canvas;
import java.nio.ByteBuffer;

/**
 * Holds no instance state; every member the code declares is static, so creating an instance gives
 * nothing beyond the static calls.
 */
public class TorvodorNativeRenderer
{
    // ======================================================================
    // Constructors
    // ======================================================================

    public TorvodorNativeRenderer()
    {
    }


    // ======================================================================
    // Classwide Methods
    // ======================================================================

    static
    {
        // load the dll
        NativeLibraryLoader.loadLibrary("DICOMLib");
        // load the proxy dll
        NativeLibraryLoader.loadLibrary("DICOMLibProxy");
        // load the decompression library
        NativeLibraryLoader.loadLibrary("TorvodorDecompLib");
        // load the renderer dll
        NativeLibraryLoader.loadLibrary("AMRenderer");

        // Runs only after all four loads have returned, since a native method can be linked only
        // once the library that defines it is loaded; if a load fails, the error ends class
        // initialisation before this call is reached.
        initRenderer();
    }

    /**
     * Private, so the static block is the only place this is called, and the JVM runs that block
     * at most once per class loader.
     */
    private static native void initRenderer();


    // ======================================================================
    // Public Methods
    // ======================================================================

    // ---------------------------------------------------------------------
    // Renderer Methods
    // ---------------------------------------------------------------------

    public static native void initPresentationFonts();

    /**
     * Each create method takes a rescale slope normaliser; the WithModel variants also take a DDO
     * handle, a frame number and a renderable handle.
     */
    public static native long createBufferRenderer(double theRescaleSlopeNormalizer) throws RendererException, RendererFatalException;

    public static native long createBufferRendererWithModel(long theDDOHandle, int theFrameNumber, long theRenderable, double theRescaleSlopeNormalizer) throws RendererException, RendererFatalException;

    public static native long createCanvasRenderer(double theRescaleSlopeNormalizer) throws RendererException, RendererFatalException;

    public static native long createCanvasRendererWithModel(long theDDOHandle, int theFrameNumber, long theRenderable, double theRescaleSlopeNormalizer) throws RendererException, RendererFatalException;

    public static native long createFileRenderer(double theRescaleSlopeNormalizer) throws RendererException, RendererFatalException;

    public static native long createFileRendererWithModel(long theDDOHandle, int theFrameNumber, long theRenderable, double theRescaleSlopeNormalizer) throws RendererException, RendererFatalException;

    /**
     * Unlike the other create methods, this one declares only RendererException, so
     * AMThumbnailRenderer's constructor can pass its result straight to super without handling
     * RendererFatalException.
     */
    public static native long createThumbnailRendererWithModel(long theDDOHandle, int theFrameNumber, long theRenderable, double theRescaleSlopeNormalizer) throws RendererException;

    /**
     * Takes a renderer pointer in the same form that the create methods return.
     */
    public static native void deleteRenderer(long theNativePtr) throws RendererException, RendererFatalException;

    public static native boolean initializePresentationState(long theNativePtr, long theDDOHandle, int theFrameNumber, long theRenderable, PresentationState thePresentationState) throws RendererException, RendererFatalException;

    public static native boolean setPresentationState(long theNativePtr, PresentationState thePresentationState, IPSOverlayInterface theOverlayInterface, boolean theUpdateAppliedOverlayArrayFlag) throws RendererException;

    /**
     * The buffer, canvas and off-screen render calls all take the renderer pointer; the buffer
     * variant returns its result as a ByteBuffer rather than writing into a caller array.
     */
    public static native ByteBuffer renderInBuffer(long theNativePtr, int theShiftXAmount, int theShiftYAmount) throws RendererException, RendererFatalException;

    public static native void renderInCanvas(long theNativePtr, Canvas theCanvas, int theRedrawFlags) throws RendererException, RendererFatalException;

    public static native void renderInOffScreen(long theNativePtr, int theShiftX, int theShiftY, int theRedrawFlags) throws RendererException, RendererFatalException;

    /**
     * AMThumbnailRenderer passes the backing array of a new BufferedImage's raster here, so the
     * native side writes straight into the image. That array holds width × height bytes for a
     * TYPE_BYTE_GRAY image, or three times as many for TYPE_3BYTE_BGR; a 64 × 64 colour thumbnail
     * needs 12288 bytes. A false result makes the caller return null.
     */
    public static native boolean getRenderedPixelData(long theNativePtr, int theThumbnailWidth, int theThumbnailHeight, byte[] thePixelData) throws RendererException;

    /**
     * The caller gets this handle from lockHandle and keeps the item locked until the call
     * returns, unlocking it in a finally block. Before calling, it has checked that the item is
     * 128 × 128 with 8 bits allocated. The array is sized by the caller's image type, as with
     * getRenderedPixelData.
     */
    public static native boolean getIconImageSequencePixelData(long theIconImageSequenceItem, int theThumbnailWidth, int theThumbnailHeight, byte[] thePixelData) throws RendererException;

    public static native double getScaledPixelValue(long theNativePtr, int theDicomPointX, int theDicomPointY) throws RendererException, RendererFatalException;

    public static native ByteBuffer getMaskedPixelData(long theNativePtr, long theSegmentMaskHandle, int theSegmentMaskNumber, int theSegmentPixelValue) throws RendererException, RendererFatalException;

    public static native double[] getPixelStatistics(long theNativePtr, int theCenterPointX, int theCenterPointY, int theWidth, int theHeight) throws RendererException, RendererFatalException;

    public static native int[] getPixelValuesInEllipse(long theNativePtr, int theMaxX, int theMinX, int theMaxY, int theMinY) throws RendererException, RendererFatalException;

    public static native boolean getSystemGeneratedWindowLevel(long theNativePtr, int[] theWindowLevel) throws RendererException, RendererFatalException;

    public static native boolean getMinMaxWindowLevel(long theNativePtr, int[] theWindowLevel) throws RendererException, RendererFatalException;

    /**
     * Declares only RendererException, unlike the neighbouring window level queries, which also
     * declare RendererFatalException.
     */
    public static native boolean getMinMaxPixelValue(long theNativePtr, int[] theMinMaxPixelValues) throws RendererException;

    public static native boolean getAutoGeneratedWindowLevel(long theNativePtr, int[] theWindowLevel) throws RendererException, RendererFatalException;

    public static native boolean getROIWindowLevel(long theNativePtr, int[] theWindowLevel, int theMinROIX, int theMinROIY, int theROIWidth, int theROIHeight) throws RendererException, RendererFatalException;

    /**
     * The save calls write either to a named file or into a DICOM object given by handle;
     * loadGSPSIOD and getPresentationStateIODInfoFromDDO likewise read from a handle, while
     * importPresentationStateIOD and getPresentationStateIODInformation read from a file name.
     */
    public static native boolean savePresentationStateIOD(PresentationStateIOD theIOD, String theFilename) throws RendererException, RendererFatalException;

    public static native boolean savePresentationStateToMemory(PresentationStateIOD theIOD, long theDDOHandle) throws RendererException, RendererFatalException;

    public static native boolean saveKeyImageObjectSelectionDocumentIODToMemory(KeyImageObjectSelectionDocumentIOD theIOD, long theDDOHandle) throws RendererException, RendererFatalException;

    public static native boolean loadGSPSIOD(PresentationStateIOD theIOD, long theDDOHandle) throws RendererException, RendererFatalException;

    public static native boolean importPresentationStateIOD(PresentationStateIOD theIOD, String theFilename, int theImportRenderable, String theSeriesUID) throws RendererException, RendererFatalException;

    public static native boolean getPresentationStateIODInformation(PresentationStateIdentifier theIdentifier, String theFilename) throws RendererException, RendererFatalException;

    public static native boolean getPresentationStateIODInfoFromDDO(PresentationStateIdentifier theIdentifier, long theDDOHandle) throws RendererException, RendererFatalException;

    public static native String detectBodyPartRegionAndPersistToFile(long theDDOHandle, String theFileName) throws RendererException;

    public static native long getSequenceVR(long theDDOHandle, String theSequenceName) throws RendererException, RendererFatalException;

    public static native void addSourceImageSequenceItem(long theSequenceHandle, String theReferencedSOPClassUID, String theReferencedSOPInstance, int[] theReferencedFrameNumbers) throws RendererException, RendererFatalException;

    public static native void studyRemoved(String theStudyUid) throws RendererException, RendererFatalException;

    /**
     * The body is empty, so a RendererFatalException passed in is neither logged nor rethrown, and
     * the caller goes on as if nothing had happened.
     */
    public static void handleFatalException(RendererFatalException e)
    {
        // Fatal exceptions are currently ignored.
    }

    /**
     * The performance and body-part edge methods declare only RendererException.
     */
    public static native String getPerformanceInfo() throws RendererException;

    public static native void resetPerformanceInfo() throws RendererException;

    public static native int getBodyPartEdgeDetectorVersion() throws RendererException;

    public static native boolean detectBodyPartEdgesAndPersistInDICOMObject(long theDDOHandle) throws RendererException;

    public static native boolean clipCursor(int theLeft, int theTop, int theRight, int theBottom) throws RendererException;

    public static native String detectBodyPartEdgesUsingIReadMammo(long theDDOHandle, double theRescaleSlopeNormalizer) throws RendererException;

    /**
     * AMMouseHook calls this on its own daemon thread. It logs the hook as uninstalled only after
     * this returns, and then removes its JVM shutdown hook, so the call is expected to block for
     * the whole time the hook is active.
     */
    public static native void registerMouseHookAndMonitor();

    /**
     * AMMouseHook calls this only while its shutdown hook thread is set, both from
     * unRegisterMouseHook and from that shutdown hook itself.
     */
    public static native void unRegisterMouseHook();

	/**
	 * Declares no checked exception and simply passes both int arguments to the native side.
	 */
	public static native boolean exitWindowsEx(int theFlags, int theReason);

	/**
	 * Reads into the IOD from a DICOM object handle, the reverse direction of
	 * saveKeyImageObjectSelectionDocumentIODToMemory. Unlike that method, it declares no checked
	 * exception.
	 */
	public static native boolean readKeyImageObjectSelectionDocumentIOD(KeyImageObjectSelectionDocumentIOD theIOD, long theDDOHandle);

	// ---------------------------------------------------------------------
	// Breast Localization Methods
	// ---------------------------------------------------------------------

	public static native long createLocalizationView(BreastLocalization theLocalization, boolean theEnrichedFlag);

	/**
	 * None of the breast localization methods declare a checked exception, so failures can reach
	 * Java only through their return values or unchecked errors.
	 */
	public static native boolean[] setLocalizationLibraryTolerances(float theGridToImagingTolerance, float theImageToPixelTolerance, float theBPtoNipppleTolerance, float theImgPtsSameAnatomy, float theGridPtsSameAnatomy, float theLatVsMedLeftRight);

	public static native int createLocalizationImageAndPoint(long theDDOHandle, long theInputBuffers, BreastLocalization theLocalization, long theRenderable);

	/**
	 * The two shallow variants differ in their input: this one takes an input-buffer handle and a
	 * LUT string, while the tomo one takes a DDO handle and a LUT as a double array.
	 */
	public static native int createShallowLocalizationImage(long theInputBuffers, int theW, int theH, double theSlope, String theLUTStr, double theDim, BreastLandmarks theLandmarks);
	
	public static native int createShallowTomoLocalizationImage(long theDDOHandle, int theW, int theH, double theSlope, double[] theLUTArray, double theDim, BreastLandmarks theLandmarks);

	public static native int createTomoLocalizationImage(long theDDOHandle, long theInputBuffers,  double theWindow, double[] theLUTArray, double theCenter);

	public static native boolean createLocalizationPoint(long theDDOHandle, int index, BreastLocalization theLocalization, long theRenderable);

	/**
	 * Both this method and createLocalizationView return a long and take theEnrichedFlag; the
	 * point methods address a point by its index within the DDO.
	 */
	public static native long updateLocalizationPoint(long theDDOHandle, int theIndex, BreastLocalization theLocalization, boolean theEnrichedFlag);

	public static native boolean removeLocalizationPoint(long theDDOHandle, int index, BreastLocalization theLocalization);

	/**
	 * The link, unlink and remove-linked methods each take a source and a target triple of DDO
	 * handle, point index and localization.
	 */
	public static native boolean removeLinkedLocalizationPoint(long theSourceDDOHandle, int theSourceSymIndx, BreastLocalization theSourceSymPtr, long theTargetDDOHandle, int theTargetSymIndx, BreastLocalization theTargetSymPtr);

	public static native long linkLocalizationPoints(long theSourceDDOHandle, int theSourceSymIndx, BreastLocalization theSourceSymPtr, long theTargetDDOHandle, int theTargetSymIndx, BreastLocalization theTargetSymPtr);

	public static native boolean unlinkLocalizationPoints(long theSourceDDOHandle, int theSourceSymIndx, BreastLocalization theSourceSymPtr, long theTargetDDOHandle, int theTargetSymIndx, BreastLocalization theTargetSymPtr);

	public static native int[] getOrderedLocalizationPointsOnIpsilateralView(long theDDOHandle, int theIndex, BreastLocalization theLocalization, long theRenderable);

	public static native boolean getBreastLandmarks(long theDDOHandle, int theIndex, BreastLandmarks theLandmarks);

	public static native boolean setBreastLandmarks(long theDDOHandle, int theIndex, BreastLandmarks theLandmarks);

	/**
	 * Both landmark setters for shallow images return an int rather than the boolean that
	 * setBreastLandmarks returns.
	 */
	public static native int setBreastLandmarksForShallowLocalizationImage(long theDDOHandle, long theInputBuffers, BreastLandmarks theLandmarks);

	public static native int setBreastLandmarksForShallowTomoLocalizationImage(long theDDOHandle, long theInputBuffers,  double theWindow, double[] theLUTArray, double theCenter, BreastLandmarks theLandmarks);

	public static native boolean uploadTomoSlice(long theDDOHandle, long theInputBuffers, int tW, int tH, boolean tXFlip, String tPath);

	/**
	 * Takes only a DDO handle, unlike createLocalizationView, which takes a localization object
	 * and returns a long.
	 */
	public static native boolean releaseLocalizationView(long theDDOHandle);

}
