/*
 * mecarc stand-in: a plain replacement for the native library "mecarc" that the app loads with
 * System.loadLibrary("mecarc"). It is not the TV's protocol. It keeps two TVs, a media server and
 * a renderer in memory, loaded from devices.txt in this folder (or the file that the system
 * property mecarc.devices or else the environment variable MECARC_DEVICES names),
 * and answers the JNI calls of de.zentanor.android.library.mecarc from that state. Each command a
 * device receives is printed as one line to stderr, and appended to the file MECARC_LOG names.
 * Nothing is contacted but the data file, the media folder and loopback (127.0.0.0/8) HTTP URIs.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define PKG "de/zentanor/android/library/mecarc/"
#define LEN 64
#define MAX_LISTS 20
#define MAX_STATIONS 128
#define MAX_EVENTS 64
#define MAX_TIMERS 32
#define MAX_FUNCS 64
#define MAX_DEV 4
#define READ_CAP 65536

struct station { int uid, type, hd, epg; char name[LEN]; };
struct slist { int type, n; char name[LEN]; struct station st[MAX_STATIONS]; };
struct table { int version, n; struct slist l[MAX_LISTS]; };
struct event {
  int uid, id, start, end, nthemes, themes[4];
  char flags[LEN], title[LEN], shortinfo[128], longinfo[256];
};
struct timer { int id, uid, start, end; };
struct tv {
  char udn[LEN], host[LEN], key[LEN], name[LEN];
  int announced, current, nfuncs, funcs[MAX_FUNCS], nevents, ntimers, next_timer;
  struct table table;
  struct event ev[MAX_EVENTS];
  struct timer tm[MAX_TIMERS];
};
struct upnp {
  char udn[LEN], url[256], name[LEN], maker[LEN], modeldev[LEN], model[LEN], folder[PATH_MAX];
  int announced, state, seq;
};

static JavaVM *vm;
static pthread_mutex_t mu;
static int running, ntv, nsrv, nren, epoch;
static struct tv tvs[MAX_DEV];
static struct upnp srv[MAX_DEV], ren[MAX_DEV];
static struct table work, scratch;
static jobject tv_l, srv_l, ren_l, epg_l;

#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

static void say(const char *fmt, ...) {
  char line[1600];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(line, sizeof line, fmt, ap);
  va_end(ap);
  fprintf(stderr, "mecarc stand-in: %s\n", line);
  const char *log = getenv("MECARC_LOG");
  FILE *f = log && *log ? fopen(log, "a") : NULL;
  if (f) {
    fprintf(f, "mecarc stand-in: %s\n", line);
    fclose(f);
  }
}

/* Copies at most n-1 bytes, never cutting a UTF-8 sequence. */
static void copy(char *dst, const char *src, size_t n) {
  size_t len = strlen(src);
  if (len >= n) {
    len = n - 1;
    while (len > 0 && ((unsigned char)src[len] & 0xc0) == 0x80) len--;
  }
  memcpy(dst, src, len);
  dst[len] = 0;
}

static char *tok(char **p) {
  while (**p == ' ' || **p == '\t') (*p)++;
  if (!**p) return NULL;
  char *s = *p;
  while (**p && **p != ' ' && **p != '\t') (*p)++;
  if (**p) *(*p)++ = 0;
  return s;
}

/* The next '|'-separated part of p; "" once p is used up. */
static char *part(char **p) {
  char *s = *p, *bar = strchr(s, '|');
  if (bar) {
    *bar = 0;
    *p = bar + 1;
  } else {
    *p = s + strlen(s);
  }
  return s;
}

static void xml_escape(const char *s, char *out, size_t n) {
  size_t o = 0;
  for (; *s && o + 7 < n; s++) {
    const char *r = *s == '&' ? "&amp;" : *s == '<' ? "&lt;" : *s == '>' ? "&gt;"
        : *s == '"' ? "&quot;" : *s == '\'' ? "&apos;" : NULL;
    if (r) {
      strcpy(out + o, r);
      o += strlen(r);
    } else {
      out[o++] = *s;
    }
  }
  out[o] = 0;
}

/* ---------------------------------------------------------------- the data file */

static struct station *find_station(struct table *t, int uid) {
  for (int i = 0; i < t->n; i++)
    for (int j = 0; j < t->l[i].n; j++)
      if (t->l[i].st[j].uid == uid) return &t->l[i].st[j];
  return NULL;
}

/* "list <type> <name>" or "station <uid> [<programDataType> <hd> <hasEpg> <name>]"; a station
 * line with the uid alone repeats a station listed before, as favourite lists do. */
static int table_line(struct table *t, const char *k, char *p) {
  char *a = tok(&p);
  if (!a) return 0;
  if (!strcmp(k, "list") && t->n < MAX_LISTS) {
    struct slist *l = &t->l[t->n++];
    l->type = atoi(a);
    l->n = 0;
    copy(l->name, p, LEN);
    return 1;
  }
  if (strcmp(k, "station") || !t->n || t->l[t->n - 1].n >= MAX_STATIONS) return 0;
  struct slist *l = &t->l[t->n - 1];
  struct station s = { .uid = atoi(a) }, *known = find_station(t, s.uid);
  char *type = tok(&p), *hd = tok(&p), *epg = tok(&p);
  if (!epg && !known) return 0;
  if (epg) {
    s.type = atoi(type);
    s.hd = atoi(hd);
    s.epg = atoi(epg);
    copy(s.name, p, LEN);
  } else {
    s = *known;
  }
  l->st[l->n++] = s;
  return 1;
}

static int write_table(const struct table *t, const char *path) {
  FILE *f = fopen(path, "w");
  if (!f) return 0;
  fprintf(f, "# station table written by the mecarc stand-in (version %d)\n", t->version);
  for (int i = 0; i < t->n; i++) {
    fprintf(f, "list %d %s\n", t->l[i].type, t->l[i].name);
    for (int j = 0; j < t->l[i].n; j++) {
      const struct station *s = &t->l[i].st[j];
      fprintf(f, "station %d %d %d %d %s\n", s->uid, s->type, s->hd, s->epg, s->name);
    }
  }
  return fclose(f) == 0;
}

static char data_dir[PATH_MAX];
static time_t load_time;
static struct table *loading;

/* Reads "list"/"station" lines into *t; other lines go to other(), if given. */
static int read_lines(const char *path, struct table **t, void (*other)(char *k, char *p)) {
  FILE *f = fopen(path, "r");
  char line[1024];
  if (!f) return 0;
  while (fgets(line, sizeof line, f)) {
    char *p = line, *k;
    line[strcspn(line, "\r\n")] = 0;
    if (!(k = tok(&p)) || *k == '#') continue;
    if (!strcmp(k, "list") || !strcmp(k, "station")) {
      if (!table_line(*t, k, p)) say("%s: line not understood: %s %s", path, k, p);
    } else if (other) {
      other(k, p);
    } else {
      say("%s: line not understood: %s %s", path, k, p);
    }
  }
  fclose(f);
  return 1;
}


static void device_line(char *k, char *p) {
  struct tv *tv = ntv ? &tvs[ntv - 1] : NULL;
  char *a;
  if (!strcmp(k, "tv") && ntv < MAX_DEV) {
    tv = &tvs[ntv++];
    copy(tv->udn, (a = tok(&p)) ? a : "", LEN);
    copy(tv->host, (a = tok(&p)) ? a : "", LEN);
    copy(tv->key, (a = tok(&p)) ? a : "", LEN);
    copy(tv->name, p, LEN);
    tv->next_timer = 1;
    loading = &tv->table;
  } else if (!strcmp(k, "funcs") && tv) {
    while ((a = tok(&p)) && tv->nfuncs < MAX_FUNCS) tv->funcs[tv->nfuncs++] = (int)strtol(a, NULL, 0);
  } else if (!strcmp(k, "event") && tv && tv->nevents < MAX_EVENTS) {
    /* event <uid> <id> <start offset min> <duration min> <themes|-> <flags|-> <title>|<short>|<long> */
    struct event *e = &tv->ev[tv->nevents++];
    e->uid = atoi((a = tok(&p)) ? a : "0");
    e->id = atoi((a = tok(&p)) ? a : "0");
    e->start = (int)(load_time + 60 * atoi((a = tok(&p)) ? a : "0"));
    e->end = e->start + 60 * atoi((a = tok(&p)) ? a : "0");
    for (char *t = (a = tok(&p)) ? a : "-", *end; e->nthemes < 4; t = end + (*end == ',')) {
      long v = strtol(t, &end, 0);
      if (end == t) break;
      e->themes[e->nthemes++] = (int)v;
    }
    copy(e->flags, (a = tok(&p)) ? a : "-", LEN);
    copy(e->title, part(&p), LEN);
    copy(e->shortinfo, part(&p), sizeof e->shortinfo);
    copy(e->longinfo, part(&p), sizeof e->longinfo);
  } else if ((!strcmp(k, "server") || !strcmp(k, "renderer"))
      && (k[0] == 's' ? nsrv : nren) < MAX_DEV) {
    /* server <udn> <description url> <media folder> <name>|<manufacturer>|<model description>|<model>
     * renderer <udn> <description url> <name>|<manufacturer>|<model description>|<model> */
    struct upnp *d = k[0] == 's' ? &srv[nsrv++] : &ren[nren++];
    copy(d->udn, (a = tok(&p)) ? a : "", LEN);
    copy(d->url, (a = tok(&p)) ? a : "", sizeof d->url);
    if (k[0] == 's' && (a = tok(&p))) {
      char path[PATH_MAX * 2];
      snprintf(path, sizeof path, "%s%s%s", *a == '/' ? "" : data_dir, *a == '/' ? "" : "/", a);
      if (!realpath(path, d->folder)) say("media folder %s not found", path);
    }
    copy(d->name, part(&p), LEN);
    copy(d->maker, part(&p), LEN);
    copy(d->modeldev, part(&p), LEN);
    copy(d->model, part(&p), LEN);
    d->state = 1;
  } else {
    say("data file: line not understood: %s %s", k, p);
  }
}

static int load(JNIEnv *env) {
  char property[PATH_MAX] = "";
  jclass system = (*env)->FindClass(env, "java/lang/System");
  jstring value = (*env)->CallStaticObjectMethod(env, system,
      (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
      (*env)->NewStringUTF(env, "mecarc.devices"));
  if (value) {
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    copy(property, v, sizeof property);
    (*env)->ReleaseStringUTFChars(env, value, v);
  }
  const char *path = *property ? property : getenv("MECARC_DEVICES");
  if (!path || !*path) path = "stubs/mecarc/devices.txt";
  char *slash;
  if (!realpath(path, data_dir)) {
    say("cannot read the data file %s", path);
    return 0;
  }
  if ((slash = strrchr(data_dir, '/'))) *slash = 0;
  memset(tvs, 0, sizeof tvs);
  memset(srv, 0, sizeof srv);
  memset(ren, 0, sizeof ren);
  ntv = nsrv = nren = 0;
  work.n = work.version = 0;
  epoch++;
  load_time = time(NULL) / 60 * 60;
  scratch.n = 0;
  loading = &scratch; /* table lines before the first "tv" line are dropped */
  read_lines(path, &loading, device_line);
  for (int i = 0; i < ntv; i++)
    if (tvs[i].table.n && tvs[i].table.l[0].n) tvs[i].current = tvs[i].table.l[0].st[0].uid;
  say("started with %s: %d TVs, %d media servers, %d renderers", path, ntv, nsrv, nren);
  return 1;
}

/* ---------------------------------------------------------------- JNI helpers */

#define J(type, cls, name) JNIEXPORT type JNICALL Java_de_zentanor_android_library_mecarc_##cls##_##name

static char *jcopy(JNIEnv *e, jstring s, char *buf, size_t n) {
  const char *c = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
  if (!c) return NULL;
  copy(buf, c, n);
  (*e)->ReleaseStringUTFChars(e, s, c);
  return buf;
}

/* The callers name a TV by its udn (sendKey, sendText) or by its host (all others). */
static struct tv *find_tv(JNIEnv *e, jstring id, const char *what) {
  char buf[256];
  if (jcopy(e, id, buf, sizeof buf))
    for (int i = 0; i < ntv; i++)
      if (!strcmp(tvs[i].udn, buf) || !strcmp(tvs[i].host, buf)) return &tvs[i];
  say("%s: no TV at %s", what, id ? buf : "null");
  return NULL;
}

static struct upnp *find_upnp(JNIEnv *e, jstring url, struct upnp *d, int n, const char *what) {
  char buf[256];
  if (jcopy(e, url, buf, sizeof buf))
    for (int i = 0; i < n; i++)
      if (!strcmp(d[i].url, buf)) return &d[i];
  say("%s: no device at %s", what, url ? buf : "null");
  return NULL;
}

static jobject new_obj(JNIEnv *e, const char *cls) {
  jclass c = (*e)->FindClass(e, cls);
  if (!c) return NULL;
  jobject o = (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V"));
  (*e)->DeleteLocalRef(e, c);
  return o;
}

static jfieldID fid(JNIEnv *e, jobject o, const char *name, const char *sig) {
  jclass c = (*e)->GetObjectClass(e, o);
  jfieldID f = (*e)->GetFieldID(e, c, name, sig);
  (*e)->DeleteLocalRef(e, c);
  return f;
}

static void set_i(JNIEnv *e, jobject o, const char *f, int v) {
  (*e)->SetIntField(e, o, fid(e, o, f, "I"), v);
}

static void set_z(JNIEnv *e, jobject o, const char *f, int v) {
  (*e)->SetBooleanField(e, o, fid(e, o, f, "Z"), v ? JNI_TRUE : JNI_FALSE);
}

/* Sets an object field and drops the local reference to its value. */
static void set_o(JNIEnv *e, jobject o, const char *f, const char *sig, jobject v) {
  (*e)->SetObjectField(e, o, fid(e, o, f, sig), v);
  if (v) (*e)->DeleteLocalRef(e, v);
}

static jstring str(JNIEnv *e, const char *s) {
  return s ? (*e)->NewStringUTF(e, s) : NULL;
}

static jbyteArray bytes(JNIEnv *e, const char *s) {
  jsize n = (jsize)strlen(s);
  jbyteArray a = (*e)->NewByteArray(e, n);
  (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *)s);
  return a;
}

static jintArray ints(JNIEnv *e, const int *v, int n) {
  jintArray a = (*e)->NewIntArray(e, n);
  (*e)->SetIntArrayRegion(e, a, 0, n, (const jint *)v);
  return a;
}

/* Appends o to an ArrayList and drops the local reference to o. */
static void add(JNIEnv *e, jobject list, jobject o) {
  jclass c = (*e)->GetObjectClass(e, list);
  (*e)->CallBooleanMethod(e, list, (*e)->GetMethodID(e, c, "add", "(Ljava/lang/Object;)Z"), o);
  (*e)->ExceptionCheck(e);
  (*e)->DeleteLocalRef(e, c);
  (*e)->DeleteLocalRef(e, o);
}

static void keep(JNIEnv *e, jobject *slot, jobject l) {
  LOCK;
  if (*slot) (*e)->DeleteGlobalRef(e, *slot);
  *slot = l ? (*e)->NewGlobalRef(e, l) : NULL;
  UNLOCK;
}

static jobject kept(JNIEnv *e, jobject *slot) {
  LOCK;
  jobject l = *slot ? (*e)->NewLocalRef(e, *slot) : NULL;
  UNLOCK;
  return l;
}

static void call(JNIEnv *e, jobject l, const char *name, const char *sig, ...) {
  va_list ap;
  jclass c = (*e)->GetObjectClass(e, l);
  va_start(ap, sig);
  (*e)->CallVoidMethodV(e, l, (*e)->GetMethodID(e, c, name, sig), ap);
  va_end(ap);
  (*e)->DeleteLocalRef(e, c);
  if ((*e)->ExceptionCheck(e)) {
    (*e)->ExceptionDescribe(e);
    (*e)->ExceptionClear(e);
  }
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved) {
  pthread_mutexattr_t a;
  pthread_mutexattr_init(&a);
  pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
  pthread_mutex_init(&mu, &a);
  vm = v;
  return JNI_VERSION_1_6;
}

/* ---------------------------------------------------------------- discovery */

#define SIG7 "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;" \
    "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"

/* Announces each device that was not announced since start() or clear() and whose kind has a
 * listener. serverAdded/rendererAdded get the order of the UpnpDevice constructor:
 * descriptionUrl, devType, udn, friendlyName (XML-escaped), manufacturer, modelDevice, modelName. */
static void *announce(void *unused) {
  static const char *kinds[] = { "TV", "media server", "renderer" };
  struct { int kind; char s[7][256]; } a[3 * MAX_DEV];
  jobject l[3];
  JNIEnv *e;
  int n = 0;
  if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&e, NULL) != JNI_OK) return NULL;
  l[0] = kept(e, &tv_l);
  l[1] = kept(e, &srv_l);
  l[2] = kept(e, &ren_l);
  LOCK;
  for (int i = 0; i < ntv; i++)
    if (l[0] && !tvs[i].announced) {
      tvs[i].announced = 1;
      a[n].kind = 0;
      copy(a[n].s[0], tvs[i].udn, 256);
      xml_escape(tvs[i].name, a[n++].s[1], 256);
    }
  for (int k = 1; k < 3; k++)
    for (int i = 0; i < (k == 1 ? nsrv : nren); i++) {
      struct upnp *d = k == 1 ? &srv[i] : &ren[i];
      if (!l[k] || d->announced) continue;
      d->announced = 1;
      a[n].kind = k;
      copy(a[n].s[0], d->url, 256);
      copy(a[n].s[1], k == 1 ? "urn:schemas-upnp-org:device:MediaServer:1"
          : "urn:schemas-upnp-org:device:MediaRenderer:1", 256);
      copy(a[n].s[2], d->udn, 256);
      xml_escape(d->name, a[n].s[3], 256);
      copy(a[n].s[4], d->maker, 256);
      copy(a[n].s[5], d->modeldev, 256);
      copy(a[n++].s[6], d->model, 256);
    }
  UNLOCK;
  for (int i = 0; i < n; i++) {
    int k = a[i].kind, m = k ? 7 : 2;
    jstring s[7] = { 0 };
    say("search: %s %s (%s) announced", kinds[k], a[i].s[k ? 2 : 0], a[i].s[k ? 3 : 1]);
    for (int j = 0; j < m; j++) s[j] = str(e, a[i].s[j]);
    call(e, l[k], k == 0 ? "tvAdded" : k == 1 ? "serverAdded" : "rendererAdded",
        k ? SIG7 : "(Ljava/lang/String;Ljava/lang/String;)V", s[0], s[1], s[2], s[3], s[4], s[5], s[6]);
    for (int j = 0; j < m; j++) (*e)->DeleteLocalRef(e, s[j]);
  }
  (*vm)->DetachCurrentThread(vm);
  return NULL;
}

static int spawn(void *(*fn)(void *), void *arg) {
  pthread_t t;
  pthread_attr_t a;
  pthread_attr_init(&a);
  pthread_attr_setdetachstate(&a, PTHREAD_CREATE_DETACHED);
  int r = pthread_create(&t, &a, fn, arg);
  pthread_attr_destroy(&a);
  return r == 0;
}

/* ---------------------------------------------------------------- MecaRemoteControl */

J(jboolean, MecaRemoteControl, isRunning)(JNIEnv *e, jclass c) {
  return running ? JNI_TRUE : JNI_FALSE;
}

/* Loads the data file when not running, so stop() then start() begins again from the file. */
J(jboolean, MecaRemoteControl, start)(JNIEnv *e, jclass c) {
  LOCK;
  if (!running) running = load(e);
  int r = running;
  UNLOCK;
  return r ? JNI_TRUE : JNI_FALSE;
}

J(void, MecaRemoteControl, stop)(JNIEnv *e, jclass c) {
  LOCK;
  if (running) say("stopped");
  running = 0;
  UNLOCK;
}

J(jboolean, MecaRemoteControl, search)(JNIEnv *e, jclass c) {
  return running && spawn(announce, NULL) ? JNI_TRUE : JNI_FALSE;
}

/* Forgets what was announced, so the next search announces every device again. */
J(jboolean, MecaRemoteControl, clear)(JNIEnv *e, jclass c) {
  LOCK;
  for (int i = 0; i < MAX_DEV; i++) tvs[i].announced = srv[i].announced = ren[i].announced = 0;
  UNLOCK;
  return JNI_TRUE;
}

/* Announces the TV of the file whose host the address names ("host" or "http://host:port/..."). */
J(jboolean, MecaRemoteControl, addTvByUrl)(JNIEnv *e, jclass c, jstring address) {
  char buf[256], udn[LEN], name[256];
  struct tv *tv = NULL;
  int tell = 0;
  if (!jcopy(e, address, buf, sizeof buf)) return JNI_FALSE;
  char *h = strstr(buf, "://") ? strstr(buf, "://") + 3 : buf;
  h[strcspn(h, ":/")] = 0;
  jobject l = kept(e, &tv_l);
  LOCK;
  for (int i = 0; i < ntv; i++)
    if (!strcmp(tvs[i].host, h)) tv = &tvs[i];
  if (tv && l && !tv->announced) {
    tv->announced = tell = 1;
    copy(udn, tv->udn, LEN);
    xml_escape(tv->name, name, sizeof name);
  }
  UNLOCK;
  say("addTvByUrl %s: %s", buf, tv ? "found" : "no TV there");
  if (tell) {
    jstring a = str(e, udn), b = str(e, name);
    call(e, l, "tvAdded", "(Ljava/lang/String;Ljava/lang/String;)V", a, b);
    (*e)->DeleteLocalRef(e, a);
    (*e)->DeleteLocalRef(e, b);
  }
  if (l) (*e)->DeleteLocalRef(e, l);
  return tv ? JNI_TRUE : JNI_FALSE;
}

J(jstring, MecaRemoteControl, getHost)(JNIEnv *e, jclass c, jstring udn) {
  char buf[256], host[LEN] = "";
  if (jcopy(e, udn, buf, sizeof buf)) {
    LOCK;
    for (int i = 0; i < ntv; i++)
      if (!strcmp(tvs[i].udn, buf)) copy(host, tvs[i].host, LEN);
    UNLOCK;
  }
  return *host ? str(e, host) : NULL;
}

J(void, MecaRemoteControl, setTvListener)(JNIEnv *e, jclass c, jobject l) { keep(e, &tv_l, l); }
J(jobject, MecaRemoteControl, getListener)(JNIEnv *e, jclass c) { return kept(e, &tv_l); }
J(void, MecaRemoteControl, setServerListener)(JNIEnv *e, jclass c, jobject l) { keep(e, &srv_l, l); }
J(jobject, MecaRemoteControl, getServerListener)(JNIEnv *e, jclass c) { return kept(e, &srv_l); }
J(void, MecaRemoteControl, setRendererListener)(JNIEnv *e, jclass c, jobject l) { keep(e, &ren_l, l); }
J(jobject, MecaRemoteControl, getRendererListener)(JNIEnv *e, jclass c) { return kept(e, &ren_l); }

/* Empty when the TV offers every function; null for an unknown TV. */
J(jintArray, MecaRemoteControl, getAvailableFuncIds)(JNIEnv *e, jclass c, jstring id) {
  LOCK;
  struct tv *tv = find_tv(e, id, "getAvailableFuncIds");
  jintArray r = NULL;
  if (tv) {
    say("TV %s functions asked: %d offered", tv->udn, tv->nfuncs);
    r = ints(e, tv->funcs, tv->nfuncs);
  }
  UNLOCK;
  return r;
}

/* CH+ (46) and CH- (47) step through the TV or radio list that holds the current station. */
static void step(struct tv *tv, int dir) {
  struct table *t = &tv->table;
  for (int i = 0; i < t->n; i++)
    for (int j = 0; t->l[i].type <= 2 && j < t->l[i].n; j++)
      if (t->l[i].st[j].uid == tv->current) {
        tv->current = t->l[i].st[(j + dir + t->l[i].n) % t->l[i].n].uid;
        return;
      }
  if (t->n && t->l[0].n) tv->current = t->l[0].st[0].uid;
}

J(jboolean, MecaRemoteControl, sendKey)(JNIEnv *e, jclass c, jstring udn, jint key, jint type) {
  LOCK;
  struct tv *tv = find_tv(e, udn, "sendKey");
  if (tv) {
    if (key == 46 || key == 47) step(tv, key == 46 ? 1 : -1);
    if (key == 46 || key == 47)
      say("TV %s key %d (type %d), now station %d", tv->udn, key, type, tv->current);
    else
      say("TV %s key %d (type %d)", tv->udn, key, type);
  }
  UNLOCK;
  return tv ? JNI_TRUE : JNI_FALSE;
}

/* Called as (udn, text, message type): 0 plain text, 5 a web link for the TV's app. */
J(jboolean, MecaRemoteControl, sendText)(JNIEnv *e, jclass c, jstring udn, jstring text, jint type) {
  char buf[1024];
  LOCK;
  struct tv *tv = find_tv(e, udn, "sendText");
  if (tv) say("TV %s text (type %d): %s", tv->udn, type, jcopy(e, text, buf, sizeof buf) ? buf : "null");
  UNLOCK;
  return tv && text ? JNI_TRUE : JNI_FALSE;
}

J(jboolean, MecaRemoteControl, switchToStation)(JNIEnv *e, jclass c, jstring host, jint uid) {
  LOCK;
  struct tv *tv = find_tv(e, host, "switchToStation");
  struct station *s = tv ? find_station(&tv->table, uid) : NULL;
  if (s) tv->current = uid;
  if (tv) say("TV %s switch to station %d: %s", tv->udn, uid, s ? s->name : "no such station");
  UNLOCK;
  return s ? JNI_TRUE : JNI_FALSE;
}

/* Takes the 6 bytes of a MAC address; nothing is sent. */
J(jboolean, MecaRemoteControl, wakeOnLan)(JNIEnv *e, jclass c, jbyteArray mac) {
  jbyte b[6];
  if (!mac || (*e)->GetArrayLength(e, mac) != 6) {
    say("wake-on-LAN: not a MAC address");
    return JNI_FALSE;
  }
  (*e)->GetByteArrayRegion(e, mac, 0, 6, b);
  say("wake-on-LAN for %02X:%02X:%02X:%02X:%02X:%02X", b[0] & 0xff, b[1] & 0xff, b[2] & 0xff,
      b[3] & 0xff, b[4] & 0xff, b[5] & 0xff);
  return JNI_TRUE;
}

/* 0 done, 2 the TV lacks the function, 4 no TV there (not possible now). */
J(jint, MecaRemoteControl, executeTvFunction)(JNIEnv *e, jclass c, jstring id, jint func) {
  LOCK;
  struct tv *tv = find_tv(e, id, "executeTvFunction");
  int offered = tv && !tv->nfuncs;
  for (int i = 0; tv && i < tv->nfuncs; i++) offered |= tv->funcs[i] == func;
  if (tv) say("TV %s function %d: %s", tv->udn, func, offered ? "done" : "not offered");
  UNLOCK;
  return !tv ? 4 : offered ? 0 : 2;
}

/* ---------------------------------------------------------------- StationTable
 * The working table is the one copy the getters and edits act on. It holds the TV list (index 0),
 * the radio list (1), then the favourite TV lists (type 3) and the favourite radio lists (type 4),
 * in that order, so favourite lists start at index 2. */

static struct slist *wl(int i) {
  return i >= 0 && i < work.n ? &work.l[i] : NULL;
}

/* Reads station positions of list l into pos; each must be in range and given once. */
static int positions(JNIEnv *e, jintArray a, const struct slist *l, int *pos, int *n) {
  char seen[MAX_STATIONS] = { 0 };
  if (!a || !l || (*n = (*e)->GetArrayLength(e, a)) <= 0 || *n > MAX_STATIONS) return 0;
  (*e)->GetIntArrayRegion(e, a, 0, *n, (jint *)pos);
  for (int i = 0; i < *n; i++)
    if (pos[i] < 0 || pos[i] >= l->n || seen[pos[i]]++) return 0;
  return 1;
}

static void drop(struct slist *l, const int *pos, int n) {
  char gone[MAX_STATIONS] = { 0 };
  int k = 0;
  for (int i = 0; i < n; i++) gone[pos[i]] = 1;
  for (int j = 0; j < l->n; j++)
    if (!gone[j]) l->st[k++] = l->st[j];
  l->n = k;
}

static jobjectArray list_names(JNIEnv *e, int type) {
  int n = 0, k = 0;
  LOCK;
  for (int i = 0; i < work.n; i++) n += !type || work.l[i].type == type;
  jclass sc = (*e)->FindClass(e, "java/lang/String");
  jobjectArray a = (*e)->NewObjectArray(e, n, sc, NULL);
  for (int i = 0; i < work.n; i++)
    if (!type || work.l[i].type == type) {
      jstring s = str(e, work.l[i].name);
      (*e)->SetObjectArrayElement(e, a, k++, s);
      (*e)->DeleteLocalRef(e, s);
    }
  UNLOCK;
  (*e)->DeleteLocalRef(e, sc);
  return a;
}

J(jint, StationTable, getCurrentProgNumber)(JNIEnv *e, jclass c, jstring id) {
  LOCK;
  struct tv *tv = find_tv(e, id, "getCurrentProgNumber");
  int uid = tv ? tv->current : -1;
  if (tv) say("TV %s current station asked: %d", tv->udn, uid);
  UNLOCK;
  return uid;
}

J(void, StationTable, clear)(JNIEnv *e, jclass c) {
  LOCK;
  work.n = work.version = 0;
  UNLOCK;
}

J(jboolean, StationTable, readStationTable)(JNIEnv *e, jclass c, jstring file) {
  char path[PATH_MAX];
  struct table *t = &scratch;
  int ok = 0;
  LOCK;
  scratch.n = scratch.version = 0;
  if (jcopy(e, file, path, sizeof path) && read_lines(path, &t, NULL) && scratch.n) {
    work = scratch;
    ok = 1;
  }
  UNLOCK;
  return ok ? JNI_TRUE : JNI_FALSE;
}

J(jboolean, StationTable, writeStationTable)(JNIEnv *e, jclass c, jstring file) {
  char path[PATH_MAX];
  LOCK;
  int ok = jcopy(e, file, path, sizeof path) && write_table(&work, path);
  UNLOCK;
  return ok ? JNI_TRUE : JNI_FALSE;
}

J(jint, StationTable, getStationTableVersion)(JNIEnv *e, jclass c) {
  return work.version;
}

J(jboolean, StationTable, receiveStationTable)(JNIEnv *e, jclass c, jstring id) {
  LOCK;
  struct tv *tv = find_tv(e, id, "receiveStationTable");
  if (tv) {
    work = tv->table;
    say("TV %s sent its station table (version %d, %d lists)", tv->udn, work.version, work.n);
  }
  UNLOCK;
  return tv ? JNI_TRUE : JNI_FALSE;
}

J(jboolean, StationTable, sendStationTable)(JNIEnv *e, jclass c, jstring id) {
  LOCK;
  struct tv *tv = find_tv(e, id, "sendStationTable");
  int ok = tv && work.n;
  if (ok) {
    work.version = tv->table.version + 1;
    tv->table = work;
  }
  if (tv) say("TV %s %s station table (version %d, %d lists)", tv->udn, ok ? "got a" : "refused an empty",
      work.version, work.n);
  UNLOCK;
  return ok ? JNI_TRUE : JNI_FALSE;
}

J(jint, StationTable, getStationListCount)(JNIEnv *e, jclass c) {
  return work.n;
}

J(jint, StationTable, getStationListType)(JNIEnv *e, jclass c, jint i) {
  LOCK;
  int type = wl(i) ? wl(i)->type : 0;
  UNLOCK;
  return type;
}

J(jint, StationTable, getStationListCountByType)(JNIEnv *e, jclass c, jint type) {
  int n = 0;
  LOCK;
  for (int i = 0; i < work.n; i++) n += work.l[i].type == type;
  UNLOCK;
  return n;
}

J(jintArray, StationTable, getStationListIndexesByType)(JNIEnv *e, jclass c, jint type) {
  int idx[MAX_LISTS], n = 0;
  LOCK;
  for (int i = 0; i < work.n; i++)
    if (work.l[i].type == type) idx[n++] = i;
  UNLOCK;
  return ints(e, idx, n);
}

J(jobjectArray, StationTable, getStationListNames)(JNIEnv *e, jclass c) {
  return list_names(e, 0);
}

J(jobjectArray, StationTable, getStationListNamesByType)(JNIEnv *e, jclass c, jint type) {
  return list_names(e, type);
}

/* Station names are UTF-8, so each Station gets charCode 0. */
J(jobject, StationTable, getStationList)(JNIEnv *e, jclass c, jint i) {
  LOCK;
  struct slist *l = wl(i);
  jobject o = l ? new_obj(e, PKG "StationList") : NULL, list = o ? new_obj(e, "java/util/ArrayList") : NULL;
  if (list) {
    set_i(e, o, "listType", l->type);
    set_i(e, o, "tableIndex", i);
    set_o(e, o, "name", "Ljava/lang/String;", str(e, l->name));
    for (int j = 0; j < l->n; j++) {
      jobject s = new_obj(e, PKG "Station");
      set_i(e, s, "uid", l->st[j].uid);
      set_o(e, s, "name", "[B", bytes(e, l->st[j].name));
      set_i(e, s, "programDataType", l->st[j].type);
      set_i(e, s, "hiDef", l->st[j].hd);
      set_z(e, s, "hasEpg", l->st[j].epg);
      set_i(e, s, "charCode", 0);
      add(e, list, s);
    }
    set_o(e, o, "stations", "Ljava/util/List;", list);
  }
  UNLOCK;
  return o;
}

/* A favourite TV list goes after the last one of its type, a favourite radio list at the end. */
J(jboolean, StationTable, newFavList)(JNIEnv *e, jclass c, jstring name, jint type) {
  char buf[LEN];
  int ok = 0;
  LOCK;
  if ((type == 3 || type == 4) && jcopy(e, name, buf, sizeof buf) && *buf && work.n >= 2 && work.n < MAX_LISTS) {
    int at = work.n;
    ok = 1;
    for (int i = 0; i < work.n; i++) ok &= strcmp(work.l[i].name, buf) != 0;
    while (ok && at > 0 && work.l[at - 1].type > type) at--;
    if (ok) {
      memmove(&work.l[at + 1], &work.l[at], (work.n++ - at) * sizeof work.l[0]);
      work.l[at].type = type;
      work.l[at].n = 0;
      copy(work.l[at].name, buf, LEN);
    }
  }
  UNLOCK;
  return ok ? JNI_TRUE : JNI_FALSE;
}

J(jboolean, StationTable, removeFavList)(JNIEnv *e, jclass c, jint i) {
  LOCK;
  int ok = wl(i) && wl(i)->type >= 3;
  if (ok) memmove(&work.l[i], &work.l[i + 1], (--work.n - i) * sizeof work.l[0]);
  UNLOCK;
  return ok ? JNI_TRUE : JNI_FALSE;
}

/* Called as (source list index, station positions in it, target favourite list index); a
 * station the target list already holds is not added twice. */
J(jboolean, StationTable, addStationsToFavList)(JNIEnv *e, jclass c, jint from, jintArray stations, jint to) {
  int pos[MAX_STATIONS], n;
  LOCK;
  struct slist *src = wl(from), *dst = wl(to);
  int ok = dst && dst != src && dst->type >= 3 && positions(e, stations, src, pos, &n);
  for (int i = 0; ok && i < n; i++) {
    int known = 0;
    for (int j = 0; j < dst->n; j++) known |= dst->st[j].uid == src->st[pos[i]].uid;
    if (!known && (ok = dst->n < MAX_STATIONS)) dst->st[dst->n++] = src->st[pos[i]];
  }
  UNLOCK;
  return ok ? JNI_TRUE : JNI_FALSE;
}

J(jboolean, StationTable, removeStations)(JNIEnv *e, jclass c, jint li, jintArray stations) {
  int pos[MAX_STATIONS], n;
  LOCK;
  int ok = positions(e, stations, wl(li), pos, &n);
  if (ok) drop(wl(li), pos, n);
  UNLOCK;
  return ok ? JNI_TRUE : JNI_FALSE;
}

/* Called as (list index, station positions, destination): the stations are taken out, then put
 * in their given order at destination, destination + 1, ..., or at the end past the last one. */
J(jboolean, StationTable, moveStations)(JNIEnv *e, jclass c, jint li, jintArray stations, jint to) {
  int pos[MAX_STATIONS], n;
  struct station moved[MAX_STATIONS];
  LOCK;
  struct slist *l = wl(li);
  int ok = to >= 0 && positions(e, stations, l, pos, &n);
  if (ok) {
    for (int i = 0; i < n; i++) moved[i] = l->st[pos[i]];
    drop(l, pos, n);
    for (int i = 0; i < n; i++) {
      int at = to + i < l->n ? to + i : l->n;
      memmove(&l->st[at + 1], &l->st[at], (l->n++ - at) * sizeof l->st[0]);
      l->st[at] = moved[i];
    }
  }
  UNLOCK;
  return ok ? JNI_TRUE : JNI_FALSE;
}

/* Renames the station in every list that holds it. */
J(jboolean, StationTable, renameStation)(JNIEnv *e, jclass c, jint li, jint at, jstring name) {
  char buf[LEN];
  LOCK;
  struct slist *l = wl(li);
  int ok = l && at >= 0 && at < l->n && jcopy(e, name, buf, sizeof buf) && *buf;
  if (ok) {
    int uid = l->st[at].uid;
    for (int i = 0; i < work.n; i++)
      for (int j = 0; j < work.l[i].n; j++)
        if (work.l[i].st[j].uid == uid) copy(work.l[i].st[j].name, buf, LEN);
  }
  UNLOCK;
  return ok ? JNI_TRUE : JNI_FALSE;
}

/* Called as (search term, list index); answers the positions whose name holds the term,
 * ignoring ASCII case. */
J(jintArray, StationTable, searchStations)(JNIEnv *e, jclass c, jstring term, jint li) {
  char t[LEN];
  int found[MAX_STATIONS], n = 0;
  jintArray r = NULL;
  LOCK;
  struct slist *l = wl(li);
  if (l && jcopy(e, term, t, sizeof t)) {
    size_t tn = strlen(t);
    for (int j = 0; j < l->n; j++)
      for (const char *s = l->st[j].name; strlen(s) >= tn; s++)
        if (!strncasecmp(s, t, tn)) {
          found[n++] = j;
          break;
        }
    r = ints(e, found, n);
  }
  UNLOCK;
  return r;
}

/* ---------------------------------------------------------------- EPG and timers */

static struct event *event_at(struct tv *tv, int uid, long t) {
  for (int i = 0; i < tv->nevents; i++)
    if (tv->ev[i].uid == uid && tv->ev[i].start <= t && t < tv->ev[i].end) return &tv->ev[i];
  return NULL;
}

static struct event *event_from(struct tv *tv, int uid, long t) {
  struct event *r = NULL;
  for (int i = 0; i < tv->nevents; i++)
    if (tv->ev[i].uid == uid && tv->ev[i].start >= t && (!r || tv->ev[i].start < r->start)) r = &tv->ev[i];
  return r;
}

/* Called as (host, station uid, begin, end in epoch seconds): the station's events that overlap
 * the interval, in the data file's order; null for an unknown TV. */
J(jobject, EpgEvent, request)(JNIEnv *e, jclass c, jstring host, jint uid, jint begin, jint end) {
  LOCK;
  struct tv *tv = find_tv(e, host, "EpgEvent.request");
  jobject list = tv ? new_obj(e, "java/util/ArrayList") : NULL;
  int n = 0;
  for (int i = 0; list && i < tv->nevents; i++) {
    struct event *v = &tv->ev[i];
    if (v->uid != uid || v->start >= end || v->end <= begin) continue;
    jobject o = new_obj(e, PKG "EpgEvent");
    set_i(e, o, "station", uid);
    set_i(e, o, "startTime", v->start);
    set_i(e, o, "endTime", v->end);
    set_i(e, o, "eventId", v->id);
    set_o(e, o, "title", "Ljava/lang/String;", str(e, v->title));
    set_o(e, o, "shortinfo", "Ljava/lang/String;", str(e, v->shortinfo));
    set_o(e, o, "longinfo", "Ljava/lang/String;", str(e, v->longinfo));
    set_o(e, o, "themeCode", "[I", ints(e, v->themes, v->nthemes));
    set_z(e, o, "aspectRatio16To9", strstr(v->flags, "16:9") != NULL);
    set_z(e, o, "subtitles", strstr(v->flags, "subtitles") != NULL);
    set_z(e, o, "stereoSound", strstr(v->flags, "stereo") != NULL);
    set_z(e, o, "surroundSound", strstr(v->flags, "surround") != NULL);
    set_z(e, o, "ac3Sound", strstr(v->flags, "ac3") != NULL);
    add(e, list, o);
    n++;
  }
  if (tv) say("TV %s EPG events of station %d from %d to %d: %d", tv->udn, uid, begin, end, n);
  UNLOCK;
  return list;
}

J(jstring, EpgNowNext, getAuthKey)(JNIEnv *e, jclass c, jstring host) {
  LOCK;
  struct tv *tv = find_tv(e, host, "getAuthKey");
  jstring r = tv ? str(e, tv->key) : NULL;
  if (tv) say("TV %s activation key asked", tv->udn);
  UNLOCK;
  return r;
}

J(void, EpgNowNext, setEpgNowNextListener)(JNIEnv *e, jclass c, jobject l) {
  keep(e, &epg_l, l);
}

/* For each station with a running event: onEpgNowNextInfo(uid, EpgNowNext{start (epoch s),
 * station, durationNow and durationNext (minutes), titleNow and titleNext (UTF-8 bytes)}), called
 * on the caller's thread before request returns. */
J(jboolean, EpgNowNext, request)(JNIEnv *e, jclass c, jstring host, jintArray stations) {
  LOCK;
  struct tv *tv = find_tv(e, host, "EpgNowNext.request");
  jobject l = kept(e, &epg_l);
  int n = tv && stations ? (*e)->GetArrayLength(e, stations) : 0, sent = 0;
  jint *uids = n ? (*e)->GetIntArrayElements(e, stations, NULL) : NULL;
  for (int i = 0; uids && i < n; i++) {
    struct event *now = event_at(tv, uids[i], time(NULL)), *next = now ? event_from(tv, uids[i], now->end) : NULL;
    if (!now || !l) continue;
    jobject o = new_obj(e, PKG "EpgNowNext");
    set_i(e, o, "start", now->start);
    set_i(e, o, "station", uids[i]);
    set_i(e, o, "durationNow", (now->end - now->start) / 60);
    set_o(e, o, "titleNow", "[B", bytes(e, now->title));
    if (next) {
      set_i(e, o, "durationNext", (next->end - next->start) / 60);
      set_o(e, o, "titleNext", "[B", bytes(e, next->title));
    }
    call(e, l, "onEpgNowNextInfo", "(IL" PKG "EpgNowNext;)V", uids[i], o);
    (*e)->DeleteLocalRef(e, o);
    sent++;
  }
  if (uids) (*e)->ReleaseIntArrayElements(e, stations, uids, JNI_ABORT);
  if (tv) say("TV %s now/next asked for %d stations, %d answered", tv->udn, n, sent);
  if (l) (*e)->DeleteLocalRef(e, l);
  UNLOCK;
  return tv && stations ? JNI_TRUE : JNI_FALSE;
}

/* onEpgDetailInfo(uid, shortInfoNow, longInfoNow, shortInfoNext, longInfoNext), as EpgNowNextPool
 * reads it, on the caller's thread. */
J(jboolean, EpgNowNext, requestDetail)(JNIEnv *e, jclass c, jstring host, jint uid) {
  LOCK;
  struct tv *tv = find_tv(e, host, "EpgNowNext.requestDetail");
  struct event *now = tv ? event_at(tv, uid, time(NULL)) : NULL, *next = now ? event_from(tv, uid, now->end) : NULL;
  jobject l = kept(e, &epg_l);
  if (tv) say("TV %s EPG details asked for station %d%s", tv->udn, uid, now ? "" : ": nothing running");
  if (now && l) {
    jstring s[4] = { str(e, now->shortinfo), str(e, now->longinfo), next ? str(e, next->shortinfo) : NULL,
        next ? str(e, next->longinfo) : NULL };
    call(e, l, "onEpgDetailInfo", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
        uid, s[0], s[1], s[2], s[3]);
    for (int i = 0; i < 4; i++)
      if (s[i]) (*e)->DeleteLocalRef(e, s[i]);
  }
  if (l) (*e)->DeleteLocalRef(e, l);
  UNLOCK;
  return tv ? JNI_TRUE : JNI_FALSE;
}

/* Called as (host, station uid, start in epoch seconds, duration in minutes); answers the TV's
 * timer id, -1 when the TV is unknown, lacks the station or the duration is not positive. */
J(jint, Record, createTimer)(JNIEnv *e, jclass c, jstring host, jint uid, jint start, jint minutes) {
  LOCK;
  struct tv *tv = find_tv(e, host, "createTimer");
  int id = -1;
  if (tv && find_station(&tv->table, uid) && minutes > 0 && tv->ntimers < MAX_TIMERS) {
    struct timer *t = &tv->tm[tv->ntimers++];
    struct event *v = event_at(tv, uid, start);
    *t = (struct timer){ .id = id = tv->next_timer++, .uid = uid, .start = start, .end = start + 60 * minutes };
    say("TV %s timer %d: station %d from %d for %d min (%s)", tv->udn, id, uid, start, minutes, v ? v->title : "no event");
  } else if (tv) {
    say("TV %s timer refused: station %d from %d for %d min", tv->udn, uid, start, minutes);
  }
  UNLOCK;
  return id;
}

/* 0 when the timer is removed, 1 when the TV has no such timer, -1 for an unknown TV. */
J(jint, Record, deleteTimer)(JNIEnv *e, jclass c, jstring host, jint id) {
  LOCK;
  struct tv *tv = find_tv(e, host, "deleteTimer");
  int r = tv ? 1 : -1;
  for (int i = 0; tv && i < tv->ntimers; i++)
    if (tv->tm[i].id == id) {
      memmove(&tv->tm[i], &tv->tm[i + 1], (--tv->ntimers - i) * sizeof tv->tm[0]);
      r = 0;
      break;
    }
  if (tv) say("TV %s delete timer %d: %s", tv->udn, id, r ? "no such timer" : "done");
  UNLOCK;
  return r;
}

/* The timers made with createTimer; each carries the event running at its start, if any. */
J(jobject, TvTimer, requestTimersList)(JNIEnv *e, jclass c, jstring host) {
  LOCK;
  struct tv *tv = find_tv(e, host, "requestTimersList");
  jobject list = tv ? new_obj(e, "java/util/ArrayList") : NULL;
  for (int i = 0; list && i < tv->ntimers; i++) {
    struct timer *t = &tv->tm[i];
    struct event *v = event_at(tv, t->uid, t->start);
    struct station *s = find_station(&tv->table, t->uid);
    jobject o = new_obj(e, PKG "TvTimer");
    set_i(e, o, "timerId", t->id);
    set_i(e, o, "eventId", v ? v->id : 0);
    set_i(e, o, "startTime", t->start);
    set_i(e, o, "endTime", t->end);
    set_i(e, o, "progNum", t->uid);
    set_o(e, o, "progName", "Ljava/lang/String;", str(e, s ? s->name : ""));
    set_o(e, o, "title", "Ljava/lang/String;", str(e, v ? v->title : s ? s->name : ""));
    set_o(e, o, "shortinfo", "Ljava/lang/String;", str(e, v ? v->shortinfo : ""));
    if (v) set_o(e, o, "themeCode", "[I", ints(e, v->themes, v->nthemes));
    add(e, list, o);
  }
  if (tv) say("TV %s timer list asked: %d timers", tv->udn, tv->ntimers);
  UNLOCK;
  return list;
}

/* ---------------------------------------------------------------- media server */

static const char *media_types[][3] = {
  { ".png", "image/png", "object.item.imageItem.photo" },
  { ".jpg", "image/jpeg", "object.item.imageItem.photo" },
  { ".wav", "audio/wav", "object.item.audioItem.musicTrack" },
  { ".mp3", "audio/mpeg", "object.item.audioItem.musicTrack" },
  { ".mp4", "video/mp4", "object.item.videoItem.movie" },
};

static int visible(const struct dirent *d) {
  return d->d_name[0] != '.';
}

static void pct_encode(const char *s, char *out, size_t n) {
  size_t o = 0;
  for (; *s && o + 4 < n; s++)
    if (isalnum((unsigned char)*s) || strchr("/-._~", *s))
      out[o++] = *s;
    else
      o += sprintf(out + o, "%%%02X", (unsigned char)*s);
  out[o] = 0;
}

static void pct_decode(const char *s, char *out, size_t n) {
  size_t o = 0;
  unsigned v;
  for (; *s && o + 1 < n; s++)
    if (*s == '%' && sscanf(s + 1, "%2x", &v) == 1) {
      out[o++] = (char)v;
      s += 2;
    } else {
      out[o++] = *s;
    }
  out[o] = 0;
}

/* Browses the server's folder: "0" is its root, any other id is a path below it. Folders become
 * containers, media files items whose res reads
 * "res: uri:<file:// URI>;; protocolInfo:http-get:*:<mime>:*;; size:<bytes> ;; duration:"
 * (DIDLObject drops the character after the size). */
J(jobject, Upnp_DIDL_DIDLObject, getDIDLObjectsList)(JNIEnv *e, jclass c, jstring url, jstring id) {
  char rel[512], dir[PATH_MAX + 512], path[PATH_MAX + 768], uri[PATH_MAX * 3], text[sizeof uri + 128];
  struct dirent **names;
  LOCK;
  struct upnp *s = find_upnp(e, url, srv, nsrv, "getDIDLObjectsList");
  jobject list = NULL;
  int n = -1;
  if (s && jcopy(e, id, rel, sizeof rel) && !strstr(rel, "..") && *s->folder) {
    if (!strcmp(rel, "0")) *rel = 0;
    snprintf(dir, sizeof dir, "%s/%s", s->folder, rel);
    n = scandir(dir, &names, visible, alphasort);
  }
  if (n >= 0) list = new_obj(e, "java/util/ArrayList");
  for (int i = 0; i < n; i++) {
    struct stat st;
    const char *name = names[i]->d_name, *dot = strrchr(name, '.'), **type = NULL;
    snprintf(path, sizeof path, "%s/%s", dir, name);
    for (size_t k = 0; dot && k < sizeof media_types / sizeof media_types[0]; k++)
      if (!strcasecmp(dot, media_types[k][0])) type = media_types[k];
    if (stat(path, &st) || (!S_ISDIR(st.st_mode) && !type)) {
      free(names[i]);
      continue;
    }
    jobject o = new_obj(e, PKG "Upnp/DIDL/DIDLObject");
    snprintf(text, sizeof text, "%s%s%s", rel, *rel ? "/" : "", name);
    set_o(e, o, "containerId", "Ljava/lang/String;", str(e, text));
    set_o(e, o, "parentId", "Ljava/lang/String;", str(e, *rel ? rel : "0"));
    if (S_ISDIR(st.st_mode)) {
      struct dirent **sub;
      int k = scandir(path, &sub, visible, alphasort);
      for (int j = 0; j < k; j++) free(sub[j]);
      if (k >= 0) free(sub);
      set_o(e, o, "upnpClass", "Ljava/lang/String;", str(e, "object.container.storageFolder"));
      set_i(e, o, "childCount", k);
      copy(uri, name, sizeof uri);
    } else {
      pct_encode(path, uri, sizeof uri);
      snprintf(text, sizeof text, "res: uri:file://%s;; protocolInfo:http-get:*:%s:*;; size:%lld ;; duration:",
          uri, type[1], (long long)st.st_size);
      xml_escape(text, uri, sizeof uri);
      set_o(e, o, "upnpClass", "Ljava/lang/String;", str(e, type[2]));
      set_o(e, o, "res", "[B", bytes(e, uri));
      copy(uri, name, dot - name + 1);
    }
    xml_escape(uri, text, sizeof text);
    set_o(e, o, "dcTitle", "[B", bytes(e, text));
    add(e, list, o);
    free(names[i]);
  }
  if (n >= 0) free(names);
  if (s) say("server %s browse \"%s\": %s", s->udn, !id ? "null" : *rel ? rel : "0", list ? "listed" : "no such folder");
  UNLOCK;
  return list;
}

/* Declared but never called by the app; the browse result has no way back, so it is only told. */
J(void, Upnp_UpnpDevice, executeBrowsing)(JNIEnv *e, jclass c, jstring url, jint flag) {
  LOCK;
  struct upnp *s = find_upnp(e, url, srv, nsrv, "executeBrowsing");
  if (s) say("server %s browse request (flag %d)", s->udn, flag);
  UNLOCK;
}

/* ---------------------------------------------------------------- renderer
 * Transport states as Renderer numbers them: 1 no media, 2 stopped, 3 transitioning, 4 playing,
 * 7 paused. Commands answer 1 when done, 0 when not possible in this state, -1 for no renderer. */

struct fetch { int epoch, seq, idx; char udn[LEN], uri[1024]; };

/* Takes "http://host[:port][/path]" whose host is in 127.0.0.0/8 (or localhost). */
static int loopback(const char *uri, char *ip, int *port, char *path) {
  char host[LEN];
  struct in_addr a;
  if (strncmp(uri, "http://", 7)) return 0;
  const char *h = uri + 7, *end = h + strcspn(h, ":/?");
  if (end == h || end - h >= LEN) return 0;
  memcpy(host, h, end - h);
  host[end - h] = 0;
  *port = *end == ':' ? atoi(end + 1) : 80;
  copy(path, strchr(end, '/') ? strchr(end, '/') : "/", 1024);
  copy(ip, strcmp(host, "localhost") ? host : "127.0.0.1", LEN);
  return inet_pton(AF_INET, ip, &a) == 1 && (ntohl(a.s_addr) >> 24) == 127 && *port > 0 && *port < 65536;
}

/* Reads the first bytes of the URI as a renderer would; answers their count, -1 on failure. */
static long fetch_media(const char *udn, const char *uri) {
  char ip[LEN], path[1024], req[1400], status[200] = "no answer";
  long got = 0, r;
  int port, code = 0;
  if (!strncmp(uri, "file://", 7)) {
    pct_decode(uri + 7, path, sizeof path);
    int fd = open(path, O_RDONLY);
    if (fd < 0) {
      say("renderer %s cannot open %s: %s", udn, uri, strerror(errno));
      return -1;
    }
    while (got < READ_CAP && (r = read(fd, req, sizeof req)) > 0) got += r;
    close(fd);
    got = got < READ_CAP ? got : READ_CAP;
    say("renderer %s read %s: %ld bytes", udn, uri, got);
    return got;
  }
  if (!loopback(uri, ip, &port, path)) return -1;
  struct sockaddr_in sa = { .sin_family = AF_INET, .sin_port = htons(port) };
  struct timeval tv = { 10, 0 };
  char *buf = malloc(8192 + READ_CAP + 1), *body;
  int s = socket(AF_INET, SOCK_STREAM, 0);
  inet_pton(AF_INET, ip, &sa.sin_addr);
  setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
  setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
  if (!buf || s < 0 || connect(s, (struct sockaddr *)&sa, sizeof sa)) {
    say("renderer %s GET %s failed: %s", udn, uri, strerror(errno));
    if (s >= 0) close(s);
    free(buf);
    return -1;
  }
  int n = snprintf(req, sizeof req, "GET %s HTTP/1.1\r\nHost: %s:%d\r\nUser-Agent: mecarc-stand-in\r\n"
      "Connection: close\r\n\r\n", path, ip, port);
  if (send(s, req, n, MSG_NOSIGNAL) == n)
    while (got < 8192 + READ_CAP && (r = recv(s, buf + got, 8192 + READ_CAP - got, 0)) > 0) got += r;
  close(s);
  buf[got] = 0;
  if (got) {
    copy(status, buf, sizeof status);
    status[strcspn(status, "\r\n")] = 0;
    sscanf(status, "HTTP/%*d.%*d %d", &code);
  }
  body = got ? memmem(buf, got, "\r\n\r\n", 4) : NULL;
  got = body ? got - (body + 4 - buf) : 0;
  got = got < READ_CAP ? got : READ_CAP;
  free(buf);
  say("renderer %s GET %s -> %s, %ld bytes", udn, uri, status, got);
  return code >= 200 && code < 300 ? got : -1;
}

/* The renderer's own thread: fetch, then play (4) or stop (2) unless a command came first. */
static void *renderer_fetch(void *arg) {
  struct fetch *f = arg;
  long got = fetch_media(f->udn, f->uri);
  LOCK;
  if (f->epoch == epoch && ren[f->idx].seq == f->seq && ren[f->idx].state == 3) ren[f->idx].state = got >= 0 ? 4 : 2;
  UNLOCK;
  free(f);
  return NULL;
}

/* SetAVTransportURI and Play: answers 1 when the renderer takes the URI (file://, or http:// on
 * loopback), 0 otherwise, and reads the media on a thread of its own. */
J(jint, Upnp_UpnpDevice, sendAVTransport)(JNIEnv *e, jclass c, jstring url, jstring uri, jstring title,
    jstring upnpClass, jstring protocolInfo, jstring duration, jstring meta) {
  char u[1024], t[LEN], k[LEN], p[LEN], ip[LEN], path[1024];
  int port, ok = 0;
  LOCK;
  struct upnp *r = find_upnp(e, url, ren, nren, "sendAVTransport");
  struct fetch *f = r ? calloc(1, sizeof *f) : NULL;
  if (f && jcopy(e, uri, u, sizeof u)) {
    ok = !strncmp(u, "file://", 7) || loopback(u, ip, &port, path);
    say("renderer %s %s %s (\"%s\", %s, %s)", r->udn, ok ? "takes" : "refuses", u,
        jcopy(e, title, t, sizeof t) ? t : "", jcopy(e, upnpClass, k, sizeof k) ? k : "",
        jcopy(e, protocolInfo, p, sizeof p) ? p : "");
  }
  if (ok) {
    r->state = 3;
    *f = (struct fetch){ .epoch = epoch, .seq = ++r->seq, .idx = (int)(r - ren) };
    copy(f->udn, r->udn, LEN);
    copy(f->uri, u, sizeof f->uri);
    ok = spawn(renderer_fetch, f);
  }
  if (!ok) free(f);
  UNLOCK;
  return ok ? 1 : 0;
}

static jint transport(JNIEnv *e, jstring url, const char *what, int from, int to) {
  LOCK;
  struct upnp *r = find_upnp(e, url, ren, nren, what);
  int ok = r && (from ? r->state == from || r->state == 3 : r->state != 1);
  if (ok && (to != 4 || r->state != 3)) r->state = to;
  if (r) say("renderer %s %s: %s", r->udn, what, ok ? "done" : "not possible now");
  UNLOCK;
  return !r ? -1 : ok;
}

J(jint, Upnp_UpnpCommand, sendAVPlay)(JNIEnv *e, jclass c, jstring url) {
  return transport(e, url, "play", 0, 4);
}

J(jint, Upnp_UpnpCommand, sendAVPause)(JNIEnv *e, jclass c, jstring url) {
  return transport(e, url, "pause", 4, 7);
}

J(jint, Upnp_UpnpCommand, sendAVStop)(JNIEnv *e, jclass c, jstring url) {
  return transport(e, url, "stop", 0, 2);
}

J(jint, Upnp_UpnpCommand, getTransportInfo)(JNIEnv *e, jclass c, jstring url) {
  LOCK;
  struct upnp *r = find_upnp(e, url, ren, nren, "getTransportInfo");
  int state = r ? r->state : -1;
  if (r) say("renderer %s transport state asked: %d", r->udn, state);
  UNLOCK;
  return state;
}
