/*
 * Stands in for the missing webrtc_aec library (media/WebRTCEchoCanceller's natives):
 * the same JNI methods over Debian's speex echo canceller (libspeexdsp), 80-sample frames at 8 kHz.
 * feedPlayerDataPJ queues the frames played; cancelEchoDataPJ cleans each microphone frame in
 * place against the oldest queued one (silence when none). The player and the recorder run on
 * different threads, so one lock guards the state.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <speex/speex_echo.h>

#define FRAME 80
#define TAIL (10 * FRAME)  /* 100 ms echo tail */
#define QUEUED 8           /* played frames kept for the recorder */

static SpeexEchoState *echo = NULL;
static spx_int16_t played[QUEUED][FRAME];
static int first = 0, count = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

#define METHOD(name) Java_com_elvalio_itelmobiledialer_media_WebRTCEchoCanceller_##name

/* Cleans frame rec in place against far; the lock is held. */
static void cancel(jshort *rec, const spx_int16_t *far)
{
    spx_int16_t out[FRAME];
    speex_echo_cancellation(echo, rec, far, out);
    memcpy(rec, out, sizeof out);
}

JNIEXPORT jint JNICALL METHOD(initializeAECPJ)(JNIEnv *env, jobject self, jint sampleRate,
        jint frameSize, jint outVolume)
{
    int rate = sampleRate;
    pthread_mutex_lock(&lock);
    if (echo != NULL)
        speex_echo_state_destroy(echo);
    echo = speex_echo_state_init(FRAME, TAIL);
    speex_echo_ctl(echo, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
    first = count = 0;
    pthread_mutex_unlock(&lock);
    return echo != NULL ? 0 : -1;
}

/* buffer: recorded frames, cleaned in place; filterBuffer: the frames played meanwhile */
JNIEXPORT jint JNICALL METHOD(cancelEchoPJ)(JNIEnv *env, jobject self, jshortArray buffer,
        jshortArray filterBuffer, jint nchunks)
{
    jshort *rec = (*env)->GetShortArrayElements(env, buffer, NULL);
    jshort *far = (*env)->GetShortArrayElements(env, filterBuffer, NULL);
    int k;
    pthread_mutex_lock(&lock);
    for (k = 0; k < nchunks; k++)
        cancel(rec + k * FRAME, far + k * FRAME);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, filterBuffer, far, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, buffer, rec, 0);
    return 0;
}

JNIEXPORT jint JNICALL METHOD(cancelEchoDataPJ)(JNIEnv *env, jobject self, jshortArray rawData,
        jint nchunks)
{
    static const spx_int16_t silence[FRAME];
    jshort *rec = (*env)->GetShortArrayElements(env, rawData, NULL);
    int k;
    pthread_mutex_lock(&lock);
    for (k = 0; k < nchunks; k++) {
        if (count > 0) {
            cancel(rec + k * FRAME, played[first]);
            first = (first + 1) % QUEUED;
            count--;
        } else {
            cancel(rec + k * FRAME, silence);
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, rawData, rec, 0);
    return 0;
}

JNIEXPORT jint JNICALL METHOD(feedPlayerDataPJ)(JNIEnv *env, jobject self, jshortArray farEndData,
        jint nchunks)
{
    jshort *far = (*env)->GetShortArrayElements(env, farEndData, NULL);
    int k;
    pthread_mutex_lock(&lock);
    for (k = 0; k < nchunks; k++) {
        if (count == QUEUED) {  /* the recorder fell behind: drop the oldest */
            first = (first + 1) % QUEUED;
            count--;
        }
        memcpy(played[(first + count) % QUEUED], far + k * FRAME, sizeof played[0]);
        count++;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, farEndData, far, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL METHOD(resetEchoCancellerPJ)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    speex_echo_state_reset(echo);
    first = count = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}
