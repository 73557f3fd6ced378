/*
 * Stand-in for the native library "poi-jni", the body points-of-interest detector behind
 * com.zenvador.photosequence.CPPPOIHelper.
 *
 * Plain C, libc and libm only; no image analysis. It places the ten front points
 * (POI_Front_Top .. POI_Front_Inseam, ids 0-9) by body proportions:
 *   - initPOI: from the face box (top of the head, centre line) and the feet line;
 *   - fakePOI: from the image size alone (head at 10%, feet at 85% of its height, centred);
 *     with no image, the size the feet line implies.
 * The body's right side is on the image's left. The image size is read from the header of the
 * front cv::Mat whose address the Java side passes (int flags, int dims, int rows, int cols at
 * its start). Ids outside 0-9 give {-1, -1}.
 */

#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define POI_COUNT 10

#define POI_Top 0
#define POI_NeckLeft 1
#define POI_NeckRight 2
#define POI_ArmPitLeft 3
#define POI_ArmPitRight 4
#define POI_FingerLeft 5
#define POI_FingerRight 6
#define POI_FootLeft 7
#define POI_FootRight 8
#define POI_Inseam 9

/* The start of cv::Mat. */
typedef struct {
    int flags;
    int dims;
    int rows;
    int cols;
} MatHeader;

typedef struct {
    int imageType;
    int width;
    int height;
    int feetLine;
    int hasFace;
    double face[4]; /* x, y, width, height */
    double poi[POI_COUNT][2];
} POI;

/* Offsets from the centre line, as fractions of the body height (top of head to feet), and the
 * height from the top of the head, same unit. The Left points mirror the Right ones. */
static const double SHAPE[POI_COUNT][2] = {
    {0.00, 0.00},   /* top */
    {0.05, 0.17},   /* neck left */
    {-0.05, 0.17},  /* neck right */
    {0.11, 0.27},   /* armpit left */
    {-0.11, 0.27},  /* armpit right */
    {0.28, 0.48},   /* finger left */
    {-0.28, 0.48},  /* finger right */
    {0.10, 1.00},   /* foot left */
    {-0.10, 1.00},  /* foot right */
    {0.00, 0.50}    /* inseam */
};

static POI *P(jlong ptr) {
    return (POI *) (intptr_t) ptr;
}

static double clamp(double v, double lo, double hi) {
    return v < lo ? lo : v > hi ? hi : v;
}

/* Points kept inside the image; with no image size, no bound. */
static void place(POI *p, double centreX, double topY, double feetY) {
    double body = feetY - topY;
    double maxX = p->width > 0 ? p->width - 1 : HUGE_VAL, maxY = p->height > 0 ? p->height - 1 : HUGE_VAL;
    int i;
    for (i = 0; i < POI_COUNT; i++) {
        p->poi[i][0] = clamp(centreX + SHAPE[i][0] * body, 0, maxX);
        p->poi[i][1] = clamp(topY + SHAPE[i][1] * body, 0, maxY);
    }
}

JNIEXPORT jlong JNICALL
Java_com_zenvador_photosequence_CPPPOIHelper_POIWrapperConstructor(JNIEnv *env, jobject thiz, jint imageType) {
    POI *p = calloc(1, sizeof(POI));
    (void) env; (void) thiz;
    if (p == NULL)
        return 0;
    p->imageType = imageType;
    return (jlong) (intptr_t) p;
}

/* Keeps the front image's size. */
JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPPOIHelper_POIWrapperSetImages(JNIEnv *env, jobject thiz, jlong ptr, jlong front, jlong side,
        jlong notflipped) {
    POI *p = P(ptr);
    const MatHeader *m = (const MatHeader *) (intptr_t) front;
    (void) env; (void) thiz; (void) side; (void) notflipped;
    if (p == NULL || m == NULL)
        return;
    p->width = m->cols > 0 ? m->cols : 0;
    p->height = m->rows > 0 ? m->rows : 0;
}

/* {x, y, width, height} of the face in the front image. */
JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPPOIHelper_POIWrapperSetFacePosition(JNIEnv *env, jobject thiz, jlong ptr, jdoubleArray rect) {
    POI *p = P(ptr);
    (void) thiz;
    if (p == NULL || rect == NULL || (*env)->GetArrayLength(env, rect) < 4)
        return;
    (*env)->GetDoubleArrayRegion(env, rect, 0, 4, p->face);
    p->hasFace = 1;
}

JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPPOIHelper_POIWrapperSetCurrentImageType(JNIEnv *env, jobject thiz, jlong ptr, jint imageType) {
    (void) env; (void) thiz;
    if (P(ptr))
        P(ptr)->imageType = imageType;
}

JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPPOIHelper_POIWrapperSetFeetLine(JNIEnv *env, jobject thiz, jlong ptr, jint y) {
    (void) env; (void) thiz;
    if (P(ptr))
        P(ptr)->feetLine = y;
}

JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPPOIHelper_POIWrapperFakePOI(JNIEnv *env, jobject thiz, jlong ptr);

/* From the face box and the feet line: the head's top is a sixth of the face above the box,
 * the centre line through the face's middle. Without a face or feet line, as fakePOI. */
JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPPOIHelper_POIWrapperInitPOI(JNIEnv *env, jobject thiz, jlong ptr) {
    POI *p = P(ptr);
    double top;
    if (p == NULL)
        return;
    top = p->face[1] - p->face[3] / 6;
    if (!p->hasFace || p->feetLine <= 0 || top < 0 || p->feetLine <= top) {
        Java_com_zenvador_photosequence_CPPPOIHelper_POIWrapperFakePOI(env, thiz, ptr);
        return;
    }
    place(p, p->face[0] + p->face[2] / 2, top, p->feetLine);
}

JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPPOIHelper_POIWrapperFakePOI(JNIEnv *env, jobject thiz, jlong ptr) {
    POI *p = P(ptr);
    (void) env; (void) thiz;
    double w = p ? p->width : 0, h = p ? p->height : 0;
    if (p == NULL)
        return;
    if (h <= 0) { /* no image: the size the feet line implies (85% of the height, 3:4) */
        h = p->feetLine / 0.85;
        w = 0.75 * h;
    }
    place(p, w / 2.0, 0.10 * h, 0.85 * h);
}

/* {x, y} of point id, or {-1, -1} outside 0-9. */
JNIEXPORT jdoubleArray JNICALL
Java_com_zenvador_photosequence_CPPPOIHelper_POIWrapperGetPOIPosition(JNIEnv *env, jobject thiz, jlong ptr, jint id) {
    POI *p = P(ptr);
    double xy[2] = {-1, -1};
    jdoubleArray arr = (*env)->NewDoubleArray(env, 2);
    (void) thiz;
    if (p != NULL && id >= 0 && id < POI_COUNT) {
        xy[0] = p->poi[id][0];
        xy[1] = p->poi[id][1];
    }
    (*env)->SetDoubleArrayRegion(env, arr, 0, 2, xy);
    return arr;
}

JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPPOIHelper_POIWrapperSetFrontPOIPosition(JNIEnv *env, jobject thiz, jlong ptr, jint id,
        jdoubleArray point) {
    POI *p = P(ptr);
    (void) thiz;
    if (p == NULL || id < 0 || id >= POI_COUNT || point == NULL || (*env)->GetArrayLength(env, point) < 2)
        return;
    (*env)->GetDoubleArrayRegion(env, point, 0, 2, p->poi[id]);
}

JNIEXPORT void JNICALL
Java_com_zenvador_photosequence_CPPPOIHelper_POIWrapperDestructor(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) env; (void) thiz;
    free(P(ptr));
}
