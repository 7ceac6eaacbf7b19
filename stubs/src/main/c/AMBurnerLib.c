/*
 * Stand-in for the native CD/DVD burner library AMBurnerLib, which can't be had: the JNI side of the
 * native methods of com.torvodor.dicomdir.NativeBurner. It drives no device: a burner is a small
 * native handle, no location is a burner, no disc is present and nothing is burned, so the study
 * export writes to folders only.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define JNI_METHOD(theType, theName) JNIEXPORT theType JNICALL Java_com_torvodor_dicomdir_NativeBurner_##theName

JNI_METHOD(jlong, createBurner)(JNIEnv *theEnv, jclass theClass)
{
    return (jlong) (intptr_t) calloc(1, sizeof(int));
}

JNI_METHOD(void, initializeBurner)(JNIEnv *theEnv, jclass theClass, jlong theBurner)
{
}

JNI_METHOD(jboolean, isLocationBurner)(JNIEnv *theEnv, jclass theClass, jlong theBurner, jstring theLocation)
{
    return JNI_FALSE;
}

JNI_METHOD(jboolean, getDiscInfo)(JNIEnv *theEnv, jclass theClass, jlong theBurner, jlongArray theWritableMediaSize)
{
    return JNI_FALSE;
}

JNI_METHOD(jboolean, burnDISC)(JNIEnv *theEnv, jclass theClass, jlong theBurner, jobject theDICOMDIRLocation,
    jstring theLog, jboolean isSimulateBurn, jstring theVolumeName)
{
    return JNI_FALSE;
}

JNI_METHOD(void, deleteBurner)(JNIEnv *theEnv, jclass theClass, jlong theBurner)
{
    free((void *) (intptr_t) theBurner);
}
