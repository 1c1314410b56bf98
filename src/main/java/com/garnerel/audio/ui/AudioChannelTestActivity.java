/*
 * Plays a looping bundled test sound through both channels, the left only or the right only, so
 * the user can check each side. A click on one of three views replaces any current MediaPlayer
 * with a new one whose per-channel volume mutes the other side, then updates a status label. The
 * player's prepared and error callbacks write a shared result flag. onPause frees the player and
 * saves that flag to shared preferences, but only after at least one button was clicked. An
 * AudioService is built in onCreate with the raw test resource URI and released in onDestroy.
 */
package com.garnerel.audio.ui;

import android.content.ContentResolver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garnerel.audio.BaseActivity;
import com.garnerel.audio.R;
import com.garnerel.audio.service.AudioService;
import com.garnerel.audio.util.SharedPreferencesTool;

public class AudioChannelTestActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener{

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.view_audio_all)
    View mViewAudioAll;

    @BindView(R.id.view_audio_left)
    View mViewAudioLeft;

    @BindView(R.id.view_audio_right)
    View mViewAudioRight;

    @BindView(R.id.tv_play_status)
    TextView mTVPlayStatus;
    /**
     * Value saved on pause: 0 if no callback has fired, 1 after onPrepared, -1 after onError;
     * whichever callback runs last wins.
     */
    private int mTestResult = 0;
    private AudioService mAudioService;

    private MediaPlayer mMediaPlayer;

    /**
     * Set by any of the three buttons and never cleared, so leaving without testing writes nothing
     * to preferences.
     */
    private boolean mHasTest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audiochannel);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees playback as soon as the screen leaves the foreground. Nulling the field makes the
        // next click build a fresh player instead of touching a released one.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mHasTest) {
            SharedPreferencesTool sharePref = new SharedPreferencesTool(this);
            sharePref.put("audiochannel_test_result",mTestResult);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAudioService.release();
    }

    @OnClick({R.id.view_audio_all, R.id.view_audio_left, R.id.view_audio_right})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.view_audio_all:
                mHasTest = true;
                playAudio(true,true);
                mTVPlayStatus.setText(getString(R.string.play_status_all));
                break;
            case R.id.view_audio_left:
                mHasTest = true;
                playAudio(true,false);
                mTVPlayStatus.setText(getString(R.string.play_status_left));
                break;
            case R.id.view_audio_right:
                mHasTest = true;
                playAudio(false,true);
                mTVPlayStatus.setText(getString(R.string.play_status_right));
                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mTestResult = 1;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call a
        // completion listener if one is set; none is set here.
        mTestResult = -1;
        return false;
    }

    /**
     * Rebuilds the player for each click. For example, playAudio(true, false) ends in setVolume(1,
     * 0): the left side plays at full volume and the right is silent.
     */
    private void playAudio(boolean leftAudio, boolean rightAudio) {
        // Releases the previous player first, so only one test tone plays at a time.
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
        mMediaPlayer = MediaPlayer.create(this, R.raw.test);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);
        // Looping keeps the tone going until another button is clicked or the screen pauses.
        mMediaPlayer.setLooping(true);
        // mute the channel that is not under test
        mMediaPlayer.setVolume(leftAudio ? 1 : 0, rightAudio ? 1 : 0);
        mMediaPlayer.start();
    }

    private void init() {
        mAudioService = new AudioService(this);
        mAudioService.setDataSource(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                getPackageName() + "/raw/test.wav").toString());
    }


}
