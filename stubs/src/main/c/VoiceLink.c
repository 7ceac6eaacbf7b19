/*
 * Stand-in for the native VoiceLink library, which can't be had: the bridge to the dictation
 * systems PowerScribe and TalkStation (hosts that are not here) and the PowerScribe DPPlugin
 * encryption. It is the JNI side of the native methods of
 * com.torvodor.viewer.integration.voicelink.api.Powerscribe and Talkstation and of
 * com.torvodor.client.authentication.PowerScribeTokenGenerator, answering as their Java callers
 * expect so that the dictation integration runs: it dictates nothing and reaches no server.
 * - Powerscribe: a peer that must be initialized with its server before a log-in (the first
 *   log-in fails with the "not initialized" error, as the Java side expects), that reports the
 *   log-in, log-off and report changes through the static callbacks of the class it was advised
 *   with, keeps its window position and its reports (an id, the accessions, a state: "Draft"
 *   while created or edited, "Saved" once saved);
 * - Talkstation: a peer with its application state, visibility, window state and position and
 *   its reports by accession (the accessions given as "/acc1/acc2"; 0 answers success);
 * - nativeEncryptData: not DPPlugin's cipher but a plain reversible one: each UTF-16 unit of the
 *   text added to a unit of the key, written as four hexadecimal digits.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_REPORTS 64
#define MAX_ACCESSIONS 512

typedef struct
{
    int id;
    char accessions[MAX_ACCESSIONS]; /* separated by '\\' */
    const char *state;
} Report;

typedef struct
{
    int initialized, loggedIn, visible, autoNext, windowState, appState;
    int pos[4];
    char listener[256];
    jlong listenerId;
    Report reports[MAX_REPORTS];
    int reportCount, current, nextId;
} Peer;

static void throwError(JNIEnv *theEnv, const char *theClass, jlong theError)
{
    jclass aClass = (*theEnv)->FindClass(theEnv, theClass);
    if (aClass == NULL)
    {
        return;
    }
    jmethodID aConstructor = (*theEnv)->GetMethodID(theEnv, aClass, "<init>", "(J)V");
    jobject anException = (*theEnv)->NewObject(theEnv, aClass, aConstructor, theError);
    if (anException != NULL)
    {
        (*theEnv)->Throw(theEnv, anException);
    }
}

#define PS_EXCEPTION "com/torvodor/viewer/integration/voicelink/api/PowerscribeException"
#define TS_EXCEPTION "com/torvodor/viewer/integration/voicelink/api/TalkstationException"
#define PS_NOT_INITIALIZED (-2147220504LL)
#define PS_FAILED (-2147467259LL) /* E_FAIL */
#define PS_NO_REPORT (-2147220468LL) /* no report open: already saved or discarded */

static Peer *peer(JNIEnv *theEnv, jlong theHandle, const char *theException)
{
    if (theHandle == 0)
    {
        throwError(theEnv, theException, PS_FAILED);
    }
    return (Peer *) (intptr_t) theHandle;
}

/* Calls the static method of the advised class with the listener's id first. */
static void callback(JNIEnv *theEnv, Peer *thePeer, const char *theName, const char *theSignature, ...)
{
    if (thePeer->listener[0] == 0)
    {
        return;
    }
    jclass aClass = (*theEnv)->FindClass(theEnv, thePeer->listener);
    jmethodID aMethod = aClass == NULL ? NULL : (*theEnv)->GetStaticMethodID(theEnv, aClass, theName, theSignature);
    if (aMethod == NULL)
    {
        (*theEnv)->ExceptionClear(theEnv);
        return;
    }
    va_list anArguments;
    va_start(anArguments, theSignature);
    (*theEnv)->CallStaticVoidMethodV(theEnv, aClass, aMethod, anArguments);
    va_end(anArguments);
}

static int hasAccession(const char *theAccessions, const char *theAccession)
{
    size_t aLength = strlen(theAccession);
    for (const char *aStart = theAccessions; *aStart; )
    {
        const char *anEnd = strchr(aStart, '\\');
        size_t aTokenLength = anEnd ? (size_t) (anEnd - aStart) : strlen(aStart);
        if (aTokenLength == aLength && strncmp(aStart, theAccession, aLength) == 0)
        {
            return 1;
        }
        if (!anEnd)
        {
            break;
        }
        aStart = anEnd + 1;
    }
    return 0;
}

static void addAccession(Report *theReport, const char *theAccession)
{
    if (hasAccession(theReport->accessions, theAccession)
        || strlen(theReport->accessions) + strlen(theAccession) + 2 > MAX_ACCESSIONS)
        {
        return;
    }
    if (theReport->accessions[0])
    {
        strcat(theReport->accessions, "\\");
    }
    strcat(theReport->accessions, theAccession);
}

static void removeAccession(Report *theReport, const char *theAccession)
{
    char aKept[MAX_ACCESSIONS] = "";
    char aCopy[MAX_ACCESSIONS];
    strcpy(aCopy, theReport->accessions);
    for (char *aToken = strtok(aCopy, "\\"); aToken; aToken = strtok(NULL, "\\"))
    {
        if (strcmp(aToken, theAccession) != 0)
        {
            if (aKept[0])
            {
                strcat(aKept, "\\");
            }
            strcat(aKept, aToken);
        }
    }
    strcpy(theReport->accessions, aKept);
}

static Report *report(Peer *thePeer, int theId)
{
    for (int anIndex = 0; anIndex < thePeer->reportCount; anIndex++)
    {
        if (thePeer->reports[anIndex].id == theId)
        {
            return &thePeer->reports[anIndex];
        }
    }
    return NULL;
}

/* A new report of the accessions (each separated by one of the separators), or NULL when full. */
static Report *newReport(Peer *thePeer, const char *theAccessions, const char *theSeparators)
{
    if (thePeer->reportCount == MAX_REPORTS)
    {
        return NULL;
    }
    Report *aReport = &thePeer->reports[thePeer->reportCount++];
    memset(aReport, 0, sizeof(Report));
    aReport->id = ++thePeer->nextId;
    aReport->state = "Draft";
    if (theAccessions)
    {
        char aCopy[MAX_ACCESSIONS];
        snprintf(aCopy, sizeof aCopy, "%s", theAccessions);
        for (char *aToken = strtok(aCopy, theSeparators); aToken; aToken = strtok(NULL, theSeparators))
        {
            addAccession(aReport, aToken);
        }
    }
    thePeer->current = aReport->id;
    return aReport;
}

static Report *reportOf(Peer *thePeer, const char *theAccession)
{
    for (int anIndex = thePeer->reportCount - 1; anIndex >= 0; anIndex--)
    {
        if (hasAccession(thePeer->reports[anIndex].accessions, theAccession))
        {
            return &thePeer->reports[anIndex];
        }
    }
    return NULL;
}

/* ---------------- Powerscribe ---------------- */

#define PS(name) Java_com_torvodor_viewer_integration_voicelink_api_Powerscribe_##name
#define NOTIFY_SAVE 1
#define NOTIFY_CANCEL 2
#define NOTIFY_EDIT 5
#define NOTIFY_CREATE 6
#define STATE_IN_DICTATION 1
#define USER_ID 1

JNIEXPORT jlong JNICALL PS(nativeCreatePowerscribe)(JNIEnv *theEnv, jobject theThis)
{
    return (jlong) (intptr_t) calloc(1, sizeof(Peer));
}

JNIEXPORT void JNICALL PS(nativeDeletePowerscribe)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    free(peer(theEnv, theHandle, PS_EXCEPTION));
}

JNIEXPORT void JNICALL PS(nativeAdviseNotWorking)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jobject theObject)
{
    throwError(theEnv, PS_EXCEPTION, PS_FAILED);
}

JNIEXPORT void JNICALL PS(nativeAdviseStatic)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jstring theClassName, jlong theId)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    if (aPeer == NULL)
    {
        return;
    }
    const char *aName = (*theEnv)->GetStringUTFChars(theEnv, theClassName, NULL);
    snprintf(aPeer->listener, sizeof aPeer->listener, "%s", aName);
    (*theEnv)->ReleaseStringUTFChars(theEnv, theClassName, aName);
    for (char *aDot = aPeer->listener; *aDot; aDot++)
    {
        if (*aDot == '.')
        {
            *aDot = '/';
        }
    }
    aPeer->listenerId = theId;
}

JNIEXPORT void JNICALL PS(nativeInitialize)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jstring theServerList)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    if (aPeer != NULL)
    {
        aPeer->initialized = 1;
    }
}

JNIEXPORT void JNICALL PS(nativeLogin)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jstring theUser, jstring thePassword)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    if (aPeer == NULL)
    {
        return;
    }
    if (!aPeer->initialized)
    {
        throwError(theEnv, PS_EXCEPTION, PS_NOT_INITIALIZED);
        return;
    }
    aPeer->loggedIn = 1;
    callback(theEnv, aPeer, "onLogin", "(JI)V", aPeer->listenerId, (jint) USER_ID);
}

JNIEXPORT void JNICALL PS(nativeLogout)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    if (aPeer != NULL && aPeer->loggedIn)
    {
        aPeer->loggedIn = 0;
        callback(theEnv, aPeer, "onLogoff", "(JI)V", aPeer->listenerId, (jint) USER_ID);
    }
}

JNIEXPORT void JNICALL PS(nativeSetAutoNextEnable)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jint theFlag)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    if (aPeer != NULL)
    {
        aPeer->autoNext = theFlag;
    }
}

JNIEXPORT jint JNICALL PS(nativeGetUserProfile)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jint theType)
{
    peer(theEnv, theHandle, PS_EXCEPTION);
    return 0;
}

JNIEXPORT void JNICALL PS(nativeRestore)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    if (aPeer != NULL)
    {
        aPeer->visible = 1;
        aPeer->windowState = 0;
    }
}

JNIEXPORT void JNICALL PS(nativeSetFramePos)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jint theX, jint theY, jint theWidth, jint theHeight)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    if (aPeer != NULL)
    {
        aPeer->pos[0] = theX;
        aPeer->pos[1] = theY;
        aPeer->pos[2] = theWidth;
        aPeer->pos[3] = theHeight;
    }
}

JNIEXPORT void JNICALL PS(nativeMinimize)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    if (aPeer != NULL)
    {
        aPeer->windowState = 1;
    }
}

JNIEXPORT void JNICALL PS(nativeMaximize)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    if (aPeer != NULL)
    {
        aPeer->windowState = 2;
    }
}

JNIEXPORT void JNICALL PS(nativeShow)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jint theFlag)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    if (aPeer != NULL)
    {
        aPeer->visible = theFlag != 0;
    }
}

JNIEXPORT void JNICALL PS(nativeHide)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    if (aPeer != NULL)
    {
        aPeer->visible = 0;
    }
}

JNIEXPORT jintArray JNICALL PS(nativeGetFramePos)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    if (aPeer == NULL)
    {
        return NULL;
    }
    jintArray aResult = (*theEnv)->NewIntArray(theEnv, 4);
    (*theEnv)->SetIntArrayRegion(theEnv, aResult, 0, 4, aPeer->pos);
    return aResult;
}

/* Both forms of the notice: onReportNotify (PowerScribe 4.x) and onReportNotify2 with the report's accessions
 * (5.0), whose notices Saved, Closed, Opened and Created have the numbers of Save, Cancel, Edit and Create. */
static void notifyReport(JNIEnv *theEnv, Peer *thePeer, int theId, int theNotification)
{
    callback(theEnv, thePeer, "onReportNotify", "(JIII)V", thePeer->listenerId, (jint) theId, (jint) theNotification,
             (jint) STATE_IN_DICTATION);
    Report *aReport = report(thePeer, theId);
    char aCopy[MAX_ACCESSIONS];
    snprintf(aCopy, sizeof aCopy, "%s", aReport == NULL ? "" : aReport->accessions);
    jsize aCount = 0;
    for (char *aToken = strtok(aCopy, "\\"); aToken; aToken = strtok(NULL, "\\"))
    {
        aCount++;
    }
    jobjectArray anAccessions = (*theEnv)->NewObjectArray(theEnv, aCount, (*theEnv)->FindClass(theEnv, "java/lang/String"), NULL);
    snprintf(aCopy, sizeof aCopy, "%s", aReport == NULL ? "" : aReport->accessions);
    jsize anIndex = 0;
    for (char *aToken = strtok(aCopy, "\\"); aToken; aToken = strtok(NULL, "\\"))
    {
        (*theEnv)->SetObjectArrayElement(theEnv, anAccessions, anIndex++, (*theEnv)->NewStringUTF(theEnv, aToken));
    }
    callback(theEnv, thePeer, "onReportNotify2", "(JII[Ljava/lang/String;)V", thePeer->listenerId, (jint) theId,
             (jint) theNotification, anAccessions);
}

JNIEXPORT void JNICALL PS(nativeCreateNewReport)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jobjectArray theAccessions, jboolean theAddendum)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    if (aPeer == NULL)
    {
        return;
    }
    Report *aReport = aPeer->loggedIn ? newReport(aPeer, NULL, "\\") : NULL;
    if (aReport == NULL)
    {
        throwError(theEnv, PS_EXCEPTION, PS_FAILED);
        return;
    }
    jsize aCount = theAccessions == NULL ? 0 : (*theEnv)->GetArrayLength(theEnv, theAccessions);
    for (jsize anIndex = 0; anIndex < aCount; anIndex++)
    {
        jstring anAccession = (*theEnv)->GetObjectArrayElement(theEnv, theAccessions, anIndex);
        if (anAccession != NULL)
        {
            const char *aText = (*theEnv)->GetStringUTFChars(theEnv, anAccession, NULL);
            addAccession(aReport, aText);
            (*theEnv)->ReleaseStringUTFChars(theEnv, anAccession, aText);
        }
    }
    notifyReport(theEnv, aPeer, aReport->id, NOTIFY_CREATE);
}

JNIEXPORT void JNICALL PS(nativeEditReport)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jint theId)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    Report *aReport = aPeer == NULL ? NULL : report(aPeer, theId);
    if (aReport == NULL)
    {
        if (aPeer != NULL)
        {
            throwError(theEnv, PS_EXCEPTION, PS_FAILED);
        }
        return;
    }
    aReport->state = "Draft";
    aPeer->current = theId;
    notifyReport(theEnv, aPeer, theId, NOTIFY_EDIT);
}

JNIEXPORT jstring JNICALL PS(nativeGetReportState)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jint theId)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    Report *aReport = aPeer == NULL ? NULL : report(aPeer, theId);
    if (aReport == NULL)
    {
        if (aPeer != NULL)
        {
            throwError(theEnv, PS_EXCEPTION, PS_FAILED);
        }
        return NULL;
    }
    return (*theEnv)->NewStringUTF(theEnv, aReport->state);
}

static void endCurrentReport(JNIEnv *theEnv, jlong theHandle, const char *theState, int theNotification)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    Report *aReport = aPeer == NULL ? NULL : report(aPeer, aPeer->current);
    if (aReport == NULL)
    {
        if (aPeer != NULL)
        {
            throwError(theEnv, PS_EXCEPTION, PS_NO_REPORT);
        }
        return;
    }
    if (theState != NULL)
    {
        aReport->state = theState;
    }
    aPeer->current = 0;
    notifyReport(theEnv, aPeer, aReport->id, theNotification);
}

JNIEXPORT void JNICALL PS(nativeSaveCurrentReport)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    endCurrentReport(theEnv, theHandle, "Saved", NOTIFY_SAVE);
}

JNIEXPORT void JNICALL PS(nativeCancelCurrentReport)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    endCurrentReport(theEnv, theHandle, NULL, NOTIFY_CANCEL);
}

JNIEXPORT void JNICALL PS(nativeAddRemoveAccNumber)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jstring theAccession, jboolean theAdd)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    Report *aReport = aPeer == NULL ? NULL : report(aPeer, aPeer->current);
    if (aReport == NULL)
    {
        if (aPeer != NULL)
        {
            throwError(theEnv, PS_EXCEPTION, PS_FAILED);
        }
        return;
    }
    const char *anAccession = (*theEnv)->GetStringUTFChars(theEnv, theAccession, NULL);
    if (theAdd)
    {
        addAccession(aReport, anAccession);
    }
    else
    {
        removeAccession(aReport, anAccession);
    }
    (*theEnv)->ReleaseStringUTFChars(theEnv, theAccession, anAccession);
}

JNIEXPORT jintArray JNICALL PS(nativeAccessionToUniqueId)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jstring theAccession)
{
    Peer *aPeer = peer(theEnv, theHandle, PS_EXCEPTION);
    if (aPeer == NULL || theAccession == NULL)
    {
        return NULL;
    }
    jint anIds[MAX_REPORTS];
    int aCount = 0;
    const char *anAccession = (*theEnv)->GetStringUTFChars(theEnv, theAccession, NULL);
    for (int anIndex = 0; anIndex < aPeer->reportCount; anIndex++)
    {
        if (hasAccession(aPeer->reports[anIndex].accessions, anAccession))
        {
            anIds[aCount++] = aPeer->reports[anIndex].id;
        }
    }
    (*theEnv)->ReleaseStringUTFChars(theEnv, theAccession, anAccession);
    if (aCount == 0)
    {
        return NULL;
    }
    jintArray aResult = (*theEnv)->NewIntArray(theEnv, aCount);
    (*theEnv)->SetIntArrayRegion(theEnv, aResult, 0, aCount, anIds);
    return aResult;
}

/* ---------------- Talkstation ---------------- */

#define TS(name) Java_com_torvodor_viewer_integration_voicelink_api_Talkstation_##name
#define TS_LOGGED_OFF 0
#define TS_DICTATION 2
#define TS_NO_REPORT 1
#define TS_SEPARATORS "/"

static Peer *tsPeer(JNIEnv *theEnv, jlong theHandle)
{
    return peer(theEnv, theHandle, TS_EXCEPTION);
}

JNIEXPORT jlong JNICALL TS(nativeCreateApplication)(JNIEnv *theEnv, jobject theThis)
{
    Peer *aPeer = calloc(1, sizeof(Peer));
    aPeer->pos[2] = 640;
    aPeer->pos[3] = 480;
    return (jlong) (intptr_t) aPeer;
}

JNIEXPORT void JNICALL TS(nativeDeleteApplication)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    free(tsPeer(theEnv, theHandle));
}

JNIEXPORT void JNICALL TS(nativeSetVisible)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jboolean theVisible)
{
    Peer *aPeer = tsPeer(theEnv, theHandle);
    if (aPeer != NULL)
    {
        aPeer->visible = theVisible;
    }
}

JNIEXPORT jboolean JNICALL TS(nativeGetVisible)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    Peer *aPeer = tsPeer(theEnv, theHandle);
    return aPeer != NULL && aPeer->visible;
}

JNIEXPORT jstring JNICALL TS(nativeGetTalkVersion)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    return tsPeer(theEnv, theHandle) == NULL ? NULL : (*theEnv)->NewStringUTF(theEnv, "4.1.0.0 (stand-in)");
}

JNIEXPORT jint JNICALL TS(nativeGetAppState)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    Peer *aPeer = tsPeer(theEnv, theHandle);
    return aPeer == NULL ? TS_LOGGED_OFF : aPeer->appState;
}

JNIEXPORT jint JNICALL TS(nativeLogon)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jstring theUser, jstring thePassword, jstring theServer)
{
    Peer *aPeer = tsPeer(theEnv, theHandle);
    if (aPeer == NULL)
    {
        return -1;
    }
    aPeer->loggedIn = 1;
    aPeer->appState = TS_DICTATION;
    return 0;
}

JNIEXPORT void JNICALL TS(nativeSetListenerNotWorking)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jobject theListener)
{
    throwError(theEnv, TS_EXCEPTION, PS_FAILED);
}

JNIEXPORT void JNICALL TS(nativeSetListenerStatic)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jstring theClassName, jlong theId)
{
    PS(nativeAdviseStatic)(theEnv, theThis, theHandle, theClassName, theId);
}

JNIEXPORT void JNICALL TS(nativeSetAllowLogoff)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jboolean theAllowed)
{
    tsPeer(theEnv, theHandle);
}

JNIEXPORT void JNICALL TS(nativeSetAutoCreateTempOrders)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jboolean theEnabled)
{
    tsPeer(theEnv, theHandle);
}

JNIEXPORT void JNICALL TS(nativeSetContinuousReco)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jboolean theEnabled)
{
    tsPeer(theEnv, theHandle);
}

JNIEXPORT jint JNICALL TS(nativeLogoff)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    Peer *aPeer = tsPeer(theEnv, theHandle);
    if (aPeer == NULL)
    {
        return -1;
    }
    aPeer->loggedIn = 0;
    aPeer->appState = TS_LOGGED_OFF;
    return 0;
}

static const char *utf(JNIEnv *theEnv, jstring theText)
{
    return theText == NULL ? NULL : (*theEnv)->GetStringUTFChars(theEnv, theText, NULL);
}

static void release(JNIEnv *theEnv, jstring theText, const char *theChars)
{
    if (theText != NULL)
    {
        (*theEnv)->ReleaseStringUTFChars(theEnv, theText, theChars);
    }
}

JNIEXPORT jint JNICALL TS(nativeOpenReport)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jstring theAccession)
{
    Peer *aPeer = tsPeer(theEnv, theHandle);
    const char *anAccession = utf(theEnv, theAccession);
    Report *aReport = aPeer == NULL || anAccession == NULL ? NULL : reportOf(aPeer, anAccession);
    release(theEnv, theAccession, anAccession);
    if (aReport == NULL)
    {
        return TS_NO_REPORT;
    }
    aPeer->current = aReport->id;
    return 0;
}

JNIEXPORT jint JNICALL TS(nativeNewReport)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jstring theAccessions)
{
    Peer *aPeer = tsPeer(theEnv, theHandle);
    if (aPeer == NULL || !aPeer->loggedIn)
    {
        return -1;
    }
    const char *anAccessions = utf(theEnv, theAccessions);
    Report *aReport = newReport(aPeer, anAccessions, TS_SEPARATORS);
    release(theEnv, theAccessions, anAccessions);
    return aReport == NULL ? -1 : 0;
}

JNIEXPORT jstring JNICALL TS(nativeGetReportIDEx)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jstring theAccession)
{
    Peer *aPeer = tsPeer(theEnv, theHandle);
    const char *anAccession = utf(theEnv, theAccession);
    Report *aReport = aPeer == NULL || anAccession == NULL ? NULL : reportOf(aPeer, anAccession);
    release(theEnv, theAccession, anAccession);
    char anId[32] = "";
    if (aReport != NULL)
    {
        snprintf(anId, sizeof anId, "TS%d", aReport->id);
    }
    return (*theEnv)->NewStringUTF(theEnv, anId);
}

static jint endTalkstationReport(JNIEnv *theEnv, jlong theHandle, const char *theState)
{
    Peer *aPeer = tsPeer(theEnv, theHandle);
    Report *aReport = aPeer == NULL ? NULL : report(aPeer, aPeer->current);
    if (aReport == NULL)
    {
        return TS_NO_REPORT;
    }
    if (theState != NULL)
    {
        aReport->state = theState;
    }
    aPeer->current = 0;
    return 0;
}

JNIEXPORT jint JNICALL TS(nativeSaveCurrentReport)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    return endTalkstationReport(theEnv, theHandle, "Saved");
}

JNIEXPORT jint JNICALL TS(nativeDiscardCurrentReport)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    return endTalkstationReport(theEnv, theHandle, NULL);
}

/* Adds (theAdd 1), sets (2: the current report's accessions replaced) or deletes (0) orders of the current report. */
static jint orders(JNIEnv *theEnv, jlong theHandle, jstring theAccessions, int theAdd)
{
    Peer *aPeer = tsPeer(theEnv, theHandle);
    Report *aReport = aPeer == NULL ? NULL : report(aPeer, aPeer->current);
    if (aReport == NULL)
    {
        return TS_NO_REPORT;
    }
    if (theAdd == 2)
    {
        aReport->accessions[0] = 0;
    }
    const char *anAccessions = utf(theEnv, theAccessions);
    char aCopy[MAX_ACCESSIONS];
    snprintf(aCopy, sizeof aCopy, "%s", anAccessions == NULL ? "" : anAccessions);
    release(theEnv, theAccessions, anAccessions);
    for (char *aToken = strtok(aCopy, TS_SEPARATORS); aToken; aToken = strtok(NULL, TS_SEPARATORS))
    {
        if (theAdd)
        {
            addAccession(aReport, aToken);
        }
        else
        {
            removeAccession(aReport, aToken);
        }
    }
    return 0;
}

JNIEXPORT jint JNICALL TS(nativeSetOrders)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jstring theAccessions)
{
    return orders(theEnv, theHandle, theAccessions, 2);
}

JNIEXPORT jint JNICALL TS(nativeAddOrders)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jstring theAccession)
{
    return orders(theEnv, theHandle, theAccession, 1);
}

JNIEXPORT jint JNICALL TS(nativeDeleteOrder)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jstring theAccession)
{
    return orders(theEnv, theHandle, theAccession, 0);
}

static jint position(JNIEnv *theEnv, jlong theHandle, int theIndex)
{
    Peer *aPeer = tsPeer(theEnv, theHandle);
    return aPeer == NULL ? 0 : aPeer->pos[theIndex];
}

JNIEXPORT jint JNICALL TS(nativeGetLeft)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    return position(theEnv, theHandle, 0);
}

JNIEXPORT jint JNICALL TS(nativeGetTop)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    return position(theEnv, theHandle, 1);
}

JNIEXPORT jint JNICALL TS(nativeGetWidth)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    return position(theEnv, theHandle, 2);
}

JNIEXPORT jint JNICALL TS(nativeGetHeight)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    return position(theEnv, theHandle, 3);
}

JNIEXPORT jint JNICALL TS(nativeGetWindowState)(JNIEnv *theEnv, jobject theThis, jlong theHandle)
{
    Peer *aPeer = tsPeer(theEnv, theHandle);
    return aPeer == NULL ? 0 : aPeer->windowState;
}

JNIEXPORT void JNICALL TS(nativeSetWindowState)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jint theState)
{
    Peer *aPeer = tsPeer(theEnv, theHandle);
    if (aPeer != NULL)
    {
        aPeer->windowState = theState;
    }
}

JNIEXPORT void JNICALL TS(nativeSetAlwaysOnTop)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jboolean theOnTop)
{
    tsPeer(theEnv, theHandle);
}

JNIEXPORT jint JNICALL TS(nativeMove)(JNIEnv *theEnv, jobject theThis, jlong theHandle, jint theX, jint theY, jint theWidth, jint theHeight)
{
    Peer *aPeer = tsPeer(theEnv, theHandle);
    if (aPeer == NULL)
    {
        return -1;
    }
    aPeer->pos[0] = theX;
    aPeer->pos[1] = theY;
    aPeer->pos[2] = theWidth;
    aPeer->pos[3] = theHeight;
    return 0;
}

/* ---------------- PowerScribeTokenGenerator ---------------- */

JNIEXPORT jstring JNICALL Java_com_torvodor_client_authentication_PowerScribeTokenGenerator_nativeEncryptData(
        JNIEnv *theEnv, jclass theClass, jstring theClearText, jstring theKey)
        {
    if (theClearText == NULL)
    {
        return (*theEnv)->NewStringUTF(theEnv, "");
    }
    jsize aLength = (*theEnv)->GetStringLength(theEnv, theClearText);
    jsize aKeyLength = theKey == NULL ? 0 : (*theEnv)->GetStringLength(theEnv, theKey);
    const jchar *aText = (*theEnv)->GetStringChars(theEnv, theClearText, NULL);
    const jchar *aKey = theKey == NULL ? NULL : (*theEnv)->GetStringChars(theEnv, theKey, NULL);
    char *aCipher = malloc((size_t) aLength * 4 + 1);
    for (jsize anIndex = 0; anIndex < aLength; anIndex++)
    {
        unsigned int aUnit = (unsigned int) (aText[anIndex] + (aKeyLength > 0 ? aKey[anIndex % aKeyLength] : 0)) & 0xFFFF;
        sprintf(aCipher + anIndex * 4, "%04X", aUnit);
    }
    aCipher[aLength * 4] = 0;
    (*theEnv)->ReleaseStringChars(theEnv, theClearText, aText);
    if (aKey != NULL)
    {
        (*theEnv)->ReleaseStringChars(theEnv, theKey, aKey);
    }
    jstring aResult = (*theEnv)->NewStringUTF(theEnv, aCipher);
    free(aCipher);
    return aResult;
}
