/*
 * Stand-in for the app's native engine, library vwGeneric. It implements only the native methods
 * that the Java code calls, and reports each call and its argument through android.util.Log
 * (tag "vwGeneric"): no behaviour of its own.
 */
#include <jni.h>

static void report(JNIEnv *env, const char *call, jstring arg)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring msg = (*env)->NewStringUTF(env, call);
    if (arg != NULL) {
        jclass string = (*env)->GetObjectClass(env, msg);
        jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
        msg = (*env)->CallObjectMethod(env, msg, concat, arg);
    }
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "vwGeneric"), msg);
}

JNIEXPORT void JNICALL Java_com_lorlania_ve_Helper_reset(JNIEnv *env, jclass c, jstring uri)
{
    report(env, "Helper.reset ", uri);
}

JNIEXPORT void JNICALL Java_com_lorlania_ve_Helper_onKeyMultiple(JNIEnv *env, jclass c, jstring s)
{
    report(env, "Helper.onKeyMultiple ", s);
}

JNIEXPORT void JNICALL Java_com_lorlania_ve_browser_BrowserDialog_onClose(JNIEnv *env, jobject dialog)
{
    report(env, "BrowserDialog.onClose", NULL);
}

JNIEXPORT void JNICALL Java_com_lorlania_ve_browser_BrowserDialog_onVECall(JNIEnv *env, jobject dialog, jstring url)
{
    report(env, "BrowserDialog.onVECall ", url);
}
