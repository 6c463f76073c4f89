/*
 * evsanor_zlib: the JNI layer behind com.evsanor.dataprep.SteamStableDeflater, over the system
 * zlib. A handle is one raw deflate stream (no zlib header or trailer, as the Java side asks
 * with nowrap) at the level given to init, so the same input gives the same bytes on every run.
 * input copies the caller's bytes, because callers reuse their buffers before the stream has
 * consumed them. Metric ids: 0 needs input, 1 finished, 2 bytes read, 3 bytes written.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <zlib.h>

typedef struct {
    z_stream z;
    Bytef *in;      /* the stream's own copy of the last input */
    uInt capacity;  /* bytes allocated at in */
    int finished;
} Stream;

static Stream *stream(jlong handle) {
    return (Stream *) (intptr_t) handle;
}

static void fail(JNIEnv *env, const char *name, const char *message) {
    jclass error = (*env)->FindClass(env, name);
    if (error != NULL) (*env)->ThrowNew(env, error, message);
}

/* Throws ArrayIndexOutOfBoundsException unless array[off, off + len) exists. */
static int outside(JNIEnv *env, jbyteArray array, jint off, jint len) {
    jsize size = (*env)->GetArrayLength(env, array);
    if (off >= 0 && len >= 0 && off <= size - len) return 0;
    fail(env, "java/lang/ArrayIndexOutOfBoundsException", "bad array range");
    return 1;
}

JNIEXPORT jlong JNICALL
Java_com_evsanor_dataprep_SteamStableDeflater_init(JNIEnv *env, jclass cls, jint level) {
    Stream *s = calloc(1, sizeof(Stream));
    if (s == NULL) return 0;
    /* The same window and memory level as java.util.zip.Deflater with nowrap. */
    if (deflateInit2(&s->z, level, Z_DEFLATED, -MAX_WBITS, 8, Z_DEFAULT_STRATEGY) != Z_OK) {
        free(s);
        return 0;
    }
    return (jlong) (intptr_t) s;
}

/* New input replaces any input not yet consumed, as in java.util.zip.Deflater. */
JNIEXPORT void JNICALL
Java_com_evsanor_dataprep_SteamStableDeflater_input(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray input, jint off, jint len) {
    Stream *s = stream(handle);
    if (outside(env, input, off, len)) return;
    if ((uInt) len > s->capacity) {
        Bytef *bigger = realloc(s->in, (size_t) len);
        if (bigger == NULL) {
            fail(env, "java/lang/OutOfMemoryError", "deflater input");
            return;
        }
        s->in = bigger;
        s->capacity = (uInt) len;
    }
    (*env)->GetByteArrayRegion(env, input, off, len, (jbyte *) s->in);
    s->z.next_in = s->in;
    s->z.avail_in = (uInt) len;
}

/* Returns the number of bytes written at output[off]; finish asks zlib to end the stream. */
JNIEXPORT jint JNICALL
Java_com_evsanor_dataprep_SteamStableDeflater_compress(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray output, jint off, jint len,
        jboolean finish) {
    Stream *s = stream(handle);
    if (outside(env, output, off, len)) return 0;
    Bytef *bytes = (*env)->GetPrimitiveArrayCritical(env, output, NULL);
    if (bytes == NULL) return 0;
    s->z.next_out = bytes + off;
    s->z.avail_out = (uInt) len;
    int result = deflate(&s->z, finish ? Z_FINISH : Z_NO_FLUSH);
    s->z.next_out = NULL;
    (*env)->ReleasePrimitiveArrayCritical(env, output, bytes, 0);
    if (result == Z_STREAM_END) {
        s->finished = 1;
    } else if (result != Z_OK && result != Z_BUF_ERROR) {
        fail(env, "java/lang/InternalError", "deflate failed");
        return 0;
    }
    return len - (jint) s->z.avail_out;
}

JNIEXPORT jlong JNICALL
Java_com_evsanor_dataprep_SteamStableDeflater_metric(
        JNIEnv *env, jclass cls, jlong handle, jint id) {
    Stream *s = stream(handle);
    switch (id) {
        case 0: return s->z.avail_in == 0;
        case 1: return s->finished;
        case 2: return (jlong) s->z.total_in;
        case 3: return (jlong) s->z.total_out;
        default: return 0;
    }
}

/* Starts a new stream with the same level; the input buffer is kept for reuse. */
JNIEXPORT void JNICALL
Java_com_evsanor_dataprep_SteamStableDeflater_resetNative(JNIEnv *env, jclass cls, jlong handle) {
    Stream *s = stream(handle);
    deflateReset(&s->z);
    s->z.next_in = s->in;
    s->z.avail_in = 0;
    s->finished = 0;
}

/* Frees the stream once; the Java side clears its handle after this call. */
JNIEXPORT void JNICALL
Java_com_evsanor_dataprep_SteamStableDeflater_closeNative(JNIEnv *env, jclass cls, jlong handle) {
    Stream *s = stream(handle);
    deflateEnd(&s->z);
    free(s->in);
    free(s);
}
