/*
 * The face found in a frame. faceDetect returns the face rectangle in pixels (x, y, width,
 * height), two values of face data, then the extra data. faceRect keeps the rectangle as fractions
 * of the frame's width and height.
 */
package com.midato.unity.detection;

import java.util.Arrays;

public class FaceRecognitionResult {
  public float[] faceRect;
  public float[] faceData;
  public float[] faceExtraData;

  public FaceRecognitionResult(float[] result, int width, int height) {
    faceRect = new float[] {
        result[0] / width, result[1] / height, result[2] / width, result[3] / height};
    faceData = Arrays.copyOfRange(result, 4, 6);
    faceExtraData = Arrays.copyOfRange(result, 6, result.length);
  }
}
