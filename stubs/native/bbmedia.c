/*
 * Stand-in for the player engine's native library (libbbmedia, loaded by
 * com.player.core.BBMediaManager for BBMediaManager and BBMediaPlayer). A plain player that
 * decodes nothing: it keeps each player's state and answers from it. Opening a source checks that
 * a local file exists (its duration is its size at a nominal 128 kbit/s) or connects to a network
 * stream's host (then a live stream). The engine's thread advances positions with time and rate,
 * hands a nominal 640x360 picture's frames to the preview and frame observers and silence to audio
 * observers, copies preloads into the cache folder and watches the network interfaces. Callbacks
 * are the Java side's @CalledByNative methods.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdarg.h>
#include <math.h>
#include <time.h>
#include <unistd.h>
#include <fcntl.h>
#include <errno.h>
#include <dirent.h>
#include <poll.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/stat.h>

/* Constants.java */
enum { NONE, STOPPED, OPENING, LOADING, PLAYING, PAUSE, FINISH };
enum { E_UNKNOWN = -1, E_INVALID = -3, E_CONNECT = -4, E_LOADING = -5, E_TIMEOUT = -10,
       E_NOT_FOUND = -12, E_NOT_SUPPORTED = -13, E_FWRITE = -14, E_PRELOAD_FULL = -15 };
enum { EV_LOADING_FINISH = 0, EV_FIRST_FRAME = 1, EV_TRACK_CHANGED = 4, EV_BITRATE_CHANGED = 6,
       EV_SEEKTO = 7 };
enum { LOG_ERROR = 1, LOG_INFO = 3, LOG_VERBOSE = 4 };

#define BYTES_PER_MS 16
#define VIDEO_W 640
#define VIDEO_H 360
#define FPS 25
#define SAMPLE_RATE 48000
#define CHANNELS 2
#define TICK_MS 10
#define MAX_BINDS 16

typedef struct kv { char *key, *value; struct kv *next; } kv;

typedef struct player {
    jlong id;
    jobject obj, sink, vobs, aobs;
    char *url;
    kv *params;
    int state, duration, live, sock, start, volume, mute, loop, autoplay, bitrate_idx, audio_idx,
        render_mode, rotation, mirror, timeout, audio_on, video_on, interval, render_pts, nbind;
    float rate;
    double pos;
    long long deadline, last_report, last_frame;
    jlong binds[MAX_BINDS];
    struct player *next;
} player;

typedef struct load {
    int id, state, in, out, connecting, ended, head; /* head: how much of the header's end was read, 4 once past */
    char *url, *request, *path;
    long long done, target, deadline;
    struct load *next;
} load;

static struct {
    jlong id;
    jobject obj;
    int uid, log_level, max_items, preload_sec, max_mb, max_days, paused, net_type, last_load;
    char cache[2048];
    FILE *log;
    kv *params;
    long long last_net;
    player *players;
    load *loads;
    pthread_t thread;
    int running;
} g;

static jlong g_next_id = 1;
static pthread_mutex_t g_lock;
static JavaVM *g_vm;
/* Looked up on a Java thread, so the app's class loader finds them. */
static jclass c_list, c_load, c_track, c_source, c_frame;
static jmethodID m_list_new, m_list_add, m_load_new, m_track_new, m_source_new, m_frame_new;
static jmethodID mp_event, mp_pos, mp_progress, mp_state, mp_track, mp_source;
static jmethodID mm_event, mm_state, mm_progress, mm_net;
static jmethodID ms_frame, ms_mirror, ms_mode, mv_frame, ma_frame;

#define CALL(e, obj, ...) do { (*(e))->CallVoidMethod((e), (obj), __VA_ARGS__); \
    if ((*(e))->ExceptionCheck(e)) { (*(e))->ExceptionDescribe(e); (*(e))->ExceptionClear(e); } } while (0)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    pthread_mutexattr_t a;
    g_vm = vm;
    pthread_mutexattr_init(&a);
    pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&g_lock, &a);
    return JNI_VERSION_1_6;
}

static void lock(void) { pthread_mutex_lock(&g_lock); }
static void unlock(void) { pthread_mutex_unlock(&g_lock); }

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static char *jstr(JNIEnv *e, jstring s) {
    const char *c;
    char *r;
    if (!s) return NULL;
    c = (*e)->GetStringUTFChars(e, s, NULL);
    r = strdup(c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

static void logf_(int level, const char *fmt, ...) {
    va_list ap;
    if (!g.log || level > g.log_level) return;
    fprintf(g.log, "%c/bbmedia: ", "NEWIV"[level]);
    va_start(ap, fmt);
    vfprintf(g.log, fmt, ap);
    va_end(ap);
    fputc('\n', g.log);
    fflush(g.log);
}

static void set_ref(JNIEnv *e, jobject *ref, jobject obj) {
    if (*ref) (*e)->DeleteGlobalRef(e, *ref);
    *ref = obj ? (*e)->NewGlobalRef(e, obj) : NULL;
}

/* ---- parameters: a flat JSON object of keys and values ---- */

static const char *skip(const char *s) {
    while (*s == ' ' || *s == '\t' || *s == '\n' || *s == '\r') s++;
    return s;
}

/* Reads a string or a bare value at *ps into out; 0 on success. */
static int read_value(const char **ps, char *out, size_t n) {
    const char *s = skip(*ps);
    size_t i = 0;
    if (*s == '"') {
        for (s++; *s && *s != '"'; s++) {
            if (*s == '\\' && s[1]) s++;
            if (i + 1 < n) out[i++] = *s;
        }
        if (*s++ != '"') return -1;
    } else {
        while (*s && !strchr(",} \t\r\n", *s)) {
            if (i + 1 < n) out[i++] = *s;
            s++;
        }
        if (!i) return -1;
    }
    out[i] = 0;
    *ps = skip(s);
    return 0;
}

static void kv_set(kv **list, const char *key, const char *value) {
    kv *k;
    for (k = *list; k; k = k->next)
        if (!strcmp(k->key, key)) break;
    if (!k) {
        k = calloc(1, sizeof *k);
        k->key = strdup(key);
        k->next = *list;
        *list = k;
    }
    free(k->value);
    k->value = strdup(value);
}

/* Sets every pair of json in list (list NULL: only checks it); 0 or E_INVALID. */
static int kv_parse(kv **list, const char *json) {
    char key[256], value[1024];
    const char *s = json ? skip(json) : "";
    if (*s++ != '{') return E_INVALID;
    s = skip(s);
    if (*s == '}') return 0;
    for (;;) {
        if (*s != '"' || read_value(&s, key, sizeof key) || *s++ != ':' || read_value(&s, value, sizeof value))
            return E_INVALID;
        if (list) kv_set(list, key, value);
        if (*s == '}') return 0;
        if (*s++ != ',') return E_INVALID;
        s = skip(s);
    }
}

static int kv_apply(kv **list, const char *json) {
    int r = kv_parse(NULL, json);
    return r ? r : kv_parse(list, json);
}

static void kv_free(kv **list) {
    while (*list) {
        kv *k = *list;
        *list = k->next;
        free(k->key);
        free(k->value);
        free(k);
    }
}

/* ---- network ---- */

/* Starts a non-blocking connect to the url's host; the socket, or -1. */
static int net_connect(const char *url, char *host, size_t hn, const char **path) {
    const char *h = strstr(url, "://"), *end;
    char port[8];
    struct addrinfo hints, *ai;
    int fd = -1;
    if (!h) return -1;
    snprintf(port, sizeof port, "%s", !strncmp(url, "https:", 6) ? "443" : !strncmp(url, "rtmp:", 5) ? "1935"
             : !strncmp(url, "rtsp:", 5) ? "554" : "80");
    h += 3;
    end = h + strcspn(h, ":/?");
    snprintf(host, hn, "%.*s", (int) (end - h), h);
    if (*end == ':') {
        const char *pe = end + 1 + strcspn(end + 1, "/?");
        snprintf(port, sizeof port, "%.*s", (int) (pe - end - 1), end + 1);
        end = pe;
    }
    *path = *end == '/' ? end : "/";
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    if (!*host || getaddrinfo(host, port, &hints, &ai)) return -1;
    fd = socket(ai->ai_family, SOCK_STREAM, 0);
    if (fd >= 0) {
        fcntl(fd, F_SETFL, O_NONBLOCK);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) && errno != EINPROGRESS) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(ai);
    return fd;
}

/* 1 connected, 0 still connecting, -1 failed */
static int net_ready(int fd) {
    struct pollfd pf = { fd, POLLOUT, 0 };
    int err = 0;
    socklen_t len = sizeof err;
    if (poll(&pf, 1, 0) <= 0) return 0;
    getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
    return err ? -1 : 1;
}

static int is_network(const char *url) {
    return strstr(url, "://") && strncmp(url, "file://", 7);
}

static const char *file_path(const char *url) {
    return strncmp(url, "file://", 7) ? url : url + 7;
}

/* ---- players ---- */

static player *find_player(jlong h) {
    player *p;
    for (p = g.players; h && p; p = p->next)
        if (p->id == h) return p;
    return NULL;
}

static int opened(player *p) {
    return p->state >= LOADING;
}

static int loading_position(player *p) {
    return !opened(p) ? 0 : p->live ? (int) p->pos : p->duration;
}

static void p_state(JNIEnv *e, player *p, int state) {
    if (p->state == state) return;
    p->state = state;
    logf_(LOG_VERBOSE, "player %lld state %d", (long long) p->id, state);
    CALL(e, p->obj, mp_state, state);
}

static void p_event(JNIEnv *e, player *p, int event, int arg) {
    CALL(e, p->obj, mp_event, event, arg);
}

static void report_position(JNIEnv *e, player *p, long long now) {
    p->last_report = now;
    CALL(e, p->obj, mp_pos, (jint) p->pos, loading_position(p));
}

static void close_sock(player *p) {
    if (p->sock >= 0) close(p->sock);
    p->sock = -1;
}

static void fail(JNIEnv *e, player *p, int code) {
    close_sock(p);
    logf_(LOG_ERROR, "player %lld: opening %s failed (%d)", (long long) p->id, p->url, code);
    p_event(e, p, EV_LOADING_FINISH, code);
    p_state(e, p, STOPPED);
}

static jobject track(JNIEnv *e, int type, int index) {
    int video = type == 1;
    return (*e)->NewObject(e, c_track, m_track_new, type, index, video ? VIDEO_W : 0, video ? VIDEO_H : 0,
                           video ? FPS : 0, video ? 0 : SAMPLE_RATE, video ? 0 : CHANNELS, video ? 0 : 1,
                           BYTES_PER_MS * 8000);
}

/* The source is open: tracks, source, loading and first frame reach Java, then it plays. */
static void on_open(JNIEnv *e, player *p) {
    jobject list = (*e)->NewObject(e, c_list, m_list_new), t, src;
    const char *title = strrchr(p->url, '/');
    int type;
    p_state(e, p, LOADING);
    for (type = 0; type < 2; type++) {
        t = track(e, type, type ? p->bitrate_idx : p->audio_idx);
        CALL(e, p->obj, mp_track, t);
        (*e)->CallBooleanMethod(e, list, m_list_add, t);
    }
    src = (*e)->NewObject(e, c_source, m_source_new, (*e)->NewStringUTF(e, title ? title + 1 : p->url),
                          (*e)->NewStringUTF(e, p->url), p->duration, list);
    CALL(e, p->obj, mp_source, src);
    CALL(e, p->obj, mp_progress, 1.0f);
    p_event(e, p, EV_LOADING_FINISH, 0);
    p->pos = p->live ? 0 : p->start < 0 ? 0 : p->start > p->duration ? p->duration : p->start;
    p->last_report = p->last_frame = 0;
    if (p->video_on) p_event(e, p, EV_FIRST_FRAME, 0);
    p_state(e, p, p->autoplay ? PLAYING : PAUSE);
}

static int open_source(JNIEnv *e, player *p, int start) {
    struct stat st;
    char host[256];
    const char *path;
    close_sock(p);
    p->pos = p->duration = p->live = 0;
    p->start = start;
    p_state(e, p, OPENING);
    logf_(LOG_INFO, "player %lld opens %s", (long long) p->id, p->url);
    if (is_network(p->url)) {
        p->sock = net_connect(p->url, host, sizeof host, &path);
        if (p->sock < 0) {
            fail(e, p, E_CONNECT);
            return E_CONNECT;
        }
        p->deadline = now_ms() + p->timeout;
        return 0;
    }
    if (stat(file_path(p->url), &st) || !S_ISREG(st.st_mode)) {
        fail(e, p, E_NOT_FOUND);
        return E_NOT_FOUND;
    }
    p->duration = (int) (st.st_size / BYTES_PER_MS);
    on_open(e, p);
    return 0;
}

static void tick_player(JNIEnv *e, player *p, long long now, long long dt) {
    if (p->state == OPENING && p->sock >= 0) {
        int r = net_ready(p->sock);
        if (r < 0) fail(e, p, E_CONNECT);
        else if (!r && now > p->deadline) fail(e, p, E_TIMEOUT);
        else if (r > 0) {
            close_sock(p);
            p->live = 1;
            on_open(e, p);
        }
        return;
    }
    if (p->state != PLAYING) return;
    p->pos += dt * p->rate;
    if (!p->live && p->pos >= p->duration) {
        if (p->loop && p->duration > 0) {
            p->pos = fmod(p->pos, p->duration);
        } else {
            p->pos = p->duration;
            report_position(e, p, now);
            p_state(e, p, FINISH);
            return;
        }
    }
    if (now - p->last_report >= p->interval) report_position(e, p, now);
    if (p->video_on && (p->sink || p->vobs) && now - p->last_frame >= 1000 / FPS) {
        jobject f = (*e)->NewObject(e, c_frame, m_frame_new, VIDEO_W, VIDEO_H, p->rotation,
                                    (jlong) (p->pos * 1000000));
        p->last_frame = now;
        p->render_pts = (int) p->pos;
        if (p->sink) CALL(e, p->sink, ms_frame, f);
        if (p->vobs) CALL(e, p->vobs, mv_frame, f);
    }
    if (p->audio_on && p->aobs && dt > 0) {
        CALL(e, p->aobs, ma_frame, (*e)->NewByteArray(e, (jsize) (dt * SAMPLE_RATE / 1000 * CHANNELS * 2)),
             SAMPLE_RATE, CHANNELS);
    }
}

static void free_player(JNIEnv *e, player *p) {
    player **pp, *q;
    int i, j;
    for (pp = &g.players; *pp; pp = &(*pp)->next)
        if (*pp == p) {
            *pp = p->next;
            break;
        }
    for (q = g.players; q; q = q->next) {
        for (i = j = 0; i < q->nbind; i++)
            if (q->binds[i] != p->id) q->binds[j++] = q->binds[i];
        q->nbind = j;
    }
    close_sock(p);
    set_ref(e, &p->obj, NULL);
    set_ref(e, &p->sink, NULL);
    set_ref(e, &p->vobs, NULL);
    set_ref(e, &p->aobs, NULL);
    kv_free(&p->params);
    free(p->url);
    free(p);
}

/* ---- the cache folder ---- */

/* The bytes the cache folder holds. mode 1 first drops files past the date and size limits
   (oldest first), mode 2 deletes every file. */
static long long cache_scan(int mode) {
    for (;;) {
        DIR *d = opendir(g.cache);
        struct dirent *de;
        struct stat st;
        char path[4096], oldest[4096] = "";
        time_t oldest_time = 0, now = time(NULL);
        long long total = 0;
        if (!d) return 0;
        while ((de = readdir(d))) {
            snprintf(path, sizeof path, "%s/%s", g.cache, de->d_name);
            if (stat(path, &st) || !S_ISREG(st.st_mode)) continue;
            if (mode == 2 || (mode == 1 && g.max_days > 0 && now - st.st_mtime > g.max_days * 86400LL)) {
                unlink(path);
                continue;
            }
            total += st.st_size;
            if (!*oldest || st.st_mtime < oldest_time) {
                oldest_time = st.st_mtime;
                snprintf(oldest, sizeof oldest, "%s", path);
            }
        }
        closedir(d);
        if (mode != 1 || g.max_mb <= 0 || total <= g.max_mb * 1048576LL || !*oldest) return total;
        unlink(oldest);
    }
}

/* ---- preloads ---- */

static load *find_load(int id) {
    load *l;
    for (l = g.loads; l; l = l->next)
        if (l->id == id) return l;
    return NULL;
}

static void l_state(JNIEnv *e, load *l, int state) {
    l->state = state;
    CALL(e, g.obj, mm_state, state, l->id);
}

static void l_close(load *l) {
    if (l->in >= 0) close(l->in);
    if (l->out >= 0) close(l->out);
    l->in = l->out = -1;
}

static void l_done(JNIEnv *e, load *l, int error) {
    l_close(l);
    if (error) unlink(l->path);
    logf_(error ? LOG_ERROR : LOG_INFO, "preload %d of %s ended (%d)", l->id, l->url, error);
    CALL(e, g.obj, mm_event, EV_LOADING_FINISH, error, l->id);
    l_state(e, l, error ? STOPPED : FINISH);
    if (!error) cache_scan(1);
}

static void free_load(load *l) {
    load **pp;
    for (pp = &g.loads; *pp; pp = &(*pp)->next)
        if (*pp == l) {
            *pp = l->next;
            break;
        }
    l_close(l);
    free(l->url);
    free(l->request);
    free(l->path);
    free(l);
}

/* Skips the HTTP response's header, up to its empty line; the bytes of buf it took. */
static ssize_t skip_header(load *l, const char *buf, ssize_t n) {
    ssize_t i;
    for (i = 0; l->head < 4 && i < n; i++) l->head = buf[i] == "\r\n\r\n"[l->head] ? l->head + 1 : buf[i] == '\r';
    return i;
}

static void tick_loads(JNIEnv *e, long long now) {
    char buf[65536];
    jobject list = NULL;
    load *l;
    for (l = g.loads; l; l = l->next) {
        ssize_t n, skip;
        if (l->state != OPENING && l->state != LOADING) continue;
        if (l->connecting) {
            int r = net_ready(l->in);
            if (r <= 0) {
                l->ended = r < 0 ? E_CONNECT : now > l->deadline ? E_TIMEOUT : 0;
                continue;
            }
            l->connecting = 0;
            if (write(l->in, l->request, strlen(l->request)) < 0) {
                l->ended = E_CONNECT;
                continue;
            }
            l_state(e, l, LOADING);
        }
        n = read(l->in, buf, (size_t) (l->target - l->done) < sizeof buf ? (size_t) (l->target - l->done) : sizeof buf);
        if (n < 0 && errno == EAGAIN) continue;
        skip = n > 0 ? skip_header(l, buf, n) : 0;
        if (n < 0) l->ended = E_LOADING;
        else if (n > skip && write(l->out, buf + skip, n - skip) != n - skip) l->ended = E_FWRITE;
        else if (n > skip) l->done += n - skip;
        if (!list) list = (*e)->NewObject(e, c_list, m_list_new);
        (*e)->CallBooleanMethod(e, list, m_list_add, (*e)->NewObject(e, c_load, m_load_new, l->id,
                                n == 0 ? 1.0f : (float) l->done / l->target));
        if (!l->ended && (n == 0 || l->done >= l->target)) l->ended = 1;
    }
    if (list) CALL(e, g.obj, mm_progress, list);
    for (l = g.loads; l; l = l->next)
        if (l->ended) {
            l_done(e, l, l->ended == 1 ? 0 : l->ended);
            l->ended = 0;
        }
}

/* ---- the engine's thread ---- */

static void check_network(JNIEnv *e) {
    DIR *d = opendir("/sys/class/net");
    struct dirent *de;
    int type = d ? 0 : -1;
    while (d && (de = readdir(d))) {
        char path[512], state[16] = "";
        FILE *f;
        if (de->d_name[0] == '.' || !strcmp(de->d_name, "lo")) continue;
        snprintf(path, sizeof path, "/sys/class/net/%s/operstate", de->d_name);
        if (!(f = fopen(path, "r"))) continue;
        if (fgets(state, sizeof state, f) && !strncmp(state, "up", 2))
            type = !strncmp(de->d_name, "wl", 2) || type == 2 ? 2 : 1;
        fclose(f);
    }
    if (d) closedir(d);
    if (type != g.net_type) {
        g.net_type = type;
        CALL(e, g.obj, mm_net, type);
    }
}

static void *run(void *arg) {
    JNIEnv *e;
    long long last = now_ms();
    (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &e, NULL);
    for (;;) {
        long long now = now_ms();
        player *p;
        lock();
        if (!g.running) {
            unlock();
            break;
        }
        (*e)->PushLocalFrame(e, 64);
        if (now - g.last_net >= 1000) {
            g.last_net = now;
            check_network(e);
        }
        for (p = g.players; p; p = p->next) tick_player(e, p, now, now - last);
        tick_loads(e, now);
        (*e)->PopLocalFrame(e, NULL);
        unlock();
        last = now;
        usleep(TICK_MS * 1000);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* ---- BBMediaManager ---- */

#define M(name) Java_com_player_core_BBMediaManager_native##name
#define WITH_MANAGER(h, failure) lock(); if (!g.id || (h) != g.id) { unlock(); return failure; }

static void release_all(JNIEnv *e) {
    if (g.running) {
        g.running = 0;
        unlock();
        pthread_join(g.thread, NULL);
        lock();
    }
    while (g.players) free_player(e, g.players);
    while (g.loads) free_load(g.loads);
    kv_free(&g.params);
    if (g.log) fclose(g.log);
    g.log = NULL;
    set_ref(e, &g.obj, NULL);
    set_ref(e, (jobject *) &c_list, NULL);
    set_ref(e, (jobject *) &c_load, NULL);
    set_ref(e, (jobject *) &c_track, NULL);
    set_ref(e, (jobject *) &c_source, NULL);
    set_ref(e, (jobject *) &c_frame, NULL);
    g.id = 0;
}

static jclass global_class(JNIEnv *e, const char *name) {
    return (*e)->NewGlobalRef(e, (*e)->FindClass(e, name));
}

JNIEXPORT jlong JNICALL M(Create)(JNIEnv *e, jobject thiz, jint uid, jstring cache) {
    jclass c;
    char *folder = jstr(e, cache);
    lock();
    release_all(e);
    c_list = global_class(e, "java/util/ArrayList");
    c_load = global_class(e, "com/player/core/MediaLoadInfo");
    c_track = global_class(e, "com/player/core/MediaTrackInfo");
    c_source = global_class(e, "com/player/core/MediaSourceInfo");
    c_frame = global_class(e, "org/talroro/webrtc/VideoFrame");
    m_list_new = (*e)->GetMethodID(e, c_list, "<init>", "()V");
    m_list_add = (*e)->GetMethodID(e, c_list, "add", "(Ljava/lang/Object;)Z");
    m_load_new = (*e)->GetMethodID(e, c_load, "<init>", "(IF)V");
    m_track_new = (*e)->GetMethodID(e, c_track, "<init>", "(IIIIIIIII)V");
    m_source_new = (*e)->GetMethodID(e, c_source, "<init>", "(Ljava/lang/String;Ljava/lang/String;ILjava/util/ArrayList;)V");
    m_frame_new = (*e)->GetMethodID(e, c_frame, "<init>", "(IIIJ)V");
    c = (*e)->FindClass(e, "com/player/core/BBMediaPlayer");
    mp_event = (*e)->GetMethodID(e, c, "onEvent", "(II)V");
    mp_pos = (*e)->GetMethodID(e, c, "onCurrentPositionUpdate", "(II)V");
    mp_progress = (*e)->GetMethodID(e, c, "onLoadingProgress", "(F)V");
    mp_state = (*e)->GetMethodID(e, c, "onStateChanged", "(I)V");
    mp_track = (*e)->GetMethodID(e, c, "onTrackChanged", "(Lcom/player/core/MediaTrackInfo;)V");
    mp_source = (*e)->GetMethodID(e, c, "onMediaSourceChanged", "(Lcom/player/core/MediaSourceInfo;)V");
    c = (*e)->GetObjectClass(e, thiz);
    mm_event = (*e)->GetMethodID(e, c, "onEvent", "(III)V");
    mm_state = (*e)->GetMethodID(e, c, "onStateChanged", "(II)V");
    mm_progress = (*e)->GetMethodID(e, c, "onLoadingProgress", "(Ljava/util/ArrayList;)V");
    mm_net = (*e)->GetMethodID(e, c, "onNetworkTypeChanged", "(I)V");
    c = (*e)->FindClass(e, "org/talroro/core/video/BBRtcVideoSink");
    ms_frame = (*e)->GetMethodID(e, c, "onFrame", "(Lorg/talroro/webrtc/VideoFrame;)V");
    ms_mirror = (*e)->GetMethodID(e, c, "onSetMirrorMode", "(I)V");
    ms_mode = (*e)->GetMethodID(e, c, "onSetRenderMode", "(I)V");
    mv_frame = (*e)->GetMethodID(e, (*e)->FindClass(e, "com/player/core/VideoFrameProxy"), "onFrame",
                                 "(Lorg/talroro/webrtc/VideoFrame;)V");
    ma_frame = (*e)->GetMethodID(e, (*e)->FindClass(e, "com/player/core/AudioFrameProxy"), "onAudioFrame", "([BII)V");
    set_ref(e, &g.obj, thiz);
    g.id = g_next_id++;
    g.uid = uid;
    snprintf(g.cache, sizeof g.cache, "%s", folder ? folder : "");
    if (folder) mkdir(folder, 0700);
    free(folder);
    g.log_level = LOG_INFO;
    g.max_items = 10;
    g.preload_sec = 10;
    g.max_mb = g.max_days = g.paused = 0;
    g.net_type = -2;
    /* the first network report comes a second after create, once the caller has set its handler */
    g.last_net = now_ms();
    g.running = 1;
    pthread_create(&g.thread, NULL, run, NULL);
    unlock();
    return g.id;
}

JNIEXPORT void JNICALL M(Destroy)(JNIEnv *e, jobject thiz, jlong h) {
    WITH_MANAGER(h, );
    release_all(e);
    unlock();
}

static void bind_object(JNIEnv *e, player *p, jobject obj) {
    set_ref(e, &p->obj, obj);
}

static jlong new_player(JNIEnv *e, const char *url, jobject obj) {
    player *p;
    if (!url || !*url) return 0;
    p = calloc(1, sizeof *p);
    p->id = g_next_id++;
    p->url = strdup(url);
    p->sock = -1;
    p->volume = 100;
    p->autoplay = p->audio_on = p->video_on = 1;
    p->rate = 1;
    p->interval = 500;
    p->timeout = 10000;
    bind_object(e, p, obj);
    p->next = g.players;
    g.players = p;
    logf_(LOG_INFO, "player %lld created for %s", (long long) p->id, url);
    return p->id;
}

JNIEXPORT jlong JNICALL M(CreateMediaPlayer)(JNIEnv *e, jobject thiz, jlong h, jstring url, jobject obj) {
    char *u;
    jlong r;
    WITH_MANAGER(h, 0);
    u = jstr(e, url);
    r = new_player(e, u, obj);
    free(u);
    unlock();
    return r;
}

JNIEXPORT jlong JNICALL M(CreateMediaPlayer2)(JNIEnv *e, jobject thiz, jlong h, jint loadId, jobject obj) {
    load *l;
    jlong r;
    WITH_MANAGER(h, 0);
    l = find_load(loadId);
    r = l ? new_player(e, l->url, obj) : 0;
    unlock();
    return r;
}

JNIEXPORT jint JNICALL M(SetLogFile)(JNIEnv *e, jobject thiz, jlong h, jstring path) {
    char *p;
    WITH_MANAGER(h, E_UNKNOWN);
    p = jstr(e, path);
    if (g.log) fclose(g.log);
    g.log = p ? fopen(p, "a") : NULL;
    free(p);
    logf_(LOG_INFO, "log opened, uid %d", g.uid);
    unlock();
    return g.log ? 0 : E_FWRITE;
}

JNIEXPORT jint JNICALL M(SetLogLevel)(JNIEnv *e, jobject thiz, jlong h, jint level) {
    WITH_MANAGER(h, E_UNKNOWN);
    if (level >= 0 && level <= LOG_VERBOSE) g.log_level = level;
    unlock();
    return level >= 0 && level <= LOG_VERBOSE ? 0 : E_INVALID;
}

JNIEXPORT jstring JNICALL M(GetSdkVersion)(JNIEnv *e, jobject thiz, jlong h) {
    WITH_MANAGER(h, (*e)->NewStringUTF(e, ""));
    unlock();
    return (*e)->NewStringUTF(e, "bbmedia-standin 1.0");
}

JNIEXPORT jint JNICALL M(SetLocalCacheFolderPath)(JNIEnv *e, jobject thiz, jlong h, jstring path) {
    char *p;
    struct stat st;
    int r = E_INVALID;
    WITH_MANAGER(h, E_UNKNOWN);
    p = jstr(e, path);
    if (p && (!mkdir(p, 0700) || (!stat(p, &st) && S_ISDIR(st.st_mode)))) {
        snprintf(g.cache, sizeof g.cache, "%s", p);
        r = 0;
    }
    free(p);
    unlock();
    return r;
}

JNIEXPORT jlong JNICALL M(GetLocalCacheSize)(JNIEnv *e, jobject thiz, jlong h) {
    long long r;
    WITH_MANAGER(h, E_UNKNOWN);
    r = cache_scan(0);
    unlock();
    return r;
}

static int set_limit(int *field, int value) {
    if (value <= 0) return E_INVALID;
    *field = value;
    cache_scan(1);
    return 0;
}

JNIEXPORT jint JNICALL M(SetLocalCacheMaxSize)(JNIEnv *e, jobject thiz, jlong h, jint mb) {
    int r;
    WITH_MANAGER(h, E_UNKNOWN);
    r = set_limit(&g.max_mb, mb);
    unlock();
    return r;
}

JNIEXPORT jint JNICALL M(SetLocalCacheMaxDate)(JNIEnv *e, jobject thiz, jlong h, jint days) {
    int r;
    WITH_MANAGER(h, E_UNKNOWN);
    r = set_limit(&g.max_days, days);
    unlock();
    return r;
}

JNIEXPORT jint JNICALL M(ClearLocalCache)(JNIEnv *e, jobject thiz, jlong h) {
    WITH_MANAGER(h, E_UNKNOWN);
    cache_scan(2);
    unlock();
    return 0;
}

JNIEXPORT jint JNICALL M(SetMaxPreloadItems)(JNIEnv *e, jobject thiz, jlong h, jint items) {
    WITH_MANAGER(h, E_UNKNOWN);
    if (items > 0) g.max_items = items;
    unlock();
    return items > 0 ? 0 : E_INVALID;
}

JNIEXPORT jint JNICALL M(SetPreloadTimeSec)(JNIEnv *e, jobject thiz, jlong h, jint seconds) {
    WITH_MANAGER(h, E_UNKNOWN);
    if (seconds > 0) g.preload_sec = seconds;
    unlock();
    return seconds > 0 ? 0 : E_INVALID;
}

static unsigned hash(const char *s) {
    unsigned h = 2166136261u;
    while (*s) h = (h ^ (unsigned char) *s++) * 16777619u;
    return h;
}

JNIEXPORT jint JNICALL M(AddPreloadFiles)(JNIEnv *e, jobject thiz, jlong h, jstring url, jint startPos) {
    load *l;
    int active = 0, error = 0;
    char path[4096], host[256];
    const char *rest;
    struct stat st;
    WITH_MANAGER(h, E_UNKNOWN);
    for (l = g.loads; l; l = l->next) active += l->state != FINISH && l->state != STOPPED;
    if (!url || active >= g.max_items) {
        unlock();
        return url ? E_PRELOAD_FULL : E_INVALID;
    }
    l = calloc(1, sizeof *l);
    l->id = ++g.last_load;
    l->url = jstr(e, url);
    l->in = -1;
    l->target = (long long) g.preload_sec * 1000 * BYTES_PER_MS;
    l->next = g.loads;
    g.loads = l;
    snprintf(path, sizeof path, "%s/bb_%08x", g.cache, hash(l->url));
    l->path = strdup(path);
    l->head = is_network(l->url) ? 0 : 4;
    l->out = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    if (l->out < 0) {
        error = E_FWRITE;
    } else if (is_network(l->url)) {
        l->in = net_connect(l->url, host, sizeof host, &rest);
        l->connecting = 1;
        l->deadline = now_ms() + 10000;
        if (asprintf(&l->request, "GET %s HTTP/1.0\r\nHost: %s\r\n\r\n", rest, host) < 0) l->request = NULL;
        if (l->in < 0) error = E_CONNECT;
    } else if ((l->in = open(file_path(l->url), O_RDONLY)) < 0 || fstat(l->in, &st)) {
        error = E_NOT_FOUND;
    } else {
        long long offset = (long long) (startPos > 0 ? startPos : 0) * BYTES_PER_MS;
        lseek(l->in, offset, SEEK_SET);
        if (st.st_size - offset < l->target) l->target = st.st_size > offset ? st.st_size - offset : 0;
    }
    if (error) l_done(e, l, error);
    else l_state(e, l, g.paused ? PAUSE : l->connecting ? OPENING : LOADING);
    unlock();
    return l->id;
}

JNIEXPORT jint JNICALL M(RemovePreload)(JNIEnv *e, jobject thiz, jlong h, jint loadId) {
    load *l;
    WITH_MANAGER(h, E_UNKNOWN);
    l = find_load(loadId);
    if (l) free_load(l);
    unlock();
    return l ? 0 : E_INVALID;
}

JNIEXPORT jint JNICALL M(ClearAllPreload)(JNIEnv *e, jobject thiz, jlong h) {
    WITH_MANAGER(h, E_UNKNOWN);
    while (g.loads) free_load(g.loads);
    unlock();
    return 0;
}

static jint pause_loads(JNIEnv *e, jlong h, int paused) {
    load *l;
    WITH_MANAGER(h, E_UNKNOWN);
    g.paused = paused;
    for (l = g.loads; l; l = l->next) {
        if (paused && (l->state == OPENING || l->state == LOADING)) l_state(e, l, PAUSE);
        else if (!paused && l->state == PAUSE) l_state(e, l, l->connecting ? OPENING : LOADING);
    }
    unlock();
    return 0;
}

JNIEXPORT jint JNICALL M(PauseAllPreload)(JNIEnv *e, jobject thiz, jlong h) {
    return pause_loads(e, h, 1);
}

JNIEXPORT jint JNICALL M(StartAllPreload)(JNIEnv *e, jobject thiz, jlong h) {
    return pause_loads(e, h, 0);
}

JNIEXPORT jint JNICALL M(SetParameters)(JNIEnv *e, jobject thiz, jlong h, jstring json) {
    char *s;
    int r;
    WITH_MANAGER(h, E_UNKNOWN);
    s = jstr(e, json);
    r = kv_apply(&g.params, s);
    free(s);
    unlock();
    return r;
}

/* ---- BBMediaPlayer ---- */

#define P(name) Java_com_player_core_BBMediaPlayer_native##name
#define WITH_PLAYER(h, failure) player *p; lock(); if (!(p = find_player(h))) { unlock(); return failure; }
#define GETTER(Name, type, value, failure) \
    JNIEXPORT type JNICALL P(Name)(JNIEnv *e, jobject thiz, jlong h) { \
        type r; WITH_PLAYER(h, failure); r = (value); unlock(); return r; }
/* Keeps value in field when cond holds; E_INVALID otherwise. */
#define SETTER(Name, type, field, cond) \
    JNIEXPORT jint JNICALL P(Name)(JNIEnv *e, jobject thiz, jlong h, type value) { \
        int ok; WITH_PLAYER(h, E_UNKNOWN); ok = (cond); if (ok) p->field = value; unlock(); return ok ? 0 : E_INVALID; }
/* Accepted and not kept: the stand-in has nothing they change. */
#define ACCEPT(Name, type) \
    JNIEXPORT jint JNICALL P(Name)(JNIEnv *e, jobject thiz, jlong h, type value) { \
        WITH_PLAYER(h, E_UNKNOWN); unlock(); return 0; }

JNIEXPORT void JNICALL P(Init)(JNIEnv *e, jobject thiz, jlong h) {
    WITH_PLAYER(h, );
    bind_object(e, p, thiz);
    unlock();
}

JNIEXPORT jint JNICALL P(ObjectDestroy)(JNIEnv *e, jobject thiz, jlong h) {
    WITH_PLAYER(h, E_UNKNOWN);
    logf_(LOG_INFO, "player %lld destroyed", (long long) p->id);
    free_player(e, p);
    unlock();
    return 0;
}

GETTER(GetState, jint, p->state, E_UNKNOWN)
GETTER(GetMute, jboolean, p->mute, JNI_FALSE)
GETTER(GetVolume, jint, p->volume, E_UNKNOWN)
GETTER(GetAudioTrackCount, jint, opened(p), E_UNKNOWN)
GETTER(GetAudioTrackIndex, jint, p->audio_idx, E_UNKNOWN)
GETTER(GetBitrateCount, jint, opened(p) && p->video_on, E_UNKNOWN)
GETTER(GetBitrateIndex, jint, p->bitrate_idx, E_UNKNOWN)
GETTER(GetDuration, jint, p->duration, E_UNKNOWN)
GETTER(GetCurrentPosition, jint, (jint) p->pos, E_UNKNOWN)
GETTER(GetLoadingPosition, jint, loading_position(p), E_UNKNOWN)
GETTER(GetVideoWidth, jint, opened(p) && p->video_on ? VIDEO_W : 0, E_UNKNOWN)
GETTER(GetVideoHeight, jint, opened(p) && p->video_on ? VIDEO_H : 0, E_UNKNOWN)
GETTER(GetPlaybackRate, jfloat, p->rate, -1.0f)
GETTER(IsLooping, jboolean, p->loop, JNI_FALSE)
GETTER(GetCurrentRenderPts, jint, p->render_pts, E_UNKNOWN)

SETTER(SetMute, jboolean, mute, 1)
SETTER(SetVolume, jint, volume, value >= 0 && value <= 100)
SETTER(SetRenderRotation, jint, rotation, value == 0 || value == 90 || value == 180 || value == 270)
SETTER(SetTimeout, jint, timeout, value > 0)
SETTER(SetProgressInterval, jint, interval, value > 0)
SETTER(SetPlaybackRate, jfloat, rate, value > 0 && value <= 4)
SETTER(SetLooping, jboolean, loop, 1)
SETTER(SetAutoPlay, jboolean, autoplay, 1)

ACCEPT(SetToken, jstring)
ACCEPT(EnableHWAcceleration, jboolean)
ACCEPT(EnableShowStatistic, jboolean)
ACCEPT(EnableSmoothSwitchBitrate, jboolean)
ACCEPT(SetVideoFilter, jint)

JNIEXPORT jint JNICALL P(SetAudioPitch)(JNIEnv *e, jobject thiz, jlong h, jint pitch) {
    WITH_PLAYER(h, E_UNKNOWN);
    unlock();
    return pitch >= -12 && pitch <= 12 ? 0 : E_INVALID;
}

JNIEXPORT jint JNICALL P(SetRenderMode)(JNIEnv *e, jobject thiz, jlong h, jint mode) {
    WITH_PLAYER(h, E_UNKNOWN);
    if (mode < 0 || mode > 2) {
        unlock();
        return E_INVALID;
    }
    p->render_mode = mode;
    if (p->sink) CALL(e, p->sink, ms_mode, mode);
    unlock();
    return 0;
}

JNIEXPORT jint JNICALL P(EnableMirror)(JNIEnv *e, jobject thiz, jlong h, jboolean enable) {
    WITH_PLAYER(h, E_UNKNOWN);
    p->mirror = enable;
    if (p->sink) CALL(e, p->sink, ms_mirror, (jint) p->mirror);
    unlock();
    return 0;
}

JNIEXPORT jint JNICALL P(SetPreview)(JNIEnv *e, jobject thiz, jlong h, jobject sink) {
    WITH_PLAYER(h, E_UNKNOWN);
    set_ref(e, &p->sink, sink);
    if (sink) {
        CALL(e, sink, ms_mode, p->render_mode);
        CALL(e, sink, ms_mirror, (jint) p->mirror);
    }
    unlock();
    return 0;
}

/* The only index of the one audio track or bitrate of an open source is 0. */
JNIEXPORT jint JNICALL P(SetAudioTrackIndex)(JNIEnv *e, jobject thiz, jlong h, jint index) {
    jobject t;
    WITH_PLAYER(h, E_UNKNOWN);
    if (index < 0 || index >= opened(p)) {
        unlock();
        return E_INVALID;
    }
    p->audio_idx = index;
    t = track(e, 0, index);
    CALL(e, p->obj, mp_track, t);
    p_event(e, p, EV_TRACK_CHANGED, index);
    unlock();
    return 0;
}

JNIEXPORT jint JNICALL P(SetBitrateIndex)(JNIEnv *e, jobject thiz, jlong h, jint index) {
    WITH_PLAYER(h, E_UNKNOWN);
    if (index < 0 || index >= (opened(p) && p->video_on)) {
        unlock();
        return E_INVALID;
    }
    p->bitrate_idx = index;
    p_event(e, p, EV_BITRATE_CHANGED, index);
    unlock();
    return 0;
}

JNIEXPORT jint JNICALL P(EnableStream)(JNIEnv *e, jobject thiz, jlong h, jboolean audio, jboolean video) {
    WITH_PLAYER(h, E_UNKNOWN);
    p->audio_on = audio;
    p->video_on = video;
    unlock();
    return 0;
}

JNIEXPORT jint JNICALL P(SetParameters)(JNIEnv *e, jobject thiz, jlong h, jstring json) {
    char *s;
    int r;
    WITH_PLAYER(h, E_UNKNOWN);
    s = jstr(e, json);
    r = kv_apply(&p->params, s);
    free(s);
    unlock();
    return r;
}

JNIEXPORT jstring JNICALL P(GetParameters)(JNIEnv *e, jobject thiz, jlong h, jstring key) {
    char *k;
    kv *v = NULL;
    jstring r;
    WITH_PLAYER(h, (*e)->NewStringUTF(e, ""));
    k = jstr(e, key);
    for (v = k ? p->params : NULL; v && strcmp(v->key, k); v = v->next) {}
    r = (*e)->NewStringUTF(e, v ? v->value : "");
    free(k);
    unlock();
    return r;
}

JNIEXPORT jint JNICALL P(SetWatermarkImage)(JNIEnv *e, jobject thiz, jlong h, jstring path, jfloat opacity,
                                            jint x, jint y, jint width, jint height) {
    char *s;
    int r;
    WITH_PLAYER(h, E_UNKNOWN);
    s = jstr(e, path);
    r = !s || access(s, R_OK) ? E_NOT_FOUND : opacity < 0 || opacity > 1 || width < 0 || height < 0 ? E_INVALID : 0;
    free(s);
    unlock();
    return r;
}

JNIEXPORT jint JNICALL P(SetWatermarkText)(JNIEnv *e, jobject thiz, jlong h, jstring text, jint fontSize,
                                           jlong color, jfloat opacity, jint x, jint y, jint width, jint height) {
    WITH_PLAYER(h, E_UNKNOWN);
    unlock();
    return !text || fontSize <= 0 || opacity < 0 || opacity > 1 ? E_INVALID : 0;
}

JNIEXPORT jstring JNICALL P(GetMediaInfo)(JNIEnv *e, jobject thiz, jlong h) {
    char buf[4096] = "";
    WITH_PLAYER(h, (*e)->NewStringUTF(e, ""));
    if (opened(p))
        snprintf(buf, sizeof buf, "{\"url\":\"%s\",\"duration\":%d,\"live\":%s,\"width\":%d,\"height\":%d,"
                 "\"audioTracks\":1,\"sampleRate\":%d,\"channels\":%d}", p->url, p->duration,
                 p->live ? "true" : "false", p->video_on ? VIDEO_W : 0, p->video_on ? VIDEO_H : 0, SAMPLE_RATE, CHANNELS);
    unlock();
    return (*e)->NewStringUTF(e, buf);
}

JNIEXPORT jint JNICALL P(Play)(JNIEnv *e, jobject thiz, jlong h, jint startPos) {
    int r;
    WITH_PLAYER(h, E_UNKNOWN);
    r = open_source(e, p, startPos);
    unlock();
    return r;
}

JNIEXPORT jint JNICALL P(SwitchStream)(JNIEnv *e, jobject thiz, jlong h, jstring url) {
    char *u;
    int r = 0;
    WITH_PLAYER(h, E_UNKNOWN);
    if (!(u = jstr(e, url)) || !*u) {
        free(u);
        unlock();
        return E_INVALID;
    }
    free(p->url);
    p->url = u;
    if (p->state >= OPENING) r = open_source(e, p, 0);
    unlock();
    return r;
}

/* Moves from one of the states from1, from2 to state to; E_NOT_SUPPORTED from any other. */
static jint move(JNIEnv *e, jlong h, int from1, int from2, int to) {
    int ok;
    WITH_PLAYER(h, E_UNKNOWN);
    ok = p->state == from1 || p->state == from2;
    if (ok) p_state(e, p, to);
    unlock();
    return ok ? 0 : E_NOT_SUPPORTED;
}

JNIEXPORT jint JNICALL P(Pause)(JNIEnv *e, jobject thiz, jlong h) {
    return move(e, h, PLAYING, LOADING, PAUSE);
}

JNIEXPORT jint JNICALL P(Resume)(JNIEnv *e, jobject thiz, jlong h) {
    return move(e, h, PAUSE, PAUSE, PLAYING);
}

JNIEXPORT jint JNICALL P(Stop)(JNIEnv *e, jobject thiz, jlong h) {
    WITH_PLAYER(h, E_UNKNOWN);
    close_sock(p);
    p->pos = 0;
    if (p->state != NONE) p_state(e, p, STOPPED);
    unlock();
    return 0;
}

static jint seek(JNIEnv *e, jlong h, jint position) {
    WITH_PLAYER(h, E_UNKNOWN);
    if (!opened(p) || p->live) {
        unlock();
        return E_NOT_SUPPORTED;
    }
    p->pos = position < 0 ? 0 : position > p->duration ? p->duration : position;
    p_event(e, p, EV_SEEKTO, (jint) p->pos);
    report_position(e, p, now_ms());
    if (p->state == FINISH) p_state(e, p, PAUSE);
    unlock();
    return 0;
}

JNIEXPORT jint JNICALL P(SeekTo)(JNIEnv *e, jobject thiz, jlong h, jint position) {
    return seek(e, h, position);
}

JNIEXPORT jint JNICALL P(SeekTo2)(JNIEnv *e, jobject thiz, jlong h, jint position) {
    return seek(e, h, position);
}

/* Writes the current picture (the stand-in's is black) as a binary PPM. */
JNIEXPORT jint JNICALL P(Screenshot)(JNIEnv *e, jobject thiz, jlong h, jstring path) {
    char *s;
    FILE *f;
    int r = E_NOT_SUPPORTED;
    WITH_PLAYER(h, E_UNKNOWN);
    s = jstr(e, path);
    if (opened(p) && p->video_on) {
        r = s && (f = fopen(s, "wb")) ? 0 : E_FWRITE;
        if (!r) {
            static const unsigned char black[VIDEO_W * 3];
            int y;
            fprintf(f, "P6\n%d %d\n255\n", VIDEO_W, VIDEO_H);
            for (y = 0; y < VIDEO_H; y++) fwrite(black, 1, sizeof black, f);
            if (fclose(f)) r = E_FWRITE;
        }
    }
    free(s);
    unlock();
    return r;
}

JNIEXPORT jint JNICALL P(BindPlayer)(JNIEnv *e, jobject thiz, jlong h, jlong other, jint viewIndex) {
    int i;
    WITH_PLAYER(h, E_UNKNOWN);
    if (!find_player(other) || other == h || p->nbind == MAX_BINDS) {
        unlock();
        return E_INVALID;
    }
    for (i = 0; i < p->nbind && p->binds[i] != other; i++) {}
    if (i == p->nbind) p->binds[p->nbind++] = other;
    unlock();
    return 0;
}

JNIEXPORT void JNICALL P(UnbindPlayer)(JNIEnv *e, jobject thiz, jlong h, jlong other) {
    int i, j;
    WITH_PLAYER(h, );
    for (i = j = 0; i < p->nbind; i++)
        if (p->binds[i] != other) p->binds[j++] = p->binds[i];
    p->nbind = j;
    unlock();
}

JNIEXPORT void JNICALL P(UnbindAllPlayer)(JNIEnv *e, jobject thiz, jlong h) {
    WITH_PLAYER(h, );
    p->nbind = 0;
    unlock();
}

JNIEXPORT jint JNICALL P(RegisterVideoFrameObserver)(JNIEnv *e, jobject thiz, jlong h, jobject observer) {
    WITH_PLAYER(h, E_UNKNOWN);
    set_ref(e, &p->vobs, observer);
    unlock();
    return 0;
}

JNIEXPORT jint JNICALL P(RegisterAudioFrameObserver)(JNIEnv *e, jobject thiz, jlong h, jobject observer) {
    WITH_PLAYER(h, E_UNKNOWN);
    set_ref(e, &p->aobs, observer);
    unlock();
    return 0;
}
