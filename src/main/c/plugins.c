/*
 * Native side of com.garbevan.api.jni.Native: a UDP socket whose packets carry a per-packet TTL.
 * Socket ids are file descriptors (0 means error).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <errno.h>
#include <unistd.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <linux/if_packet.h>

#define PACKET_SIZE 9216

static void set_address(struct sockaddr_in *sa, const char *ip, int port)
{
    memset(sa, 0, sizeof(*sa));
    sa->sin_family = AF_INET;
    sa->sin_port = htons((unsigned short) port);
    inet_pton(AF_INET, ip, &sa->sin_addr);
}

/* Sends "test" to itself on loopback and returns what came back, or null. */
JNIEXPORT jstring JNICALL Java_com_garbevan_api_jni_Native_UDPSendAndRecvTest(JNIEnv *env, jclass cls)
{
    char buf[64];
    struct sockaddr_in sa;
    socklen_t len = sizeof(sa);
    struct timeval tv = {1, 0};
    ssize_t n = -1;
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0)
        return NULL;
    set_address(&sa, "127.0.0.1", 0);
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    if (bind(fd, (struct sockaddr *) &sa, sizeof(sa)) == 0
            && getsockname(fd, (struct sockaddr *) &sa, &len) == 0
            && sendto(fd, "test", 4, 0, (struct sockaddr *) &sa, sizeof(sa)) == 4)
        n = recv(fd, buf, sizeof(buf) - 1, 0);
    close(fd);
    if (n < 0)
        return NULL;
    buf[n] = 0;
    return (*env)->NewStringUTF(env, buf);
}

/* MAC address "aa:bb:cc:dd:ee:ff" of the first non-loopback interface, or null. */
JNIEXPORT jstring JNICALL Java_com_garbevan_api_jni_Native_GetMacAddress(JNIEnv *env, jclass cls)
{
    struct ifaddrs *list, *ifa;
    char mac[18] = "";
    if (getifaddrs(&list) != 0)
        return NULL;
    for (ifa = list; ifa != NULL && !mac[0]; ifa = ifa->ifa_next) {
        if (ifa->ifa_addr && ifa->ifa_addr->sa_family == AF_PACKET && !(ifa->ifa_flags & IFF_LOOPBACK)) {
            unsigned char *a = ((struct sockaddr_ll *) ifa->ifa_addr)->sll_addr;
            snprintf(mac, sizeof(mac), "%02x:%02x:%02x:%02x:%02x:%02x", a[0], a[1], a[2], a[3], a[4], a[5]);
        }
    }
    freeifaddrs(list);
    return mac[0] ? (*env)->NewStringUTF(env, mac) : NULL;
}

JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_OpenDatagramSocket(JNIEnv *env, jclass cls)
{
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    return fd < 0 ? 0 : fd;
}

/* ipv4 holds the dotted address as text bytes. Returns the bound port, 0 on error. */
JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_Bind(JNIEnv *env, jclass cls, jbyteArray ipv4, jint port, jint sid)
{
    char ip[INET_ADDRSTRLEN] = "";
    struct sockaddr_in sa;
    socklen_t len = sizeof(sa);
    jsize n = (*env)->GetArrayLength(env, ipv4);
    if (n >= (jsize) sizeof(ip))
        return 0;
    (*env)->GetByteArrayRegion(env, ipv4, 0, n, (jbyte *) ip);
    ip[n] = 0;
    set_address(&sa, ip, port);
    if (bind(sid, (struct sockaddr *) &sa, sizeof(sa)) != 0 || getsockname(sid, (struct sockaddr *) &sa, &len) != 0)
        return 0;
    return ntohs(sa.sin_port);
}

/* shutdown first: it wakes a RecvFrom blocked on the socket, which close alone does not. */
JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_Close(JNIEnv *env, jclass cls, jint sid)
{
    shutdown(sid, SHUT_RDWR);
    return close(sid);
}

/* Blocks for one datagram and fills data, length, address and port. Returns the length or -1. */
JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_RecvFrom(JNIEnv *env, jclass cls, jobject packet, jint sid)
{
    char buf[PACKET_SIZE];
    char ip[INET_ADDRSTRLEN];
    struct sockaddr_in sa;
    socklen_t len = sizeof(sa);
    jclass pc = (*env)->GetObjectClass(env, packet);
    jbyteArray data;
    ssize_t n;
    do {
        n = recvfrom(sid, buf, sizeof(buf), 0, (struct sockaddr *) &sa, &len);
    } while (n < 0 && errno == EINTR);
    if (n < 0)
        return -1;
    data = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, data, 0, (jsize) n, (jbyte *) buf);
    inet_ntop(AF_INET, &sa.sin_addr, ip, sizeof(ip));
    (*env)->SetObjectField(env, packet, (*env)->GetFieldID(env, pc, "data", "[B"), data);
    (*env)->SetObjectField(env, packet, (*env)->GetFieldID(env, pc, "address", "Ljava/lang/String;"),
            (*env)->NewStringUTF(env, ip));
    (*env)->SetIntField(env, packet, (*env)->GetFieldID(env, pc, "length", "I"), (jint) n);
    (*env)->SetIntField(env, packet, (*env)->GetFieldID(env, pc, "port", "I"), ntohs(sa.sin_port));
    return (jint) n;
}

/* Sends length bytes of data to address:port with the packet's TTL. Returns bytes sent or -1. */
JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_SendTo(JNIEnv *env, jclass cls, jobject packet, jint sid)
{
    jclass pc = (*env)->GetObjectClass(env, packet);
    jbyteArray data = (*env)->GetObjectField(env, packet, (*env)->GetFieldID(env, pc, "data", "[B"));
    jstring address = (*env)->GetObjectField(env, packet, (*env)->GetFieldID(env, pc, "address", "Ljava/lang/String;"));
    int length = (*env)->GetIntField(env, packet, (*env)->GetFieldID(env, pc, "length", "I"));
    int port = (*env)->GetIntField(env, packet, (*env)->GetFieldID(env, pc, "port", "I"));
    int ttl = (*env)->GetIntField(env, packet, (*env)->GetFieldID(env, pc, "ttl", "I"));
    struct sockaddr_in sa;
    const char *ip;
    jbyte *bytes;
    int n;
    if (data == NULL || address == NULL)
        return -1;
    ip = (*env)->GetStringUTFChars(env, address, NULL);
    set_address(&sa, ip, port);
    (*env)->ReleaseStringUTFChars(env, address, ip);
    setsockopt(sid, IPPROTO_IP, IP_TTL, &ttl, sizeof(ttl));
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    n = (int) sendto(sid, bytes, length, 0, (struct sockaddr *) &sa, sizeof(sa));
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return n;
}

/* Dotted IPv4 the socket is bound to ("0.0.0.0" when bound to any), or null. */
JNIEXPORT jstring JNICALL Java_com_garbevan_api_jni_Native_GetLocalAddress(JNIEnv *env, jclass cls, jint sid)
{
    char ip[INET_ADDRSTRLEN];
    struct sockaddr_in sa;
    socklen_t len = sizeof(sa);
    if (getsockname(sid, (struct sockaddr *) &sa, &len) != 0)
        return NULL;
    inet_ntop(AF_INET, &sa.sin_addr, ip, sizeof(ip));
    return (*env)->NewStringUTF(env, ip);
}

JNIEXPORT jint JNICALL Java_com_garbevan_api_jni_Native_GetLocalPort(JNIEnv *env, jclass cls, jint sid)
{
    struct sockaddr_in sa;
    socklen_t len = sizeof(sa);
    if (getsockname(sid, (struct sockaddr *) &sa, &len) != 0)
        return 0;
    return ntohs(sa.sin_port);
}
