/*
 * Routes key presses to a listener: volume up and down, play/pause, previous and next each map to
 * one callback. onKeyDown is meant to be called from an Activity's key handling, and its return
 * value tells whether the key was consumed.
 */
package com.garnerel.audio.service;

import android.view.KeyEvent;

public class HeadsetMediaButtonService {

    public interface HeadsetMediaButtonListener {
        void onHeadsetMediaPlayPause();
        void onHeadsetMediaNext();
        void onHeadsetMediaPrevious();
        void onHeadsetMediaVolumeUp();
        void onHeadsetMediaVolumeDown();
    }

    private HeadsetMediaButtonListener mHeadsetMediaButtonListener;

    public HeadsetMediaButtonService(HeadsetMediaButtonListener listener) {
        mHeadsetMediaButtonListener = listener;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a listener, returns false so the key goes to default handling.
        if (mHeadsetMediaButtonListener == null) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mHeadsetMediaButtonListener.onHeadsetMediaVolumeUp();
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mHeadsetMediaButtonListener.onHeadsetMediaVolumeDown();
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            mHeadsetMediaButtonListener.onHeadsetMediaPlayPause();
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            mHeadsetMediaButtonListener.onHeadsetMediaPrevious();
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            mHeadsetMediaButtonListener.onHeadsetMediaNext();
        }

        // Once a listener is set, every key counts as consumed, including keys that matched none
        // of the branches.
        return true;
    }

}
