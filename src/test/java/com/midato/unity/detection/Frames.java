/* Draws frames; waits for the results and for a thread to wait, as it drops a frame while busy. */
package com.midato.unity.detection;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

final class Frames {
  static final int WIDTH = 80;
  static final int HEIGHT = 60;
  static final int SIZE = WIDTH * HEIGHT;

  /** A grey frame with a bright face and a dark marker, each {x, y, width, height} or null. */
  static byte[] draw(int[] face, int[] marker) {
    byte[] frame = new byte[SIZE];
    Arrays.fill(frame, (byte) 120);
    int[][] rects = {face, marker};
    for (int i = 0; i < 2; i++) {
      for (int y = 0; rects[i] != null && y < rects[i][3]; y++) {
        int start = (rects[i][1] + y) * WIDTH + rects[i][0];
        Arrays.fill(frame, start, start + rects[i][2], (byte) (i == 0 ? 255 : 10));
      }
    }
    return frame;
  }

  static void awaitWaiting(Thread... threads) throws InterruptedException {
    for (Thread thread : threads) {
      while (thread.getState() != Thread.State.WAITING) Thread.sleep(1);
    }
  }

  /** Runs the main looper, where the results arrive, until done, for five seconds at most. */
  static void idleUntil(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 5000;
        !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(1)) {
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
