/*
 * Shows what an attached USB audio headset can do: its identity, a name and value summary, and
 * rows of selectable chips for channels, bit depths, sample rates and DSD. Whenever a headset is
 * present at start, is plugged in, or its USB connection comes up, showDeviceParams looks the
 * device up in the local LitePal store by vendor and product ID, loads any stored parameters, and
 * then runs initData. initData parses the raw USB descriptors and reads Android's audio device
 * lists through getPlaybackSR and getSampleSR. It then clears every chip and asks the presenter
 * for remote device info. The answer is handled in onDeviceSuccess or onFail, which select chips
 * from the remote data or, where it is empty, from the fields initData filled in, so those
 * handlers rely on initData having run first.
 */
package com.garnerel.audio.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bean.DeviceInfoBean;
import com.bean.DeviceInfoPresenter;
import com.bes.usb.UsbConnectionManager;
import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lany.banner.BannerView;
import com.garnerel.audio.BaseActivity;
import com.garnerel.audio.R;
import com.garnerel.audio.adapter.AdditionalInfoAdapter;
import com.garnerel.audio.adapter.ProductImageAdapter;
import com.garnerel.audio.bean.NameValue;
import com.garnerel.audio.bean.PlayBackBean;
import com.garnerel.audio.bean.SampleBean;
import com.garnerel.audio.bean.UsbInterfaceInfo;
import com.garnerel.audio.model.Device;
import com.garnerel.audio.model.DeviceParam;
import com.garnerel.audio.model.ProductImage;
import com.garnerel.audio.service.HeadsetPlugService;
import com.garnerel.audio.service.ProductService;
import com.garnerel.audio.service.UsbDeviceService;
import com.garnerel.audio.util.AudioPlaybackSamplerateTester;
import com.garnerel.audio.util.UsbTool;
import com.garnerel.audio.widget.LoadingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.litepal.LitePal;
import org.litepal.crud.callback.FindCallback;
import org.litepal.crud.callback.FindMultiCallback;

/**
 * Acts both as the plug listener registered in onCreate and as the presenter callback bound there,
 * so plug events and remote lookups both land in methods of this activity and work on the same
 * shared fields.
 */
public class HeadsetInfoActivityNew extends BaseActivity implements
        HeadsetPlugService.HeadsetPlugListener, DeviceInfoPresenter.Callback {

    @BindView(R.id.banner_view)
    BannerView mProductBannerView;

    @BindView(R.id.tv_pid)
    TextView tvPid;
    @BindView(R.id.tv_vid)
    TextView tvVid;
    @BindView(R.id.tv_manufacturerName)
    TextView tvManufacturerName;
    @BindView(R.id.tv_productName)
    TextView tvProductName;
    @BindView(R.id.tv_sn)
    TextView tvSn;
    @BindView(R.id.tv_chips)
    TextView tvChips;
    /**
     * The channel chips mark support through their selected state, not their text: chip 1 stands
     * for a single channel and chip 2 for two or more, as chosen in onDeviceSuccess and onFail.
     */
    @BindView(R.id.tv_play_channel1)
    TextView tvPlayChannel1;
    @BindView(R.id.tv_play_channel2)
    TextView tvPlayChannel2;

    @BindView(R.id.tv_play_depth16)
    TextView tvPlayDepth16;
    @BindView(R.id.tv_play_depth24)
    TextView tvPlayDepth24;
    @BindView(R.id.tv_play_depth32)
    TextView tvPlayDepth32;

    /**
     * One chip per playback rate label from 44.1K to 768K; a chip is selected when the remote list
     * or the local rate list holds exactly its label, such as 88.2K.
     */
    @BindView(R.id.tv_play44)
    TextView tvPlay44;
    @BindView(R.id.tv_play48)
    TextView tvPlay48;
    @BindView(R.id.tv_play88)
    TextView tvPlay88;
    @BindView(R.id.tv_play96)
    TextView tvPlay96;
    @BindView(R.id.tv_play176)
    TextView tvPlay176;
    @BindView(R.id.tv_play192)
    TextView tvPlay192;
    @BindView(R.id.tv_play352)
    TextView tvPlay352;
    @BindView(R.id.tv_play384)
    TextView tvPlay384;
    @BindView(R.id.tv_play705)
    TextView tvPlay705;
    @BindView(R.id.tv_play768)
    TextView tvPlay768;


    @BindView(R.id.tv_sample_channel1)
    TextView tvSampleChannel1;
    @BindView(R.id.tv_sample_channel2)
    TextView tvSampleChannel2;

    @BindView(R.id.tv_sample_depth16)
    TextView tvSampleDepth16;
    @BindView(R.id.tv_sample_depth24)
    TextView tvSampleDepth24;
    @BindView(R.id.tv_sample_depth32)
    TextView tvSampleDepth32;

    /**
     * The record rate row differs from the playback row: it adds 16K and 32K and stops at 384K,
     * and the selection code matches those two extra labels only for recording.
     */
    @BindView(R.id.tv_sample16)
    TextView tvSample16;
    @BindView(R.id.tv_sample32)
    TextView tvSample32;
    @BindView(R.id.tv_sample44)
    TextView tvSample44;
    @BindView(R.id.tv_sample48)
    TextView tvSample48;
    @BindView(R.id.tv_sample88)
    TextView tvSample88;
    @BindView(R.id.tv_sample96)
    TextView tvSample96;
    @BindView(R.id.tv_sample176)
    TextView tvSample176;
    @BindView(R.id.tv_sample192)
    TextView tvSample192;
    @BindView(R.id.tv_sample352)
    TextView tvSample352;
    @BindView(R.id.tv_sample384)
    TextView tvSample384;

    /**
     * DSD chips are selected only from the remote dsd string; no local probe feeds them, so onFail
     * leaves them cleared.
     */
    @BindView(R.id.tv_dsd64)
    TextView tvDsd64;
    @BindView(R.id.tv_dsd128)
    TextView tvDsd128;
    @BindView(R.id.tv_dsd256)
    TextView tvDsd256;
    @BindView(R.id.tv_dsd512)
    TextView tvDsd512;
    /**
     * Playback channel counts per bit depth, copied from slot 0 of the descriptor arrays built in
     * initData; a nonzero value means the device declared that depth. onDeviceSuccess and onFail
     * use them to pick depth chips when no remote depth list is given.
     */
    private int playbackChannels16;
    private int playbackChannels24;
    private int playbackChannels32;

    /**
     * Same as the playback counts but for recording, copied from the in16, in24 and in32 arrays
     * before initData reuses those locals to build the rate text.
     */
    private int recordChannels16;
    private int recordChannels24;
    private int recordChannels32;
    @BindView(R.id.iv_setting)
    ImageView ivSetting;

    /**
     * Builds the screen, wires the services and starts the first lookup. Views must be bound
     * before any of them is touched, and sampleRateSupported must be set before onHeadsetPlugged,
     * because that path reaches getPlaybackSR, which reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_headsetinfo_new);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // On API 23 and up the layout is drawn behind the transparent status bar with dark status
        // icons; the inset listener below pads the content back out of the bars.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        getWindow().setNavigationBarColor(Color.WHITE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The light navigation bar flag is OR'd into the flags already set, so the status bar
            // flags chosen above stay in force.
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        View rootView = findViewById(R.id.main);
        // Because the layout is drawn fullscreen, the root view takes the system window insets as
        // padding, keeping content out from under the status and navigation bars; the insets are
        // returned unconsumed so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Asks for a fresh inset dispatch so the padding is applied even if insets were handed out
        // before the listener was set.
        ViewCompat.requestApplyInsets(rootView);
        // ButterKnife fills every @BindView field here; the banner, title and chips are null
        // before this call, so none of the view code below may move above it.
        ButterKnife.bind(this);
        // Registers this activity with the presenter; onDeviceSuccess and onFail, the Callback
        // methods implemented here, handle the answer to the request that initData makes.
        presenter.bindView(this);
        mLoadingDialog = new LoadingDialog(this, getString(R.string.str_loading));
        mUsbDeviceService = new UsbDeviceService(this);
        mHeadsetPlugService = new HeadsetPlugService(this);
        // The receiver registered here is unregistered again in onDestroy.
        mHeadsetPlugService.registerHeadsetPlugReceiver(this);

        // The banner list always starts with the default product image, followed by every locally
        // stored image; the log reports the combined count, so one stored image gives a total of
        // two.
        mProductImageData.add(ProductService.getInstance().getDefaultProductImage());
        mProductImageData.addAll(ProductService.getInstance().getProductImages());
        XLog.d("total has %d product images in local",  mProductImageData.size());
        mProductImageAdapter = new ProductImageAdapter(this, mProductImageData);
        mProductBannerView.setAdapter(mProductImageAdapter);
        mProductBannerView.resetStyle(1);
        mAdditionalInfoAdapter = new AdditionalInfoAdapter(this, R.layout.item_additionalinfo, mAdditionalInfoData);
        // Computed once per activity; when true, getPlaybackSR adds 44100 Hz to the playback rates
        // the system reports.
        sampleRateSupported = AudioPlaybackSamplerateTester.isSampleRateSupported();
        tvTitle.setText("");
        // A headset that is already attached when the screen opens goes through the same path as a
        // plug event.
        if (mUsbDeviceService.getHeadsetDevice() != null) {
            onHeadsetPlugged();
        }
        // If the manager reports onConnected, the device lookup runs again, so it can run both at
        // start and once the connection is up; each run clears the stored parameters first.
        mUsbDeviceConnectionManager = new UsbConnectionManager(this);
        mUsbDeviceConnectionManager.setOnConnectionChangerCallBack(onConnectionChangerCallBack);
        mUsbDeviceConnectionManager.connect(mUsbDeviceConnectionManager.getmUsbDevice());
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the screen uses a fade in both directions instead of the default window
                // animation.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });


        // The settings popup offers copy and share; both send the same text, built fresh on each
        // click from the stored device parameters followed by the service's detail description.
        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(HeadsetInfoActivityNew.this, v);
                popupMenu.getMenuInflater().inflate(R.menu.menu_headsetinfo, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        int itemId = menuItem.getItemId();

                        final String headsetDescription = mUsbDeviceService.getHeadsetDetailInfo();
                        // Without a headset description there is nothing to copy or share, so a
                        // toast is shown and the click is still consumed by returning true.
                        if (headsetDescription == null) {
                            Toast.makeText(HeadsetInfoActivityNew.this, getString(R.string.tips_not_found_headset_device), Toast.LENGTH_SHORT).show();
                            return true;
                        }

                        // Each stored parameter becomes one line of name, a colon, two spaces and
                        // the value; a parameter named Impedance with value 32 gives Impedance:
                        // 32 and a newline. The header stays empty when no parameters were loaded.
                        String deviceParamHead = "";
                        if (mDeviceParams != null && mDeviceParams.size() > 0) {
                            for (DeviceParam param : mDeviceParams) {
                                deviceParamHead += param.getName() + ":  " + param.getValue() + "\n";
                            }
                        }

                        final String allInfo = deviceParamHead + headsetDescription;

                        // Copy puts the combined text on the clipboard with the headset_params
                        // string as its label; share opens the system chooser with the text in a
                        // plain text send intent. Any other item returns false so the popup treats
                        // it as unhandled.
                        if (itemId == R.id.action_copy) {
                            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                            clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.headset_params), allInfo));
                            Toast.makeText(HeadsetInfoActivityNew.this, getString(R.string.copyed), Toast.LENGTH_SHORT).show();
                            return true;
                        } else if (itemId == R.id.action_share) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, allInfo);
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.app_name)));
                            return true;
                        }
                        return false;
                    }
                });

                popupMenu.show();
            }
        });
    }

    /**
     * Undoes what onCreate set up: the plug receiver is unregistered and the connection manager
     * released. The null checks cover the case where onCreate stopped before creating them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHeadsetPlugService != null) {
            mHeadsetPlugService.unregisterHeadsetPlugReceiver(this);
        }
        if (mUsbDeviceConnectionManager != null) {
            mUsbDeviceConnectionManager.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Summary rows such as Device Class, USB Protocol, Record, Playback and their rate lists;
     * initData rebuilds them on every run, and the unplug and unknown-state handlers empty them.
     */
    private List<NameValue> mBaseInfoData = new ArrayList<>();
    /**
     * Backs mAdditionalInfoAdapter; it is emptied at the start of initData and on unplug, and the
     * adapter is notified after each rebuild.
     */
    private List<UsbInterfaceInfo> mAdditionalInfoData = new ArrayList<>();
    private String TAG = "MYlOG";
    AdditionalInfoAdapter mAdditionalInfoAdapter;
    UsbDevice device;
    /**
     * Recording capabilities from getSampleSR; playBackBean below holds the playback ones from
     * getPlaybackSR. Both are set in initData before the presenter request is made, and
     * onDeviceSuccess and onFail read them, so those handlers depend on that order.
     */
    private SampleBean sampleBean;

    private UsbDeviceService mUsbDeviceService;
    private PlayBackBean playBackBean;
    /**
     * One presenter per activity, final so the binding made in onCreate stays with the same
     * instance that initData later asks for device info.
     */
    private final DeviceInfoPresenter presenter = new DeviceInfoPresenter();
    private LoadingDialog mLoadingDialog;
    private HeadsetPlugService mHeadsetPlugService;
    /**
     * Holds the clock ID of the last UAC2 clock source descriptor seen during a descriptor walk in
     * initData.
     */
    private int clockSourceId;
    /**
     * Parameters loaded from the local store for the current device; the copy and share header is
     * built from them, and each new lookup clears them first so a previous device's values are not
     * shown.
     */
    private List<DeviceParam> mDeviceParams = new ArrayList<>();
    private List<ProductImage> mProductImageData = new ArrayList<ProductImage>();
    private ProductImageAdapter mProductImageAdapter;
    UsbConnectionManager mUsbDeviceConnectionManager;

    @BindView(R.id.title)
    TextView tvTitle;
    @BindView(R.id.iv_back)
    ImageView ivBack;

    /**
     * Only onConnected acts: it drops the stored parameters and repeats the device lookup. Attach,
     * detach, failure and disconnect events are ignored here; plug changes reach the screen
     * through the HeadsetPlugService listener methods.
     */
    UsbConnectionManager.OnConnectionChangerCallBack onConnectionChangerCallBack = new UsbConnectionManager.OnConnectionChangerCallBack() {
        @Override
        public void onAttachedCallBack(UsbDevice usbDevice) {

        }

        @Override
        public void onDetachedCallBack() {

        }

        @Override
        public void onConnected(UsbDevice usbDevice, UsbDeviceConnection connection) {
            mDeviceParams.clear();
            showDeviceParams();
        }

        @Override
        public void onConnectionFailed(int status) {

        }

        @Override
        public void onDisConnected(boolean isAlreadyConnected) {

        }
    };


    /**
     * Looks up the attached headset in the local LitePal store and then fills the screen. It
     * returns at once when no headset device is present. Otherwise it sets the title, shows the
     * loading dialog and starts an async query for the first Device row with matching vendor and
     * product ID; each branch of the answer dismisses the dialog.
     */
    private void showDeviceParams() {
        UsbDevice device = mUsbDeviceService.getHeadsetDevice();
        if (device == null)
            return;
        final String productName = device.getProductName();

        final String manufacturerName = device.getManufacturerName();
        final int vid = device.getVendorId();
        final int pid = device.getProductId();
        final String sn = device.getSerialNumber();
        // The title gets a fixed status text in green as soon as a headset is present, before the
        // store lookup finishes.
        tvTitle.setText("已连接");
        tvTitle.setTextColor(getResources().getColor(R.color.greenColor));
        // LitePal's where takes one array: the clause first, then one string per placeholder. IDs
        // become decimal strings, so vendor ID 0x1234 and product ID 0x0001 give the clause, then
        // 4660, then 1. The cast to String holds because only strings are added.
        List<Object> whereArgs = new ArrayList<>();

        whereArgs.add("" + vid);
        String where = "vendorid = ?";

        where += " and productid = ?";
        whereArgs.add("" + pid);


        List<Object> params = new ArrayList<>();
        params.add(where);
        params.addAll(whereArgs);
        String[] queryConditions = new String[params.size()];
        for (int i = 0; i < params.size(); i++) {
            queryConditions[i] = (String) params.get(i);
        }
        XLog.d("query device cmds:" + params.toString());
        mLoadingDialog.show();
        LitePal.where(queryConditions).findFirstAsync(Device.class).listen(new FindCallback<Device>() {
            @Override
            public void onFinish(Device tDevice) {
                // No stored row for this device: initData still runs, but only on API 24 and up,
                // so on older versions the screen keeps what it showed before. When a row is
                // found, initData runs after the parameter query on every version.
                if (tDevice == null) {
                    mLoadingDialog.dismiss();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        initData();
                    }
                    XLog.d("not found device with productname %s, manu %s, vid %d, pid %d, sn %s", productName, manufacturerName, vid, pid, sn);
                } else {
                    XLog.d("found device with productname %s, manu %s, vid %d, pid %d, sn %s", productName, manufacturerName, vid, pid, sn);
                    // The second async query loads the parameters whose device_id is the found
                    // row's id; they replace mDeviceParams, which the copy and share header reads,
                    // and initData then refreshes the screen.
                    LitePal.where("device_id = ?", tDevice.getId() + "").findAsync(DeviceParam.class).listen(new FindMultiCallback<DeviceParam>() {
                        @Override
                        public void onFinish(List<DeviceParam> tDeviceParams) {
                            if (tDeviceParams == null || tDeviceParams.size() == 0) {
                                XLog.d("not found device param with manu %s, vid %d, pid %d, sn %s", manufacturerName, vid, pid, sn);
                            } else {
                                XLog.d("found %d device param with manu %s, vid %d, pid %d, sn %s", tDeviceParams.size(), manufacturerName, vid, pid, sn);
                            }
                            mDeviceParams.clear();
                            mDeviceParams.addAll(tDeviceParams);
                            mLoadingDialog.dismiss();
                            initData();
                        }
                    });

                }

            }
        });
    }


    /**
     * Clears the previous device's parameters before the lookup so the menu text cannot mix in
     * stale values while the async queries run.
     */
    @Override
    public void onHeadsetPlugged() {
        XLog.d("onHeadsetPlugged");
        mDeviceParams.clear();
        showDeviceParams();
    }

    /**
     * Sets a fixed status text in red and empties both info lists, notifying the additional info
     * adapter. Chip selections stay as they were; only initData clears them, through reset.
     */
    @Override
    public void onHeadsetUnplugged() {
        XLog.d("onHeadsetUnplugged");
        Toast.makeText(this, getString(R.string.state_unplugged), Toast.LENGTH_SHORT).show();
        tvTitle.setText("已断开");
        tvTitle.setTextColor(getResources().getColor(R.color.red));
        mBaseInfoData.clear();
        mAdditionalInfoData.clear();
        mAdditionalInfoAdapter.notifyDataSetChanged();
    }

    /**
     * Frequencies from the last UAC2 clock source descriptor: either a lower and upper bound pair
     * or a list of discrete rates. It is cleared at each clock source descriptor, so it never
     * mixes values from two of them.
     */
    private List<Integer> uac2ClockSources = new ArrayList<>();
    boolean sampleRateSupported = false;

    /**
     * Shows a toast and empties both info lists; unlike the unplug handler it neither notifies the
     * adapter nor changes the title.
     */
    @Override
    public void onHeadsetUnknownState(int state) {
        XLog.d("onHeadsetUnknownState");
        Toast.makeText(this, getString(R.string.unknown_product_name), Toast.LENGTH_SHORT).show();

        mBaseInfoData.clear();
        mAdditionalInfoData.clear();

    }

    /**
     * Refreshes the screen for the current headset. It fills the identity fields, then, when the
     * device can be opened, walks its raw USB descriptors to find audio and HID interfaces, the
     * protocol version, channels per bit depth and UAC1 sample rates. From those it builds the
     * summary rows, stores the channel counts and Android's capability lists, clears every chip
     * and asks the presenter for remote info. With no headset, only the lists are cleared and the
     * adapter notified.
     */
    private void initData() {

        mBaseInfoData.clear();
        mAdditionalInfoData.clear();

        device = mUsbDeviceService.getHeadsetDevice();

        if (device != null) {
            tvManufacturerName.setText(device.getManufacturerName());
            tvProductName.setText(device.getProductName());
            tvPid.setText(UsbTool.resolveUsbProductID(device.getProductId()));
            tvVid.setText(UsbTool.resolveUsbVendorID(device.getVendorId()));
            String deviceSn = device.getSerialNumber();
            // A missing serial becomes the empty string so the byte check below has something to
            // scan; an empty serial counts as all ASCII.
            if (deviceSn == null) {
                deviceSn = "";
            }
            byte[] bytes = deviceSn.getBytes();
            boolean isAllAscii = true;


            // The serial is shown only when it encodes to pure ASCII in UTF-8, the default charset
            // on Android. Only length() bytes are scanned, yet a non-ASCII character is still
            // caught. Every earlier character takes one byte, so the first non-ASCII one starts at
            // the same position and its lead byte is negative. A non-ASCII serial is shown empty.
            for (int i = 0; i < deviceSn.length(); i++) {
                if (bytes[i] < 0) {
                    isAllAscii = false;
                }
            }
            if (isAllAscii) {
                tvSn.setText(device.getSerialNumber());
            } else {
                tvSn.setText("");
            }
            // Descriptors are read only when the device has a configuration and openDevice returns
            // a connection; a null connection leaves the rows empty and skips reset and the
            // presenter request, so the chips keep their previous state.
            if (device.getConfigurationCount() > 0) {
                UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
                UsbDeviceConnection connection = usbManager.openDevice(device);

                if (connection != null) {
                    byte[] rawDescriptors = connection.getRawDescriptors();
                    // The connection is closed at once; the walk below works only on the byte
                    // array getRawDescriptors returned.
                    connection.close();

                    if (rawDescriptors != null) {

                        // Format tag of the latest AS general descriptor. Format descriptors are
                        // decoded only while it equals 1, and it carries over from one streaming
                        // interface to the next until another general descriptor replaces it.
                        int audioFormat = 0;
                        // 1: UAC1.0, 2: UAC2.0
                        int usbProtocol = 1;
                        // Channel count from the latest UAC2 AS general descriptor; UAC2 format
                        // descriptors copy it into slot 0 of their depth array.
                        int channelCount = 0;
                        // Subclass of the current interface, 1 for audio control or 2 for audio
                        // streaming, and 0 after any non-audio interface; bInterfaceProtocol holds
                        // the current interface's protocol byte. Both persist until the next
                        // interface descriptor and steer how each class-specific descriptor is
                        // decoded.
                        byte bInterfaceSubClass = 0;
                        byte bInterfaceProtocol = 0;
                        byte terminalType = 0;
                        // Terminal table filled from the audio control interface, one short per
                        // terminal: the terminal ID in the high byte and the descriptor subtype, 2
                        // or 3, in the low byte. Zero marks a free slot, and a used slot is never
                        // zero because its low byte is 2 or 3; terminal 1 with subtype 2 is stored
                        // as 0x0102.
                        short[] audioControlDescriptors = new short[100];

                        Arrays.fill(audioControlDescriptors, (short) 0);
                        // Per-depth arrays for playback (out) and recording (in). Slot 0 holds the
                        // channel count, slot 1 the number of listed rates or -1 for UAC2, where
                        // no rates are listed, and slots from 2 hold rates in Hz, so at most 98
                        // fit. A later format descriptor of the same depth and direction
                        // overwrites slots 0 and 1.
                        int[] out16 = new int[100];
                        int[] out24 = new int[100];
                        int[] out32 = new int[100];
                        int[] in16 = new int[100];
                        int[] in24 = new int[100];
                        int[] in32 = new int[100];
                        Arrays.fill(out16, 0);
                        Arrays.fill(out24, 0);
                        Arrays.fill(out32, 0);
                        Arrays.fill(in16, 0);
                        Arrays.fill(in24, 0);
                        Arrays.fill(in32, 0);
                        List<Integer> outSampleRates = new ArrayList<>();
                        List<Integer> inSampleRates = new ArrayList<>();
                        int index = 0;
                        boolean isAudio = false;
                        boolean isHID = false;

                        // Walks the descriptor chain: each descriptor starts with its length and
                        // type, and the walk advances by that length. Two bytes must remain to
                        // read a header.
                        while (index + 1 < rawDescriptors.length) {
                            byte length = rawDescriptors[index];
                            byte descriptorType = rawDescriptors[index + 1];
                            // Length is a signed byte, so a declared length of 128 or more reads
                            // negative and stops the walk, as does a length under 2 or one that
                            // would run past the end of the array.
                            if (length < 2 || index + length > rawDescriptors.length) {
                                break;
                            }
                            if (descriptorType == 0x01 && length >= 4) { // 设备描述符
                                byte bcdADC1 = rawDescriptors[index + 2];
                                byte bcdADC2 = rawDescriptors[index + 3];
                            }
                            // Standard interface descriptor. Byte 5 is the interface class; only
                            // for class 1, audio, is byte 6 kept as the subclass, so
                            // class-specific descriptors after a non-audio interface fall to the
                            // last branch below. A protocol byte of 0x20 turns usbProtocol to 2,
                            // and nothing turns it back, so one such interface makes the whole
                            // device report UAC2.0.
                            if (descriptorType == 0x04 && length >= 8) { // 标准接口描述符
                                if (rawDescriptors[index+5] == 0x01) {
                                    bInterfaceSubClass = rawDescriptors[index + 6];
                                }else{
                                    bInterfaceSubClass = 0;
                                }
                                bInterfaceProtocol = rawDescriptors[index + 7]; // 协议
                                if (bInterfaceProtocol == 0x20) {
                                    usbProtocol = 2;
                                }
                            }
                            // Any descriptor of type 0x21 marks the device as HID, wherever it
                            // appears in the chain.
                            if (descriptorType == 0x21) { // HID描述符类型
                                isHID = true;
                            }

                            // Class-specific interface descriptor; byte 2 is its subtype. Every
                            // branch under this test sets isAudio, so any such descriptor of
                            // length 3 or more puts the isAudio label in the Device Class row.
                            if (descriptorType == 0x24 && length >= 3) { // 类特定接口描述符
                                byte bDescriptorSubType = rawDescriptors[index + 2];
                                if (bInterfaceSubClass == 0x01) {
                                    // Terminal descriptors of the control interface go into the
                                    // first free table slot, with byte 3 as terminal ID and byte 2
                                    // as subtype; once all 100 slots are used, further terminals
                                    // are dropped.
                                    if ((bDescriptorSubType == 0x02 || bDescriptorSubType == 0x03) && length >= 4) { // 输出或输入端口描述
                                        for (int i = 0; i < 100; i++) {
                                            if (audioControlDescriptors[i] == 0) {
                                                audioControlDescriptors[i] = (short) ((rawDescriptors[index + 3] << 8) | rawDescriptors[index + 2]);
                                                break;
                                            }
                                        }
                                    } else if (bDescriptorSubType == 0x0A && bInterfaceProtocol == 0x20 && length >= 5) { // Clock Source Descriptor
                                        // Reached only for UAC2 interfaces. The clock ID is masked
                                        // to 0 through 255 and saved in clockSourceId. When the
                                        // descriptor is at least 9 bytes, byte 8 is read as a rate
                                        // count: zero with at least 21 bytes gives a bound pair
                                        // from bytes 9 to 12 and 13 to 16, each little-endian,
                                        // kept only when both are positive and ordered.
                                        int bClockID = rawDescriptors[index + 3] & 0xFF;
                                        int bmAttributes = rawDescriptors[index + 4];
                                        clockSourceId = bClockID;
                                        uac2ClockSources.clear();

                                        if (length >= 9) {
                                            int declaredFrequencies = rawDescriptors[index + 8] & 0xFF;
                                            if (declaredFrequencies == 0 && length >= 21) {
                                                int lowerBound = ((rawDescriptors[index + 12] & 0xFF) << 24)
                                                        | ((rawDescriptors[index + 11] & 0xFF) << 16)
                                                        | ((rawDescriptors[index + 10] & 0xFF) << 8)
                                                        | (rawDescriptors[index + 9] & 0xFF);
                                                int upperBound = ((rawDescriptors[index + 16] & 0xFF) << 24)
                                                        | ((rawDescriptors[index + 15] & 0xFF) << 16)
                                                        | ((rawDescriptors[index + 14] & 0xFF) << 8)
                                                        | (rawDescriptors[index + 13] & 0xFF);
                                                if (lowerBound > 0 && upperBound > 0 && lowerBound <= upperBound) {
                                                    uac2ClockSources.add(lowerBound);
                                                    uac2ClockSources.add(upperBound);
                                                }
                                            } else if (declaredFrequencies > 0) {
                                                // A positive count is capped by how many whole
                                                // 4-byte values follow byte 9, so count 3 in a
                                                // 17-byte descriptor gives min(3, 2) = 2 values.
                                                // Each is little-endian: bytes 0x44, 0xAC, 0x00,
                                                // 0x00 give 44100. Values outside 8000 to 1,000,000
                                                // Hz, both ends excluded, are skipped.
                                                int maxFreqs = Math.min(declaredFrequencies, (length - 9) / 4);
                                                for (int i = 0; i < maxFreqs; i++) {
                                                    int freqOffset = 9 + i * 4;
                                                    int freqHz = ((rawDescriptors[index + freqOffset + 3] & 0xFF) << 24)
                                                            | ((rawDescriptors[index + freqOffset + 2] & 0xFF) << 16)
                                                            | ((rawDescriptors[index + freqOffset + 1] & 0xFF) << 8)
                                                            | (rawDescriptors[index + freqOffset] & 0xFF);
                                                    if (freqHz > 8000 && freqHz < 1_000_000) {
                                                        uac2ClockSources.add(freqHz);
                                                    }
                                                }
                                            }
                                        }
                                        // 至少前进一个字节
                                        index += Math.max(length, 1);
                                        // The continue skips the shared advance at the bottom of
                                        // the loop, so the index is moved forward just above;
                                        // without that step the walk would read the same
                                        // descriptor again forever.
                                        isAudio = true;
                                        continue;
                                    }
                                    isAudio = true;
                                }else if (bInterfaceSubClass == 0x02) {
                                    // AS general descriptor of a streaming interface: it links the
                                    // interface to a terminal and gives the format tag that
                                    // decides whether the following format descriptors are read.
                                    if (bDescriptorSubType == 0x01 && length >= 7) { // AS general desc
                                        // Looks up the terminal ID from byte 3 in the terminal
                                        // table and takes its subtype as terminalType: 2 fills the
                                        // playback arrays and 3 the recording arrays below. A free
                                        // slot holds 0, so a link of 0 gives terminalType 0; a
                                        // link matching nothing leaves terminalType as the
                                        // previous streaming interface set it.
                                        for (int i = 0; i < 100; i++) {
                                            if ((byte) ((audioControlDescriptors[i] >> 8) & 0xFF) == rawDescriptors[index + 3]) {
                                                terminalType = (byte) (audioControlDescriptors[i] & 0xFF);
                                                break;
                                            }
                                        }
                                        // Protocol 0 is UAC1: bytes 5 and 6 form a little-endian
                                        // 16-bit format value. Protocol 0x20 is UAC2: bytes 6 to 9
                                        // form a 32-bit format value and byte 10 is the channel
                                        // count. Either value lands in audioFormat. Only a
                                        // value of exactly 1 lets the format descriptors that
                                        // follow be read. UAC1 resets channelCount because its
                                        // channels come from the format descriptor itself.
                                        if (bInterfaceProtocol == 0x00) {
                                            audioFormat = (rawDescriptors[index + 6] & 0xFF) << 8 | (rawDescriptors[index + 5] & 0xFF);
                                            isAudio = true;
                                            channelCount = 0;
                                        } else if (bInterfaceProtocol == 0x20 && length >= 11) {
                                            audioFormat = ((rawDescriptors[index + 9] & 0xFF) << 24) | ((rawDescriptors[index + 8] & 0xFF) << 16) | ((rawDescriptors[index + 7] & 0xFF) << 8) | (rawDescriptors[index + 6] & 0xFF);
                                            channelCount = (rawDescriptors[index + 10] & 0xFF);
                                            isAudio = true;
                                        } else {
                                            isAudio = true;
                                        }
                                    } else {
                                        // Format type descriptor, read only while audioFormat is 1
                                        // and terminalType is 2 or 3. UAC1 descriptors give
                                        // channels in byte 4, bit resolution in byte 6, the rate
                                        // count in byte 7 and 3-byte rates from byte 8. UAC2 ones
                                        // give only bit resolution in byte 5, so channels come
                                        // from the general descriptor and the count is set to -1.
                                        // Depths other than 16, 24 and 32 are ignored.
                                        if (bDescriptorSubType == 0x02 && audioFormat == 1) { // AS format desc
                                            if (terminalType == 2 || terminalType == 3) { // out : in
                                                if (terminalType == 2) {
                                                    if (bInterfaceProtocol == 0x00 && length >= 8) {
                                                        int bitResolution = rawDescriptors[index + 6] & 0xFF;
                                                        // The rate count is capped by the descriptor length
                                                        // and by the 98 free slots; count 3 in a 17-byte
                                                        // descriptor gives min(3, min(3, 98)) = 3, while
                                                        // count 0 lists no rates at all.
                                                        int numSamplingFrequencies = Math.min(rawDescriptors[index + 7] & 0xFF,
                                                                Math.min((length - 8) / 3, out16.length - 2));
                                                        if (bitResolution == 16) {
                                                            out16[0] = rawDescriptors[index + 4] & 0xFF;
                                                            out16[1] = numSamplingFrequencies;
                                                            for (int i = 0; i < numSamplingFrequencies; i++) {
                                                                // Each rate is three bytes, little-endian: 0x44,
                                                                // 0xAC, 0x00 gives 44100 and 0x80, 0xBB, 0x00 gives
                                                                // 48000.
                                                                int samplingFrequency = ((rawDescriptors[index + 8 + i * 3 + 2] & 0xFF) << 16) | ((rawDescriptors[index + 8 + i * 3 + 1] & 0xFF) << 8) | (rawDescriptors[index + 8 + i * 3] & 0xFF);
                                                                out16[i + 2] = samplingFrequency;
                                                                outSampleRates.add(samplingFrequency);
                                                            }
                                                        } else if (bitResolution == 24) {
                                                            out24[0] = rawDescriptors[index + 4] & 0xFF;
                                                            out24[1] = numSamplingFrequencies;
                                                            for (int i = 0; i < numSamplingFrequencies; i++) {
                                                                int samplingFrequency = ((rawDescriptors[index + 8 + i * 3 + 2] & 0xFF) << 16) | ((rawDescriptors[index + 8 + i * 3 + 1] & 0xFF) << 8) | (rawDescriptors[index + 8 + i * 3] & 0xFF);
                                                                out24[i + 2] = samplingFrequency;
                                                                outSampleRates.add(samplingFrequency);
                                                            }
                                                        } else if (bitResolution == 32) {
                                                            out32[0] = rawDescriptors[index + 4] & 0xFF;
                                                            out32[1] = numSamplingFrequencies;
                                                            for (int i = 0; i < numSamplingFrequencies; i++) {
                                                                int samplingFrequency = ((rawDescriptors[index + 8 + i * 3 + 2] & 0xFF) << 16) | ((rawDescriptors[index + 8 + i * 3 + 1] & 0xFF) << 8) | (rawDescriptors[index + 8 + i * 3] & 0xFF);
                                                                out32[i + 2] = samplingFrequency;
                                                                outSampleRates.add(samplingFrequency);
                                                            }
                                                        }
                                                    } else if (bInterfaceProtocol == 0x20 && length >= 6) {
                                                        int bitResolution = rawDescriptors[index + 5] & 0xFF;
                                                        if (bitResolution == 16) {
                                                            out16[0] = channelCount;
                                                            out16[1] = -1;
                                                        } else if (bitResolution == 24) {
                                                            out24[0] = channelCount;
                                                            out24[1] = -1;
                                                        } else if (bitResolution == 32) {
                                                            out32[0] = channelCount;
                                                            out32[1] = -1;
                                                        }

                                                    }
                                                } else if (terminalType == 3) {
                                                    // The recording side repeats the playback decoding,
                                                    // writing to in16, in24 and in32 and to
                                                    // inSampleRates.
                                                    if (bInterfaceProtocol == 0x00 && length >= 8) {
                                                        int bitResolution = rawDescriptors[index + 6] & 0xFF;
                                                        int numSamplingFrequencies = Math.min(rawDescriptors[index + 7] & 0xFF,
                                                                Math.min((length - 8) / 3, in16.length - 2));
                                                        if (bitResolution == 16) {
                                                            in16[0] = rawDescriptors[index + 4] & 0xFF;
                                                            in16[1] = numSamplingFrequencies;
                                                            for (int i = 0; i < numSamplingFrequencies; i++) {
                                                                int samplingFrequency = ((rawDescriptors[index + 8 + i * 3 + 2] & 0xFF) << 16) | ((rawDescriptors[index + 8 + i * 3 + 1] & 0xFF) << 8) | (rawDescriptors[index + 8 + i * 3] & 0xFF);
                                                                in16[i + 2] = samplingFrequency;
                                                                inSampleRates.add(samplingFrequency);
                                                            }
                                                        } else if (bitResolution == 24) {
                                                            in24[0] = rawDescriptors[index + 4] & 0xFF;
                                                            in24[1] = numSamplingFrequencies;
                                                            for (int i = 0; i < numSamplingFrequencies; i++) {
                                                                int samplingFrequency = ((rawDescriptors[index + 8 + i * 3 + 2] & 0xFF) << 16) | ((rawDescriptors[index + 8 + i * 3 + 1] & 0xFF) << 8) | (rawDescriptors[index + 8 + i * 3] & 0xFF);
                                                                in24[i + 2] = samplingFrequency;
                                                                inSampleRates.add(samplingFrequency);
                                                            }
                                                        } else if (bitResolution == 32) {
                                                            in32[0] = rawDescriptors[index + 4] & 0xFF;
                                                            in32[1] = numSamplingFrequencies;
                                                            for (int i = 0; i < numSamplingFrequencies; i++) {
                                                                int samplingFrequency = ((rawDescriptors[index + 8 + i * 3 + 2] & 0xFF) << 16) | ((rawDescriptors[index + 8 + i * 3 + 1] & 0xFF) << 8) | (rawDescriptors[index + 8 + i * 3] & 0xFF);
                                                                in32[i + 2] = samplingFrequency;
                                                                inSampleRates.add(samplingFrequency);
                                                            }
                                                        }
                                                    } else if (bInterfaceProtocol == 0x20 && length >= 6) {
                                                        int bitResolution = rawDescriptors[index + 5] & 0xFF;
                                                        if (bitResolution == 16) {
                                                            in16[0] = channelCount;
                                                            in16[1] = -1;
                                                        } else if (bitResolution == 24) {
                                                            in24[0] = channelCount;
                                                            in24[1] = -1;
                                                        } else if (bitResolution == 32) {
                                                            in32[0] = channelCount;
                                                            in32[1] = -1;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        isAudio = true;
                                    }
                                } else {
                                    isAudio = true;
                                }
                            }
                            // Moves to the next descriptor; the length check at the top of the
                            // loop guarantees a step of at least 2.
                            index += length;
                        }

                        // Device Class row: the isAudio label, HID, or both joined with +HID; the
                        // row is left out when neither was seen.
                        String deviceClass = "";
                        if (isAudio) {
                            deviceClass += "音频";
                        }
                        if (isHID) {
                            if (deviceClass.length() > 0) {
                                deviceClass += "+HID";
                            } else {
                                deviceClass += "HID";
                            }
                        }
                        if (deviceClass.length() > 0) {
                            mBaseInfoData.add(new NameValue("Device Class", deviceClass));
                        }

                        // UAC1.0 unless some interface descriptor carried protocol 0x20.
                        mBaseInfoData.add(new NameValue("USB Protocol", usbProtocol == 1 ? "UAC1.0" : "UAC2.0"));

                        // The Record row lists channel count times depth for each depth found, for
                        // example 2*16bits 2*24bits; depths with zero channels are skipped and the
                        // row is left out when none remain. The Playback row below is built the
                        // same way from the out arrays.
                        String recordInfo = "";
                        if (in16[0] != 0) {
                            recordInfo += String.format("%d*16bits ", in16[0]);
                        }
                        if (in24[0] != 0) {
                            recordInfo += String.format("%d*24bits ", in24[0]);
                        }
                        if (in32[0] != 0) {
                            recordInfo += String.format("%d*32bits", in32[0]);
                        }
                        if (recordInfo.length() > 0) {
                            mBaseInfoData.add(new NameValue("Record", recordInfo));
                        }

                        String playbackInfo = "";
                        if (out16[0] != 0) {
                            playbackInfo += String.format("%d*16bits ", out16[0]);
                        }
                        if (out24[0] != 0) {
                            playbackInfo += String.format("%d*24bits ", out24[0]);
                        }
                        if (out32[0] != 0) {
                            playbackInfo += String.format("%d*32bits", out32[0]);
                        }
                        if (playbackInfo.length() > 0) {
                            mBaseInfoData.add(new NameValue("Playback", playbackInfo));
                        }


                        // Android's capability lists are fetched and the channel counts copied
                        // into fields before the request below, because onDeviceSuccess and onFail
                        // read them once the presenter answers.
                        playBackBean = getPlaybackSR();
                        sampleBean = getSampleSR();
                        playbackChannels16 = out16[0];
                        playbackChannels24 = out24[0];
                        playbackChannels32 = out32[0];
                        recordChannels16 = in16[0];
                        recordChannels24 = in24[0];
                        recordChannels32 = in32[0];

                        // Every chip is cleared before the request, so the selections that follow
                        // come only from the answer for this device and not from a previous one.
                        reset();

                        // The request carries vendor and product ID as decimal strings and the
                        // manufacturer name.
                        DeviceInfoBean.DataDTO data = new DeviceInfoBean.DataDTO();
                        data.vendorId = String.valueOf(device.getVendorId());
                        data.productId = String.valueOf(device.getProductId());
                        data.manufactureName = device.getManufacturerName();
                        presenter.getDeviceInfo(data);

                        // UAC1 record rate text: with no 16-bit format, the 24-bit array stands
                        // in, then the 32-bit one, else an empty array that yields no text. Rates
                        // are written in kilohertz, so 44100 becomes 44.1k and 48000 becomes 48k.
                        // Reassigning in16 does not touch the channel fields, which were already
                        // copied. UAC2 devices get a fixed text instead of parsed rates.
                        String recordRates = "";
                        if (usbProtocol == 1) {
                            if (in16[0] == 0) {
                                if (in24[0] != 0) {
                                    in16 = in24;
                                } else if (in32[0] != 0) {
                                    in16 = in32;
                                } else {
                                    in16 = new int[0];
                                }
                            }
                            if (in16.length > 1 && in16[1] > 0) {
                                for (int i = 0; i < in16[1]; i++) {
                                    final int sampleRate = in16[i + 2];
                                    if (sampleRate > 0) {
                                        if (sampleRate % 1000 != 0) {
                                            recordRates += String.format("%.1fk ", sampleRate / 1000.d);
                                        } else {
                                            recordRates += String.format("%dk ", sampleRate / 1000);
                                        }
                                    }
                                }
                            }
                        } else {
                            recordRates = "44.1k 48k ";
                        }
                        if (!recordRates.isEmpty()) {
                            mBaseInfoData.add(new NameValue("Record SR", recordRates.trim()));
                        }

                        // Playback rate text follows the same fallback and formatting as the
                        // record text; UAC2 devices get a fixed list of five rates instead.
                        String playbackRates = "";
                        if (usbProtocol == 1) {
                            if (out16[0] == 0) {
                                if (out24[0] != 0) {
                                    out16 = out24;
                                } else if (out32[0] != 0) {
                                    out16 = out32;
                                } else {
                                    out16 = new int[0];
                                }
                            }
                            if ((out16.length > 1) && out16[1] > 0) {

                                for (int i = 0; i < out16[1]; i++) {
                                    final int sampleRate = out16[i + 2];
                                    if (sampleRate > 0) {
                                        if (sampleRate % 1000 != 0) {
                                            playbackRates += String.format("%.1fk ", sampleRate / 1000.d);
                                        } else {
                                            playbackRates += String.format("%dk ", sampleRate / 1000);
                                        }
                                    }
                                }
                            }
                        } else {
                            playbackRates = "44.1k 48k 96k 192k 384k";
                        }
                        if (!playbackRates.isEmpty()) {
                            mBaseInfoData.add(new NameValue("Playback SR", playbackRates.trim()));
                        }


                    }
                }
            }
        }
        // Runs on every path, including no headset or no connection, so the additional info list
        // never keeps showing rows cleared above.
        mAdditionalInfoAdapter.notifyDataSetChanged();
    }

    /**
     * Selects chips from the remote answer, falling back group by group to the local probe data
     * kept by initData wherever the remote field is empty.
     */
    @Override
    public void onDeviceSuccess(DeviceInfoBean deviceInfoBean) {
        // Only the first data entry is used. An empty response marks what the local probe found,
        // as a failed request does.
        if (deviceInfoBean.data == null || deviceInfoBean.data.isEmpty()) {
            onFail(null, null, null);
            return;
        }
        DeviceInfoBean.DataDTO data = deviceInfoBean.data.get(0);

        // extra is a JSON array of name and value items; the value of the first item named Chips
        // goes to tvChips. chipType is used only when extra is empty, so an extra list without a
        // Chips item leaves tvChips unchanged.
        if (data.extra != null && !data.extra.isEmpty()) {
            List<ExtraItem> extraItems = new Gson().fromJson(data.extra, new TypeToken<List<ExtraItem>>() {
            }.getType());
            for (ExtraItem item : extraItems) {
                if ("Chips".equals(item.getName())) {
                    String value = item.getValue();
                    tvChips.setText(value);
                    break;
                }
            }
        } else if (data.chipType != null && !data.chipType.isEmpty()) {
            tvChips.setText(data.chipType);
        }

        // Remote channel entries are matched by substring: an entry containing 1 selects chip 1,
        // otherwise one containing 2 selects chip 2, so an entry of 12 selects only chip 1. The
        // local fallback picks chip 1 for a count of 1 and chip 2 for any other count, including
        // zero when no USB headset output was found.
        if (!data.playChannel.isEmpty()) {
            for (int i = 0; i < data.playChannelList.size(); i++) {
                if (data.playChannelList.get(i).contains("1")) {
                    tvPlayChannel1.setSelected(true);
                } else if (data.playChannelList.get(i).contains("2")) {
                    tvPlayChannel2.setSelected(true);
                }
            }
        } else {
            // The local count is the sum of every channel count Android reports, so a device
            // listing 1 and 2 channels counts 3 and gets chip 2.
            if (playBackBean.channelCounts == 1){
                tvPlayChannel1.setSelected(true);
            }
            else if (playBackBean.channelCounts >= 2){
                tvPlayChannel2.setSelected(true);
            }
            else {
                tvPlayChannel2.setSelected(true);
            }
        }

        // Remote depth entries must equal 16, 24 or 32 exactly; without them, every depth the
        // descriptors declared with a nonzero channel count is selected.
        if (!data.playDepth.isEmpty()) {
            for (int i = 0; i < data.playDepthList.size(); i++) {
                if (data.playDepthList.get(i).equals("16")) {
                    tvPlayDepth16.setSelected(true);
                } else if (data.playDepthList.get(i).equals("24")) {
                    tvPlayDepth24.setSelected(true);
                } else if (data.playDepthList.get(i).equals("32")) {
                    tvPlayDepth32.setSelected(true);
                }
            }
        } else {

            if (playbackChannels16 != 0) {
                tvPlayDepth16.setSelected(true);
            }
            if (playbackChannels24 != 0) {
                tvPlayDepth24.setSelected(true);
            }
            if (playbackChannels32 != 0) {
                tvPlayDepth32.setSelected(true);
            }
        }

        // Rate labels must match exactly, with an upper-case K and one decimal for fractional
        // rates, the same form getPlaybackSR produces; a rate without its own chip, such as 32K
        // for playback, selects nothing.
        if (!data.playSrList.isEmpty()) {
            for (int i = 0; i < data.playSrList.size(); i++) {
                if (data.playSrList.get(i).equals("44.1K")) {
                    tvPlay44.setSelected(true);
                } else if (data.playSrList.get(i).equals("48K")) {
                    tvPlay48.setSelected(true);
                } else if (data.playSrList.get(i).equals("88.2K")) {
                    tvPlay88.setSelected(true);
                } else if (data.playSrList.get(i).equals("96K")) {
                    tvPlay96.setSelected(true);
                } else if (data.playSrList.get(i).equals("176.4K")) {
                    tvPlay176.setSelected(true);
                } else if (data.playSrList.get(i).equals("192K")) {
                    tvPlay192.setSelected(true);
                } else if (data.playSrList.get(i).equals("352.8K")) {
                    tvPlay352.setSelected(true);
                } else if (data.playSrList.get(i).equals("384K")) {
                    tvPlay384.setSelected(true);
                } else if (data.playSrList.get(i).equals("705.6K")) {
                    tvPlay705.setSelected(true);
                } else if (data.playSrList.get(i).equals("768K")) {
                    tvPlay768.setSelected(true);
                }
            }
        } else {
            for (int i = 0; i < playBackBean.sr.size(); i++) {
                if (playBackBean.sr.get(i).equals("44.1K")) {
                    tvPlay44.setSelected(true);
                } else if (playBackBean.sr.get(i).equals("48K")) {
                    tvPlay48.setSelected(true);
                } else if (playBackBean.sr.get(i).equals("88.2K")) {
                    tvPlay88.setSelected(true);
                } else if (playBackBean.sr.get(i).equals("96K")) {
                    tvPlay96.setSelected(true);
                } else if (playBackBean.sr.get(i).equals("176.4K")) {
                    tvPlay176.setSelected(true);
                } else if (playBackBean.sr.get(i).equals("192K")) {
                    tvPlay192.setSelected(true);
                } else if (playBackBean.sr.get(i).equals("352.8K")) {
                    tvPlay352.setSelected(true);
                } else if (playBackBean.sr.get(i).equals("384K")) {
                    tvPlay384.setSelected(true);
                } else if (playBackBean.sr.get(i).equals("705.6K")) {
                    tvPlay705.setSelected(true);
                } else if (playBackBean.sr.get(i).equals("768K")) {
                    tvPlay768.setSelected(true);
                }
            }
        }

        // Recording chips follow the same rules as playback, using sampleBean and the record
        // channel fields for the local fallback.
        if (!data.recordChannel.isEmpty()) {
            for (int i = 0; i < data.recordChannelList.size(); i++) {
                if (data.recordChannelList.get(i).contains("1")) {
                    tvSampleChannel1.setSelected(true);
                } else if (data.recordChannelList.get(i).contains("2")) {
                    tvSampleChannel2.setSelected(true);
                }
            }
        } else {
            if (sampleBean.channelCounts == 1){
                tvSampleChannel1.setSelected(true);
            }
            else if (sampleBean.channelCounts >= 2){
                tvSampleChannel2.setSelected(true);
            }
            else {
                tvSampleChannel2.setSelected(true);
            }
        }

        if (!data.recordDepthList.isEmpty()) {
            for (int i = 0; i < data.recordDepthList.size(); i++) {
                if (data.recordDepthList.get(i).equals("16")) {
                    tvSampleDepth16.setSelected(true);
                } else if (data.recordDepthList.get(i).equals("24")) {
                    tvSampleDepth24.setSelected(true);
                } else if (data.recordDepthList.get(i).equals("32")) {
                    tvSampleDepth32.setSelected(true);
                }
            }
        } else {

            if (recordChannels16 != 0) {
                tvSampleDepth16.setSelected(true);
            }
            if (recordChannels24 != 0) {
                tvSampleDepth24.setSelected(true);
            }
            if (recordChannels32 != 0) {
                tvSampleDepth32.setSelected(true);
            }
        }

        // Unlike playback, record rates also match 16K and 32K; the local fallback is skipped when
        // sampleBean has no rates.
        if (!data.recordSrList.isEmpty()) {
            for (int i = 0; i < data.recordSrList.size(); i++) {
                if (data.recordSrList.get(i).equals("44.1K")) {
                    tvSample44.setSelected(true);
                } else if (data.recordSrList.get(i).equals("48K")) {
                    tvSample48.setSelected(true);
                } else if (data.recordSrList.get(i).equals("88.2K")) {
                    tvSample88.setSelected(true);
                } else if (data.recordSrList.get(i).equals("96K")) {
                    tvSample96.setSelected(true);
                } else if (data.recordSrList.get(i).equals("176.4K")) {
                    tvSample176.setSelected(true);
                } else if (data.recordSrList.get(i).equals("192K")) {
                    tvSample192.setSelected(true);
                } else if (data.recordSrList.get(i).equals("352.8K")) {
                    tvSample352.setSelected(true);
                } else if (data.recordSrList.get(i).equals("384K")) {
                    tvSample384.setSelected(true);
                } else if (data.recordSrList.get(i).equals("16K")) {
                    tvSample16.setSelected(true);
                } else if (data.recordSrList.get(i).equals("32K")) {
                    tvSample32.setSelected(true);
                }
            }
        } else {
            if (sampleBean.sr != null && !sampleBean.sr.isEmpty()) {

                for (int i = 0; i < sampleBean.sr.size(); i++) {
                    if (sampleBean.sr.get(i).equals("44.1K")) {
                        tvSample44.setSelected(true);
                    } else if (sampleBean.sr.get(i).equals("48K")) {
                        tvSample48.setSelected(true);
                    } else if (sampleBean.sr.get(i).equals("88.2K")) {
                        tvSample88.setSelected(true);
                    } else if (sampleBean.sr.get(i).equals("96K")) {
                        tvSample96.setSelected(true);
                    } else if (sampleBean.sr.get(i).equals("176.4K")) {
                        tvSample176.setSelected(true);
                    } else if (sampleBean.sr.get(i).equals("192K")) {
                        tvSample192.setSelected(true);
                    } else if (sampleBean.sr.get(i).equals("352.8K")) {
                        tvSample352.setSelected(true);
                    } else if (sampleBean.sr.get(i).equals("384K")) {
                        tvSample384.setSelected(true);
                    } else if (sampleBean.sr.get(i).equals("16K")) {
                        tvSample16.setSelected(true);
                    } else if (sampleBean.sr.get(i).equals("32K")) {
                        tvSample32.setSelected(true);
                    }
                }
            }
        }


        // Substring checks, so a dsd value such as DSD64,DSD256 selects both of those chips.
        if (!data.dsd.isEmpty()) {
            if (data.dsd.contains("DSD64")) {
                tvDsd64.setSelected(true);
            }
            if (data.dsd.contains("DSD128")) {
                tvDsd128.setSelected(true);
            }
            if (data.dsd.contains("DSD256")) {
                tvDsd256.setSelected(true);
            }
            if (data.dsd.contains("DSD512")) {
                tvDsd512.setSelected(true);
            }
        }

    }

    /**
     * Item type Gson fills from the extra JSON array; fields are set by name, so the JSON keys
     * must be name, value, order and LAY_CHECKED to be picked up.
     */
    public class ExtraItem implements Serializable {
        private String name;
        private String value;
        private String order;
        private boolean LAY_CHECKED;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getOrder() {
            return order;
        }

        public boolean isLAY_CHECKED() {
            return LAY_CHECKED;
        }
    }

    /**
     * Clears the selected state of every chip in the playback, recording and DSD groups; the
     * identity texts and tvChips are not touched. initData calls it before each presenter request.
     */
    private void reset() {
        tvPlayChannel1.setSelected(false);
        tvPlayChannel2.setSelected(false);
        tvPlayDepth16.setSelected(false);
        tvPlayDepth24.setSelected(false);
        tvPlayDepth32.setSelected(false);
        tvPlay44.setSelected(false);
        tvPlay48.setSelected(false);
        tvPlay88.setSelected(false);
        tvPlay96.setSelected(false);
        tvPlay176.setSelected(false);
        tvPlay192.setSelected(false);
        tvPlay352.setSelected(false);
        tvPlay384.setSelected(false);
        tvPlay705.setSelected(false);
        tvPlay768.setSelected(false);

        tvSampleChannel1.setSelected(false);
        tvSampleChannel2.setSelected(false);
        tvSampleDepth16.setSelected(false);
        tvSampleDepth24.setSelected(false);
        tvSampleDepth32.setSelected(false);
        tvSample16.setSelected(false);
        tvSample32.setSelected(false);
        tvSample44.setSelected(false);
        tvSample48.setSelected(false);
        tvSample88.setSelected(false);
        tvSample96.setSelected(false);
        tvSample176.setSelected(false);
        tvSample192.setSelected(false);
        tvSample352.setSelected(false);
        tvSample384.setSelected(false);

        tvDsd64.setSelected(false);
        tvDsd128.setSelected(false);
        tvDsd256.setSelected(false);
        tvDsd512.setSelected(false);
    }

    /**
     * Returns the recording capabilities of the first input device Android reports as a USB
     * headset. Rates are sorted and turned into labels, 16000 to 16K and 44100 to 44.1K, with
     * Locale.US keeping the decimal point a dot. Channel counts are summed, so 1 and 2 give 3, and
     * unknown encodings are dropped. Below API 24, or with no such device, an empty SampleBean is
     * returned.
     */
    private SampleBean getSampleSR() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 获取所有输入音频设备
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

            // 遍历设备以找到 USB 耳机设备
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                device.getProductName();

                if (type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    SampleBean headsetBean = new SampleBean();
                    // 获取录音采样率、通道数和格式
                    int[] sampleRates = device.getSampleRates();
                    int[] channelCounts = device.getChannelCounts();
                    int[] encodingFormats = device.getEncodings();

                    // 输出录音参数
                    Log.d("USBHeadset", "Recording sample rates: " + Arrays.toString(sampleRates));
                    Log.d("USBHeadset", "Supported channel counts: " + Arrays.toString(channelCounts));
                    Log.d("USBHeadset", "Supported formats: " + Arrays.toString(encodingFormats));

                    // The native output rate of the voice call stream is only logged and has no
                    // effect on the result.
                    int defaultSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);
                    Log.d("USBHeadset", "Default recording sample rate: " + defaultSampleRate);
                    // 处理采样率为实际包含的值
                    Arrays.sort(sampleRates);
                    List<Integer> dataList = Arrays.stream(sampleRates).boxed().collect(Collectors.toList());
                    List<String> resultList = new ArrayList<>();
                    for (Integer sample : dataList) {
                        double num = sample.intValue() / 1000.0;
                        if (sample.intValue() % 1000 == 0) {
                            resultList.add(String.valueOf((int) num) + "K");
                        } else {
                            String format = String.format(Locale.US, "%.1f", num) + "K";
                            resultList.add(format);
                        }
                    }
                    headsetBean.sr = resultList;

                    // 处理通道数为实际包含的值
                    int totalChannel = Arrays.stream(channelCounts).sum();
                    headsetBean.channelCounts = totalChannel;

                    //encodingFormats都展示
                    List<String> encodingStr = new ArrayList<>();
                    for (int encoding : encodingFormats) {
                        String encodingName = getEncodingName(encoding);
                        if (!encodingName.equals("-1111111")) {
                            encodingStr.add(encodingName + " ");
                        }
                    }
                    headsetBean.encodingNames = encodingStr;

                    return headsetBean;
                }

            }
        }
        return new SampleBean();
    }



    /**
     * Returns the playback capabilities of the first output device Android reports as a USB
     * headset, built like getSampleSR. When sampleRateSupported is true, 44100 is put in front of
     * the reported rates and distinct drops it again if the device already listed it; 48000 and
     * 96000 become 44.1K, 48K and 96K after sorting. Below API 24, or with no such device, an
     * empty PlayBackBean is returned.
     */
    private PlayBackBean getPlaybackSR() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 获取所有输出音频设备
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            // 遍历设备以找到 USB 耳机设备
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                device.getProductName();

                if (type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    PlayBackBean bean = new PlayBackBean();
                    int[] tempSampleRates = device.getSampleRates();
                    boolean haveNoSR44100 = !Arrays.stream(tempSampleRates).anyMatch(t -> t == 44100);

                    if (sampleRateSupported) {
                        List<Integer> tempSampleRatesList = new ArrayList<>();
                        for (int tempSampleRate : tempSampleRates) {
                            tempSampleRatesList.add(tempSampleRate);
                        }
                        tempSampleRatesList.add(0, 44100);
                        tempSampleRates = new int[tempSampleRatesList.size()];
                        for (int i = 0; i < tempSampleRatesList.size(); i++) {
                            tempSampleRates[i] = tempSampleRatesList.get(i);
                        }
                    }
                    // 采样率用distinct去重
                    int[] sampleRates = Arrays.stream(tempSampleRates).distinct().toArray();

                    Arrays.sort(sampleRates);
                    List<Integer> dataList = Arrays.stream(sampleRates).boxed().collect(Collectors.toList());
                    List<String> resultList = new ArrayList<>();
                    for (Integer sample : dataList) {
                        double num = sample.intValue() / 1000.0;
                        if (sample.intValue() % 1000 == 0) {
                            resultList.add(String.valueOf((int) num) + "K");
                        } else {
                            String format = String.format(Locale.US, "%.1f", num) + "K";
                            resultList.add(format);
                        }
                    }
                    bean.sr = resultList;

                    // 获取编码格式
                    int[] encodingFormats = device.getEncodings();

                    List<String> encodingNames = new ArrayList<>();
                    for (int encoding : encodingFormats) {
                        String encodingName = getEncodingName(encoding);
                        if (!encodingName.equals("-1111111")) {
                            encodingNames.add(encodingName + " ");
                        }
                    }
                    bean.encodingNames = encodingNames;
                    int[] channelCounts = device.getChannelCounts();
                    int totalChannelCounts = Arrays.stream(channelCounts).sum();

                    bean.channelCounts = totalChannelCounts;

                    return bean;
                }

            }
        }
        return new PlayBackBean();
    }


    /**
     * Selects every chip from the local probe; onDeviceSuccess also calls it with nulls when the
     * answer holds no data, and the arguments are not read. Unlike onDeviceSuccess, a playback
     * channel count of zero selects no channel chip. The recording group is touched only when
     * sampleBean lists rates, so without them its channel and depth chips stay cleared even if the
     * descriptors found recording depths.
     */
    @Override
    public void onFail(Object param, String errMsg, Object data) {

        if (playBackBean.channelCounts == 1) {
            tvPlayChannel1.setSelected(true);
        } else if (playBackBean.channelCounts >= 2) {
            tvPlayChannel2.setSelected(true);
        }

        if (playbackChannels16 != 0) {
            tvPlayDepth16.setSelected(true);
        }
        if (playbackChannels24 != 0) {
            tvPlayDepth24.setSelected(true);
        }
        if (playbackChannels32 != 0) {
            tvPlayDepth32.setSelected(true);
        }

        for (int i = 0; i < playBackBean.sr.size(); i++) {
            if (playBackBean.sr.get(i).equals("44.1K")) {
                tvPlay44.setSelected(true);
            } else if (playBackBean.sr.get(i).equals("48K")) {
                tvPlay48.setSelected(true);
            } else if (playBackBean.sr.get(i).equals("88.2K")) {
                tvPlay88.setSelected(true);
            }else if (playBackBean.sr.get(i).equals("96K")) {
                tvPlay96.setSelected(true);
            }else if (playBackBean.sr.get(i).equals("176.4K")) {
                tvPlay176.setSelected(true);
            }else if (playBackBean.sr.get(i).equals("192K")) {
                tvPlay192.setSelected(true);
            }else if (playBackBean.sr.get(i).equals("352.8K")) {
                tvPlay352.setSelected(true);
            }else if (playBackBean.sr.get(i).equals("384K")) {
                tvPlay384.setSelected(true);
            }else if (playBackBean.sr.get(i).equals("705.6K")) {
                tvPlay705.setSelected(true);
            }else if (playBackBean.sr.get(i).equals("768K")) {
                tvPlay768.setSelected(true);
            }
        }


        if (sampleBean.sr != null && !sampleBean.sr.isEmpty()) {

            if (sampleBean.channelCounts == 1) {
                tvSampleChannel1.setSelected(true);
            } else if (sampleBean.channelCounts >= 2) {
                tvSampleChannel2.setSelected(true);
            }

            if (recordChannels16 != 0) {
                tvSampleDepth16.setSelected(true);
            }
            if (recordChannels24 != 0) {
                tvSampleDepth24.setSelected(true);
            }
            if (recordChannels32 != 0) {
                tvSampleDepth32.setSelected(true);
            }

            for (int i = 0; i < sampleBean.sr.size(); i++) {
                if (sampleBean.sr.get(i).equals("44.1K")) {
                    tvSample44.setSelected(true);
                } else if (sampleBean.sr.get(i).equals("48K")) {
                    tvSample48.setSelected(true);
                } else if (sampleBean.sr.get(i).equals("88.2K")) {
                    tvSample88.setSelected(true);
                }else if (sampleBean.sr.get(i).equals("96K")) {
                    tvSample96.setSelected(true);
                }else if (sampleBean.sr.get(i).equals("176.4K")) {
                    tvSample176.setSelected(true);
                }else if (sampleBean.sr.get(i).equals("192K")) {
                    tvSample192.setSelected(true);
                }else if (sampleBean.sr.get(i).equals("352.8K")) {
                    tvSample352.setSelected(true);
                }else if (sampleBean.sr.get(i).equals("384K")) {
                    tvSample384.setSelected(true);
                } else if (sampleBean.sr.get(i).equals("16K")) {
                    tvSample16.setSelected(true);
                } else if (sampleBean.sr.get(i).equals("32K")) {
                    tvSample32.setSelected(true);
                }
            }
        }
    }


    /**
     * Maps an Android encoding constant to a short label; float PCM is reported under the 24bit
     * label. Any other encoding returns the -1111111 marker, which both capability readers filter
     * out, so those encodings never reach encodingNames.
     */
    private String getEncodingName(int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_16BIT:
                return "16bit"; // 16-bit PCM
            case AudioFormat.ENCODING_PCM_8BIT:
                return "8-bit"; // 8-bit PCM
            case AudioFormat.ENCODING_PCM_32BIT:
                return "32bit"; // 32-bit PCM
            case AudioFormat.ENCODING_PCM_FLOAT:
                return "24bit";
            case AudioFormat.ENCODING_AC3:
                return "AC3"; // AC-3
            case AudioFormat.ENCODING_E_AC3:
                return "E-AC3"; // E-AC-3
            case AudioFormat.ENCODING_DTS:
                return "DTS"; // DTS
            case AudioFormat.ENCODING_DTS_HD:
                return "DTS-HD"; // DTS-HD
            case AudioFormat.ENCODING_IEC61937:
                return "IEC61937"; // IEC61937
            case AudioFormat.ENCODING_DOLBY_TRUEHD:
                return "Dolby TrueHD"; // Dolby TrueHD
            default:
                return "-1111111"; // 其他编码格式
        }
    }

    /**
     * Presenter hooks around each request; nothing is shown or hidden here, so the loading dialog
     * is dismissed only by the lookup in showDeviceParams.
     */
    @Override
    public void onRequestBegin(Object param, Object o1) {

    }

    @Override
    public void onRequestFinish(Object param, Object o1) {
    }
}
