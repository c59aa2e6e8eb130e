/*
 * Stand-in for the native game library "main" (the Cocos2d-x game, C++, not in this project).
 * It exports every native method that the Java side declares, prints each call with its
 * arguments on System.out, so that a run shows what native code was told, and returns plain
 * values: SetAssetManager 0, nativeGetInAppPurchase an empty array.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static void report(JNIEnv *env, const char *format, ...)
{
    char line[4096] = "native ";
    va_list args;
    va_start(args, format);
    vsnprintf(line + 7, sizeof(line) - 7, format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
        (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Copies a Java string, or "null", into buffer. */
static const char *text(JNIEnv *env, jstring value, char *buffer, size_t size)
{
    if (value == NULL) {
        snprintf(buffer, size, "null");
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(buffer, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return buffer;
}

/* Joins a Java string array as [a, b, c], or "null", into buffer. */
static const char *list(JNIEnv *env, jobjectArray values, char *buffer, size_t size)
{
    if (values == NULL) {
        return text(env, NULL, buffer, size);
    }
    char item[1024];
    jsize count = (*env)->GetArrayLength(env, values);
    snprintf(buffer, size, "[");
    for (jsize i = 0; i < count; i++) {
        text(env, (jstring) (*env)->GetObjectArrayElement(env, values, i), item, sizeof(item));
        strncat(buffer, i == 0 ? "" : ", ", size - strlen(buffer) - 1);
        strncat(buffer, item, size - strlen(buffer) - 1);
    }
    strncat(buffer, "]", size - strlen(buffer) - 1);
    return buffer;
}

#define NOARGS(cls, method, name) \
    JNIEXPORT void JNICALL Java_##cls##_##method(JNIEnv *env, jclass c) { report(env, name "." #method "()"); }
#define TWO_STRINGS(cls, method, name) \
    JNIEXPORT void JNICALL Java_##cls##_##method(JNIEnv *env, jclass c, jstring a, jstring b) { \
        char x[1024], y[1024]; \
        report(env, name "." #method "(%s, %s)", text(env, a, x, sizeof(x)), text(env, b, y, sizeof(y))); }
#define ONE_INT(cls, method, name) \
    JNIEXPORT void JNICALL Java_##cls##_##method(JNIEnv *env, jclass c, jint a) { report(env, name "." #method "(%d)", a); }

#define BRADAZA_IAB com_bradaza_tools_IABInterface
#define RENROTO_IAB com_renroto_tools_IABInterface
#define FACEBOOK com_bradaza_lib_android_facebook_FacebookInterface
#define IRONSOURCE com_renroto_tools_IronSourceInterface
#define EXPAND(macro, cls, method, name) macro(cls, method, name)

EXPAND(NOARGS, com_bradaza_tools_Device, onMemoryWarning, "Device")
EXPAND(NOARGS, com_bradaza_tools_Misc, nativeOnVideoFinished, "Misc")
EXPAND(NOARGS, com_bradaza_tools_TextureLoaderThread, loadTextures, "TextureLoaderThread")

JNIEXPORT void JNICALL Java_com_bradaza_tools_Device_sendAppClassLoaderToC(JNIEnv *env, jclass c, jobject loader)
{
    report(env, "Device.sendAppClassLoaderToC(%s)", loader == NULL ? "null" : "loader");
}

JNIEXPORT jobjectArray JNICALL Java_com_bradaza_tools_BigFatInterface_nativeGetInAppPurchase(JNIEnv *env, jclass c, jstring id)
{
    char x[1024];
    report(env, "BigFatInterface.nativeGetInAppPurchase(%s)", text(env, id, x, sizeof(x)));
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
}

JNIEXPORT void JNICALL Java_com_bradaza_tools_FirebaseLayer_nativeOnInstallationId(JNIEnv *env, jclass c, jstring id)
{
    char x[1024];
    report(env, "FirebaseLayer.nativeOnInstallationId(%s)", text(env, id, x, sizeof(x)));
}

JNIEXPORT jint JNICALL Java_com_renroto_peanuts_GameApplication_SetAssetManager(JNIEnv *env, jobject self, jobject manager)
{
    report(env, "GameApplication.SetAssetManager(%s)", manager == NULL ? "null" : "assets");
    return 0;
}

EXPAND(TWO_STRINGS, BRADAZA_IAB, nativeConsumeSingleCallback, "com.bradaza.tools.IABInterface")
EXPAND(TWO_STRINGS, BRADAZA_IAB, nativeConsumePurchaseSuccessCallback, "com.bradaza.tools.IABInterface")
EXPAND(NOARGS, BRADAZA_IAB, nativeConsumePurchaseFailedCallback, "com.bradaza.tools.IABInterface")

JNIEXPORT void JNICALL Java_com_bradaza_tools_IABInterface_nativeGetProductDetailsCallback(JNIEnv *env, jclass c, jobjectArray data)
{
    char x[4000];
    report(env, "com.bradaza.tools.IABInterface.nativeGetProductDetailsCallback(%s)", list(env, data, x, sizeof(x)));
}

EXPAND(TWO_STRINGS, RENROTO_IAB, nativeConsumeSingleCallback, "com.renroto.tools.IABInterface")
EXPAND(TWO_STRINGS, RENROTO_IAB, nativeConsumePurchaseSuccessCallback, "com.renroto.tools.IABInterface")
EXPAND(NOARGS, RENROTO_IAB, nativeConsumePurchaseFailedCallback, "com.renroto.tools.IABInterface")

JNIEXPORT void JNICALL Java_com_renroto_tools_IABInterface_nativeGetProductDetailsCallback(JNIEnv *env, jclass c, jobjectArray data, jboolean ok)
{
    char x[4000];
    report(env, "com.renroto.tools.IABInterface.nativeGetProductDetailsCallback(%s, %s)",
        list(env, data, x, sizeof(x)), ok ? "true" : "false");
}

EXPAND(ONE_INT, FACEBOOK, nativeFacebookLoginDidFinish, "FacebookInterface")
EXPAND(ONE_INT, FACEBOOK, nativeFacebookLikeCheckDidFinish, "FacebookInterface")
EXPAND(ONE_INT, FACEBOOK, nativeFacebookShareDidFinish, "FacebookInterface")
EXPAND(NOARGS, FACEBOOK, nativeFacebookProfileDidBecomeAvailable, "FacebookInterface")

JNIEXPORT void JNICALL Java_com_bradaza_lib_android_facebook_FacebookInterface_nativeFacebookProfilePictureDidFinishDownloading(JNIEnv *env, jclass c, jstring id, jboolean done)
{
    char x[1024];
    report(env, "FacebookInterface.nativeFacebookProfilePictureDidFinishDownloading(%s, %s)",
        text(env, id, x, sizeof(x)), done ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_bradaza_lib_android_facebook_FacebookInterface_nativeFacebookFriendListDidFinishDownloading(JNIEnv *env, jclass c, jboolean done)
{
    report(env, "FacebookInterface.nativeFacebookFriendListDidFinishDownloading(%s)", done ? "true" : "false");
}

EXPAND(NOARGS, IRONSOURCE, nativeOnVideoClosed, "IronSourceInterface")
EXPAND(NOARGS, IRONSOURCE, nativeOnVideoStarted, "IronSourceInterface")
EXPAND(NOARGS, IRONSOURCE, triggerVideoError, "IronSourceInterface")
EXPAND(NOARGS, IRONSOURCE, nativeOnVideoEnd, "IronSourceInterface")

JNIEXPORT void JNICALL Java_com_renroto_tools_IronSourceInterface_triggerVideoFinishEvent(JNIEnv *env, jclass c, jstring reward, jint amount)
{
    char x[1024];
    report(env, "IronSourceInterface.triggerVideoFinishEvent(%s, %d)", text(env, reward, x, sizeof(x)), amount);
}
