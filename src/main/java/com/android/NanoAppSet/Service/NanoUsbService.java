/*
 * Finds a supported USB device, reads its firmware version and drives a firmware upgrade as a
 * chain of request and reply packets. Public calls such as startDefaultThread, getDeviceVersion
 * and startUpgrade send commands through the shared device handler. One UsbPollThread reads the
 * replies and, based on the type byte at index 4, sends the next step: upgrade info, data packets,
 * end, flash and reset. A BroadcastReceiver follows attach, detach and permission broadcasts and
 * replaces or closes the shared device, and a Handler replays a version request or an upgrade
 * after a delay. The fields polling, deviceVersion, bootState, bootBinPath and lastPackIndex are
 * shared between these threads and callbacks.
 */
package com.android.NanoAppSet.Service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.android.NanoAppSet.Bean.Nano803OtaBin;
import com.android.NanoAppSet.NanoAppConfig;
import com.android.NanoAppSet.UsbCommands;
import com.android.NanoAppSet.util.ByteUtils;
import com.android.NanoAppSet.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class NanoUsbService extends Service {
    /**
     * Custom action that UsbReceiver matches for permission results. registerUsbReceiver adds it
     * to the filter alongside the attach and detach actions.
     */
    private static final String ACTION_USB_PERMISSION = "com.nanosic.USB_PERMISSION";
    /**
     * isSupportedDevice accepts this product id. On attach, this id together with a non-zero
     * bootState resumes a pending upgrade instead of taking the normal attach path.
     */
    static final int DEFAULT_NORDIC_PID = 0x0f06;

    // 发送命令类型
    private static final int NORDIC_CMD_VERSION = 1;
    /**
     * These codes pick a case in sendUpgradeCommand and act as the type argument of the check
     * methods. They are also reported as the state in onUsbOtaStateChange when the offset is 0.
     * Replies are matched against the UsbCommands types, not against these codes.
     */
    private static final int NORDIC_CMD_UPGRADE = 12;
    private static final int NORDIC_CMD_UPGRADE_PACKET = 13;
    private static final int NORDIC_CMD_UPGRADE_END = 14;
    private static final int NORDIC_CMD_FLASH = 15;
    private static final int NORDIC_CMD_RESET = 16;
    private static final int NORDIC_CMD_BOOT = 17;

    // 回调状态码
    private static final int FW_UPGRADE_CHECK_FILE_NULL = 6;
    private static final int FW_UPGRADE_CHECK_VERSION_FAILED = 9;
    private static final int FW_UPGRADE_SUCCESS = 10;
    private static final int FW_UPGRADE_PREPARING = 11;
    private static final int FW_UPGRADE_CHECK_STATE_FAILED = 21;
    private static final int FW_UPGRADE_CHECK_CHECKSUM_FAILED = 22;
    /**
     * The GET_VERSION values go to onUsbVersion as its second argument and label the third
     * argument: STATE with the version text, MAIN with the four-digit hex version, BACK with a hex
     * dump of the whole reply.
     */
    private static final int GET_VERSION_CMD_STATE = 11;
    private static final int GET_VERSION_CMD_MAIN = 12;
    private static final int GET_VERSION_CMD_BACK = 13;

    /**
     * True while a UsbPollThread run is active. getDeviceVersion and startUpgrade start a poll
     * thread only while this is false.
     */
    private boolean polling = false;
    /**
     * Replaced on each sendUpgradeCommand by the packet for the requested command type.
     */
    private byte[] sendBuffer = new byte[32];
    /**
     * Reallocated to PACK_LENGTH bytes before each read in the poll loop.
     */
    private byte[] recvBuffer = new byte[64];
    /**
     * Index of the highest acknowledged data packet. -1 means none yet, so an acknowledgement for
     * packet 0 is accepted. It is reset to -1 on the upgrade-info reply and after the end command
     * is sent.
     */
    private int lastPackIndex = -1;
    /**
     * Non-zero device flag of a version request that could not run. A later permission grant then
     * retries it through handler message 1. The version thread and a detach clear it.
     */
    private int pendingVersion = 0;
    /**
     * Set to 1 when the device answers the boot command and back to 0 on the reset reply. While it
     * is non-zero, a permission grant, or an attach with DEFAULT_NORDIC_PID, schedules the upgrade
     * again with bootBinPath.
     */
    private int bootState = 0;
    /**
     * OTA file path recorded when the boot reply arrives, so a resumed upgrade uses the same file.
     */
    private String bootBinPath;

    private NanoAppConfig appConfig;
    private UsbDeviceHandler device;//USB设备管理器

    private UsbReceiver usbReceiver;//USB监听
    private UsbPollThread pollThread;
    private Context context;

    /**
     * Each callback may be null, and every call on one is guarded by a null check.
     */
    private NanoUsbActionCallBack actionCallBack;
    private NanoUsbVersionCallBack versionCallBack;
    private NanoUsbOtaCallBack otaCallBack;
    /**
     * Four lowercase hex digits built from reply bytes 27 and 28 by the poll thread. It stays null
     * until a version reply arrives and is set back to null on detach. startUpgrade polls it and
     * compares it with the file's version.
     */
    private String deviceVersion;

    private UsbHandler handler;

    /**
     * One binder instance is shared by all clients. Its getService returns this service.
     */
    private Binder binder = new UpgradeBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("---Android API:" + Build.VERSION.SDK_INT + " ---");
        Logger.info("---NanoUsbService onCreate:1.0.0 ---");

        // The handler has to exist before scheduleUpgrade, which posts to it. When self-start is
        // set, an upgrade with device flag 1 and the configured OTA path is queued.
        appConfig = NanoAppConfig.getInstance(this);
        context = this;
        handler = new UsbHandler(context);
        registerUsbReceiver();
        if(appConfig.isSelfStar())
            scheduleUpgrade(1,appConfig.getOtaPath());
    }

    /**
     * Posts message 5 with a 3000 ms delay. UsbHandler then calls startUpgrade on a new thread,
     * as it sleeps and waits for the device.
     */
    private void scheduleUpgrade(int deviceflag,String binPath) {
        Message message = handler.obtainMessage();
        message.what = 5;
        // The flag and the path travel in the Bundle, and UsbHandler case 5 reads them back under
        // the same keys.
        Bundle data = new Bundle();
        data.putInt("flag", deviceflag);
        data.putString("binPath", binPath);
        message.setData(data);
        handler.sendMessageDelayed(message, 3000);
    }

    public void setUsbActionCallBack(NanoUsbActionCallBack cb) {
        this.actionCallBack = cb;
    }

    public void setUsbOtaCallBack(NanoUsbOtaCallBack cb) {
        this.otaCallBack = cb;
    }

    public NanoAppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Lets getUsbDevice log the device count only on its first call.
     */
    private boolean firstDeviceLog = true;

    /**
     * The receiver stays registered until onRelease calls unregisterUsbReceiver.
     */
    private void registerUsbReceiver() {
        Logger.info("---NanoUsbService registerReceiver ---");
        usbReceiver = new UsbReceiver();
        // 注册广播接收者，接收USB设备插拔
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(ACTION_USB_PERMISSION);
        registerReceiver(usbReceiver, intentFilter);
    }

    private void unregisterUsbReceiver() {
        Logger.info("---NanoUsbService unRegisterReceiver ---");
        // Skips the call when no receiver was registered, or after onRelease has already run and
        // cleared the field.
        if (usbReceiver != null)
            unregisterReceiver(usbReceiver);
    }

    /**
     * 检测设备并启动接收线程
     */
    public boolean startDefaultThread() {
        Logger.info("--- Start Default Thread ---");
        // polling is set true by UsbPollThread.run and cleared when it stops, so it marks a
        // running poll thread. While it is true, no second thread is started.
        if (!polling) {
            // The handler is built lazily from the first supported device in the list. A non-zero
            // checkUsbDevice result is treated as an error code and only logged here.
            if (device == null) {
                UsbDevice usbDevice = getUsbDevice();
                device = new UsbDeviceHandler(this, usbDevice);
            }
            if (device.checkUsbDevice(true) == 0) {
                // A previous thread object is stopped before it is replaced. stopPolling sleeps 1
                // s and joins, so this call can block its caller.
                if (pollThread != null) {
                    pollThread.stopPolling();
                }
                pollThread = new UsbPollThread();
                pollThread.start();
                return true;
            } else {
                Logger.info("StartDefThread Error: UsbDevice is"+device.checkUsbDevice(false));

            }
        } else {
            Logger.info("Def GetInfoThread is Run");
        }
        return false;
    }

    private void stopDefaultThread() {
        if (pollThread != null) {
            pollThread.stopPolling();
            // Clears polling at once, without waiting for the old thread's run to clear it, so a
            // start that follows is not refused.
            polling = false;
        }
    }

    /**
     * Returns the first device from UsbManager whose vendor and product ids pass
     * isSupportedDevice, or null if none does. The list is a HashMap, so when several supported
     * devices are present, which one is returned is not fixed.
     */
    public UsbDevice getUsbDevice() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        if (firstDeviceLog) {
            Logger.info("mUsbDevice Size: " + deviceList.size());
            firstDeviceLog = false;
        }

        for (UsbDevice dev : deviceList.values()) {
            if(isSupportedDevice(dev.getVendorId(),dev.getProductId()))
                return dev;
        }
        return null;
    }

    /**
     * 通过USB接口获取设备版本号
     * 版本通过回调返回
     */
    public void getDeviceVersion(NanoUsbVersionCallBack cb, int deviceflag) {

        Logger.info("--- Start GetDeviceVersion:" + deviceflag);
        this.versionCallBack = cb;

        // When no poll thread runs, one is started first. If that fails, the flag is kept in
        // pendingVersion so that a permission grant retries it. If it succeeds, the caller waits 1
        // s so the thread can open the device before the request goes out.
        if (!polling) {
            boolean ret = startDefaultThread();
            if (!ret) {
                Logger.info("StartUpgrade Start DefThread Faild");
                pendingVersion = deviceflag;
                return;
            } else {
                sleepMs(1000);
            }
        }

        // The request is sent on a new thread, and the method returns before any reply. The poll
        // thread handles the reply, sets deviceVersion and calls versionCallBack.
        new Thread() {
            public void run() {
                boolean success = false;
                boolean open = false;

                if(device==null){
                    UsbDevice usbDevice = getUsbDevice();
                    device = new UsbDeviceHandler(NanoUsbService.this, usbDevice);
                }
                // The pending flag is cleared before the attempt and restored when the device
                // check fails, so a later permission grant can still retry.
                pendingVersion = 0;
                if (device.checkUsbDevice(true) == 0) {
                    open = device.isOpend();
                    if (!open)
                        open = device.open();

                    // Up to three send attempts, stopping at the first success. If all three fail,
                    // that is only logged.
                    for (int i = 0; i < 3; i++) {
                        Logger.info("Send Version Info");
                        success = device.sendData(UsbCommands.VERSION_INFO_CMD);
                        if (!success) {
                            Logger.info("Send Version failed");
                        }

                        if (success) {
                            break;
                        }
                    }
                } else {
                    pendingVersion = deviceflag;
                    Logger.info("Get Version Device is Expection:"+ device.checkUsbDevice(false));
                }
            }
        }.start();
    }

    /**
     * 开始升级
     */

    public void startUpgrade(NanoUsbOtaCallBack cb, int deviceflag, String binPath) {
        Logger.info("--- Device is startUpgrade:" + deviceflag);
        this.otaCallBack = cb;

        if (!polling) {
            boolean ret = startDefaultThread();
            if (!ret) {
                Logger.info("StartUpgrade Start DefThread Faild");
            } else {
                sleepMs(1000);
            }
        }

        // Preparing is reported before the file is checked, so a caller sees it even when the
        // upgrade stops at once.
        if (otaCallBack != null) {
            otaCallBack.onUsbOtaStateChange(deviceflag, FW_UPGRADE_PREPARING);
        }

        // A file that fails isValidFile ends the upgrade with FW_UPGRADE_CHECK_FILE_NULL, and
        // nothing is sent to the device.
        Nano803OtaBin nano803OtaBin = new Nano803OtaBin(this, binPath);
        if (!nano803OtaBin.isValidFile()) {
            if (otaCallBack != null) {
                otaCallBack.onUsbOtaErrorInfo(deviceflag, FW_UPGRADE_PREPARING,
                        FW_UPGRADE_CHECK_FILE_NULL, "OTA File is null");
            }
            return;
        }

        // With no known version, a request is sent and deviceVersion is polled every 30 ms up to
        // 100 times, about 3 s in all. The current versionCallBack is passed on, so a listener
        // still gets the version reply.
        if (deviceVersion == null || deviceVersion.length() == 0) {
            getDeviceVersion(versionCallBack, 1);
            //等待版本号
            for (int i = 0; i < 100; i++) {
                sleepMs(30);
                if (deviceVersion != null)
                    break;
            }
        }

        // The upgrade stops only when a version is known and isDifferentVersion returns false. If
        // no version arrived within the wait, the upgrade goes ahead.
        if (deviceVersion != null && deviceVersion.length() > 0
                && ! nano803OtaBin.isDifferentVersion(deviceVersion)) {
            if (otaCallBack != null) {
                otaCallBack.onUsbOtaErrorInfo(deviceflag, FW_UPGRADE_PREPARING,
                        FW_UPGRADE_CHECK_VERSION_FAILED, "Version is Same");
            }
            return;
        }
        if(device==null){
            UsbDevice usbDevice = getUsbDevice();
            device = new UsbDeviceHandler(NanoUsbService.this, usbDevice);
        }

        // The first check (false) decides whether to open the device. The second check (true) is
        // made after opening and before anything is sent.
        if (device.checkUsbDevice(false) == 0) {
            boolean open = device.isOpend();
            if (!open)
                open = device.open();

            // A device already in boot mode gets the upgrade info at once. Otherwise the boot
            // command goes first, and its reply records bootState and bootBinPath so the receiver
            // can schedule this method again.
            if (device.checkUsbDevice(true) == 0) {
                device.setOtaBin(nano803OtaBin);
                if(device.isBoot())
                    sendUpgradeCommand(device.getOtaBin(), NORDIC_CMD_UPGRADE, 0);
                else
                    sendUpgradeCommand(device.getOtaBin(), NORDIC_CMD_BOOT, 0);
            } else {
                Logger.info("OTA USB Deivce Expection:"+ device.checkUsbDevice(false));
                // The code returned by checkUsbDevice is passed to the callback as the error code.
                if (otaCallBack != null) {
                    otaCallBack.onUsbOtaErrorInfo(deviceflag, FW_UPGRADE_PREPARING,
                            device.checkUsbDevice(false), "OTA USB Deivce Expection");
                }
            }
        } else {
            Logger.info("UpgradeThread Device Expection:"+ device.checkUsbDevice(false));
            if (otaCallBack != null) {
                otaCallBack.onUsbOtaErrorInfo(deviceflag, FW_UPGRADE_PREPARING,
                        device.checkUsbDevice(false), "OTA USB Expection");
            }
        }
    }


    /**
     * Size of each outgoing buffer and of recvBuffer. It is also passed to getDataPack and
     * getPackCount, while offsets advance by PACK_DATA_LENGTH: packet 3 is sent with offset 3 * 52
     * = 156.
     */
    private static final int PACK_LENGTH = 64;
    // 每个数据包携带的固件字节数
    private static final int PACK_DATA_LENGTH = 52;

    /**
     * Builds the packet for the given command type and sends it with up to three tries. The result
     * comes back later as a reply on the poll thread, not as a return value.
     */
    private void sendUpgradeCommand(Nano803OtaBin otaBin, int type, int offset) {
        // Only offset 0 reports the type as a state, so of the data packets only the first
        // reports. Packets sent with offsets 52, 104 and so on report nothing.
        if (otaCallBack != null && offset == 0)
            otaCallBack.onUsbOtaStateChange(1, type);
        boolean sendSuccess = false;
        // Each listed case replaces this buffer. A type with no case would send the 64 zero bytes
        // allocated here.
        sendBuffer = new byte[PACK_LENGTH];
        switch (type) {
            case NORDIC_CMD_BOOT: {
                sendBuffer = UsbCommands.BOOT_CMD;
                Logger.info("Send 803 Boot Info");
                break;
            }
            case NORDIC_CMD_UPGRADE: {
                sendBuffer = otaBin.getUpgradeInfo();
                Logger.info("Send 803 Upgrade Info");
                break;
            }
            case NORDIC_CMD_UPGRADE_PACKET: {
                sendBuffer = otaBin.getDataPack(offset, PACK_LENGTH);
                break;
            }
            case NORDIC_CMD_FLASH: {
                sendBuffer = otaBin.getFlashInfo();
                Logger.info("Send 803 Flash Info");
                break;
            }
            case NORDIC_CMD_UPGRADE_END: {
                sendBuffer = otaBin.getEndInfo();
                Logger.info("Send 803 End Info");
                break;
            }
            case NORDIC_CMD_RESET: {
                sendBuffer = otaBin.getResetInfo();
                Logger.info("Send 803 Reset Info");
                break;
            }
        }

        for (int i = 0; i < 3; i++) {
            sendSuccess = device.sendData(sendBuffer);
            if (!sendSuccess) {
                // After three failed tries the failure is only logged, and no callback is told.
                Logger.info("Send 803 Bin File failed:" + type);
            } else
                break;
        }
    }

    /**
     * Byte 6 of a reply is its status, and any non-zero value is a failure. A failure is reported
     * to the callback for the command type and returns false.
     */
    private boolean checkBackState(int type, byte state, int deviceFlag) {
        if (state != 0) {
            switch (type) {
                case NORDIC_CMD_UPGRADE:
                case NORDIC_CMD_UPGRADE_PACKET:
                case NORDIC_CMD_UPGRADE_END:
                case NORDIC_CMD_FLASH:
                case NORDIC_CMD_RESET:
                    if (otaCallBack != null) {
                        otaCallBack.onUsbOtaErrorInfo(deviceFlag, type,
                                FW_UPGRADE_CHECK_STATE_FAILED,
                                "BackState Error");
                    }
                    break;
                case NORDIC_CMD_VERSION:
                    if (versionCallBack != null) {
                        versionCallBack.onUsbVersion(deviceFlag,
                                FW_UPGRADE_CHECK_CHECKSUM_FAILED, "ChecksSum Error");
                    }
                    break;
            }
            return false;
        }
        return true;
    }

    /**
     * Byte 5 holds the payload length, and the checksum byte sits at index data[5] + 6, after the
     * bytes it covers. For example, data[5] = 4 gives end = 10, and bytes 0 to 9 are summed and
     * compared with data[10].
     */
    private boolean checkChecksum(int type, byte[] data, int deviceFlag) {
        int end = data[5] + 6;
        // data[5] is a signed byte, so values from 0x80 up make end negative and fail here. end
        // must also be below the array length, so with 64-byte buffers byte 5 can be at most 57.
        boolean ret = end >= 0 && end < data.length
                && verifyCmdSum(data, 0, end, data[end]);
        if (!ret) {
            switch (type) {
                case NORDIC_CMD_UPGRADE:
                case NORDIC_CMD_UPGRADE_PACKET:
                case NORDIC_CMD_UPGRADE_END:
                case NORDIC_CMD_FLASH:
                case NORDIC_CMD_RESET:
                    if (otaCallBack != null) {
                        otaCallBack.onUsbOtaErrorInfo(deviceFlag, type,
                                FW_UPGRADE_CHECK_CHECKSUM_FAILED,
                                "ChecksSum Error");
                    }
                    break;
                case NORDIC_CMD_VERSION:
                    if (versionCallBack != null) {
                        versionCallBack.onUsbVersion(deviceFlag,
                                FW_UPGRADE_CHECK_CHECKSUM_FAILED, "ChecksSum Error");
                    }
                    break;
            }
        }
        return ret;
    }

    /**
     * The only reader of device replies. Each accepted reply leads to the next command, and a
     * failed checksum or status check leaves the loop, which ends the thread. stopRequested is
     * volatile so that stopPolling, called from another thread, is seen by the loop.
     */
    class UsbPollThread extends Thread {
        private volatile boolean stopRequested = false;

        /**
         * Clears the shared pollThread field before waiting, so a new thread can be assigned. It
         * sleeps 1 s on the calling thread before interrupting the old one, then waits for it to
         * end, so the device can be closed after.
         */
        private void stopPolling() {
            stopRequested = true;
            Logger.info("DefaultThread Stop");
            UsbPollThread thread = pollThread;
            pollThread = null;
            if (thread != null) {
                try {
                    sleep(1000);
                    thread.interrupt();
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void run() {
            Logger.info("DefaultThread is runing");
            // polling is set before the device is opened, so callers that test it during the open
            // do not start a second thread.
            polling = true;
            boolean open = false;
            if (device.checkUsbDevice(false) == 0) {
                open = device.isOpend();
                if (!open)
                    open = device.open();
            } else {
                Logger.info("DefaultThread UsbDevice Expection:"+device.checkUsbDevice(false));
            }

            // When the device cannot be opened, run ends at once with polling cleared, and no
            // reply is read.
            if (open) {
                Logger.info("--- Start get USB Data ---");
                while (!stopRequested) {
                    if (device != null && device.checkUsbDevice(false) == 0) {
                        // A new buffer for each read, so bytes from the previous reply never
                        // linger in a shorter one.
                        recvBuffer = new byte[PACK_LENGTH];
                        boolean ret = device.reciveData(recvBuffer);
                        if (ret) {
                            // Only replies whose first byte is 0x23 or 0x24 are handled. Any other
                            // reply is dropped, and the loop reads again.
                            if (recvBuffer[0] == 0x23 || recvBuffer[0] == 0x24) {
                                //获取版本号信息
                                if (recvBuffer[4] == NORDIC_CMD_VERSION) {
                                    Logger.info("Recive Version Package Info");
                                    // The version text runs from index 7 up to the first zero
                                    // byte. For example, a zero at index 12 gives the 5 bytes 7 to
                                    // 11. When the search gives no index past 7, a fixed 20 bytes,
                                    // 7 to 26, are copied.
                                    int textEnd = ByteUtils.indexOf(recvBuffer, 7, (byte) 0);
                                    byte[] versionBytes = new byte[20];
                                    if (textEnd > 7) {
                                        versionBytes = new byte[textEnd - 7];
                                    }
                                    System.arraycopy(recvBuffer, 7, versionBytes, 0, versionBytes.length);
                                    String versionText = ByteUtils.bytesToString(versionBytes);
                                    Logger.info("Recive 803 Version:" + versionText);
                                    // Bytes 27 and 28 become four hex digits: 0x01 and 0x2a give
                                    // "012a". startUpgrade compares this string with the file's
                                    // version.
                                    String hexVersion = String.format("%02x%02x", recvBuffer[27], recvBuffer[28]);
                                    Logger.info("Recive 803 HexVersion:" + hexVersion);
                                    deviceVersion = hexVersion;
                                    // Three callbacks in a fixed order, each with device flag 1:
                                    // the raw hex dump, the version text, then the hex version.
                                    if (versionCallBack != null) {
                                        versionCallBack.onUsbVersion(1, GET_VERSION_CMD_BACK,
                                                ByteUtils.toHexString(recvBuffer, recvBuffer.length));
                                        versionCallBack.onUsbVersion(1, GET_VERSION_CMD_STATE, versionText);
                                        versionCallBack.onUsbVersion(1, GET_VERSION_CMD_MAIN, hexVersion);
                                    }
                                }
                                // The boot reply is accepted without any checksum or status check.
                                // It marks the device as being in boot mode and keeps the file
                                // path for the resumed upgrade.
                                if (recvBuffer[4] == UsbCommands.TYPE_BOOT) {
                                    Logger.info("Recive 803 Boot Package OK");
                                    device.setBoot(true);
                                    bootState=1;
                                    bootBinPath = device.getOtaBin().path;
                                }
                                //升级
                                if (recvBuffer[4] == UsbCommands.TYPE_UPGRADE) {
                                    // A failed check leaves the loop, which ends this poll thread
                                    // and clears polling. The OTA callback has the error already.
                                    if (!checkChecksum(NORDIC_CMD_UPGRADE, recvBuffer, 1)) {
                                        Logger.info("Recive 803 Upgrade Package CheckSum Err");
                                        break;
                                    }
                                    if (!checkBackState(NORDIC_CMD_UPGRADE, recvBuffer[6],
                                            1)) {
                                        Logger.info("Recive 803 Upgrade Package State Err");
                                        break;
                                    }
                                    Logger.info("Recive 803 Upgrade Package OK");
                                    //开始发送数据包
                                    lastPackIndex = -1;
                                    sendUpgradeCommand(device.getOtaBin(), NORDIC_CMD_UPGRADE_PACKET, 0);
                                }
                                if (recvBuffer[4] == (byte) UsbCommands.TYPE_DATA) {
                                    if (!checkChecksum(NORDIC_CMD_UPGRADE_PACKET, recvBuffer, 1)) {
                                        Logger.info("Recive 803 Data Package CheckSum Err");
                                        break;
                                    }
                                    if (!checkBackState(NORDIC_CMD_UPGRADE_PACKET, recvBuffer[6],
                                            1)) {
                                        Logger.info("Recive 803 DataPackage State Err");
                                        break;
                                    }
                                    // The acknowledged offset is a 24-bit little-endian value in
                                    // bytes 8 to 10. For example, 0x68, 0x00, 0x00 gives 104,
                                    // which is packet index 104 / 52 = 2.
                                    int ackedOffset = (recvBuffer[10] << 16
                                            & 0x00ff0000)
                                            + (recvBuffer[9] << 8 & 0x0000ff00)
                                            + (recvBuffer[8] & 0x000000ff);
                                    int index = ackedOffset / PACK_DATA_LENGTH;
                                    // Only a strictly newer acknowledgement moves the transfer on.
                                    // A repeated or older one is logged and ignored, so a
                                    // duplicate reply does not resend a packet.
                                    if (index > lastPackIndex) {
                                        lastPackIndex = index;
                                        Logger.info("Recive 803 Bin Package Info:" + index);

                                        // When the next index equals the packet count, every
                                        // packet has been sent and the end command goes instead.
                                        // For example, with 10 packets, an ack for index 9 gives
                                        // 10 and triggers the end.
                                        int send_index = index + 1;
                                        int pack_cnt = device.getOtaBin().getPackCount(PACK_LENGTH);
                                        //发送结束命令
                                        if (send_index == pack_cnt) {
                                           Logger.info("803 Bin Package End:" + pack_cnt);
                                            sendUpgradeCommand(device.getOtaBin(),
                                                    NORDIC_CMD_UPGRADE_END, 0);
                                            // Reset so that the next upgrade starts counting
                                            // acknowledgements from scratch.
                                            lastPackIndex = -1;
                                        } else {
                                            sendUpgradeCommand(device.getOtaBin(),
                                                    NORDIC_CMD_UPGRADE_PACKET, send_index * PACK_DATA_LENGTH);
                                            // Math.round gives an int, and dividing it by 100
                                            // yields whole percents. For example, index 1 of 3
                                            // gives 3333 / 100 = 33.0. No progress is sent with
                                            // the final packet, and success is reported on the
                                            // reset reply.
                                            float progress = Math.round(((float) index / pack_cnt) * 10000 / 100);
                                            if (otaCallBack != null)
                                                otaCallBack.onUsbOtaProgress(1, progress);
                                        }
                                    } else {
                                        Logger.info("Recive 803 Bin Package Expection:" +
                                                " flag_rec：" + lastPackIndex + " recive:" + index);
                                    }
                                }
                                if (recvBuffer[4] == UsbCommands.TYPE_END) {
                                    if (!checkChecksum(NORDIC_CMD_UPGRADE_END, recvBuffer, 1)) {
                                        Logger.info("Recive 803 End Package CheckSum Err");
                                        break;
                                    }
                                    if (!checkBackState(NORDIC_CMD_UPGRADE_END, recvBuffer[6],
                                            1)) {
                                        Logger.info("Recive 803 End Package State Err");
                                        break;
                                    }
                                    Logger.info("Recive 803 End Package OK");
                                    //发送Flash命令
                                    sendUpgradeCommand(device.getOtaBin(), NORDIC_CMD_FLASH, 0);
                                }

                                if (recvBuffer[4] == UsbCommands.TYPE_FLASH) {
                                    if (!checkChecksum(NORDIC_CMD_FLASH, recvBuffer, 1)) {
                                        Logger.info("Recive 803 Flash Package CheckSum Err");
                                        break;
                                    }
                                    if (!checkBackState(NORDIC_CMD_FLASH, recvBuffer[6],
                                            1)) {
                                        Logger.info("Recive 803 Flash Package State Err");
                                        break;
                                    }
                                    Logger.info("Recive 803 Flash Package OK");
                                    //发送Reset命令
                                    sendUpgradeCommand(device.getOtaBin(), NORDIC_CMD_RESET, 0);
                                }

                                if (recvBuffer[4] == UsbCommands.TYPE_RESET) {
                                    if (!checkChecksum(NORDIC_CMD_RESET, recvBuffer, 1)) {
                                        Logger.info("Recive 803 Reset Package CheckSum Err");
                                        break;
                                    }
                                    if (!checkBackState(NORDIC_CMD_RESET, recvBuffer[6],
                                            1)) {
                                        Logger.info("Recive 803 Reset Package State Err");
                                        break;
                                    }
                                    // The reset reply ends the upgrade. Boot state is cleared so
                                    // that later attaches and permission grants no longer resume
                                    // it, and success is reported.
                                    device.setBoot(false);
                                    bootState=0;
                                    bootBinPath = null;
                                    Logger.info("Recive 803 Reset Package OK");
                                    Logger.info("803 Device OTA Success");
                                    if (otaCallBack != null)
                                        otaCallBack.onUsbOtaStateChange(1, FW_UPGRADE_SUCCESS);
                                }
                            }
                        }
                    } else {
                        // When the device check fails, the loop ends and polling is cleared, so
                        // startDefaultThread can start a new thread.
                        if(device!=null)
                            Logger.info("DefaultThread Usb Device Expection ,So Stop:"+device.checkUsbDevice(false));
                        polling = false;
                        return;
                    }
                }
                // Reached after stopPolling, or after a failed reply check broke the loop. In both
                // cases polling is cleared so a new thread can be started.
                Logger.info("DefaultThread isStop");
                polling = false;
            } else {
                Logger.info("DefaultThread Open UsbDevice Faild");
                polling = false;
            }
        }
    }

    /**
     * Handles permission results, attaches and detaches, and acts only on devices that pass
     * isSupportedDevice. Each branch can replace or clear the shared device field that the other
     * threads use.
     */
    class UsbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null && isSupportedDevice(usbDevice.getVendorId(),usbDevice.getProductId())) {
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        Logger.info("NanoUsbService USB device 有权限:"+usbDevice.getDeviceName());
                        if (actionCallBack != null)
                            actionCallBack.onUsbPermission(true);
                        // A granted permission replaces the shared device with a handler for the
                        // device named in the broadcast.
                        device = new UsbDeviceHandler(NanoUsbService.this,usbDevice);
                        // A version request that could not run earlier is retried through message
                        // 1, which calls getDeviceVersion with the stored versionCallBack.
                        if (pendingVersion != 0 && handler != null) {
                            //延迟500毫秒
                            handler.sendEmptyMessageDelayed(1, 500);
                        }
                        // An upgrade halted after the boot reply resumes with the stored file path
                        // after the 3 s delay that scheduleUpgrade adds.
                        if (bootState!=0 && handler != null) {
                            scheduleUpgrade(1,bootBinPath);
                        }
                    } else {
                        Logger.info("NanoUsbService USB device 无权限:"+usbDevice.getDeviceName());
                        if (actionCallBack != null)
                            actionCallBack.onUsbPermission(false);
                    }
                }
                //接收到USB插拔广播
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice usbDevice = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // The ids are logged before the support check, so attaches of unrelated devices
                // appear in the log too.
                Logger.info(" USB device attached:"+usbDevice.getVendorId()+"/"+usbDevice.getProductId());
                if (isSupportedDevice(usbDevice.getVendorId(),usbDevice.getProductId())) {
                    if(usbDevice.getProductId() == DEFAULT_NORDIC_PID && bootState!=0
                            &&  handler != null){
                        // boot 模式直接升级
                        scheduleUpgrade(1,bootBinPath);
                    }else{
                        if (actionCallBack != null)
                            actionCallBack.onUsbAttaced();
                        device = new UsbDeviceHandler(NanoUsbService.this,usbDevice);
                        // When checkUsbPermission(false) returns true, the permission callback is
                        // called at once.
                        if(device.checkUsbPermission(false) && actionCallBack!=null)
                            actionCallBack.onUsbPermission(true);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Logger.info(" USB device detached");
                if(!isSupportedDevice(usbDevice.getVendorId(),usbDevice.getProductId()))
                    return;
                if (actionCallBack != null)
                    actionCallBack.onUsbDetaced();
                // A detach cancels any pending version retry and forgets the device's version. The
                // poll thread ends before the device is closed.
                pendingVersion = 0;
                deviceVersion = null;
                stopDefaultThread();
                if (device != null) {
                    // bootState is kept only when the device was in boot mode. A later attach with
                    // DEFAULT_NORDIC_PID can then resume the upgrade.
                    if(!device.isBoot())
                        bootState=0;
                    device.close();
                    device = null;
                }
            }
        }
    }

    /**
     * Returns true even when interrupted. An interrupt is only printed and ends the sleep early.
     */
    private boolean sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sums length bytes from offset and compares the result with expectedSum. On a mismatch it
     * logs the whole buffer, the computed sum in hex and the expected value as a signed number.
     */
    private boolean verifyCmdSum(byte[] data, int offset, int length, byte expectedSum) {
        byte[] sumArr;
        boolean isVerified = false;
        byte sum = sumBytes(data, offset, length);

        sumArr = new byte[1];
        sumArr[0] = sum;

        if (sumArr[0] == expectedSum) {
            isVerified = true;
        }

        if (!isVerified) {
            Logger.info("CheckCmdSum Data:"+ ByteUtils.toHexString(data,data.length));
            Logger.info("CheckCmdSum Sum1:"+ ByteUtils.toHexString(sumArr,sumArr.length));
            Logger.info("CheckCmdSum Sum2:"+expectedSum);
        }
        return isVerified;

    }

    /**
     * Sums length bytes starting at offset into a byte, so the total wraps modulo 256. For
     * example, 0xF0 + 0x20 gives 0x10. checkChecksum passes its end index as the length because
     * offset is always 0.
     */
    private byte sumBytes(byte[] data, int offset, int length) {
        byte sum = 0x00;
        for (int i = offset; i < (offset + length); i++) {
            sum += (data[i] & 0xff);
        }
        return sum;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("------NanoUsbService onStartCommand------");
        // START_STICKY asks Android to recreate the service if its process is killed, and onCreate
        // then runs again and re-registers the receiver.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info("------NanoUsbService onBind------");
        // Every bind returns the same binder, so all clients reach this one service instance.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.info("------NanoUsbService onUnbind------");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("------NanoUsbService onDestroy------");
        // All cleanup lives in onRelease, which is also public so clients can release without
        // destroying the service.
        onRelease();
    }

    public void onRelease() {
        Logger.info("---NanoUsbService onRelease---");
        // The poll thread ends before the device is closed.
        stopDefaultThread();
        if (device != null) {
            device.close();
            device = null;
        }
        unregisterUsbReceiver();
        // Clears queued version and upgrade messages. Without this, a delayed message could reopen
        // the device after release.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // context is cleared last because getUsbDevice reads it. After this, a call that needs the
        // USB service cannot be made.
        context = null;
        usbReceiver = null;
    }

    /**
     * Lets bound clients get the service instance and call its public methods directly.
     */
    public class UpgradeBinder extends Binder {
        public NanoUsbService getService() {
            return NanoUsbService.this;
        }
    }

    /**
     * Two vendor ids each accept the same nine product ids, and any other pair returns false.
     */
    private boolean isSupportedDevice(int vendorId, int productId){
        if(0x3302==vendorId || 0x3206==vendorId){
            boolean contains=false;
            switch (productId) {
                case 0x81d0:
                case 0x81d1:
                case 0x81d2:
                case 0x81d3:
                case 0x81d4:
                case DEFAULT_NORDIC_PID:
                case 0x81c0:
                case 0x81c1:
                case 0x81c2:
                    contains=true;
                    break;
                default:
                    break;
            }
            return contains;
        }
        return false;
    }

    /**
     * Runs delayed work on the looper of the thread that built it in onCreate. Message 0 starts
     * the poll thread, 1 retries the version request, and 5 runs startUpgrade on a new thread,
     * because startUpgrade sleeps while it waits for the device.
     */
    private class UsbHandler extends Handler {
        private final WeakReference<Context> contextRef;

        public UsbHandler(Context context) {
            // A weak reference to the service, so a queued message does not keep it alive.
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Context ctx = contextRef.get();
            // When the service has been collected, the message is dropped.
            if (ctx != null) {
                switch (msg.what) {
                    case 0: {
                        startDefaultThread();
                        break;
                    }
                    case 1: {
                        getDeviceVersion(versionCallBack, 1);
                        break;
                    }
                    case 5: {
                        int deviceflag = msg.getData().getInt("flag");
                        String binPath = msg.getData().getString("binPath");

                        new Thread() {
                            public void run() {
                                startUpgrade(otaCallBack,deviceflag, binPath);
                            }
                        }.start();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

}
