/*
 * Stand-in for the native TerareconComponent library, which can't be had: the bridge that embeds
 * the TeraRecon viewer (an outside Windows program, not here) into a viewer canvas. It is the
 * JNI side of com.torvodor.viewer.integration.terarecon.TerareconComponentNative, answering as
 * TerareconComponent expects: a displayable component has a window handle (its identity hash,
 * never 0), one not yet displayable has 0; the TeraRecon viewer windows are found under their
 * parent window, and as no TeraRecon program runs here none is ever found (getTerareconHwnd
 * answers 0, so the component keeps waiting for its viewer); the commands to a viewer window
 * (context, placement, window/level, invert, visibility, mouse mode, quit) reach no program. The
 * listeners of the viewer's messages are kept (listen, unlisten); no message comes.
 */
#include <jni.h>

#define MAX_LISTENERS 32

static jobject itsListeners[MAX_LISTENERS];

#define TR(name) Java_com_torvodor_viewer_integration_terarecon_TerareconComponentNative_##name

JNIEXPORT void JNICALL TR(listen)(JNIEnv *theEnv, jclass theClass, jobject theListener)
{
    for (int anIndex = 0; anIndex < MAX_LISTENERS; anIndex++)
    {
        if (itsListeners[anIndex] == NULL)
        {
            itsListeners[anIndex] = (*theEnv)->NewGlobalRef(theEnv, theListener);
            return;
        }
    }
}

JNIEXPORT void JNICALL TR(unlisten)(JNIEnv *theEnv, jclass theClass, jobject theListener)
{
    for (int anIndex = 0; anIndex < MAX_LISTENERS; anIndex++)
    {
        if (itsListeners[anIndex] != NULL && (*theEnv)->IsSameObject(theEnv, itsListeners[anIndex], theListener))
        {
            (*theEnv)->DeleteGlobalRef(theEnv, itsListeners[anIndex]);
            itsListeners[anIndex] = NULL;
        }
    }
}

JNIEXPORT jlong JNICALL TR(getHwnd)(JNIEnv *theEnv, jclass theClass, jobject theParent)
{
    if (theParent == NULL)
    {
        return 0;
    }
    jclass aComponent = (*theEnv)->GetObjectClass(theEnv, theParent);
    jmethodID isDisplayable = (*theEnv)->GetMethodID(theEnv, aComponent, "isDisplayable", "()Z");
    if (isDisplayable == NULL || !(*theEnv)->CallBooleanMethod(theEnv, theParent, isDisplayable))
    {
        return 0;
    }
    jclass aSystem = (*theEnv)->FindClass(theEnv, "java/lang/System");
    jmethodID anIdentityHashCode = (*theEnv)->GetStaticMethodID(theEnv, aSystem, "identityHashCode", "(Ljava/lang/Object;)I");
    jint aHash = (*theEnv)->CallStaticIntMethod(theEnv, aSystem, anIdentityHashCode, theParent);
    return ((jlong) (unsigned int) aHash) | 0x100000000LL;
}

JNIEXPORT jlong JNICALL TR(getTerareconHwnd)(JNIEnv *theEnv, jclass theClass, jlong theParentHwnd)
{
    return 0;
}

JNIEXPORT void JNICALL TR(setContext)(JNIEnv *theEnv, jclass theClass, jlong theHwnd, jstring theContext)
{
}

JNIEXPORT void JNICALL TR(update)(JNIEnv *theEnv, jclass theClass, jlong theParentHwnd, jlong theTerareconHwnd, jint theWidth, jint theHeight)
{
}

JNIEXPORT void JNICALL TR(setWindowLevel)(JNIEnv *theEnv, jclass theClass, jlong theTerareconHwnd, jint theCenter, jint theWidth)
{
}

JNIEXPORT void JNICALL TR(setInvert)(JNIEnv *theEnv, jclass theClass, jlong theTerareconHwnd, jboolean theInvert)
{
}

JNIEXPORT void JNICALL TR(setVisibility)(JNIEnv *theEnv, jclass theClass, jlong theTerareconHwnd, jint theItem, jboolean theVisible)
{
}

JNIEXPORT void JNICALL TR(setMouseMode)(JNIEnv *theEnv, jclass theClass, jlong theTerareconHwnd, jint theMouseMode)
{
}

JNIEXPORT void JNICALL TR(quit)(JNIEnv *theEnv, jclass theClass, jlong theTerareconHwnd)
{
}
