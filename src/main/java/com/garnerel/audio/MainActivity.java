/*
 * Home screen that shows whether a headset is plugged in, its product name, and the stored
 * outcomes of the media key, audio channel and microphone tests. In onCreate, ButterKnife binds
 * the views, then init registers this activity as the headset plug listener and creates the USB
 * device service used to find the headset. Plug events then update the header text. Test outcomes
 * are kept in shared preferences as 0, 1 or -1 and are reread on every resume, so changes made
 * while another screen was open appear on return. Test and detail clicks open their screens only
 * when a headset device is found.
 */
package com.garnerel.audio;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elvishew.xlog.XLog;
import com.garnerel.audio.service.HeadsetPlugService;
import com.garnerel.audio.service.UsbDeviceService;
import com.garnerel.audio.ui.AboutActivity;
import com.garnerel.audio.ui.AudioChannelTestActivity;
import com.garnerel.audio.ui.AudioSettingActivity;
import com.garnerel.audio.ui.HeadsetInfoActivity;
import com.garnerel.audio.ui.MediaKeyTestActivity;
import com.garnerel.audio.ui.SettingActivity;
import com.garnerel.audio.util.SharedPreferencesTool;
import com.garnerel.audio.util.UITool;

public class MainActivity extends BaseActivity implements HeadsetPlugService.HeadsetPlugListener {

  @BindView(R.id.toolbar)
  Toolbar mToolbar;
  @BindView(R.id.niv_logo)
  ImageView mNiceImageViewLogo;
  @BindView(R.id.tv_headset_title)
  TextView mTVHeadsetTitle;
  @BindView(R.id.tv_headsetstate)
  TextView mTVHeadsetState;
  @BindView(R.id.tv_headset_detail)
  TextView mTVHeadsetDetail;
  @BindView(R.id.tv_mediakey_test_result)
  TextView mTVMediaKeyTestResult;
  @BindView(R.id.tv_audiochannel_test_result)
  TextView mTVAudioChannelTestResult;
  @BindView(R.id.tv_mic_test_result)
  TextView mTVMicTestResult;
  /**
   * Both are created in init; the plug service's receiver is unregistered in onDestroy.
   */
  private HeadsetPlugService mHeadsetPlugService;
  private UsbDeviceService mUsbDeviceService;

  @BindView(R.id.view_restore_all_state)
  @SuppressLint("NonConstantResourceId")
  View mViewRestoreAllState;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // Binding must follow setContentView, since it looks views up in the inflated layout, and
    // setSupportActionBar needs the bound toolbar.
    ButterKnife.bind(this);

    setSupportActionBar(mToolbar);
    init();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The null check covers an activity destroyed before init assigned the service.
    if (mHeadsetPlugService != null) {
      mHeadsetPlugService.unregisterHeadsetPlugReceiver(this);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    XLog.d("onResume");
    // Rereading here keeps the labels current after returning from any other screen.
    resetTestState();
  }

  /**
   * Reads the three stored codes, with 0 (untested) when a key is absent, and shows the label for
   * each.
   */
  private void resetTestState() {
    SharedPreferencesTool tool = new SharedPreferencesTool(this);
    int mediaKeyTestResult = (int) tool.get("mediakey_test_result", 0);
    int audioChannelTestResult = (int) tool.get("audiochannel_test_result", 0);
    int micTestResult = (int) tool.get("mic_test_result", 0);
    mTVMediaKeyTestResult.setText(resloveTestResult(mediaKeyTestResult));
    mTVAudioChannelTestResult.setText(resloveTestResult(audioChannelTestResult));
    mTVMicTestResult.setText(resloveTestResult(micTestResult));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_settings) {
      UITool.gotoActivity(this, AudioSettingActivity.class);
      // Returning true marks the item handled; other ids fall through to super.
      return true;
    } else if (id == R.id.action_about) {
      UITool.gotoActivity(this, AboutActivity.class);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @OnClick({
          R.id.view_media_key_test,
          R.id.view_audio_channel_test,
          R.id.view_mic_test,
          R.id.view_about,
          R.id.view_restore_all_state,
          R.id.tv_headset_detail
  })
  public void onViewClicked(View view) {
    // One handler serves all six bound views, chosen by id.
    switch (view.getId()) {
      case R.id.tv_headset_detail:
        // Opens the screen only when checkHeadsetPlugged finds a headset device; otherwise its
        // toast is shown and the user stays here.
        if (checkHeadsetPlugged()) {
          UITool.gotoActivity(this, HeadsetInfoActivity.class);
        }
        break;
      case R.id.view_media_key_test:
        if (checkHeadsetPlugged()) {
          UITool.gotoActivity(this, MediaKeyTestActivity.class);
        }
        break;
      case R.id.view_audio_channel_test:
        if (checkHeadsetPlugged()) {
          UITool.gotoActivity(this, AudioChannelTestActivity.class);
        }
        break;
      case R.id.view_mic_test:
        checkHeadsetPlugged();
        break;
      case R.id.view_about:
        UITool.gotoActivity(this, AboutActivity.class);
        break;
      case R.id.view_restore_all_state:
        // Resets all three codes to 0, then calls resetTestState so the labels show untested at
        // once rather than on the next resume.
        SharedPreferencesTool tool = new SharedPreferencesTool(this);
        tool.put("mediakey_test_result", 0);
        tool.put("audiochannel_test_result", 0);
        tool.put("mic_test_result", 0);
        resetTestState();
        UITool.showTips(this, getString(R.string.restore_success_tips));
        break;
    }
  }

  @Override
  public void onHeadsetPlugged() {
    XLog.d("onHeadsetPlugged");
    mTVHeadsetState.setText(R.string.state_plugged);
    // The title comes from the USB device service; if no headset device is returned, the
    // unknown-product label stays.
    UsbDevice usbDevice = mUsbDeviceService.getHeadsetDevice();
    String headsetName = getString(R.string.unknown_product_name);
    if (usbDevice != null) {
      headsetName = usbDevice.getProductName();
    }
    mTVHeadsetTitle.setText(headsetName);
  }

  @Override
  public void onHeadsetUnplugged() {
    XLog.d("onHeadsetUnplugged");
    mTVHeadsetState.setText(R.string.state_unplugged);
    mTVHeadsetTitle.setText(R.string.tips_plug_headset);
  }

  @Override
  public void onHeadsetUnknownState(int state) {
    XLog.d("onHeadsetUnknownState");
    Toast.makeText(this, "onHeadsetUnknownState", Toast.LENGTH_SHORT).show();
  }

  private void init() {
    // The activity is passed both as context and as the listener for plug events.
    mHeadsetPlugService = new HeadsetPlugService(this);
    mHeadsetPlugService.registerHeadsetPlugReceiver(this);

    mUsbDeviceService = new UsbDeviceService(this);
  }

  /**
   * On false it has already shown a toast, so callers need no message of their own.
   */
  private boolean checkHeadsetPlugged() {
    if (!mUsbDeviceService.hasHeadsetDevice()) {
      Toast.makeText(this, getString(R.string.tips_not_found_headset_device),
              Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  /**
   * Maps a stored code to a label: 1 is pass and -1 is failed. Anything else falls to default and
   * reads as untested, whether 0 or an unexpected value such as 2.
   */
  private String resloveTestResult(int resultCode) {
    switch (resultCode) {
      default:
      case 0:
        return getString(R.string.state_test_untest);
      case 1:
        return getString(R.string.state_test_pass);
      case -1:
        return getString(R.string.state_test_failed);
    }
  }

}
