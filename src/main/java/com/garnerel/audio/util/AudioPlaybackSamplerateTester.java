package com.garnerel.audio.util;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Checks only 44100 Hz, stereo, 16-bit PCM playback.
 */
public class AudioPlaybackSamplerateTester {
    
    /**
     * 检查设备是否支持 44100 Hz 播放
     * @return true如果支持，false如果不支持
     */
    public static boolean isSampleRateSupported() {
        try {
            // 第一步：创建 AudioFormat 对象
            AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(44100)                // 设置采样率为 44100 Hz
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)  // 设置为 16-bit PCM 编码
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)  // 设置为双声道
                .build();
            
            // 第二步：计算缓冲区大小
            int bufferSizeInBytes = AudioTrack.getMinBufferSize(
                44100,  // 采样率
                AudioFormat.CHANNEL_OUT_STEREO, 
                AudioFormat.ENCODING_PCM_16BIT
            );
            
            // 第三步：尝试初始化 AudioTrack
            AudioTrack audioTrack = new AudioTrack(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build(),
                audioFormat,  // 使用上面创建的 AudioFormat
                bufferSizeInBytes,  // 计算好的缓冲区大小
                AudioTrack.MODE_STATIC,  // 设置静态模式
                AudioManager.AUDIO_SESSION_ID_GENERATE
            );
            
            // 没有抛出异常且已初始化，表示设备支持该采样率
            boolean supported = audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED;
            audioTrack.release();  // 释放 AudioTrack 资源
            // The result depends on whether the constructor throws IllegalArgumentException or
            // leaves the track uninitialized (a static track that did initialize reports
            // STATE_NO_STATIC_DATA); other exceptions reach the caller.
            return supported;
        } catch (IllegalArgumentException e) {
            // 如果抛出异常，说明设备不支持该采样率
            return false;
        }
    }
}
