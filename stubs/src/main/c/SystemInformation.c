/*
 * Stand-in for the native library SystemInformation (a Windows library), which can't be had: the JNI
 * side of the native methods of com.torvodor.client.config.SystemInformation, answered from this
 * machine. Physical memory is the machine's (sysconf); virtual memory is memory and swap together,
 * with the swap in use as the page file's usage (sysinfo); the version is the kernel release
 * (uname) packed as the Windows version is: the major number in the low byte, the minor in the
 * next, the build (the release's third number) in the high word. The monitor information is the
 * number of screens of the X display, then the width and height of each (none without a display).
 * Path names have no short form here: both conversions answer the path as given.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <sys/sysinfo.h>
#include <sys/utsname.h>
#include <unistd.h>

#define JNI_METHOD(theType, theName) JNIEXPORT theType JNICALL Java_com_torvodor_client_config_SystemInformation_##theName

JNI_METHOD(jlong, getAvailablePhysicalMemory)(JNIEnv *theEnv, jclass theClass)
{
    return (jlong) sysconf(_SC_AVPHYS_PAGES) * sysconf(_SC_PAGESIZE);
}

JNI_METHOD(jlong, getTotalPhysicalMemory)(JNIEnv *theEnv, jclass theClass)
{
    return (jlong) sysconf(_SC_PHYS_PAGES) * sysconf(_SC_PAGESIZE);
}

JNI_METHOD(jlong, getAvailableVirtualMemory)(JNIEnv *theEnv, jclass theClass)
{
    struct sysinfo anInfo;
    return sysinfo(&anInfo) != 0 ? 0 : (jlong) (anInfo.freeram + anInfo.freeswap) * anInfo.mem_unit;
}

JNI_METHOD(jlong, getTotalVirtualMemory)(JNIEnv *theEnv, jclass theClass)
{
    struct sysinfo anInfo;
    return sysinfo(&anInfo) != 0 ? 0 : (jlong) (anInfo.totalram + anInfo.totalswap) * anInfo.mem_unit;
}

JNI_METHOD(jlong, getPagefileUsage)(JNIEnv *theEnv, jclass theClass)
{
    struct sysinfo anInfo;
    return sysinfo(&anInfo) != 0 ? 0 : (jlong) (anInfo.totalswap - anInfo.freeswap) * anInfo.mem_unit;
}

JNI_METHOD(jlong, getVersion)(JNIEnv *theEnv, jclass theClass)
{
    struct utsname aName;
    unsigned int aMajor = 0, aMinor = 0, aBuild = 0;
    if (uname(&aName) == 0)
    {
        sscanf(aName.release, "%u.%u.%u", &aMajor, &aMinor, &aBuild);
    }
    return (jlong) ((aMajor & 0xFF) | (aMinor & 0xFF) << 8 | (aBuild & 0xFFFF) << 16);
}

/* The X library is opened at run time, so that the library loads where there is no X. */
JNI_METHOD(jlongArray, getMonitorInfo)(JNIEnv *theEnv, jclass theClass)
{
    jlong aValues[1 + 2 * 16] = { 0 };
    void *anX11 = dlopen("libX11.so.6", RTLD_LAZY);
    void *(*anOpenDisplay)(const char *) = anX11 == NULL ? NULL : dlsym(anX11, "XOpenDisplay");
    void *aDisplay = anOpenDisplay == NULL ? NULL : anOpenDisplay(NULL);
    if (aDisplay != NULL)
    {
        int (*aScreenCount)(void *) = dlsym(anX11, "XScreenCount");
        int (*aWidth)(void *, int) = dlsym(anX11, "XDisplayWidth");
        int (*aHeight)(void *, int) = dlsym(anX11, "XDisplayHeight");
        int (*aCloseDisplay)(void *) = dlsym(anX11, "XCloseDisplay");
        int aCount = aScreenCount(aDisplay);
        for (int aScreen = 0; aScreen < aCount && aScreen < 16; aScreen++)
        {
            aValues[1 + 2 * aScreen] = aWidth(aDisplay, aScreen);
            aValues[2 + 2 * aScreen] = aHeight(aDisplay, aScreen);
            aValues[0]++;
        }
        aCloseDisplay(aDisplay);
    }
    jlongArray aResult = (*theEnv)->NewLongArray(theEnv, 1 + 2 * aValues[0]);
    if (aResult != NULL)
    {
        (*theEnv)->SetLongArrayRegion(theEnv, aResult, 0, 1 + 2 * aValues[0], aValues);
    }
    return aResult;
}

JNI_METHOD(jstring, getShortPathName)(JNIEnv *theEnv, jclass theClass, jstring thePathName)
{
    return thePathName;
}

JNI_METHOD(jstring, getLongPathName)(JNIEnv *theEnv, jclass theClass, jstring thePathName)
{
    return thePathName;
}
