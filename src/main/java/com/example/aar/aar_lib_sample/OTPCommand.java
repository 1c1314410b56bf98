/*
 * Programs the one-time-programmable memory of a USB device through RtsVendorReq calls, using two
 * tables kept in that memory. The first, at 0x3F70, holds 16 region records of 5 bytes: big-endian
 * start address, big-endian length and a flag byte. The second, at 0x3FC0, holds 16 correction
 * records of 4 bytes: big-endian address, data byte and flag byte. getVDCodeTypeForDown builds the
 * image in mpDataOTP, which OTPRedundantDetail later reads bytes from. OTPWrite picks a free
 * region slot and the address after the last region, counts the usable correction records, masks
 * bytes already flagged, writes in 4096-byte chunks and turns reported failing bytes into
 * correction records; OTPWriteBlock and OTPFailAction then write a region record. Entries are
 * retired by writing back the bitwise inverse of their flag byte, and each write first checks
 * OTPWriteEnable.
 */
package com.example.aar.aar_lib_sample;

import android.hardware.usb.UsbDeviceConnection;

import java.util.Arrays;

/**
 * Every method works through the same instance fields and none synchronizes, so an instance
 * follows one write sequence at a time; the protected constructor limits creation to subclasses
 * and this package.
 */
public class OTPCommand {
    /**
     * Base of the region table: 16 records of 5 bytes, so it spans 0x3F70 to 0x3FBF and ends where
     * the correction table starts.
     */
    private static final int VDFLAGSTARTDLL = 0x3F70;
    /**
     * Base of the correction table: 16 records of 4 bytes, 0x3FC0 to 0x3FFF; record n (1-based)
     * sits at 0x3FC0 + (n - 1) * 4.
     */
    private static final int ECCFLAGSTARTDLL = 0x3FC0;
    /**
     * Upper bound for data: OTPCheckVDInfo refuses a write whose end would pass it, and
     * OTPGetTotalErrorNum counts records beyond the write into muSubECCNum only while they are
     * below it.
     */
    private static final int CODELENDLL = 0x3F60;

    /**
     * Code-area image built by getVDCodeTypeForDown in mode 0; mdwDataOTPCodeSize holds its
     * length.
     */
    protected byte[] mpDataOTPCode;
    /**
     * Copy of the whole region table, 16 x 5 bytes, taken by OTPCheckVDNUM and read by
     * OTPCheckVDInfo without a fresh read, so OTPCheckVDNUM must run first.
     */
    private byte[] mbyVDData = new byte[80];
    /**
     * 1-based correction-record numbers gathered by OTPGetTotalErrorNum and used by OTPClearECC; 0
     * marks an unused entry, which is why numbering starts at 1.
     */
    private byte[] mbyECCNO = new byte[8];
    /**
     * Eight parallel fail slots: the flag says the slot is taken, mwFailAddr holds the OTP address
     * and mbyFailValue the byte that belongs there; OTPInit resets them and OTPRedundant turns
     * each taken slot into a correction record.
     */
    private boolean[] mbFailFlag = new boolean[8];
    private byte[] mbyFailValue = new byte[8];
    private int[] mwFailAddr = new int[8];
    /**
     * Copy of the 64-byte correction table; each method that uses it fills it with 0xFF and then
     * reads it again.
     */
    private byte[] mbyECCData = new byte[64];
    /**
     * Last region record built by OTPWriteBlock or OTPWriteBlockFail, kept for OTPRedundantVDFlag.
     */
    private byte[] mbyBlockData = new byte[5];

    /**
     * First OTP address of the current write; OTPRedundantDetail subtracts it to index mpDataOTP.
     */
    protected int mwStartAddr;
    /**
     * Number of all-zero region slots counted by OTPCheckVDNUM; OTPWrite stops at once when it is
     * 0.
     */
    private int muVDFlagNum;
    /**
     * Failing address stored when a chunk write ends in failure, or 0xFFFF when there is none;
     * OTPFailAction passes it on, and 0xFFFF there means the given data length is used instead.
     */
    protected int mwCurAddr;

    /**
     * Counters for one OTPWrite: muCurErrorNum is the fail count handled in OTPAnalyzeECC,
     * muActualECCNum counts down free entries of mbyECCNO, muExecECCNum is the remaining
     * correction budget, muVirtualECCNum the records usable for this range, muSubECCNum the
     * zero-data records beyond it, and muTotalErrorNum the fails still needing a record.
     */
    private int muCurErrorNum;
    private int muActualECCNum;
    private int muExecECCNum;
    private int muVirtualECCNum;
    private int muSubECCNum;
    private int muTotalErrorNum;
    /**
     * Set only after OTPCheckVDInfo succeeds inside OTPWrite; OTPFailAction does nothing while it
     * is false.
     */
    private boolean mbNeedWriteBlock;
    protected int mdwDataOTPCodeSize = 0;

    protected OTPCommand() {}

    /**
     * Reads all 80 bytes of the region table and returns true when any record flagged 0x55 covers
     * address, meaning start <= address < start + length, or address equals start even with length
     * 0. Example: a record 01 00 00 20 55 covers 0x0100 to 0x011F. The loop does not stop at the
     * first hit.
     */
    private boolean OTPECCBelongToVDCode(UsbDeviceConnection connection,int address) {
        byte[] Data = new byte[80];
        int Addr = VDFLAGSTARTDLL;
        int Len = 16;
        boolean Val = false;
        RtsVendorReq.RsAudio_uacOTPRead(connection,Addr, Len * 5, Data);
        for (int i = 0; i < Len; i++) {
            int p = i * 5;
            byte d4 = Data[p + 4];
            // Bytes 2 and 3 give the length big-endian; the 0xFF mask on the low byte and the
            // 0xFFFF mask on the shifted high byte strip Java's byte sign extension, so 0x81 0x02
            // gives 0x8102, not a negative value.
            int d32 = (int) Data[p + 3] & 0x00FF;
            d32 |= ((int) Data[p + 2] << 8) & 0xFFFF;
            d32 &= 0xFFFF;
            int d10 = (int) Data[p + 1] & 0x00FF;
            d10 |= ((int) Data[p + 0] << 8) & 0xFFFF;
            d10 &= 0xFFFF;
            if ((0x55 == d4) && ((address == d10) || ((address >= d10) && (address < (d10 + d32))))) { //0x55
                Val = true;
            }
        }
        return Val;
    }

    /**
     * Retires every region record before slot miPreSelBlock whose flag matches the mode (0x55 for
     * code, 0xAA otherwise) by writing back its inverted flag byte; returns true in all cases.
     */
    protected boolean OTPClearPrePreVDBlock(UsbDeviceConnection connection,boolean bCodeVD) {
        byte[] buf = new byte[5];
        byte[] bFailInfo = new byte[19];
        for (int j = 0; j < miPreSelBlock; j++) {
            int p = j * 5;
            if (bCodeVD) {
                int Addr = VDFLAGSTARTDLL + p;
                RtsVendorReq.RsAudio_uacOTPRead(connection,Addr, 5, buf);
                if (0x55 == buf[4]) {
                    // The whole record is inverted, but only byte 4 of the copy is written, at the
                    // flag offset of slot j.
                    buf[0] = (byte) (~buf[0]);
                    buf[1] = (byte) (~buf[1]);
                    buf[2] = (byte) (~buf[2]);
                    buf[3] = (byte) (~buf[3]);
                    buf[4] = (byte) (~buf[4]);
                    byte[] flagData = new byte[1];
                    flagData[0] = buf[4];
                    RtsVendorReq.RsAudio_uacOTPWrite(connection,VDFLAGSTARTDLL + p + 4, 8, 1, flagData);
                    RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);
                }
            }

            if (!bCodeVD) {
                int Addr = VDFLAGSTARTDLL + p;
                RtsVendorReq.RsAudio_uacOTPRead(connection, Addr, 5, buf);
                // The cast is needed because a Java byte is signed: buf[4] holding 0xAA is -86,
                // which never equals the int 0xAA (170).
                if ((byte) 0xAA == buf[4]) {
                    buf[0] = (byte) (~buf[0]);
                    buf[1] = (byte) (~buf[1]);
                    buf[2] = (byte) (~buf[2]);
                    buf[3] = (byte) (~buf[3]);
                    buf[4] = (byte) (~buf[4]);
                    byte[] flagData = new byte[1];
                    flagData[0] = buf[4];
                    RtsVendorReq.RsAudio_uacOTPWrite(connection,VDFLAGSTARTDLL + p + 4, 8, 1, flagData);
                    RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);
                }
            }
        }

        return true;
    }

    /**
     * Same retirement as OTPClearPrePreVDBlock, but over the slots before miSelBlock, the slot
     * OTPCheckVDInfo picked for the current write.
     */
    protected boolean OTPClearPreVDBlock(UsbDeviceConnection connection,boolean bCodeVD) {
        byte[] buf = new byte[5];
        byte[] bFailInfo = new byte[19];
        for (int j = 0; j < miSelBlock; j++) {
            int p = j * 5;
            if (bCodeVD) {
                int Addr = VDFLAGSTARTDLL + p;
                RtsVendorReq.RsAudio_uacOTPRead(connection,Addr, 5, buf);
                if (0x55 == buf[4]) {
                    buf[0] = (byte) (~buf[0]);
                    buf[1] = (byte) (~buf[1]);
                    buf[2] = (byte) (~buf[2]);
                    buf[3] = (byte) (~buf[3]);
                    buf[4] = (byte) (~buf[4]);
                    byte[] flagData = new byte[1];
                    flagData[0] = buf[4];
                    RtsVendorReq.RsAudio_uacOTPWrite(connection,VDFLAGSTARTDLL + p + 4, 8, 1, flagData);
                    RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);
                }
            }

            if (!bCodeVD) {
                int Addr = VDFLAGSTARTDLL + p;
                RtsVendorReq.RsAudio_uacOTPRead(connection, Addr, 5, buf);
                if ((byte) 0xAA == buf[4]) {
                    buf[0] = (byte) (~buf[0]);
                    buf[1] = (byte) (~buf[1]);
                    buf[2] = (byte) (~buf[2]);
                    buf[3] = (byte) (~buf[3]);
                    buf[4] = (byte) (~buf[4]);
                    byte[] flagData = new byte[1];
                    flagData[0] = buf[4];
                    RtsVendorReq.RsAudio_uacOTPWrite(connection,VDFLAGSTARTDLL + p + 4, 8, 1, flagData);
                    RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);
                }
            }
        }

        return true;
    }

    /**
     * Like OTPECCBelongToVDCode but matches records flagged 0xAA, so OTPClearECC can test the
     * other mode.
     */
    private boolean OTPECCBelongToVDConfig(UsbDeviceConnection connection,int address) {
        byte[] Data = new byte[80];
        int Addr = VDFLAGSTARTDLL;
        int Len = 16;
        boolean Val = false;
        RtsVendorReq.RsAudio_uacOTPRead(connection,Addr, Len * 5, Data);
        for (int i = 0; i < Len; i++) {
            int p = i * 5;
            byte d4 = Data[p + 4];
            int d32 = (int) Data[p + 3] & 0x00FF;
            d32 |= ((int) Data[p + 2] << 8) & 0xFFFF;
            d32 &= 0xFFFF;
            int d10 = (int) Data[p + 1] & 0x00FF;
            d10 |= ((int) Data[p + 0] << 8) & 0xFFFF;
            d10 &= 0xFFFF;
            if (((byte) 0xAA == d4) && ((address == d10) || ((address >= d10) && (address < (d10 + d32))))) { //0xAA
                Val = true;
            }
        }

        return Val;
    }


    /**
     * For each correction-record number in mbyECCNO, reads that 4-byte record and retires it by
     * writing its inverted flag byte at offset 3 when its address falls inside a region of the
     * given mode. mbyECCNO only holds numbers after OTPGetTotalErrorNum has run; a number is
     * skipped when OTPWriteEnable reports no write state.
     */
    protected boolean OTPClearECC(UsbDeviceConnection connection,boolean bCodeVD) {
        byte[] buf = new byte[4];
        byte[] bFailInfo = new byte[19];

        for (int j = 0; j < 8; j++) {
            if (mbyECCNO[j] != 0) {
                int wCurECCNo = mbyECCNO[j];
                if (!OTPWriteEnable(connection)) {
                    continue;
                }
                // Numbers are 1-based: number 3 gives 0x3FC0 + 8 = 0x3FC8.
                int p = (wCurECCNo - 1) * 4;
                int Addr = (ECCFLAGSTARTDLL + p);
                RtsVendorReq.RsAudio_uacOTPRead(connection,Addr, 4, buf);
                int wAddr = buf[1] & 0x00FF;
                wAddr |= (buf[0] << 8) & 0x0000FFFF;
                wAddr &= 0x0000FFFF;
                byte bData = buf[2];
                byte flag = buf[3];
                if (bCodeVD) {
                    if ((bCodeVD) && OTPECCBelongToVDCode(connection,wAddr)) {
                        buf[0] = (byte) (~buf[0]);
                        buf[1] = (byte) (~buf[1]);
                        buf[2] = (byte) (~buf[2]);
                        buf[3] = (byte) (~buf[3]);
                        byte[] flagData = new byte[1];
                        flagData[0] = buf[3];
                        RtsVendorReq.RsAudio_uacOTPWrite(connection, Addr + 3, 8, 1, flagData);
                        RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);
                    }
                }

                if (!bCodeVD) {
                    if ((!bCodeVD) && OTPECCBelongToVDConfig(connection,wAddr)) {
                        buf[0] = (byte) (~buf[0]);
                        buf[1] = (byte) (~buf[1]);
                        buf[2] = (byte) (~buf[2]);
                        buf[3] = (byte) (~buf[3]);
                        byte[] flagData = new byte[1];
                        flagData[0] = buf[3];
                        RtsVendorReq.RsAudio_uacOTPWrite(connection,Addr + 3, 8, 1, flagData);
                        RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Start address and length of the region before the free slot, set by OTPCheckVDInfo; their
     * sum is where the next data begins.
     */
    private int mwLastAddr;
    private int mwLastLen;
    /**
     * Writes the region record for the current write into slot miSelBlock: start mwLastAddr +
     * mwLastLen, length Addr, flag 0x55 in code mode or 0xAA otherwise. Example: last region
     * 0x0100 + 0x0040 and Addr 0x0020 give bytes 01 40 00 20 55 in code mode. False means write
     * state was missing or OTPRedundantVDFlag found no later slot.
     */
    protected boolean OTPWriteBlock(UsbDeviceConnection connection,boolean bCodeVD, int Addr) {
        byte[] buf = new byte[5];
        byte[] bFailInfo = new byte[19];
        buf[0] = (byte) (((mwLastAddr + mwLastLen) >> 8) & 0x00FF);
        buf[1] = (byte) ((mwLastAddr + mwLastLen) & 0x00FF);
        buf[2] = (byte) ((Addr >> 8) & 0x00FF);
        buf[3] = (byte) (Addr & 0x00FF);

        if (bCodeVD) {
            buf[4] = (byte) 0x55;
        } else {
            buf[4] = (byte) 0xAA;
        }
        // Kept so OTPRedundantVDFlag can rewrite the same record into a later block.
        System.arraycopy(buf, 0, mbyBlockData, 0, 5);
        if (!OTPWriteEnable(connection)) {
            return false;
        }

        // Slot n sits at 0x3F70 + 5 * n, so slot 2 is at 0x3F7A.
        RtsVendorReq.RsAudio_uacOTPWrite(connection,miSelBlock * 5 + VDFLAGSTARTDLL, 8, 5, buf);
        RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);
        // Byte 0 of the fail report holds the number of failing bytes; any non-zero count moves
        // the record on.
        if (0 != bFailInfo[0]) //冗余
        {
            if (!OTPRedundantVDFlag(connection,VDFLAGSTARTDLL + miSelBlock * 5, 5,
                    miSelBlock)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Overlays corrections onto value: each record flagged 0x5a whose address lies in [address,
     * address + len) puts its data byte at value[wAddr - address]. Records are read in table
     * order, so a later record for the same address wins. value must hold at least len bytes;
     * bytes without a record keep their value.
     */
    protected void OTPGetCorrectCodeData(UsbDeviceConnection connection,int address, int len, byte[] value) {
        int Len = 16;
        byte[] buf = new byte[4];
        for (int i = 0; i < Len; i++) {
            RtsVendorReq.RsAudio_uacOTPRead(connection,i * 4 + ECCFLAGSTARTDLL, 4, buf);
            byte bFlagData = buf[3];
            if (0x5a == bFlagData) {
                int wAddr = buf[1] & 0x00FF;
                wAddr |= (buf[0] << 8) & 0x0000FFFF;
                wAddr &= 0x0000FFFF;
                byte bData = buf[2];
                if ((wAddr >= address) && (wAddr < (address + len))) {
                    value[wAddr - address] = bData;
                }
            }
        }

        return;
    }

    /**
     * Reads len bytes from address into data in chunks and stops at the first read returning a
     * negative value; that chunk's buffer is still copied into data, and the result is false.
     * Example: len 10000 gives chunks of 4096, 4096 and 1808. data must hold len bytes.
     */
    protected boolean OTPReadCmd(UsbDeviceConnection connection,int address, int len, byte[] data) {
        int addr = address;
        int val = 0;
        boolean bUsb = false;
        while (val < len) {
            int length = len - val;
            // TransSize is declared inside the loop, so each pass starts again from 4096.
            int TransSize = 4096;
            if (TransSize - length >= 0) {  // read at most 4K per transfer
                TransSize = length;
            }
            byte[] buf = new byte[TransSize];
            int ret = RtsVendorReq.RsAudio_uacOTPRead(connection,addr, TransSize, buf);
            if (ret < 0) {
                bUsb = false;
            } else {
                bUsb = true;
            }

            System.arraycopy(buf, 0, data, addr - address, TransSize);
            if (!bUsb) {
                break;
            }
            val = val + TransSize;
            addr = addr + TransSize;
        }

        return bUsb;
    }

    /**
     * Region slot chosen for the current write by OTPCheckVDInfo and moved on by
     * OTPRedundantVDFlag when a record write fails.
     */
    protected int miSelBlock;
    /**
     * Slot returned by OTPGetPreVDBlock; OTPCheckVDInfo puts miSelBlock back to it when the data
     * would not fit.
     */
    protected int miPreSelBlock;
    /**
     * Config-area image built by getVDCodeTypeForDown in mode 1; mdwDataOTPCofigSize holds its
     * length.
     */
    protected byte[] mpDataOTPConfig;
    protected int mdwDataOTPCofigSize = 0;
    protected boolean mbOtherVendorInfo = false;
    protected int mdwDataOTPSize = 0;
    /**
     * Image for the current write, copied from the code or config image; OTPRedundantDetail takes
     * the intended byte for a failing address from it.
     */
    protected byte[] mpDataOTP;

    // returns 1 when the OTP data was prepared, 2 when the data does not fit the mode, 0 for other modes
    protected int getVDCodeTypeForDown(int mode, byte[] data, int size) {
        byte[] byTheFirstCode = {0};
        byte[] byConfigSpaceUpdateFlag = {(byte) 0xFF};
        int Result = 0;
        int wPCIRemapSize = 0;
        boolean bOtherVendorInfo = false;
        int wPCIRemap = 0;

        // Header byte 2 keeps its top five bits as an update value; the low three bits are
        // replaced later by the area type.
        byConfigSpaceUpdateFlag[0] = (byte) ((data[2] & 0xf8) >> 3);
        // Bytes 3 and 4 hold the total size little-endian, unlike the big-endian tables in OTP:
        // 0x00 0x02 give 0x0200.
        int dwOTPSize = (data[4] << 8) & 0x0000FFFF;
        dwOTPSize |= ((int) data[3] & 0x00FF);
        dwOTPSize &= 0x0000FFFF;

        // A value of 0x27 in the low six bits of byte 16 marks a vendor block starting at offset
        // 15, whose length is bytes 17 and 18 big-endian.
        if (0x27 == (data[16] & 0x3f)) {
            wPCIRemapSize = (data[17] << 8) & 0x0000FFFF;
            wPCIRemapSize |= ((int) data[18] & 0x00FF);
            wPCIRemapSize &= 0x0000FFFF;
            bOtherVendorInfo = true;
            wPCIRemap = 15;
        }
        byTheFirstCode[0] = data[5];
        // data[5] is signed, so a byte of 0x80 or more is negative and counts as not config data.
        boolean bConfigData = data[5] > 0x03;

        // Mode 0 keeps the 15-byte header followed by the vendor block; without a vendor block the
        // result is 2 and no image is built.
        if (mode == 0) { //写代码区
            if (bOtherVendorInfo) { //有VendorID信息

                // Example: a vendor block of 0x0020 bytes gives nCodeLen 47, so header bytes 3 and
                // 4 become 0x2F and 0x00, and byte 5 is set to 3.
                int nCodeLen = wPCIRemapSize + 15;
                mpDataOTPCode = new byte[nCodeLen];
                mdwDataOTPCodeSize = nCodeLen;
                byte[] temp = new byte[nCodeLen];
                Arrays.fill(temp, (byte) 0xFF);
                System.arraycopy(temp, 0, mpDataOTPCode, 0, mdwDataOTPCodeSize);
                System.arraycopy(data, wPCIRemap, mpDataOTPCode, 15, wPCIRemapSize);
                System.arraycopy(data, 0, mpDataOTPCode, 0, 15);
                // Low bits 0x3 mark the code image; the update value is shifted back into the top
                // five bits.
                mpDataOTPCode[2] = (byte) (0x3 | (byConfigSpaceUpdateFlag[0] << 3));
                mpDataOTPCode[3] = (byte) (nCodeLen & 0x000000FF);
                mpDataOTPCode[4] = (byte) ((nCodeLen >> 8) & 0x000000FF);
                mpDataOTPCode[5] = 3;
                mpDataOTP = new byte[mdwDataOTPCodeSize];
                mdwDataOTPSize = mdwDataOTPCodeSize;
                System.arraycopy(mpDataOTPCode, 0, mpDataOTP, 0, mdwDataOTPCodeSize);
                Result = 1;
            } else {
                Result = 2;
            }
        }

        // Mode 1 needs data[5] above 3; with a vendor block the image is the header plus
        // everything after the vendor block, otherwise the first dwOTPSize bytes as given.
        if (1 == mode) {
            if (bConfigData) {
                if (bOtherVendorInfo) {

                    // Example: size 0x0200 and a vendor block of 0x0020 give 0x01E0 bytes, the
                    // first 15 from the header and the rest from offset 0x2F on.
                    mpDataOTPConfig = new byte[dwOTPSize - wPCIRemapSize];
                    mdwDataOTPCofigSize = dwOTPSize - wPCIRemapSize;
                    byte[] temp = new byte[mdwDataOTPCofigSize];
                    Arrays.fill(temp, (byte) 0xFF);

                    System.arraycopy(temp, 0, mpDataOTPConfig, 0, mdwDataOTPCofigSize);
                    System.arraycopy(data, 0, mpDataOTPConfig, 0, wPCIRemap);
                    System.arraycopy(data, wPCIRemap + wPCIRemapSize, mpDataOTPConfig, wPCIRemap, mdwDataOTPCofigSize - wPCIRemap);
                    // Low bit 0x1 marks the config image, and byte 5 becomes data[5] + 1, so 4
                    // becomes 5.
                    mpDataOTPConfig[2] = (byte) (0x1 | (byConfigSpaceUpdateFlag[0] << 3));
                    mpDataOTPConfig[3] = (byte) (mdwDataOTPCofigSize & 0x000000FF);
                    mpDataOTPConfig[4] = (byte) ((mdwDataOTPCofigSize >> 8) & 0x000000FF);
                    mpDataOTPConfig[5] = (byte) (byTheFirstCode[0] - 0x01 + 0x02);
                } else {
                    mpDataOTPConfig = new byte[dwOTPSize];
                    mdwDataOTPCofigSize = dwOTPSize;
                    // data must hold at least dwOTPSize bytes, as its header states.
                    System.arraycopy(data, 0, mpDataOTPConfig, 0, dwOTPSize);
                }
                Result = 1;

                mpDataOTP = new byte[mdwDataOTPCofigSize];
                mdwDataOTPSize = mdwDataOTPCofigSize;
                System.arraycopy(mpDataOTPConfig, 0, mpDataOTP, 0, mdwDataOTPCofigSize);
            } else {
                Result = 2;
            }
        }

        return Result;
    }

    /**
     * Re-reads the region table into mbyVDData, prefilled with 0xFF so bytes a failed read leaves
     * untouched are not zero, and counts into muVDFlagNum the slots whose five bytes are all zero.
     */
    private void OTPCheckVDNUM(UsbDeviceConnection connection) {
        byte[] data = new byte[80];
        for (int i = 0; i < 80; i++) {
            data[i] = (byte) 0xFF;
        }

        System.arraycopy(data, 0, mbyVDData, 0, 80);
        RtsVendorReq.RsAudio_uacOTPRead(connection,VDFLAGSTARTDLL, 80, mbyVDData);
        muVDFlagNum = 0;
        byte bFlagData = 0;
        for (int i = 1; i <= 16; i++) {
            int p = (i - 1) * 5;
            bFlagData = mbyVDData[p + 4];
            int wLen = mbyVDData[p + 3] & 0x00FF;
            wLen |= (((int) mbyVDData[p + 2] << 8) & 0xFFFF);
            wLen &= 0xFFFF;
            int wAddr = (int) mbyVDData[p + 1] & 0x00FF;
            wAddr |= ((int) mbyVDData[p + 0] << 8) & 0xFFFF;
            wAddr &= 0xFFFF;
            if (0 == bFlagData) {
                if ((0 == wLen) && (0 == wAddr)) {
                    muVDFlagNum++;
                }
            }
        }
    }

    // a block is valid when none of its 5 bytes has an ECC entry
    private boolean OTPBlockValid(UsbDeviceConnection connection,int addr) {
        byte[] buf = new byte[5];
        buf[0] = -1;
        // The block itself is read into buf, but only the correction table decides the result.
        RtsVendorReq.RsAudio_uacOTPRead(connection,addr, 5, buf);
        byte[] byECCData = new byte[64];
        RtsVendorReq.RsAudio_uacOTPRead(connection,ECCFLAGSTARTDLL, 64, byECCData);

        for (int i = 0; i < 16; i++) {
            int p = i * 4;
            int wAddr = byECCData[p + 1] & 0x00FF;
            wAddr |= ((int) byECCData[p + 0] << 8) & 0xFFFF;
            wAddr &= 0xFFFF;
            byte bData = byECCData[p + 2];
            byte bFlagData = byECCData[p + 3];
            // Any record counts whatever its flag byte, unlike OTPBlockValidAndSet, which only
            // counts 0x5a records. Example: a record for 0x3F7B rules out the block at 0x3F7A but
            // not the one at 0x3F70.
            if ((wAddr == addr) || (wAddr == addr + 1) || (wAddr == addr + 2) || (wAddr == addr + 3) || (wAddr == addr + 4)) {
                return false;
            }
        }

        return true;
    }


    /*****************************************

     功能：从后往前找第一个首字节非0且有效的block
     返回：blockid，没有找到时为0
     ******************************************/
    private int OTPGetPreVDBlock(UsbDeviceConnection connection) {
        int iPreBlock = 0;
        byte[] buf = new byte[5];
        RtsVendorReq.RsAudio_uacOTPRead(connection,VDFLAGSTARTDLL, 5, buf);
        if (buf[0] == 0x00 && 0x01 == buf[1] && 0x02 == buf[2] && 0x03 == buf[3]) {
            iPreBlock = 0;
        }
        int iLoop;
        for (iLoop = 15; iLoop >= 0; iLoop--) {
            int Addr = VDFLAGSTARTDLL + 5 * iLoop;
            RtsVendorReq.RsAudio_uacOTPRead(connection,Addr, 5, buf);
            // Scans from slot 15 down; byte 0 is the high byte of the start address, so a slot
            // whose start lies below 0x0100 is passed over.
            if ((buf[0] != (byte) 0x00) && (OTPBlockValid(connection,Addr))) {
                iPreBlock = iLoop;
                break;
            }
        }
        return iPreBlock;

    }

    /*****************************************
     功能：检查block是否已被ECC记录占用，已占用时清除该block和对应ECC记录的标志
     输入：addr：block地址   block：blockid
     返回：true:块可用     false:块已被占用
     ******************************************/
    private boolean OTPBlockValidAndSet(UsbDeviceConnection connection,int addr, int block) {
        boolean Yes = true;
        byte[] buf = new byte[64];
        byte[] byData = new byte[5];
        byte[] bFailInfo = new byte[19];
        RtsVendorReq.RsAudio_uacOTPRead(connection,ECCFLAGSTARTDLL, 64, buf);

        byte bFlagData = 0;
        int iLoop = 0;
        // The loop stops at the first matching record, so iLoop then names the correction record
        // cleared below.
        for (; iLoop < 16; iLoop++) {
            int p = iLoop * 4;
            int wAddr = buf[p + 1] & 0x00FF;
            wAddr |= (buf[p + 0] << 8) & 0x0000FFFF;
            wAddr &= 0x0000FFFF;
            byte bData = buf[p + 2];
            bFlagData = buf[p + 3];
            if ((0x5a == bFlagData) && ((wAddr == addr) || (wAddr == addr + 1) || (wAddr == addr + 2) || (wAddr == addr + 3) || (wAddr == addr + 4))) {
                Yes = false;  //该电流增加块已经使用。
                break;
            }
        }
        if (!Yes) {
            // Both clears invert a copy and write back only the flag byte, at offset 4 of the
            // region record and at offset 3 of the correction record.
            int Addr = VDFLAGSTARTDLL + block * 5;
            int Len1 = 5;
            RtsVendorReq.RsAudio_uacOTPRead(connection,Addr, Len1, byData);
            byData[0] = (byte) (~byData[0]);
            byData[1] = (byte) (~byData[1]);
            byData[2] = (byte) (~byData[2]);
            byData[3] = (byte) (~byData[3]);
            byData[4] = (byte) (~byData[4]);

            byte[] reserve = {byData[4]};
            RtsVendorReq.RsAudio_uacOTPWrite(connection,VDFLAGSTARTDLL + block * 5 + 0x04, 8, 1, reserve);
            RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);

            int Len = 4;  //清除该块占用的电流
            Addr = ECCFLAGSTARTDLL + iLoop * 4;
            RtsVendorReq.RsAudio_uacOTPRead(connection,Addr, Len, byData);
            byData[0] = (byte) (~byData[0]);
            byData[1] = (byte) (~byData[1]);
            byData[2] = (byte) (~byData[2]);
            byData[3] = (byte) (~byData[3]);

            byte[] reserve3 = {byData[3]};
            RtsVendorReq.RsAudio_uacOTPWrite(connection,ECCFLAGSTARTDLL + iLoop * 4 + 3, 8, 1, reserve3);
            RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);
        }

        return Yes;
    }


    /**
     * Chooses the region slot for a write of len bytes and the address it starts from. It takes
     * the first slot, from 0 up, that passes OTPBlockValidAndSet and whose mbyVDData bytes are all
     * zero, and takes start and length from the nearest earlier slot passing OTPBlockValid.
     * Returns false when no slot qualifies or the data would end past 0x3F60. Example: last region
     * 0x0100 with length 0x0200 puts the write at 0x0300; len 0x3C70 would end at 0x3F70 and is
     * refused.
     */
    private boolean OTPCheckVDInfo(UsbDeviceConnection connection,int len) {
        byte[] bFlag = new byte[1];
        byte[] bAddr = new byte[1];
        byte[] bAddr11 = new byte[1];
        byte[] bLen = new byte[1];
        byte[] bLen1 = new byte[1];
        bFlag[0] = 0;
        bAddr[0] = 0;
        bAddr11[0] = 0;
        bLen[0] = 0;
        bLen1[0] = 0;
        int iLoop = 0;
        miPreSelBlock = OTPGetPreVDBlock(connection); //将当前block保存到miPreSelBlock
        for (iLoop = 0; iLoop < 16; iLoop++) { //寻找有效块，如果当前block无效，继续往前继续搜索
            int addr = VDFLAGSTARTDLL + iLoop * 5;
            // OTPBlockValidAndSet may retire slots passed on the way, since it clears any slot an
            // active correction record points into; mbyVDData still holds the bytes OTPCheckVDNUM
            // read.
            if (OTPBlockValidAndSet(connection,addr, iLoop)) {
                bFlag[0] = mbyVDData[iLoop * 5 + 0x04];
                bAddr[0] = mbyVDData[iLoop * 5 + 0x01];
                bAddr11[0] = mbyVDData[iLoop * 5 + 0x00];
                bLen[0] = mbyVDData[iLoop * 5 + 0x02];
                bLen1[0] = mbyVDData[iLoop * 5 + 0x03];
                if ((0 == bFlag[0]) && (0 == bAddr[0]) && (0 == bAddr11[0]) && (0 == bLen[0]) && (0 == bLen1[0])) { //表明有效数据没有在该块，继续往前搜索，
                    // With no valid earlier slot, or at slot 0, the last region is taken as
                    // address 0 and length 0, so the write starts at address 0.
                    if (iLoop != 0) {
                        int tmpLoop = 0;
                        for (tmpLoop = iLoop - 1; tmpLoop >= 0; tmpLoop--) {
                            int p = tmpLoop * 5;
                            if (!OTPBlockValid(connection,p + VDFLAGSTARTDLL)) {
                                continue;
                            }

                            // bFlag keeps the 0 of the empty slot; only address and length come
                            // from the earlier slot.
                            bAddr11[0] = mbyVDData[p + 0];
                            bAddr[0] = mbyVDData[p + 1];
                            bLen[0] = mbyVDData[p + 2];
                            bLen1[0] = mbyVDData[p + 3];
                            break;
                        }
                        if (tmpLoop < 0) {
                            bFlag[0] = 0;
                            bAddr[0] = 0;
                            bAddr11[0] = 0;
                            bLen[0] = 0;
                            bLen1[0] = 0;
                        }
                    } else {
                        bFlag[0] = 0;
                        bAddr[0] = 0;
                        bAddr11[0] = 0;
                        bLen[0] = 0;
                        bLen1[0] = 0;
                    }

                    miSelBlock = iLoop;
                    break;
                }
            }
        }
        if (16 == iLoop) {
            return false;
        }

        int wAddr = bAddr[0] & 0x00FF;
        wAddr |= (bAddr11[0] << 8) & 0x0000FFFF;
        wAddr &= 0x0000FFFF;
        mwLastAddr = wAddr;
        int wOTPSize = bLen1[0] & 0x00FF;
        wOTPSize |= (bLen[0] << 8) & 0x0000FFFF;
        wOTPSize &= 0x0000FFFF;
        mwLastLen = wOTPSize;

        if ((mwLastAddr + mwLastLen + len) > (CODELENDLL)) {  //0x3F60
            miSelBlock = miPreSelBlock;
            return false;
        }

        return true;
    }


    /**
     * Resets the eight mbyECCNO entries and the eight fail slots, with 0xFFFF marking a fail
     * address as unset; OTPWrite calls it before OTPGetTotalErrorNum fills mbyECCNO.
     */
    private void OTPInit() {
        int i = 0;
        for (i = 0; i < 8; i++) {
            mbyECCNO[i] = 0;  //使用的那组来纠错的ECC的ID号
        }
        for (i = 0; i < 8; i++) {
            mbFailFlag[i] = false;
        }
        for (i = 0; i < 8; i++) {
            mbyFailValue[i] = 0;
        }
        for (i = 0; i < 8; i++) {
            mwFailAddr[i] = 0xFFFF;
        }
        return;
    }


    /**
     * Scans the correction table for a write of len bytes at addr. Records flagged 0x5a below addr
     * have their 1-based numbers put into mbyECCNO, up to eight. Records flagged 0x5a with data 0
     * inside [addr, addr + len), and all-zero records, add to muVirtualECCNum; records flagged
     * 0x5a with data 0 at or after addr + len and below 0x3F60 add to muSubECCNum. Always returns
     * true.
     */
    private boolean OTPGetTotalErrorNum(UsbDeviceConnection connection,int addr, int len) {
        for (int i = 0; i < 64; i++) {
            mbyECCData[i] = -1;
        }
        RtsVendorReq.RsAudio_uacOTPRead(connection,ECCFLAGSTARTDLL, 64, mbyECCData);
        muActualECCNum = 8;
        muVirtualECCNum = 0;
        muSubECCNum = 0;

        byte bData = 0;
        byte bFlagData = 0;
        for (int i = 1; i <= 16; i++) {
            int p = (i - 1) * 4;
            int wAddr = mbyECCData[p + 1] & 0x00FF;
            wAddr |= ((int) mbyECCData[p + 0] << 8) & 0xFFFF;
            wAddr &= 0xFFFF;
            bData = mbyECCData[p + 2];
            bFlagData = mbyECCData[p + 3];
            if ((0x5a == bFlagData) && (0 != bData)) //0x5a
            {
                if (addr > wAddr) {
                    if (muActualECCNum > 0) {
                        // 8 - muActualECCNum is the next free index: the first hit goes to 0, the
                        // second to 1; after eight hits the counter stays 0 and no more are
                        // stored.
                        mbyECCNO[8 - muActualECCNum] = (byte) i;
                    }
                    if (0 != muActualECCNum) {
                        muActualECCNum--;
                    }
                }
            }
            if (0x5a == bFlagData) //0x5a  //错误
            {
                if (0 == bData) {
                    if (addr <= wAddr) {
                        if ((addr + len) > wAddr) {
                            muVirtualECCNum++;
                        }
                        if (((wAddr < VDFLAGSTARTDLL) || (wAddr >= ECCFLAGSTARTDLL))
                                && ((wAddr < ECCFLAGSTARTDLL) || (wAddr >= 0x4000))
                                && ((addr + len) <= wAddr)
                                && (wAddr < CODELENDLL)) {
                            muSubECCNum++;
                        }
                    } else {
                        if (muActualECCNum > 0) {
                            mbyECCNO[8 - muActualECCNum] = (byte) i;
                        }
                        if (0 != muActualECCNum) {
                            muActualECCNum--;
                        }
                    }
                }
            } else {
                // A record that is entirely zero is counted as free for this write.
                if ((0 == bFlagData) && (0 == wAddr) && (0 == bData)) {
                    muVirtualECCNum++;
                }
            }
        }
        return true;
    }


    /**
     * Spends one unit of correction budget, adds one pending fail and stores the address and byte
     * in the first free fail slot; when all eight are taken only the counters change.
     */
    private void OTPReduceErrNum(int failAddr, byte[] value) {
        muExecECCNum--;
        muTotalErrorNum++;
        for (int i = 0; i <= 7; i++) {
            if (!mbFailFlag[i]) {
                mwFailAddr[i] = failAddr;
                mbyFailValue[i] = value[0];
                mbFailFlag[i] = true;
                return;
            }
        }
        return;
    }

    /**
     * Returns the source byte with every bit cleared that is set in the mask byte, that is src &
     * ~mask, and records the fail with the unmasked source byte. Example: source 0xF3 and mask
     * 0x21 give 0xD2.
     */
    private byte OTPChangeBinaryData(byte[] bDestData, byte[] bSrcData, int addr) {
        byte value = bSrcData[0];
        byte bMaskValue = bDestData[0];
        // 数据bit从右到左 0,1,2,3,4,5,6,7.
        for (int i = 0; i < 8; i++) {
            if (BitTest(bMaskValue, i)) {
                value &= ~(0x01 << i);  //清除第i位
            }
        }
        OTPReduceErrNum(addr, bSrcData);
        return value;
    }

    /**
     * True when bit i of the byte is set, counting from bit 0 on the right; any i of 8 or more
     * gives false.
     */
    private boolean  BitTest(byte bDeleteData, int i) {
        boolean bSet = false;
        if (i >= 8) {
            return bSet;
        }

        if ((bDeleteData & (0x01 << i)) != 0) {
            bSet = true;
        }

        return bSet;
    }

    /**
     * For each record flagged 0x5a with data 0 whose address lies in [addr, addr + len), reads the
     * byte now at that OTP address and clears its set bits from the matching byte of value,
     * registering a fail slot through OTPChangeBinaryData. value changes in place, so OTPWrite
     * sends the masked bytes, and muExecECCNum must be set first because each hit spends one unit
     * of it.
     */
    private void OTPConvertBinaryData(UsbDeviceConnection connection,int addr, int len, byte[] value) {
        byte bData = 0;
        byte bFlagData = 0;
        byte[] bDeleteData = {(byte) 0xFF};
        byte[] bSrcData = {(byte) 0xFF};
        byte[] bResultData = {(byte) 0xFF};
        for (int i = 0; i < 64; i++) {
            mbyECCData[i] = -1;
        }
        RtsVendorReq.RsAudio_uacOTPRead(connection,ECCFLAGSTARTDLL, 64, mbyECCData);
        for (int i = 1; i <= 16; i++) {
            int p = (i - 1) * 4;
            int wAddr = mbyECCData[p + 1] & 0x00FF;
            wAddr |= ((int) mbyECCData[p + 0] << 8) & 0xFFFF;
            wAddr &= 0xFFFF;
            bData = mbyECCData[p + 2];
            bFlagData = mbyECCData[p + 3];
            if ((0x5a == bFlagData) && (0 == bData)) //0x5a
            {
                if ((wAddr >= addr) && (wAddr < (addr + len))) {
                    RtsVendorReq.RsAudio_uacOTPRead(connection,wAddr, 1, bDeleteData);
                    bSrcData[0] = value[wAddr - addr];
                    bResultData[0] = OTPChangeBinaryData(bDeleteData, bSrcData, wAddr);
                    value[wAddr - addr] = bResultData[0];
                }
            }
        }
        return;
    }

    /**
     * Waits 1 ms, then reads one byte at 0xFD0C and returns true only when bit 3 is clear. The
     * buffer starts at 0xFF, so a read that leaves it unchanged gives 0xFF & 0x08 = 8 and thus
     * false. An interrupted wait is printed and the check goes on.
     */
    private boolean OTPWriteEnable(UsbDeviceConnection connection) {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] data = new byte[1];
        data[0] = -1;

        int Addr = 0xFD0C;
        int Len = 1;
        RtsVendorReq.RsAudio_uacReadMem(connection,Addr, Len, data);
        return ((data[0] & 0x08) >> 3) == 0;
    }




    /**
     * Reads the fail report after a chunk write and fits its fails into the eight slots. Layout as
     * used: byte 0 the count, bytes 1 to 16 up to eight big-endian addresses, bytes 17 and 18 the
     * current failing address. Fails already held in a slot, put there by OTPConvertBinaryData,
     * come off the count; if the rest exceeds muExecECCNum, mwCurAddr gets the current address and
     * the result is false. Otherwise the budget is spent and each new address is stored with its
     * intended byte.
     */
    private boolean OTPAnalyzeECC(UsbDeviceConnection connection,int addr, int len, byte[] data) {
        byte[] bFailInfo = new byte[19];
        // 19 here and 0x13 elsewhere are the same length, so every call reads the same report
        // layout.
        RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,19, bFailInfo);
        muCurErrorNum = bFailInfo[0];
        int bErrNum1 = muCurErrorNum;
        int wErrAddr = 0;


        for (int i = 0; i < 8; i++) {


            if (mbFailFlag[i]) {
                wErrAddr = mwFailAddr[i];
                // Example: count 2 with addresses 0x0145 and 0x0150 while a slot holds 0x0150
                // leaves one new fail.
                for (int j = 1; j <= bErrNum1; j++) {
                    int p = (j - 1) * 2;
                    int wFailAddr = bFailInfo[p + 2] & 0x00FF;
                    wFailAddr |= ((int) bFailInfo[p + 1] << 8) & 0xFFFF;
                    wFailAddr &= 0xFFFF;
                    if (wFailAddr == wErrAddr) {
                        muCurErrorNum--;
                        break;
                    }
                }
            }
        }


        if (muCurErrorNum == 0) {
            return true;
        }

        int wCurErrAddr = bFailInfo[18] & 0x00FF;
        wCurErrAddr |= ((int) bFailInfo[17] << 8) & 0xFFFF;
        wCurErrAddr &= 0xFFFF;

        if (muCurErrorNum > muExecECCNum) {
            mwCurAddr = wCurErrAddr;
            return false;
        }

        // Example: budget 3 and one new fail leave a budget of 2 and add 1 to muTotalErrorNum.
        muExecECCNum = muExecECCNum - muCurErrorNum;
        muTotalErrorNum += muCurErrorNum;

        // i walks report entries while j finds the next free slot; each pass of the do loop stores
        // at most one address.
        int i = 1;
        do {
            for (int j = 0; j < 8; j++) {
                if (mbFailFlag[j]) {
                    continue;
                }

                int p = (i - 1) * 2;
                int wFailAddr = bFailInfo[p + 2] & 0x00FF;
                wFailAddr |= (bFailInfo[p + 1] << 8) & 0xFFFF;
                wFailAddr &= 0xFFFF;
                // A fail already held in a slot was not counted above; go on to the next one.
                boolean bHeld = false;
                for (int k = 0; k < 8; k++) {
                    bHeld |= mbFailFlag[k] && (mwFailAddr[k] == wFailAddr);
                }
                if (bHeld) {
                    break;
                }
                mwFailAddr[j] = wFailAddr;
                // A fail before addr or more than 0x4000 past it ends the chunk with false; the
                // second test reduces to the address lying before addr.
                if (((wFailAddr - addr) > 0) && ((wFailAddr - addr) > 0x4000)) {
                    mwCurAddr = wCurErrAddr;
                    return false;
                }

                else if (((wFailAddr - addr) < 0) && ((wFailAddr - addr) < 0x4000)) {
                    mwCurAddr = wCurErrAddr;
                    return false;
                }

                // The byte meant for that address is looked up in this chunk's data by its offset
                // from addr.
                mbyFailValue[j] = data[wFailAddr - addr];
                mbFailFlag[j] = true;

                muCurErrorNum--;
                break;
            }
            i++;
        } while (0 != muCurErrorNum);
        return true;
    }

    /**
     * Writes one chunk with ECCFlagNum in the argument after the address, then lets OTPAnalyzeECC
     * account for the reported fails; false when write state is missing or the fails exceed the
     * budget. The write is made once.
     */
    private boolean OTPWriteWithRetry(UsbDeviceConnection connection,int addr, int len, int ECCFlagNum, byte[] data) {
        if (!OTPWriteEnable(connection)) {
            return false;
        }

        RtsVendorReq.RsAudio_uacOTPWrite(connection,addr, ECCFlagNum, len, data);
        if (!OTPAnalyzeECC(connection,addr, len, data)) {
            return false;
        }

        return true;
    }

    /**
     * Turns each taken fail slot into a correction record through OTPRedundantDetail. Result 0
     * moves to the next slot and uses up one usable record and one pending fail; result 1 means
     * the record was written badly and retired, so one usable record is gone and the same slot is
     * tried again; any other result fails. It ends with true once no fails are pending and with
     * false when usable records drop below pending fails or reach 0.
     */
    private boolean OTPRedundant(UsbDeviceConnection connection,byte[] data) {
        byte bCurFailValue = 0;
        int wCurFailAddr = 0;
        int i = 0;
        // Example: 2 pending and 3 usable: slot 0 succeeds (1 pending, 2 usable), slot 1 fails
        // once (1, 1) and then succeeds (0, 0), so the loop breaks before the 0 check and returns
        // true.
        while (i <= 7) {
            if (!mbFailFlag[i]) {
                i++;
                continue;
            }

            wCurFailAddr = mwFailAddr[i];
            bCurFailValue = mbyFailValue[i];
            int Res = OTPRedundantDetail(connection,wCurFailAddr, bCurFailValue, data);
            if (Res == 0) {
                muVirtualECCNum--;
                muTotalErrorNum--;
                if (i > 7) {
                    return false;
                }
                i++;
            } else if (1 == Res) {
                // 重试同一个错误地址
                muVirtualECCNum--;
            } else {
                return false;
            }
            if (0 == muTotalErrorNum) {
                break;
            }

            if ((muVirtualECCNum < muTotalErrorNum) || (0 == muVirtualECCNum)) {
                return false;
            }

        }
        return true;
    }

    /**
     * Writes Len bytes from OtpPtr directly after the last region. Order matters: OTPCheckVDNUM
     * fills mbyVDData for OTPCheckVDInfo, which sets miSelBlock, mwLastAddr and mwLastLen; OTPInit
     * clears the slots before OTPGetTotalErrorNum and OTPConvertBinaryData fill them; the budget
     * is set before OTPConvertBinaryData spends it. After the chunks, OTPRedundant stores the
     * fails. OtpPtr is masked in place and must hold Len bytes; a Len of 0 skips the loop and
     * returns false.
     */
    protected boolean OTPWrite(UsbDeviceConnection connection,int Addr, int Len, byte[] OtpPtr) {
        boolean Val = true;
        mwCurAddr = 0xFFFF;
        int ECCFlagNum = 0;
        muTotalErrorNum = 0;
        mbNeedWriteBlock = false;

        OTPCheckVDNUM(connection);
        if (0 == muVDFlagNum) {
            return false;
        }

        if (!OTPCheckVDInfo(connection,Len)) {
            return false;
        }

        // mwStartAddr must match where mpDataOTP's data starts, since OTPRedundantDetail indexes
        // it by wErrAddr - mwStartAddr.
        int wFlashAddr = mwLastAddr + mwLastLen;
        mwStartAddr = wFlashAddr;
        mbNeedWriteBlock = true;

        OTPInit();
        OTPGetTotalErrorNum(connection,wFlashAddr, Len);

        // The budget is the smaller of muVirtualECCNum and 8 - muSubECCNum. Example: 10 usable and
        // 1 beyond the range give 8 - 1 - 10 = -3, so the budget is 7.
        if ((((8 - muSubECCNum) - muVirtualECCNum) < 0)) {
            ECCFlagNum = 8 - muSubECCNum;
        } else {
            ECCFlagNum = muVirtualECCNum;
        }
        muExecECCNum = ECCFlagNum;

        OTPConvertBinaryData(connection,wFlashAddr, Len, OtpPtr);


        // TransSize is declared outside the loop, so it only shrinks for the last chunk: Len 5000
        // gives 4096 bytes at wFlashAddr and 904 at wFlashAddr + 4096.
        int TransSize = 4096;
        int val = 0;
        int curAddr = wFlashAddr;
        Val = false;
        while (val < Len) {
            int length = Len - val;
            if (TransSize - length >= 0) {
                TransSize = length;
            }

            byte[] data = new byte[TransSize];
            System.arraycopy(OtpPtr, curAddr - wFlashAddr, data, 0, TransSize);

            Val = OTPWriteWithRetry(connection,curAddr, TransSize, muExecECCNum, data);
            if (!Val) {
                break;
            }

            val = val + TransSize;
            curAddr = curAddr + TransSize;
            if (val >= Len) {
                break;
            }
        }

        // On failure mwCurAddr keeps the address OTPAnalyzeECC stored, or 0xFFFF, for
        // OTPFailAction.
        if (!Val) {
            return Val;
        }
        // With 0xFFFF, a later OTPFailAction describes the region by lastOTPDataLen instead of a
        // failing address.
        mwCurAddr = 0xFFFF;

        return OTPRedundant(connection,OtpPtr);

    }

    /**
     * Moves the record in mbyBlockData to later slots until one takes it. Each pass retires the
     * current slot, steps miSelBlock on, gives up past slot 15 or without write state, passes over
     * slots OTPBlockValid rejects and writes the record; a zero fail count ends the loop with
     * true.
     */
    private boolean OTPRedundantVDFlag(UsbDeviceConnection connection,int addr, int len, int block) {
        byte[] buf = new byte[5];
        byte[] byData = new byte[5];
        byte[] bFailInfo = new byte[19];
        System.arraycopy(mbyBlockData, 0, buf, 0, 5); //将要写入的block数据复制到buf中

        while (true) {
            if (OTPWriteEnable(connection)) {
                int Addr = VDFLAGSTARTDLL + block * 5;
                int Len = 5;
                RtsVendorReq.RsAudio_uacOTPRead(connection,Addr, Len, byData);
                byData[0] = (byte) (~byData[0]);
                byData[1] = (byte) (~byData[1]);
                byData[2] = (byte) (~byData[2]);
                byData[3] = (byte) (~byData[3]);
                byData[4] = (byte) (~byData[4]);
                // Here all five inverted bytes are written, not only the flag byte as in the other
                // clears.
                RtsVendorReq.RsAudio_uacOTPWrite(connection,Addr, 8, 5, byData);
                RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);
            }
            block++;
            miSelBlock = block;

            if (miSelBlock > 15 || !OTPWriteEnable(connection)) {
                return false;
            }

            int wFlashAddr = VDFLAGSTARTDLL + miSelBlock * 5;
            if (!OTPBlockValid(connection,wFlashAddr)) {
                // continue returns to the top, so a rejected slot also gets the inverted write
                // before the next slot is tried.
                continue;
            }

            RtsVendorReq.RsAudio_uacOTPWrite(connection,wFlashAddr, 8, len, buf);
            RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);
            if (0 == bFailInfo[0]) { // 当前块写入成功，否则继续下一个块
                break;
            }
        }
        return true;
    }


    /**
     * Writes a region record with flag 0xFF into slot miSelBlock for a failed write: start
     * mwLastAddr + mwLastLen, length up to failAddr, or lastOTPDataLen when failAddr is 65535
     * (0xFFFF, no failing address). Example: start 0x0140 and failAddr 0x0190 give length 0x0050.
     * A non-zero fail count hands the record to OTPRedundantVDFlag as in OTPWriteBlock.
     */
    private boolean OTPWriteBlockFail(UsbDeviceConnection connection,int failAddr, int lastOTPDataLen) {
        byte[] buf = new byte[5];
        byte[] bFailInfo = new byte[19];
        buf[0] = (byte) (((mwLastAddr + mwLastLen) >> 8) & 0x00FF);
        buf[1] = (byte) ((mwLastAddr + mwLastLen) & 0x00FF);
        if (failAddr != 65535) {
            buf[2] = (byte) (((failAddr - (mwLastAddr + mwLastLen)) >> 8) & 0x00FF);
            buf[3] = (byte) ((failAddr - (mwLastAddr + mwLastLen)) & 0x00FF);
        } else {
            buf[2] = (byte) ((lastOTPDataLen >> 8) & 0x00FF);
            buf[3] = (byte) (lastOTPDataLen & 0x00FF);

        }
        buf[4] = (byte) 0xff;
        System.arraycopy(buf, 0, mbyBlockData, 0, 5);
        if (!OTPWriteEnable(connection)) {
            return false;
        }

        RtsVendorReq.RsAudio_uacOTPWrite(connection,VDFLAGSTARTDLL + miSelBlock * 5, 8, 5, buf);
        RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);
        if (0 != bFailInfo[0]) {
            if (!OTPRedundantVDFlag(connection,VDFLAGSTARTDLL + miSelBlock * 5, 5, miSelBlock)) {
                return false;
            }

        }
        return true;
    }

    /**
     * Retires the correction records of a failed write: every record flagged 0x5a whose address
     * lies in [mwLastAddr + mwLastLen, max), where max is failAddr or, for 0xFFFF, the start plus
     * lastOTPDataLen. At most eight numbers are collected in table order, then each gets its
     * inverted flag byte written; numbers are skipped while write state is missing. Always returns
     * true.
     */
    protected boolean OTPClearCurECC(UsbDeviceConnection connection,int failAddr, int lastOTPDataLen) {
        for (int i = 0; i < 64; i++) {
            mbyECCData[i] = -1;
        }

        RtsVendorReq.RsAudio_uacOTPRead(connection,ECCFLAGSTARTDLL, 64, mbyECCData);
        byte[] ClearID = new byte[8];
        int iDataAddr = 0, ffff = 0xFFFF;
        byte bFlagData = 0, bECCNo = 0;
        byte bData = 0;
        int max_addr = 0, min_addr = 0;
        int Flag_clear_ECC = 8;
        byte[] buf = new byte[4];
        byte[] bFailInfo = new byte[19];
        int i = 0, p = 0;
        if (failAddr == ffff) {
            max_addr = mwLastAddr + mwLastLen + lastOTPDataLen;
        }

        else {
            max_addr = failAddr;
        }

        min_addr = mwLastAddr + mwLastLen;

        for (i = 1; i <= 16; i++) { //查找有效的数据的纠错位置
            p = (i - 1) * 4;
            iDataAddr = mbyECCData[p + 1] & 0x00FF;
            iDataAddr |= (mbyECCData[p + 0] << 8) & 0x0000FFFF; //数据地址
            iDataAddr &= 0x0000FFFF;
            bData = mbyECCData[(p + 2)];
            bFlagData = mbyECCData[(p + 3)];

            //list 1.bFlagData=0x5A and bData!=0 and max_addr>iDataAddr>=min_addr
            if ((0x5a == bFlagData) && (0 != bData))
            {
                // Together with the test below, every 0x5a record in range matches, whatever its
                // data byte. Example: start 0x0140 and failAddr 0x0190 take a record for 0x018F
                // but not one for 0x0190.
                if ((max_addr > iDataAddr) && (iDataAddr >= min_addr)) {
                    if (Flag_clear_ECC > 0) {
                        ClearID[8 - Flag_clear_ECC] = (byte) i;
                    }

                    if (0 != Flag_clear_ECC) {
                        Flag_clear_ECC--;
                    }

                }
            }
            //list 2.bFlagData=0x5A and bData=0 and max_addr>iDataAddr>=min_addr
            if ((0x5a == bFlagData) && (0 == bData)) {
                if ((max_addr > iDataAddr) && (iDataAddr >= min_addr)) {
                    if (Flag_clear_ECC > 0) {
                        ClearID[8 - Flag_clear_ECC] = (byte) i;
                    }

                    if (0 != Flag_clear_ECC) {
                        Flag_clear_ECC--;
                    }

                }
            }
        }
        //根据查找位置清除对应的标志
        int j = 0;
        // Record number n is at 0x3FC0 + (n - 1) * 4; an entry of 0 in ClearID means nothing was
        // stored there.
        for (j = 0; j < 8; j++) {
            if (ClearID[j] != 0) {
                bECCNo = ClearID[j];
                if (!OTPWriteEnable(connection)) {
                    continue;
                }

                int Len = 4;
                iDataAddr = ECCFLAGSTARTDLL + (bECCNo - 0x01) * 4;
                int Addr = iDataAddr;
                RtsVendorReq.RsAudio_uacOTPRead(connection,Addr, Len, buf);
                buf[0] = (byte) (~buf[0]);
                buf[1] = (byte) (~buf[1]);
                buf[2] = (byte) (~buf[2]);
                buf[3] = (byte) (~buf[3]);
                byte[] reserve3 = {buf[3]};
                RtsVendorReq.RsAudio_uacOTPWrite(connection,ECCFLAGSTARTDLL + (bECCNo - 0x01) * 4 + 3, 8, 1, reserve3);
                RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);
            }
        }
        return true;
    }

    /**
     * Runs only after OTPWrite got past slot selection; it records the failed region in slot
     * miSelBlock first, then retires the correction records inside it, both bounded by mwCurAddr
     * or, when that is 0xFFFF, by lastOTPDataLen.
     */
    protected void OTPFailAction(UsbDeviceConnection connection,int lastOTPDataLen) {
        if (mbNeedWriteBlock) {
            int wCurErrAddr = mwCurAddr;
            OTPWriteBlockFail(connection,wCurErrAddr, lastOTPDataLen);
            OTPClearCurECC(connection,wCurErrAddr, lastOTPDataLen);
        }
    }

    /**
     * Writes one fail into the correction table. Scanning in order, the first record that is
     * either flagged 0x5a with data 0 at wErrAddr, or entirely zero, gets a full 4-byte record:
     * the first case takes its byte from mpDataOTP, the second uses bFailValue. Returns 0 when the
     * write reports no fail, 1 after retiring a record whose write failed, and 3 when write state
     * is missing.
     */
    private int OTPRedundantDetail(UsbDeviceConnection connection,int wErrAddr, byte bFailValue, byte[] data) {
        boolean bRedundantFailFlag = false;
        int iDataAddr = 0;
        int j = 0;
        byte bFlagData = 0;
        byte bData = 0;
        byte[] buf = new byte[4];
        byte[] reserve = new byte[4];
        byte[] bFailInfo = new byte[19];
        for (int i = 0; i < 64; i++) {
            mbyECCData[i] = -1;
        }

        RtsVendorReq.RsAudio_uacOTPRead(connection,ECCFLAGSTARTDLL, 64, mbyECCData);
        if (!OTPWriteEnable(connection)) {
            return 3;
        }

        for (j = 1; j <= 16; j++) { //找到同地址的数据记录或空位置，写入ECC记录
            int p = (j - 1) * 4;
            iDataAddr = mbyECCData[p + 1] & 0x00FF;
            iDataAddr |= (mbyECCData[p + 0] << 8) & 0x0000FFFF;
            iDataAddr &= 0x0000FFFF;
            bData = mbyECCData[p + 2];
            bFlagData = mbyECCData[p + 3];
            bRedundantFailFlag = false;
            if (0x5a == bFlagData) //0x5a 代表是个数据
            {
                if ((0 == bData) && ((wErrAddr) == iDataAddr)) {
                    buf[0] = (byte) ((wErrAddr >> 8) & 0x00FF);
                    buf[1] = (byte) (wErrAddr & 0x00FF);
                    // mpDataOTP is indexed from mwStartAddr: failing address 0x0145 with start
                    // 0x0140 reads mpDataOTP[5].
                    buf[2] = mpDataOTP[wErrAddr - mwStartAddr];
                    buf[3] = (byte) 0x5a;
                    RtsVendorReq.RsAudio_uacOTPWrite(connection,ECCFLAGSTARTDLL + p, 8, 4, buf);
                    RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);
                    if (0 != bFailInfo[0]) { //有错误需要冗余电流
                        bRedundantFailFlag = true;
                    }

                    break;
                }
            } else { //不是数据。空位置
                if ((0 == bFlagData) && (0 == bData) && (0 == iDataAddr)) {
                    reserve[0] = (byte) ((wErrAddr >> 8) & 0x00FF);
                    reserve[1] = (byte) (wErrAddr & 0x00FF);
                    reserve[2] = bFailValue;
                    reserve[3] = (byte) 0x5a;
                    RtsVendorReq.RsAudio_uacOTPWrite(connection,ECCFLAGSTARTDLL + p, 8, 4, reserve);
                    RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);
                    if (0 != bFailInfo[0]) { //有错误需要冗余电流
                        bRedundantFailFlag = true;
                    }

                    break;
                }
            }
        }
        if (!bRedundantFailFlag) {
            return 0;
        }
        if (bRedundantFailFlag) { //写入失败，清除该ECC记录的标志
            // j still names the record the loop stopped on, so the retired record is the one just
            // written.
            int Addr = ECCFLAGSTARTDLL + (j - 1) * 4;
            RtsVendorReq.RsAudio_uacOTPRead(connection,Addr, 4, buf);
            buf[0] = (byte) (~buf[0]);
            buf[1] = (byte) (~buf[1]);
            buf[2] = (byte) (~buf[2]);
            buf[3] = (byte) (~buf[3]);
            byte[] reserve3 = {buf[3]};
            RtsVendorReq.RsAudio_uacOTPWrite(connection,Addr + 3, 8, 1, reserve3);
            RtsVendorReq.RsAudio_uacOTPReadProgramFailAddr(connection,0x13, bFailInfo);
            return 1;
        }

        return 2;
    }

}
