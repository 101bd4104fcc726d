/*
 * Stand-in for the vendor UM SPS streaming SDK (libdevumspsdk), the native side of
 * com.zalvetia.vcammini.devumspsdk.UmSpsServer, which no registry serves. Nothing in the app
 * starts that server (only UmSpsServer.stop is reached), so this library only answers honestly:
 * no server is started or running, no client is ever connected, frames are dropped, and the OSD
 * read returns at once because no client can type.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_zalvetia_vcammini_devumspsdk_UmSpsServer_startUmSysServer(JNIEnv *env, jclass cls,
		jint width, jint height, jint videoFrameRate, jint videoBitRate) {
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zalvetia_vcammini_devumspsdk_UmSpsServer_hasClientUmSysServer(JNIEnv *env, jclass cls) {
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_zalvetia_vcammini_devumspsdk_UmSpsServer_sendVideoDataUmSysServer(JNIEnv *env, jclass cls,
		jbyteArray buffer, jint len) {
}

/* No server runs, so after this call none does: stopped. */
JNIEXPORT jboolean JNICALL Java_com_zalvetia_vcammini_devumspsdk_UmSpsServer_stopUmSysServer(JNIEnv *env, jclass cls) {
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_zalvetia_vcammini_devumspsdk_UmSpsServer_readOsdDataUmSysServer(JNIEnv *env, jclass cls) {
}
