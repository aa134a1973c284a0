/*
 * Stand-in for the vendor's DVR client library libMDSIa, which
 * com.jalroria.hellocctvp1.MDSILib loads with System.loadLibrary("MDSIa"). It plays one DVR, for
 * running the app on a JVM under Robolectric: there is no network, video decoder or GL here.
 *
 * The DVR answers only at this machine's loopback addresses (127.x.x.x, localhost). It has 8
 * channels (channel 0 with PTZ), 4 relays, an archive and a remote setup menu. Everything it
 * reports is computed from what it is asked and from the machine's local date:
 * - Live sound: each live tick, every channel in both the live mask and the audio mask sends the
 *   tick's 16-bit mono PCM, a sine tone of 250 * (c + 2) Hz for channel c. It is sent, and its rate
 *   given to audioDecodedDataUpdate, at 8000 Hz when the connected model is ADE/NDX Series
 *   (MDSILib.MDSIModelID 6) and at 16000 Hz for every other model.
 * - The archive holds the 60 days up to today. With dn the day number (days since 1970-01-01) and
 *   age the days before today (0 for today), nothing is recorded on days where age % 11 == 5; on
 *   the other days channel c records minute m (0..1439) in 10-minute blocks, whenever
 *   (m / 10 + dn + 3 * c) % 7 != 0. So today and yesterday always hold recordings and events.
 * - Except on days where age % 3 == 2, a recorded minute m of channel c holds an event when
 *   (7 * m + 13 * dn + 5 * c) % 97 == 0, at second (31 * m + 17 * c + dn) % 60, of kind
 *   (m + c + dn) % 4: motion, sensor, video loss, panic (type bits as in MDSILib.SearchEventType
 *   for search, MDSILib.NotiEventType for push; panic is bit 8, inside their -8 masks).
 * Callbacks go to the public methods of the MDSILib object in MDSILib.sInstance, each with fresh
 * Java arrays: from the calling thread, or, for live frames and playback, from one background
 * thread per connection. No lock is held while Java is called, since MDSILib.networkMessage calls
 * nDisconnectSite from inside the callback.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define CLS "com/jalroria/hellocctvp1/MDSILib"
#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_jalroria_hellocctvp1_MDSILib_##name
#define CHANNELS 8
#define ALL ((1 << CHANNELS) - 1)
#define RELAYS 4
#define DAYS 60
#define TICK_MS 250
#define MAXEV 64
#define RATE(model) ((model) == 6 ? 8000 : 16000) /* live sound's sample rate */
#define TICK_SAMPLES(rate) ((rate) * TICK_MS / 1000)

/* networkMessage codes (MDSILib.SessionEvent) */
enum { SITE_ON, SITE_OFF, LIVE_ON, LIVE_OFF, SEARCH_ON, SEARCH_OFF, SETUP_ON, SETUP_OFF,
       LIVE_BY_USER, SEARCH_BY_USER, SETUP_BY_USER, NET_ERROR, LIVE_ERROR, SEARCH_ERROR, SETUP_ERROR };
/* MDSILib.PlaybackPauseReason */
enum { PAUSE_USER = 1, PAUSE_NOT_FOUND = 2, PAUSE_END = 3, PAUSE_JUMP = 7 };
enum { LIVE, SEARCH, SETUP };

/* event kinds: motion, sensor, video loss, panic */
static const int SEARCH_BIT[4] = { 1, 2, 4, 8 };
static const int NOTI_BIT[4] = { 2, 1, 4, 8 };

/* the setup menu: a panel of rows and an exit box, in OSD pixels */
#define OSD_W 480
#define OSD_H 320
#define PANEL_X 40
#define PANEL_Y 20
#define PANEL_W 400
#define PANEL_H 280
#define ROWS 5
#define ROW_X 60
#define ROW_Y(r) (40 + 44 * (r))
#define ROW_W 360
#define ROW_H 36
#define EXIT_X 360
#define EXIT_Y 262
#define EXIT_W 60
#define EXIT_H 30

typedef struct { char addr[64]; int port; int relay[RELAYS]; } site_t;
typedef struct { site_t *site; char token[256]; int mask; long sent; } push_t; /* sent: day handed over */
typedef struct { int min, sec, ch, kind; } event_t;

static JavaVM *vm;
static jclass cls;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;

/* kept while the process lives: relay states per address and port, push registrations */
static site_t sites[16];
static int nsites;
static push_t pushes[32];
static int npushes;

/* the connection; guarded by mu */
static struct {
    int connected, model, stream, first_done;
    site_t *site;
    int live, search, setup, live_stream, mask, audio_mask, decoding;
    long samples;                   /* live sound sent so far, in samples */
    pthread_t thr;
    int thr_on, gen, ticking;
    long pb_t;                      /* playback position, dn * 86400 + second of day */
    int pb_valid, pb_speed, pb_acc; /* speed < 0 plays in reverse, 0 is paused */
    int ev_valid, ev_ch, ev_type, ev_next;
    long ev_dn;
    unsigned rows_on;               /* setup rows switched on */
} st;

/* ---- calling Java ---- */

static void check(JNIEnv *e)
{
    if ((*e)->ExceptionCheck(e)) {
        (*e)->ExceptionDescribe(e);
        (*e)->ExceptionClear(e);
    }
}

static void call(JNIEnv *e, const char *name, const char *sig, ...)
{
    jfieldID f = (*e)->GetStaticFieldID(e, cls, "sInstance", "L" CLS ";");
    jobject o = f ? (*e)->GetStaticObjectField(e, cls, f) : NULL;
    jmethodID m = o ? (*e)->GetMethodID(e, cls, name, sig) : NULL;
    if (m) {
        va_list ap;
        va_start(ap, sig);
        (*e)->CallVoidMethodV(e, o, m, ap);
        va_end(ap);
    }
    check(e);
    if (o)
        (*e)->DeleteLocalRef(e, o);
}

static void net(JNIEnv *e, int code) { call(e, "networkMessage", "(I)V", code); }

static jshortArray shorts(JNIEnv *e, const jshort *v, int n)
{
    jshortArray a = (*e)->NewShortArray(e, n);
    if (a && n)
        (*e)->SetShortArrayRegion(e, a, 0, n, v);
    return a;
}

static jstring named(JNIEnv *e, const char *what, int n)
{
    char s[24];
    snprintf(s, sizeof s, "%s %d", what, n);
    return (*e)->NewStringUTF(e, s);
}

static void str(JNIEnv *e, jstring s, char *buf, size_t size)
{
    const char *c = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
    buf[0] = 0;
    if (!c)
        return;
    strncpy(buf, c, size - 1);
    buf[size - 1] = 0;
    (*e)->ReleaseStringUTFChars(e, s, c);
}

/* ---- dates and the archive ---- */

static long dnum(int y, int m, int d) /* days since 1970-01-01 of a civil date */
{
    y -= m <= 2;
    long era = (y >= 0 ? y : y - 399) / 400;
    long yoe = y - era * 400;
    long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    return era * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
}

static void civil(long z, int *y, int *m, int *d)
{
    z += 719468;
    long era = (z >= 0 ? z : z - 146096) / 146097;
    long doe = z - era * 146097;
    long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    long mp = (5 * doy + 2) / 153;
    *d = (int)(doy - (153 * mp + 2) / 5 + 1);
    *m = (int)(mp < 10 ? mp + 3 : mp - 9);
    *y = (int)(yoe + era * 400 + (*m <= 2));
}

static int mdays(int y, int m) { return (int)(dnum(m == 12 ? y + 1 : y, m % 12 + 1, 1) - dnum(y, m, 1)); }

static int valid_date(int y, int m, int d) { return m >= 1 && m <= 12 && d >= 1 && d <= mdays(y, m); }

static long today(void)
{
    time_t now = time(NULL);
    struct tm tm;
    localtime_r(&now, &tm);
    return dnum(tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday);
}

static int rec_day(long t0, long dn) { return dn > t0 - DAYS && dn <= t0 && (t0 - dn) % 11 != 5; }

static int rec_min(long t0, long dn, int c, int m)
{
    return rec_day(t0, dn) && (m / 10 + dn + 3 * c) % 7 != 0;
}

/* the events of day dn, in time order (one a minute at most); returns their number */
static int day_events(long t0, long dn, event_t *ev)
{
    int n = 0;
    if (!rec_day(t0, dn) || (t0 - dn) % 3 == 2)
        return 0;
    for (int m = 0; m < 1440; m++)
        for (int c = 0; c < CHANNELS; c++)
            if (rec_min(t0, dn, c, m) && (7 * m + 13 * dn + 5 * c) % 97 == 0 && n < MAXEV)
                ev[n++] = (event_t){ m, (int)((31 * m + 17 * c + dn) % 60), c, (int)((m + c + dn) % 4) };
    return n;
}

/* the first second at or after (dir > 0), or at or before (dir < 0), t that a channel of mask
 * recorded, or -1; *ch gets the lowest such channel */
static long seek(long t0, long t, int mask, int dir, int *ch)
{
    long lo = (t0 - DAYS + 1) * 86400, hi = t0 * 86400 + 86399;
    if (t < lo && dir > 0)
        t = lo;
    if (t > hi && dir < 0)
        t = hi;
    for (; t >= lo && t <= hi; t = dir > 0 ? (t / 60 + 1) * 60 : t / 60 * 60 - 1)
        for (int c = 0; c < CHANNELS; c++)
            if ((mask >> c & 1) && rec_min(t0, t / 86400, c, (int)(t % 86400 / 60))) {
                *ch = c;
                return t;
            }
    return -1;
}

static int search_mask(void) { return st.mask & ALL ? st.mask & ALL : ALL; }

static void frame_size(int stream, int *w, int *h)
{
    *w = stream == 1 ? 640 : 1280; /* LIVE_SUB_STREAM : LIVE_MAIN_STREAM */
    *h = stream == 1 ? 360 : 720;
}

static void media(JNIEnv *e, int ch, int stream, long t)
{
    int y, m, d, w, h, s = (int)(t % 86400);
    civil(t / 86400, &y, &m, &d);
    frame_size(stream, &w, &h);
    call(e, "decodedMediaDataUpdate", "(IIIIIIIIII)V", ch, w, h, ch, y, m, d, s / 3600, s / 60 % 60, s % 60);
}

/* the tick of live sound from sample n0 on: channel c's tone, little-endian 16-bit PCM */
static void sound(JNIEnv *e, int c, long n0, int rate)
{
    jbyte pcm[2 * TICK_SAMPLES(16000)];
    int n = TICK_SAMPLES(rate);
    for (int i = 0; i < n; i++) {
        int v = (int)(8000 * sin(2 * M_PI * 250 * (c + 2) * (double)((n0 + i) % rate) / rate));
        pcm[2 * i] = (jbyte)(v & 0xFF);
        pcm[2 * i + 1] = (jbyte)(v >> 8);
    }
    jbyteArray a = (*e)->NewByteArray(e, 2 * n);
    if (a)
        (*e)->SetByteArrayRegion(e, a, 0, 2 * n, pcm);
    call(e, "audioDecodedDataUpdate", "(I[BIIIZ)V", c, a, 2 * n, rate, 16, JNI_TRUE);
    (*e)->DeleteLocalRef(e, a);
}

/* ---- the background thread: live frames and playback ---- */

static __thread int on_ticker;

static void wait_idle(void) /* with mu held: let a frame being sent finish */
{
    while (st.ticking && !on_ticker)
        pthread_cond_wait(&cv, &mu);
}

static void *ticker(void *arg)
{
    int gen = (int)(intptr_t)arg;
    JNIEnv *e;
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&e, NULL) != JNI_OK)
        return NULL;
    on_ticker = 1;
    pthread_mutex_lock(&mu);
    while (st.gen == gen) {
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        ts.tv_nsec += TICK_MS * 1000000L;
        if (ts.tv_nsec >= 1000000000L) {
            ts.tv_sec++;
            ts.tv_nsec -= 1000000000L;
        }
        pthread_cond_timedwait(&cv, &mu, &ts);
        if (st.gen != gen)
            break;
        int live = st.live && st.decoding ? st.mask & ALL : 0, audio = live & st.audio_mask;
        int stream = st.stream, ch = -1, reason = 0, w, h;
        int rate = RATE(st.model);
        long t = -1, n0 = st.samples;
        st.samples += TICK_SAMPLES(rate);
        frame_size(st.live_stream, &w, &h);
        if (st.search && st.pb_speed) {
            st.pb_acc += st.pb_speed * TICK_MS;
            int step = st.pb_acc / 1000;
            st.pb_acc %= 1000;
            t = seek(today(), st.pb_t + step, search_mask(), step < 0 ? -1 : 1, &ch);
            if (t < 0) {
                st.pb_speed = 0;
                reason = PAUSE_END;
            } else {
                st.pb_t = t;
            }
        }
        if (!live && ch < 0 && !reason)
            continue;
        st.ticking++;
        pthread_mutex_unlock(&mu);
        if ((*e)->PushLocalFrame(e, 16) == 0) {
            for (int c = 0; c < CHANNELS; c++)
                if (live >> c & 1) {
                    call(e, "decodedDataUpdate", "(IIII)V", c, w, h, c);
                    if (audio >> c & 1)
                        sound(e, c, n0, rate);
                }
            if (ch >= 0)
                media(e, ch, stream, t);
            if (reason)
                call(e, "PlaybackPauseReason", "(I)V", reason);
            (*e)->PopLocalFrame(e, NULL);
        }
        check(e);
        pthread_mutex_lock(&mu);
        st.ticking--;
        pthread_cond_broadcast(&cv);
    }
    pthread_mutex_unlock(&mu);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* ---- connection and sessions ---- */

static site_t *site_of(const char *addr, int port) /* with mu held */
{
    for (int i = 0; i < nsites; i++)
        if (sites[i].port == port && !strcmp(sites[i].addr, addr))
            return &sites[i];
    site_t *s = &sites[nsites < 16 ? nsites++ : 15];
    memset(s, 0, sizeof *s);
    snprintf(s->addr, sizeof s->addr, "%s", addr);
    s->port = port;
    return s;
}

static jboolean disconnect(JNIEnv *e)
{
    pthread_mutex_lock(&mu);
    if (!st.connected) {
        pthread_mutex_unlock(&mu);
        return JNI_FALSE;
    }
    int live = st.live, search = st.search, setup = st.setup, had = st.thr_on;
    pthread_t thr = st.thr;
    st.connected = st.live = st.search = st.setup = st.thr_on = st.pb_speed = 0;
    st.gen++;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    if (had && pthread_equal(thr, pthread_self()))
        pthread_detach(thr);
    else if (had)
        pthread_join(thr, NULL);
    if (live)
        net(e, LIVE_BY_USER);
    if (search)
        net(e, SEARCH_BY_USER);
    if (setup)
        net(e, SETUP_BY_USER);
    net(e, SITE_OFF);
    return JNI_TRUE;
}

static int known_model(int model) /* MDSILib.MDSIModelID */
{
    return model == 1 || model == 3 || model == 6 || model == 7 || model == 8 || model == 9;
}

static int has_setup(int model) /* ADNDX (6) and NCLEBO (9) have no setup */
{
    return model != 6 && model != 9;
}

static jboolean connect_site(JNIEnv *e, jint model, jstring jaddr, jint port, jstring jid, jint stream)
{
    char addr[64], id[64];
    str(e, jaddr, addr, sizeof addr);
    str(e, jid, id, sizeof id);
    disconnect(e);
    if ((strncmp(addr, "127.", 4) && strcmp(addr, "localhost")) || port < 1 || port > 65535
            || !known_model(model) || !id[0]) {
        net(e, NET_ERROR);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&mu);
    st.connected = 1;
    st.model = model;
    st.stream = stream;
    st.first_done = st.pb_valid = st.ev_valid = st.audio_mask = 0;
    st.site = site_of(addr, port);
    st.gen++;
    st.thr_on = pthread_create(&st.thr, NULL, ticker, (void *)(intptr_t)st.gen) == 0;
    pthread_mutex_unlock(&mu);
    net(e, SITE_ON);
    return JNI_TRUE;
}

static jbyteArray osd_bmp(JNIEnv *e, int x0, int y0, int w, int h, unsigned on, int *stride);

static void setup_image(JNIEnv *e, int x, int y, int w, int h, unsigned on)
{
    int stride;
    jbyteArray a = osd_bmp(e, x, y, w, h, on, &stride);
    if (a)
        call(e, "setupOSDImage", "([BIII)V", a, stride, x, y);
    check(e);
    (*e)->DeleteLocalRef(e, a);
}

static jboolean open_session(JNIEnv *e, int kind, int stream)
{
    pthread_mutex_lock(&mu);
    if (!st.connected || (kind == SETUP && !has_setup(st.model))) {
        pthread_mutex_unlock(&mu);
        net(e, LIVE_ERROR + kind);
        return JNI_FALSE;
    }
    int first = !st.first_done, relay[RELAYS];
    st.first_done = 1;
    memcpy(relay, st.site->relay, sizeof relay);
    if (kind == LIVE) {
        st.live = 1;
        st.live_stream = stream;
    } else if (kind == SEARCH) {
        st.search = 1;
        st.pb_valid = st.pb_speed = st.ev_valid = 0;
    } else {
        st.setup = 1;
        st.rows_on = 0;
    }
    pthread_mutex_unlock(&mu);
    net(e, LIVE_ON + 2 * kind);
    if (first) {
        jshort v[4] = { 1, 0, 0, 0 };
        jshortArray version = shorts(e, v, 4);
        call(e, "siteInfo", "(IIZZS[S)V", CHANNELS, RELAYS, JNI_TRUE, JNI_TRUE, 30, version);
        (*e)->DeleteLocalRef(e, version);
        for (int c = 0; c < CHANNELS; c++) {
            jstring s = named(e, "Camera", c + 1);
            call(e, "channelInfo", "(IIIIILjava/lang/String;)V", c, 1, 0, c == 0, 0, s);
            (*e)->DeleteLocalRef(e, s);
        }
        for (int i = 0; kind == LIVE && i < RELAYS; i++) {
            jstring s = named(e, "Relay", i + 1);
            call(e, "setRelayList", "(IILjava/lang/String;ZZ)V", RELAYS, i, s, relay[i], JNI_TRUE);
            (*e)->DeleteLocalRef(e, s);
        }
    }
    if (kind == SETUP) {
        call(e, "setupOSDSize", "(IIIIII)V", OSD_W, OSD_H, PANEL_X, PANEL_Y, PANEL_W, PANEL_H);
        setup_image(e, 0, 0, OSD_W, OSD_H, 0);
    }
    return JNI_TRUE;
}

static jboolean close_session(JNIEnv *e, int kind)
{
    pthread_mutex_lock(&mu);
    int *flag = kind == LIVE ? &st.live : kind == SEARCH ? &st.search : &st.setup, was = *flag;
    *flag = 0;
    if (kind == SEARCH)
        st.pb_speed = 0;
    wait_idle();
    pthread_mutex_unlock(&mu);
    if (was)
        net(e, LIVE_BY_USER + kind);
    return was ? JNI_TRUE : JNI_FALSE;
}

static int is_open(const int *flag)
{
    pthread_mutex_lock(&mu);
    int open = *flag;
    pthread_mutex_unlock(&mu);
    return open;
}

NATIVE(jboolean, nInitMDSILib)(JNIEnv *e, jobject o) { return JNI_TRUE; }
NATIVE(jboolean, nUnInitMDSILib)(JNIEnv *e, jobject o) { disconnect(e); return JNI_TRUE; }
NATIVE(jboolean, nck_1callback_1register)(JNIEnv *e, jobject o) { return JNI_TRUE; }
NATIVE(jboolean, nDisconnectSite)(JNIEnv *e, jobject o) { return disconnect(e); }

NATIVE(jboolean, nConnectSite)(JNIEnv *e, jobject o, jint model, jstring addr, jint port, jstring id,
                               jstring password, jint encType, jint streamType)
{
    return connect_site(e, model, addr, port, id, streamType);
}

NATIVE(jboolean, nConnectSite2)(JNIEnv *e, jobject o, jint model, jstring addr, jint port, jstring id,
                                jbyteArray password, jint encType, jint streamType)
{
    return connect_site(e, model, addr, port, id, streamType);
}

/* 16 bytes mixed from the first `length` characters of the password */
NATIVE(jbyteArray, nSendencryptionPW)(JNIEnv *e, jobject o, jstring pw, jint length)
{
    jchar c[256];
    jsize n = pw ? (*e)->GetStringLength(e, pw) : 0;
    if (length >= 0 && length < n)
        n = length;
    if (n > 256)
        n = 256;
    if (n)
        (*e)->GetStringRegion(e, pw, 0, n, c);
    uint32_t h = 2166136261u;
    for (int i = 0; i < n; i++)
        h = (h ^ c[i]) * 16777619u;
    jbyte out[16];
    for (int i = 0; i < 16; i++) {
        h ^= h >> 15;
        h = (h ^ (uint32_t)i * 0x9E3779B9u) * 0x2C1B3C6Du;
        out[i] = (jbyte)(h >> 24);
    }
    jbyteArray a = (*e)->NewByteArray(e, 16);
    if (a)
        (*e)->SetByteArrayRegion(e, a, 0, 16, out);
    return a;
}

NATIVE(jboolean, nOpenLive)(JNIEnv *e, jobject o, jint stream) { return open_session(e, LIVE, stream); }
NATIVE(jboolean, nOpenSearch)(JNIEnv *e, jobject o) { return open_session(e, SEARCH, 0); }
NATIVE(jboolean, nOpenSetup)(JNIEnv *e, jobject o) { return open_session(e, SETUP, 0); }
NATIVE(jboolean, nCloseLive)(JNIEnv *e, jobject o) { return close_session(e, LIVE); }
NATIVE(jboolean, nCloseSearch)(JNIEnv *e, jobject o) { return close_session(e, SEARCH); }
NATIVE(jboolean, nCloseSetup)(JNIEnv *e, jobject o) { return close_session(e, SETUP); }

/* ---- live ---- */

NATIVE(jboolean, nSetChannelMask)(JNIEnv *e, jobject o, jint type, jint direction, jint mask, jintArray ext)
{
    pthread_mutex_lock(&mu);
    st.mask = mask;
    st.decoding = mask != 0;
    if (!mask)
        wait_idle();
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}

NATIVE(jboolean, nStartDecoding)(JNIEnv *e, jobject o) { return JNI_TRUE; }

NATIVE(jboolean, nStopDecoding)(JNIEnv *e, jobject o)
{
    pthread_mutex_lock(&mu);
    st.decoding = 0;
    wait_idle();
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}

/* no GL here: drawing does nothing */
NATIVE(jboolean, nDrawVideo)(JNIEnv *e, jobject o, jint drawDC) { return JNI_TRUE; }
NATIVE(jboolean, nSequenceimageSet)(JNIEnv *e, jobject o, jobject image) { return JNI_TRUE; }
NATIVE(jboolean, nSequenceimageDraw)(JNIEnv *e, jobject o, jint drawDC) { return JNI_TRUE; }

NATIVE(jboolean, nSetAudioChannelMask)(JNIEnv *e, jobject o, jint length, jint mask)
{
    pthread_mutex_lock(&mu);
    st.audio_mask = mask;
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}

/* only channel 0 has PTZ; commands are MDSILib.PTZ_Command */
NATIVE(jboolean, nPTZCommand)(JNIEnv *e, jobject o, jint command, jint channel)
{
    return is_open(&st.live) && command >= 0 && command <= 15 && channel == 0;
}

NATIVE(jboolean, nPresetCommand)(JNIEnv *e, jobject o, jint channel, jint preset)
{
    return is_open(&st.live) && channel == 0 && preset >= 0 && preset < 256;
}

NATIVE(jboolean, nRelayControl)(JNIEnv *e, jobject o, jint relay, jboolean on)
{
    pthread_mutex_lock(&mu);
    int ok = st.connected && relay >= 0 && relay < RELAYS;
    if (ok)
        st.site->relay[relay] = on != 0;
    pthread_mutex_unlock(&mu);
    if (!ok)
        return JNI_FALSE;
    jstring s = named(e, "Relay", relay + 1);
    call(e, "setRelayEvent", "(ILjava/lang/String;ZZ)V", relay, s, on != 0, JNI_TRUE);
    (*e)->DeleteLocalRef(e, s);
    return JNI_TRUE;
}

/* ---- search: calendars, events, playback ---- */

NATIVE(jboolean, nSearchReqStatusDay)(JNIEnv *e, jobject o, jint year, jint month)
{
    if (!is_open(&st.search) || month < 1 || month > 12)
        return JNI_FALSE;
    long t0 = today();
    int bits = 0;
    for (int d = 1; d <= mdays(year, month); d++)
        if (rec_day(t0, dnum(year, month, d)))
            bits |= 1 << (d - 1);
    call(e, "playbackRecordMonthStatus", "(III)V", bits, year, month);
    return JNI_TRUE;
}

NATIVE(jboolean, nSearchReqStatusMin)(JNIEnv *e, jobject o, jint year, jint month, jint day)
{
    if (!is_open(&st.search) || !valid_date(year, month, day))
        return JNI_FALSE;
    long t0 = today(), dn = dnum(year, month, day);
    jbyte map[CHANNELS * 1440];
    for (int c = 0; c < CHANNELS; c++)
        for (int m = 0; m < 1440; m++)
            map[c * 1440 + m] = (jbyte)rec_min(t0, dn, c, m);
    jbyteArray a = (*e)->NewByteArray(e, CHANNELS * 1440);
    if (!a)
        return JNI_FALSE;
    (*e)->SetByteArrayRegion(e, a, 0, CHANNELS * 1440, map);
    /* the callers read the last argument as the number of 1440-minute channel maps */
    call(e, "playbackRecordDayStatus", "([BIIII)V", a, year, month, day, CHANNELS);
    (*e)->DeleteLocalRef(e, a);
    return JNI_TRUE;
}

NATIVE(jboolean, nEventReqStatusDay)(JNIEnv *e, jobject o)
{
    if (!is_open(&st.search))
        return JNI_FALSE;
    long t0 = today(), days[DAYS];
    int n = 0, y, m, d;
    event_t ev[MAXEV];
    for (long dn = t0 - DAYS + 1; dn <= t0; dn++)
        if (day_events(t0, dn, ev))
            days[n++] = dn;
    if (!n)
        call(e, "playbackEventCalendar", "(IISSS)V", 0, 0, 0, 0, 0);
    for (int i = 0; i < n; i++) {
        civil(days[i], &y, &m, &d);
        call(e, "playbackEventCalendar", "(IISSS)V", n, i, y, m, d);
    }
    return JNI_TRUE;
}

/* one callback per picked event, or one for an empty batch; push takes the NotiEventType form */
static void emit_events(JNIEnv *e, int push, long dn, const event_t *ev, const int *pick, int cnt,
                        int next, int prev)
{
    int y, m, d, k = 0;
    civil(dn, &y, &m, &d);
    do {
        const event_t *v = cnt ? &ev[pick[k]] : NULL;
        jshort t[6] = { y, m, d, v ? v->min / 60 : 0, v ? v->min % 60 : 0, v ? v->sec : 0 };
        jshortArray date = shorts(e, t, v ? 6 : 0);
        if (push)
            call(e, "pushEventListReceived", "(III[SI)V", cnt, k, v ? NOTI_BIT[v->kind] : 0, date,
                 v ? v->ch : 0);
        else
            call(e, "playbackEventList", "(IIZZB[SI)V", cnt, k, next, prev, v ? SEARCH_BIT[v->kind] : 0, date,
                 v ? 1 << v->ch : 0);
        (*e)->DeleteLocalRef(e, date);
    } while (++k < cnt);
}

/* answers the next page (at most rows) of the events the last nEventReqList asked for */
static jboolean event_page(JNIEnv *e, int rows)
{
    event_t ev[MAXEV];
    int pick[MAXEV], cnt = 0, prev = 0, next = 0;
    pthread_mutex_lock(&mu);
    if (!st.search || !st.ev_valid) {
        pthread_mutex_unlock(&mu);
        return JNI_FALSE;
    }
    long dn = st.ev_dn;
    int n = day_events(today(), dn, ev);
    for (int i = 0; i < n; i++) {
        if (!(st.ev_ch >> ev[i].ch & 1) || !(st.ev_type & SEARCH_BIT[ev[i].kind]))
            continue;
        if (i < st.ev_next)
            prev = 1;
        else if (cnt < rows)
            pick[cnt++] = i;
        else {
            next = 1;
            break;
        }
    }
    st.ev_next = cnt ? pick[cnt - 1] + 1 : next ? st.ev_next : n;
    pthread_mutex_unlock(&mu);
    emit_events(e, 0, dn, ev, pick, cnt, next, prev);
    return JNI_TRUE;
}

NATIVE(jboolean, nEventReqList)(JNIEnv *e, jobject o, jint year, jint month, jint day, jint hour, jint minute,
                                jint second, jint channelMask, jint eventType, jint rows)
{
    event_t ev[MAXEV];
    if (!valid_date(year, month, day))
        return JNI_FALSE;
    long dn = dnum(year, month, day);
    int n = day_events(today(), dn, ev), i = 0;
    while (i < n && ev[i].min * 60 + ev[i].sec < hour * 3600 + minute * 60 + second)
        i++;
    pthread_mutex_lock(&mu);
    st.ev_valid = st.search;
    st.ev_dn = dn;
    st.ev_ch = channelMask;
    st.ev_type = eventType;
    st.ev_next = i;
    pthread_mutex_unlock(&mu);
    return event_page(e, rows);
}

NATIVE(jboolean, nEventListContinue)(JNIEnv *e, jobject o, jint rows, jboolean direction)
{
    return direction ? event_page(e, rows) : JNI_FALSE;
}

NATIVE(jboolean, nSearchSetTime)(JNIEnv *e, jobject o, jint year, jint month, jint day, jint hour, jint min,
                                 jint sec)
{
    int ch = -1;
    if (!valid_date(year, month, day) || hour < 0 || hour > 23 || min < 0 || min > 59 || sec < 0 || sec > 59)
        return JNI_FALSE;
    pthread_mutex_lock(&mu);
    if (!st.search) {
        pthread_mutex_unlock(&mu);
        return JNI_FALSE;
    }
    st.pb_speed = 0;
    wait_idle();
    long t = dnum(year, month, day) * 86400 + hour * 3600 + min * 60 + sec;
    t = seek(today(), t, search_mask(), 1, &ch);
    st.pb_valid = t >= 0;
    if (t >= 0)
        st.pb_t = t;
    int stream = st.stream;
    pthread_mutex_unlock(&mu);
    if (t >= 0)
        media(e, ch, stream, t);
    call(e, "PlaybackPauseReason", "(I)V", t >= 0 ? PAUSE_JUMP : PAUSE_NOT_FOUND);
    return t >= 0 ? JNI_TRUE : JNI_FALSE;
}

/* MDSILib.SearchPlayCommand: 0 pauses; 1..14 play at 1, 2, 4 ... 64 times, odd forward, even reverse */
NATIVE(jboolean, nSearchCommand)(JNIEnv *e, jobject o, jint command)
{
    pthread_mutex_lock(&mu);
    int running = st.pb_speed != 0;
    if (!st.search || command < 0 || command > 14 || (command && !st.pb_valid)) {
        pthread_mutex_unlock(&mu);
        return JNI_FALSE;
    }
    if (command) {
        int speed = 1 << ((command - 1) / 2);
        st.pb_speed = command & 1 ? speed : -speed;
        if (!running)
            st.pb_acc = 0;
    } else {
        st.pb_speed = 0;
        wait_idle();
    }
    pthread_mutex_unlock(&mu);
    if (!command && running)
        call(e, "PlaybackPauseReason", "(I)V", PAUSE_USER);
    return JNI_TRUE;
}

/* ---- setup: a menu picture as an uncompressed 24-bit BMP ---- */

static int inside(int x, int y, int rx, int ry, int rw, int rh)
{
    return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
}

static int row_at(int x, int y)
{
    for (int r = 0; r < ROWS; r++)
        if (inside(x, y, ROW_X, ROW_Y(r), ROW_W, ROW_H))
            return r;
    return -1;
}

static unsigned osd_color(int x, int y, unsigned on)
{
    int r = row_at(x, y);
    if (inside(x, y, EXIT_X, EXIT_Y, EXIT_W, EXIT_H))
        return 0xC03030;
    if (r >= 0)
        return on >> r & 1 ? 0x40C040 : 0xA0A0A0;
    return inside(x, y, PANEL_X, PANEL_Y, PANEL_W, PANEL_H) ? 0x304060 : 0x202020;
}

static void le(unsigned char *p, unsigned v, int n)
{
    while (n--) {
        *p++ = (unsigned char)v;
        v >>= 8;
    }
}

/* the part (x0, y0, w, h) of the menu picture, rows set in `on` switched on */
static jbyteArray osd_bmp(JNIEnv *e, int x0, int y0, int w, int h, unsigned on, int *stride)
{
    int s = (w * 3 + 3) & ~3, size = 54 + s * h;
    unsigned char *b = calloc(size, 1);
    if (!b)
        return NULL;
    b[0] = 'B';
    b[1] = 'M';
    le(b + 2, size, 4);
    le(b + 10, 54, 4);
    le(b + 14, 40, 4);
    le(b + 18, w, 4);
    le(b + 22, h, 4); /* positive height: rows stored bottom-up */
    le(b + 26, 1, 2);
    le(b + 28, 24, 2);
    le(b + 34, s * h, 4);
    le(b + 38, 2835, 4);
    le(b + 42, 2835, 4);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            unsigned c = osd_color(x0 + x, y0 + y, on);
            unsigned char *p = b + 54 + (h - 1 - y) * s + 3 * x;
            p[0] = c & 0xFF;
            p[1] = c >> 8 & 0xFF;
            p[2] = c >> 16 & 0xFF;
        }
    jbyteArray a = (*e)->NewByteArray(e, size);
    if (a)
        (*e)->SetByteArrayRegion(e, a, 0, size, (jbyte *)b);
    free(b);
    *stride = s;
    return a;
}

NATIVE(jboolean, nSetupClick)(JNIEnv *e, jobject o, jint x, jint y)
{
    pthread_mutex_lock(&mu);
    int open = st.setup, row = row_at(x, y), quit = open && inside(x, y, EXIT_X, EXIT_Y, EXIT_W, EXIT_H);
    if (quit)
        st.setup = 0;
    else if (open && row >= 0)
        st.rows_on ^= 1u << row;
    unsigned on = st.rows_on;
    pthread_mutex_unlock(&mu);
    if (quit)
        net(e, SETUP_BY_USER);
    else if (open && row >= 0)
        setup_image(e, ROW_X, ROW_Y(row), ROW_W, ROW_H, on);
    return quit || (open && row >= 0) ? JNI_TRUE : JNI_FALSE;
}

/* ---- push notifications ---- */

static push_t *push_of(const char *token, int add) /* with mu held, for the connected DVR */
{
    for (int i = 0; i < npushes; i++)
        if (pushes[i].site == st.site && !strcmp(pushes[i].token, token))
            return &pushes[i];
    if (!add || npushes == 32)
        return NULL;
    push_t *p = &pushes[npushes++];
    p->site = st.site;
    snprintf(p->token, sizeof p->token, "%s", token);
    return p;
}

NATIVE(jboolean, nPushSetDevice)(JNIEnv *e, jobject o, jstring deviceToken, jint eventMask,
                                 jstring deviceName)
{
    char token[256];
    str(e, deviceToken, token, sizeof token);
    pthread_mutex_lock(&mu);
    push_t *p = st.connected && token[0] ? push_of(token, 1) : NULL;
    if (p)
        p->mask = eventMask;
    pthread_mutex_unlock(&mu);
    return p ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jboolean, nPushQueryStatus)(JNIEnv *e, jobject o, jstring deviceToken)
{
    char token[256], key[16] = "";
    str(e, deviceToken, token, sizeof token);
    pthread_mutex_lock(&mu);
    int connected = st.connected;
    push_t *p = connected ? push_of(token, 0) : NULL;
    int mask = p ? p->mask : 0;
    pthread_mutex_unlock(&mu);
    if (!connected)
        return JNI_FALSE;
    if (p) { /* the key the DVR keeps the device under: a hash of its token */
        uint32_t h = 2166136261u;
        for (const char *c = token; *c; c++)
            h = (h ^ (unsigned char)*c) * 16777619u;
        snprintf(key, sizeof key, "%08X", h);
    }
    jstring k = (*e)->NewStringUTF(e, key);
    call(e, "pushStatusReceived", "(Ljava/lang/String;Ljava/lang/String;I)V", deviceToken, k, mask);
    (*e)->DeleteLocalRef(e, k);
    return JNI_TRUE;
}

NATIVE(jboolean, nPushQueryEventList)(JNIEnv *e, jobject o, jstring deviceToken)
{
    char token[256];
    event_t ev[MAXEV];
    int pick[MAXEV], cnt = 0;
    str(e, deviceToken, token, sizeof token);
    long t0 = today();
    pthread_mutex_lock(&mu);
    int connected = st.connected;
    push_t *p = connected ? push_of(token, 0) : NULL;
    int mask = p && p->sent != t0 ? p->mask : 0; /* a device gets each of the day's events once */
    if (p)
        p->sent = t0;
    pthread_mutex_unlock(&mu);
    if (!connected)
        return JNI_FALSE;
    int n = day_events(t0, t0, ev);
    for (int i = 0; i < n; i++)
        if (mask & NOTI_BIT[ev[i].kind])
            pick[cnt++] = i;
    emit_events(e, 1, t0, ev, pick, cnt, 0, 0);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved)
{
    JNIEnv *e;
    vm = v;
    if ((*v)->GetEnv(v, (void **)&e, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    jclass c = (*e)->FindClass(e, CLS); /* found through the loader of the class loading us */
    if (!c)
        return JNI_ERR;
    cls = (*e)->NewGlobalRef(e, c);
    (*e)->DeleteLocalRef(e, c);
    return JNI_VERSION_1_6;
}
