/*
 * Runs a headset test screen: when a USB headset is present it plays a looping test sound on the
 * chosen channel, records the microphone into a waveform view, and marks the media-key, channel
 * and mic checks as they happen. Both plug notifications from HeadsetPlugService and onResume lead
 * into startRecord and playOrPauseAudioPlayer, but only once storage and record permissions are
 * held. Unplugging and onPause stop the recorder, release the player and reset every check to
 * IDLE. Media keys reach HeadsetMediaButtonService through onKeyDown. EventBus events received
 * between onStart and onStop drive the upgrade dialog, download logging and APK install.
 */
package com.garnerel.audio;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.bes.ui.USBOtaActivity;
import com.bes.usb.UsbConnectionManager;
import com.elvishew.xlog.XLog;
import com.lany.banner.BannerView;
import com.garnerel.audio.adapter.ProductImageAdapter;
import com.garnerel.audio.bean.AppVersionNew;
import com.garnerel.audio.config.Config;
import com.garnerel.audio.model.ProductImage;
import com.garnerel.audio.service.AppDownloadEvent;
import com.garnerel.audio.service.AppUpgradeCheckEvent;
import com.garnerel.audio.service.AppUpgradeService;
import com.garnerel.audio.service.AudioCheckService;
import com.garnerel.audio.service.AudioService;
import com.garnerel.audio.service.HeadsetMediaButtonService;
import com.garnerel.audio.service.HeadsetPlugService;
import com.garnerel.audio.service.ProductService;
import com.garnerel.audio.service.UsbDeviceService;
import com.garnerel.audio.ui.AboutActivity;
import com.garnerel.audio.ui.AudioSettingActivity;
import com.garnerel.audio.ui.HeadsetInfoActivityNew;
import com.garnerel.audio.util.AppUtil;
import com.garnerel.audio.util.FileUtils;
import com.garnerel.audio.util.MicRecorder;
import com.garnerel.audio.util.SharedPreferencesTool;
import com.garnerel.audio.util.UITool;
import com.garnerel.audio.util.UsbTool;
import com.garnerel.audio.widget.AudioWaveView;
import com.garnerel.audio.widget.NumberProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.PermissionUtils;

/**
 * Implements both headset listener interfaces and passes itself to each service's constructor in
 * init, so plug changes and headset button presses come back to the callbacks below.
 */
public class HomeActivity extends BaseActivity implements HeadsetPlugService.HeadsetPlugListener, HeadsetMediaButtonService.HeadsetMediaButtonListener {

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.banner_view)
    BannerView mProductBannerView;

    @BindView(R.id.iv_banner_default)
    ImageView mDefaultImageView;

    @BindView(R.id.tv_headset_detail)
    TextView mTVHeadsetDetail;
    @BindView(R.id.tv_headset_title)
    TextView mTVHeadsetTitle;
    @BindView(R.id.tv_headsetstate)
    TextView mTVHeadsetState;

    @BindView(R.id.tv_keycheck_result)
    TextView mTVKeyCheckResult;

    @BindView(R.id.iv_playpause)
    ImageView mIVPlayPause;

    @BindView(R.id.np_volume)
    NumberProgressBar mNPVolume;

    @BindView(R.id.tv_channelcheck_result)
    TextView mTVChannelCheckResult;

    @BindView(R.id.tv_miccheck_result)
    TextView mTVMicCheckResult;

    @BindView(R.id.view_audiowave)
    AudioWaveView mAudioWaveView;

    @BindView(R.id.tv_nowave)
    TextView mTVNoWave;

    /**
     * Supplies the stream volume range that init and updateAudioVolume read and write, and that
     * the volume bar mirrors.
     */
    private AudioService mAudioService;
    private HeadsetPlugService mHeadsetPlugService;
    private HeadsetMediaButtonService mHeadsetMediaButtonService;
    /**
     * Decides whether a headset is present for onResume, the permission result and
     * checkHeadsetPlugged, and supplies the UsbDevice whose manufacturer name becomes the title.
     */
    private UsbDeviceService mUsbDeviceService;

    /**
     * Read when a new MediaPlayer is created and by updateAudioPlayer. It starts as STEREO, so
     * both channels play until a radio button chooses one side.
     */
    private AudioChannelType mAudioChannelType = AudioChannelType.STEREO;
    /**
     * Toggled only by playOrPauseAudioPlayer and forced back to PAUSED on pause or unplug. The
     * next play after a reset therefore builds a fresh player, because mMediaPlayer was nulled at
     * the same time.
     */
    private AudioPlayerState mAudioPlayerState = AudioPlayerState.PAUSED;
    /**
     * Null whenever no test sound has been created yet or it was released. playOrPauseAudioPlayer
     * uses null to mean "create one" rather than "resume".
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Each check stays PASS once reached until a pause or unplug resets it to IDLE. That is why
     * the success tips in the button callbacks appear only on the first press.
     */
    private CheckState mKeyUpCheckState = CheckState.IDLE;
    private CheckState mKeyDownCheckState = CheckState.IDLE;
    private CheckState mKeyPlayPauseCheckState = CheckState.IDLE;
    private CheckState mChannelCheckState = CheckState.IDLE;
    private CheckState mMicCheckState = CheckState.IDLE;
    /**
     * Guards the plug-in setup so that it runs once per plug. onPause sets it back to UNPLUGGED,
     * so the next onResume repeats the setup.
     */
    private HeadsetPlugState mHeadsetPlugState = HeadsetPlugState.UNPLUGGED;

    /**
     * Non-null only between a successful setup in startRecord and stopRecord. startRecord skips
     * setup while it is set.
     */
    private MicRecorder mMicRecorder;

    /**
     * Both permissions must be granted before recording or playback starts. The same array is
     * checked and requested, so the two always match.
     */
    final String[] mPermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    private List<ProductImage> mProductImageData = new ArrayList<>();
    private ProductImageAdapter mProductImageAdapter;
    /**
     * Created on the main thread when the activity is constructed, so its delayed runnables run on
     * the UI thread. stopRecord clears everything queued on it.
     */
    private Handler mUiHandler = new Handler();

    private boolean isForeground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before ButterKnife.bind, and binding must happen before init,
        // because init uses the banner view and the volume bar.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        init();
        // Opened after init. The flag stored here records whether the user refused the
        // permissions, and onHeadsetPlugged uses it to avoid asking again.
        sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // The manager is created here and released in onDestroy. The callback object it receives
        // is the field declared further down.
        mUsbDeviceConnectionManager = new UsbConnectionManager(this);
        mUsbDeviceConnectionManager.setOnConnectionChangerCallBack(onConnectionChangerCallBack);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mHeadsetPlugService != null) {
            // Unregisters the receiver registered in init. Without this the activity would keep
            // receiving plug broadcasts after it is destroyed.
            mHeadsetPlugService.unregisterHeadsetPlugReceiver(this);
        }
        if (mUsbDeviceConnectionManager != null) {
            mUsbDeviceConnectionManager.release();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so upgrade and download events are
        // delivered only while the activity is visible. Registering twice without unregistering in
        // between makes EventBus throw.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        XLog.d("onResume");
        isForeground = true;
        // Repeats the onHeadsetPlugged setup, because onPause forced the state to UNPLUGGED.
        // Unlike onHeadsetPlugged, it asks for permissions on every resume even after an earlier
        // refusal.
        if (mUsbDeviceService.hasHeadsetDevice()) {
            if (mHeadsetPlugState != HeadsetPlugState.PLUGGED) {
                XLog.d("onHeadsetPlugged");
                mHeadsetPlugState = HeadsetPlugState.PLUGGED;

                mTVNoWave.setVisibility(View.INVISIBLE);
                mTVHeadsetState.setText(R.string.state_plugged);

                UsbDevice usbDevice = mUsbDeviceService.getHeadsetDevice();
                String productName = getString(R.string.unknown_product_name);
                if (usbDevice != null) {
                    // Falls back to the unknown-product string only when no device is returned.
                    productName = usbDevice.getManufacturerName();
                }
                mTVHeadsetTitle.setText(productName);

                if (PermissionUtils.hasSelfPermissions(this, mPermissions)) {
                    startRecord(usbDevice);
                    playOrPauseAudioPlayer();
                } else {
                    // Recording and playback are deferred here. onRequestPermissionsResult starts
                    // them if the user grants the permissions.
                    checkAndRequestPerssions();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
        // Marking the headset unplugged makes the next onResume run the full plug-in setup again,
        // including restarting the recorder and the player.
        mHeadsetPlugState = HeadsetPlugState.UNPLUGGED;
        stopRecord();

        // The player is stopped and released, not just paused. A resumed screen therefore creates
        // a new player and picks up a test file chosen in the meantime.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mKeyUpCheckState = CheckState.IDLE;
        mKeyDownCheckState = CheckState.IDLE;
        mKeyPlayPauseCheckState = CheckState.IDLE;
        mChannelCheckState = CheckState.IDLE;
        mMicCheckState = CheckState.IDLE;

        // Pushes the reset IDLE states to the three result labels so they read "untested" again.
        updateKeyCheckStat();
        updateChannelCheckState();
        updateMicCheckState();

        mIVPlayPause.setImageDrawable(getDrawable(R.drawable.play));
        mAudioPlayerState = AudioPlayerState.PAUSED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // verifyPermissions succeeds only if every entry in grantResults is granted. One refusal
        // out of the two stores the rejected flag and shows the tip.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (PermissionUtils.verifyPermissions(grantResults)) {
            editor.putBoolean("RecordStoragePermissionRejected", false);
            editor.apply();
            // Checks the headset again because it may have been unplugged while the permission
            // dialog was open.
            if (mUsbDeviceService.hasHeadsetDevice()) {
                startRecord(mUsbDeviceService.getHeadsetDevice());
                playOrPauseAudioPlayer();
            }
        } else {
            editor.putBoolean("RecordStoragePermissionRejected", true);
            editor.apply();
            UITool.showTips(this, getString(R.string.no_perssion_tips));
        }
    }

    /**
     * Runs one of two steps. With permissions missing on Android 6.0 or later, it only requests
     * them. Otherwise it starts an app version check, passing the package name and version code as
     * query parameters.
     */
    private void checkAndRequestPerssions() {
        boolean hasAudioPerssion = PermissionUtils.hasSelfPermissions(this, mPermissions);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasAudioPerssion) {
            // The request code 1110 is not compared anywhere in onRequestPermissionsResult, so
            // every permission result is handled the same way.
            this.requestPermissions(mPermissions, 1110);
        } else {
            String url = "https://m.audio-vendor.example/api/app/version/check"
                    + "?appId=" + AppUtil.getInstance().getPackageName(this)
                    + "&code=" + AppUtil.getInstance().getVersionCode(this);
            AppUpgradeService.getInstance().checkNewVersion(url, null, null);
        }
    }

    /**
     * Reads the three stored test results, defaulting to 0, which resloveTestResult maps to
     * "untested".
     */
    private void resetTestState() {
        SharedPreferencesTool sharedPreferencesTool = new SharedPreferencesTool(this);

        int mediakeyTestResult = (int) sharedPreferencesTool.get("mediakey_test_result", 0);
        int audiochannelTestResult = (int) sharedPreferencesTool.get("audiochannel_test_result", 0);
        int micTestResult = (int) sharedPreferencesTool.get("mic_test_result", 0);
    }

    UsbConnectionManager.OnConnectionChangerCallBack onConnectionChangerCallBack = new UsbConnectionManager.OnConnectionChangerCallBack() {
        @Override
        public void onAttachedCallBack(UsbDevice device) {

        }

        @Override
        public void onDetachedCallBack() {

        }

        @Override
        public void onConnected(UsbDevice device, UsbDeviceConnection connection) {

        }

        @Override
        public void onDisConnected(boolean isClose) {

        }

        @Override
        public void onConnectionFailed(int id) {

        }
    };
    /**
     * Created in onCreate and released in onDestroy when non-null.
     */
    UsbConnectionManager mUsbDeviceConnectionManager;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Settings and About in this menu are handled by onOptionsItemSelected below.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            UITool.gotoActivity(this, AudioSettingActivity.class);
            return true;
        } else if (id == R.id.action_about) {
            UITool.gotoActivity(this, AboutActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key except Back goes to the media button service, and its return value decides
        // whether the event counts as handled. Back falls through to super so the activity can
        // still be closed.
        if (mHeadsetMediaButtonService != null && keyCode != KeyEvent.KEYCODE_BACK) {
            return mHeadsetMediaButtonService.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @OnClick({R.id.iv_playpause, R.id.tv_headset_detail, R.id.upgrade})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_playpause:
                // Pressing the button with no headset shows a tip and leaves the player state
                // unchanged.
                if (checkHeadsetPlugged()) {
                    playOrPauseAudioPlayer();
                }
                break;
            case R.id.tv_headset_detail:
                UITool.gotoActivity(this, HeadsetInfoActivityNew.class);
                break;
            case R.id.upgrade:
                UITool.gotoActivity(this, USBOtaActivity.class);
                // The activity finishes after opening the OTA screen, so returning from it does
                // not come back to this instance.
                finish();
                break;
        }
    }

    @OnCheckedChanged({R.id.rb_audiochannel_left, R.id.rb_audiochannel_right, R.id.rb_audiochannel_all})
    public void OnCheckedChangeListener(CompoundButton view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.rb_audiochannel_left:
                if (isChecked)
                    mAudioChannelType = AudioChannelType.LEFT;
                break;
            case R.id.rb_audiochannel_right:
                if (isChecked)
                    mAudioChannelType = AudioChannelType.RIGHT;
                break;
            case R.id.rb_audiochannel_all:
                if (isChecked)
                    mAudioChannelType = AudioChannelType.STEREO;
                break;
        }
        if (checkHeadsetPlugged()) {
            // Changing the channel with a headset present is what counts as passing the channel
            // check. It is set once, and a later pause or unplug resets it.
            if (mChannelCheckState != CheckState.PASS) {
                mChannelCheckState = CheckState.PASS;
                updateChannelCheckState();
            }
            XLog.d("OnCheckedChangeListener " + mAudioChannelType);
            // Re-applies the per-channel volumes to a running player. If no player exists yet, the
            // new choice is applied when playOrPauseAudioPlayer creates one.
            updateAudioPlayer();
        }
    }

    @Override
    public void onHeadsetPlugged() {
        // Repeated plug broadcasts are ignored while the state is already PLUGGED, so the recorder
        // and player are not started twice.
        if (mHeadsetPlugState != HeadsetPlugState.PLUGGED) {
            XLog.d("onHeadsetPlugged");
            mHeadsetPlugState = HeadsetPlugState.PLUGGED;

            mTVNoWave.setVisibility(View.INVISIBLE);
            mTVHeadsetState.setText(R.string.state_plugged);

            UsbDevice usbDevice = mUsbDeviceService.getHeadsetDevice();
            String productName = getString(R.string.unknown_product_name);
            if (usbDevice != null) {
                productName = usbDevice.getManufacturerName();
            }
            mTVHeadsetTitle.setText(productName);

            if (PermissionUtils.hasSelfPermissions(this, mPermissions)) {
                startRecord(usbDevice);
                playOrPauseAudioPlayer();
            } else {
                // If the user refused earlier, nothing is started and no prompt appears. The flag
                // is cleared again only after a later grant in onRequestPermissionsResult.
                if (!sharedPreferences.getBoolean("RecordStoragePermissionRejected", false)) {
                    checkAndRequestPerssions();
                }
            }
        }
    }

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    public void onHeadsetUnplugged() {
        XLog.d("onHeadsetUnplugged");
        mHeadsetPlugState = HeadsetPlugState.UNPLUGGED;
        mTVHeadsetState.setText(R.string.state_unplugged);
        mTVHeadsetTitle.setText(R.string.tips_plug_headset);

        // Teardown here matches onPause, plus the unplugged texts. The no-wave label is left
        // visible with its message.
        stopRecord();

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mKeyUpCheckState = CheckState.IDLE;
        mKeyDownCheckState = CheckState.IDLE;
        mKeyPlayPauseCheckState = CheckState.IDLE;
        mChannelCheckState = CheckState.IDLE;
        mMicCheckState = CheckState.IDLE;

        updateKeyCheckStat();
        updateChannelCheckState();
        updateMicCheckState();

        mIVPlayPause.setImageDrawable(getDrawable(R.drawable.play));
        mAudioPlayerState = AudioPlayerState.PAUSED;
        mTVNoWave.setVisibility(View.VISIBLE);
        mTVNoWave.setText("声音波形图\n没有检测到耳机麦克风");
    }

    @Override
    public void onHeadsetUnknownState(int state) {
        XLog.d("onHeadsetUnknownState");
        Toast.makeText(this, "onHeadsetUnknownState", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onHeadsetMediaVolumeUp() {
        // Moves the stream volume by one step of about a tenth before marking the check. Every
        // press changes the volume, but only the first press shows the pass tip.
        updateAudioVolume(true);
        if (mKeyUpCheckState != CheckState.PASS) {
            mKeyUpCheckState = CheckState.PASS;
            updateKeyCheckStat();
            UITool.showTips(this, getString(R.string.volume_up) + ": " + getString(R.string.state_test_pass));
        }
    }

    @Override
    public void onHeadsetMediaVolumeDown() {
        updateAudioVolume(false);
        if (mKeyDownCheckState != CheckState.PASS) {
            mKeyDownCheckState = CheckState.PASS;
            updateKeyCheckStat();
            UITool.showTips(this, getString(R.string.volume_down) + ": " + getString(R.string.state_test_pass));
        }
    }

    @Override
    public void onHeadsetMediaNext() {
    }

    @Override
    public void onHeadsetMediaPrevious() {
    }

    @Override
    public void onHeadsetMediaPlayPause() {
        // Toggles playback on every press; the pass tip appears only on the first press.
        playOrPauseAudioPlayer();
        if (mKeyPlayPauseCheckState != CheckState.PASS) {
            mKeyPlayPauseCheckState = CheckState.PASS;
            updateKeyCheckStat();
            UITool.showTips(this, getString(R.string.play_pause) + ": " + getString(R.string.state_test_pass));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final AppUpgradeCheckEvent event) {
        XLog.d(event.what);
        switch (event.what) {
            case AppUpgradeCheckEvent.EVENT_HASE_NEW_VERSION:
                showUpgradeDialog(event.appVersion);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(final AppDownloadEvent event) {
        switch (event.what) {
            case AppDownloadEvent.EVENT_DOWNLOAD_STARTED:
                XLog.d("下载开始");
                break;
            case AppDownloadEvent.EVENT_DOWNLOAD_PROGRESS:
                // Progress stays 0 when the total size is unknown or zero, which avoids dividing
                // by zero. For example, 512 of 2048 bytes gives 512*100/2048 = 25%.
                int progress = 0;
                if (event.totalSize > 0)
                    progress = (int) (event.currentSize * 100 / event.totalSize);
                // Dividing the speed by 1024 turns bytes per second into KB/s. For example, 20480
                // gives 20 KB/s.
                XLog.d("自动下载进度 " + progress + "%, " + "速度 " + (int) (event.speed / 1024) + "KB/S");
                break;
            case AppDownloadEvent.EVENT_DOWNLOAD_SUCCESS:
                UITool.showTips(this, getString(R.string.str_upgrade_install));
                // Installation starts as soon as the download reports success, using the file
                // carried by the event.
                AppUpgradeService.installApk(this, event.file);
                break;
            case AppDownloadEvent.EVENT_DOWNLOAD_FAILED:
                XLog.d("下载失败");
                break;

        }
    }

    private void showUpgradeDialog(final AppVersionNew appVersion) {
        // The dialog message combines the version name and the change log from appVersion.data.
        String msg = "版本：" + appVersion.data.name + "\n更新内容：\n" + appVersion.data.log;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UITool.showTips(HomeActivity.this, "已进入后台下载APP中，请稍后");
                // The download address is a fixed host with appVersion.data.filePath appended. The
                // progress and result are then reported through onDownloadEvent.
                AppUpgradeService.getInstance().downloadApp("https://app-api-test.audio-vendor.example" + appVersion.data.filePath, false);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle("发现新版本");
        builder.setMessage(msg);
        builder.create().show();
    }

    private void init() {


        // The default product image is always first, followed by every locally known product
        // image, so the banner is never empty.
        mProductImageData.add(ProductService.getInstance().getDefaultProductImage());
        mProductImageData.addAll(ProductService.getInstance().getProductImages());
        XLog.d("total has %d product images in local", mProductImageData.size());

        mProductImageAdapter = new ProductImageAdapter(this, mProductImageData);
        mProductBannerView.setAdapter(mProductImageAdapter);
        mProductBannerView.resetStyle(1);

        // The plug receiver is registered here and unregistered in onDestroy, so plug callbacks
        // can start arriving once onCreate has run.
        mHeadsetPlugService = new HeadsetPlugService(this);
        mHeadsetPlugService.registerHeadsetPlugReceiver(this);

        mHeadsetMediaButtonService = new HeadsetMediaButtonService(this);

        mAudioService = new AudioService(this);
        mUsbDeviceService = new UsbDeviceService(this);

        // The maximum is set before the progress so the current stream volume fits within the
        // bar's range.
        mNPVolume.setMax(mAudioService.getStreamMaxVolume());
        mNPVolume.setProgress(mAudioService.getCurrentStreamVolume());
    }

    /**
     * Shows a tip when no headset device is present and returns false, so callers skip their
     * action.
     */
    private boolean checkHeadsetPlugged() {
        if (!mUsbDeviceService.hasHeadsetDevice()) {
            UITool.showTips(this, getString(R.string.tips_not_found_headset_device));
            return false;
        }
        return true;
    }

    /**
     * Maps stored result codes to labels: 1 is pass, -1 is failed, and 0 or any other value is
     * untested.
     */
    private String resloveTestResult(int testResult) {
        switch (testResult) {
            case 1:
                return getString(R.string.state_test_pass);
            case -1:
                return getString(R.string.state_test_failed);
            case 0:
            default:
                return getString(R.string.state_test_untest);
        }
    }

    /**
     * Moves the stream volume by a tenth of its maximum using integer arithmetic, then clamps it.
     * For example, with a maximum of 15 the step is 15*10/100 = 1, so 7 becomes 8. From 14, a step
     * up reaches 15, which is clamped and shows the maximum-volume tip.
     */
    private void updateAudioVolume(boolean isUp) {
        int maxVolume = mAudioService.getStreamMaxVolume();
        int currentVolume = mAudioService.getCurrentStreamVolume();
        int targetVolume;

        if (isUp) {
            targetVolume = currentVolume + maxVolume * 10 / 100;
        } else {
            targetVolume = currentVolume - maxVolume * 10 / 100;
        }
        if (targetVolume >= maxVolume) {
            targetVolume = maxVolume;
            UITool.showTips(this, getString(R.string.volume_reach_max_tips));
        } else if (targetVolume <= 0) {
            targetVolume = 0;
            UITool.showTips(this, getString(R.string.volume_reach_min_tips));
        }
        // The same clamped value goes to both the stream and the volume bar, so the two stay in
        // step.
        mAudioService.setStreamVolume(targetVolume);
        mNPVolume.setProgress(targetVolume);
    }

    /**
     * Resumes an existing player, or builds one from the selected test audio, and toggles the
     * state and icon. The state becomes PLAYING even if no player could be created.
     */
    private void playOrPauseAudioPlayer() {
        if (mAudioPlayerState == AudioPlayerState.PAUSED) {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            } else {
                boolean isLeftChannelEnable = false;
                boolean isRightChannelEnable = false;
                switch (mAudioChannelType) {
                    case LEFT:
                        isLeftChannelEnable = true;
                        isRightChannelEnable = false;
                        break;
                    case RIGHT:
                        isLeftChannelEnable = false;
                        isRightChannelEnable = true;
                        break;
                    case STEREO:
                        isLeftChannelEnable = true;
                        isRightChannelEnable = true;
                        break;
                }
                XLog.d("channel " + mAudioChannelType + ", left " + isLeftChannelEnable + ", right " + isRightChannelEnable);
                // The special value "default" selects the bundled raw test sound. Any other value
                // is reduced to a file name and looked up in the download folder.
                String savePath = AudioCheckService.getInstance().getSelectedAudio(this);
                //default
                if ("default".equals(savePath)) {
                    mMediaPlayer = MediaPlayer.create(this, R.raw.test);
                } else {
                    savePath = Config.getDownloadFileFolder(this) + "/" + FileUtils.getFileName(savePath);
                    if (!FileUtils.fileIsExists(savePath)) {
                        // A missing file falls back to the bundled sound without a tip.
                        mMediaPlayer = MediaPlayer.create(this, R.raw.test);
                    } else {
                        try {
                            mMediaPlayer = MediaPlayer.create(this, Uri.parse(savePath));
                            if (mMediaPlayer == null) {
                                // MediaPlayer.create returns null when it cannot prepare the
                                // source. Throwing here sends that case into the same catch as
                                // other errors, which shows the invalid-file tip and falls back to
                                // the bundled sound.
                                throw new IllegalStateException("cannot play " + savePath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            UITool.showTips(this, getString(R.string.use_default_with_invalid_wav_file));
                            mMediaPlayer = MediaPlayer.create(this, R.raw.test);
                        }
                    }
                }
                if (mMediaPlayer != null) {
                    // Looping keeps the test sound going until the user pauses or the headset is
                    // unplugged.
                    mMediaPlayer.setLooping(true);

                    // Volumes are 1 for an enabled side and 0 for a muted side. For example, LEFT
                    // gives setVolume(1, 0) and STEREO gives setVolume(1, 1).
                    if (isLeftChannelEnable && isRightChannelEnable) {
                        mMediaPlayer.setVolume(1, 1);
                    } else {
                        float leftVolume = isLeftChannelEnable ? 1 : 0;
                        float rightVolume = isRightChannelEnable ? 1 : 0;
                        mMediaPlayer.setVolume(leftVolume, rightVolume);
                    }

                    mMediaPlayer.start();
                }
            }
            mIVPlayPause.setImageDrawable(getDrawable(R.drawable.pause));
            mAudioPlayerState = AudioPlayerState.PLAYING;
        } else {
            if (mMediaPlayer != null) {
                // Pausing keeps the player and its position, so the next play resumes instead of
                // recreating it.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
            }
            mIVPlayPause.setImageDrawable(getDrawable(R.drawable.play));
            mAudioPlayerState = AudioPlayerState.PAUSED;
        }
    }

    /**
     * Applies the current channel choice to a live player using the same 1 or 0 volume mapping as
     * at creation.
     */
    private void updateAudioPlayer() {
        if (mMediaPlayer != null) {
            boolean isLeftChannelEnable = false;
            boolean isRightChannelEnable = false;
            switch (mAudioChannelType) {
                case LEFT:
                    isLeftChannelEnable = true;
                    isRightChannelEnable = false;
                    break;
                case RIGHT:
                    isLeftChannelEnable = false;
                    isRightChannelEnable = true;
                    break;
                case STEREO:
                    isLeftChannelEnable = true;
                    isRightChannelEnable = true;
                    break;
            }
            float leftVolume = isLeftChannelEnable ? 1 : 0;
            float rightVolume = isRightChannelEnable ? 1 : 0;
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    private void updateKeyCheckStat() {
        String mediakeyDesc = getString(R.string.play_pause) + ": " + checkStatToString(mKeyPlayPauseCheckState);
        mediakeyDesc += " " + getString(R.string.volume_up) + ": " + checkStatToString(mKeyUpCheckState);
        mediakeyDesc += " " + getString(R.string.volume_down) + ": " + checkStatToString(mKeyDownCheckState);

        // The combined result is pass only when all three keys passed, untested when all three are
        // idle, failed when all three failed, and "not done" for any mix. For example, play/pause
        // passed with both volume keys idle reads "not done".
        if (mKeyPlayPauseCheckState == CheckState.PASS &&
                mKeyDownCheckState == CheckState.PASS &&
                mKeyUpCheckState == CheckState.PASS) {
            mTVKeyCheckResult.setText(R.string.state_test_pass);
        } else if (mKeyPlayPauseCheckState == CheckState.IDLE &&
                mKeyDownCheckState == CheckState.IDLE &&
                mKeyUpCheckState == CheckState.IDLE) {
            mTVKeyCheckResult.setText(R.string.state_test_untest);
        } else if (mKeyPlayPauseCheckState == CheckState.FAIL &&
                mKeyDownCheckState == CheckState.FAIL &&
                mKeyUpCheckState == CheckState.FAIL) {
            mTVKeyCheckResult.setText(R.string.state_test_failed);
        } else {
            mTVKeyCheckResult.setText(R.string.state_test_not_done);
        }
    }

    /**
     * A passed channel check is shown with the "done" label, not the "pass" label.
     */
    private void updateChannelCheckState() {
        if (mChannelCheckState == CheckState.PASS) {
            mTVChannelCheckResult.setText(R.string.state_test_done);
        } else {
            mTVChannelCheckResult.setText(checkStatToString(mChannelCheckState));
        }
    }

    private void updateMicCheckState() {
        // Posting to the UI thread lets this be called from the recorder's error handler or its
        // checked callback, whichever thread they run on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTVMicCheckResult.setText(checkStatToString(mMicCheckState));
            }
        });
    }

    /**
     * IDLE, and any state not listed below, maps to the "untested" label.
     */
    private String checkStatToString(CheckState stat) {
        String string = getString(R.string.state_test_untest);
        if (stat == CheckState.PASS) {
            string = getString(R.string.state_test_pass);
        } else if (stat == CheckState.FAIL) {
            string = getString(R.string.state_test_failed);
        } else if (stat == CheckState.DONE) {
            string = getString(R.string.state_test_done);
        } else if (stat == CheckState.UNDONE) {
            string = getString(R.string.state_test_not_done);
        }
        return string;
    }

    private void startRecord(UsbDevice device) {
        // Without a microphone nothing is recorded, and the no-microphone and no-remote texts
        // replace the wave and the check results.
        if (UsbTool.hasMicrophone(this)) {
            mTVNoWave.setVisibility(View.INVISIBLE);
            if (mMicRecorder == null) {
                mMicRecorder = new MicRecorder();
                // The wave view gets one point per unit returned by UITool.dip2px for 1. For
                // example, a 1080-pixel-wide screen with a unit of 3 gives 360 points for each
                // recorded list.
                int width = UITool.dip2px(this, 1);
                int number = UITool.getScreenWidth(this) / width;

                mMicRecorder.setDataList(mAudioWaveView.getRecList(), mAudioWaveView.getRecList2(), number);
                // This handler is created on the main thread, so recorder errors land there. They
                // mark the mic check FAIL.
                mMicRecorder.setErrorHandler(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        XLog.e("recorder error: " + msg.what);
                        mMicCheckState = CheckState.FAIL;
                        updateMicCheckState();
                    }
                });
                try {
                    mMicRecorder.start();
                    // The channel count is read after start, once the recorder has opened its
                    // input, so the wave view draws one wave per channel.
                    mAudioWaveView.setWaveCount(mMicRecorder.getChannelCount());
                    // Drawing begins one second after recording starts. stopRecord removes this
                    // runnable if it runs before then.
                    mUiHandler.postDelayed(new Runnable() {//开启定时器，更新录音波形
                        @Override
                        public void run() {
                            mAudioWaveView.startView();
                        }
                    }, 1000);

                    mMicRecorder.checkShortListeren(new MicRecorder.CheckShort() {
                        @Override
                        public void checked() {
                            mAudioWaveView.setVisibility(View.VISIBLE);
                            mTVNoWave.setVisibility(View.INVISIBLE);
                            // Signal on the microphone marks the mic check DONE, not PASS, and
                            // reveals the waveform.
                            mMicCheckState = CheckState.DONE;
                            updateMicCheckState();
                        }

                        @Override
                        public void unCheck() {
                            // Only the view changes are posted to the UI thread here. The mic
                            // check state is left unchanged when no signal is found.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAudioWaveView.setVisibility(View.INVISIBLE);
                                    mTVNoWave.setVisibility(View.VISIBLE);
                                    mTVNoWave.setText("声音波形图\n没有检测到耳机麦克风信号");
                                }
                            });
                        }
                    });
                } catch (IOException e) {
                    XLog.e("recorder IOException: " + e.getMessage());
                    mMicCheckState = CheckState.FAIL;
                    updateMicCheckState();
                }
            }
        } else {
            mTVNoWave.setVisibility(View.VISIBLE);
            mTVNoWave.setText("声音波形图\n无麦克风");
            mTVMicCheckResult.setText("无麦克风");
            mTVKeyCheckResult.setText("无线控");
        }
    }

    private void stopRecord() {
        if (mMicRecorder != null) {
            mMicRecorder.stop();
            // Passing null removes every pending runnable on mUiHandler, including a delayed
            // startView. This keeps a stopped recorder's wave from being restarted.
            mUiHandler.removeCallbacksAndMessages(null);
            mAudioWaveView.stopView();
            // Clearing the recorder lets the next startRecord build and start a new one.
            mMicRecorder = null;
        }
    }

    public enum AudioChannelType {
        STEREO,
        LEFT,
        RIGHT
    }

    public enum AudioPlayerState {
        PAUSED,
        PLAYING
    }

    /**
     * PASS is used for the key and channel checks, DONE is used for the mic signal, FAIL comes
     * from recorder errors, and IDLE is the state after a reset.
     */
    public enum CheckState {
        IDLE,
        PASS,
        FAIL,
        DONE,
        UNDONE
    }

    public enum HeadsetPlugState {
        UNPLUGGED,
        PLUGGED
    }

}
