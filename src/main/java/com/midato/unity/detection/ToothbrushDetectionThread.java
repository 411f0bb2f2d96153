/*
 * Runs marker-based toothbrush detection in a background thread, on frames that already carry a
 * face result. Under one lock, submitFrame copies the caller's buffer into the spare buffer,
 * records the orientation, timestamp and face result, and notifies. run wakes, swaps the buffers
 * and snapshots those values. Outside the lock it calls the native marker detector, then the other
 * native queries. The collected ToothbrushRecognitionResult is sent as a message to the given
 * Handler, so results arrive on that handler's thread.
 */
package com.midato.unity.detection;

import android.os.Handler;

import androidx.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class ToothbrushDetectionThread extends Thread {
  private ByteBuffer inputBuffer;
  private ByteBuffer spareBuffer;

  private int pendingOrientation;

  private long pendingTimestamp;
  private FaceRecognitionResult pendingResult;

  private final int frameWidth;
  private final int frameHeight;

  private final Handler handler;

  // Guards the buffers and the pending frame parameters
  private final Object lock = new Object();

  private AtomicBoolean running = new AtomicBoolean();

  public ToothbrushDetectionThread(
      @NonNull Handler handler, int width, int height, int byteSize) {
    this.handler = handler;

    frameWidth = width;
    frameHeight = height;

    spareBuffer = ByteBuffer.allocateDirect(byteSize);
    inputBuffer = ByteBuffer.allocateDirect(byteSize);

    running.set(true);
  }

  // Copies the frame and wakes the detection thread
  public void submitFrame(@NonNull ByteBuffer buffer, @NonNull FaceRecognitionResult result, int orientation, long timestamp) {
    // The source's capacity must not exceed byteSize, or setting the limit fails. The flip
    // afterwards sets the limit to the number of bytes actually copied and the position back to
    // zero.
    synchronized (lock) {
      ((Buffer) spareBuffer).limit(buffer.capacity());
      ((Buffer) spareBuffer).position(0);
      ((Buffer) buffer).rewind();

      // Copy input buffer onto a buffer we can pass to the detection thread
      spareBuffer.put(buffer);
      ((Buffer) buffer).rewind(); //force original to rewind to beginning in case sender doesn't

      ((Buffer) spareBuffer).flip();
      pendingResult = result;
      pendingOrientation = orientation;
      pendingTimestamp = timestamp;
      lock.notify();
    }
  }

  public void requestStop() {
    interrupt();
    running.set(false);
  }

  // JNI
  public native float[] markerDetectorDetect(
      ByteBuffer buffer, int height, int width, float[] faceRect,
      float[] faceData, float[] faceExtraData, int orientation, long timestamp);

  public native int positionDetectorDetect();

  public native float[] markerDetectorGetROI();

  public native int speedAlertTracking();

  public native int brushBorderAlert();



  @Override
  public void run() {


    while (running.get()) {
      int orientation;
      long timestamp;
      final FaceRecognitionResult result;

      // Wait for a submitted frame
      synchronized (lock) {
        try {
          // A detection starts only when a notify arrives while this wait is pending. A frame
          // submitted during processing stays in the spare buffer until the next submission
          // overwrites it.
          lock.wait();
        } catch (InterruptedException ie) {
          break;
        }

        // Swap buffers cheaply
        ByteBuffer swap = inputBuffer;
        inputBuffer = spareBuffer;
        spareBuffer = swap;

        // Get the parameters as the submitting thread might be already sending us the 2nd frame
        // and we would be processing incoming buffer along with parameters from previous frame
        orientation = pendingOrientation;
        timestamp = pendingTimestamp;

        result = pendingResult;
      }

      final ToothbrushRecognitionResult tbResult = new ToothbrushRecognitionResult();

      // After the swap, inputBuffer holds the frame that was just copied, while submitFrame writes
      // into the other buffer. Because of this, the native call reads a buffer the submitting side
      // is not touching. The face result must be non-null, since its arrays are read here.
      tbResult.markers = markerDetectorDetect(inputBuffer, frameHeight, frameWidth, result.faceRect, result.faceData, result.faceExtraData, orientation, timestamp);

      tbResult.position = positionDetectorDetect();
      tbResult.roi = markerDetectorGetROI();
      tbResult.speedAlert = speedAlertTracking();
      tbResult.borderAlert = brushBorderAlert();


      handler.sendMessage(handler.obtainMessage(2, tbResult));

    }
  }
}
