package com.android.NanoAppSet;

/**
 * Frames sent to the 803 dongle over the bulk OUT endpoint, 64 bytes each:
 * [0] 0x23, [1..3] 0, [4] type, [5] payload length, [6..] payload, then one checksum byte
 * (the sum of all bytes before it, modulo 256), the rest zero.
 * The dongle answers with the same type (header 0x23 or 0x24), its payload starting with a
 * status byte (0 = OK).
 */
public class UsbCommands {
    public static final int FRAME_LENGTH = 64;

    // 帧类型
    public static final int TYPE_VERSION = 0x01;
    public static final int TYPE_UPGRADE = 0x02;
    public static final int TYPE_RESET = 0x03;
    public static final int TYPE_END = 0x04;
    public static final int TYPE_FLASH = 0x06;
    public static final int TYPE_BOOT = 0x12;
    public static final int TYPE_DATA = 0x91;

    public static final byte[] VERSION_INFO_CMD = command(TYPE_VERSION);
    // 进入boot模式, 设备随后以 PID 0x0F06 重新枚举
    public static final byte[] BOOT_CMD = command(TYPE_BOOT);

    public static byte[] command(int type, byte... payload) {
        byte[] frame = new byte[FRAME_LENGTH];
        frame[0] = 0x23;
        frame[4] = (byte) type;
        frame[5] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        for (int i = 0; i < 6 + payload.length; i++) {
            frame[6 + payload.length] += frame[i];
        }
        return frame;
    }
}
