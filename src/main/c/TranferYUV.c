/*
 * JNI of com.calvevo.etcast.utils.TranferYUVUtil. Frames are NV21 in direct buffers: w*h luma bytes,
 * then h/2 rows of w/2 interleaved V,U pairs.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Rotates a w x h plane of n-byte cells clockwise by 90 or 270 degrees into dst (h x w). */
static void rotate(unsigned char *dst, const unsigned char *src, int w, int h, int n, int degree) {
    for (int y = 0; y < w; y++)
        for (int x = 0; x < h; x++) {
            int sx = degree == 90 ? y : w - 1 - y, sy = degree == 90 ? h - 1 - x : x;
            memcpy(dst + (y * h + x) * n, src + (sy * w + sx) * n, n);
        }
}

/* Rotates the w x h frame in the buffer in place (the result is h x w); other degrees leave it as it is. */
JNIEXPORT void JNICALL Java_com_calvevo_etcast_utils_TranferYUVUtil_tranferYUV(JNIEnv *env, jobject thiz,
        jobject buffer, jint w, jint h, jint degree) {
    unsigned char *yuv = (*env)->GetDirectBufferAddress(env, buffer), *tmp;
    int size = w * h * 3 / 2;
    if (yuv == NULL || (degree != 90 && degree != 270) || (tmp = malloc(size)) == NULL) return;
    rotate(tmp, yuv, w, h, 1, degree);
    rotate(tmp + w * h, yuv + w * h, w / 2, h / 2, 2, degree);
    memcpy(yuv, tmp, size);
    free(tmp);
}

/* Crops the top-left sw x sh frame (sw, sh even) out of the iw x ih image into photo. */
JNIEXPORT void JNICALL Java_com_calvevo_etcast_utils_TranferYUVUtil_spliteYUV(JNIEnv *env, jobject thiz,
        jobject photoBuffer, jobject imageBuffer, jint sw, jint sh, jint iw, jint ih) {
    unsigned char *photo = (*env)->GetDirectBufferAddress(env, photoBuffer);
    unsigned char *image = (*env)->GetDirectBufferAddress(env, imageBuffer);
    if (photo == NULL || image == NULL || sw > iw || sh > ih) return;
    /* rows 0..sh-1 are luma, the next sh/2 rows chroma, taken from image rows ih.. on */
    for (int y = 0; y < sh * 3 / 2; y++)
        memcpy(photo + y * sw, image + (y < sh ? y : y - sh + ih) * iw, sw);
}
