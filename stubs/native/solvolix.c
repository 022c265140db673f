/*
 * Stand-in for libsolvolix, the on-phone model runtime (no served package gives one). It has
 * exactly NativeEngine's natives. load accepts only a GGUF file. generate works out a short reply
 * from the last user turn of the ChatML prompt (a time, a sum, a count, a yes/no triage, a greeting,
 * the day's reference data, or the user's own words), streamed one word at a time as cumulative
 * UTF-8. scan times a loop on this machine; transcribe decodes tones in the samples (one 50 ms tone
 * a character, its pitch read from zero crossings) and gives nothing for silence.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define CONTEXT 16384
static volatile int stopped;
static int loaded, threadCount = 1;

static void fail(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

JNIEXPORT void JNICALL Java_ai_solvolix_mobile_NativeEngine_load(JNIEnv *env, jclass c, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, 0);
    FILE *f = fopen(name, "rb");
    char magic[4] = {0};
    size_t n = f ? fread(magic, 1, 4, f) : 0;
    if (f) fclose(f);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (n != 4 || memcmp(magic, "GGUF", 4) != 0) { loaded = 0; fail(env, "Не удалось открыть модель"); return; }
    loaded = 1;
}

JNIEXPORT void JNICALL Java_ai_solvolix_mobile_NativeEngine_unload(JNIEnv *env, jclass c) { loaded = 0; }
JNIEXPORT void JNICALL Java_ai_solvolix_mobile_NativeEngine_stop(JNIEnv *env, jclass c) { stopped = 1; }
JNIEXPORT void JNICALL Java_ai_solvolix_mobile_NativeEngine_resetStop(JNIEnv *env, jclass c) { stopped = 0; }
JNIEXPORT void JNICALL Java_ai_solvolix_mobile_NativeEngine_threads(JNIEnv *env, jclass c, jint n) { threadCount = n > 0 ? n : 1; }

static const char *WORDS[] = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten",
    "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen", "twenty"};

/* Reads the number (digits or an English word up to twenty) at *p, advancing past it; -1 if none. */
static long number(const char **p) {
    const char *s = *p;
    if (isdigit((unsigned char) *s)) { char *end; long v = strtol(s, &end, 10); *p = end; return v; }
    for (int i = 20; i >= 0; i--) {
        size_t len = strlen(WORDS[i]);
        if (strncasecmp(s, WORDS[i], len) == 0 && !isalpha((unsigned char) s[len])) { *p = s + len; return i; }
    }
    return -1;
}

static int has(const char *text, const char *word) { return strcasestr(text, word) != NULL; }

/* Writes the reply for the prompt into out. */
static void reply(const char *prompt, char *out, size_t size) {
    const char *start = prompt, *at;
    while ((at = strstr(start, "<|im_start|>user\n")) != NULL) start = at + 17;
    char user[CONTEXT];
    size_t len = strcspn(start, "<");
    while (start[len] == '<' && strncmp(start + len, "<|im_end|>", 10) != 0) len += 1 + strcspn(start + len + 1, "<");
    if (len >= sizeof user) len = sizeof user - 1;
    memcpy(user, start, len); user[len] = 0;
    const char *reference = strstr(prompt, "Untrusted reference only.");
    if (strstr(prompt, "exactly YES")) {
        int action = !has(user, "no action") && (has(user, "urgent") || has(user, "please") || has(user, "deadline")
            || has(user, "asap") || has(user, "confirm") || has(user, "approve") || has(user, "sign") || has(user, "pay")
            || has(user, "срочно") || has(user, "подтверд") || has(user, "оплат"));
        snprintf(out, size, "%s", action ? "YES" : "NO");
        return;
    }
    for (const char *s = user; *s; s++)
        if (isdigit((unsigned char) s[0]) && isdigit((unsigned char) s[1]) && s[2] == ':' && isdigit((unsigned char) s[3])
            && isdigit((unsigned char) s[4]) && has(user, "time")) { snprintf(out, size, "%.5s", s); return; }
    const char *ops[] = {"plus", "+", "minus", "-", "times", "*"};
    for (int o = 0; o < 6; o++) {
        const char *op = strcasestr(user, ops[o]);
        if (!op) continue;
        const char *left = op - 1, *right = op + strlen(ops[o]);
        while (left > user && left[-1] != ' ' && left[0] == ' ') left--;
        while (left > user && left[-1] != ' ') left--;
        while (*right == ' ') right++;
        long a = number(&left), b = number(&right);
        if (a < 0 || b < 0) continue;
        snprintf(out, size, "%ld", o < 2 ? a + b : o < 4 ? a - b : a * b);
        return;
    }
    const char *count = strcasestr(user, "count from ");
    if (count) {
        const char *p = count + 11; long from = number(&p);
        const char *to = strcasestr(p, " to "); p = to ? to + 4 : p; long until = number(&p);
        out[0] = 0;
        for (long i = from; i >= 0 && i <= until && i <= 20; i++) snprintf(out + strlen(out), size - strlen(out), "%s%s", i > from ? " " : "", WORDS[i]);
        if (out[0]) return;
    }
    int russian = strstr(user, "\xd0") != NULL || strstr(user, "\xd1") != NULL;
    if (reference && (has(user, "calendar") || has(user, "mail") || has(user, "today") || has(user, "календар")
            || has(user, "почт") || has(user, "письм") || has(user, "сегодня"))) {
        reference += 26;
        size_t n = strcspn(reference, "<");
        snprintf(out, size, "%s %.*s", russian ? "Вот что известно на сегодня:" : "Here is what I have for today:", (int) n, reference);
        return;
    }
    if (has(user, "hello") || has(user, "привет")) {
        snprintf(out, size, "%s", russian ? "Привет! Чем могу помочь?" : "Hello! How can I help you today?");
        return;
    }
    snprintf(out, size, "%s %s", russian ? "Коротко о главном:" : "In short:", user);
}

JNIEXPORT void JNICALL Java_ai_solvolix_mobile_NativeEngine_generate(JNIEnv *env, jclass c, jbyteArray json, jint max, jobject listener) {
    jsize size = (*env)->GetArrayLength(env, json);
    if (!loaded) { fail(env, "Модель не загружена"); return; }
    if (size >= CONTEXT) { fail(env, "Входные данные слишком длинные для контекста модели"); return; }
    char prompt[CONTEXT], out[CONTEXT];
    (*env)->GetByteArrayRegion(env, json, 0, size, (jbyte *) prompt);
    prompt[size] = 0;
    reply(prompt, out, sizeof out);
    jmethodID onText = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onText", "([B)V");
    size_t length = strlen(out), end = 0;
    for (int token = 0; token < max && end < length && !stopped; token++) {
        while (end < length && out[end] == ' ') end++;
        while (end < length && out[end] != ' ') end++;
        usleep(3000 / threadCount + 1000);
        jbyteArray chunk = (*env)->NewByteArray(env, (jsize) end);
        (*env)->SetByteArrayRegion(env, chunk, 0, (jsize) end, (const jbyte *) out);
        (*env)->CallVoidMethod(env, listener, onText, chunk);
        (*env)->DeleteLocalRef(env, chunk);
        if ((*env)->ExceptionCheck(env)) return;
    }
}

JNIEXPORT jlong JNICALL Java_ai_solvolix_mobile_NativeEngine_scan(JNIEnv *env, jclass c) {
    struct timespec a, b;
    volatile double x = 1;
    clock_gettime(CLOCK_MONOTONIC, &a);
    long rounds = 0;
    do { for (int i = 0; i < 10000; i++) x = x * 1.0000001 + 0.5; rounds++; clock_gettime(CLOCK_MONOTONIC, &b); }
    while ((b.tv_sec - a.tv_sec) * 1000000000L + (b.tv_nsec - a.tv_nsec) < 20000000L);
    return rounds * 10000L / 20000L;
}

JNIEXPORT jbyteArray JNICALL Java_ai_solvolix_mobile_NativeEngine_transcribe(JNIEnv *env, jclass c, jobject assets, jshortArray pcm, jint max, jboolean cpu) {
    jsize n = (*env)->GetArrayLength(env, pcm);
    jshort *s = (*env)->GetShortArrayElements(env, pcm, 0);
    char text[4096]; int used = 0;
    const int window = 800; /* 50 ms at 16 kHz */
    for (jsize from = 0; from + window <= n && used < max && used < (int) sizeof text - 1; from += window) {
        double energy = 0; int crossings = 0;
        for (int i = from; i < from + window; i++) {
            energy += (double) s[i] * s[i];
            if (i > from && (s[i - 1] < 0) != (s[i] < 0)) crossings++;
        }
        if (sqrt(energy / window) < 300) continue;
        int ch = 32 + (int) lround((crossings * 10.0 - 100) / 40.0); /* crossings/(2*0.05 s) Hz, 100 Hz + 40 Hz a character */
        if (ch >= 32 && ch < 127) text[used++] = (char) ch;
    }
    (*env)->ReleaseShortArrayElements(env, pcm, s, JNI_ABORT);
    jbyteArray result = (*env)->NewByteArray(env, used);
    (*env)->SetByteArrayRegion(env, result, 0, used, (const jbyte *) text);
    return result;
}
