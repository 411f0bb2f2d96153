/*
 * Checks the face thread against the native detector. Frames drawn by Frames are fed in through
 * submitFrame, and the callback puts each result with its timestamp into a blocking queue that the
 * test thread polls in order. At the end the thread is asked to stop and must have exited within
 * five seconds.
 */
package com.midato.unity.detection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectionThreadTest {
  static {
    System.loadLibrary("detection");
  }

  private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
  private final FaceDetectionThread thread = new FaceDetectionThread(Frames.WIDTH, Frames.HEIGHT,
      Frames.SIZE, (data, face, time) -> results.add(new Object[] {face, time})) {
    @Override // The next frame arrives during detection
    public float[] faceDetect(ByteBuffer buffer, int height, int width, long timestamp) {
      // A second frame with timestamp 2 arrives while detection runs; since detect asserts that
      // every result carries timestamp 1, the busy thread must drop it.
      submitFrame(new byte[Frames.SIZE], 2);
      return super.faceDetect(buffer, height, width, timestamp);
    }
  };

  @Test
  public void brightSquareIsTheFaceAndDarkFrameHasNone() throws Exception {
    thread.start();
    // The square at x 20, y 15, sized 20 by 30 in an 80 by 60 frame gives 20/80, 15/60, 20/80 and
    // 30/60.
    assertArrayEquals(new float[] {0.25f, 0.25f, 0.25f, 0.5f},
        detect(Frames.draw(new int[] {20, 15, 20, 30}, null)).faceRect, 1e-6f);
    assertNull(detect(Frames.draw(null, null)));

    thread.requestStop();
    thread.join(5000);
    assertFalse(thread.isAlive());
  }

  private FaceRecognitionResult detect(byte[] frame) throws InterruptedException {
    // Submitting only once the thread waits keeps this frame from being dropped as one arriving
    // while busy.
    Frames.awaitWaiting(thread);
    thread.submitFrame(frame, 1);
    Object[] result = results.poll(5, TimeUnit.SECONDS);
    assertEquals(1L, result[1]);
    return (FaceRecognitionResult) result[0];
  }
}
