/*
 * Stand-in for the native library "human-jni", the human body engine behind
 * com.zenvador.zenvador.integrationCPP.CPPHuman (its 22 native methods).
 *
 * Plain C, libc and libm only. It reads the stand-ins' body-file format:
 *   .hcd  one text line  gender=F;height_mm=1680;weight_g=60000
 *   .hcf  one text line  hair=1
 * and keeps gender, height, weight and hair per handle. Everything else is computed from them:
 *   - the body is a lathe: elliptic cross-sections whose half-width and half-depth follow a
 *     per-gender profile (fractions of the stature at fractions of the stature), widened by
 *     sqrt(BMI / reference BMI); below the crotch the section is both legs side by side;
 *   - the mesh is that surface, closed by a pole at the feet and one at the top of the head,
 *     centred on the origin (y from -height/2 to +height/2), with normals, texture coordinates
 *     and triangle indices; hair and clothes have no mesh and their GLDataSolid stay empty;
 *   - girths are ellipse perimeters of the section at the height asked (one leg below the
 *     crotch, tilted cut planes lengthen the depth axis), heights are spans, and the right arm
 *     (not part of the mesh) is a tapered cylinder hanging from the shoulder.
 * A handle of 0 (the Java side passes it after release()) gives neutral values.
 *
 * Measurement points (NEDimension.WSPoints, the five numbers P1, P2, P3, R1, R2 per point):
 *   P3 = 0: a point on the body surface, P1 + R1 = height fraction * ENC_RINGS,
 *           P2 + R2 = angle around the body / 2pi * ENC_SEGS;
 *   P3 = 1: a point on the right arm, R1 = ratio from shoulder to wrist, R2 = tilt of the cut.
 */

#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ENC_RINGS 64
#define ENC_SEGS 48

#define T_CROTCH 0.47
#define T_WAIST 0.62
#define T_HIPS 0.52
#define T_SHOULDER 0.81
#define T_NECK 0.85
#define T_HEAD 0.86
#define T_ARM_BASE 0.80

#define ARM_LENGTH_RATIO 0.33
#define ARM_ANGLE_DEG 12.0

#define GROUP_LEGS 1
#define GROUP_TRUNK 2
#define GROUP_HEAD 3
#define GROUP_ARM 4

#define MEASURE_EMPTY "empty_0"
#define MEASURE_HEIGHTS "MeasureType_Heights"
#define MEASURE_CIRCUMFERENCES "MeasureType_Circumferences"
#define MEASURE_DISTANCES "MeasureType_Distances"

typedef struct {
    double t; /* fraction of the stature from the feet */
    double a; /* half-width (x), fraction of the stature; both legs below the crotch */
    double b; /* half-depth (z), fraction of the stature */
} Level;

static const Level LEVELS_F[] = {
    {0.000, 0.050, 0.040}, {0.040, 0.042, 0.021}, {0.190, 0.070, 0.031}, {0.280, 0.068, 0.033},
    {0.420, 0.108, 0.050}, {0.470, 0.106, 0.062}, {0.520, 0.107, 0.071}, {0.570, 0.092, 0.068},
    {0.620, 0.077, 0.057}, {0.690, 0.080, 0.060}, {0.720, 0.089, 0.080}, {0.760, 0.095, 0.066},
    {0.810, 0.113, 0.058}, {0.835, 0.045, 0.040}, {0.850, 0.031, 0.031}, {0.875, 0.040, 0.045},
    {0.930, 0.046, 0.056}, {0.985, 0.028, 0.032}, {1.000, 0.000, 0.000}
};

static const Level LEVELS_M[] = {
    {0.000, 0.050, 0.040}, {0.040, 0.044, 0.022}, {0.190, 0.072, 0.032}, {0.280, 0.068, 0.033},
    {0.420, 0.100, 0.048}, {0.470, 0.100, 0.058}, {0.520, 0.100, 0.065}, {0.570, 0.092, 0.064},
    {0.620, 0.085, 0.060}, {0.690, 0.094, 0.066}, {0.720, 0.100, 0.068}, {0.760, 0.104, 0.066},
    {0.810, 0.125, 0.060}, {0.835, 0.048, 0.044}, {0.850, 0.034, 0.034}, {0.875, 0.042, 0.047},
    {0.930, 0.046, 0.056}, {0.985, 0.028, 0.032}, {1.000, 0.000, 0.000}
};

#define LEVEL_COUNT ((int) (sizeof(LEVELS_F) / sizeof(LEVELS_F[0])))

/* BMI of the profiles above: 60 kg at 1.68 m, 75 kg at 1.78 m. */
#define BMI_REF_F 21.3
#define BMI_REF_M 23.7

typedef struct {
    int gender;     /* 0 woman, 1 man */
    double height;  /* m */
    double weight;  /* kg */
    int hair;
    int subdivided;
    int kinematicType;
} Human;

/* Arm radius (fraction of the stature) along the arm, shoulder 0 to wrist 1. */
static const double ARM_S[] = {0.0, 0.2, 0.45, 1.0};
static const double ARM_R[] = {0.034, 0.0256, 0.022, 0.0142};

typedef enum { K_HEIGHT, K_GIRTH, K_ARM, K_SPAN, K_SLEEVE, K_ARMLEN, K_CROTCH, K_RISE, K_FOOT } Kind;

typedef struct {
    const char *code;
    Kind kind;
    double p0;
    double p1;
} CodeDef;

static const CodeDef CODES[] = {
    {"hStature", K_HEIGHT, 0.0, 1.0},
    {"HInseam", K_HEIGHT, 0.0, T_CROTCH},
    {"CAnkle", K_GIRTH, 0.04, 0},
    {"CCalf", K_GIRTH, 0.19, 0},
    {"CKnee", K_GIRTH, 0.28, 0},
    {"CThigh", K_GIRTH, 0.42, 0},
    {"CHips", K_GIRTH, T_HIPS, 0},
    {"CLowWaist", K_GIRTH, 0.57, 0},
    {"CWaist", K_GIRTH, T_WAIST, 0},
    {"CUBreast", K_GIRTH, 0.69, 0},
    {"CChest", K_GIRTH, 0.74, 0},
    {"CBust", K_GIRTH, 0.72, 0},
    {"CNeck", K_GIRTH, T_NECK, 0},
    {"CUpperArm", K_ARM, 0.0, 0},
    {"CBiceps", K_ARM, 0.2, 0},
    {"CElbow", K_ARM, 0.45, 0},
    {"CWrist", K_ARM, 0.97, 0},
    {"Pro_Tailor_ShoulderSpan_AVG", K_SPAN, 0, 0},
    {"Pro_Tailor_SleeveLength_AVG", K_SLEEVE, 0, 0},
    {"Pro_Tailor_ArmLength_AVG", K_ARMLEN, 0, 0},
    {"DCrotch", K_CROTCH, 0, 0},
    {"DRiseF", K_RISE, 0, 0},
    {"LFoot", K_FOOT, 0, 0}
};

#define CODE_COUNT ((int) (sizeof(CODES) / sizeof(CODES[0])))

/* ---------------------------------------------------------------------------------------------
 * Body shape
 * -------------------------------------------------------------------------------------------*/

static double widthFactor(const Human *h) {
    double bmi, ref;
    if (h->height <= 0 || h->weight <= 0)
        return 1.0;
    bmi = h->weight / (h->height * h->height);
    ref = h->gender == 0 ? BMI_REF_F : BMI_REF_M;
    return sqrt(bmi / ref);
}

/* Section at height fraction t: half-width a and half-depth b in metres. */
static void section(const Human *h, double t, double *a, double *b) {
    const Level *lv = h->gender == 0 ? LEVELS_F : LEVELS_M;
    double f, u;
    int i;

    if (t < 0) t = 0;
    if (t > 1) t = 1;
    for (i = 0; i < LEVEL_COUNT - 2 && t > lv[i + 1].t; i++) {
    }
    u = (t - lv[i].t) / (lv[i + 1].t - lv[i].t);
    f = t < T_HEAD ? widthFactor(h) : 1.0;
    *a = (lv[i].a + (lv[i + 1].a - lv[i].a) * u) * h->height * f;
    *b = (lv[i].b + (lv[i + 1].b - lv[i].b) * u) * h->height * f;
}

static double bottomY(const Human *h) {
    return -h->height / 2.0;
}

static double yToT(const Human *h, double y) {
    if (h->height <= 0)
        return 0;
    return (y - bottomY(h)) / h->height;
}

static void surfacePoint(const Human *h, double t, double phi, double p[3]) {
    double a, b;
    section(h, t, &a, &b);
    p[0] = a * cos(phi);
    p[1] = bottomY(h) + t * h->height;
    p[2] = b * sin(phi);
}

/* Ramanujan's perimeter of an ellipse with half-axes a and b. */
static double ellipsePerimeter(double a, double b) {
    double s = a + b, hh;
    if (s <= 0)
        return 0;
    hh = (a - b) * (a - b) / (s * s);
    return M_PI * s * (1 + 3 * hh / (10 + sqrt(4 - 3 * hh)));
}

static double clampCos(double c) {
    c = fabs(c);
    return c < 0.2 ? 0.2 : c;
}

/* Girth at height fraction t, cut plane tilted by tilt radians about the x axis. */
static double bodyGirth(const Human *h, double t, double tilt, double *ca, double *cb, double *cx) {
    double a, b;
    section(h, t, &a, &b);
    *cx = 0;
    if (t < T_CROTCH) { /* one leg: the right one */
        a /= 2;
        *cx = -a;
    }
    *ca = a;
    *cb = b / clampCos(cos(tilt));
    return ellipsePerimeter(*ca, *cb);
}

static double armRadius(const Human *h, double s) {
    int i;
    double u, r;
    if (s < 0) s = 0;
    if (s > 1) s = 1;
    for (i = 0; i < 2 && s > ARM_S[i + 1]; i++) {
    }
    u = (s - ARM_S[i]) / (ARM_S[i + 1] - ARM_S[i]);
    r = (ARM_R[i] + (ARM_R[i + 1] - ARM_R[i]) * u) * h->height * widthFactor(h);
    return h->gender == 0 ? r : r * 1.1;
}

/* Right arm: base (shoulder) and vector to the wrist. */
static void rightArm(const Human *h, double base[3], double vec[3]) {
    double a, b, len = ARM_LENGTH_RATIO * h->height, ang = ARM_ANGLE_DEG * M_PI / 180.0;
    section(h, T_SHOULDER, &a, &b);
    base[0] = -(a - armRadius(h, 0));
    base[1] = bottomY(h) + T_ARM_BASE * h->height;
    base[2] = 0;
    vec[0] = -sin(ang) * len;
    vec[1] = -cos(ang) * len;
    vec[2] = 0;
}

static int groupForT(double t) {
    if (t < T_CROTCH)
        return GROUP_LEGS;
    if (t < T_NECK - 0.02)
        return GROUP_TRUNK;
    return GROUP_HEAD;
}

/* ---------------------------------------------------------------------------------------------
 * Mesh
 * -------------------------------------------------------------------------------------------*/

typedef struct {
    int vertexCount;
    int indexCount;
    float *pos;
    float *nrm;
    float *tex;
    int *idx;
} Mesh;

static void meshFree(Mesh *m) {
    free(m->pos);
    free(m->nrm);
    free(m->tex);
    free(m->idx);
}

static int meshBuild(const Human *h, Mesh *m) {
    int rings = h->subdivided ? ENC_RINGS : ENC_RINGS / 2;
    int segs = h->subdivided ? ENC_SEGS : ENC_SEGS / 2;
    int row = segs + 1;
    int bottom = rings * row, top = bottom + 1;
    int i, j, k, n = 0;
    double topT = LEVELS_F[LEVEL_COUNT - 2].t;

    m->vertexCount = rings * row + 2;
    m->indexCount = ((rings - 1) * segs * 2 + segs * 2) * 3;
    m->pos = calloc(m->vertexCount * 3, sizeof(float));
    m->nrm = calloc(m->vertexCount * 3, sizeof(float));
    m->tex = calloc(m->vertexCount * 2, sizeof(float));
    m->idx = calloc(m->indexCount, sizeof(int));
    if (!m->pos || !m->nrm || !m->tex || !m->idx) {
        meshFree(m);
        return 0;
    }

    for (i = 0; i < rings; i++) {
        double t = topT * i / (rings - 1);
        for (j = 0; j <= segs; j++) {
            double p[3];
            int v = i * row + j;
            surfacePoint(h, t, j == segs ? 0 : 2 * M_PI * j / segs, p); /* the seam copy at the same place */
            m->pos[v * 3] = (float) p[0];
            m->pos[v * 3 + 1] = (float) p[1];
            m->pos[v * 3 + 2] = (float) p[2];
            m->tex[v * 2] = (float) j / segs;
            m->tex[v * 2 + 1] = (float) t;
        }
    }
    m->pos[bottom * 3 + 1] = (float) bottomY(h);
    m->tex[bottom * 2] = 0.5f;
    m->pos[top * 3 + 1] = (float) (bottomY(h) + h->height);
    m->tex[top * 2] = 0.5f;
    m->tex[top * 2 + 1] = 1.0f;

    for (i = 0; i < rings - 1; i++) {
        for (j = 0; j < segs; j++) {
            int v00 = i * row + j, v01 = v00 + 1, v10 = v00 + row, v11 = v10 + 1;
            m->idx[n++] = v00; m->idx[n++] = v10; m->idx[n++] = v01;
            m->idx[n++] = v01; m->idx[n++] = v10; m->idx[n++] = v11;
        }
    }
    for (j = 0; j < segs; j++) {
        int last = (rings - 1) * row;
        m->idx[n++] = bottom; m->idx[n++] = j; m->idx[n++] = j + 1;
        m->idx[n++] = top; m->idx[n++] = last + j + 1; m->idx[n++] = last + j;
    }

    /* Vertex normals: sum of the face normals around each vertex, seam copies joined. */
    for (k = 0; k < m->indexCount; k += 3) {
        float *p0 = m->pos + m->idx[k] * 3, *p1 = m->pos + m->idx[k + 1] * 3, *p2 = m->pos + m->idx[k + 2] * 3;
        float e1[3], e2[3], c[3];
        int q, r;
        for (q = 0; q < 3; q++) {
            e1[q] = p1[q] - p0[q];
            e2[q] = p2[q] - p0[q];
        }
        c[0] = e1[1] * e2[2] - e1[2] * e2[1];
        c[1] = e1[2] * e2[0] - e1[0] * e2[2];
        c[2] = e1[0] * e2[1] - e1[1] * e2[0];
        for (r = 0; r < 3; r++)
            for (q = 0; q < 3; q++)
                m->nrm[m->idx[k + r] * 3 + q] += c[q];
    }
    for (i = 0; i < rings; i++) {
        int v0 = i * row, v1 = i * row + segs;
        for (k = 0; k < 3; k++) {
            float s = m->nrm[v0 * 3 + k] + m->nrm[v1 * 3 + k];
            m->nrm[v0 * 3 + k] = s;
            m->nrm[v1 * 3 + k] = s;
        }
    }
    for (k = 0; k < m->vertexCount; k++) {
        float *v = m->nrm + k * 3;
        float l = sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (l > 0) {
            v[0] /= l;
            v[1] /= l;
            v[2] /= l;
        }
    }
    return 1;
}

/* ---------------------------------------------------------------------------------------------
 * JNI helpers
 * -------------------------------------------------------------------------------------------*/

static Human *H(jlong ptr) {
    return (Human *) (intptr_t) ptr;
}

static void setFloatArrayField(JNIEnv *env, jobject obj, const char *name, const float *v, int n) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "[F");
    jfloatArray arr = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, arr, 0, n, v);
    (*env)->SetObjectField(env, obj, f, arr);
}

static void setIntArrayField(JNIEnv *env, jobject obj, const char *name, const int *v, int n) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "[I");
    jintArray arr = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, arr, 0, n, (const jint *) v);
    (*env)->SetObjectField(env, obj, f, arr);
}

static void setDoubleField(JNIEnv *env, jobject obj, const char *name, double v) {
    (*env)->SetDoubleField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "D"), v);
}

static void setIntField(JNIEnv *env, jobject obj, const char *name, int v) {
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"), v);
}

static int getIntField(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"));
}

static void setBoolField(JNIEnv *env, jobject obj, const char *name, int v) {
    (*env)->SetBooleanField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Z"),
                            v ? JNI_TRUE : JNI_FALSE);
}

static void setMeasureType(JNIEnv *env, jobject dim, const char *constant) {
    const char *sig = "Lcom/zenvador/zenvador/models/NEDimension$MeasureType;";
    jclass enumClass = (*env)->FindClass(env, "com/zenvador/zenvador/models/NEDimension$MeasureType");
    jobject value = (*env)->GetStaticObjectField(env, enumClass, (*env)->GetStaticFieldID(env, enumClass, constant, sig));
    (*env)->SetObjectField(env, dim, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, dim), "type", sig), value);
}

static void setDoubles(JNIEnv *env, jdoubleArray arr, const double *v, int n) {
    if (arr == NULL || (*env)->GetArrayLength(env, arr) < n)
        return;
    (*env)->SetDoubleArrayRegion(env, arr, 0, n, v);
}

static int getDoubles(JNIEnv *env, jdoubleArray arr, double *v, int n) {
    if (arr == NULL || (*env)->GetArrayLength(env, arr) < n)
        return 0;
    (*env)->GetDoubleArrayRegion(env, arr, 0, n, v);
    return 1;
}

/* A straight line between two points, for a height or a distance. */
static void lineSegment(JNIEnv *env, jobject line, const double p0[3], const double p1[3]) {
    float pos[6];
    int idx[2] = {0, 1}, k;
    if (line == NULL)
        return;
    for (k = 0; k < 3; k++) {
        pos[k] = (float) p0[k];
        pos[3 + k] = (float) p1[k];
    }
    setFloatArrayField(env, line, "positionData", pos, 6);
    setIntArrayField(env, line, "indexData", idx, 2);
}

#define LOOP_POINTS 48

/* A closed loop centred on c, along the unit vectors u (half-axis ra) and w (half-axis rb). */
static void lineLoop(JNIEnv *env, jobject line, const double c[3], const double u[3], double ra,
                     const double w[3], double rb) {
    float pos[LOOP_POINTS * 3];
    int idx[LOOP_POINTS * 2], i, k;
    if (line == NULL)
        return;
    for (i = 0; i < LOOP_POINTS; i++) {
        double phi = 2 * M_PI * i / LOOP_POINTS;
        for (k = 0; k < 3; k++)
            pos[i * 3 + k] = (float) (c[k] + u[k] * ra * cos(phi) + w[k] * rb * sin(phi));
        idx[i * 2] = i;
        idx[i * 2 + 1] = (i + 1) % LOOP_POINTS;
    }
    setFloatArrayField(env, line, "positionData", pos, LOOP_POINTS * 3);
    setIntArrayField(env, line, "indexData", idx, LOOP_POINTS * 2);
}

/* WSPoints encoding of a body surface point (t, phi), see the header comment. */
static void encodeSurface(double t, double phi, double out[5]) {
    double rt, rp;
    if (t < 0) t = 0;
    if (t > 1) t = 1;
    phi = fmod(phi, 2 * M_PI);
    if (phi < 0) phi += 2 * M_PI;
    rt = t * ENC_RINGS;
    rp = phi / (2 * M_PI) * ENC_SEGS;
    out[0] = floor(rt);
    out[1] = floor(rp);
    out[2] = 0;
    out[3] = rt - floor(rt);
    out[4] = rp - floor(rp);
}

static void decodeSurface(const Human *h, const double in[5], double p[3]) {
    surfacePoint(h, (in[0] + in[3]) / ENC_RINGS, (in[1] + in[4]) / ENC_SEGS * 2 * M_PI, p);
}

/* ---------------------------------------------------------------------------------------------
 * Measurements shared by the dimension methods
 * -------------------------------------------------------------------------------------------*/

static double heightSpan(JNIEnv *env, const Human *h, double y0, double y1, jobject line, double ws[10]) {
    double t0 = yToT(h, y0), t1 = yToT(h, y1), p0[3], p1[3];
    double front = 1.5 * M_PI;
    surfacePoint(h, t0, front, p0);
    surfacePoint(h, t1, front, p1);
    lineSegment(env, line, p0, p1);
    encodeSurface(t0, front, ws);
    encodeSurface(t1, front, ws + 5);
    return fabs(y1 - y0);
}

static double girthAt(JNIEnv *env, const Human *h, double y, double tilt, jobject line, double ws[10]) {
    double a, b, cx, len, t = yToT(h, y), da, db;
    double c[3], u[3] = {1, 0, 0}, w[3];
    if (tilt > 1.4) tilt = 1.4;
    if (tilt < -1.4) tilt = -1.4;
    len = bodyGirth(h, t, tilt, &a, &b, &cx);
    c[0] = cx;
    c[1] = y;
    c[2] = 0;
    w[0] = 0;
    w[1] = sin(tilt);
    w[2] = -cos(tilt);
    lineLoop(env, line, c, u, a, w, b);
    section(h, t, &da, &db);
    encodeSurface(yToT(h, y + tan(tilt) * db), 1.5 * M_PI, ws);
    encodeSurface(yToT(h, y - tan(tilt) * db), 0.5 * M_PI, ws + 5);
    return len;
}

static double armGirth(JNIEnv *env, const Human *h, double s, double tilt, jobject line, double ws[10]) {
    double base[3], vec[3], c[3], axis[3], u[3] = {0, 0, 1}, w[3], r, len;
    int k;
    rightArm(h, base, vec);
    len = sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
    for (k = 0; k < 3; k++) {
        c[k] = base[k] + vec[k] * s;
        axis[k] = vec[k] / len;
    }
    /* w: in the x/y plane, across the arm, leaning along it by the tilt */
    w[0] = -axis[1] * cos(tilt) + axis[0] * sin(tilt);
    w[1] = axis[0] * cos(tilt) + axis[1] * sin(tilt);
    w[2] = 0;
    r = armRadius(h, s);
    lineLoop(env, line, c, u, r, w, r / clampCos(cos(tilt)));
    ws[0] = 0; ws[1] = 0; ws[2] = 1; ws[3] = s; ws[4] = tilt;
    ws[5] = 0; ws[6] = 0; ws[7] = 1; ws[8] = s; ws[9] = tilt;
    return ellipsePerimeter(r, r / clampCos(cos(tilt)));
}

static double armLength(const Human *h) {
    return ARM_LENGTH_RATIO * h->height;
}

static double shoulderSpan(const Human *h) {
    double a, b;
    section(h, T_SHOULDER, &a, &b);
    return 2 * a;
}

static double sleeveLength(const Human *h) {
    double as, bs, an, bn;
    section(h, T_SHOULDER, &as, &bs);
    section(h, T_NECK, &an, &bn);
    return (as - an) + armLength(h);
}

static double frontRise(const Human *h) {
    double a, b;
    section(h, T_HIPS, &a, &b);
    return (T_WAIST - T_CROTCH) * h->height + b / 2;
}

static double crotchLength(const Human *h) {
    double a, b;
    section(h, T_HIPS, &a, &b);
    return 2 * (T_WAIST - T_CROTCH) * h->height + 2 * b;
}

/* ---------------------------------------------------------------------------------------------
 * Native methods of CPPHuman
 * -------------------------------------------------------------------------------------------*/

JNIEXPORT jlong JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanWrapperConstructor(JNIEnv *env, jobject thiz) {
    Human *h = calloc(1, sizeof(Human));
    (void) env; (void) thiz;
    if (h == NULL)
        return 0;
    h->gender = 0;
    h->height = 1.68;
    h->weight = 60.0;
    return (jlong) (intptr_t) h;
}

/* The engine's model folder: this stand-in has no model to read from it. */
JNIEXPORT void JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanWrapperInit(JNIEnv *env, jobject thiz, jlong ptr, jstring folder) {
    (void) env; (void) thiz; (void) ptr; (void) folder;
}

JNIEXPORT void JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanWrapperDestructor(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) env; (void) thiz;
    free(H(ptr));
}

static int readLine(JNIEnv *env, jstring path, char *buf, size_t size) {
    const char *p;
    FILE *f;
    size_t n;
    if (path == NULL)
        return 0;
    p = (*env)->GetStringUTFChars(env, path, NULL);
    f = fopen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL)
        return 0;
    n = fread(buf, 1, size - 1, f);
    buf[n] = 0;
    fclose(f);
    return 1;
}

/* Reads gender=F|M;height_mm=N;weight_g=N. Keys not in the file keep their value. */
JNIEXPORT void JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanReadHCDFile(JNIEnv *env, jobject thiz, jlong ptr, jstring path, jint method) {
    Human *h = H(ptr);
    char buf[512], *tok, *save = NULL;
    (void) thiz; (void) method;
    if (h == NULL || !readLine(env, path, buf, sizeof(buf)))
        return;
    for (tok = strtok_r(buf, ";\r\n", &save); tok != NULL; tok = strtok_r(NULL, ";\r\n", &save)) {
        char *eq = strchr(tok, '=');
        if (eq == NULL)
            continue;
        *eq = 0;
        if (strcmp(tok, "gender") == 0)
            h->gender = (eq[1] == 'M' || eq[1] == 'm') ? 1 : 0;
        else if (strcmp(tok, "height_mm") == 0 && atof(eq + 1) > 0)
            h->height = atof(eq + 1) / 1000.0;
        else if (strcmp(tok, "weight_g") == 0 && atof(eq + 1) > 0)
            h->weight = atof(eq + 1) / 1000.0;
    }
}

/* 0 woman, 1 man (CPPHelper reads 0 as female). */
JNIEXPORT jint JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanGetGender(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) env; (void) thiz;
    return H(ptr) ? H(ptr)->gender : 0;
}

JNIEXPORT void JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanReadHCFFile(JNIEnv *env, jobject thiz, jlong ptr, jstring path) {
    Human *h = H(ptr);
    char buf[128], *p;
    (void) thiz;
    if (h == NULL || !readLine(env, path, buf, sizeof(buf)))
        return;
    p = strstr(buf, "hair=");
    if (p != NULL)
        h->hair = atoi(p + 5);
}

JNIEXPORT void JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanSetNoHair(JNIEnv *env, jobject thiz, jlong ptr) {
    (void) env; (void) thiz;
    if (H(ptr))
        H(ptr)->hair = 0;
}

JNIEXPORT jstring JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanGetDebug(JNIEnv *env, jobject thiz, jlong ptr) {
    Human *h = H(ptr);
    char buf[128];
    (void) thiz;
    if (h == NULL)
        return (*env)->NewStringUTF(env, "");
    snprintf(buf, sizeof(buf), "gender=%c;height_mm=%d;weight_g=%d;hair=%d", h->gender == 0 ? 'F' : 'M',
             (int) lround(h->height * 1000), (int) lround(h->weight * 1000), h->hair);
    return (*env)->NewStringUTF(env, buf);
}

/* Subdivided: the finer mesh (ENC_RINGS rings of ENC_SEGS segments), else half of each. */
JNIEXPORT void JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanSetIsSubdivided(JNIEnv *env, jobject thiz, jlong ptr, jboolean on) {
    (void) env; (void) thiz;
    if (H(ptr))
        H(ptr)->subdivided = on ? 1 : 0;
}

/* Fills the body mesh; hair, top and bottom are left as they are (no mesh). */
JNIEXPORT void JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanExtraComputeTriangleVertexData(JNIEnv *env, jobject thiz, jlong ptr,
        jobject body, jobject hair, jobject top, jobject bottom) {
    Human *h = H(ptr);
    Mesh m;
    (void) thiz; (void) hair; (void) top; (void) bottom;
    if (h == NULL || body == NULL || !meshBuild(h, &m))
        return;
    setFloatArrayField(env, body, "positionData", m.pos, m.vertexCount * 3);
    setFloatArrayField(env, body, "normalData", m.nrm, m.vertexCount * 3);
    setFloatArrayField(env, body, "textureData", m.tex, m.vertexCount * 2);
    setIntArrayField(env, body, "indexData", m.idx, m.indexCount);
    meshFree(&m);
}

/* [0..2] box size x, y, z; [3] stature; [4] 0; [5..7] minimum corner; all in metres. */
JNIEXPORT jdoubleArray JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanExtraComputeModelBox(JNIEnv *env, jobject thiz, jlong ptr) {
    Human *h = H(ptr);
    double box[8] = {0, 0, 0, 0, 0, 0, 0, 0}, maxA = 0, maxB = 0;
    jdoubleArray arr = (*env)->NewDoubleArray(env, 8);
    int i;
    (void) thiz;
    if (h != NULL) {
        for (i = 0; i < LEVEL_COUNT; i++) {
            double a, b;
            section(h, LEVELS_F[i].t, &a, &b);
            if (a > maxA) maxA = a;
            if (b > maxB) maxB = b;
        }
        box[0] = 2 * maxA;
        box[1] = h->height;
        box[2] = 2 * maxB;
        box[3] = h->height;
        box[5] = -maxA;
        box[6] = bottomY(h);
        box[7] = -maxB;
    }
    (*env)->SetDoubleArrayRegion(env, arr, 0, 8, box);
    return arr;
}

/* The body has no limbs that move, so every pose is accepted and leaves the mesh as it is. */
JNIEXPORT jboolean JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanComputeKinematics(JNIEnv *env, jobject thiz, jlong ptr, jint type) {
    (void) env; (void) thiz;
    if (H(ptr) == NULL)
        return JNI_FALSE;
    H(ptr)->kinematicType = type;
    return JNI_TRUE;
}

/* Positions of mesh pMesh (0 body; hair and clothes have none: null) in the current pose. */
JNIEXPORT jfloatArray JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanChangeKinematicsPosition(JNIEnv *env, jobject thiz, jlong ptr,
        jint pMesh, jint pRocker) {
    Human *h = H(ptr);
    Mesh m;
    jfloatArray arr;
    (void) thiz; (void) pRocker;
    if (h == NULL || pMesh != 0 || !meshBuild(h, &m))
        return NULL;
    arr = (*env)->NewFloatArray(env, m.vertexCount * 3);
    (*env)->SetFloatArrayRegion(env, arr, 0, m.vertexCount * 3, m.pos);
    meshFree(&m);
    return arr;
}

/* Height fraction of the stature -> height (y) in the model. */
JNIEXPORT jdouble JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanExtraGetRatioHeight(JNIEnv *env, jobject thiz, jlong ptr, jdouble ratio) {
    (void) env; (void) thiz;
    if (H(ptr) == NULL)
        return 0;
    return bottomY(H(ptr)) + ratio * H(ptr)->height;
}

/* Group of a body height (y in the model, as CPPHuman passes it): legs, trunk or head. */
JNIEXPORT jint JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanExtraGetGroupBodyLocalRatio(JNIEnv *env, jobject thiz, jlong ptr, jdouble y) {
    (void) env; (void) thiz;
    if (H(ptr) == NULL)
        return 0;
    return groupForT(yToT(H(ptr), y));
}

JNIEXPORT jint JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanExtraGetGroupArm(JNIEnv *env, jobject thiz) {
    (void) env; (void) thiz;
    return GROUP_ARM;
}

/* [0..2] 0; [3..5] right shoulder (arm base); [6..8] vector from the shoulder to the wrist. */
JNIEXPORT jdoubleArray JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanExtraComputeRightArmParam(JNIEnv *env, jobject thiz, jlong ptr) {
    double p[9] = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    jdoubleArray arr = (*env)->NewDoubleArray(env, 9);
    (void) thiz;
    if (H(ptr) != NULL)
        rightArm(H(ptr), p + 3, p + 6);
    (*env)->SetDoubleArrayRegion(env, arr, 0, 9, p);
    return arr;
}

/* Fills length, type, subType, groupe, convex, axis and lowVal of the named measurement, and
 * its line in pLine1. An unknown code gets length 0 and type empty_0. */
JNIEXPORT void JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanExtraGetDimension(JNIEnv *env, jobject thiz, jlong ptr, jobject dim,
        jstring code, jobject solid, jobject plane, jobject line1, jobject line2) {
    Human *h = H(ptr);
    const CodeDef *def = NULL;
    const char *c;
    double ws[10], len = 0, low = 0, base[3], vec[3], p0[3], p1[3];
    int i;
    (void) thiz; (void) solid; (void) plane; (void) line2;
    if (dim == NULL)
        return;
    if (h != NULL && code != NULL) {
        c = (*env)->GetStringUTFChars(env, code, NULL);
        for (i = 0; i < CODE_COUNT; i++)
            if (strcmp(CODES[i].code, c) == 0)
                def = &CODES[i];
        (*env)->ReleaseStringUTFChars(env, code, c);
    }
    if (def == NULL) {
        setMeasureType(env, dim, MEASURE_EMPTY);
        setDoubleField(env, dim, "length", 0);
        return;
    }

    setIntField(env, dim, "axis", 0);
    setIntField(env, dim, "subType", 2);
    setBoolField(env, dim, "convex", 0);
    switch (def->kind) {
        case K_HEIGHT:
            low = bottomY(h) + def->p0 * h->height;
            len = heightSpan(env, h, low, bottomY(h) + def->p1 * h->height, line1, ws);
            setMeasureType(env, dim, MEASURE_HEIGHTS);
            setIntField(env, dim, "groupe", GROUP_TRUNK);
            break;
        case K_GIRTH:
            low = bottomY(h) + def->p0 * h->height;
            len = girthAt(env, h, low, 0, line1, ws);
            setMeasureType(env, dim, MEASURE_CIRCUMFERENCES);
            setIntField(env, dim, "groupe", groupForT(def->p0));
            setBoolField(env, dim, "convex", 1);
            break;
        case K_ARM:
            len = armGirth(env, h, def->p0, 0, line1, ws);
            rightArm(h, base, vec);
            low = base[1] + vec[1] * def->p0;
            setMeasureType(env, dim, MEASURE_CIRCUMFERENCES);
            setIntField(env, dim, "groupe", GROUP_ARM);
            setIntField(env, dim, "axis", 3);
            setIntField(env, dim, "subType", 4);
            setBoolField(env, dim, "convex", 1);
            break;
        default:
            rightArm(h, base, vec);
            for (i = 0; i < 3; i++) {
                p0[i] = base[i];
                p1[i] = base[i] + vec[i];
            }
            if (def->kind == K_SPAN) {
                len = shoulderSpan(h);
                p1[0] = -p0[0];
                p1[1] = p0[1];
            } else if (def->kind == K_SLEEVE) {
                len = sleeveLength(h);
            } else if (def->kind == K_ARMLEN) {
                len = armLength(h);
            } else if (def->kind == K_FOOT) {
                len = 0.152 * h->height;
                p0[0] = p1[0] = -0.05 * h->height;
                p0[1] = p1[1] = bottomY(h);
                p0[2] = 0.03 * h->height;
                p1[2] = p0[2] - len;
            } else {
                len = def->kind == K_RISE ? frontRise(h) : crotchLength(h);
                surfacePoint(h, T_WAIST, 1.5 * M_PI, p0);
                surfacePoint(h, T_CROTCH, 1.5 * M_PI, p1);
                p1[2] = 0;
            }
            lineSegment(env, line1, p0, p1);
            low = p0[1] < p1[1] ? p0[1] : p1[1];
            setMeasureType(env, dim, MEASURE_DISTANCES);
            setIntField(env, dim, "groupe", def->kind == K_FOOT ? GROUP_LEGS : def->kind == K_CROTCH || def->kind == K_RISE ? GROUP_TRUNK : GROUP_ARM);
            break;
    }
    setDoubleField(env, dim, "length", len);
    setDoubleField(env, dim, "lowVal", low);
}

/* Span between two heights (y in the model); the line runs up the front of the body. */
JNIEXPORT jdouble JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanExtraGetDimensionHeight(JNIEnv *env, jobject thiz, jlong ptr,
        jdouble bottom, jdouble top, jobject solid, jobject plane, jobject line, jdoubleArray wsPoints) {
    double ws[10];
    double len;
    (void) thiz; (void) solid; (void) plane;
    if (H(ptr) == NULL)
        return 0;
    len = heightSpan(env, H(ptr), bottom, top, line, ws);
    setDoubles(env, wsPoints, ws, 10);
    return len;
}

/* Girth through pStart: on the right arm when the dimension's axis is 3, else on the body at
 * the height pStart[1], the cut plane tilted towards pTo. */
JNIEXPORT jdouble JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanExtraGetDimensionCircumferences(JNIEnv *env, jobject thiz, jlong ptr,
        jdoubleArray start, jdoubleArray to, jobject dim, jobject solid, jobject plane, jobject line, jdoubleArray wsPoints) {
    Human *h = H(ptr);
    double s[3], t[3], ws[10], len;
    (void) thiz; (void) solid; (void) plane;
    if (h == NULL || !getDoubles(env, start, s, 3) || !getDoubles(env, to, t, 3))
        return 0;
    if (dim != NULL && getIntField(env, dim, "axis") == 3) {
        double base[3], vec[3], vv, ratio, dot, tl, tilt;
        rightArm(h, base, vec);
        vv = vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
        ratio = ((s[0] - base[0]) * vec[0] + (s[1] - base[1]) * vec[1] + (s[2] - base[2]) * vec[2]) / vv;
        tl = sqrt(t[0] * t[0] + t[1] * t[1] + t[2] * t[2]);
        dot = tl > 0 ? (t[0] * vec[0] + t[1] * vec[1] + t[2] * vec[2]) / (tl * sqrt(vv)) : 1;
        tilt = acos(dot > 1 ? 1 : dot < -1 ? -1 : dot);
        len = armGirth(env, h, ratio, tilt, line, ws);
    } else {
        len = girthAt(env, h, s[1], atan2(t[1] - s[1], -(t[2] - s[2])), line, ws);
    }
    setDoubles(env, wsPoints, ws, 10);
    return len;
}

/* Straight distance between the two points of pStart (WSPoints encoding). */
JNIEXPORT void JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanExtraGetDimensionDistances(JNIEnv *env, jobject thiz, jlong ptr,
        jobject dim, jdoubleArray start, jboolean surfacic) {
    double in[10], p0[3], p1[3];
    (void) thiz; (void) surfacic;
    if (H(ptr) == NULL || dim == NULL || !getDoubles(env, start, in, 10))
        return;
    decodeSurface(H(ptr), in, p0);
    decodeSurface(H(ptr), in + 5, p1);
    setMeasureType(env, dim, MEASURE_DISTANCES);
    setDoubleField(env, dim, "length", sqrt((p1[0] - p0[0]) * (p1[0] - p0[0]) + (p1[1] - p0[1]) * (p1[1] - p0[1]) +
                                            (p1[2] - p0[2]) * (p1[2] - p0[2])));
}

/* A saved measurement (two points in the WSPoints encoding) taken again on this body.
 * pType is the MeasureType ordinal: 1 heights, 2 circumferences, 3 distances. */
JNIEXPORT jdouble JNICALL
Java_com_zenvador_zenvador_integrationCPP_CPPHuman_HumanExtraGetUserDefinedDimension(JNIEnv *env, jobject thiz, jlong ptr,
        jobject dim, jint type, jdoubleArray start, jobject solid, jobject plane, jobject line) {
    Human *h = H(ptr);
    double in[10], ws[10], p0[3], p1[3];
    (void) thiz; (void) dim; (void) solid; (void) plane;
    if (h == NULL || !getDoubles(env, start, in, 10))
        return 0;
    if (type == 2 && in[2] == 1)
        return armGirth(env, h, in[3], in[4], line, ws);
    decodeSurface(h, in, p0);
    decodeSurface(h, in + 5, p1);
    if (type == 1)
        return heightSpan(env, h, p0[1], p1[1], line, ws);
    if (type == 2)
        return girthAt(env, h, (p0[1] + p1[1]) / 2, atan2(p0[1] - p1[1], p1[2] - p0[2]), line, ws);
    lineSegment(env, line, p0, p1);
    return sqrt((p1[0] - p0[0]) * (p1[0] - p0[0]) + (p1[1] - p0[1]) * (p1[1] - p0[1]) + (p1[2] - p0[2]) * (p1[2] - p0[2]));
}
