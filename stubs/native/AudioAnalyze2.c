/*
 * Stand-in for the closed native speech-analysis library com-lanvino-AA-AudioAnalyze2, which no
 * registry serves. It holds only the functions that AudioAnalyzerPlugin calls. The model it loads
 * is always expired (-222); its expiry is EXPIRATION_DATE. A request is computed at once from its
 * samples, and its result names what it was given.
 */
#define _GNU_SOURCE /* asprintf */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define EXPIRATION_DATE 202106 /* year*100+month */
#define MODEL_EXPIRED -222
#define NO_MODEL -1
#define NO_SAMPLES -2
#define RESULT_READY 3

static double word_strictness = 0.5;
static int result_state = 0;
static char *result = NULL;

JNIEXPORT jint JNICALL Java_com_lanvino_AudioAnalyzerJni_InitAAModel(JNIEnv *env, jclass cls,
    jstring modeldir, jint ver, jstring curlpath) {
  const char *dir = (*env)->GetStringUTFChars(env, modeldir, NULL);
  char path[4096];
  snprintf(path, sizeof path, "%s/s2arg.proto", dir);
  (*env)->ReleaseStringUTFChars(env, modeldir, dir);
  return access(path, R_OK) == 0 ? MODEL_EXPIRED : NO_MODEL;
}

JNIEXPORT jint JNICALL Java_com_lanvino_AudioAnalyzerJni_InitAA(JNIEnv *env, jclass cls, jstring token) {
  const char *t = (*env)->GetStringUTFChars(env, token, NULL);
  int ret = strcmp(t, "EXPIRATIONDATE") == 0 ? EXPIRATION_DATE : NO_MODEL;
  (*env)->ReleaseStringUTFChars(env, token, t);
  return ret;
}

JNIEXPORT jstring JNICALL Java_com_lanvino_AudioAnalyzerJni_getLibraryTest(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, "analyzer stand-in");
}

JNIEXPORT jdouble JNICALL Java_com_lanvino_AudioAnalyzerJni_setwordstrictness(JNIEnv *env, jclass cls, jdouble v) {
  return word_strictness = v;
}

static jint process(JNIEnv *env, jshortArray samples, jint n, jstring aareq, jstring upload) {
  jsize count = samples == NULL ? 0 : (*env)->GetArrayLength(env, samples);
  if (count == 0) return NO_SAMPLES;
  jshort *s = (*env)->GetShortArrayElements(env, samples, NULL);
  int peak = 0;
  for (jsize i = 0; i < count; i++) {
    int a = abs(s[i]);
    if (a > peak) peak = a;
  }
  (*env)->ReleaseShortArrayElements(env, samples, s, JNI_ABORT);
  const char *req = (*env)->GetStringUTFChars(env, aareq, NULL);
  const char *up = upload == NULL ? NULL : (*env)->GetStringUTFChars(env, upload, NULL);
  free(result);
  if (asprintf(&result, "samples=%d n=%d peak=%d strictness=%g request=%s%s%s", count, n, peak, word_strictness,
      req, up ? " upload=" : "", up ? up : "") < 0) result = NULL;
  (*env)->ReleaseStringUTFChars(env, aareq, req);
  if (up) (*env)->ReleaseStringUTFChars(env, upload, up);
  result_state = RESULT_READY;
  return 0;
}

JNIEXPORT jint JNICALL Java_com_lanvino_AudioAnalyzerJni_requestprocessints(JNIEnv *env, jclass cls,
    jshortArray samples, jint n, jstring aareq) {
  return process(env, samples, n, aareq, NULL);
}

JNIEXPORT jint JNICALL Java_com_lanvino_AudioAnalyzerJni_requestdebugprocessints(JNIEnv *env, jclass cls,
    jshortArray samples, jint n, jstring aareq, jstring upload) {
  return process(env, samples, n, aareq, upload);
}

JNIEXPORT jint JNICALL Java_com_lanvino_AudioAnalyzerJni_resultState(JNIEnv *env, jclass cls) {
  return result_state;
}

JNIEXPORT jstring JNICALL Java_com_lanvino_AudioAnalyzerJni_getRequestResults(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, result ? result : "");
}
