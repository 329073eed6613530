/*
 * Stand-in for the VPN engine's native library libINE (System.loadLibrary("INE") in
 * com.evtatix.inesdk.INE), which can't be had. It exports the JNI functions of INE's native
 * methods: getABI names the folder of the stand-in helper scripts in the assets, sendfd takes the
 * tunnel descriptor (the stand-in helpers need nothing from it), jniclose closes a descriptor,
 * and the rule, log, traffic and message calls do nothing or answer empty.
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT jstring JNICALL Java_com_evtatix_inesdk_INE_getABI(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "sh");
}

JNIEXPORT jstring JNICALL Java_com_evtatix_inesdk_INE_getRuntimeLog(JNIEnv *env, jobject self, jstring sdkName)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_evtatix_inesdk_INE_clearRuntimeLog(JNIEnv *env, jobject self, jstring sdkName)
{
}

JNIEXPORT jint JNICALL Java_com_evtatix_inesdk_INE_sendfd(JNIEnv *env, jobject self, jint fd, jstring sdkName)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_evtatix_inesdk_INE_jniclose(JNIEnv *env, jobject self, jint fd)
{
    if (fd >= 0)
        close(fd);
}

JNIEXPORT void JNICALL Java_com_evtatix_inesdk_INE_sendapp(JNIEnv *env, jobject self, jstring rule, jstring sdkName)
{
}

JNIEXPORT void JNICALL Java_com_evtatix_inesdk_INE_sendrule(JNIEnv *env, jobject self, jstring rule, jstring sdkName)
{
}

JNIEXPORT jstring JNICALL Java_com_evtatix_inesdk_INE_getIpFlow(JNIEnv *env, jobject self, jstring sdkName)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_evtatix_inesdk_INE_sendMessage(JNIEnv *env, jobject self, jstring message, jstring sdkName)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_evtatix_inesdk_INE_exec(JNIEnv *env, jobject self, jstring command)
{
}
