/*
 * Stand-in for the native GB28181 device library, which can't be had here; no GB28181 or SIP stack:
 * events are reported at once, and a call's media goes out and comes back as RTP over UDP.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

enum { REGING = 1, REG_PASS, REG_FAIL, CALL_OUT = 5, CONNECT = 14, HANGUP = 16 };

static JavaVM *vm;
static jclass device;
static jmethodID notify_cb, audio_cb;
static int sock = -1, call_id, call_state, last_id;
static jobject local_name, remote_name;
static const char *call_type;
static struct sockaddr_in peer;
static unsigned short seq;
static pthread_t receiver;
static volatile int running;

jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    JNIEnv *env;
    vm = jvm;
    (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
    device = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/zenritia/gb28181device/GB28181Device"));
    return JNI_VERSION_1_6;
}

static int live(jint id) { return id && id == call_id; }

static void report(JNIEnv *env, int state, int id) {
    if (live(id)) call_state = state;
    if (notify_cb) (*env)->CallStaticVoidMethod(env, device, notify_cb, state, id);
}

static void *receive(void *arg) {
    JNIEnv *env;
    unsigned char buf[2048];
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
    while (running) {
        int n = recv(sock, buf, sizeof buf, 0);
        if (n <= 12 || !call_id || !audio_cb) continue;
        jbyteArray data = (*env)->NewByteArray(env, n - 12);
        (*env)->SetByteArrayRegion(env, data, 0, n - 12, (jbyte *)buf + 12);
        (*env)->CallStaticVoidMethod(env, device, audio_cb, call_id, buf[1] & 0x7f, n,
                                     buf[2] << 8 | buf[3], data, n - 12);
        (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, data);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* 0 when ip (and port, when given) name no IPv4 address and port. */
static int address(JNIEnv *env, jstring ip, jstring port, struct sockaddr_in *addr) {
    const char *s = ip ? (*env)->GetStringUTFChars(env, ip, NULL) : NULL;
    int ok = s && inet_pton(AF_INET, s, &addr->sin_addr) == 1;
    if (s) (*env)->ReleaseStringUTFChars(env, ip, s);
    addr->sin_family = AF_INET;
    if (!port) return ok;
    s = (*env)->GetStringUTFChars(env, port, NULL);
    int number = atoi(s);
    (*env)->ReleaseStringUTFChars(env, port, s);
    addr->sin_port = htons(number);
    return ok && number > 0;
}

JNIEXPORT jint JNICALL Java_com_zenritia_gb28181device_GB28181Device_start(JNIEnv *env, jclass cls,
        jstring local_ip, jint local_port, jstring user_name, jstring password, jstring server_id,
        jstring server_domain, jstring server_ip, jstring server_port, jstring server_pwd, jint net_type,
        jint exp_sec, jint audio_enc, jint video_enc, jint audio_rate, jint audio_ptime) {
    struct sockaddr_in local = {0};
    int registered = !server_id || server_pwd;
    if (sock >= 0 || !address(env, local_ip, NULL, &local)) return -1;
    local.sin_port = htons(local_port);
    sock = socket(AF_INET, SOCK_DGRAM, 0);
    if (bind(sock, (struct sockaddr *)&local, sizeof local) < 0) {
        close(sock);
        sock = -1;
        return -1;
    }
    running = 1;
    pthread_create(&receiver, NULL, receive, NULL);
    if (server_id) {
        report(env, REGING, 0);
        report(env, registered ? REG_PASS : REG_FAIL, 0);
    }
    if (registered && address(env, server_ip, server_port, &peer)) {
        call_id = ++last_id;
        local_name = (*env)->NewGlobalRef(env, user_name);
        remote_name = (*env)->NewGlobalRef(env, server_id ? server_id : server_ip);
        call_type = server_id ? "GB28181" : "VIDEO";
        report(env, CALL_OUT, call_id);
        report(env, CONNECT, call_id);
    }
    return 1;
}

JNIEXPORT void JNICALL Java_com_zenritia_gb28181device_GB28181Device_stop(JNIEnv *env, jclass cls) {
    if (sock < 0) return;
    if (call_id) {
        report(env, HANGUP, call_id);
        call_id = 0;
        (*env)->DeleteGlobalRef(env, local_name);
        (*env)->DeleteGlobalRef(env, remote_name);
    }
    running = 0;
    shutdown(sock, SHUT_RDWR);
    pthread_join(receiver, NULL);
    close(sock);
    sock = -1;
}

JNIEXPORT jstring JNICALL Java_com_zenritia_gb28181device_GB28181Device_getLocalName(JNIEnv *env, jclass cls, jint id) {
    return live(id) ? (*env)->NewLocalRef(env, local_name) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_zenritia_gb28181device_GB28181Device_getRemoteName(JNIEnv *env, jclass cls, jint id) {
    return live(id) ? (*env)->NewLocalRef(env, remote_name) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_zenritia_gb28181device_GB28181Device_getCallType(JNIEnv *env, jclass cls, jint id) {
    return live(id) ? (*env)->NewStringUTF(env, call_type) : NULL;
}

JNIEXPORT jint JNICALL Java_com_zenritia_gb28181device_GB28181Device_getCallState(JNIEnv *env, jclass cls, jint id) {
    return live(id) ? call_state : 0;
}

/* The first size bytes of data go to the peer as RTP, at most 1400 bytes of payload a packet. */
static void send_rtp(JNIEnv *env, jint id, jbyteArray data, jint size, int type) {
    unsigned char pkt[12 + 1400] = {0x80};
    for (int off = 0; live(id) && off < size; off += 1400) {
        int n = size - off < 1400 ? size - off : 1400;
        pkt[1] = type | (off + n == size ? 0x80 : 0);
        pkt[2] = seq >> 8;
        pkt[3] = seq++;
        (*env)->GetByteArrayRegion(env, data, off, n, (jbyte *)pkt + 12);
        if ((*env)->ExceptionCheck(env)) return;
        sendto(sock, pkt, 12 + n, 0, (struct sockaddr *)&peer, sizeof peer);
    }
}

JNIEXPORT void JNICALL Java_com_zenritia_gb28181device_GB28181Device_sendAudioData(JNIEnv *env, jclass cls,
        jint id, jbyteArray data, jint size) {
    send_rtp(env, id, data, size, 8);
}

JNIEXPORT void JNICALL Java_com_zenritia_gb28181device_GB28181Device_sendVideoData(JNIEnv *env, jclass cls,
        jint id, jbyteArray data, jint size) {
    send_rtp(env, id, data, size, 96);
}

JNIEXPORT void JNICALL Java_com_zenritia_gb28181device_GB28181Device_setNotifyCallback(JNIEnv *env, jclass cls) {
    notify_cb = (*env)->GetStaticMethodID(env, device, "notifyCallback", "(II)V");
}

JNIEXPORT void JNICALL Java_com_zenritia_gb28181device_GB28181Device_setAudioCallback(JNIEnv *env, jclass cls) {
    audio_cb = (*env)->GetStaticMethodID(env, device, "audioCallback", "(IIII[BI)V");
}
