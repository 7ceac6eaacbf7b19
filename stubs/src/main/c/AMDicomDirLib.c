/*
 * Stand-in for the native DICOMDIR library AMDicomDirLib, which can't be had: the JNI side of the
 * native methods of com.torvodor.dicomdir.NativeDicomDir. A location is an optical drive when it
 * lies on a mounted CD/DVD file system (iso9660 or udf in /proc/mounts), so a folder is not one.
 * Writing the DICOMDIR and reading the files it references is DICOM encoding: both are handed to
 * the Java class stubs.dicomdir.StandInDicomDir, which uses the project's com.torvodor.dicomproxy;
 * a Java exception it throws is passed on to the caller.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define JNI_METHOD(theType, theName) JNIEXPORT theType JNICALL Java_com_torvodor_dicomdir_NativeDicomDir_##theName

#define REQUEST "Lcom/torvodor/dicomdir/DicomDirRequest;"
#define RESULT "Lcom/torvodor/dicomdir/DicomDirResult;"

/* Calls the static boolean method theName of StandInDicomDir; false when it can't be called. */
static jboolean callStandIn(JNIEnv *theEnv, const char *theName, const char *theSignature, const jvalue *theArguments)
{
    jclass aClass = (*theEnv)->FindClass(theEnv, "stubs/dicomdir/StandInDicomDir");
    if (aClass == NULL)
    {
        return JNI_FALSE;
    }
    jmethodID aMethod = (*theEnv)->GetStaticMethodID(theEnv, aClass, theName, theSignature);
    if (aMethod == NULL)
    {
        return JNI_FALSE;
    }
    return (*theEnv)->CallStaticBooleanMethodA(theEnv, aClass, aMethod, theArguments);
}

JNI_METHOD(jboolean, isLocationOpticalDrive)(JNIEnv *theEnv, jclass theClass, jobject theRequest)
{
    jclass aRequestClass = (*theEnv)->GetObjectClass(theEnv, theRequest);
    jmethodID aGetter = (*theEnv)->GetMethodID(theEnv, aRequestClass, "getDDRLocation", "()Ljava/lang/String;");
    jstring aLocation = (*theEnv)->CallObjectMethod(theEnv, theRequest, aGetter);
    if (aLocation == NULL || (*theEnv)->ExceptionCheck(theEnv))
    {
        return JNI_FALSE;
    }
    const char *aPath = (*theEnv)->GetStringUTFChars(theEnv, aLocation, NULL);
    jboolean isOptical = JNI_FALSE;
    FILE *aMounts = fopen("/proc/mounts", "r");
    char aDevice[512], aMountPoint[512], aType[64];
    while (aMounts != NULL && fscanf(aMounts, "%511s %511s %63s %*[^\n]", aDevice, aMountPoint, aType) == 3)
    {
        size_t aLength = strlen(aMountPoint);
        if ((strcmp(aType, "iso9660") == 0 || strcmp(aType, "udf") == 0) && strncmp(aPath, aMountPoint, aLength) == 0
            && (aPath[aLength] == '\0' || aPath[aLength] == '/'))
        {
            isOptical = JNI_TRUE;
        }
    }
    if (aMounts != NULL)
    {
        fclose(aMounts);
    }
    (*theEnv)->ReleaseStringUTFChars(theEnv, aLocation, aPath);
    return isOptical;
}

JNI_METHOD(jboolean, createDicomDir)(JNIEnv *theEnv, jclass theClass, jobject theRequest, jobject theResult)
{
    jvalue anArguments[2];
    anArguments[0].l = theRequest;
    anArguments[1].l = theResult;
    return callStandIn(theEnv, "createDicomDir", "(" REQUEST RESULT ")Z", anArguments);
}

JNI_METHOD(jboolean, getReferencedFiles)(JNIEnv *theEnv, jclass theClass, jobject theRequest, jobject theResult,
    jstring theStudyInstanceUID)
{
    jvalue anArguments[3];
    anArguments[0].l = theRequest;
    anArguments[1].l = theResult;
    anArguments[2].l = theStudyInstanceUID;
    return callStandIn(theEnv, "getReferencedFiles", "(" REQUEST RESULT "Ljava/lang/String;)Z", anArguments);
}
