/*
 * Stand-in for the device's TUN interface, used by ShadowVpnServiceBuilder: a real AF_UNIX
 * SOCK_SEQPACKET socket pair, where one read gives one packet as with a TUN descriptor. The JVM
 * cannot make such a pair, and Robolectric's ParcelFileDescriptor.createSocketPair gives no usable
 * descriptor.
 */
#include <jni.h>
#include <sys/socket.h>

JNIEXPORT jintArray JNICALL Java_ru_zennoto_connector_stubs_ShadowVpnServiceBuilder_socketPair(JNIEnv *env, jclass type) {
    int fds[2];
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, fds) != 0) return NULL;
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, fds);
    return result;
}
