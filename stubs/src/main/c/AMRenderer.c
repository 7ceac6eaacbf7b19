/*
 * Stand-in for the native renderer library AMRenderer (with DICOMLib), which can't be had: the JNI
 * side of the native methods of com.torvodor.renderer.TorvodorNativeRenderer that the image display,
 * thumbnails, print path, presentation states, key images, ROI statistics and window/level call.
 * Rendering draws nothing: a renderer is a small peer that remembers the pixel size of its
 * presentation state and the DICOM object and frame of its image, and renderInBuffer hands back a
 * zero-filled (black) direct buffer of the size the callers read. What the library computed is
 * computed here for real from the image's pixel values, which stubs.renderer.RendererDICOMObjects
 * reads from the project's DICOM object: pixel statistics, the values in an ellipse, the scaled
 * value of a pixel, the window/level ranges (image, region, automatic, the image's own), the
 * time its rendering calls take (the performance table) and the breast region of a mammography
 * image (the edge detection that mammography viewing asks for). The encoding and decoding of
 * presentation states and key-object documents, and the source-image sequence of a 3D key
 * image, are handed to that class, as is the QC editor's masked image (the image's stored pixels with
 * the pixels under its masks set black or white). Devices and outside programs (mouse hook, cursor clipping, logoff) are not driven:
 * those calls answer that nothing was done.
 * The methods of the library that are left out throw UnsatisfiedLinkError when called.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <math.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define JNI_METHOD(theType, theName) JNIEXPORT theType JNICALL Java_com_torvodor_renderer_TorvodorNativeRenderer_##theName

/* The native peer of a buffer, canvas, file or thumbnail renderer. */
typedef struct
{
    /* 1 for a grayscale state with grayscale annotations, else 3 (BGR). */
    int itsBytesPerPixel;
    /* The DICOM object (its handle), frame and decompressed pixels (Renderable) of the image, 0, -1 and 0 before they are known. */
    jlong itsDDOHandle;
    jint itsFrameNumber;
    jlong itsRenderable;
    /* The image's pixels while a call computes: header (slope, intercept, columns, rows, window width, center), then the stored values. */
    double *itsPixelData;
    int itsPixelCount;
    /* The overlay interface of the latest presentation state (a weak reference), whose masks the QC editor's masked image takes. */
    jweak itsOverlayInterface;
} Renderer;

/* The time taken by the rendering calls, for the performance table. */
typedef struct
{
    const char *itsName;
    long itsCount;
    double itsTotal;
    double itsMaximum;
    double itsMinimum;
} Timing;

#define TIMED_CALLS 3
static Timing itsTimings[TIMED_CALLS] = {{"renderInBuffer"}, {"renderInCanvas"}, {"renderInOffScreen"}};

static double now(void)
{
    struct timespec aTime;
    clock_gettime(CLOCK_MONOTONIC, &aTime);
    return aTime.tv_sec * 1000.0 + aTime.tv_nsec / 1000000.0;
}

/* Adds the time since theStart (ms) to the timing of call theIndex. */
static void timed(int theIndex, double theStart)
{
    Timing *aTiming = &itsTimings[theIndex];
    double aTime = now() - theStart;
    aTiming->itsMaximum = aTiming->itsCount == 0 || aTime > aTiming->itsMaximum ? aTime : aTiming->itsMaximum;
    aTiming->itsMinimum = aTiming->itsCount == 0 || aTime < aTiming->itsMinimum ? aTime : aTiming->itsMinimum;
    aTiming->itsTotal += aTime;
    aTiming->itsCount++;
}

static const char *DICOM_OBJECTS_CLASS = "stubs/renderer/RendererDICOMObjects";

/* Calls the static boolean method of RendererDICOMObjects with a bean and a DICOM object handle. */
static jboolean callDICOMObjects(JNIEnv *theEnv, const char *theMethod, const char *theSignature, jobject theBean, jlong theHandle)
{
    jclass aClass = (*theEnv)->FindClass(theEnv, DICOM_OBJECTS_CLASS);
    jmethodID aMethod = aClass == NULL ? NULL : (*theEnv)->GetStaticMethodID(theEnv, aClass, theMethod, theSignature);
    return aMethod == NULL ? JNI_FALSE : (*theEnv)->CallStaticBooleanMethod(theEnv, aClass, aMethod, theBean, theHandle);
}

static void setImage(Renderer *theRenderer, jlong theDDOHandle, jint theFrameNumber, jlong theRenderable)
{
    if (theRenderer != NULL && theDDOHandle != 0)
    {
        theRenderer->itsDDOHandle = theDDOHandle;
        theRenderer->itsFrameNumber = theFrameNumber;
        theRenderer->itsRenderable = theRenderable;
    }
}

/*
 * Reads the pixels of the renderer's image anew (they arrive while the image loads); false when it
 * has none. They are freed by the next read or with the renderer.
 */
static int loadPixels(JNIEnv *theEnv, Renderer *theRenderer)
{
    jclass aClass;
    jmethodID aMethod;
    jdoubleArray anArray;
    jsize aLength;
    if (theRenderer == NULL || theRenderer->itsDDOHandle == 0)
    {
        return 0;
    }
    free(theRenderer->itsPixelData);
    theRenderer->itsPixelData = NULL;
    theRenderer->itsPixelCount = 0;
    aClass = (*theEnv)->FindClass(theEnv, DICOM_OBJECTS_CLASS);
    aMethod = aClass == NULL ? NULL : (*theEnv)->GetStaticMethodID(theEnv, aClass, "pixelData", "(JIJ)[D");
    anArray = aMethod == NULL ? NULL : (*theEnv)->CallStaticObjectMethod(theEnv, aClass, aMethod,
        theRenderer->itsDDOHandle, theRenderer->itsFrameNumber, theRenderer->itsRenderable);
    if (anArray == NULL || (*theEnv)->ExceptionCheck(theEnv))
    {
        (*theEnv)->ExceptionClear(theEnv);
        return 0;
    }
    aLength = (*theEnv)->GetArrayLength(theEnv, anArray);
    theRenderer->itsPixelData = malloc(sizeof(double) * (size_t) aLength);
    if (theRenderer->itsPixelData == NULL)
    {
        return 0;
    }
    (*theEnv)->GetDoubleArrayRegion(theEnv, anArray, 0, aLength, theRenderer->itsPixelData);
    (*theEnv)->DeleteLocalRef(theEnv, anArray);
    theRenderer->itsPixelCount = aLength - 8;
    return 1;
}

#define SLOPE(theRenderer) ((theRenderer)->itsPixelData[0])
#define INTERCEPT(theRenderer) ((theRenderer)->itsPixelData[1])
#define COLUMNS(theRenderer) ((int) (theRenderer)->itsPixelData[2])
#define ROWS(theRenderer) ((int) (theRenderer)->itsPixelData[3])
#define COLUMN_SPACING(theRenderer) ((theRenderer)->itsPixelData[6])
#define ROW_SPACING(theRenderer) ((theRenderer)->itsPixelData[7])

/* The stored value of the pixel (theX, theY) of the image; the pixel must be in it. */
static double storedValue(Renderer *theRenderer, int theX, int theY)
{
    int anIndex = theY * COLUMNS(theRenderer) + theX;
    return anIndex < theRenderer->itsPixelCount ? theRenderer->itsPixelData[8 + anIndex] : 0;
}

/*
 * Visits the pixels of the image inside the ellipse inscribed in the box (theX, theY, theWidth,
 * theHeight), or inside the box itself when theEllipse is 0; each stored value goes to theVisit.
 * @return the number of pixels visited.
 */
static int visitPixels(Renderer *theRenderer, double theX, double theY, double theWidth, double theHeight, int theEllipse,
    void (*theVisit)(double, void *), void *theState)
{
    int aCount = 0;
    int aX;
    int aY;
    double aRadiusX = theWidth / 2.0;
    double aRadiusY = theHeight / 2.0;
    double aCenterX = theX + aRadiusX;
    double aCenterY = theY + aRadiusY;
    for (aY = theY < 0 ? 0 : (int) ceil(theY); aY <= theY + theHeight && aY < ROWS(theRenderer); aY++)
    {
        for (aX = theX < 0 ? 0 : (int) ceil(theX); aX <= theX + theWidth && aX < COLUMNS(theRenderer); aX++)
        {
            double aDX = aRadiusX > 0 ? (aX - aCenterX) / aRadiusX : 0;
            double aDY = aRadiusY > 0 ? (aY - aCenterY) / aRadiusY : 0;
            if (!theEllipse || aDX * aDX + aDY * aDY <= 1.0)
            {
                theVisit(storedValue(theRenderer, aX, aY), theState);
                aCount++;
            }
        }
    }
    return aCount;
}

/* Minimum, maximum, sum and sum of squares of the values visited. */
typedef struct
{
    double itsMin;
    double itsMax;
    double itsSum;
    double itsSumOfSquares;
    int itsCount;
} Statistics;

static void addToStatistics(double theValue, void *theState)
{
    Statistics *aStatistics = theState;
    if (aStatistics->itsCount == 0 || theValue < aStatistics->itsMin)
    {
        aStatistics->itsMin = theValue;
    }
    if (aStatistics->itsCount == 0 || theValue > aStatistics->itsMax)
    {
        aStatistics->itsMax = theValue;
    }
    aStatistics->itsSum += theValue;
    aStatistics->itsSumOfSquares += theValue * theValue;
    aStatistics->itsCount++;
}

/* The statistics of the stored values in the box (or its ellipse); false when there is no pixel. */
static int statistics(JNIEnv *theEnv, jlong theNativePtr, double theX, double theY, double theWidth, double theHeight, int theEllipse,
    Statistics *theStatistics)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    theStatistics->itsCount = 0;
    theStatistics->itsSum = 0;
    theStatistics->itsSumOfSquares = 0;
    if (!loadPixels(theEnv, aRenderer))
    {
        return 0;
    }
    visitPixels(aRenderer, theX, theY, theWidth, theHeight, theEllipse, addToStatistics, theStatistics);
    return theStatistics->itsCount > 0;
}

/* Sets theValues[0..theCount-1] from theNumbers, rounded. */
static void setValues(JNIEnv *theEnv, jintArray theValues, const double *theNumbers, int theCount)
{
    jint aValues[4];
    int anIndex;
    if (theValues == NULL || (*theEnv)->GetArrayLength(theEnv, theValues) < theCount)
    {
        return;
    }
    for (anIndex = 0; anIndex < theCount; anIndex++)
    {
        aValues[anIndex] = (jint) lround(theNumbers[anIndex]);
    }
    (*theEnv)->SetIntArrayRegion(theEnv, theValues, 0, theCount, aValues);
}

/* The window (width, level) that spans the scaled values of the box of the image; false without pixels. */
static jboolean spanningWindowLevel(JNIEnv *theEnv, jlong theNativePtr, jintArray theValues, int theX, int theY, int theWidth, int theHeight)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    Statistics aStatistics;
    double aWindowLevel[2];
    double aLow;
    double aHigh;
    if (!statistics(theEnv, theNativePtr, theX, theY, theWidth, theHeight, 0, &aStatistics))
    {
        return JNI_FALSE;
    }
    aLow = aStatistics.itsMin * SLOPE(aRenderer) + INTERCEPT(aRenderer);
    aHigh = aStatistics.itsMax * SLOPE(aRenderer) + INTERCEPT(aRenderer);
    aWindowLevel[0] = fabs(aHigh - aLow) < 1 ? 1 : fabs(aHigh - aLow);
    aWindowLevel[1] = (aHigh + aLow) / 2;
    setValues(theEnv, theValues, aWindowLevel, 2);
    return JNI_TRUE;
}

static jlong createRenderer(void)
{
    Renderer *aRenderer = calloc(1, sizeof(Renderer));
    if (aRenderer == NULL)
    {
        return 0;
    }
    aRenderer->itsBytesPerPixel = 3;
    aRenderer->itsFrameNumber = -1;
    return (jlong) (intptr_t) aRenderer;
}

/* The pixel size of the image rendered for the state, as AbstractFileRenderer and DemoImagePanel read it. */
static void takePresentationState(JNIEnv *theEnv, jlong theNativePtr, jobject thePresentationState)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    jclass aGrayscaleClass;
    jmethodID aMethod;
    if (aRenderer == NULL || thePresentationState == NULL)
    {
        return;
    }
    aRenderer->itsBytesPerPixel = 3;
    aGrayscaleClass = (*theEnv)->FindClass(theEnv, "com/torvodor/renderer/presentation/GrayscalePresentationState");
    if (aGrayscaleClass != NULL && (*theEnv)->IsInstanceOf(theEnv, thePresentationState, aGrayscaleClass))
    {
        aMethod = (*theEnv)->GetMethodID(theEnv, aGrayscaleClass, "isUseGrayscaleAnnotations", "()Z");
        if (aMethod != NULL && (*theEnv)->CallBooleanMethod(theEnv, thePresentationState, aMethod))
        {
            aRenderer->itsBytesPerPixel = 1;
        }
    }
    (*theEnv)->ExceptionClear(theEnv);
}

JNI_METHOD(void, initRenderer)(JNIEnv *theEnv, jclass theClass)
{
}

JNI_METHOD(void, initPresentationFonts)(JNIEnv *theEnv, jclass theClass)
{
}

JNI_METHOD(jint, getBodyPartEdgeDetectorVersion)(JNIEnv *theEnv, jclass theClass)
{
    return 0;
}

/* A renderer that remembers the image it is made for (see setImage). */
static jlong createRendererWithModel(jlong theDDOHandle, jint theFrameNumber, jlong theRenderable)
{
    jlong aRenderer = createRenderer();
    setImage((Renderer *) (intptr_t) aRenderer, theDDOHandle, theFrameNumber, theRenderable);
    return aRenderer;
}

JNI_METHOD(jlong, createBufferRenderer)(JNIEnv *theEnv, jclass theClass, jdouble theRescaleSlopeNormalizer)
{
    return createRenderer();
}

JNI_METHOD(jlong, createBufferRendererWithModel)(JNIEnv *theEnv, jclass theClass, jlong theDDOHandle,
    jint theFrameNumber, jlong theRenderable, jdouble theRescaleSlopeNormalizer)
{
    return createRendererWithModel(theDDOHandle, theFrameNumber, theRenderable);
}

JNI_METHOD(jlong, createCanvasRendererWithModel)(JNIEnv *theEnv, jclass theClass, jlong theDDOHandle,
    jint theFrameNumber, jlong theRenderable, jdouble theRescaleSlopeNormalizer)
{
    return createRendererWithModel(theDDOHandle, theFrameNumber, theRenderable);
}

JNI_METHOD(jlong, createFileRendererWithModel)(JNIEnv *theEnv, jclass theClass, jlong theDDOHandle,
    jint theFrameNumber, jlong theRenderable, jdouble theRescaleSlopeNormalizer)
{
    return createRendererWithModel(theDDOHandle, theFrameNumber, theRenderable);
}

JNI_METHOD(jlong, createThumbnailRendererWithModel)(JNIEnv *theEnv, jclass theClass, jlong theDDOHandle,
    jint theFrameNumber, jlong theRenderable, jdouble theRescaleSlopeNormalizer)
{
    return createRendererWithModel(theDDOHandle, theFrameNumber, theRenderable);
}

JNI_METHOD(void, deleteRenderer)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    if (aRenderer != NULL)
    {
        free(aRenderer->itsPixelData);
        if (aRenderer->itsOverlayInterface != NULL)
        {
            (*theEnv)->DeleteWeakGlobalRef(theEnv, aRenderer->itsOverlayInterface);
        }
    }
    free(aRenderer);
}

JNI_METHOD(jboolean, initializePresentationState)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr,
    jlong theDDOHandle, jint theFrameNumber, jlong theRenderable, jobject thePresentationState)
{
    setImage((Renderer *) (intptr_t) theNativePtr, theDDOHandle, theFrameNumber, theRenderable);
    takePresentationState(theEnv, theNativePtr, thePresentationState);
    return JNI_TRUE;
}

JNI_METHOD(jboolean, setPresentationState)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr,
    jobject thePresentationState, jobject theOverlayInterface, jboolean theUpdateAppliedOverlayArrayFlag)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    if (aRenderer != NULL)
    {
        if (aRenderer->itsOverlayInterface != NULL)
        {
            (*theEnv)->DeleteWeakGlobalRef(theEnv, aRenderer->itsOverlayInterface);
        }
        aRenderer->itsOverlayInterface = theOverlayInterface == NULL ? NULL : (*theEnv)->NewWeakGlobalRef(theEnv, theOverlayInterface);
    }
    takePresentationState(theEnv, theNativePtr, thePresentationState);
    return JNI_TRUE;
}

/* The callers pass the width and height of the area to render in. */
JNI_METHOD(jobject, renderInBuffer)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jint theWidth, jint theHeight)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    jclass aBufferClass = (*theEnv)->FindClass(theEnv, "java/nio/ByteBuffer");
    jmethodID anAllocate;
    jobject aBuffer;
    double aStart = now();
    jint aSize = theWidth > 0 && theHeight > 0 ? theWidth * theHeight * aRenderer->itsBytesPerPixel : 0;
    if (aBufferClass == NULL)
    {
        return NULL;
    }
    anAllocate = (*theEnv)->GetStaticMethodID(theEnv, aBufferClass, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
    aBuffer = anAllocate == NULL ? NULL : (*theEnv)->CallStaticObjectMethod(theEnv, aBufferClass, anAllocate, aSize);
    timed(0, aStart);
    return aBuffer;
}

JNI_METHOD(void, renderInCanvas)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jobject theCanvas, jint theRedrawFlags)
{
    timed(1, now());
}

JNI_METHOD(void, renderInOffScreen)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jint theShiftX,
    jint theShiftY, jint theRedrawFlags)
{
    timed(2, now());
}

/* The caller's array stays as it is: a new image's, so black. */
JNI_METHOD(jboolean, getRenderedPixelData)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jint theWidth,
    jint theHeight, jbyteArray thePixelData)
{
    return JNI_TRUE;
}

/* No icon is read: the caller renders the thumbnail instead. */
JNI_METHOD(jboolean, getIconImageSequencePixelData)(JNIEnv *theEnv, jclass theClass, jlong theItem, jint theWidth,
    jint theHeight, jbyteArray thePixelData)
{
    return JNI_FALSE;
}

/* The modality (rescaled) value of the image pixel (theX, theY), 0 outside the image. */
JNI_METHOD(jdouble, getScaledPixelValue)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jint theX, jint theY)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    if (!loadPixels(theEnv, aRenderer) || theX < 0 || theY < 0 || theX >= COLUMNS(aRenderer) || theY >= ROWS(aRenderer))
    {
        return 0.0;
    }
    return storedValue(aRenderer, theX, theY) * SLOPE(aRenderer) + INTERCEPT(aRenderer);
}

/* {min, max, mean, standard deviation} of the modality values in the ellipse inscribed in the box, or null. */
JNI_METHOD(jdoubleArray, getPixelStatistics)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jint theX, jint theY,
    jint theWidth, jint theHeight)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    Statistics aStatistics;
    double aResult[4];
    double aMean;
    double aVariance;
    double aSlope;
    jdoubleArray anArray;
    if (!statistics(theEnv, theNativePtr, theX, theY, theWidth, theHeight, 1, &aStatistics))
    {
        return NULL;
    }
    aSlope = SLOPE(aRenderer);
    aMean = aStatistics.itsSum / aStatistics.itsCount;
    aVariance = aStatistics.itsSumOfSquares / aStatistics.itsCount - aMean * aMean;
    aResult[0] = (aSlope < 0 ? aStatistics.itsMax : aStatistics.itsMin) * aSlope + INTERCEPT(aRenderer);
    aResult[1] = (aSlope < 0 ? aStatistics.itsMin : aStatistics.itsMax) * aSlope + INTERCEPT(aRenderer);
    aResult[2] = aMean * aSlope + INTERCEPT(aRenderer);
    aResult[3] = sqrt(aVariance > 0 ? aVariance : 0) * fabs(aSlope);
    anArray = (*theEnv)->NewDoubleArray(theEnv, 4);
    if (anArray != NULL)
    {
        (*theEnv)->SetDoubleArrayRegion(theEnv, anArray, 0, 4, aResult);
    }
    return anArray;
}

/* Gathers the values visited into an int array. */
typedef struct
{
    jint *itsValues;
    int itsCount;
} Gathered;

static void gatherValue(double theValue, void *theState)
{
    Gathered *aGathered = theState;
    aGathered->itsValues[aGathered->itsCount++] = (jint) theValue;
}

/*
 * The stored (unscaled) values in the ellipse of centre (theX, theY) (in pixels) and radii theWidth
 * and theHeight (in mm, along the rows and the columns), as the region analysis passes them.
 */
JNI_METHOD(jintArray, getPixelValuesInEllipse)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jint theX, jint theY,
    jint theWidth, jint theHeight)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    Statistics aStatistics;
    Gathered aGathered;
    jintArray anArray;
    double aRadiusX;
    double aRadiusY;
    if (!loadPixels(theEnv, aRenderer))
    {
        return (*theEnv)->NewIntArray(theEnv, 0);
    }
    aRadiusX = theWidth / COLUMN_SPACING(aRenderer);
    aRadiusY = theHeight / ROW_SPACING(aRenderer);
    if (!statistics(theEnv, theNativePtr, theX - aRadiusX, theY - aRadiusY, 2 * aRadiusX, 2 * aRadiusY, 1, &aStatistics))
    {
        return (*theEnv)->NewIntArray(theEnv, 0);
    }
    aGathered.itsValues = malloc(sizeof(jint) * (size_t) aStatistics.itsCount);
    aGathered.itsCount = 0;
    if (aGathered.itsValues == NULL)
    {
        return NULL;
    }
    visitPixels(aRenderer, theX - aRadiusX, theY - aRadiusY, 2 * aRadiusX, 2 * aRadiusY, 1, gatherValue, &aGathered);
    anArray = (*theEnv)->NewIntArray(theEnv, aGathered.itsCount);
    if (anArray != NULL)
    {
        (*theEnv)->SetIntArrayRegion(theEnv, anArray, 0, aGathered.itsCount, aGathered.itsValues);
    }
    free(aGathered.itsValues);
    return anArray;
}

/* The image's own window (width, center), from its DICOM attributes; false (0, 0) when it has none. */
JNI_METHOD(jboolean, getSystemGeneratedWindowLevel)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jintArray theValues)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    double aWindowLevel[2] = {0, 0};
    if (loadPixels(theEnv, aRenderer) && aRenderer->itsPixelData[4] > 0)
    {
        aWindowLevel[0] = aRenderer->itsPixelData[4];
        aWindowLevel[1] = aRenderer->itsPixelData[5];
    }
    setValues(theEnv, theValues, aWindowLevel, 2);
    return aWindowLevel[0] > 0;
}

/* The range a window may take on the image: {min width, max width, min center, max center} of its modality values. */
JNI_METHOD(jboolean, getMinMaxWindowLevel)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jintArray theValues)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    Statistics aStatistics;
    double aRange[4];
    double aLow;
    double aHigh;
    if (!loadPixels(theEnv, aRenderer)
        || !statistics(theEnv, theNativePtr, 0, 0, COLUMNS(aRenderer) - 1, ROWS(aRenderer) - 1, 0, &aStatistics))
    {
        return JNI_FALSE;
    }
    aLow = fmin(aStatistics.itsMin * SLOPE(aRenderer), aStatistics.itsMax * SLOPE(aRenderer)) + INTERCEPT(aRenderer);
    aHigh = fmax(aStatistics.itsMin * SLOPE(aRenderer), aStatistics.itsMax * SLOPE(aRenderer)) + INTERCEPT(aRenderer);
    aRange[0] = 1;
    aRange[1] = aHigh - aLow < 1 ? 1 : aHigh - aLow;
    aRange[2] = aLow;
    aRange[3] = aHigh;
    setValues(theEnv, theValues, aRange, 4);
    return JNI_TRUE;
}

/* The smallest and largest stored values of the image. */
JNI_METHOD(jboolean, getMinMaxPixelValue)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jintArray theValues)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    Statistics aStatistics;
    double aMinMax[2];
    if (!loadPixels(theEnv, aRenderer)
        || !statistics(theEnv, theNativePtr, 0, 0, COLUMNS(aRenderer) - 1, ROWS(aRenderer) - 1, 0, &aStatistics))
    {
        return JNI_FALSE;
    }
    aMinMax[0] = aStatistics.itsMin;
    aMinMax[1] = aStatistics.itsMax;
    setValues(theEnv, theValues, aMinMax, 2);
    return JNI_TRUE;
}

/*
 * The breast region of a mammography image (the renderer's): the bounding box of the pixels whose
 * stored value lies above the image's smallest by more than theThreshold (a fraction) of its value
 * span, as "top:left:bottom:right" (bottom and right one past the region); NULL when the image has
 * no pixels or none above the background.
 */
JNI_METHOD(jstring, detectBodyPartEdgesUsingIReadMammo)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jdouble theThreshold)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    Statistics aStatistics = {0};
    double aLimit;
    int aTop = -1;
    int aLeft = -1;
    int aBottom = -1;
    int aRight = -1;
    int aX;
    int aY;
    char aRegion[64];
    if (!loadPixels(theEnv, aRenderer)
        || visitPixels(aRenderer, 0, 0, COLUMNS(aRenderer) - 1, ROWS(aRenderer) - 1, 0, addToStatistics, &aStatistics) == 0)
    {
        return NULL;
    }
    aLimit = aStatistics.itsMin + theThreshold * (aStatistics.itsMax - aStatistics.itsMin);
    for (aY = 0; aY < ROWS(aRenderer); aY++)
    {
        for (aX = 0; aX < COLUMNS(aRenderer); aX++)
        {
            if (storedValue(aRenderer, aX, aY) > aLimit)
            {
                aTop = aTop < 0 ? aY : aTop;
                aBottom = aY;
                aLeft = aLeft < 0 || aX < aLeft ? aX : aLeft;
                aRight = aX > aRight ? aX : aRight;
            }
        }
    }
    if (aTop < 0)
    {
        return NULL;
    }
    snprintf(aRegion, sizeof(aRegion), "%d:%d:%d:%d", aTop, aLeft, aBottom + 1, aRight + 1);
    return (*theEnv)->NewStringUTF(theEnv, aRegion);
}

/* The window (width, center) that spans the modality values of the whole image. */
JNI_METHOD(jboolean, getAutoGeneratedWindowLevel)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jintArray theValues)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    if (!loadPixels(theEnv, aRenderer))
    {
        return JNI_FALSE;
    }
    return spanningWindowLevel(theEnv, theNativePtr, theValues, 0, 0, COLUMNS(aRenderer) - 1, ROWS(aRenderer) - 1);
}

/* The window (width, center) that spans the modality values of the region. */
JNI_METHOD(jboolean, getROIWindowLevel)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jintArray theValues,
    jint theMinX, jint theMinY, jint theWidth, jint theHeight)
{
    return spanningWindowLevel(theEnv, theNativePtr, theValues, theMinX, theMinY, theWidth, theHeight);
}

JNI_METHOD(jboolean, savePresentationStateToMemory)(JNIEnv *theEnv, jclass theClass, jobject theIOD, jlong theDDOHandle)
{
    return callDICOMObjects(theEnv, "savePresentationState", "(Lcom/torvodor/renderer/presentation/PresentationStateIOD;J)Z", theIOD, theDDOHandle);
}

JNI_METHOD(jboolean, loadGSPSIOD)(JNIEnv *theEnv, jclass theClass, jobject theIOD, jlong theDDOHandle)
{
    return callDICOMObjects(theEnv, "loadPresentationState", "(Lcom/torvodor/renderer/presentation/PresentationStateIOD;J)Z", theIOD, theDDOHandle);
}

JNI_METHOD(jboolean, getPresentationStateIODInfoFromDDO)(JNIEnv *theEnv, jclass theClass, jobject theIdentifier, jlong theDDOHandle)
{
    return callDICOMObjects(theEnv, "presentationStateInfo", "(Lcom/torvodor/renderer/presentation/PresentationStateIdentifier;J)Z",
        theIdentifier, theDDOHandle);
}

JNI_METHOD(jboolean, saveKeyImageObjectSelectionDocumentIODToMemory)(JNIEnv *theEnv, jclass theClass, jobject theIOD, jlong theDDOHandle)
{
    return callDICOMObjects(theEnv, "saveKeyObject", "(Lcom/torvodor/renderer/presentation/KeyImageObjectSelectionDocumentIOD;J)Z", theIOD, theDDOHandle);
}

JNI_METHOD(jboolean, readKeyImageObjectSelectionDocumentIOD)(JNIEnv *theEnv, jclass theClass, jobject theIOD, jlong theDDOHandle)
{
    return callDICOMObjects(theEnv, "readKeyObject", "(Lcom/torvodor/renderer/presentation/KeyImageObjectSelectionDocumentIOD;J)Z", theIOD, theDDOHandle);
}

JNI_METHOD(void, studyRemoved)(JNIEnv *theEnv, jclass theClass, jstring theStudyUid)
{
}

/*
 * The QC editor's masked image: the stored pixels of the image of theDDOHandle (the renderer's
 * frame), sized to its header, with the pixels under the masks of the overlay interface of the
 * latest presentation state set black, or white for a white mask; NULL when it fails. The caller
 * keeps the header's rows and columns, so the size of the area to render in (theWidth, theHeight)
 * doesn't size it. RendererDICOMObjects.maskedPixelData computes it.
 */
JNI_METHOD(jobject, getMaskedPixelData)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jlong theDDOHandle, jint theWidth,
    jint theHeight)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    jclass aClass = (*theEnv)->FindClass(theEnv, DICOM_OBJECTS_CLASS);
    jmethodID aMethod = aClass == NULL ? NULL : (*theEnv)->GetStaticMethodID(theEnv, aClass, "maskedPixelData",
        "(JIJLcom/torvodor/renderer/presentation/IPSOverlayInterface;)Ljava/nio/ByteBuffer;");
    if (aRenderer == NULL || aMethod == NULL)
    {
        return NULL;
    }
    return (*theEnv)->CallStaticObjectMethod(theEnv, aClass, aMethod, theDDOHandle, aRenderer->itsFrameNumber,
        aRenderer->itsRenderable, aRenderer->itsOverlayInterface);
}

/* There is no mouse hook here: the monitor returns at once, as when the hook is removed. */
JNI_METHOD(void, registerMouseHookAndMonitor)(JNIEnv *theEnv, jclass theClass)
{
}

JNI_METHOD(void, unRegisterMouseHook)(JNIEnv *theEnv, jclass theClass)
{
}

JNI_METHOD(jboolean, clipCursor)(JNIEnv *theEnv, jclass theClass, jint theLeft, jint theTop, jint theRight, jint theBottom)
{
    return JNI_FALSE;
}

/* There is no Windows session to end: the logoff answers that it failed. */
JNI_METHOD(jboolean, exitWindowsEx)(JNIEnv *theEnv, jclass theClass, jint theFlags, jint theReason)
{
    return JNI_FALSE;
}

JNI_METHOD(jlong, createCanvasRenderer)(JNIEnv *theEnv, jclass theClass, jdouble theRescaleSlopeNormalizer)
{
    return createRenderer();
}

JNI_METHOD(jlong, createFileRenderer)(JNIEnv *theEnv, jclass theClass, jdouble theRescaleSlopeNormalizer)
{
    return createRenderer();
}

JNI_METHOD(jlong, getSequenceVR)(JNIEnv *theEnv, jclass theClass, jlong theDDOHandle, jstring theSequenceName)
{
    jclass aClass = (*theEnv)->FindClass(theEnv, DICOM_OBJECTS_CLASS);
    jmethodID aMethod = aClass == NULL ? NULL : (*theEnv)->GetStaticMethodID(theEnv, aClass, "sequence", "(JLjava/lang/String;)J");
    return aMethod == NULL ? 0 : (*theEnv)->CallStaticLongMethod(theEnv, aClass, aMethod, theDDOHandle, theSequenceName);
}

JNI_METHOD(void, addSourceImageSequenceItem)(JNIEnv *theEnv, jclass theClass, jlong theSequenceHandle, jstring theSOPClassUID,
    jstring theSOPInstanceUID, jintArray theFrameNumbers)
{
    jclass aClass = (*theEnv)->FindClass(theEnv, DICOM_OBJECTS_CLASS);
    jmethodID aMethod = aClass == NULL ? NULL : (*theEnv)->GetStaticMethodID(theEnv, aClass, "addSourceImageSequenceItem",
        "(JLjava/lang/String;Ljava/lang/String;[I)V");
    if (aMethod != NULL)
    {
        (*theEnv)->CallStaticVoidMethod(theEnv, aClass, aMethod, theSequenceHandle, theSOPClassUID, theSOPInstanceUID, theFrameNumbers);
    }
}

/* The rows of the performance table (name, average, count, maximum, minimum in ms) of the rendering calls made so far. */
JNI_METHOD(jstring, getPerformanceInfo)(JNIEnv *theEnv, jclass theClass)
{
    char aRows[1024] = "";
    int anIndex;
    for (anIndex = 0; anIndex < TIMED_CALLS; anIndex++)
    {
        Timing *aTiming = &itsTimings[anIndex];
        if (aTiming->itsCount > 0)
        {
            size_t aLength = strlen(aRows);
            snprintf(aRows + aLength, sizeof(aRows) - aLength, "<tr><td>%s</td><td>%.3f</td><td>%ld</td><td>%.3f</td><td>%.3f</td></tr>",
                aTiming->itsName, aTiming->itsTotal / aTiming->itsCount, aTiming->itsCount, aTiming->itsMaximum, aTiming->itsMinimum);
        }
    }
    return (*theEnv)->NewStringUTF(theEnv, aRows);
}

JNI_METHOD(void, resetPerformanceInfo)(JNIEnv *theEnv, jclass theClass)
{
    int anIndex;
    for (anIndex = 0; anIndex < TIMED_CALLS; anIndex++)
    {
        itsTimings[anIndex].itsCount = 0;
        itsTimings[anIndex].itsTotal = 0;
        itsTimings[anIndex].itsMaximum = 0;
        itsTimings[anIndex].itsMinimum = 0;
    }
}
