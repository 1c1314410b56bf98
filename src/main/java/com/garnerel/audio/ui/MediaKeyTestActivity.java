/*
 * Screen for checking headset media buttons. Key presses reach onKeyDown, which hands them to a
 * HeadsetMediaButtonService created with this activity, and this activity implements that
 * service's listener interface. Its callbacks mark a key as tested, show a pass text and animate
 * the matching icon. Volume up, volume down and play/pause each set their own pass flag, while
 * previous and next only record that some test happened. When the screen pauses after any key was
 * seen, the result is stored under mediakey_test_result as 1 if all three pass flags are set and
 * -1 otherwise, and a tip is shown.
 */
package com.garnerel.audio.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvishew.xlog.XLog;
import com.garnerel.audio.BaseActivity;
import com.garnerel.audio.R;
import com.garnerel.audio.service.HeadsetMediaButtonService;
import com.garnerel.audio.util.SharedPreferencesTool;
import com.garnerel.audio.util.UITool;

public class MediaKeyTestActivity extends BaseActivity
    implements HeadsetMediaButtonService.HeadsetMediaButtonListener {
  @BindView(R.id.toolbar)
  Toolbar mToolbar;

  @BindView(R.id.im_logo)
  ImageView mIVLogo;
  @BindView(R.id.im_previous)
  ImageView mIVPrevious;
  @BindView(R.id.im_next)
  ImageView mIVNext;
  @BindView(R.id.im_up)
  ImageView mIVUp;
  @BindView(R.id.im_down)
  ImageView mIVDown;
  @BindView(R.id.im_play)
  ImageView mIVPlay;

  @BindView(R.id.tv_playpause_test_result)
  TextView mTVPlayPauseTestResult;
  @BindView(R.id.tv_volumeup_test_result)
  TextView mTVVolumeUpTestResult;
  @BindView(R.id.tv_volumedown_test_result)
  TextView mTVVolumeDownTestResult;

  /**
   * Created in onCreate; until then onKeyDown falls back to the default key handling.
   */
  private HeadsetMediaButtonService mHeadsetMediaButtonService;

  /**
   * Chooses the icon for the next play/pause press: true shows the stop drawable, then the flag
   * flips, so repeated presses alternate stop, play, stop.
   */
  private boolean mPlaying = true;

  private boolean mPlayTestOk = false;
  private boolean mUpTestOk = false;
  private boolean mDownTestOk = false;
  /**
   * Set by each of the five callbacks; while it is false, onPause writes nothing and shows no tip.
   */
  private boolean mHasTest = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mediakey);
    ButterKnife.bind(this);

    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    mToolbar.setNavigationOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });

    mHeadsetMediaButtonService = new HeadsetMediaButtonService(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    SharedPreferencesTool spt = new SharedPreferencesTool(this);

    // Runs on every pause, so pausing again re-saves and re-shows the result using the flags kept
    // from before.
    if (mHasTest) {
      // Previous and next play no part in this rule; for example, up and play pressed without down
      // stores -1.
      if (mUpTestOk && mDownTestOk && mPlayTestOk) {
        spt.put("mediakey_test_result", 1);
        UITool.showTips(
            this,
            getString(R.string.media_key_test) + getString(R.string.state_test_pass));
      } else {
        spt.put("mediakey_test_result", -1);
        UITool.showTips(
            this,
            getString(R.string.media_key_test) + getString(R.string.state_test_failed));
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (mHeadsetMediaButtonService != null) {
      // Every key, not only media keys, goes to the service, and its return value decides whether
      // the event counts as handled.
      return mHeadsetMediaButtonService.onKeyDown(keyCode, event);
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public void onHeadsetMediaVolumeUp() {
    XLog.d("onHeadsetMediaVolumeUp");
    mHasTest = true;
    mUpTestOk = true;
    mTVVolumeUpTestResult.setText(getString(R.string.state_test_pass));
    UITool.startFlick(mIVUp);
  }

  @Override
  public void onHeadsetMediaVolumeDown() {
    XLog.d("onHeadsetMediaVolumeDown");
    mHasTest = true;
    mDownTestOk = true;
    mTVVolumeDownTestResult.setText(getString(R.string.state_test_pass));
    UITool.startFlick(mIVDown);
  }

  @Override
  public void onHeadsetMediaPlayPause() {
    XLog.d("onHeadsetMediaPlayPause");
    mHasTest = true;
    mPlayTestOk = true;
    mTVPlayPauseTestResult.setText(getString(R.string.state_test_pass));
    if (mPlaying) {
      mIVPlay.setImageDrawable(getDrawable(R.drawable.stop));
    } else {
      mIVPlay.setImageDrawable(getDrawable(R.drawable.play));
    }
    mPlaying = !mPlaying;
  }

  @Override
  public void onHeadsetMediaPrevious() {
    XLog.d("onHeadsetMediaPrevious");
    // Previous and next have no pass flag; they only mark that a test took place.
    mHasTest = true;
    UITool.startFlick(mIVPrevious);
  }

  @Override
  public void onHeadsetMediaNext() {
    XLog.d("onHeadsetMediaNext");
    mHasTest = true;
    UITool.startFlick(mIVNext);
  }
}
