/*
 * Shows the details of a plugged-in USB headset on one screen, in three lists: an important list,
 * a base list and an additional list. A plug event, or a connection reported by
 * UsbConnectionManager, clears mDeviceParams and calls showDeviceParams. That method runs two
 * chained async LitePal queries: first the Device row for the headset's vendor and product id,
 * then its DeviceParam rows. It then calls initData, which rebuilds the lists from the UsbDevice,
 * the stored parameters and a walk over the raw USB descriptors. mDeviceParams is shared by that
 * lookup, by initData and by the copy/share menu. uac2ClockSources carries clock rates from the
 * descriptor walk to the sample-rate rows.
 */
package com.garnerel.audio.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bes.usb.UsbConnectionManager;
import com.elvishew.xlog.XLog;
import com.lany.banner.BannerView;
import com.garnerel.audio.BaseActivity;
import com.garnerel.audio.R;
import com.garnerel.audio.adapter.AdditionalInfoAdapter;
import com.garnerel.audio.adapter.BaseInfoAdapter;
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
import com.garnerel.audio.widget.ScollViewListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.litepal.LitePal;
import org.litepal.crud.callback.FindCallback;
import org.litepal.crud.callback.FindMultiCallback;

/**
 * Receives onHeadsetPlugged, onHeadsetUnplugged and onHeadsetUnknownState from the
 * HeadsetPlugService that onCreate registers. onDestroy unregisters it.
 */
public class HeadsetInfoActivity extends BaseActivity implements HeadsetPlugService.HeadsetPlugListener {

    private String TAG = "MYlOG";
    private HeadsetPlugService mHeadsetPlugService;

    @BindView(R.id.iv_banner_default)
    ImageView mDefaultImageView;
    /**
     * Chip-vendor logo. It starts hidden and initData makes it visible only when a "Chips"
     * parameter starts with one of the known prefixes.
     */
    @BindView(R.id.iv_banner_default1)
    ImageView mImageView;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.banner_view)
    BannerView mProductBannerView;
    @BindView(R.id.lv_important_info)
    ScollViewListView mLVImportantInfo;
    @BindView(R.id.lv_base_info)
    ScollViewListView mLVBaseInfo;
    @BindView(R.id.lv_additional_info)
    ScollViewListView mLVAdditionalInfo;
    /**
     * "No data" labels for the base and additional lists. They are shown when no headset is found
     * and hidden while one is being loaded.
     */
    @BindView(R.id.tv_baseinfo_nodata)
    TextView mTVBaseInfoNoData;
    @BindView(R.id.tv_additional_nodata)
    TextView mTVAdditionalInfoNoData;

    private ProductImageAdapter mProductImageAdapter;
    BaseInfoAdapter mImportantInfoAdapter;
    BaseInfoAdapter mBaseInfoAdapter;
    AdditionalInfoAdapter mAdditionalInfoAdapter;

    /**
     * The lists behind the three adapters. initData and the unplug handlers clear and refill these
     * same instances and then call notifyDataSetChanged, so they must not be reassigned.
     */
    private List<NameValue> mImportantInfoData = new ArrayList<>();
    private List<NameValue> mBaseInfoData = new ArrayList<>();
    private List<UsbInterfaceInfo> mAdditionalInfoData = new ArrayList<>();
    /**
     * Parameter rows from the database for the current headset. The second query in
     * showDeviceParams fills it, initData sorts its entries into the lists, and
     * onOptionsItemSelected puts them before the headset description in copied or shared text.
     */
    private List<DeviceParam> mDeviceParams = new ArrayList<>();
    private List<ProductImage> mProductImageData = new ArrayList<>();
    private UsbDeviceService mUsbDeviceService;

    /**
     * The headset that initData read last. It is re-read from UsbDeviceService on every rebuild.
     */
    UsbDevice device;

    private LoadingDialog mLoadingDialog;
    /**
     * Second source of connect events besides HeadsetPlugService. It is released in onDestroy.
     */
    UsbConnectionManager mUsbDeviceConnectionManager;

    public static final String ACTION_USB_PERMISSION = "com.garnerel.audio.USB_PERMISSION";


    /**
     * The order matters: every adapter is attached and sampleRateSupported is computed before the
     * possible onHeadsetPlugged call. That call ends in initData, which notifies all three
     * adapters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_headsetinfo);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Toolbar back closes the screen with a fade instead of the default transition.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        // Shown while the async database lookup in showDeviceParams runs, and dismissed in its
        // callbacks before initData.
        mLoadingDialog = new LoadingDialog(HeadsetInfoActivity.this, getString(R.string.str_loading));

        mUsbDeviceService = new UsbDeviceService(this);

        mHeadsetPlugService = new HeadsetPlugService(this);
        mHeadsetPlugService.registerHeadsetPlugReceiver(this);

        // The default product image always sits first in the banner, followed by the images stored
        // locally.
        mProductImageData.add(ProductService.getInstance().getDefaultProductImage());
        mProductImageData.addAll(ProductService.getInstance().getProductImages());
        XLog.d("total has %d product images in local", mProductImageData.size());

        mProductImageAdapter = new ProductImageAdapter(this, mProductImageData);
        mProductBannerView.setAdapter(mProductImageAdapter);
        mProductBannerView.resetStyle(1);

        mImportantInfoAdapter = new BaseInfoAdapter(this, R.layout.item_importantinfo, mImportantInfoData);
        mLVImportantInfo.setAdapter(mImportantInfoAdapter);

        mBaseInfoAdapter = new BaseInfoAdapter(this, R.layout.item_baseinfo, mBaseInfoData);
        mLVBaseInfo.setAdapter(mBaseInfoAdapter);

        mAdditionalInfoAdapter = new AdditionalInfoAdapter(this, R.layout.item_additionalinfo, mAdditionalInfoData);
        mLVAdditionalInfo.setAdapter(mAdditionalInfoAdapter);

        // The chip logo stays hidden until a known chip prefix is found.
        mImageView.setVisibility(View.GONE);

        // Checked once here. getPlaybackSR reads the flag to decide whether to merge 44100 into
        // the reported output rates.
        sampleRateSupported = AudioPlaybackSamplerateTester.isSampleRateSupported();

        // Handles a headset that was already attached when the screen opened, since no plug
        // broadcast would arrive for it.
        if (mUsbDeviceService.getHeadsetDevice() != null) {
            onHeadsetPlugged();
        }

        // Asks the connection manager to connect to its own device. A later onConnected runs the
        // same reset-and-reload as a plug event.
        mUsbDeviceConnectionManager = new UsbConnectionManager(this);
        mUsbDeviceConnectionManager.setOnConnectionChangerCallBack(onConnectionChangerCallBack);
        mUsbDeviceConnectionManager.connect(mUsbDeviceConnectionManager.getmUsbDevice());
    }


    /**
     * Of these callbacks, only onConnected changes the screen. It hides the logo and the no-data
     * labels, clears the stored parameters and starts a new lookup.
     */
    UsbConnectionManager.OnConnectionChangerCallBack onConnectionChangerCallBack = new UsbConnectionManager.OnConnectionChangerCallBack() {
        @Override
        public void onConnected(UsbDevice device, UsbDeviceConnection usbDeviceConnection) {
            mImageView.setVisibility(View.GONE);
            mTVBaseInfoNoData.setVisibility(View.GONE);
            mTVAdditionalInfoNoData.setVisibility(View.GONE);
            // Clearing first matters: if no Device row matches, showDeviceParams leaves
            // mDeviceParams as it is, so parameters from a previous headset would otherwise be
            // shown again.
            mDeviceParams.clear();
            showDeviceParams();
        }

        @Override
        public void onDisConnected(boolean isHeadSetUnPlugged) {

        }

        @Override
        public void onConnectionFailed(int errorCode) {

        }

        @Override
        public void onAttachedCallBack(UsbDevice device) {

        }

        @Override
        public void onDetachedCallBack() {

        }
    };

    /**
     * Null checks keep teardown from failing if creation stopped before these objects were made.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mHeadsetPlugService!=null){
            mHeadsetPlugService.unregisterHeadsetPlugReceiver(this);
        }
        if(mUsbDeviceConnectionManager!=null){
            mUsbDeviceConnectionManager.release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_headsetinfo, menu);
        return true;
    }

    /**
     * Builds one text block from the stored parameters and the headset description, then either
     * copies it or shares it, depending on the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This runs before the item id is checked. With no headset, every menu item, the up button
        // included, ends here with the toast and is consumed.
        String headsetDescription = mUsbDeviceService.getHeadsetDetailInfo();
        if (headsetDescription == null) {
            Toast.makeText(this, getString(R.string.tips_not_found_headset_device), Toast.LENGTH_SHORT).show();
            return true;
        }

        // One line per parameter. For example, a parameter named "PCM" with value "384k" becomes
        // "PCM:  384k" followed by a newline. With no parameters, only the description is used.
        String deviceParams = "";
        if (mDeviceParams != null && mDeviceParams.size() > 0) {
            for (DeviceParam deviceParam : mDeviceParams) {
                deviceParams += deviceParam.getName() + ":  " + deviceParam.getValue() + "\n";
            }
        }

        String allInfo = deviceParams + headsetDescription;
        if (id == R.id.action_copy) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.headset_params), allInfo);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getString(R.string.copyed), Toast.LENGTH_SHORT).show();
            return true;
        } else if (id == R.id.action_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, allInfo);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.app_name)));
            return true;
        }

        // Items other than copy and share go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Looks up the stored parameters for the current headset in two async steps. No-headset
     * returns at once without touching the lists. The caller is expected to have cleared
     * mDeviceParams already.
     */
    private void showDeviceParams() {
        UsbDevice headsetDevice = mUsbDeviceService.getHeadsetDevice();
        if (headsetDevice == null) {
            return;
        }
        final String productName = headsetDevice.getProductName();
        final String manu = headsetDevice.getManufacturerName();
        final int vid = headsetDevice.getVendorId();
        final int pid = headsetDevice.getProductId();
        final String sn = headsetDevice.getSerialNumber();
        // LitePal's where() takes the condition string first and the bound values after it. For
        // example, vid 1234 and pid 5678 give {"vendorid = ? and productid = ?", "1234", "5678"}.
        // The ids are bound as decimal strings.
        List<String> params = new ArrayList<>();
        params.add(vid + "");
        String query = "vendorid = ?";
        query += " and productid = ?";
        params.add(pid + "");

        List<String> queryConditions = new ArrayList();
        queryConditions.add(query);
        queryConditions.addAll(params);

        String[] queryConditionsStr = new String[queryConditions.size()];
        for (int i = 0; i < queryConditions.size(); i++) {
            queryConditionsStr[i] = queryConditions.get(i);
        }

        XLog.d("query device cmds:" + queryConditions.toString());
        // Every path through the callbacks below dismisses this dialog before calling initData.
        mLoadingDialog.show();
        // Only the first matching Device row is used, even if several share the same vendor and
        // product id.
        LitePal.where(queryConditionsStr)
                .findFirstAsync(Device.class)
                .listen(new FindCallback<Device>() {
                    @Override
                    public void onFinish(Device device) {
                        // With no matching Device row, mDeviceParams stays as the caller cleared
                        // it. The lists are rebuilt from USB data alone.
                        if (device == null) {
                            // Rebuilds the lists from USB data alone, since there are no
                            // parameters to add.
                            mLoadingDialog.dismiss();

                            initData();
                            XLog.d("not found device with productname %s, manu %s, vid %d, pid %d, sn %s", productName, manu, vid, pid, sn);
                            return;
                        }
                        XLog.d("found device with productname %s, manu %s, vid %d, pid %d, sn %s", productName, manu, vid, pid, sn);
                        // The second query selects the parameter rows linked by device_id to the
                        // Device row just found.
                        List<String> params = new ArrayList<>();
                        String query = "device_id = ?";
                        params.add("" + device.getId());

                        List<String> queryConditions = new ArrayList();
                        queryConditions.add(query);
                        queryConditions.addAll(params);

                        String[] queryConditionsStr = new String[queryConditions.size()];
                        for (int i = 0; i < queryConditions.size(); i++) {
                            queryConditionsStr[i] = queryConditions.get(i);
                        }
                        LitePal.where(queryConditionsStr)
                                .findAsync(DeviceParam.class)
                                .listen(new FindMultiCallback<DeviceParam>() {
                                    @Override
                                    public void onFinish(List<DeviceParam> deviceParams) {
                                        // This branch only decides which log line to write. Both
                                        // outcomes go on to replace mDeviceParams with the result.
                                        if (deviceParams == null || deviceParams.size() == 0) {
                                            XLog.d("not found device param with manu %s, vid %d, pid %d, sn %s", manu, vid, pid, sn);
                                        } else {
                                            XLog.d("found %d device param with manu %s, vid %d, pid %d, sn %s", deviceParams.size(), manu, vid, pid, sn);
                                        }
                                        mDeviceParams.clear();
                                        mDeviceParams.addAll(deviceParams);
                                        mLoadingDialog.dismiss();
                                        // initData runs only after the parameters arrive, so the
                                        // chip logo and the important list reflect them.
                                        initData();
                                    }
                                });
                    }
                });

    }

    /**
     * The same reset-and-reload as onConnected: hide the logo and the no-data labels, drop the old
     * parameters, then start the lookup.
     */
    @Override
    public void onHeadsetPlugged() {
        XLog.d("onHeadsetPlugged");
        mImageView.setVisibility(View.GONE);
        mTVBaseInfoNoData.setVisibility(View.GONE);
        mTVAdditionalInfoNoData.setVisibility(View.GONE);
        mDeviceParams.clear();
        showDeviceParams();
    }

    /**
     * Empties the three lists, refreshes all adapters and shows the no-data labels. The important
     * list is cleared through its adapter and the other two directly.
     */
    @Override
    public void onHeadsetUnplugged() {
        XLog.d("onHeadsetUnplugged");
        Toast.makeText(this, getString(R.string.state_unplugged), Toast.LENGTH_SHORT).show();
        mImportantInfoAdapter.clear();
        mBaseInfoData.clear();
        mAdditionalInfoData.clear();
        mImportantInfoAdapter.notifyDataSetChanged();
        mBaseInfoAdapter.notifyDataSetChanged();
        mAdditionalInfoAdapter.notifyDataSetChanged();
        mImageView.setVisibility(View.GONE);
        mTVBaseInfoNoData.setVisibility(View.VISIBLE);
        mTVAdditionalInfoNoData.setVisibility(View.VISIBLE);
    }

    /**
     * Called for a plug state the service does not recognize. It clears the lists and shows the
     * no-data labels like the unplug path, and toasts the unknown-product string.
     */
    @Override
    public void onHeadsetUnknownState(int state) {
        XLog.d("onHeadsetUnknownState");
        Toast.makeText(this, getString(R.string.unknown_product_name), Toast.LENGTH_SHORT).show();
        mImportantInfoAdapter.clear();
        mBaseInfoAdapter.clear();
        mBaseInfoData.clear();
        mAdditionalInfoData.clear();
        mImageView.setVisibility(View.GONE);
        mTVBaseInfoNoData.setVisibility(View.VISIBLE);
        mTVAdditionalInfoNoData.setVisibility(View.VISIBLE);
    }


    /**
     * Rebuilds all three lists from scratch on each call. The base list gets the identity rows,
     * any non-chip parameters, the power draw and the descriptor-derived rows. The important list
     * gets the chip part number with its PCM and DSD rows. Every path ends by notifying all three
     * adapters.
     */
    private void initData() {
        mImportantInfoData.clear();
        mBaseInfoData.clear();
        mAdditionalInfoData.clear();

        // The headset is read again here, so if it went away during the async lookup, the else
        // branch shows the no-data state.
        device = mUsbDeviceService.getHeadsetDevice();
        if (device != null) {
            mImageView.setVisibility(View.GONE);
            mTVBaseInfoNoData.setVisibility(View.GONE);
            mTVAdditionalInfoNoData.setVisibility(View.GONE);
            mBaseInfoData.add(new NameValue("厂商ID/VID", "" + UsbTool.resolveUsbVendorID(device.getVendorId())));
            mBaseInfoData.add(new NameValue("产品ID/PID", "" + UsbTool.resolveUsbProductID(device.getProductId())));
            mBaseInfoData.add(new NameValue("制造商/Manufacturer", device.getManufacturerName()));
            mBaseInfoData.add(new NameValue("产品名称/Product Name", device.getProductName()));
            // A null serial becomes "" only for this check.
            String sn = device.getSerialNumber();
            if(sn==null){
                sn = "";
            }
            // The serial is shown only if every byte is non-negative, which means every character
            // is ASCII. In the default UTF-8 charset, the first byte of any non-ASCII character is
            // negative, and it falls within the first sn.length() bytes. So "A1B2" is shown, while
            // a serial containing "é" is shown blank.
            final byte[] bytes = sn.getBytes();
            boolean ascii = true;
            for (int i = 0; i < sn.length(); i++) {
                if (bytes[i] < 0) {
                    ascii = false;
                }
            }

            if (ascii) {
                mBaseInfoData.add(new NameValue("序列号/SN", device.getSerialNumber()));
            } else {
                mBaseInfoData.add(new NameValue("序列号/SN", ""));
            }


            // Sorts each parameter by name. "Chips" becomes the "Part No." row in the important
            // list and may pick a logo. "PCM" and "DSD" go to the important list. Everything else
            // joins the base list after the identity rows.
            boolean hasChipInfo = false;
            if (mDeviceParams != null) {
                XLog.d("has %d params", mDeviceParams.size());

                for (DeviceParam deviceParam : mDeviceParams) {
                    String name = deviceParam.getName();
                    String value = deviceParam.getValue();
                    XLog.d("name=%s, value=%s", name, value);
                    if (name.equals("Chips")) {
                        mImportantInfoData.add(new NameValue("Part No.", value));
                        // The first matching prefix wins and sets the logo. A Chips value with
                        // none of these prefixes still gets its Part No. row, but the logo stays
                        // hidden.
                        if (value.startsWith("BES")) {
                            mImageView.setImageResource(R.drawable.icon_bes);
                            hasChipInfo = true;
                        } else if (value.startsWith("CX")) {
                            mImageView.setImageResource(R.drawable.icon_cx);
                            hasChipInfo = true;
                        } else if (value.startsWith("ALC")) {
                            mImageView.setImageResource(R.drawable.icon_realtek);
                            hasChipInfo = true;
                        } else if (value.startsWith("KT")) {
                            mImageView.setImageResource(R.drawable.icon_kt);
                            hasChipInfo = true;
                        } else if (value.startsWith("AC")) {
                            mImageView.setImageResource(R.drawable.icon_jl);
                            hasChipInfo = true;
                        } else if (value.startsWith("GPD")) {
                            mImageView.setImageResource(R.drawable.icon_generalplus);
                            hasChipInfo = true;
                        } else if (value.startsWith("CS")) {
                            mImageView.setImageResource(R.drawable.icon_cirrus);
                            hasChipInfo = true;
                        } else if (value.startsWith("CT")) {
                            mImageView.setImageResource(R.drawable.icon_comtrue);
                            hasChipInfo = true;
                        } else if (value.startsWith("SA")) {
                            mImageView.setImageResource(R.drawable.icon_savitech);
                            hasChipInfo = true;
                        } else if (value.startsWith("AB")) {
                            mImageView.setImageResource(R.drawable.icon_bluetrum);
                            hasChipInfo = true;
                        } else if (value.startsWith("TT")) {
                            mImageView.setImageResource(R.drawable.icon_ttgk);
                            hasChipInfo = true;
                        }
                    } else if (name.equals("PCM") || name.equals("DSD")) {
                        mImportantInfoData.add(new NameValue(name, value));
                    } else {
                        mBaseInfoData.add(new NameValue(name, value));
                    }
                }
                if (hasChipInfo) {
                    mImageView.setVisibility(View.VISIBLE);
                }

                // When a part number exists, the important list is padded so that PCM and DSD
                // always appear. For example, parameters Chips and PCM produce Part No., PCM, and
                // an added DSD of "N/A". A missing PCM is added with an empty value.
                boolean hasPartNo = false;
                for (int i = 0; i < mImportantInfoData.size(); i++) {
                    if (mImportantInfoData.get(i).name.equals("Part No.")) {
                        hasPartNo = true;
                        break;
                    }
                }

                if (hasPartNo == true) {
                    boolean hasPCM = false, hasDSD = false;
                    for (int i = 0; i < mImportantInfoData.size(); i++) {
                        NameValue nameValue = mImportantInfoData.get(i);
                        if (nameValue.name.equals("PCM")) {
                            hasPCM = true;
                        }
                        if (nameValue.name.equals("DSD")) {
                            hasDSD = true;
                        }
                    }

                    if (!hasPCM) {
                        mImportantInfoData.add(new NameValue("PCM", ""));
                    }
                    if (!hasDSD) {
                        mImportantInfoData.add(new NameValue("DSD", "N/A"));
                    }
                }

            }

            int sdkVersion = Build.VERSION.SDK_INT;

            // Only the first configuration is read. Its getMaxPower value is shown with an "mA"
            // suffix.
            int count = device.getConfigurationCount();
            if (count > 0) {

                UsbConfiguration config = device.getConfiguration(0);

                {
                    mBaseInfoData.add(new NameValue("需求电流/Demand Current", "" + config.getMaxPower() + "mA"));
                }

                {
                    // openDevice can return null, for example without USB permission. Then
                    // rawDescriptors stays null and the descriptor rows are skipped entirely. When
                    // a connection is opened, it is closed right after the raw bytes are copied.
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    UsbDeviceConnection devConn = usbManager.openDevice(device);

                    byte[] rawDescriptors = null;
                    if (devConn != null) {
                        rawDescriptors = devConn.getRawDescriptors();
                        devConn.close();
                    }

                    if (rawDescriptors != null) {

                        boolean hasAudio = false;
                        boolean hasHID = false;

                        // Table of audio-control terminals. Each entry packs the terminal ID in
                        // the high byte and its subtype (2 or 3) in the low byte. A zero entry
                        // marks a free slot. For example, terminal 1 of subtype 2 is stored as
                        // 0x0102. The table holds up to 100 terminals.
                        short[] audioControlDescriptors = new short[100];
                        Arrays.fill(audioControlDescriptors, (short) 0);

                        // Layout per direction and bit depth: [0] is the channel count, [1] is the
                        // rate count or -1 when rates come from clock sources, and [2..] holds the
                        // rates. That leaves at most 98 rates. A later descriptor with the same
                        // depth overwrites an earlier one.
                        int[] playback16 = new int[100];//array[0] is channel count,array[1] is optionCount
                        int[] playback24 = new int[100];
                        int[] playback32 = new int[100];

                        int[] recording16 = new int[100];
                        int[] recording24 = new int[100];
                        int[] recording32 = new int[100];
                        Arrays.fill(playback16, 0);
                        Arrays.fill(playback24, 0);
                        Arrays.fill(playback32, 0);

                        Arrays.fill(recording16, 0);
                        Arrays.fill(recording24, 0);
                        Arrays.fill(recording32, 0);

                        //选项
                        List<Integer> playbackRateOptions = new ArrayList<>();
                        List<Integer> recordingRateOptions = new ArrayList<>();

                        int offset = 0;
                        int bitResolution;
                        int numSamplingFrequencies;
                        int formatByte3;
                        int formatByte0;
                        int formatByte1;
                        int formatByte2;
                        // State carried from one descriptor to the next. The last interface
                        // descriptor sets the protocol and subclass. The last streaming general
                        // descriptor sets terminalType, audioFormat and channelCount, which the
                        // format descriptor that follows it reads.
                        byte terminalType = 0;
                        byte bInterfaceProtocol = 0;
                        int channelCount = 0;

                        byte bInterfaceSubClass = 0;
                        int baseUacVer = 1;
                        int audioFormat = 0;

                        // Each descriptor starts with its length byte and then its type byte. The
                        // walk stops on a length below 2, which could never advance, or on a
                        // length running past the buffer. For example, a descriptor starting 9, 4
                        // is an interface descriptor, and the next one begins 9 bytes later.
                        while (offset < rawDescriptors.length) {
                            int bLength = rawDescriptors[offset] & 0xFF;
                            if (bLength < 2 || offset + bLength > rawDescriptors.length) {
                                break;
                            }
                            byte bDescriptorType = rawDescriptors[offset + 1];
                            byte bInterfaceClass = 0;
                            byte interfaceProtocol = 0;
                            if (bDescriptorType == 1 && bLength >= 4) {
                                bInterfaceClass = rawDescriptors[offset + 2];
                                interfaceProtocol = rawDescriptors[offset + 3];
                            }

                            // Interface descriptor (type 4). Byte 5 is the interface class, where
                            // 1 is audio. Byte 6 is the subclass, kept in bInterfaceSubClass: 1 is
                            // audio control and 2 is audio streaming. Non-audio interfaces reset
                            // bInterfaceSubClass to 0.
                            if (bDescriptorType == 4 && bLength >= 8) {
                                bInterfaceClass = rawDescriptors[offset + 5];
                                if (bInterfaceClass == 1) {
                                    bInterfaceSubClass = rawDescriptors[offset + 6];
                                } else {
                                    bInterfaceSubClass = 0;
                                }

                                bInterfaceProtocol = rawDescriptors[offset + 7];
                                // Protocol 32 on any interface switches the report to UAC2.
                                // Nothing sets it back to 1 later in the walk.
                                if (bInterfaceProtocol == 32) {
                                    baseUacVer = 2;
                                }
                            }

                            // Type 33 is the HID class descriptor, which adds "HID" to the Device
                            // Class row.
                            if (bDescriptorType == 33) {
                                hasHID = true;
                            }

                            // 0x24 is a class-specific interface descriptor. Byte 2 is its
                            // subtype, and what it means depends on which interface
                            // (bInterfaceSubClass) came before it.
                            if (bDescriptorType == 36 && bLength >= 4) {

                                byte bDescriptorSubType = rawDescriptors[offset + 2];
                                // Under audio control, terminal descriptors (subtypes 2 and 3) go
                                // into the table. Subtype 0xA under protocol 32 is read as a clock
                                // source with a rate list. Other subtypes only mark the device as
                                // audio.
                                if (bInterfaceSubClass == 1) {
                                    if (bDescriptorSubType == 2 || bDescriptorSubType == 3) {
                                        for (int i = 0; i < 100; i++) {
                                            if (audioControlDescriptors[i] == 0) {
                                                // The subtype is 2 or 3 here, so OR-ing it into the
                                                // low byte cannot disturb the ID byte. The short
                                                // cast keeps exactly the ID byte and the subtype
                                                // byte.
                                                audioControlDescriptors[i] = (short) (rawDescriptors[offset + 3] << 8 | rawDescriptors[offset + 2]);
                                                break;
                                            }
                                        }
                                    } else if (bDescriptorSubType == 0xA && bInterfaceProtocol == 32 && bLength >= 5) {
                                        // Rates from each clock source descriptor replace those of
                                        // the previous one, so only the last parsed clock source
                                        // feeds the UAC2 sample-rate rows.
                                        clockSourceId = rawDescriptors[offset + 3] & 0xFF;
                                        byte bmAttr = rawDescriptors[offset + 4];
                                        uac2ClockSources.clear();
                                        // Try to parse List of Data Rate Ranges, Start at index 8
                                        if (bLength >= 9) {
                                            // Byte 8 is read as a count. A count of 0 means one
                                            // range stored as two little-endian 32-bit bounds in
                                            // bytes 9 to 16. Only a range with 0 < lower <= upper
                                            // is kept, and the code adds just its two bounds.
                                            int bSamFreqType = rawDescriptors[offset + 8] & 0xFF;
                                            if (bSamFreqType == 0) {
                                                // Data Rate: Lower Bound + Upper Bound
                                                if (bLength >= 21) {
                                                    int lowerBound = (rawDescriptors[offset + 9] & 0xFF) | ((rawDescriptors[offset + 10] & 0xFF) << 8) | ((rawDescriptors[offset + 11] & 0xFF) << 16) | ((rawDescriptors[offset + 12] & 0xFF) << 24);
                                                    int upperBound = (rawDescriptors[offset + 13] & 0xFF) | ((rawDescriptors[offset + 14] & 0xFF) << 8) | ((rawDescriptors[offset + 15] & 0xFF) << 16) | ((rawDescriptors[offset + 16] & 0xFF) << 24);
                                                    // 只要有效范围
                                                    if (lowerBound > 0 && upperBound > 0 && lowerBound <= upperBound) {
                                                        uac2ClockSources.add(lowerBound);
                                                        uac2ClockSources.add(upperBound);
                                                    }
                                                }
                                            } else {
                                                // 分散的具体频率:（bLength-9）/4就是频率数量
                                                int rateCount = Math.min(bSamFreqType, (bLength - 9) / 4);
                                                for (int i = 0; i < rateCount; i++) {
                                                    int tSamFreq = (rawDescriptors[offset + 9 + i * 4] & 0xFF) | ((rawDescriptors[offset + 10 + i * 4] & 0xFF) << 8) | ((rawDescriptors[offset + 11 + i * 4] & 0xFF) << 16) | ((rawDescriptors[offset + 12 + i * 4] & 0xFF) << 24);
                                                    // Discrete rates are kept only between 8 kHz and 1
                                                    // MHz, both ends excluded. Range bounds get the same
                                                    // filter later, when the rows are built.
                                                    if (tSamFreq > 8000 && tSamFreq < 1000000) {
                                                        uac2ClockSources.add(tSamFreq);
                                                    }
                                                }
                                            }
                                        }
                                        hasAudio = true;
                                        // always advance at least one byte
                                        offset += Math.max(bLength, 1);
                                        continue;
                                    }
                                    // This line marks any other audio-control subtype as audio.
                                    hasAudio = true;
                                } else if (bInterfaceSubClass == 2) {
                                    // Subtype 1 is the streaming general descriptor. Byte 3 is the
                                    // linked terminal ID. Its stored subtype becomes
                                    // terminalType: 2 (input terminal) is treated as
                                    // playback and 3 (output terminal) as recording.
                                    if (bDescriptorSubType == 1) {
                                        // Byte 3 is matched against the IDs in the terminal table.
                                        // If no terminal matches, terminalType keeps its previous
                                        // value, and stays 0 if nothing has set it yet.
                                        for (int i = 0; i < 100; i++) {
                                            if ((byte) ((audioControlDescriptors[i] >> 8) & 0xFF) == rawDescriptors[offset + 3]) {
                                                terminalType = (byte) (audioControlDescriptors[i] & 0xFF);
                                                break;
                                            }
                                        }

                                        // Under UAC1 the format tag is the 16-bit value in bytes 5
                                        // and 6. channelCount is reset because UAC1 channels come
                                        // from the format descriptor. Under UAC2, bytes 6 to 9
                                        // form a 32-bit format value and byte 10 is the channel
                                        // count.
                                        if (bInterfaceProtocol == 0 && bLength >= 7) {
                                            formatByte0 = rawDescriptors[offset + 5] & 0xFF;
                                            formatByte1 = rawDescriptors[offset + 6] & 0xFF;
                                            audioFormat = formatByte0 | (formatByte1 << 8);
                                            channelCount = 0;
                                        } else if (bInterfaceProtocol == 32 && bLength >= 11) {
                                            formatByte0 = rawDescriptors[offset + 6] & 0xFF;
                                            formatByte1 = rawDescriptors[offset + 7] & 0xFF;
                                            formatByte2 = rawDescriptors[offset + 8] & 0xFF;
                                            formatByte3 = rawDescriptors[offset + 9] & 0xFF;
                                            audioFormat = formatByte0 | (formatByte1 << 8) | (formatByte2 << 16) | (formatByte3 << 24);
                                            channelCount = rawDescriptors[offset + 10] & 0xFF;

                                        }
                                    } else if (bDescriptorSubType == 2 && audioFormat == 1) {
                                        if (terminalType == 2) {
                                            if (bInterfaceProtocol == 0 && bLength >= 8) {
                                                // UAC1 layout: byte 4 is channels, byte 6 is bit
                                                // resolution, byte 7 is the rate count, and 3-byte
                                                // rates start at byte 8. The count is clamped to
                                                // what bLength holds and to the 98 free slots. For
                                                // example, bLength 14 allows (14-8)/3 = 2 rates.
                                                bitResolution = rawDescriptors[offset + 6] & 0xFF;
                                                numSamplingFrequencies = rawDescriptors[offset + 7] & 0xFF;
                                                numSamplingFrequencies = Math.min(numSamplingFrequencies, Math.min((bLength - 8) / 3, playback16.length - 2));

                                                if (bitResolution == 16) {
                                                    playback16[0] = rawDescriptors[offset + 4] & 0xFF;
                                                    playback16[1] = numSamplingFrequencies;
                                                    for (int i = 0; i < numSamplingFrequencies; i++) {
                                                        // Rates are 3 bytes little-endian. For example,
                                                        // bytes 0x44, 0xAC, 0x00 give 0xAC44 = 44100.
                                                        int freq = (rawDescriptors[offset + 8 + i * 3] & 0xFF) | ((rawDescriptors[offset + 8 + i * 3 + 1] & 0xFF) << 8)
                                                                | ((rawDescriptors[offset + 8 + i * 3 + 2] & 0xFF) << 16);
                                                        playback16[i + 2] = freq;
                                                        playbackRateOptions.add(freq);
                                                    }

                                                } else if (bitResolution == 24) {
                                                    playback24[0] = rawDescriptors[offset + 4] & 0xFF;
                                                    playback24[1] = numSamplingFrequencies;
                                                    for (int i = 0; i < numSamplingFrequencies; i++) {
                                                        int freq = (rawDescriptors[offset + 8 + i * 3] & 0xFF) | ((rawDescriptors[offset + 8 + i * 3 + 1] & 0xFF) << 8)
                                                                | ((rawDescriptors[offset + 8 + i * 3 + 2] & 0xFF) << 16);
                                                        playback24[i + 2] = freq;
                                                        playbackRateOptions.add(freq);
                                                    }
                                                } else if (bitResolution == 32) {
                                                    playback32[0] = rawDescriptors[offset + 4] & 0xFF;
                                                    playback32[1] = numSamplingFrequencies;
                                                    for (int i = 0; i < numSamplingFrequencies; i++) {
                                                        int freq = (rawDescriptors[offset + 8 + i * 3] & 0xFF) | ((rawDescriptors[offset + 8 + i * 3 + 1] & 0xFF) << 8)
                                                                | ((rawDescriptors[offset + 8 + i * 3 + 2] & 0xFF) << 16);
                                                        playback32[i + 2] = freq;
                                                        playbackRateOptions.add(freq);
                                                    }
                                                }
                                            } else if (bInterfaceProtocol == 32 && bLength >= 6) {
                                                bitResolution = rawDescriptors[offset + 5] & 0xFF;
                                                if (bitResolution == 16) {
                                                    playback16[0] = channelCount;
                                                    playback16[1] = -1;
                                                } else if (bitResolution == 24) {
                                                    playback24[0] = channelCount;
                                                    playback24[1] = -1;
                                                } else if (bitResolution == 32) {
                                                    playback32[0] = channelCount;
                                                    playback32[1] = -1;
                                                }
                                            }
                                        } else if (terminalType == 3) {
                                            // The recording side mirrors the playback parsing, for
                                            // output-terminal streams (terminalType 3).
                                            if (bInterfaceProtocol == 0 && bLength >= 8) {
                                                bitResolution = rawDescriptors[offset + 6] & 0xFF;
                                                numSamplingFrequencies = rawDescriptors[offset + 7] & 0xFF;
                                                numSamplingFrequencies = Math.min(numSamplingFrequencies, Math.min((bLength - 8) / 3, recording16.length - 2));

                                                if (bitResolution == 16) {
                                                    recording16[0] = rawDescriptors[offset + 4] & 0xFF;
                                                    recording16[1] = numSamplingFrequencies;
                                                    for (int i = 0; i < numSamplingFrequencies; i++) {
                                                        int freq = (rawDescriptors[offset + 8 + i * 3] & 0xFF) | ((rawDescriptors[offset + 8 + i * 3 + 1] & 0xFF) << 8)
                                                                | ((rawDescriptors[offset + 8 + i * 3 + 2] & 0xFF) << 16);
                                                        recording16[i + 2] = freq;
                                                        recordingRateOptions.add(freq);
                                                    }

                                                } else if (bitResolution == 24) {
                                                    recording24[0] = rawDescriptors[offset + 4] & 0xFF;
                                                    recording24[1] = numSamplingFrequencies;
                                                    for (int i = 0; i < numSamplingFrequencies; i++) {
                                                        int freq = (rawDescriptors[offset + 8 + i * 3] & 0xFF) | ((rawDescriptors[offset + 8 + i * 3 + 1] & 0xFF) << 8)
                                                                | ((rawDescriptors[offset + 8 + i * 3 + 2] & 0xFF) << 16);
                                                        recording24[i + 2] = freq;
                                                        recordingRateOptions.add(freq);
                                                    }
                                                } else if (bitResolution == 32) {
                                                    recording32[0] = rawDescriptors[offset + 4] & 0xFF;
                                                    recording32[1] = numSamplingFrequencies;
                                                    for (int i = 0; i < numSamplingFrequencies; i++) {
                                                        int freq = (rawDescriptors[offset + 8 + i * 3] & 0xFF) | ((rawDescriptors[offset + 8 + i * 3 + 1] & 0xFF) << 8)
                                                                | ((rawDescriptors[offset + 8 + i * 3 + 2] & 0xFF) << 16);
                                                        recording32[i + 2] = freq;
                                                        recordingRateOptions.add(freq);
                                                    }
                                                }
                                            } else if (bInterfaceProtocol == 32 && bLength >= 6) {
                                                bitResolution = rawDescriptors[offset + 5] & 0xFF;
                                                if (bitResolution == 16) {
                                                    recording16[0] = channelCount;
                                                    recording16[1] = -1;
                                                } else if (bitResolution == 24) {
                                                    recording24[0] = channelCount;
                                                    recording24[1] = -1;
                                                } else if (bitResolution == 32) {
                                                    recording32[0] = channelCount;
                                                    recording32[1] = -1;
                                                }
                                            }
                                        }
                                    }
                                    hasAudio = true;
                                } else {
                                    // 0x24 descriptors under any other interface, including
                                    // non-audio ones where bInterfaceSubClass is 0, also mark the
                                    // device as audio.
                                    hasAudio = true;
                                }
                            }

                            // Moves on by the declared length, which the checks at the top of the
                            // loop guarantee is at least 2 and inside the buffer.
                            offset += bLength;
                        }

                        // The Device Class row is the audio label, "HID", or both joined by "+".
                        // It is left out when neither was seen.
                        String classInfo = "";
                        if (hasAudio) {
                            classInfo = "音频";
                        }

                        if (hasHID) {
                            if (classInfo.length() > 0) {
                                classInfo += "+HID";
                            } else {
                                classInfo += "HID";
                            }
                        }
                        if (classInfo.length() > 0) {
                            mBaseInfoData.add(new NameValue("Device Class", classInfo));
                        }

                        mBaseInfoData.add(new NameValue("USB Protocol", baseUacVer == 1 ? "UAC1.0" : "UAC2.0"));

                        // One token per bit depth with a non-zero channel count, in 16, 24, 32
                        // order. For example, stereo at 16 and 24 bits gives "2*16bits 2*24bits".
                        // The Record row is added before the Playback row.
                        String recordInfo = "";

                        if (recording16[0] != 0) {
                            recordInfo += String.format("%d*16bits ", recording16[0]);
                        }

                        if (recording24[0] != 0) {
                            recordInfo += String.format("%d*24bits ", recording24[0]);
                        }

                        if (recording32[0] != 0) {
                            recordInfo += String.format("%d*32bits", recording32[0]);
                        }
                        if (recordInfo.length() > 0) {
                            mBaseInfoData.add(new NameValue("Record", recordInfo));
                        }

                        String playbackInfo = "";
                        if (playback16[0] != 0) {
                            playbackInfo += String.format("%d*16bits ", playback16[0]);
                        }

                        if (playback24[0] != 0) {
                            playbackInfo += String.format("%d*24bits ", playback24[0]);
                        }

                        if (playback32[0] != 0) {
                            playbackInfo += String.format("%d*32bits", playback32[0]);
                        }
                        if (playbackInfo.length() > 0) {
                            mBaseInfoData.add(new NameValue("Playback", playbackInfo));
                        }

                        // For UAC1, rates come from the first bit depth with channels, checked in
                        // 16, 24, 32 order. They are formatted in kHz: 44100 becomes "44.1k" and
                        // 48000 becomes "48k".
                        recordInfo = "";
                        if (baseUacVer == 1) {
                            int firstChannels;
                            if (recording16[0] != 0) {
                                firstChannels = recording16[0];
                            } else if (recording24[0] != 0) {
                                firstChannels = recording24[0];
                            } else if (recording32[0] != 0) {
                                firstChannels = recording32[0];
                            } else {
                                firstChannels = 0;
                            }
                            if (firstChannels != 0) {
                                int formatInfo[] = null;
                                if (firstChannels == recording16[0]) {
                                    formatInfo = recording16;
                                } else if (firstChannels == recording24[0]) {
                                    formatInfo = recording24;
                                } else {
                                    formatInfo = recording32;
                                }
                                // A count of -1 or 0 gives no rate text, so the row is skipped.
                                if (formatInfo.length > 1 && formatInfo[1] > 0) {
                                    for (int i = 0; i < formatInfo[1]; i++) {
                                        if (formatInfo[i + 2] > 0) {
                                            if (formatInfo[i + 2] % 1000 != 0) {
                                                recordInfo += String.format("%.1fk ", (double) formatInfo[i + 2] / 1000);
                                            } else {
                                                recordInfo += String.format("%dk ", formatInfo[i + 2] / 1000);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // For UAC2, both directions use the same clock rates. A TreeSet sorts
                            // them and drops duplicates, so [48000, 44100, 48000] gives "44.1k
                            // 48k". removeIf needs API 24, so on older systems the unfiltered
                            // range bounds stay.
                            Set<Integer> uniqueClocks = new TreeSet<>(uac2ClockSources);
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                                uniqueClocks.removeIf(freq -> freq <= 8000 || freq >= 1000000);
                            }
                            if (!uniqueClocks.isEmpty()) {
                                for (int freq : uniqueClocks) {
                                    if (freq % 1000 == 0) {
                                        recordInfo += String.format("%dk ", freq / 1000);
                                    } else {
                                        recordInfo += String.format("%.1fk ", (double) freq / 1000);
                                    }
                                }
                            } else {
                                // Fixed text used when no clock rate was parsed. The playback
                                // fallback lists more rates.
                                recordInfo += "44.1k 48k ";
                            }
                        }
                        // trim drops the trailing space left by the last token.
                        if (!recordInfo.isEmpty()) {
                            mBaseInfoData.add(new NameValue("Record SR", recordInfo.trim()));
                        }

                        playbackInfo = "";
                        if (baseUacVer == 1) {
                            int firstChannels;
                            if (playback16[0] != 0) {
                                firstChannels = playback16[0];
                            } else if (playback24[0] != 0) {
                                firstChannels = playback24[0];
                            } else if (playback32[0] != 0) {
                                firstChannels = playback32[0];
                            } else {
                                firstChannels = 0;
                            }
                            if (firstChannels != 0) {
                                int formatInfo[] = null;
                                if (firstChannels == playback16[0]) {
                                    formatInfo = playback16;
                                } else if (firstChannels == playback24[0]) {
                                    formatInfo = playback24;
                                } else {
                                    formatInfo = playback32;
                                }
                                if (formatInfo.length > 1 && formatInfo[1] > 0) {
                                    for (int i = 0; i < formatInfo[1]; i++) {
                                        if (formatInfo[i + 2] > 0) {
                                            if (formatInfo[i + 2] % 1000 != 0) {
                                                playbackInfo += String.format("%.1fk ", (double) formatInfo[i + 2] / 1000);
                                            } else {
                                                playbackInfo += String.format("%dk ", formatInfo[i + 2] / 1000);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Set<Integer> uniqueClocks = new TreeSet<>(uac2ClockSources);
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                                uniqueClocks.removeIf(freq -> freq <= 8000 || freq >= 1000000);
                            }
                            if (!uniqueClocks.isEmpty()) {
                                for (int freq : uniqueClocks) {
                                    if (freq % 1000 == 0) {
                                        playbackInfo += String.format("%dk ", freq / 1000);
                                    } else {
                                        playbackInfo += String.format("%.1fk ", (double) freq / 1000);
                                    }
                                }
                            } else {
                                playbackInfo += "44.1k 48k 96k 192k 384k";
                            }
                        }

                        if (!playbackInfo.isEmpty()) {
                            mBaseInfoData.add(new NameValue("Playback SR", playbackInfo.trim()));
                        }
                    }

                }
            }
        } else {
            // With no headset, the lists stay empty and the no-data labels show.
            mImageView.setVisibility(View.GONE);
            mTVBaseInfoNoData.setVisibility(View.VISIBLE);
            mTVAdditionalInfoNoData.setVisibility(View.VISIBLE);
        }
        // Runs on both branches, so the views always match the lists that were just rebuilt.
        mImportantInfoAdapter.notifyDataSetChanged();
        mBaseInfoAdapter.notifyDataSetChanged();
        mAdditionalInfoAdapter.notifyDataSetChanged();
    }

    /**
     * ID of the last clock source descriptor parsed by initData.
     */
    private int clockSourceId;
    /**
     * A field rather than a local, so it keeps its contents between initData calls. It is cleared
     * only when a clock source descriptor is parsed.
     */
    private List<Integer> uac2ClockSources = new ArrayList<>();

    /**
     * From API 24, takes the first input device of type USB headset. It returns its sorted rates
     * as "48k  "-style strings, the sum of its channel-count entries, and the names of its
     * encodings. Otherwise it returns a default of "44.1k" and 1 channel.
     */
    private SampleBean getSampleSR() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // 获取所有音频输入设备
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            for (AudioDeviceInfo device : devices) {
                int deviceType = device.getType();
                device.getProductName();

                // 检查是否是 USB 耳机
                if (deviceType == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    SampleBean sampleBean = new SampleBean();

                    // 获取采样率
                    int[] sampleRates = device.getSampleRates();

                    // 获取通道数
                    int[] channelCounts = device.getChannelCounts();

                    // 获取音频格式
                    int[] encodings = device.getEncodings();

                    Log.d("USBHeadset", "Recording sample rates: " + Arrays.toString(sampleRates));
                    Log.d("USBHeadset", "Supported channel counts: " + Arrays.toString(channelCounts));
                    Log.d("USBHeadset", "Supported formats: " + Arrays.toString(encodings));

                    Log.d("USBHeadset", "Default recording sample rate: " + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL));
                    // getSampleRates can return an empty array, which Android uses to mean any
                    // rate. That gives an empty rate list here.
                    Arrays.sort(sampleRates);
                    List<Integer> sampleRatesList = Arrays.stream(sampleRates).boxed().collect(Collectors.toList());
                    List<String> sampleRatesStr = new ArrayList<>();
                    for(Integer sampleRate : sampleRatesList){
                        double sr = (double)sampleRate/1000;
                        if(sampleRate%1000==0){
                            sampleRatesStr.add(String.valueOf((int)sr) + "k  ");
                        }else {
                            sampleRatesStr.add(String.format("%.1f",sr) + "k  ");
                        }
                    }
                    sampleBean.sr=(sampleRatesStr);
                    // The entries are added, not maxed. For example, reported counts [1, 2] store
                    // 3.
                    sampleBean.channelCounts = (Arrays.stream(channelCounts).sum());
                    List<String> encodingNames = new ArrayList<>();
                    for (int encoding : encodings) {
                        String encodingName = getEncodingName(encoding);
                        // Encodings that getEncodingName does not map return its sentinel and are
                        // left out.
                        if(encodingName.equals("-1111111")){

                        }else {
                            encodingNames.add(encodingName + " ");
                        }
                    }
                    sampleBean.encodingNames = encodingNames;
                    return sampleBean;
                }
            }
        }
        SampleBean sampleBean = new SampleBean();
        sampleBean.sr.add("44.1k");
        sampleBean.channelCounts = 1;

        return sampleBean;
    }

    /**
     * Set once in onCreate from AudioPlaybackSamplerateTester.
     */
    boolean sampleRateSupported = false;
    /**
     * Works like getSampleSR, but for output devices. It can also add 44100 to the reported rates,
     * then removes duplicates and sorts before formatting.
     */
    private PlayBackBean getPlaybackSR() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // 获取所有音频输出设备
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                device.getType();
                device.getProductName();

                // 检查是否是 USB 耳机
                if (device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    PlayBackBean playBackBean = new PlayBackBean();

                    // 获取采样率
                    int[] sampleRates = device.getSampleRates();
                    Arrays.stream(sampleRates).anyMatch(i->i==44100);
                    if(sampleRateSupported){
                        // When the tester reported support, 44100 is merged in. For example,
                        // [48000, 96000] becomes [44100, 48000, 96000], shown as "44.1k  ", "48k
                        // ", "96k  ".
                        sampleRates = Stream.of(sampleRates, new int[]{44100})
                                .flatMapToInt(Arrays::stream)
                                .distinct()                      // 去重，如果只要保留第一次出现的元素直接通过过滤实现
                                .sorted()
                                .toArray();
                    }
                    // Duplicates are removed and the rates sorted here too, so the result is
                    // ordered even when the merge above did not run.
                    sampleRates = Arrays.stream(sampleRates).distinct().toArray();
                    Arrays.sort(sampleRates);
                    List<Integer> sampleRatesList = Arrays.stream(sampleRates).boxed().collect(Collectors.toList());
                    List<String> sampleRatesStr = new ArrayList<>();
                    for(Integer sampleRate : sampleRatesList){
                        double sr = (double)sampleRate/1000;
                        if(sampleRate%1000==0){
                            sampleRatesStr.add(String.valueOf((int)sr) + "k  ");
                        }else {
                            sampleRatesStr.add(String.format("%.1f",sr) + "k  ");
                        }
                    }
                    playBackBean.sr=(sampleRatesStr);

                    // 获取通道数
                    int[] channelCounts = device.getChannelCounts();



                    // 获取音频格式
                    int[] encodings = device.getEncodings();

                    List<String> encodingNames = new ArrayList<>();
                    for (int encoding : encodings) {
                        String encodingName = getEncodingName(encoding);
                        if(encodingName.equals("-1111111")){

                        }else {
                            encodingNames.add(encodingName + " ");
                        }
                    }
                    playBackBean.encodingNames = encodingNames;
                    playBackBean.channelCounts = (Arrays.stream(channelCounts).sum());
                    return playBackBean;
                }
            }
        }
        // Used below API 24, or when no output device is a USB headset.
        PlayBackBean playBackBean = new PlayBackBean();
        playBackBean.sr.add("44.1k");
        playBackBean.channelCounts = 1;

        return playBackBean;
    }

    /**
     * Maps AudioFormat encoding constants to short labels for the encoding lists. The float PCM
     * encoding gets the label "24bit". Any other value returns "-1111111", which both callers test
     * for and skip.
     */
    private String getEncodingName(int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return "8-bit";
            case AudioFormat.ENCODING_PCM_16BIT:
                return "16bit";
            case AudioFormat.ENCODING_PCM_32BIT:
                return "32bit";
            case AudioFormat.ENCODING_PCM_FLOAT:
                return "24bit";
            case AudioFormat.ENCODING_AC3:
                return "AC3";
            case AudioFormat.ENCODING_E_AC3:
                return "E-AC3";
            case AudioFormat.ENCODING_DTS:
                return "DTS";
            case AudioFormat.ENCODING_DTS_HD:
                return "DTS-HD";

            case AudioFormat.ENCODING_DOLBY_TRUEHD:
                return "Dolby TrueHD";
            case AudioFormat.ENCODING_IEC61937:
                return "IEC61937";
            default:
                return "-1111111";
        }
    }

}
