package com.android.NanoAppSet.Bean;

import android.content.Context;

import com.android.NanoAppSet.NanoAppConfig;
import com.android.NanoAppSet.UsbCommands;

/**
 * An 803 dongle OTA image: an 8-byte header, the version as 4 ASCII hex digits (the form the
 * dongle reports, e.g. "0102") and the firmware length (4 bytes, little-endian), then the firmware.
 */
public class Nano803OtaBin {
    private static final int HEADER_LENGTH = 8;
    // 数据包: 帧头6 + 状态1 + 字节数1 + 偏移3 + 校验1, 其余为固件数据
    private static final int PACK_OVERHEAD = 12;

    public String path;
    private byte[] data;

    public Nano803OtaBin(Context context, String path) {
        this.path = path;
        data = NanoAppConfig.readConfigFile(context, path);
    }

    public boolean isValidFile() {
        return data != null && data.length >= HEADER_LENGTH
                && HEADER_LENGTH + getLength() == data.length;
    }

    public boolean isDifferentVersion(String version) {
        return !new String(data, 0, 4).equalsIgnoreCase(version);
    }

    // 升级信息: 固件长度(4字节) + 版本(2字节)
    public byte[] getUpgradeInfo() {
        int version = Integer.parseInt(new String(data, 0, 4), 16);
        byte[] length = littleEndian(getLength(), 4);
        return UsbCommands.command(UsbCommands.TYPE_UPGRADE, length[0], length[1], length[2],
                length[3], (byte) (version >> 8), (byte) version);
    }

    /**
     * A data packet of packLength bytes: 0, the byte count, the byte offset (3 bytes,
     * little-endian), then up to packLength - 12 firmware bytes from offset.
     */
    public byte[] getDataPack(int offset, int packLength) {
        int count = Math.min(packLength - PACK_OVERHEAD, getLength() - offset);
        byte[] payload = new byte[5 + count];
        payload[1] = (byte) count;
        System.arraycopy(littleEndian(offset, 3), 0, payload, 2, 3);
        System.arraycopy(data, HEADER_LENGTH + offset, payload, 5, count);
        return UsbCommands.command(UsbCommands.TYPE_DATA, payload);
    }

    // 结束: 固件所有字节之和(4字节), 供设备校验
    public byte[] getEndInfo() {
        int sum = 0;
        for (int i = HEADER_LENGTH; i < data.length; i++) {
            sum += data[i] & 0xff;
        }
        return UsbCommands.command(UsbCommands.TYPE_END, littleEndian(sum, 4));
    }

    public byte[] getFlashInfo() {
        return UsbCommands.command(UsbCommands.TYPE_FLASH);
    }

    public byte[] getResetInfo() {
        return UsbCommands.command(UsbCommands.TYPE_RESET);
    }

    public int getPackCount(int packLength) {
        int packData = packLength - PACK_OVERHEAD;
        return (getLength() + packData - 1) / packData;
    }

    private int getLength() {
        return (data[4] & 0xff) | (data[5] & 0xff) << 8 | (data[6] & 0xff) << 16
                | (data[7] & 0xff) << 24;
    }

    private static byte[] littleEndian(int value, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }
}
