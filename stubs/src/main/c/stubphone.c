/*
 * STAND-IN for the phone host's native side, which can't be had here. It is not part of the runtime.
 *
 * The JNI library the phone's launcher would give the VM, reduced to what the stand-in phone
 * (stubs/src/main/java/stub/phone) needs:
 *  - Bridge.read0/write0: the bridge handle ("ptr", from system.bridge.event / system.bridge.ui) is a
 *    TCP port on 127.0.0.1 (or $BRIDGE_HOST). A channel connects on first use and retries for a few
 *    seconds. read0 blocks for at least one byte and never returns 0; both return -1 once closed.
 *  - GDIImage.initIDs/registerCleanup: nothing to do (the stand-in keeps every image).
 *  - LCDUIUtil._getLCDUIGraphicsData/_getLCDUIImageData: copy the state of the project's lcdui
 *    Graphics (origin, target surface id, clip) and Image (image id) into the short arrays.
 *
 * Built by pom.xml with the machine's gcc: gcc -shared -fPIC -I$JDK/include -I$JDK/include/linux.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_CHANNELS 8
#define CONNECT_TRIES 200 /* 200 x 25 ms = 5 s */

static struct { int port; int fd; } channels[MAX_CHANNELS];
static int channelCount;
static pthread_mutex_t channelLock = PTHREAD_MUTEX_INITIALIZER;

static int connectTo(int port)
{
    const char *host = getenv("BRIDGE_HOST");
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) port);
    if (inet_pton(AF_INET, host != NULL && *host ? host : "127.0.0.1", &addr.sin_addr) != 1) {
        return -1;
    }
    for (int i = 0; i < CONNECT_TRIES; i++) {
        int fd = socket(AF_INET, SOCK_STREAM, 0);
        if (fd < 0) {
            return -1;
        }
        if (connect(fd, (struct sockaddr *) &addr, sizeof addr) == 0) {
            int one = 1;
            setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
            return fd;
        }
        close(fd);
        struct timespec ts = {0, 25 * 1000 * 1000};
        nanosleep(&ts, NULL);
    }
    return -1;
}

/* The socket of the channel with this port, connected on first use; -1 if it can't be had. */
static int channelSocket(int port)
{
    int fd = -1;
    if (port <= 0 || port > 65535) {
        return -1;
    }
    pthread_mutex_lock(&channelLock);
    for (int i = 0; i < channelCount; i++) {
        if (channels[i].port == port) {
            fd = channels[i].fd;
            break;
        }
    }
    if (fd < 0 && channelCount < MAX_CHANNELS) {
        fd = connectTo(port);
        if (fd >= 0) {
            channels[channelCount].port = port;
            channels[channelCount].fd = fd;
            channelCount++;
        }
    }
    pthread_mutex_unlock(&channelLock);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_nokia_phone_sdk_concept_util_io_bridge_Bridge_read0(
        JNIEnv *env, jobject self, jint ptr, jbyteArray buffer, jint length)
{
    char tmp[4096];
    int fd = channelSocket(ptr);
    if (fd < 0 || buffer == NULL || length <= 0) {
        return -1;
    }
    if (length > (jint) sizeof tmp) {
        length = sizeof tmp;
    }
    for (;;) {
        ssize_t n = recv(fd, tmp, (size_t) length, 0);
        if (n > 0) {
            (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) n, (const jbyte *) tmp);
            return (jint) n;
        }
        if (n < 0 && errno == EINTR) {
            continue;
        }
        return -1; /* closed (0) or failed */
    }
}

JNIEXPORT jint JNICALL Java_com_nokia_phone_sdk_concept_util_io_bridge_Bridge_write0(
        JNIEnv *env, jobject self, jint ptr, jbyteArray buffer, jint length)
{
    char tmp[4096];
    int fd = channelSocket(ptr);
    if (fd < 0 || buffer == NULL || length < 0) {
        return -1;
    }
    for (jint done = 0; done < length;) {
        jint chunk = length - done > (jint) sizeof tmp ? (jint) sizeof tmp : length - done;
        (*env)->GetByteArrayRegion(env, buffer, done, chunk, (jbyte *) tmp);
        if ((*env)->ExceptionCheck(env)) {
            return -1;
        }
        for (jint sent = 0; sent < chunk;) {
            ssize_t n = send(fd, tmp + sent, (size_t) (chunk - sent), MSG_NOSIGNAL);
            if (n < 0 && errno == EINTR) {
                continue;
            }
            if (n <= 0) {
                return -1;
            }
            sent += (jint) n;
        }
        done += chunk;
    }
    return length;
}

JNIEXPORT void JNICALL Java_com_nokia_phone_sdk_concept_ui_gdi_GDIImage_initIDs(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_nokia_phone_sdk_concept_ui_gdi_GDIImage_registerCleanup(JNIEnv *env, jobject self)
{
}

/* Calls a no-argument method returning int; 0 (and no pending exception) if it can't. */
static jint callInt(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()I");
    jint v = 0;
    if (m != NULL) {
        v = (*env)->CallIntMethod(env, obj, m);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        v = 0;
    }
    return v;
}

static jobject callObject(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    jobject v = NULL;
    if (m != NULL) {
        v = (*env)->CallObjectMethod(env, obj, m);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        v = NULL;
    }
    return v;
}

/*
 * d[0], d[1]: absolute origin (translation plus layout offset), d[8]: target surface id,
 * d[9..12]: absolute clip x, y, w, h as sent with every drawing request. d[2..7] are not read.
 */
JNIEXPORT void JNICALL Java_com_nokia_phone_sdk_concept_ui_gdi_LCDUIUtil__1getLCDUIGraphicsData(
        JNIEnv *env, jclass cls, jobject g, jshortArray data)
{
    jshort d[13];
    memset(d, 0, sizeof d);
    if (g == NULL || data == NULL) {
        return;
    }
    d[0] = (jshort) callInt(env, g, "getX");
    d[1] = (jshort) callInt(env, g, "getY");
    jobject impl = callObject(env, g, "getImpl", "()Lcom/nokia/phone/sdk/concept/ui/gdi/GDIGraphics;");
    if (impl != NULL) {
        d[8] = (jshort) callInt(env, impl, "getID");
        jshortArray clip = (jshortArray) callObject(env, impl, "getClip", "()[S");
        if (clip != NULL && (*env)->GetArrayLength(env, clip) >= 4) {
            (*env)->GetShortArrayRegion(env, clip, 0, 4, d + 9);
        }
    }
    jsize n = (*env)->GetArrayLength(env, data);
    (*env)->SetShortArrayRegion(env, data, 0, n < 13 ? n : 13, d);
}

/* d[0]: the id of the image's GDIImage. */
JNIEXPORT void JNICALL Java_com_nokia_phone_sdk_concept_ui_gdi_LCDUIUtil__1getLCDUIImageData(
        JNIEnv *env, jclass cls, jobject img, jshortArray data)
{
    jshort id = 0;
    if (img == NULL || data == NULL || (*env)->GetArrayLength(env, data) < 1) {
        return;
    }
    jclass ic = (*env)->GetObjectClass(env, img);
    jfieldID f = (*env)->GetFieldID(env, ic, "impl", "Lcom/nokia/phone/sdk/concept/ui/gdi/GDIImage;");
    if (f == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jobject impl = (*env)->GetObjectField(env, img, f);
    if (impl != NULL) {
        id = (jshort) callInt(env, impl, "getID");
    }
    (*env)->SetShortArrayRegion(env, data, 0, 1, &id);
}
