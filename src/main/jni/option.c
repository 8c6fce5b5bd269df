/*
 * The option library: the app's four secret values, kept out of the Java code.
 * getOption / getOption2: the keys CryptUtil uses (Option header, stored uuid, voice map);
 * getOption3: the voice-archive password; getOption4: the App-Key header of downloads.
 * The values here are placeholders.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_jp_co_mitenex_odoritagirl_MainActivity_getOption(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "placeholderKey01");
}

JNIEXPORT jstring JNICALL Java_jp_co_mitenex_odoritagirl_MainActivity_getOption2(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "placeholderKey02");
}

JNIEXPORT jstring JNICALL Java_jp_co_mitenex_odoritagirl_MainActivity_getOption3(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "placeholderPass3");
}

JNIEXPORT jstring JNICALL Java_jp_co_mitenex_odoritagirl_MainActivity_getOption4(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "placeholderAppKey4");
}
