/*
 * Plays one looping audio url on the left, right or both stereo channels, and reads or sets the
 * system media volume. setDataSource only stores the url. Each play call then discards any current
 * MediaPlayer, builds a new one with per-channel volume, and starts it when asynchronous
 * preparation finishes. release frees the player when the owner is done.
 */
package com.garnerel.audio.service;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.elvishew.xlog.XLog;

import java.io.IOException;

public class AudioService implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener
{

    private AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;
    private String mUrl;

    public AudioService(Activity activity) {
        mAudioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setDataSource(String url) {
        mUrl = url;
    }

    public void playLeftAudioChannel() {
        playAudio(true, false);
    }

    public void playRightAudioChannel() {
        playAudio(false, true);
    }

    public void playAllAudioChannel() {
        playAudio(true, true);
    }

    /**
     * Each channel's volume is 1 or 0. playLeftAudioChannel gives (1, 0), so only the left channel
     * is heard.
     */
    private void playAudio(boolean left, boolean right) {
        if (mMediaPlayer != null) {
            // The old player is reset and released before it is replaced, so two players never
            // play at once.
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setLooping(true); // 循环播放
        mMediaPlayer.setVolume(left ? 1 : 0, right ? 1 : 0);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        try {
            mMediaPlayer.setDataSource(mUrl);
            // Returns at once; onPrepared starts playback when preparation completes.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        XLog.d("onError what " + what + ", extra " + extra);
        // Returning false makes MediaPlayer call its completion listener, and none is set here.
        return false;
    }

    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // Nulled so a later play or release call does not touch the released player.
            mMediaPlayer = null;
        }
    }

    // 获取系统可调节的最大媒体音量数值
    public int getStreamMaxVolume() {
        // Both volume getters return 0 when the audio system service was not obtained.
        if (mAudioManager != null) {
            return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        else {
            return 0;
        }
    }

    // 获取系统当前媒体音量
    public int getCurrentStreamVolume() {
        if (mAudioManager != null) {
            return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        else {
            return 0;
        }
    }

    // 设置系统媒体音量
    public void setStreamVolume(int value) {
        if (mAudioManager != null) {
            // FLAG_PLAY_SOUND makes the system play a feedback tone at the new volume.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_PLAY_SOUND);
        }
    }

}
