/*
 * Stand-in for the native tunnel library yeti3_android (an SSTP client over TLS with PPP inside),
 * which no registry serves. It keeps the four natives of TunnelService and speaks a plain protocol
 * over TCP to the server stand-in (ru.zennoto.connector.stubs.SstpServer); it has no TLS, so the
 * trust roots are accepted as given.
 *
 * Framing: every message is a 2-byte big-endian length followed by that many bytes. The client
 * opens with two messages, the user name and then the password (UTF-8). The server answers right
 * credentials with one line of JSON ending in '\n' that holds the session settings, e.g.
 * {"address":"10.8.0.2","dns":["10.8.0.1"]}, and closes the connection on wrong ones. After that
 * line every message is one IP packet, in either direction.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

typedef struct { int fd; } session;

static void fail(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

static int send_all(int fd, const unsigned char *data, size_t length) {
    while (length > 0) {
        ssize_t sent = send(fd, data, length, MSG_NOSIGNAL);
        if (sent <= 0) return -1;
        data += sent; length -= (size_t) sent;
    }
    return 0;
}

static int send_message(int fd, const void *data, size_t length) {
    unsigned char frame[2 + 65535];
    frame[0] = (unsigned char) (length >> 8); frame[1] = (unsigned char) length;
    memcpy(frame + 2, data, length);
    return send_all(fd, frame, length + 2);
}

static int send_string(JNIEnv *env, int fd, jstring value) {
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    int result = send_message(fd, text, strlen(text));
    (*env)->ReleaseStringUTFChars(env, value, text);
    return result;
}

JNIEXPORT jlong JNICALL Java_ru_zennoto_connector_TunnelService_startNative(JNIEnv *env, jobject self,
        jstring host, jint port, jstring user, jstring password, jobjectArray roots, jobject configuration) {
    char service[8];
    snprintf(service, sizeof service, "%d", (int) port);
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *found, *item;
    const char *name = (*env)->GetStringUTFChars(env, host, NULL);
    int status = getaddrinfo(name, service, &hints, &found);
    (*env)->ReleaseStringUTFChars(env, host, name);
    if (status != 0) { fail(env, gai_strerror(status)); return 0; }
    int fd = -1;
    for (item = found; item != NULL && fd < 0; item = item->ai_next) {
        fd = socket(item->ai_family, item->ai_socktype, item->ai_protocol);
        if (fd >= 0 && connect(fd, item->ai_addr, item->ai_addrlen) != 0) { close(fd); fd = -1; }
    }
    freeaddrinfo(found);
    if (fd < 0) { fail(env, "Connection refused"); return 0; }
    char reply[4096];
    size_t length = 0;
    int ok = send_string(env, fd, user) == 0 && send_string(env, fd, password) == 0;
    while (ok && (length == 0 || reply[length - 1] != '\n')) {
        ok = length < sizeof reply - 1 && recv(fd, reply + length, 1, 0) == 1;
        length++;
    }
    if (!ok) { close(fd); fail(env, "Session refused"); return 0; }
    reply[length - 1] = 0;
    jclass builder = (*env)->GetObjectClass(env, configuration);
    jmethodID append = (*env)->GetMethodID(env, builder, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
    (*env)->CallObjectMethod(env, configuration, append, (*env)->NewStringUTF(env, reply));
    session *result = malloc(sizeof *result);
    result->fd = fd;
    return (jlong) (intptr_t) result;
}

JNIEXPORT jbyteArray JNICALL Java_ru_zennoto_connector_TunnelService_readNative(JNIEnv *env, jobject self, jlong handle) {
    int fd = ((session *) (intptr_t) handle)->fd;
    struct pollfd wait = { .fd = fd, .events = POLLIN };
    if (poll(&wait, 1, 250) == 0) return NULL;
    unsigned char header[2], packet[65535];
    if (recv(fd, header, 2, MSG_WAITALL) != 2) { fail(env, "Session closed"); return NULL; }
    int length = header[0] << 8 | header[1];
    if (length > 0 && recv(fd, packet, length, MSG_WAITALL) != length) { fail(env, "Session closed"); return NULL; }
    jbyteArray result = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, result, 0, length, (jbyte *) packet);
    return result;
}

JNIEXPORT void JNICALL Java_ru_zennoto_connector_TunnelService_sendNative(JNIEnv *env, jobject self, jlong handle,
        jbyteArray packet, jint length) {
    unsigned char bytes[65535];
    (*env)->GetByteArrayRegion(env, packet, 0, length, (jbyte *) bytes);
    if (send_message(((session *) (intptr_t) handle)->fd, bytes, (size_t) length) != 0) fail(env, "Session closed");
}

JNIEXPORT void JNICALL Java_ru_zennoto_connector_TunnelService_stopNative(JNIEnv *env, jobject self, jlong handle) {
    session *ended = (session *) (intptr_t) handle;
    close(ended->fd);
    free(ended);
}
