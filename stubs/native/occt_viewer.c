/*
 * Stand-in for the native CAD viewer library (the OCCT kernel and renderer behind
 * OcctJniRenderer's cpp* methods). It draws nothing: it reads STL models (binary, or ASCII
 * with one part per solid), keeps each part's triangles, visibility and the selection, and
 * computes from them what the viewer asks for. Other CAD formats fail to open with a message.
 * Messages go back through OcctJniRenderer.postMessage.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

typedef struct { double v[3]; } Vec;

typedef struct {
  char name[128];
  float* tris; /* 9 floats a triangle */
  int count;
  int capacity;
  int visible;
} Part;

typedef struct { int part; int tri; Vec point; } Pick;

typedef struct {
  char docs[1024];
  char model[256];
  Part* parts;
  int nparts;
  int selected; /* part index or -1 */
  int width, height;
  int proj;     /* 0 +X, 1 +Y, 2 +Z, 3 -X, 4 -Y, 5 -Z: the side the eye looks from */
  int measureMode; /* 0 off, 1 point-point, 2 point-line, 3 point-face */
  Pick picks[2];
  int npicks;
  int sectionOn, sectionAxis;
  double sectionFraction;
} Viewer;

static Viewer* viewer(jlong handle) { return (Viewer*) (intptr_t) handle; }

static void post(JNIEnv* env, jobject self, const char* text) {
  jclass cls = (*env)->GetObjectClass(env, self);
  jmethodID method = (*env)->GetMethodID(env, cls, "postMessage", "(Ljava/lang/String;)V");
  jstring message = (*env)->NewStringUTF(env, text);
  (*env)->CallVoidMethod(env, self, method, message);
  (*env)->DeleteLocalRef(env, message);
  (*env)->DeleteLocalRef(env, cls);
}

static jstring string(JNIEnv* env, const char* text) { return (*env)->NewStringUTF(env, text); }

static void clearModel(Viewer* v) {
  for (int i = 0; i < v->nparts; i++) free(v->parts[i].tris);
  free(v->parts);
  v->parts = NULL;
  v->nparts = 0;
  v->selected = -1;
  v->npicks = 0;
  v->sectionOn = 0;
}

static Part* addPart(Viewer* v, const char* name) {
  v->parts = realloc(v->parts, sizeof(Part) * (v->nparts + 1));
  Part* p = &v->parts[v->nparts++];
  memset(p, 0, sizeof(Part));
  snprintf(p->name, sizeof(p->name), "%s", name);
  p->visible = 1;
  return p;
}

static void addTriangle(Part* p, const float* nine) {
  if (p->count == p->capacity) {
    p->capacity = p->capacity ? p->capacity * 2 : 64;
    p->tris = realloc(p->tris, sizeof(float) * 9 * p->capacity);
  }
  memcpy(p->tris + 9 * p->count++, nine, sizeof(float) * 9);
}

static Vec vertex(const Part* p, int tri, int corner) {
  const float* f = p->tris + 9 * tri + 3 * corner;
  Vec r = {{f[0], f[1], f[2]}};
  return r;
}

static Vec sub(Vec a, Vec b) { Vec r = {{a.v[0] - b.v[0], a.v[1] - b.v[1], a.v[2] - b.v[2]}}; return r; }
static Vec cross(Vec a, Vec b) {
  Vec r = {{a.v[1] * b.v[2] - a.v[2] * b.v[1], a.v[2] * b.v[0] - a.v[0] * b.v[2], a.v[0] * b.v[1] - a.v[1] * b.v[0]}};
  return r;
}
static double dot(Vec a, Vec b) { return a.v[0] * b.v[0] + a.v[1] * b.v[1] + a.v[2] * b.v[2]; }
static double length(Vec a) { return sqrt(dot(a, a)); }

/* ---- reading ---- */

static const char* baseName(const char* path) {
  const char* slash = strrchr(path, '/');
  return slash ? slash + 1 : path;
}

static int readAscii(Viewer* v, const char* text) {
  const char* cursor = text;
  Part* part = NULL;
  float tri[9];
  int corner = 0;
  char word[64];
  while (*cursor) {
    while (*cursor == ' ' || *cursor == '\t' || *cursor == '\r' || *cursor == '\n') cursor++;
    if (!*cursor) break;
    int n = 0;
    while (cursor[n] && cursor[n] != ' ' && cursor[n] != '\t' && cursor[n] != '\r' && cursor[n] != '\n' && n < 63) n++;
    memcpy(word, cursor, n);
    word[n] = 0;
    cursor += n;
    if (strcmp(word, "solid") == 0) {
      while (*cursor == ' ' || *cursor == '\t') cursor++;
      int len = 0;
      while (cursor[len] && cursor[len] != '\r' && cursor[len] != '\n') len++;
      char name[128];
      snprintf(name, sizeof(name), "%.*s", len < 127 ? len : 127, cursor);
      if (!name[0]) snprintf(name, sizeof(name), "Solid %d", v->nparts + 1);
      part = addPart(v, name);
      cursor += len;
    } else if (strcmp(word, "vertex") == 0) {
      if (!part) return 0;
      char* end;
      for (int i = 0; i < 3; i++) {
        tri[corner * 3 + i] = strtof(cursor, &end);
        if (end == cursor) return 0;
        cursor = end;
      }
      if (++corner == 3) { addTriangle(part, tri); corner = 0; }
    } else if (strcmp(word, "endsolid") == 0) {
      while (*cursor && *cursor != '\n') cursor++;
      part = NULL;
    }
  }
  return v->nparts > 0 && v->parts[0].count > 0;
}

static int readModel(Viewer* v, const char* path) {
  FILE* file = fopen(path, "rb");
  if (!file) return 0;
  fseek(file, 0, SEEK_END);
  long size = ftell(file);
  fseek(file, 0, SEEK_SET);
  char* data = malloc(size + 1);
  int ok = data && fread(data, 1, size, file) == (size_t) size;
  fclose(file);
  if (!ok) { free(data); return 0; }
  data[size] = 0;
  if (size >= 84) {
    uint32_t count;
    memcpy(&count, data + 80, 4);
    if ((long) count * 50 + 84 == size) {
      char name[128];
      snprintf(name, sizeof(name), "%s", baseName(path));
      char* dot = strrchr(name, '.');
      if (dot) *dot = 0;
      Part* part = addPart(v, name);
      for (uint32_t i = 0; i < count; i++) {
        float tri[9];
        memcpy(tri, data + 84 + i * 50 + 12, sizeof(tri));
        addTriangle(part, tri);
      }
      free(data);
      return count > 0;
    }
  }
  ok = strncmp(data, "solid", 5) == 0 && readAscii(v, data);
  free(data);
  return ok;
}

/* ---- geometry ---- */

typedef struct { double min[3], max[3]; double volume, area; Vec centroid; int triangles; } Stats;

static void partStats(const Part* p, Stats* s, int reset) {
  if (reset) {
    memset(s, 0, sizeof(Stats));
    for (int i = 0; i < 3; i++) { s->min[i] = 1e300; s->max[i] = -1e300; }
  }
  double cx = 0, cy = 0, cz = 0, signedVolume = 0;
  for (int t = 0; t < p->count; t++) {
    Vec a = vertex(p, t, 0), b = vertex(p, t, 1), c = vertex(p, t, 2);
    for (int k = 0; k < 3; k++) {
      Vec q = k == 0 ? a : k == 1 ? b : c;
      for (int i = 0; i < 3; i++) {
        if (q.v[i] < s->min[i]) s->min[i] = q.v[i];
        if (q.v[i] > s->max[i]) s->max[i] = q.v[i];
      }
    }
    double tetra = dot(a, cross(b, c)) / 6.0;
    signedVolume += tetra;
    cx += tetra * (a.v[0] + b.v[0] + c.v[0]) / 4.0;
    cy += tetra * (a.v[1] + b.v[1] + c.v[1]) / 4.0;
    cz += tetra * (a.v[2] + b.v[2] + c.v[2]) / 4.0;
    s->area += length(cross(sub(b, a), sub(c, a))) / 2.0;
  }
  double before = s->volume;
  double volume = fabs(signedVolume);
  if (volume > 0) {
    Vec centre = {{cx / signedVolume, cy / signedVolume, cz / signedVolume}};
    for (int i = 0; i < 3; i++)
      s->centroid.v[i] = (s->centroid.v[i] * before + centre.v[i] * volume) / (before + volume);
  }
  s->volume += volume;
  s->triangles += p->count;
}

/* Statistics of the visible parts; false when none is visible. */
static int visibleStats(const Viewer* v, Stats* s) {
  int any = 0;
  for (int i = 0; i < v->nparts; i++)
    if (v->parts[i].visible) { partStats(&v->parts[i], s, !any); any = 1; }
  return any;
}

/* Screen position of a point in the current projection, the visible bounds fitted to the view. */
static void project(const Viewer* v, const Stats* bounds, Vec q, double* sx, double* sy, double* depth) {
  static const int axes[6][3] = {{1, 2, 0}, {0, 2, 1}, {0, 1, 2}, {1, 2, 0}, {0, 2, 1}, {0, 1, 2}};
  const int* a = axes[v->proj];
  double sign = v->proj < 3 ? 1 : -1;
  /* Seen from +Y, -X or -Z the first screen axis runs against its model axis. */
  int flip = v->proj == 1 || v->proj == 3 || v->proj == 5;
  double u = q.v[a[0]] * (flip ? -1 : 1);
  double w = q.v[a[1]];
  double umin = flip ? -bounds->max[a[0]] : bounds->min[a[0]];
  double spanU = bounds->max[a[0]] - bounds->min[a[0]], spanW = bounds->max[a[1]] - bounds->min[a[1]];
  double scale = fmin(v->width * 0.8 / (spanU > 0 ? spanU : 1), v->height * 0.8 / (spanW > 0 ? spanW : 1));
  *sx = v->width / 2.0 + (u - umin - spanU / 2) * scale;
  *sy = v->height / 2.0 - (w - bounds->min[a[1]] - spanW / 2) * scale;
  *depth = q.v[a[2]] * sign;
}

/* ---- JNI ---- */

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_zalrira_watcher3d_OcctJniRenderer_##name

JNI(jlong, cppCreate)(JNIEnv* env, jobject self, jfloat ratio, jstring docs) {
  Viewer* v = calloc(1, sizeof(Viewer));
  const char* path = (*env)->GetStringUTFChars(env, docs, NULL);
  snprintf(v->docs, sizeof(v->docs), "%s", path);
  (*env)->ReleaseStringUTFChars(env, docs, path);
  v->selected = -1;
  v->width = 1000;
  v->height = (int) (1000 / (ratio > 0 ? ratio : 1));
  v->proj = 4;
  return (jlong) (intptr_t) v;
}

JNI(void, cppDestroy)(JNIEnv* env, jobject self, jlong handle) {
  clearModel(viewer(handle));
  free(viewer(handle));
}

JNI(jboolean, cppOpen)(JNIEnv* env, jobject self, jlong handle, jstring jpath) {
  Viewer* v = viewer(handle);
  const char* path = (*env)->GetStringUTFChars(env, jpath, NULL);
  char message[1400];
  const char* dot = strrchr(baseName(path), '.');
  jboolean result = JNI_FALSE;
  if (!dot || strcasecmp(dot, ".stl") != 0) {
    snprintf(message, sizeof(message), "Unsupported CAD model format: %s", dot ? dot + 1 : baseName(path));
    post(env, self, message);
  } else {
    /* Read into fresh parts, so a file that fails to read keeps the open model. */
    Viewer fresh = {0};
    if (!readModel(&fresh, path)) {
      clearModel(&fresh);
      snprintf(message, sizeof(message), "Error: file '%s' could not be read", path);
      post(env, self, message);
    } else {
      clearModel(v);
      v->parts = fresh.parts;
      v->nparts = fresh.nparts;
      snprintf(v->model, sizeof(v->model), "%s", baseName(path));
      snprintf(message, sizeof(message), "Model opened: %s", v->model);
      post(env, self, message);
      result = JNI_TRUE;
    }
  }
  (*env)->ReleaseStringUTFChars(env, jpath, path);
  return result;
}

JNI(void, cppInit)(JNIEnv* env, jobject self, jlong handle) {}
JNI(jboolean, cppRedraw)(JNIEnv* env, jobject self, jlong handle) { return JNI_FALSE; }
JNI(void, cppResize)(JNIEnv* env, jobject self, jlong handle, jint w, jint h) {
  if (w > 0 && h > 0) { viewer(handle)->width = w; viewer(handle)->height = h; }
}
JNI(void, cppAddTouchPoint)(JNIEnv* env, jobject self, jlong handle, jint id, jfloat x, jfloat y) {}
JNI(void, cppUpdateTouchPoint)(JNIEnv* env, jobject self, jlong handle, jint id, jfloat x, jfloat y) {}
JNI(void, cppRemoveTouchPoint)(JNIEnv* env, jobject self, jlong handle, jint id) {}

JNI(void, cppSelectInViewer)(JNIEnv* env, jobject self, jlong handle, jfloat x, jfloat y) {
  Viewer* v = viewer(handle);
  Stats bounds;
  if (!visibleStats(v, &bounds)) return;
  /* The nearest visible vertex on screen; among vertices at the same spot, the one nearest the eye. */
  double best = 1e300, bestDepth = -1e300;
  Pick pick = {-1, -1, {{0, 0, 0}}};
  for (int i = 0; i < v->nparts; i++) {
    if (!v->parts[i].visible) continue;
    for (int t = 0; t < v->parts[i].count; t++)
      for (int k = 0; k < 3; k++) {
        Vec q = vertex(&v->parts[i], t, k);
        double sx, sy, depth;
        project(v, &bounds, q, &sx, &sy, &depth);
        double d = (sx - x) * (sx - x) + (sy - y) * (sy - y);
        if (d < best - 1e-6 || (fabs(d - best) <= 1e-6 && depth > bestDepth)) {
          best = d; bestDepth = depth;
          pick.part = i; pick.tri = t; pick.point = q;
        }
      }
  }
  char message[300];
  if (v->measureMode == 0) {
    v->selected = pick.part;
    snprintf(message, sizeof(message), "Part selected: %s", v->parts[pick.part].name);
  } else {
    if (v->npicks == 2) v->npicks = 0;
    v->picks[v->npicks++] = pick;
    snprintf(message, sizeof(message), "Measurement item %d of 2 selected", v->npicks);
  }
  post(env, self, message);
}

JNI(void, cppFitAll)(JNIEnv* env, jobject self, jlong handle) {}

JNI(void, cppHideSelected)(JNIEnv* env, jobject self, jlong handle) {
  Viewer* v = viewer(handle);
  if (v->selected < 0 || !v->parts[v->selected].visible) { post(env, self, "Select a part before hiding"); return; }
  v->parts[v->selected].visible = 0;
  v->selected = -1;
  post(env, self, "Selected parts hidden");
}

JNI(void, cppRestoreAll)(JNIEnv* env, jobject self, jlong handle) {
  Viewer* v = viewer(handle);
  for (int i = 0; i < v->nparts; i++) v->parts[i].visible = 1;
  post(env, self, "All parts restored");
}

JNI(void, cppSetXposProj)(JNIEnv* env, jobject self, jlong handle) { viewer(handle)->proj = 0; }
JNI(void, cppSetYposProj)(JNIEnv* env, jobject self, jlong handle) { viewer(handle)->proj = 1; }
JNI(void, cppSetZposProj)(JNIEnv* env, jobject self, jlong handle) { viewer(handle)->proj = 2; }
JNI(void, cppSetXnegProj)(JNIEnv* env, jobject self, jlong handle) { viewer(handle)->proj = 3; }
JNI(void, cppSetYnegProj)(JNIEnv* env, jobject self, jlong handle) { viewer(handle)->proj = 4; }
JNI(void, cppSetZnegProj)(JNIEnv* env, jobject self, jlong handle) { viewer(handle)->proj = 5; }

static double sectionPosition(const Viewer* v, const Stats* s) {
  return s->min[v->sectionAxis] + v->sectionFraction * (s->max[v->sectionAxis] - s->min[v->sectionAxis]);
}

JNI(void, cppToggleSection)(JNIEnv* env, jobject self, jlong handle) {
  Viewer* v = viewer(handle);
  if (!v->nparts) { post(env, self, "Open a model before sectioning"); return; }
  v->sectionOn = !v->sectionOn;
  post(env, self, v->sectionOn ? "Section enabled" : "Section disabled");
}

JNI(void, cppSetSection)(JNIEnv* env, jobject self, jlong handle, jint axis, jdouble fraction) {
  Viewer* v = viewer(handle);
  Stats s;
  if (!visibleStats(v, &s)) { post(env, self, "Open a model before sectioning"); return; }
  v->sectionOn = 1;
  v->sectionAxis = axis < 0 || axis > 2 ? 0 : axis;
  v->sectionFraction = fraction < 0 ? 0 : fraction > 1 ? 1 : fraction;
  char message[100];
  snprintf(message, sizeof(message), "Section %c = %.2f mm", "XYZ"[v->sectionAxis], sectionPosition(v, &s));
  post(env, self, message);
}

JNI(jstring, cppSectionBounds)(JNIEnv* env, jobject self, jlong handle, jint axis) {
  Viewer* v = viewer(handle);
  Stats s;
  if (axis < 0 || axis > 2 || !visibleStats(v, &s)) return string(env, "0\t0\t0");
  double current = v->sectionOn && v->sectionAxis == axis ? sectionPosition(v, &s) : (s.min[axis] + s.max[axis]) / 2;
  char text[100];
  snprintf(text, sizeof(text), "%.4f\t%.4f\t%.4f", s.min[axis], s.max[axis], current);
  return string(env, text);
}

JNI(void, cppSetMeasureMode)(JNIEnv* env, jobject self, jlong handle, jint mode) {
  static const char* prompts[] = {"Part selection enabled", "Point-to-point: select two vertices",
      "Point-to-line: select a vertex and an edge", "Point-to-face: select a vertex and a face"};
  Viewer* v = viewer(handle);
  v->measureMode = mode < 0 || mode > 3 ? 0 : mode;
  v->npicks = 0;
  post(env, self, prompts[v->measureMode]);
}

JNI(void, cppMeasureSelected)(JNIEnv* env, jobject self, jlong handle) {
  static const char* requires[] = {"", "Point-to-point mode requires two vertices",
      "Point-to-line mode requires a vertex and an edge", "Point-to-face mode requires a vertex and a face"};
  Viewer* v = viewer(handle);
  if (!v->nparts) { post(env, self, "Open a model before measuring"); return; }
  if (v->measureMode == 0 || v->npicks < 2) { post(env, self, requires[v->measureMode ? v->measureMode : 1]); return; }
  Vec p = v->picks[0].point, q = v->picks[1].point;
  const Part* part = &v->parts[v->picks[1].part];
  Vec a = vertex(part, v->picks[1].tri, 0), b = vertex(part, v->picks[1].tri, 1), c = vertex(part, v->picks[1].tri, 2);
  double distance;
  if (v->measureMode == 1) {
    distance = length(sub(p, q));
  } else if (v->measureMode == 2) {
    /* The edge of the picked triangle that starts at the picked vertex and leads on. */
    Vec end = length(sub(a, q)) < 1e-9 ? b : length(sub(b, q)) < 1e-9 ? c : a;
    Vec dir = sub(end, q);
    if (length(dir) < 1e-12) { post(env, self, "Distance calculation failed"); return; }
    distance = length(cross(sub(p, q), dir)) / length(dir);
  } else {
    Vec normal = cross(sub(b, a), sub(c, a));
    if (length(normal) < 1e-12) { post(env, self, "Distance calculation failed"); return; }
    distance = fabs(dot(sub(p, a), normal)) / length(normal);
  }
  char message[100];
  snprintf(message, sizeof(message), "Distance: %.4f mm", distance);
  post(env, self, message);
}

JNI(void, cppReportMass)(JNIEnv* env, jobject self, jlong handle, jdouble density) {
  Viewer* v = viewer(handle);
  Stats s;
  if (!v->nparts) { post(env, self, "Open a model before weighing"); return; }
  if (!isfinite(density) || density <= 0) { post(env, self, "Density must be greater than zero"); return; }
  if (!visibleStats(v, &s) || s.volume <= 0) { post(env, self, "The model has no measurable solid volume"); return; }
  double grams = s.volume * density / 1000.0;
  if (!isfinite(grams) || grams > 1e12) { post(env, self, "Calculated weight exceeds the supported range"); return; }
  char message[300];
  snprintf(message, sizeof(message), "Outline: %.2f x %.2f x %.2f mm; Volume: %.2f mm3; Weight: %.2f g",
      s.max[0] - s.min[0], s.max[1] - s.min[1], s.max[2] - s.min[2], s.volume, grams);
  post(env, self, message);
}

JNI(void, cppSetPartVisible)(JNIEnv* env, jobject self, jlong handle, jint index, jboolean visible) {
  Viewer* v = viewer(handle);
  if (index >= 0 && index < v->nparts) v->parts[index].visible = visible;
}

/* Node 0 is the model, node i the part i - 1. */
JNI(void, cppSetNodeVisible)(JNIEnv* env, jobject self, jlong handle, jint node, jboolean visible) {
  Viewer* v = viewer(handle);
  for (int i = 0; i < v->nparts; i++)
    if (node == 0 || node == i + 1) v->parts[i].visible = visible;
}

JNI(void, cppFocusNode)(JNIEnv* env, jobject self, jlong handle, jint node) {
  Viewer* v = viewer(handle);
  v->selected = node >= 1 && node <= v->nparts ? node - 1 : -1;
}

static jstring partList(JNIEnv* env, const Viewer* v, int flat) {
  if (!v->nparts) return string(env, "No model loaded");
  size_t size = 64 + v->nparts * 160;
  char* text = calloc(size, 1);
  for (int i = 0; i < v->nparts; i++) {
    size_t used = strlen(text);
    if (flat) snprintf(text + used, size - used, "%s\n", v->parts[i].name);
    else snprintf(text + used, size - used, "%d. %s%s\n", i + 1, v->parts[i].name, v->parts[i].visible ? "" : " (hidden)");
  }
  jstring result = string(env, text);
  free(text);
  return result;
}

JNI(jstring, cppFlatPartList)(JNIEnv* env, jobject self, jlong handle) { return partList(env, viewer(handle), 1); }
JNI(jstring, cppPartList)(JNIEnv* env, jobject self, jlong handle) { return partList(env, viewer(handle), 0); }

/* PartTreeAdapter's lines: id, parent id, presentation id, A or P, name. */
JNI(jstring, cppPartTree)(JNIEnv* env, jobject self, jlong handle) {
  Viewer* v = viewer(handle);
  if (!v->nparts) return string(env, "");
  size_t size = 400 + v->nparts * 160;
  char* text = calloc(size, 1);
  snprintf(text, size, "0\t-1\t-1\tA\t%s\n", v->model);
  for (int i = 0; i < v->nparts; i++) {
    size_t used = strlen(text);
    snprintf(text + used, size - used, "%d\t0\t%d\tP\t%s\n", i + 1, i, v->parts[i].name);
  }
  jstring result = string(env, text);
  free(text);
  return result;
}

/* Tab-separated key and value lines; empty for an unknown node. */
JNI(jstring, cppNodeProperties)(JNIEnv* env, jobject self, jlong handle, jint node) {
  Viewer* v = viewer(handle);
  if (node < 0 || node > v->nparts || !v->nparts) return string(env, "");
  Stats s;
  if (node == 0) visibleStats(v, &s); else partStats(&v->parts[node - 1], &s, 1);
  if (node == 0 && s.triangles == 0) return string(env, "");
  char text[1200];
  snprintf(text, sizeof(text),
      "name\t%s\ntype\t%s\npath\t%s%s%s\ndimensions\t%.2f x %.2f x %.2f mm\narea\t%.2f mm2\nvolume\t%.2f mm3\ncentroid\t%.2f, %.2f, %.2f\n",
      node == 0 ? v->model : v->parts[node - 1].name, node == 0 ? "assembly" : "part",
      v->model, node == 0 ? "" : " / ", node == 0 ? "" : v->parts[node - 1].name,
      s.max[0] - s.min[0], s.max[1] - s.min[1], s.max[2] - s.min[2], s.area, s.volume,
      s.centroid.v[0], s.centroid.v[1], s.centroid.v[2]);
  return string(env, text);
}

static void appendJsonString(char* out, size_t size, const char* value) {
  size_t used = strlen(out);
  if (used + 1 < size) out[used++] = '"';
  for (const char* c = value; *c && used + 7 < size; c++) {
    if (*c == '"' || *c == '\\') { out[used++] = '\\'; out[used++] = *c; }
    else if ((unsigned char) *c < 32) used += snprintf(out + used, size - used, "\\u%04x", *c);
    else out[used++] = *c;
  }
  if (used + 1 < size) out[used++] = '"';
  out[used] = 0;
}

/* The geometric fields of QuoteCalculator.Input, with one part a solid when there are several. */
JNI(jstring, cppQuotationGeometry)(JNIEnv* env, jobject self, jlong handle) {
  Viewer* v = viewer(handle);
  Stats all;
  if (!v->nparts) return string(env, "");
  for (int i = 0; i < v->nparts; i++) partStats(&v->parts[i], &all, i == 0);
  size_t size = 600 + v->nparts * 600;
  char* text = calloc(size, 1);
  strcat(text, "{\"modelName\":");
  appendJsonString(text, size, v->model);
  size_t used = strlen(text);
  snprintf(text + used, size - used,
      ",\"x\":%.6f,\"y\":%.6f,\"z\":%.6f,\"volume\":%.6f,\"area\":%.6f,\"solidCount\":%d,\"faceCount\":%d,\"parts\":[",
      all.max[0] - all.min[0], all.max[1] - all.min[1], all.max[2] - all.min[2], all.volume, all.area,
      v->nparts, all.triangles);
  for (int i = 0; v->nparts > 1 && i < v->nparts; i++) {
    Stats s;
    partStats(&v->parts[i], &s, 1);
    used = strlen(text);
    snprintf(text + used, size - used, "%s{\"id\":\"P%d\",\"name\":", i ? "," : "", i + 1);
    appendJsonString(text, size, v->parts[i].name);
    used = strlen(text);
    snprintf(text + used, size - used,
        ",\"x\":%.6f,\"y\":%.6f,\"z\":%.6f,\"volume\":%.6f,\"area\":%.6f,\"count\":1,\"solidCount\":1,\"faceCount\":%d}",
        s.max[0] - s.min[0], s.max[1] - s.min[1], s.max[2] - s.min[2], s.volume, s.area, s.triangles);
  }
  strcat(text, "]}");
  jstring result = string(env, text);
  free(text);
  return result;
}

/* Writes the visible parts as binary STL to <documents>/<theVisPaths>. */
JNI(jboolean, cppExportPrintStl)(JNIEnv* env, jobject self, jlong handle, jstring jname) {
  Viewer* v = viewer(handle);
  const char* name = (*env)->GetStringUTFChars(env, jname, NULL);
  char path[1400];
  int valid = name[0] && !strstr(name, "..") && !strchr(name, '/');
  snprintf(path, sizeof(path), "%s/%s", v->docs, name);
  (*env)->ReleaseStringUTFChars(env, jname, name);
  uint32_t count = 0;
  for (int i = 0; i < v->nparts; i++) if (v->parts[i].visible) count += v->parts[i].count;
  if (!valid || !count) return JNI_FALSE;
  FILE* file = fopen(path, "wb");
  if (!file) return JNI_FALSE;
  char header[80] = "Watcher3D print export";
  fwrite(header, 1, 80, file);
  fwrite(&count, 4, 1, file);
  for (int i = 0; i < v->nparts; i++) {
    if (!v->parts[i].visible) continue;
    for (int t = 0; t < v->parts[i].count; t++) {
      Vec a = vertex(&v->parts[i], t, 0), b = vertex(&v->parts[i], t, 1), c = vertex(&v->parts[i], t, 2);
      Vec n = cross(sub(b, a), sub(c, a));
      double l = length(n);
      float record[12] = {(float) (l > 0 ? n.v[0] / l : 0), (float) (l > 0 ? n.v[1] / l : 0), (float) (l > 0 ? n.v[2] / l : 0)};
      memcpy(record + 3, v->parts[i].tris + 9 * t, sizeof(float) * 9);
      uint16_t attribute = 0;
      fwrite(record, sizeof(float), 12, file);
      fwrite(&attribute, 2, 1, file);
    }
  }
  return fclose(file) == 0 ? JNI_TRUE : JNI_FALSE;
}
