/*
 * What the native detector found of the toothbrush in one frame.
 */
package com.midato.unity.detection;

public class ToothbrushRecognitionResult {
  public float[] markers;
  public int position;
  public float[] roi;
  public int speedAlert;
  public int borderAlert;
}
