/*
 * Probes which sample rates the microphone can actually record at, using 16-bit mono PCM.
 * testSupportedCaptureRates runs one probe per rate in array order and keeps the rates that pass
 * in that same order, duplicates included. Each probe asks for a minimum buffer size, builds an
 * AudioRecord on the microphone, starts it and reads one buffer. A rate counts only if that read
 * returns bytes. Any exception, including one from a missing record permission, counts as
 * unsupported, and any recorder that was created is released in finally.
 */
package com.garnerel.audio.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AudioCaptureSamplerateTester {
    private static final String TAG = "CaptureSamplerateTest";
    
    /**
     * 测试音频录制采样率，返回支持的采样率列表
     * @param samplerates 要测试的采样率数组
     * @return 支持录制的采样率列表
     */
    public static List<Integer> testSupportedCaptureRates(int[] samplerates) {
        List<Integer> supportedRates = new ArrayList<>();
        
        // An empty array gives an empty list; a null array throws when the loop starts.
        for (int samplerate : samplerates) {
            if (isCaptureRateSupported(samplerate)) {
                supportedRates.add(samplerate);
                Log.d(TAG, "✅ Capture supported: " + samplerate + "Hz");
            } else {
                Log.d(TAG, "❌ Capture unsupported: " + samplerate + "Hz");
            }
        }
        
        return supportedRates;
    }
    
    /**
     * 测试指定采样率的录制支持情况
     * @param samplerate 采样率
     * @return 是否支持此采样率录制
     */
    private static boolean isCaptureRateSupported(int samplerate) {
        // 第一步：检查最小缓冲区大小是否有效
        int minBufferSize = AudioRecord.getMinBufferSize(
            samplerate,
            AudioFormat.CHANNEL_IN_MONO,  // 录制使用IN_MONO而不是OUT_MONO
            AudioFormat.ENCODING_PCM_16BIT
        );
        
        // getMinBufferSize reports an unusable rate or format with these negative codes, so no
        // recorder is built for it.
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return false;
        }
        
        // 第二步：创建AudioRecord实例进行测试
        AudioRecord recorder = null;
        try {
            recorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC,  // 音频源：麦克风
                samplerate,
                AudioFormat.CHANNEL_IN_MONO,    // 单声道录制
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize
            );
            
            // 检查初始化状态
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                // Returning from inside try still runs finally, so the uninitialized recorder is
                // released too.
                return false;
            }
            
            // 尝试开始录制
            recorder.startRecording();
            
            // 检查录制状态
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                // 尝试读取一些数据来验证录制功能
                byte[] buffer = new byte[minBufferSize];
                // Reads one minimum-size buffer; zero or a negative error code fails the check
                // below.
                int bytesRead = recorder.read(buffer, 0, buffer.length);
                // Stopped before the result is returned; release follows in finally.
                recorder.stop();
                
                // 如果能成功读取数据，说明录制功能正常
                return bytesRead > 0;
            } else {
                return false;
            }
            
        } catch (SecurityException e) {
            // 缺少录音权限
            return false;
        } catch (Exception e) {
            // Any other exception, such as an IllegalStateException from startRecording, also
            // means unsupported.
            return false;
        } finally {
            // 清理资源
            if (recorder != null) {
                recorder.release();
            }
        }
    }
}
