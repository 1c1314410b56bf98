/*
 * Records stereo 16-bit PCM from the microphone at 44100 Hz on a background thread and turns it
 * into volume and waveform data. start builds the AudioRecord, then the thread reads buffers until
 * stop clears mIsRecording or a failed read is reported through the error handler. Each good read
 * that arrives while not paused sets mVolume to an RMS value and appends per-channel peaks to the
 * two lists given to setDataList. Meanwhile a 100 ms timer on the main thread checks the first
 * entry of the first list and calls the CheckShort listener; it ends once that entry exceeds 300.
 * The listener must be set through checkShortListeren before data flows, because the timer calls
 * it without a null check.
 */
package com.garnerel.audio.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MicRecorder {
  /**
   * Root mean square of the last unpaused read, in raw sample units; it keeps its last value while
   * paused.
   */
  protected int mVolume;

  private AudioRecord mAudioRecord = null;

  private static final int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
  private static final int DEFAULT_LAME_IN_CHANNEL = 1;
  private static final int DEFAULT_LAME_MP3_BIT_RATE = 32;
  private static final int DEFAULT_LAME_MP3_QUALITY = 7;
  private static final int DEFAULT_SAMPLING_RATE = 44100;
  private static final int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
  private static final int DEFAULT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

  public static final int ERROR_TYPE = 22;

  /**
   * Cap applied by getVolume; getRealVolume returns the uncapped value.
   */
  private static final int MAX_VOLUME = 2000;

  private int mBufferSize;

  /**
   * volatile because stop() clears it from a caller thread while the recording thread loops on it.
   */
  private volatile boolean mIsRecording = false;

  private short[] mPCMBuffer;

  /**
   * Buffer sizes are rounded up to a multiple of this many samples; it is also the position
   * notification period.
   */
  private static final int FRAME_COUNT = 160;

  private Handler errorHandler;

  private CheckShort checkShort;
  private Disposable disposable;

  public interface CheckShort {
    void checked();

    void unCheck();
  }

  private boolean mPause;

  public void stopTimer() {
    if (disposable != null && !disposable.isDisposed()) {
      disposable.dispose();
    }
  }

  private int mChannelCount;

  /**
   * Samples per channel folded into one waveform point; for example, 300 turns each 600-value
   * stereo chunk into one point per list.
   */
  private int mWaveSpeed = 300;

  public int getWaveSpeed() {
    return mWaveSpeed;
  }

  public void setWaveSpeed(int waveSpeed) {
    // Zero and negative values are ignored, which keeps the chunk arithmetic in sendData from
    // dividing by zero.
    if (waveSpeed <= 0) {
      return;
    }
    mWaveSpeed = waveSpeed;
  }

  public void start() throws IOException {
    // Calling start again while recording does nothing.
    if (mIsRecording) {
      return;
    }

    mIsRecording = true;
    // Reset so that this recording can report one error again.
    mSendError = false;

    initAudioRecorder();
    try {
      // A failure to start is only printed, and the reading thread is started anyway.
      mAudioRecord.startRecording();
    } catch (Exception e) {
      e.printStackTrace();
    }
    new Thread() {
      boolean isError = false;

      @Override
      public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Disposes any timer left over from an earlier recording before creating a new one.
        stopTimer();
        disposable =
            Observable.interval(100, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    l -> {
                      // Runs on the main thread; the timer keeps running after stop until this
                      // condition is met or stopTimer is called.
                      boolean shouldStop = checkCondition(dataList);
                      if (shouldStop) {
                        Log.e("myLog", "shouldStop===" + shouldStop);
                        stopTimer();
                      }
                    },
                    e -> {
                      e.printStackTrace();
                    });
        while (mIsRecording) {
          // Reads up to mBufferSize shorts into mPCMBuffer, which was allocated with that many
          // elements.
          int read = mAudioRecord.read(mPCMBuffer, 0, mBufferSize);
          // A failed or empty read sends ERROR_TYPE and ends the loop. mSendError limits this to
          // one message per recording, and with no handler set the loop keeps reading.
          if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE) {
            if (errorHandler != null) {
              if (!mSendError) {
                mSendError = true;
                errorHandler.sendEmptyMessage(ERROR_TYPE);
                mIsRecording = false;
                isError = true;
              }
            }
          } else if (read > 0) {
            // While paused, data is still read but dropped, so the recorder keeps draining without
            // updating the volume or the lists.
            if (!mPause) {
              calculateRealVolume(mPCMBuffer, read);
              sendData(mPCMBuffer, read);
            }
          } else {
            if (errorHandler != null) {
              if (!mSendError) {
                mSendError = true;
                errorHandler.sendEmptyMessage(ERROR_TYPE);
                mIsRecording = false;
                isError = true;
              }
            }
          }
        }
        // Stop and release run on this thread only after the loop ends, so the recorder is freed
        // once reading has stopped.
        try {
          mAudioRecord.stop();
          mAudioRecord.release();
          mAudioRecord = null;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
  }

  public int getRealVolume() {
    return mVolume;
  }

  public int getMaxVolume() {
    return MAX_VOLUME;
  }

  public int getVolume() {
    // For example, an RMS of 2500 is reported as 2000.
    if (mVolume >= MAX_VOLUME) {
      return MAX_VOLUME;
    }
    return mVolume;
  }

  /**
   * 计算缓冲区的均方根值作为当前音量.
   */
  protected void calculateRealVolume(short[] buffer, int readSize) {
    double sum = 0;
    for (int i = 0; i < readSize; i++) {
      // Each square fits in an int, since 32768 squared is below the int limit, and is summed as a
      // double.
      sum += buffer[i] * buffer[i];
    }
    if (readSize > 0) {
      // Worked example: samples 3 and -4 give a sum of 25 and a mean of 12.5, so the volume is 3
      // after truncation.
      double amplitude = sum / readSize;
      mVolume = (int) Math.sqrt(amplitude);
    }
  }

  public void stop() {
    mPause = false;
    // The thread notices this at its next loop check, then stops and releases the recorder; pause
    // is cleared for the next start.
    mIsRecording = false;
  }

  public boolean isRecording() {
    return mIsRecording;
  }

  public int getChannelCount() {
    return mChannelCount;
  }

  private void initAudioRecorder() throws IOException {
    mBufferSize =
        AudioRecord.getMinBufferSize(
            DEFAULT_SAMPLING_RATE, DEFAULT_CHANNEL_CONFIG, DEFAULT_AUDIO_FORMAT);

    // 16-bit PCM: 2 bytes per sample; round up to a multiple of FRAME_COUNT samples
    int frameSize = mBufferSize / DEFAULT_AUDIO_FORMAT;
    // For example, a minimum of 3528 bytes is 1764 samples, which rounds up to 1920 samples, so
    // the buffer becomes 3840.
    if (frameSize % FRAME_COUNT != 0) {
      frameSize += (FRAME_COUNT - frameSize % FRAME_COUNT);
      mBufferSize = frameSize * DEFAULT_AUDIO_FORMAT;
    }

    mAudioRecord =
        new AudioRecord(
            DEFAULT_AUDIO_SOURCE,
            DEFAULT_SAMPLING_RATE,
            DEFAULT_CHANNEL_CONFIG,
            DEFAULT_AUDIO_FORMAT,
            mBufferSize);

    // Defaults to 1; on API 23 and later, when the record is routed to a device, the last entry of
    // that device's channel counts is used instead.
    mChannelCount = 1;
    int[] channelCounts = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mAudioRecord.getRoutedDevice() != null
        ? mAudioRecord.getRoutedDevice().getChannelCounts() : new int[0];
    if (channelCounts.length >= 1) {
      mChannelCount = channelCounts[channelCounts.length - 1];
    }

    mPCMBuffer = new short[mBufferSize];

    mAudioRecord.setPositionNotificationPeriod(FRAME_COUNT);
  }

  private boolean checkCondition(ArrayList<Short> sysDataList) {
    // Only the first entry is checked; an empty list leaves the listener uncalled.
    if (!sysDataList.isEmpty()) {
      if (sysDataList.size() > 0) {

        // Above 300 the listener gets checked and the timer is disposed; otherwise unCheck is
        // called on every tick.
        if (sysDataList.get(0) > 300) {
          checkShort.checked();
          stopTimer();
          Log.e("myLog", "checkCondition===" + true);
          return true;
        } else {
          checkShort.unCheck();

        }
      }
    }
    return false;
  }

  private ArrayList<Short> dataList = new ArrayList<Short>();

  private ArrayList<Short> dataList2 = new ArrayList<Short>();

  private int mMaxSize;

  private boolean mSendError;

  // 每 mWaveSpeed 个立体声帧取各声道的峰值
  private void sendData(short[] buff, int length) {
    if (dataList != null) {

      int max = 0;
      short pixMax = 0;
      short pixMin = 1000;
      short oneChannelData;
      short twoChannelData;
      // Only whole chunks count: 3840 interleaved values with mWaveSpeed 300 give 3840 / 600 = 6
      // points per list, and the 240 leftover values are skipped.
      int size = length / (mWaveSpeed * 2);
      for (short i = 0; i < size; i++) {
        for (short j = (short) (i * mWaveSpeed); j < i * mWaveSpeed + mWaveSpeed; j++) {
          // Even indexes hold the first channel and odd indexes the second, matching the
          // CHANNEL_IN_STEREO interleaving.
          oneChannelData = buff[j * 2];
          // max starts at 0, so a chunk with no positive sample adds a point of 0.
          if (oneChannelData > pixMax) {
            pixMax = oneChannelData;
            max = pixMax;
          } else if (oneChannelData < pixMin) {
            pixMin = oneChannelData;
          }
        }

        // Removing the oldest point before each add keeps a list from growing past mMaxSize + 1
        // points.
        if (dataList.size() > mMaxSize) {
          dataList.remove(0);
        }
        dataList.add((short) max);

        // Reset before the second channel so that its peak is measured on its own.
        pixMax = 0;
        max = 0;

        for (short j = (short) (i * mWaveSpeed); j < i * mWaveSpeed + mWaveSpeed; j++) {
          twoChannelData = buff[j * 2 + 1];
          if (twoChannelData > pixMax) {
            pixMax = twoChannelData;
            max = pixMax;
          } else if (twoChannelData < pixMin) {
            pixMin = twoChannelData;
          }
        }

        if (dataList2.size() > mMaxSize) {
          dataList2.remove(0);
        }
        dataList2.add((short) max);

        pixMax = 0;
        max = 0;
      }
    }
  }

  /**
   * The timer calls this listener on every tick while dataList is not empty.
   */
  public void checkShortListeren(CheckShort checkShort) {
    this.checkShort = checkShort;
  }

  /**
   * The caller keeps these lists, and the recording thread writes to them; maxSize bounds their
   * length as described in sendData.
   */
  public void setDataList(ArrayList<Short> dataList, ArrayList<Short> dataList2, int maxSize) {
    this.dataList = dataList;
    this.dataList2 = dataList2;
    this.mMaxSize = maxSize;
  }

  public boolean isPause() {
    return mPause;
  }

  public void setPause(boolean pause) {
    mPause = pause;
  }

  public void setErrorHandler(Handler errorHandler) {
    this.errorHandler = errorHandler;
  }
}
