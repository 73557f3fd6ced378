/*
 * Stand-in for the native library "snake-jni", the body contour (snake) engine behind
 * com.zenvador.photosequence.CPPSnakeHelper.
 *
 * Plain C, libc and libm only; no image analysis (the images are not read). The contour is a
 * closed polyline through the ten front points, in the ring order the Java side's path segments
 * follow: segment k joins RING[k] and RING[k + 1], and segment 9 closes back to point 0.
 * Each segment is a straight run of points about step_px apart (step_px from the file
 * snake.cfg in the cache folder given to init, the copied assets/cameraConst; 8 without it).
 * computeAllPath redraws the flagged segments between the points' new places and keeps the
 * others as they were (edited or not); volcanoCorrect pulls (or, after changeRepelDirection,
 * pushes) the contour points inside the brush, and getMoovingSilhouette gives those points with
 * an alpha that fades from 1 at the brush centre to 0 at its edge.
 */

#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define POI_COUNT 10
#define DEFAULT_STEP 8.0
#define CONFIG_FILE "snake.cfg"

/* The caller's brush covers 150 / sqrt(zoom) image pixels and its strength is 0.6 * sqrt(zoom). */
#define BRUSH_RADIUS_TIMES_STRENGTH (150.0 * 0.6)
/* Largest move of a point per call, in pixels per unit of strength. */
#define BRUSH_STEP 4.0

static const int RING[POI_COUNT] = {0, 2, 6, 4, 8, 9, 7, 3, 5, 1};

typedef struct {
    int imageType;
    double poi[POI_COUNT][2];
    double *contour; /* x, y pairs */
    int count;
    double *moving;  /* x, y, alpha triples */
    int movingCount;
    double direction; /* 1 pulls, -1 pushes */
    double step;
} Snake;

static Snake *S(jlong ptr) {
    return (Snake *) (intptr_t) ptr;
}

static int appendPoint(double **dst, int n, int *cap, double x, double y) {
    if (n >= *cap) {
        double *grown = realloc(*dst, (*cap * 2 + 64) * 2 * sizeof(double));
        if (grown == NULL)
            return n;
        *dst = grown;
        *cap = *cap * 2 + 64;
    }
    (*dst)[n * 2] = x;
    (*dst)[n * 2 + 1] = y;
    return n + 1;
}

/* Appends the points of the straight run from a to b, b excluded. */
static int appendRun(double **dst, int n, int *cap, const double a[2], const double b[2], double step) {
    double len = hypot(b[0] - a[0], b[1] - a[1]);
    int parts = (int) ceil(len / step), i;
    if (parts < 1)
        parts = 1;
    for (i = 0; i < parts; i++)
        n = appendPoint(dst, n, cap, a[0] + (b[0] - a[0]) * i / parts, a[1] + (b[1] - a[1]) * i / parts);
    return n;
}

static void setContour(Snake *s, double *c, int n) {
    free(s->contour);
    s->contour = c;
    s->count = n;
}

static void buildAll(Snake *s) {
    double *c = NULL;
    int n = 0, cap = 0, k;
    for (k = 0; k < POI_COUNT; k++)
        n = appendRun(&c, n, &cap, s->poi[RING[k]], s->poi[RING[(k + 1) % POI_COUNT]], s->step);
    setContour(s, c, n);
}

static int nearest(const Snake *s, const double p[2]) {
    int i, best = 0;
    double bestD = HUGE_VAL;
    for (i = 0; i < s->count; i++) {
        double d = hypot(s->contour[i * 2] - p[0], s->contour[i * 2 + 1] - p[1]);
        if (d < bestD) {
            bestD = d;
            best = i;
        }
    }
    return best;
}

static void clearMoving(Snake *s) {
    free(s->moving);
    s->moving = NULL;
    s->movingCount = 0;
}

static jdoubleArray newDoubles(JNIEnv *env, const double *v, int n) {
    jdoubleArray arr = (*env)->NewDoubleArray(env, n);
    if (n > 0)
        (*env)->SetDoubleArrayRegion(env, arr, 0, n, v);
    return arr;
}

JNIEXPORT jlong JNICALL
Java_com_zenvador_photosequence_CPPSnakeHelper_SnakeWrapperConstructor(JNIEnv *env, jobject thiz) {
    Snake *s = calloc(1, sizeof(Snake));
    (void) env; (void) thiz;
    if (s == NULL)
        return 0;
    s->direction = 1;
    s->step = DEFAULT_STEP;
    return (jlong) (intptr_t) s;
}

/* The images are not used. */
JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPSnakeHelper_SnakeWrapperSetImages(JNIEnv *env, jobject thiz, jlong ptr, jlong front,
        jlong side, jlong notflipped) {
    (void) env; (void) thiz; (void) ptr; (void) front; (void) side; (void) notflipped;
}

/* Reads step_px from <cachePath>snake.cfg; builds the contour through the points unless
 * reuseCache keeps the one already set. */
JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPSnakeHelper_SnakeWrapperInit(JNIEnv *env, jobject thiz, jlong ptr, jstring cachePath,
        jboolean reuseCache) {
    Snake *s = S(ptr);
    (void) thiz;
    if (s == NULL)
        return;
    if (cachePath != NULL) {
        const char *dir = (*env)->GetStringUTFChars(env, cachePath, NULL);
        char path[4096], line[128];
        FILE *f;
        snprintf(path, sizeof(path), "%s%s", dir, CONFIG_FILE);
        (*env)->ReleaseStringUTFChars(env, cachePath, dir);
        f = fopen(path, "r");
        if (f != NULL) {
            while (fgets(line, sizeof(line), f) != NULL)
                if (strncmp(line, "step_px=", 8) == 0 && atof(line + 8) > 0)
                    s->step = atof(line + 8);
            fclose(f);
        }
    }
    if (!reuseCache || s->count == 0)
        buildAll(s);
}

JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPSnakeHelper_SnakeWrapperSetCurrentImageType(JNIEnv *env, jobject thiz, jlong ptr, jint type) {
    (void) env; (void) thiz;
    if (S(ptr))
        S(ptr)->imageType = type;
}

/* x, y, alpha of each point the last volcanoCorrect moved. */
JNIEXPORT jdoubleArray JNICALL
Java_com_zenvador_photosequence_CPPSnakeHelper_SnakeWrapperGetMoovingSilhouette(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) thiz;
    if (S(ptr) == NULL)
        return newDoubles(env, NULL, 0);
    return newDoubles(env, S(ptr)->moving, S(ptr)->movingCount * 3);
}

/* The contour as x0, y0, x1, y1, ... */
JNIEXPORT jdoubleArray JNICALL
Java_com_zenvador_photosequence_CPPSnakeHelper_SnakeWrapperGetCurrentSilhouette(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) thiz;
    if (S(ptr) == NULL)
        return newDoubles(env, NULL, 0);
    return newDoubles(env, S(ptr)->contour, S(ptr)->count * 2);
}

JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPSnakeHelper_SnakeWrapperSetCurrentSilhouette(JNIEnv *env, jobject thiz, jlong ptr,
        jdoubleArray silhouette) {
    Snake *s = S(ptr);
    int n;
    double *c;
    (void) thiz;
    if (s == NULL || silhouette == NULL)
        return;
    n = (*env)->GetArrayLength(env, silhouette) / 2;
    c = malloc((n > 0 ? n : 1) * 2 * sizeof(double));
    if (c == NULL)
        return;
    if (n > 0)
        (*env)->GetDoubleArrayRegion(env, silhouette, 0, n * 2, c);
    setContour(s, c, n);
}

/* Point id 0-9 at {x, y}; other ids are not on the contour. */
JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPSnakeHelper_SnakeWrapperSetPOIPosition(JNIEnv *env, jobject thiz, jlong ptr, jint id,
        jdoubleArray point) {
    Snake *s = S(ptr);
    (void) thiz;
    if (s == NULL || id < 0 || id >= POI_COUNT || point == NULL || (*env)->GetArrayLength(env, point) < 2)
        return;
    (*env)->GetDoubleArrayRegion(env, point, 0, 2, s->poi[id]);
}

/* Where point id was on the contour: its record's "before" when it moved, else where it is. */
static void formerPlace(JNIEnv *env, const Snake *s, jobjectArray changes, int id, double out[2]) {
    jobject rec, before;
    jclass recClass, pointClass;

    out[0] = s->poi[id][0];
    out[1] = s->poi[id][1];
    if (changes == NULL || id >= (*env)->GetArrayLength(env, changes))
        return;
    rec = (*env)->GetObjectArrayElement(env, changes, id);
    if (rec == NULL)
        return;
    recClass = (*env)->GetObjectClass(env, rec);
    if ((*env)->GetDoubleField(env, rec, (*env)->GetFieldID(env, recClass, "distance", "D")) <= 0)
        return;
    before = (*env)->GetObjectField(env, rec, (*env)->GetFieldID(env, recClass, "before", "Lorg/opencv/core/Point;"));
    if (before == NULL)
        return;
    pointClass = (*env)->GetObjectClass(env, before);
    out[0] = (*env)->GetDoubleField(env, before, (*env)->GetFieldID(env, pointClass, "x", "D"));
    out[1] = (*env)->GetDoubleField(env, before, (*env)->GetFieldID(env, pointClass, "y", "D"));
}

/* Redraws segment k when pathChanged[k] is set and keeps the others. With no contour, fewer
 * than ten flags, or points no longer in ring order on it, the whole contour is rebuilt. */
JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPSnakeHelper_SnakeWrapperComputeAllPath(JNIEnv *env, jobject thiz, jlong ptr,
        jbooleanArray pathChanged, jobjectArray changes) {
    Snake *s = S(ptr);
    jboolean flags[POI_COUNT];
    int at[POI_COUNT], k, total = 0, n = 0, cap = 0;
    double *c = NULL;
    (void) thiz;
    if (s == NULL)
        return;
    if (s->count == 0 || pathChanged == NULL || (*env)->GetArrayLength(env, pathChanged) < POI_COUNT) {
        buildAll(s);
        return;
    }
    (*env)->GetBooleanArrayRegion(env, pathChanged, 0, POI_COUNT, flags);
    for (k = 0; k < POI_COUNT; k++) {
        double p[2];
        formerPlace(env, s, changes, RING[k], p);
        at[k] = nearest(s, p);
    }
    for (k = 0; k < POI_COUNT; k++) {
        int gap = (at[(k + 1) % POI_COUNT] - at[k] + s->count) % s->count;
        if (gap == 0) {
            buildAll(s);
            return;
        }
        total += gap;
    }
    if (total != s->count) {
        buildAll(s);
        return;
    }
    for (k = 0; k < POI_COUNT; k++) {
        const double *from = s->poi[RING[k]], *to = s->poi[RING[(k + 1) % POI_COUNT]];
        if (flags[k]) {
            n = appendRun(&c, n, &cap, from, to, s->step);
        } else {
            int i = (at[k] + 1) % s->count;
            n = appendPoint(&c, n, &cap, from[0], from[1]);
            for (; i != at[(k + 1) % POI_COUNT]; i = (i + 1) % s->count)
                n = appendPoint(&c, n, &cap, s->contour[i * 2], s->contour[i * 2 + 1]);
        }
    }
    setContour(s, c, n);
}

JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPSnakeHelper_SnakeWrapperPrepareEdition(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) env; (void) thiz;
    if (S(ptr))
        clearMoving(S(ptr));
}

/* Switches between pulling (1) and pushing (-1); returns the new direction. */
JNIEXPORT jdouble JNICALL
Java_com_zenvador_photosequence_CPPSnakeHelper_SnakeWrapperChangeRepelDirection(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) env; (void) thiz;
    if (S(ptr) == NULL)
        return 0;
    S(ptr)->direction = -S(ptr)->direction;
    return S(ptr)->direction;
}

/* Moves the contour points within the brush at volcano {x, y} towards it (or away from it),
 * more near its centre. */
JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPSnakeHelper_SnakeWrapperVolcanoCorrect(JNIEnv *env, jobject thiz, jlong ptr,
        jdoubleArray volcano, jdouble strength) {
    Snake *s = S(ptr);
    double v[2], radius;
    int i;
    (void) thiz;
    if (s == NULL || volcano == NULL || (*env)->GetArrayLength(env, volcano) < 2 || strength <= 0)
        return;
    (*env)->GetDoubleArrayRegion(env, volcano, 0, 2, v);
    radius = BRUSH_RADIUS_TIMES_STRENGTH / strength;
    clearMoving(s);
    s->moving = malloc((s->count > 0 ? s->count : 1) * 3 * sizeof(double));
    if (s->moving == NULL)
        return;
    for (i = 0; i < s->count; i++) {
        double *p = s->contour + i * 2;
        double dx = v[0] - p[0], dy = v[1] - p[1], d = hypot(dx, dy), w, move;
        if (d >= radius)
            continue;
        w = 1 - d / radius;
        move = BRUSH_STEP * strength * w;
        if (s->direction > 0) {
            if (move > d)
                move = d;
        } else if (d + move > radius) {
            move = radius - d;
        }
        if (d > 0) {
            p[0] += s->direction * dx / d * move;
            p[1] += s->direction * dy / d * move;
        }
        s->moving[s->movingCount * 3] = p[0];
        s->moving[s->movingCount * 3 + 1] = p[1];
        s->moving[s->movingCount * 3 + 2] = w;
        s->movingCount++;
    }
}

JNIEXPORT jboolean JNICALL
Java_com_zenvador_photosequence_CPPSnakeHelper_SnakeWrapperIsReadyForDisplay(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) env; (void) thiz;
    return S(ptr) && S(ptr)->count > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPSnakeHelper_SnakeWrapperDestructor(JNIEnv *env, jobject thiz, jlong ptr) {
    Snake *s = S(ptr);
    (void) env; (void) thiz;
    if (s == NULL)
        return;
    free(s->contour);
    free(s->moving);
    free(s);
}
