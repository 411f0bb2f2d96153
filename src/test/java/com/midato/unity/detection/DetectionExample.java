/*
 * The game engine's part: it loads the native detector, joins the face thread to the toothbrush
 * thread and prints what comes back on the main thread.
 */
package com.midato.unity.detection;

import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetectionExample {
  @Test
  public void run() throws Exception {
    System.loadLibrary("detection");
    AtomicInteger answered = new AtomicInteger();
    Handler handler = new Handler(Looper.getMainLooper(), message -> {
      if (message.what != 2) return false;
      ToothbrushRecognitionResult result = (ToothbrushRecognitionResult) message.obj;
      System.out.printf("toothbrush: markers %s position %d roi %s speedAlert %d borderAlert %d%n",
          Arrays.toString(result.markers), result.position, Arrays.toString(result.roi),
          result.speedAlert, result.borderAlert);
      return answered.incrementAndGet() > 0;
    });
    ToothbrushDetectionThread brush =
        new ToothbrushDetectionThread(handler, Frames.WIDTH, Frames.HEIGHT, Frames.SIZE);
    FaceDetectionThread face = new FaceDetectionThread(Frames.WIDTH, Frames.HEIGHT, Frames.SIZE,
        (data, result, timestamp) -> {
          if (result != null) {
            brush.submitFrame(data, result, 0, timestamp);
          } else {
            System.out.println("frame " + timestamp + ": no face");
            answered.incrementAndGet();
          }
        });
    brush.start();
    face.start();

    // Frames 10 ms apart: the marker moves right below the face, fast after the frame at 20 ms,
    // which has no face, and ends at the region's edge
    int[][] markers = {{14, 30, 3, 3}, {18, 30, 3, 3}, null, {40, 34, 3, 3}, {46, 36, 3, 3}};
    for (int i = 0; i < markers.length; i++) {
      Frames.awaitWaiting(face, brush);
      int[] head = markers[i] == null ? null : new int[] {20, 10, 20, 20};
      face.submitFrame(Frames.draw(head, markers[i]), i * 10);
      int count = i + 1;
      Frames.idleUntil(() -> answered.get() == count);
    }
    face.requestStop();
    brush.requestStop();
  }
}
