/*
 * Stand-in for the mesh link library "native-lib" that com.ralrirex.connectedmesh.lib.MeshCommon
 * loads (the maker's binary can't be had). It frames without encryption: a link frame is the
 * plain frame that MeshCommon's Java callers read and write,
 *   01 cmd ...            command   (processData result kind 1)
 *   02 cmd status ...     response  (kind 2)
 *   03 addr[4] ch data... data event (kind 3)
 * processData hands these kinds back unchanged and consumes every other frame (an empty
 * result); sendEncry and genCreateData give their data back as the frame to send. Link events
 * (home id set, link lost, mesh exited) go up to MeshCommon.ProcessEvent.
 */
#include <jni.h>

enum { EVT_HOMEID_SET = 0, EVT_DEVICE_DISCONNECTED = 1, EVT_MESH_EXITED = 2 };

static jbyteArray copy_of(JNIEnv *env, jbyteArray src, jint size)
{
    if (src == NULL || size <= 0)
        return (*env)->NewByteArray(env, 0);
    jsize len = (*env)->GetArrayLength(env, src);
    if (size > len)
        size = len;
    jbyteArray out = (*env)->NewByteArray(env, size);
    jbyte *bytes = (*env)->GetByteArrayElements(env, src, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, size, bytes);
    (*env)->ReleaseByteArrayElements(env, src, bytes, JNI_ABORT);
    return out;
}

/* up-call: static void MeshCommon.ProcessEvent(short cmd, byte[] data, int len) */
static void process_event(JNIEnv *env, jobject thiz, jshort cmd, jbyteArray data)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "ProcessEvent", "(S[BI)V");
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jbyteArray arr = data != NULL ? data : (*env)->NewByteArray(env, 0);
    (*env)->CallStaticVoidMethod(env, cls, mid, cmd, arr, (*env)->GetArrayLength(env, arr));
}

JNIEXPORT jstring JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_helloFromJNI(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "native-lib stand-in, unencrypted frames");
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_genCreateData(JNIEnv *env, jobject thiz,
        jbyteArray userData, jint size)
{
    return copy_of(env, userData, size);
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_processData(JNIEnv *env, jobject thiz,
        jbyteArray addr, jbyteArray data, jint size)
{
    if (data == NULL || size < 2 || (*env)->GetArrayLength(env, data) < size)
        return (*env)->NewByteArray(env, 0);
    jbyte kind;
    (*env)->GetByteArrayRegion(env, data, 0, 1, &kind);
    if (kind == 1 || kind == 2 || kind == 3)
        return copy_of(env, data, size);
    return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_sendEncry(JNIEnv *env, jobject thiz,
        jbyteArray destAddr, jbyteArray data, jint size)
{
    return copy_of(env, data, size);
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_setHomeidPassword(JNIEnv *env, jobject thiz,
        jbyteArray homeId, jbyteArray password)
{
    /* no key to derive without encryption; the new home id is reported */
    process_event(env, thiz, EVT_HOMEID_SET, homeId);
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_deviceDisconnected(JNIEnv *env, jobject thiz,
        jbyteArray addr)
{
    process_event(env, thiz, EVT_DEVICE_DISCONNECTED, addr);
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_meshExited(JNIEnv *env, jobject thiz)
{
    process_event(env, thiz, EVT_MESH_EXITED, NULL);
}
