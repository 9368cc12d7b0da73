/*
 * Stand-in for the avatar SDK's native engine, libzego-avatar.so. It renders nothing: it keeps
 * what the Java layer gives it and answers from that. The licence check (nativeSetLicense) always
 * refuses. Log lines go to android.util.Log (logcat) under the tag "zego-avatar" once enableLog
 * has turned logging on; characters keep their properties, viewport, camera radius and blend
 * shapes; render views track which character is on which display and report "secondFrame" after
 * an enter; the interact engine turns pushed audio and camera frames into expressions while
 * detection runs.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define EXPRESSION_NUM 52
#define JAW_OPEN 24
#define EYE_BLINK_LEFT 8
#define EYE_BLINK_RIGHT 9
#define MAX_PROPS 64
#define MAX_DISPLAYS 8
#define MODE_CAMERA 0
#define MODE_AUDIO 1

static int g_log_enabled = 0;

static void zlog(JNIEnv *env, int level, const char *fmt, ...) {
    static const int priorities[] = {3, 4, 5, 6}; /* DEBUG INFO WARN ERROR */
    char msg[1024];
    va_list ap;
    if (!g_log_enabled) return;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) { (*env)->ExceptionClear(env); fprintf(stderr, "zego-avatar: %s\n", msg); return; }
    jmethodID println = (*env)->GetStaticMethodID(env, log, "println", "(ILjava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "zego-avatar");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, println, level >= 0 && level <= 3 ? priorities[level] : 2, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, log);
}

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* ---- ZALog ---- */

JNIEXPORT jint JNICALL Java_com_zego_core_ZALog_nativeZALog(JNIEnv *env, jclass clazz, jint level, jstring msg) {
    char text[1024];
    copy_jstring(env, msg, text, sizeof text);
    zlog(env, level, "%s", text);
    return 0;
}

/* The sampling logger lets one call in 100 through: level is the caller's running counter. */
JNIEXPORT jint JNICALL Java_com_zego_core_ZALog_nativeSamplingLog(JNIEnv *env, jclass clazz, jint level, jstring msg) {
    char text[1024];
    if (level % 100 != 0) return 0;
    copy_jstring(env, msg, text, sizeof text);
    zlog(env, 1, "[sample %d] %s", level, text);
    return 1;
}

/* ---- ZegoAvatarService ---- */

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoAvatarService_nativeEnableLog(JNIEnv *env, jclass clazz, jboolean enable) {
    g_log_enabled = enable;
}

JNIEXPORT jstring JNICALL Java_com_zego_avatar_ZegoAvatarService_nativeGetVersion(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "1.0.0-standin");
}

/* The SDK's licence check. The stand-in has no licence authority: it refuses every licence. */
JNIEXPORT jboolean JNICALL Java_com_zego_avatar_ZegoAvatarService_nativeSetLicense(JNIEnv *env, jclass clazz, jstring license) {
    zlog(env, 3, "license refused");
    return JNI_FALSE;
}

/* Auth info for a package: the name and its 64-bit FNV-1a digest, "name:digest". */
JNIEXPORT jstring JNICALL Java_com_zego_avatar_ZegoAvatarService_nativegetAuthInfo(JNIEnv *env, jclass clazz, jstring packName) {
    char name[512], out[600];
    uint64_t h = 14695981039346656037ULL;
    copy_jstring(env, packName, name, sizeof name);
    for (const unsigned char *p = (const unsigned char *) name; *p; p++) {
        h ^= *p;
        h *= 1099511628211ULL;
    }
    snprintf(out, sizeof out, "%s:%016llx", name, (unsigned long long) h);
    return (*env)->NewStringUTF(env, out);
}

/* Engine start: sets up the Unity player over the app's activities, then reports the AI part up. */
JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoAvatarService_nativeEngineInit(JNIEnv *env, jclass clazz, jobject context) {
    jclass mgr = (*env)->FindClass(env, "com/zego/core/UnityPlayerManager");
    jobject instance = (*env)->CallStaticObjectMethod(env, mgr,
            (*env)->GetStaticMethodID(env, mgr, "getInstance", "()Lcom/zego/core/UnityPlayerManager;"));
    (*env)->CallVoidMethod(env, instance, (*env)->GetMethodID(env, mgr, "init", "(Landroid/app/Application;)V"), context);
    if ((*env)->ExceptionCheck(env)) return;
    (*env)->CallStaticVoidMethod(env, clazz, (*env)->GetStaticMethodID(env, clazz, "doAIInit", "()V"));
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoAvatarService_nativeSetQualityLevel(JNIEnv *env, jclass clazz, jint level) {
    zlog(env, 1, "quality level %d", level);
}

/* ---- ZegoCharacter ---- */

typedef struct {
    char path[512];
    char package[512];
    char animation[128];
    int animation_enabled;
    int viewport;
    int radius;
    int nprops;
    char keys[MAX_PROPS][64];
    char values[MAX_PROPS][256];
    float angles[3];
    float blend[EXPRESSION_NUM];
    int display; /* display index it is entered on, -1 when not entered */
    int paused;
} character_t;

#define CHAR(ptr) ((character_t *) (intptr_t) (ptr))

JNIEXPORT jlong JNICALL Java_com_zego_avatar_ZegoCharacter_nativeCreate(JNIEnv *env, jobject thiz, jstring path) {
    character_t *c = calloc(1, sizeof *c);
    copy_jstring(env, path, c->path, sizeof c->path);
    c->display = -1;
    zlog(env, 1, "character %s created", c->path);
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoCharacter_nativeDestroy(JNIEnv *env, jobject thiz, jlong ptr) {
    free(CHAR(ptr));
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoCharacter_nativeUpdateCameraPosition(JNIEnv *env, jobject thiz, jlong ptr, jint radius) {
    CHAR(ptr)->radius = radius;
    zlog(env, 1, "character %s camera radius %d", CHAR(ptr)->path, radius);
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoCharacter_nativeSetViewport(JNIEnv *env, jobject thiz, jlong ptr, jint type) {
    CHAR(ptr)->viewport = type;
    zlog(env, 1, "character %s viewport %d", CHAR(ptr)->path, type);
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoCharacter_nativeEnableAnimator(JNIEnv *env, jobject thiz, jlong ptr, jstring enable) {
    char value[8];
    copy_jstring(env, enable, value, sizeof value);
    CHAR(ptr)->animation_enabled = strcmp(value, "true") == 0;
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoCharacter_nativePlayAnimator(JNIEnv *env, jobject thiz, jlong ptr, jstring name) {
    copy_jstring(env, name, CHAR(ptr)->animation, sizeof CHAR(ptr)->animation);
    zlog(env, 1, "character %s animation %s (%s)", CHAR(ptr)->path, CHAR(ptr)->animation,
         CHAR(ptr)->animation_enabled ? "playing" : "disabled");
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoCharacter_nativeSetPackage(JNIEnv *env, jobject thiz, jlong ptr, jstring config) {
    copy_jstring(env, config, CHAR(ptr)->package, sizeof CHAR(ptr)->package);
    zlog(env, 1, "character %s package %s", CHAR(ptr)->path, CHAR(ptr)->package);
}

static int find_prop(character_t *c, const char *key) {
    for (int i = 0; i < c->nprops; i++) if (strcmp(c->keys[i], key) == 0) return i;
    return -1;
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoCharacter_nativeSetProperty(JNIEnv *env, jobject thiz, jlong ptr, jstring key, jstring value) {
    character_t *c = CHAR(ptr);
    char k[64];
    copy_jstring(env, key, k, sizeof k);
    int i = find_prop(c, k);
    if (i < 0) {
        if (c->nprops == MAX_PROPS) { zlog(env, 3, "character %s: too many properties", c->path); return; }
        i = c->nprops++;
        snprintf(c->keys[i], sizeof c->keys[i], "%s", k);
    }
    copy_jstring(env, value, c->values[i], sizeof c->values[i]);
    zlog(env, 1, "character %s property %s=%s (%d kept)", c->path, k, c->values[i], c->nprops);
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoCharacter_nativeSetBlendShape(JNIEnv *env, jobject thiz, jlong ptr,
        jfloat angleX, jfloat angleY, jfloat angleZ, jfloatArray blendShape) {
    character_t *c = CHAR(ptr);
    int n = blendShape ? (*env)->GetArrayLength(env, blendShape) : 0;
    if (n > EXPRESSION_NUM) n = EXPRESSION_NUM;
    c->angles[0] = angleX;
    c->angles[1] = angleY;
    c->angles[2] = angleZ;
    memset(c->blend, 0, sizeof c->blend);
    if (n > 0) (*env)->GetFloatArrayRegion(env, blendShape, 0, n, c->blend);
    zlog(env, 0, "character %s blend shape angles %.2f,%.2f,%.2f jawOpen %.2f", c->path, angleX, angleY, angleZ, c->blend[JAW_OPEN]);
}

/* A character renders at 30 fps while it is entered on a display and not paused. */
JNIEXPORT jint JNICALL Java_com_zego_avatar_ZegoCharacter_nativeGetFPS(JNIEnv *env, jobject thiz, jlong ptr) {
    return CHAR(ptr)->display >= 0 && !CHAR(ptr)->paused ? 30 : 0;
}

/* ---- AvatarUnityView ---- */

typedef struct {
    character_t *displays[MAX_DISPLAYS];
} render_view_t;

#define VIEW(ptr) ((render_view_t *) (intptr_t) (ptr))

JNIEXPORT jlong JNICALL Java_com_zego_core_AvatarUnityView_nativeCreate(JNIEnv *env, jobject thiz, jobject context, jstring config) {
    return (jlong) (intptr_t) calloc(1, sizeof(render_view_t));
}

JNIEXPORT void JNICALL Java_com_zego_core_AvatarUnityView_nativeDestroy(JNIEnv *env, jobject thiz, jlong ptr) {
    free(VIEW(ptr));
}

static void enter(JNIEnv *env, jobject view, jlong ptr, jlong characterPtr, int index, int width, int height) {
    render_view_t *v = VIEW(ptr);
    character_t *c = CHAR(characterPtr);
    if (index < 0 || index >= MAX_DISPLAYS) return;
    v->displays[index] = c;
    c->display = index;
    c->paused = 0;
    zlog(env, 1, "character %s entered display %d (%dx%d)", c->path, index, width, height);
    /* the renderer reports once the character's frames are up */
    char arg[16];
    snprintf(arg, sizeof arg, "%d", index);
    jclass cls = (*env)->GetObjectClass(env, view);
    jmethodID callByNative = (*env)->GetMethodID(env, cls, "callByNative", "(Ljava/lang/String;Ljava/lang/String;)V");
    jstring what = (*env)->NewStringUTF(env, "secondFrame");
    jstring which = (*env)->NewStringUTF(env, arg);
    (*env)->CallVoidMethod(env, view, callByNative, what, which);
}

JNIEXPORT void JNICALL Java_com_zego_core_AvatarUnityView_nativeCharacterEnter__JJIII(JNIEnv *env, jobject thiz,
        jlong ptr, jlong characterPtr, jint displayIndex, jint width, jint height) {
    enter(env, thiz, ptr, characterPtr, displayIndex, width, height);
}

static void exit_display(JNIEnv *env, render_view_t *v, int index) {
    character_t *c = v->displays[index];
    if (c == NULL) return;
    c->display = -1;
    v->displays[index] = NULL;
    zlog(env, 1, "character %s left display %d", c->path, index);
}

JNIEXPORT void JNICALL Java_com_zego_core_AvatarUnityView_nativeCharacterExit__JJI(JNIEnv *env, jobject thiz, jlong ptr, jlong characterPtr, jint displayIndex) {
    if (displayIndex >= 0 && displayIndex < MAX_DISPLAYS && VIEW(ptr)->displays[displayIndex] == CHAR(characterPtr)) {
        exit_display(env, VIEW(ptr), displayIndex);
    }
}

JNIEXPORT void JNICALL Java_com_zego_core_AvatarUnityView_nativePause(JNIEnv *env, jobject thiz, jlong ptr, jlong characterPtr) {
    CHAR(characterPtr)->paused = 1;
}

JNIEXPORT void JNICALL Java_com_zego_core_AvatarUnityView_nativeResume(JNIEnv *env, jobject thiz, jlong ptr, jlong characterPtr) {
    CHAR(characterPtr)->paused = 0;
}

/* ---- UnityPlayerManager ---- */

JNIEXPORT void JNICALL Java_com_zego_core_UnityPlayerManager_nativeSurface(JNIEnv *env, jobject thiz, jobject player, jobject surface) {
    zlog(env, 1, "main surface %s", surface ? "set" : "cleared");
}

/* ---- AvatarRecordWebm ---- */

/* The merge of the colour and alpha streams is the engine's; the stand-in writes the colour
 * stream (with its audio) as the output file, without the alpha channel. */
JNIEXPORT void JNICALL Java_com_zego_core_AvatarRecordWebm_encodeWebm(JNIEnv *env, jobject thiz,
        jstring yuvPath, jint audioFormat, jstring alphaPath, jstring outPath) {
    char in[1024], out[1024], buf[65536];
    size_t n;
    copy_jstring(env, yuvPath, in, sizeof in);
    copy_jstring(env, outPath, out, sizeof out);
    FILE *src = fopen(in, "rb"), *dst = src ? fopen(out, "wb") : NULL;
    while (dst && (n = fread(buf, 1, sizeof buf, src)) > 0) fwrite(buf, 1, n, dst);
    if (src) fclose(src);
    if (dst) fclose(dst);
    zlog(env, dst ? 1 : 3, "encodeWebm %s -> %s %s", in, out, dst ? "written" : "failed");
}

/* ---- ZegoInteractEngine ---- */

typedef struct {
    char path[512];
    int mode; /* -1 until a mode is set */
    int camera_running;
    int audio_running;
    jobject callback; /* the Java engine, receiver of onExpression */
} engine_t;

#define ENGINE(ptr) ((engine_t *) (intptr_t) (ptr))

JNIEXPORT jlong JNICALL Java_com_zego_avatar_ZegoInteractEngine_nativeCreate(JNIEnv *env, jobject thiz, jstring path) {
    engine_t *e = calloc(1, sizeof *e);
    copy_jstring(env, path, e->path, sizeof e->path);
    e->mode = -1;
    zlog(env, 1, "interact engine created on %s", e->path);
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoInteractEngine_nativeDestroy(JNIEnv *env, jobject thiz, jlong ptr) {
    if (ENGINE(ptr)->callback) (*env)->DeleteGlobalRef(env, ENGINE(ptr)->callback);
    free(ENGINE(ptr));
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoInteractEngine_nativeSetDetectExpressionMode(JNIEnv *env, jobject thiz, jlong ptr, jint mode) {
    ENGINE(ptr)->mode = mode;
}

JNIEXPORT jint JNICALL Java_com_zego_avatar_ZegoInteractEngine_nativeGetDetectExpressionMode(JNIEnv *env, jobject thiz, jlong ptr) {
    return ENGINE(ptr)->mode;
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoInteractEngine_nativeSetDetectExpressionCallback(JNIEnv *env, jobject thiz, jlong ptr) {
    engine_t *e = ENGINE(ptr);
    if (e->callback) (*env)->DeleteGlobalRef(env, e->callback);
    e->callback = (*env)->NewGlobalRef(env, thiz);
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoInteractEngine_nativeStartDetectExpression(JNIEnv *env, jobject thiz, jlong ptr) {
    ENGINE(ptr)->camera_running = 1;
    zlog(env, 1, "camera expression detection started");
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoInteractEngine_nativeStopDetectExpression(JNIEnv *env, jobject thiz, jlong ptr) {
    ENGINE(ptr)->camera_running = 0;
    zlog(env, 1, "camera expression detection stopped");
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoInteractEngine_nativeStartAudioExpression(JNIEnv *env, jobject thiz, jlong ptr) {
    ENGINE(ptr)->audio_running = 1;
    zlog(env, 1, "audio expression detection started");
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoInteractEngine_nativeStopAudioExpression(JNIEnv *env, jobject thiz, jlong ptr) {
    ENGINE(ptr)->audio_running = 0;
    zlog(env, 1, "audio expression detection stopped");
}

static float clamp01(float v) {
    return v < 0 ? 0 : (v > 1 ? 1 : v);
}

static void emit(JNIEnv *env, engine_t *e, float ax, float ay, float az, const float *weights, jlong time) {
    if (e->callback == NULL) return;
    jfloatArray arr = (*env)->NewFloatArray(env, EXPRESSION_NUM);
    (*env)->SetFloatArrayRegion(env, arr, 0, EXPRESSION_NUM, weights);
    jclass cls = (*env)->GetObjectClass(env, e->callback);
    jmethodID on = (*env)->GetMethodID(env, cls, "onExpression", "(FFF[FJ)V");
    (*env)->CallVoidMethod(env, e->callback, on, ax, ay, az, arr, time);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cls);
}

/* Audio drives the mouth: the RMS of the 16-bit PCM frame opens the jaw. */
JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoInteractEngine_nativePushAudio(JNIEnv *env, jobject thiz, jlong ptr,
        jobject data, jint count, jint ms, jlong timeStamp) {
    engine_t *e = ENGINE(ptr);
    if (!e->audio_running || data == NULL) return;
    const int16_t *pcm = (*env)->GetDirectBufferAddress(env, data);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, data);
    if (pcm == NULL) return;
    long bytes = count < capacity ? count : capacity;
    long samples = bytes / 2;
    double sum = 0;
    for (long i = 0; i < samples; i++) sum += (double) pcm[i] * pcm[i];
    float weights[EXPRESSION_NUM] = {0};
    weights[JAW_OPEN] = clamp01(samples ? (float) (sqrt(sum / samples) / 8000.0) : 0);
    emit(env, e, 0, 0, 0, weights, timeStamp);
}

JNIEXPORT void JNICALL Java_com_zego_avatar_ZegoInteractEngine_nativePushAudioLevel(JNIEnv *env, jobject thiz, jlong ptr, jfloat level, jint timeStamp) {
    engine_t *e = ENGINE(ptr);
    if (!e->audio_running) return;
    float weights[EXPRESSION_NUM] = {0};
    weights[JAW_OPEN] = clamp01(level);
    emit(env, e, 0, 0, 0, weights, timeStamp);
}

/* A frame's luma (one byte per pixel at stride rowBytes, or RGBA when rgba) drives the head:
 * the centre of brightness turns it (up to 30 degrees each way), a dark upper half closes the eyes. */
static void camera_frame(JNIEnv *env, jlong ptr, int width, int height, jobject buffer, int rowBytes, int rgba) {
    engine_t *e = ENGINE(ptr);
    if (e == NULL || !e->camera_running || buffer == NULL || width <= 0 || height <= 0) return;
    const uint8_t *px = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    int bpp = rgba ? 4 : 1;
    int stride = rowBytes > 0 ? rowBytes : width * bpp;
    if (px == NULL || capacity < (jlong) stride * (height - 1) + (jlong) width * bpp) return;
    double total = 0, sx = 0, sy = 0, upper = 0;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            const uint8_t *p = px + (long) y * stride + (long) x * bpp;
            double l = rgba ? 0.299 * p[0] + 0.587 * p[1] + 0.114 * p[2] : p[0];
            total += l;
            sx += l * x;
            sy += l * y;
            if (y < height / 2) upper += l;
        }
    }
    float weights[EXPRESSION_NUM] = {0};
    float ax = 0, ay = 0;
    if (total > 0) {
        ay = (float) ((sx / total / width - 0.5) * 60);
        ax = (float) ((sy / total / height - 0.5) * 60);
    }
    double upperMean = upper / ((double) width * (height / 2 > 0 ? height / 2 : 1));
    weights[EYE_BLINK_LEFT] = weights[EYE_BLINK_RIGHT] = clamp01((float) (1 - upperMean / 128));
    emit(env, e, ax, ay, 0, weights, now_ms());
}

JNIEXPORT void JNICALL Java_com_zego_camera_KiwiCamera_nativeOnFrameByYUV(JNIEnv *env, jclass clazz, jlong ptr,
        jint width, jint height, jobject buffer, jint rowBytes, jboolean useAI) {
    /* KiwiCPUCamera passes its image rotation as rowBytes: NV21 rows are the frame width */
    camera_frame(env, ptr, width, height, buffer, width, 0);
}

JNIEXPORT void JNICALL Java_com_zego_camera_KiwiCamera_nativeOnFrameByRGBA(JNIEnv *env, jclass clazz, jlong ptr,
        jint width, jint height, jobject buffer, jint rowBytes) {
    camera_frame(env, ptr, width, height, buffer, rowBytes, 1);
}

/* Texture frames need the GL context the stand-in does not have: they are not read (-1). */
JNIEXPORT jint JNICALL Java_com_zego_camera_KiwiCamera_nativeOnFrameByTexture(JNIEnv *env, jclass clazz, jlong ptr, jint id, jint width, jint height) {
    return -1;
}

/* Face features from an RGBA image: dark pixels (luma < 80) in regions of the face.
 * Hair: dark top band gives the length (how far down the sides stay dark) and bangs (forehead
 * halves); beard: dark upper lip (top), chin (bottom), cheeks (left and right); glasses: a dark
 * eye band. */
static double dark_share(const uint8_t *px, int w, int h, double x0, double x1, double y0, double y1) {
    int xa = (int) (x0 * w), xb = (int) (x1 * w), ya = (int) (y0 * h), yb = (int) (y1 * h), n = 0, dark = 0;
    for (int y = ya; y < yb; y++) {
        for (int x = xa; x < xb; x++) {
            const uint8_t *p = px + ((long) y * w + x) * 4;
            dark += 0.299 * p[0] + 0.587 * p[1] + 0.114 * p[2] < 80;
            n++;
        }
    }
    return n ? (double) dark / n : 0;
}

JNIEXPORT jobject JNICALL Java_com_zego_avatar_ZegoInteractEngine_nativeDetectFaceFeature(JNIEnv *env, jobject thiz, jlong ptr,
        jobject data, jint width, jint height) {
    const uint8_t *px = data ? (*env)->GetDirectBufferAddress(env, data) : NULL;
    if (px == NULL || width <= 0 || height <= 0 || (*env)->GetDirectBufferCapacity(env, data) < (jlong) width * height * 4) {
        return NULL;
    }
    int hair = 0, beard = 0;
    if (dark_share(px, width, height, 0.2, 0.8, 0, 0.15) > 0.5) {
        double sides = dark_share(px, width, height, 0, 0.1, 0.3, 0.9);
        hair = sides < 0.3 ? 1 : (sides < 0.7 ? 2 : 3);
        int left = dark_share(px, width, height, 0.3, 0.5, 0.15, 0.3) > 0.5;
        int right = dark_share(px, width, height, 0.5, 0.7, 0.15, 0.3) > 0.5;
        hair |= (left && right ? 3 : (left ? 1 : (right ? 2 : 0))) << 4;
    }
    if (dark_share(px, width, height, 0.35, 0.65, 0.62, 0.7) > 0.5) beard |= 0x1;
    if (dark_share(px, width, height, 0.35, 0.65, 0.85, 0.95) > 0.5) beard |= 0x2;
    if (dark_share(px, width, height, 0.1, 0.25, 0.6, 0.9) > 0.5 && dark_share(px, width, height, 0.75, 0.9, 0.6, 0.9) > 0.5) beard |= 0x4;
    if (beard) beard |= 0x8;
    int glasses = dark_share(px, width, height, 0.2, 0.8, 0.38, 0.45) > 0.5;
    /* ten horizontal bands' brightness as the face shape features */
    jint indexes[10];
    jfloat values[10];
    for (int i = 0; i < 10; i++) {
        indexes[i] = i;
        values[i] = (float) (1 - dark_share(px, width, height, 0, 1, i / 10.0, (i + 1) / 10.0));
    }
    double ratio = (double) width / height;
    int faceShape = ratio > 1.0 ? 2 : (ratio > 0.8 ? 1 : 0);
    float score = (float) (1 - dark_share(px, width, height, 0.25, 0.75, 0.3, 0.8));
    jintArray idx = (*env)->NewIntArray(env, 10);
    jfloatArray val = (*env)->NewFloatArray(env, 10);
    (*env)->SetIntArrayRegion(env, idx, 0, 10, indexes);
    (*env)->SetFloatArrayRegion(env, val, 0, 10, values);
    jclass cls = (*env)->FindClass(env, "com/zego/avatar/bean/ZegoFaceFeature");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(FZZIII[I[F)V");
    return (*env)->NewObject(env, cls, ctor, score, (jboolean) ((beard & 0x8) || (hair & 0xF) == 1),
                             (jboolean) glasses, beard, hair, faceShape, idx, val);
}
