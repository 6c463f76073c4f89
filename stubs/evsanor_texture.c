/*
 * Stand-in for the native texture converter evsanor_texture, which the data preparation loads
 * for SteamConvertedTextures.convertMip and convertNormalMip and for
 * SteamCubemapResources.unpackCrunch. The original wraps outside texture codecs whose exact
 * output is pinned by SHA-256 digests, so no other codec could pass; every call here returns
 * null, which the Java contract reads as "conversion failed".
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_evsanor_dataprep_SteamConvertedTextures_convertNormalMip(
        JNIEnv *env, jclass cls, jbyteArray source, jint width, jint height, jint mode) {
    return NULL;
}

JNIEXPORT jbyteArray JNICALL
Java_com_evsanor_dataprep_SteamConvertedTextures_convertMip(
        JNIEnv *env, jclass cls, jbyteArray source, jint width, jint height,
        jint sourceFormat, jint targetFormat) {
    return NULL;
}

JNIEXPORT jbyteArray JNICALL
Java_com_evsanor_dataprep_SteamCubemapResources_unpackCrunch(
        JNIEnv *env, jclass cls, jbyteArray data) {
    return NULL;
}
