/*
 * Configures the shared MediaRecorder from a MediaRecorderData and prepares it to record into the
 * given file descriptor. It returns the input Surface that camera frames must be sent to. call()
 * rejects a missing descriptor and otherwise runs prepareRecorder(). On any failure it closes the
 * descriptor and resets the recorder before returning the error. getRecorder() either creates the
 * recorder or passes the existing one through resetRecorder, so each prepare configures it anew.
 */
package com.motorola.camera.device.callables;

import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.CameraKpi;
import com.motorola.camera.Util;
import com.motorola.camera.capturedmediadata.MediaRecorderData;
import com.motorola.camera.device.CameraHandlerThread;
import com.motorola.camera.device.exception.DriveStateUnknownException;

import java.io.IOException;

public class RecorderPrepareCallable extends CameraCallable<Surface> {
   private static final String TAG = RecorderPrepareCallable.class.getSimpleName();

   private final MediaRecorderData mData;
   private final ParcelFileDescriptor mFileDescriptor;

   public RecorderPrepareCallable(MediaRecorderData data, ParcelFileDescriptor pfd,
                                  RecorderPrepareListener recorderPrepareListener) {
      super(null, recorderPrepareListener);

      mData = data;
      // A null descriptor stays null, so call() can report it as a DriveStateUnknownException
      // before touching the recorder.
      mFileDescriptor = pfd != null ? new ParcelFileDescriptor(pfd) : null;
   }

   @Override
   @NonNull
   public CallableReturn<Surface> call() {
      if (Util.DEBUG) {
         Log.d(TAG, "Prepare MediaRecorder: " + mData);
      }
      if (mFileDescriptor == null) {
         if (Util.DEBUG) {
            Log.d(TAG, "FileDescriptor is null");
         }
         CloseCameraCallable.resetRecorder(getCameraData(), false);
         return new CallableReturn<>(new DriveStateUnknownException(null));
      }
      try {
         return new CallableReturn<>(prepareRecorder());
      } catch (IllegalStateException | IllegalArgumentException | IOException e) {
         if (Util.DEBUG) {
            Log.d(TAG, "Prepare MediaRecorder", e);
         }
         cleanup();
         CloseCameraCallable.resetRecorder(getCameraData(), false);
         return new CallableReturn<>(e);
      } catch (RuntimeException e) {
         if (Util.DEBUG) {
            Log.d(TAG, "Prepare MediaRecorder", e);
         }
         cleanup();
         CloseCameraCallable.resetRecorder(getCameraData(), false);
         return new CallableReturn<>(new DriveStateUnknownException(e));
      }
   }

   @Override
   public String getTag() {
      return TAG;
   }

   private MediaRecorder getRecorder() {
      CameraHandlerThread.CameraData data = getCameraData();
      // The recorder is created once and then reused; an existing one goes through resetRecorder
      // before it gets new settings.
      if (data.mRecorder == null) {
         data.mRecorder = new MediaRecorder();
      } else {
         CloseCameraCallable.resetRecorder(data, false);
      }
      return data.mRecorder;
   }

   private void cleanup() {
      Util.closeSilently(mFileDescriptor);
   }

   private Surface prepareRecorder() throws IOException {
      // Audio is set up only when at least one channel is requested, so zero channels gives a
      // video-only file.
      final boolean audio = mData.mAudioChannels > 0;
      final MediaRecorder recorder = getRecorder();

      if (audio) {
         recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
      }

      // With a SURFACE video source, frames come from the Surface returned after prepare().
      recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

      // MUST SET OUTPUT FORMAT BEFORE AUDIO AND VIDEO HANDLERS
      recorder.setOutputFormat(mData.mFileFormat);

      if (audio) {
         recorder.setAudioChannels(mData.mAudioChannels);
         recorder.setAudioEncoder(mData.mAudioCodec);
         recorder.setAudioEncodingBitRate(mData.mAudioBitRate);
         recorder.setAudioSamplingRate(mData.mAudioSampleRate);
      }

      recorder.setVideoEncoder(mData.mVideoCodec);
      recorder.setVideoEncodingBitRate(mData.mVideoBitRate);
      // The upper end of the record frame-rate range is used, so a range of 15 to 30 records at 30
      // fps.
      recorder.setVideoFrameRate(mData.mVideoFrameRateRecord.getUpper());
      recorder.setVideoSize(mData.mVideoFrameSize.getWidth(), mData.mVideoFrameSize.getHeight());

      if (mData.mVideoFrameRateCapture > 0) {
         // time-lapse / slow motion: fixed playback rate, separate capture rate
         recorder.setVideoFrameRate(30);
         // For example, a capture rate of 120 with playback at 30 gives four-times slow motion,
         // and a capture rate of 1 gives thirty-times time-lapse.
         recorder.setCaptureRate(mData.mVideoFrameRateCapture);
      }

      // When mVideoFlip is set, no orientation hint is written to the file.
      if (!mData.mVideoFlip) {
         recorder.setOrientationHint(mData.mOrientation);
      }

      if (mData.mVideoDuration > 0) { // convert seconds to milliseconds
         // For example, a duration of 15 seconds becomes a 15000 ms limit; zero or a negative
         // value sets no limit.
         recorder.setMaxDuration(mData.mVideoDuration * 1000);
      }

      if (mData.mMaxFileSize > 0) {
         recorder.setMaxFileSize(mData.mMaxFileSize);
      }

      // Latitude and longitude are narrowed to float because setLocation takes floats.
      if (mData.mLocation != null) {
         recorder.setLocation(
            (float) mData.mLocation.getLatitude(),
            (float) mData.mLocation.getLongitude());
      }

      if(Util.DEBUG) {
          Log.d(TAG, "MediaRecorder OutputFile: " + mFileDescriptor);
      }
      recorder.setOutputFile(mFileDescriptor.getFileDescriptor());
      if (Util.KPI) {
         ARselfieApp.getInstance().getCameraKpi().startKpiRecord(CameraKpi.KPI.MR_PREPARE);
      }
      recorder.prepare();
      if (Util.KPI) {
         ARselfieApp.getInstance().getCameraKpi().endKpiRecord(CameraKpi.KPI.MR_PREPARE);
      }

      // The Surface exists only after prepare() succeeds.
      return recorder.getSurface();
   }
}
