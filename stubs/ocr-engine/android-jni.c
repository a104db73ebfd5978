/*
 * Stand-in for the OCR engine libandroid-jni.so, which can't be had here. It implements the
 * natives that com.belnovel.mobile.ocr.Module7Interface declares, for the tests: it reads plain
 * dark seven-segment digits on a light background (lines of digits with an optional decimal
 * point) from the bitmap it is handed, and calls a reading converged once the same complete
 * reading comes twice in a row. Built by the Maven build with gcc and loaded through
 * java.library.path.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_LINES 3
#define MAX_CHARS 16
#define TIMEOUT_FRAMES 30

static int g_lines = 1;            /* lines the current peripheral shows */
static int g_units[MAX_LINES];     /* unit index per line, -1 = none */
static int g_debug = 0;
static int g_timeout = 0;
static int g_frames = 0;           /* complete frames since the last convergence */
static jint *g_pixels = NULL;
static int g_w = 0, g_h = 0;
static char g_last[MAX_LINES * (MAX_CHARS + 1) + 1] = "";

#define CLS(name) "com/belnovel/mobile/ocr/" name

static int ink(int x, int y) {
    jint p = g_pixels[y * g_w + x];
    int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
    return (r * 299 + g * 587 + b * 114) / 1000 < 128;
}

/* share of dark pixels in the box x0..x1, y0..y1 (inclusive) */
static double share(int x0, int y0, int x1, int y1) {
    int n = 0, on = 0;
    for (int y = y0; y <= y1; y++)
        for (int x = x0; x <= x1; x++, n++)
            on += ink(x, y);
    return n ? (double) on / n : 0;
}

static int column_has_ink(int x, int y0, int y1) {
    for (int y = y0; y <= y1; y++)
        if (ink(x, y)) return 1;
    return 0;
}

/* one glyph in the box; lineTop..lineBottom is its line */
static char glyph(int x0, int y0, int x1, int y1, int lineTop, int lineBottom) {
    static const char segs[10] = {0x7E, 0x30, 0x6D, 0x79, 0x33, 0x5B, 0x5F, 0x70, 0x7F, 0x7B};
    int w = x1 - x0 + 1, h = y1 - y0 + 1, lineH = lineBottom - lineTop + 1;
    if (h * 4 < lineH)
        return y0 > lineTop + lineH / 2 ? '.' : '?';
    if (w * 3 < h)
        return '1';
    /* segments a b c d e f g, sampled where each bar lies */
    int mx0 = x0 + w / 3, mx1 = x1 - w / 3, lx1 = x0 + w / 4, rx0 = x1 - w / 4;
    int bits = 0;
    bits |= (share(mx0, y0, mx1, y0 + h / 6) > 0.25) << 6;
    bits |= (share(rx0, y0 + h / 5, x1, y0 + 2 * h / 5) > 0.25) << 5;
    bits |= (share(rx0, y0 + 3 * h / 5, x1, y0 + 4 * h / 5) > 0.25) << 4;
    bits |= (share(mx0, y1 - h / 6, mx1, y1) > 0.25) << 3;
    bits |= (share(x0, y0 + 3 * h / 5, lx1, y0 + 4 * h / 5) > 0.25) << 2;
    bits |= (share(x0, y0 + h / 5, lx1, y0 + 2 * h / 5) > 0.25) << 1;
    bits |= (share(mx0, y0 + 5 * h / 12, mx1, y0 + 7 * h / 12) > 0.25);
    for (int d = 0; d < 10; d++)
        if (segs[d] == bits) return (char) ('0' + d);
    return '?';
}

/* reads the glyphs of the line between rows top and bottom */
static void read_line(int top, int bottom, char *out) {
    int n = 0, x = 0;
    while (x < g_w && n < MAX_CHARS) {
        if (!column_has_ink(x, top, bottom)) { x++; continue; }
        int x0 = x;
        while (x < g_w && column_has_ink(x, top, bottom)) x++;
        int x1 = x - 1, y0 = bottom, y1 = top;
        for (int y = top; y <= bottom; y++)
            for (int xx = x0; xx <= x1; xx++)
                if (ink(xx, y)) { if (y < y0) y0 = y; if (y > y1) y1 = y; }
        out[n++] = glyph(x0, y0, x1, y1, top, bottom);
    }
    out[n] = 0;
}

static jobject new_object(JNIEnv *env, const char *name, jclass *cls) {
    *cls = (*env)->FindClass(env, name);
    jmethodID init = (*env)->GetMethodID(env, *cls, "<init>", "()V");
    return (*env)->NewObject(env, *cls, init);
}

static void set_float(JNIEnv *env, jclass c, jobject o, const char *f, float v) {
    (*env)->SetFloatField(env, o, (*env)->GetFieldID(env, c, f, "F"), v);
}

static jobject params_for(JNIEnv *env, jint type, jintArray units) {
    /* OCR types 0 and 4 are blood pressure monitors: systolic, diastolic, pulse */
    g_lines = (type == 0 || type == 4) ? 3 : 1;
    for (int i = 0; i < MAX_LINES; i++) g_units[i] = -1;
    if (units != NULL) {
        jsize n = (*env)->GetArrayLength(env, units);
        (*env)->GetIntArrayRegion(env, units, 0, n < MAX_LINES ? n : MAX_LINES, g_units);
    }
    g_last[0] = 0;
    g_frames = 0;
    jclass c;
    jobject p = new_object(env, CLS("OCRPeripheralParams"), &c);
    (*env)->SetIntField(env, p, (*env)->GetFieldID(env, c, "inputImageWidth", "I"), 320);
    (*env)->SetIntField(env, p, (*env)->GetFieldID(env, c, "inputImageHeight", "I"), 240);
    set_float(env, c, p, "widthOfViewfinderVsScreen", 0.8f);
    set_float(env, c, p, "viewfinderAspectRatio", g_lines == 3 ? 1.2f : 2.0f);
    set_float(env, c, p, "widthOfViewfinderVsInputImage", 0.8f);
    set_float(env, c, p, "viewfinderTopEdgeAsPercentOfWindow", 0.15f);
    set_float(env, c, p, "flashBrightness", 0.0f);
    return p;
}

JNIEXPORT jobject JNICALL Java_com_belnovel_mobile_ocr_Module7Interface_setParametersWithUnits(
        JNIEnv *env, jclass cls, jint type, jintArray units) {
    return params_for(env, type, units);
}

JNIEXPORT jobject JNICALL Java_com_belnovel_mobile_ocr_Module7Interface_setDefaultParameters(
        JNIEnv *env, jclass cls, jint type) {
    return params_for(env, type, NULL);
}

JNIEXPORT void JNICALL Java_com_belnovel_mobile_ocr_Module7Interface_setNativeModuleDebugModeOn(JNIEnv *env, jclass cls) {
    g_debug = 1;
}

JNIEXPORT void JNICALL Java_com_belnovel_mobile_ocr_Module7Interface_setNativeModuleDebugModeOff(JNIEnv *env, jclass cls) {
    g_debug = 0;
}

JNIEXPORT void JNICALL Java_com_belnovel_mobile_ocr_Module7Interface_enableConvergenceTimeout(JNIEnv *env, jclass cls) {
    g_timeout = 1;
}

JNIEXPORT void JNICALL Java_com_belnovel_mobile_ocr_Module7Interface_disableConvergenceTimeout(JNIEnv *env, jclass cls) {
    g_timeout = 0;
}

/* the watermark is the last reading's text, written from the top left corner */
JNIEXPORT jobject JNICALL Java_com_belnovel_mobile_ocr_Module7Interface_getSteganographyBytes(JNIEnv *env, jclass cls) {
    jclass c;
    jobject s = new_object(env, CLS("OCRSteganographyInfo"), &c);
    jsize n = (jsize) strlen(g_last);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) g_last);
    (*env)->SetIntField(env, s, (*env)->GetFieldID(env, c, "byteCount", "I"), n);
    (*env)->SetIntField(env, s, (*env)->GetFieldID(env, c, "xCoordVsTopLeft", "I"), 0);
    (*env)->SetIntField(env, s, (*env)->GetFieldID(env, c, "yCoordVsTopLeft", "I"), 0);
    (*env)->SetObjectField(env, s, (*env)->GetFieldID(env, c, "bytes", "[B"), bytes);
    return s;
}

JNIEXPORT void JNICALL Java_com_belnovel_mobile_ocr_Module7Interface_loadBitmapArrays(JNIEnv *env, jclass cls, jobject bitmap) {
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    g_w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    g_h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    jintArray arr = (*env)->NewIntArray(env, g_w * g_h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"),
                           arr, 0, g_w, 0, 0, g_w, g_h);
    g_pixels = realloc(g_pixels, sizeof(jint) * (size_t) g_w * g_h);
    (*env)->GetIntArrayRegion(env, arr, 0, g_w * g_h, g_pixels);
}

/* one result per line, top to bottom; missing lines are " " */
JNIEXPORT jobject JNICALL Java_com_belnovel_mobile_ocr_Module7Interface_doOCR(JNIEnv *env, jclass cls) {
    char text[MAX_LINES][MAX_CHARS + 1];
    int found = 0, y = 0;
    while (g_pixels != NULL && y < g_h) {
        int x, any = 0;
        for (x = 0; x < g_w && !any; x++) any = ink(x, y);
        if (!any) { y++; continue; }
        int top = y;
        for (any = 1; y < g_h && any; ) {
            y++;
            any = 0;
            for (x = 0; y < g_h && x < g_w && !any; x++) any = ink(x, y);
        }
        if (found < MAX_LINES) read_line(top, y - 1, text[found]);
        found++;
    }

    jclass c;
    jobject r = new_object(env, CLS("VitalSnapResult"), &c);
    jobjectArray results = (*env)->NewObjectArray(env, MAX_LINES, (*env)->FindClass(env, "java/lang/String"), NULL);
    jint units[MAX_LINES];
    for (int i = 0; i < MAX_LINES; i++) {
        const char *t = (i < found && i < g_lines) ? text[i] : " ";
        (*env)->SetObjectArrayElement(env, results, i, (*env)->NewStringUTF(env, t));
        units[i] = i < g_lines ? g_units[i] : -1;
    }
    jintArray u = (*env)->NewIntArray(env, MAX_LINES);
    (*env)->SetIntArrayRegion(env, u, 0, MAX_LINES, units);
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, c, "results", "[Ljava/lang/String;"), results);
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, c, "units", "[I"), u);
    /* 0 when exactly the peripheral's lines were found */
    (*env)->SetIntField(env, r, (*env)->GetFieldID(env, c, "status", "I"), found == g_lines ? 0 : 1);
    if (g_debug)
        fprintf(stderr, "ocr-engine: %d lines in %dx%d\n", found, g_w, g_h);
    return r;
}

JNIEXPORT jint JNICALL Java_com_belnovel_mobile_ocr_Module7Interface_getMaxResultLines(JNIEnv *env, jclass cls) {
    return MAX_LINES;
}

/* shows what the engine sees: dark pixels black, the rest white */
JNIEXPORT jboolean JNICALL Java_com_belnovel_mobile_ocr_Module7Interface_getDecoratedImage(JNIEnv *env, jclass cls, jobject bitmap) {
    if (g_pixels == NULL) return JNI_FALSE;
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    jintArray arr = (*env)->NewIntArray(env, g_w * g_h);
    jint *p = (*env)->GetIntArrayElements(env, arr, NULL);
    for (int i = 0; i < g_w * g_h; i++) p[i] = ink(i % g_w, i / g_w) ? (jint) 0xFF000000 : (jint) 0xFFFFFFFF;
    (*env)->ReleaseIntArrayElements(env, arr, p, 0);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"),
                           arr, 0, g_w, 0, 0, g_w, g_h);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

/* true = discard this result: a line is missing or unreadable, or the reading is new */
JNIEXPORT jboolean JNICALL Java_com_belnovel_mobile_ocr_Module7Interface_shouldContinueVitalSnapResultJNI(
        JNIEnv *env, jclass cls, jobject result) {
    jclass c = (*env)->GetObjectClass(env, result);
    jobjectArray results = (*env)->GetObjectField(env, result, (*env)->GetFieldID(env, c, "results", "[Ljava/lang/String;"));
    char reading[sizeof(g_last)] = "";
    int complete = results != NULL;
    for (int i = 0; complete && i < g_lines; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, results, i);
        const char *t = s ? (*env)->GetStringUTFChars(env, s, NULL) : " ";
        complete = t[0] != ' ' && t[0] != 0 && strchr(t, '?') == NULL && strlen(t) <= MAX_CHARS;
        if (complete) { if (i) strcat(reading, "#"); strcat(reading, t); }
        if (s) (*env)->ReleaseStringUTFChars(env, s, t);
    }
    if (!complete) return JNI_TRUE;
    /* with the timeout on, a complete reading is taken once TIMEOUT_FRAMES have gone by */
    int converged = strcmp(reading, g_last) == 0 || (g_timeout && ++g_frames >= TIMEOUT_FRAMES);
    strcpy(g_last, reading);
    if (converged) g_frames = 0;
    return converged ? JNI_FALSE : JNI_TRUE;
}
