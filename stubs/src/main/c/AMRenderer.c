/*
 * Stand-in for the native renderer library AMRenderer, which can't be had: the JNI side of the
 * native methods of com.torvodor.renderer.TorvodorNativeRenderer that the image display calls.
 * Rendering draws nothing: a renderer is a small peer that remembers the pixel size of its
 * presentation state, renderInBuffer hands back a zero-filled (black) direct buffer of the size the
 * callers read, and the renderer computes no window and level, so those calls answer false.
 * The methods of the library that are left out throw UnsatisfiedLinkError when called.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define JNI_METHOD(theType, theName) JNIEXPORT theType JNICALL Java_com_torvodor_renderer_TorvodorNativeRenderer_##theName

/* The native peer of a buffer, canvas, file or thumbnail renderer. */
typedef struct
{
    /* 1 for a grayscale state with grayscale annotations, else 3 (BGR). */
    int itsBytesPerPixel;
} Renderer;

static jlong createRenderer(void)
{
    Renderer *aRenderer = (Renderer *) calloc(1, sizeof(Renderer));
    if (aRenderer == NULL)
    {
        return 0;
    }
    aRenderer->itsBytesPerPixel = 3;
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

JNI_METHOD(jlong, createBufferRenderer)(JNIEnv *theEnv, jclass theClass, jdouble theRescaleSlopeNormalizer)
{
    return createRenderer();
}

JNI_METHOD(jlong, createBufferRendererWithModel)(JNIEnv *theEnv, jclass theClass, jlong theDDOHandle,
    jint theFrameNumber, jlong theRenderable, jdouble theRescaleSlopeNormalizer)
{
    return createRenderer();
}

JNI_METHOD(jlong, createCanvasRendererWithModel)(JNIEnv *theEnv, jclass theClass, jlong theDDOHandle,
    jint theFrameNumber, jlong theRenderable, jdouble theRescaleSlopeNormalizer)
{
    return createRenderer();
}

JNI_METHOD(jlong, createFileRendererWithModel)(JNIEnv *theEnv, jclass theClass, jlong theDDOHandle,
    jint theFrameNumber, jlong theRenderable, jdouble theRescaleSlopeNormalizer)
{
    return createRenderer();
}

JNI_METHOD(jlong, createThumbnailRendererWithModel)(JNIEnv *theEnv, jclass theClass, jlong theDDOHandle,
    jint theFrameNumber, jlong theRenderable, jdouble theRescaleSlopeNormalizer)
{
    return createRenderer();
}

JNI_METHOD(void, deleteRenderer)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr)
{
    free((Renderer *) (intptr_t) theNativePtr);
}

JNI_METHOD(jboolean, initializePresentationState)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr,
    jlong theDDOHandle, jint theFrameNumber, jlong theRenderable, jobject thePresentationState)
{
    takePresentationState(theEnv, theNativePtr, thePresentationState);
    return JNI_TRUE;
}

JNI_METHOD(jboolean, setPresentationState)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr,
    jobject thePresentationState, jobject theOverlayInterface, jboolean theUpdateAppliedOverlayArrayFlag)
{
    takePresentationState(theEnv, theNativePtr, thePresentationState);
    return JNI_TRUE;
}

/* The callers pass the width and height of the area to render in. */
JNI_METHOD(jobject, renderInBuffer)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jint theWidth, jint theHeight)
{
    Renderer *aRenderer = (Renderer *) (intptr_t) theNativePtr;
    jclass aBufferClass = (*theEnv)->FindClass(theEnv, "java/nio/ByteBuffer");
    jmethodID anAllocate;
    jint aSize = theWidth > 0 && theHeight > 0 ? theWidth * theHeight * aRenderer->itsBytesPerPixel : 0;
    if (aBufferClass == NULL)
    {
        return NULL;
    }
    anAllocate = (*theEnv)->GetStaticMethodID(theEnv, aBufferClass, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
    return anAllocate == NULL ? NULL : (*theEnv)->CallStaticObjectMethod(theEnv, aBufferClass, anAllocate, aSize);
}

JNI_METHOD(void, renderInCanvas)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jobject theCanvas, jint theRedrawFlags)
{
}

JNI_METHOD(void, renderInOffScreen)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jint theShiftX,
    jint theShiftY, jint theRedrawFlags)
{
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

JNI_METHOD(jdouble, getScaledPixelValue)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jint theX, jint theY)
{
    return 0.0;
}

JNI_METHOD(jboolean, getSystemGeneratedWindowLevel)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jintArray theValues)
{
    return JNI_FALSE;
}

JNI_METHOD(jboolean, getMinMaxWindowLevel)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jintArray theValues)
{
    return JNI_FALSE;
}

JNI_METHOD(jboolean, getMinMaxPixelValue)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jintArray theValues)
{
    return JNI_FALSE;
}

JNI_METHOD(jboolean, getAutoGeneratedWindowLevel)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jintArray theValues)
{
    return JNI_FALSE;
}

JNI_METHOD(jboolean, getROIWindowLevel)(JNIEnv *theEnv, jclass theClass, jlong theNativePtr, jintArray theValues,
    jint theMinX, jint theMinY, jint theWidth, jint theHeight)
{
    return JNI_FALSE;
}

JNI_METHOD(void, studyRemoved)(JNIEnv *theEnv, jclass theClass, jstring theStudyUid)
{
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
