/*
 * Runs face detection on camera frames in a background thread. submitFrame copies each frame into
 * a shared direct buffer under the lock and notifies. run waits for that signal, swaps the two
 * buffers, and calls the native detector outside the lock, so the next frame can be copied in the
 * meantime. Each outcome, found or not, goes to the listener on this thread, together with the
 * frame buffer and its timestamp.
 */
package com.midato.unity.detection;

import androidx.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class FaceDetectionThread extends Thread {

  public interface FaceDetectionListener {
    void OnFaceDataAvailable(
        @NonNull ByteBuffer data, FaceRecognitionResult result, long timestamp);
  }

  private ByteBuffer inputBuffer;
  private ByteBuffer spareBuffer;
  private long timestamp;

  private final int frameWidth;
  private final int frameHeight;

  private FaceDetectionListener listener;

  private final Object lock = new Object();

  private AtomicBoolean running = new AtomicBoolean();

  public FaceDetectionThread(
      int width, int height, int byteSize, FaceDetectionListener detectionListener) {
    frameWidth = width;
    frameHeight = height;
    inputBuffer = ByteBuffer.allocateDirect(byteSize);
    spareBuffer = ByteBuffer.allocateDirect(byteSize);
    listener = detectionListener;
    running.set(true);
  }

  /**
   * The array must fit within byteSize. The limit and rewind leave the buffer exposing exactly
   * buffer.length bytes, starting at zero.
   */
  public void submitFrame(@NonNull byte[] buffer, long timestamp) {

    synchronized (lock) {
      ((Buffer) inputBuffer).position(0);
      inputBuffer.put(buffer);
      ((Buffer) inputBuffer).limit(buffer.length);
      ((Buffer) inputBuffer).rewind();
      this.timestamp = timestamp;
      lock.notify();
    }
  }

  /**
   * The interrupt wakes a blocked wait, so run leaves through the catch. If detection is running
   * at that moment, the interrupt flag stays set and the next wait throws at once.
   */
  public void requestStop() {
    interrupt();
    running.set(false);
  }

  public native float[] faceDetect(ByteBuffer buffer, int height, int width, long timestamp);

  @Override
  public void run() {

    while (running.get()) {
      long timestamp;

      synchronized (lock) {

        try {
          lock.wait();
        } catch (InterruptedException ie) {
          break;
        }

        // Swap buffers so the next frame can be written while this one is processed
        ByteBuffer swap = spareBuffer;
        spareBuffer = inputBuffer;
        inputBuffer = swap;
        timestamp = this.timestamp;
      }

      float[] result = faceDetect(spareBuffer, frameHeight, frameWidth, timestamp);
      if (result != null) {
        final FaceRecognitionResult frResult =
            new FaceRecognitionResult(result, frameWidth, frameHeight);
        // The buffer handed over here becomes inputBuffer again at the next swap, so the
        // submission after that overwrites its contents.
        listener.OnFaceDataAvailable(spareBuffer, frResult, timestamp);
      } else {
        listener.OnFaceDataAvailable(spareBuffer, null, timestamp);
      }
    }
  }
}
