/*
 * Stand-in for the native face and marker detector, which this project does not hold. The face is
 * the box of the frame's bright pixels, the marker the centre of the dark pixels around the face.
 */
#include <jni.h>
#include <math.h>

#define BRIGHT 200
#define DARK 50
#define SPEED_LIMIT 1.0f /* pixels per millisecond */
#define BORDER 3
#define MAX(a, b) ((a) > (b) ? (a) : (b))
#define MIN(a, b) ((a) < (b) ? (a) : (b))
#define BRUSH(type, name) \
  JNIEXPORT type JNICALL Java_com_midato_unity_detection_ToothbrushDetectionThread_##name

static int hasMarker, hadLast;
static float roi[4], marker[2], faceCentre[2], lastMarker[2];
static jlong markerTime, lastTime;

static jfloatArray floats(JNIEnv *env, const float *values, int count) {
  jfloatArray array = (*env)->NewFloatArray(env, count);
  (*env)->SetFloatArrayRegion(env, array, 0, count, values);
  return array;
}

JNIEXPORT jfloatArray JNICALL Java_com_midato_unity_detection_FaceDetectionThread_faceDetect(
    JNIEnv *env, jobject self, jobject buffer, jint height, jint width, jlong timestamp) {
  const unsigned char *pixels = (*env)->GetDirectBufferAddress(env, buffer);
  int left = width, top = height, right = -1, bottom = -1, count = 0;
  for (int y = 0; y < height; y++) {
    for (int x = 0; x < width; x++) {
      if (pixels[y * width + x] >= BRIGHT) {
        left = MIN(left, x), right = MAX(right, x), count++;
        top = MIN(top, y), bottom = MAX(bottom, y);
      }
    }
  }
  if (count == 0) return NULL;
  /* The rectangle, then the face data (its centre), then the extra data (the pixel count) */
  float result[] = {left, top, right - left + 1, bottom - top + 1,
      (left + right) / 2.0f, (top + bottom) / 2.0f, count};
  return floats(env, result, 7);
}

BRUSH(jfloatArray, markerDetectorDetect)(JNIEnv *env, jobject self, jobject buffer, jint height,
    jint width, jfloatArray faceRect, jfloatArray faceData, jfloatArray faceExtraData,
    jint orientation, jlong timestamp) {
  const unsigned char *pixels = (*env)->GetDirectBufferAddress(env, buffer);
  float face[4];
  (*env)->GetFloatArrayRegion(env, faceRect, 0, 4, face);
  int fx = lroundf(face[0] * width), fy = lroundf(face[1] * height), fw = lroundf(face[2] * width),
      fh = lroundf(face[3] * height);
  (*env)->GetFloatArrayRegion(env, faceData, 0, 2, faceCentre);
  /* The face widened by half its size on each side, clipped to the frame */
  roi[0] = MAX(fx - fw / 2, 0);
  roi[1] = MAX(fy - fh / 2, 0);
  roi[2] = MIN(fx + fw + fw / 2, width) - roi[0];
  roi[3] = MIN(fy + fh + fh / 2, height) - roi[1];
  double sumX = 0, sumY = 0;
  int count = 0;
  for (int y = roi[1]; y < roi[1] + roi[3]; y++) {
    for (int x = roi[0]; x < roi[0] + roi[2]; x++) {
      if (pixels[y * width + x] <= DARK) sumX += x, sumY += y, count++;
    }
  }
  hasMarker = count > 0, markerTime = timestamp;
  marker[0] = sumX / MAX(count, 1), marker[1] = sumY / MAX(count, 1);
  return floats(env, marker, hasMarker ? 2 : 0);
}

BRUSH(jfloatArray, markerDetectorGetROI)(JNIEnv *env, jobject self) {
  return floats(env, roi, 4);
}

/* 1 upper left, 2 upper right, 3 lower left, 4 lower right of the face's centre; 0: no marker */
BRUSH(jint, positionDetectorDetect)(JNIEnv *env, jobject self) {
  return hasMarker ? 1 + (marker[0] >= faceCentre[0]) + 2 * (marker[1] >= faceCentre[1]) : 0;
}

/* Against the last frame that had a marker */
BRUSH(jint, speedAlertTracking)(JNIEnv *env, jobject self) {
  if (!hasMarker) return 0;
  float distance = hypotf(marker[0] - lastMarker[0], marker[1] - lastMarker[1]);
  int alert = hadLast && markerTime > lastTime && distance / (markerTime - lastTime) > SPEED_LIMIT;
  lastMarker[0] = marker[0], lastMarker[1] = marker[1], lastTime = markerTime, hadLast = 1;
  return alert;
}

BRUSH(jint, brushBorderAlert)(JNIEnv *env, jobject self) {
  return hasMarker && (marker[0] - roi[0] < BORDER || roi[0] + roi[2] - 1 - marker[0] < BORDER
      || marker[1] - roi[1] < BORDER || roi[1] + roi[3] - 1 - marker[1] < BORDER);
}
