/*
 * Runs the face and toothbrush threads chained together. Each face result goes with its frame to
 * the toothbrush thread, and its answers arrive as messages with what 2 on the main looper, where
 * the handler collects them in a list. Only the test thread drives that looper, so the plain list
 * is touched on that thread alone.
 */
package com.midato.unity.detection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Joins the threads as the game engine does. */
@RunWith(RobolectricTestRunner.class)
public class ToothbrushDetectionThreadTest {
  static {
    System.loadLibrary("detection");
  }

  private final List<Object> results = new ArrayList<>();
  private final ToothbrushDetectionThread brush = new ToothbrushDetectionThread(
      new Handler(Looper.getMainLooper(), message -> message.what == 2 && results.add(message.obj)),
      Frames.WIDTH, Frames.HEIGHT, Frames.SIZE);
  private final FaceDetectionThread face = new FaceDetectionThread(Frames.WIDTH, Frames.HEIGHT,
      Frames.SIZE, (data, result, time) -> brush.submitFrame(data, result, 0, time));

  @Test
  public void markerBesideTheFaceIsFound() throws Exception {
    brush.start();
    face.start();

    ToothbrushRecognitionResult found = detect(new int[] {42, 30, 4, 4});
    // The 4 by 4 marker covers x 42 to 45 and y 30 to 33, so its centre is at 43.5, 31.5.
    assertArrayEquals(new float[] {43.5f, 31.5f}, found.markers, 1e-6f);
    // The expected region keeps the face's centre, 30, 20, and doubles its 20 by 20 size to 40 by
    // 40.
    assertArrayEquals(new float[] {10, 0, 40, 40}, found.roi, 1e-6f);
    assertEquals(4, found.position);

    face.requestStop();
    brush.requestStop();
    face.join(5000);
    brush.join(5000);
    assertFalse(face.isAlive() || brush.isAlive());
  }

  private ToothbrushRecognitionResult detect(int[] marker) throws InterruptedException {
    // Both threads must be waiting, or either could drop the frame as one arriving while busy.
    Frames.awaitWaiting(face, brush);
    face.submitFrame(Frames.draw(new int[] {20, 10, 20, 20}, marker), 1);
    // Messages are handled only while the looper is idled here, so the result reaches the list
    // during this wait, which lasts five seconds at most.
    Frames.idleUntil(() -> !results.isEmpty());
    return (ToothbrushRecognitionResult) results.remove(0);
  }
}
