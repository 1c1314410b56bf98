/*
 * Reads version and status from a USB audio device and downloads firmware to it through Android
 * control transfers, over two channels. The vendor requests held in RtsVendorReq instances cover
 * memory, SPI flash, status register and reset operations, while audio-class SET_CUR/GET_CUR
 * exchanges carry fixed 8-byte packets for the OTP path. RsAudio_FwDl is the flash entry point: it
 * checks vendor and product IDs, classifies the image by size and marker byte, matches it against
 * the chip identified from device memory, and then hands flash images to RsAudio_SPIDl. SPIDl has
 * to run its steps in this order: switch mode, unprotect, erase, write in chunks, verify by sum,
 * store the checksum, reprotect, reset. Progress goes to an optional ProgressBar and status text
 * to an optional Handler; both may be null.
 */
package com.example.aar.aar_lib_sample;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;

import java.util.Arrays;

/**
 * Each instance pairs a USB bmRequestType with a vendor bRequest code, and the static instances
 * below are the requests the static methods issue; the class is never used for anything but these
 * pairs.
 */
public class RtsVendorReq  {

    private static final String TAG = "RtsVendorReq";

    //control msg requesttype:8bits
    short  byRequestType;
    //control msg request:8bits
    short  byRequest ;
    //host-->device:0 , device--host:0x80
    final static RtsVendorReq vdDevStatus        =new RtsVendorReq(){{byRequestType =0xC0; byRequest=7;}};
    /**
     * 0x40 is a host-to-device vendor request to the device and 0xC0 is the device-to-host form,
     * so the 0xC0 entries read data into the caller's buffer and the 0x40 entries send it.
     */
    final static RtsVendorReq vdResetToUpdateFW  =new RtsVendorReq(){{byRequestType =0x40; byRequest=0x20;}};
    final static RtsVendorReq vdResetToRom       =new RtsVendorReq(){{byRequestType =0x40; byRequest=0x22;}};
    final static RtsVendorReq vdXMemWrite        =new RtsVendorReq(){{byRequestType =0x40; byRequest=0x24;}};
    final static RtsVendorReq vdXMemRead         =new RtsVendorReq(){{byRequestType =0xC0; byRequest=0x25;}};
    final static RtsVendorReq vdSpiSfRead        =new RtsVendorReq(){{byRequestType =0xC0; byRequest=0x2E;}};
    final static RtsVendorReq vdSpiSfWrite       =new RtsVendorReq(){{byRequestType =0x40; byRequest=0x2F;}};
    final static RtsVendorReq vdSpiSfReadSr      =new RtsVendorReq(){{byRequestType =0xC0; byRequest=0x30;}};
    final static RtsVendorReq vdSpiSfWriteSr     =new RtsVendorReq(){{byRequestType =0x40; byRequest=0x31;}};
    final static RtsVendorReq vdSpiSfEraseChip   =new RtsVendorReq(){{byRequestType =0x40; byRequest=0x32;}};
    final static RtsVendorReq vdSpiSfEraseBlock  =new RtsVendorReq(){{byRequestType =0x40; byRequest=0x35;}};


    /**
     * USB_COMMAND and USB_DATA are passed as wValue in the audio-class exchanges, separating the
     * command packet from the data packets that follow it.
     */
    private static final int USB_COMMAND = 0xA00;
    private static final int USB_DATA = 0xB00;
    /**
     * Base of 5-byte per-block records; eepromWriteAssign reads the record of block n at this base
     * plus n*5.
     */
    private static final int VDFLAGSTARTDLL=0x3F70;
    // This is a request of ExtUnit.bRequest
    private static final int USB_SET_CUR=0x01;
    /**
     * SET_CUR and GET_CUR are the audio-class request codes; every exchange using them sends or
     * receives exactly 8 bytes.
     */
    private static final int USB_GET_CUR=0x81;

    final static int ALC5686=4042;
    final static int ALC4042=4042;
    final static int ALC4032=4032;
    final static int ALC4030=4042;
    final static int ALC4040=4040;
    final static int ALC5683=5683;

    /**
     * Image kinds chosen by RsAudio_FwDl and checked in RsAudio_Check_HW_FW; any other value is
     * treated as an invalid image.
     */
    final static int FW_TYPE_OTP=1;
    final static int FW_TYPE_FLASH=2;
    /**
     * Negative results returned by the download routines, where 0 means success; several methods
     * also return a bare -1 on a null connection, which has the same value as ERR_NO_CONNECTION.
     */
    final static int ERR_NO_CONNECTION=-1;
    final static int ERR_SWITCH_TO_ROM=-2;
    final static int ERR_DISABLE_PROTECT=-3;
    final static int ERR_ERASE_FLASH=-4;
    final static int ERR_WRITE_FLASH=-5;
    final static int ERR_READ_FLASH=-6;
    final static int ERR_FLASH_TIMEOUT=-7;
    final static int ERR_WRITE_FLASH_CHECKSUM=-8;
    final static int ERR_ENABLE_PROTECT=-9;
    final static int ERR_RESET_DEVICE=-10;
    final static int ERR_NO_FW=-11;
    final static int ERR_READ_MEM=-12;
    final static int ERR_WRITE_MEM=-13;
    final static int ERR_WRITE_SR=-14;
    final static int ERR_INV_FW=-15;
    final static int ERR_HW=-16;
    final static int ERR_FW=-17;
    final static int ERR_VIDPID=-18;

    final static int USB_AUDIO_TYPE=4042;



    // ===========================================================
    private static final int[][] valid_device = {
    };

    /**
     * Returns either a formatted version string or an error text, so callers cannot tell the two
     * apart by type; the device mode chooses which status indexes are read and in what byte order
     * the bytes are assembled.
     */
    public static String RsAudio_GetDevFwVer(UsbDeviceConnection conn) {

        // Two 8-byte status blocks are read, one per control transfer, and their bytes together
        // make up the version.
        byte[][] tbyte = new byte[2][8];

        if(conn == null)
            return "Fail to get connection";

        // Mode is read first because the status indexes and byte order depend on it; a failed read
        // gives -1, which falls into the else branch.
        int mode = RsAudio_GetDevMode(conn);

        String ver = null;

        // For modes 0x10, 0x18 and 0x20, status indexes 0x81 and 0x82 are read and the bytes are
        // used in ascending order.
        if(mode == 0x10 || mode == 0x18 || mode == 0x20) {
            // Index i-0x81 maps wValue 0x81 to buffer 0 and 0x82 to buffer 1; any transfer
            // returning zero or less ends the call with the failure text.
            for(int i=0x81; i<0x83; i++) {
                int ret = conn.controlTransfer(vdDevStatus.byRequestType, vdDevStatus.byRequest,
                        i, 0, tbyte[ i-0x81 ], tbyte[ i-0x81 ].length, 0);

                if(ret <= 0) {
                    ver = "Get Firmware Failed";
                    return ver;
                } else {
                    Log.d(TAG, "vdDevStatus");
                }
            }
            // Send vdDevStatus Success!!
            ver = Integer.toHexString((tbyte[0][4]&0xF0)>>4) + "."
                    + Integer.toHexString(tbyte[0][4]&0xF) +
                    Integer.toHexString(0x100|(tbyte[0][5]&0xFF)).substring(1) + "." +
                    Integer.toHexString(0x100|(tbyte[0][6]&0xFF)).substring(1) +
                    Integer.toHexString(0x100|(tbyte[0][7]&0xFF)).substring(1) + "-" +
                    Integer.toHexString(0x100|(tbyte[1][0]&0xFF)).substring(1) +
                    Integer.toHexString(0x100|(tbyte[1][1]&0xFF)).substring(1) + "." +
                    Integer.toHexString(0x100|(tbyte[1][2]&0xFF)).substring(1) +
                    Integer.toHexString(0x100|(tbyte[1][3]&0xFF)).substring(1);

        } else {
            // Other modes read indexes 9 and 10 instead, and the version bytes are taken in
            // descending order.
            for(int i=0x9; i<0xB; i++) {
                int ret = conn.controlTransfer(vdDevStatus.byRequestType, vdDevStatus.byRequest,
                        i, 0, tbyte[ i-0x9 ], tbyte[ i-0x9 ].length, 0);

                if(ret <= 0) {
                    ver = "Get Firmware Failed";
                    return ver;
                } else {
                    Log.d(TAG, "vdDevStatus");
                }
            }
            // Send vdDevStatus Success!!
            ver = Integer.toHexString((tbyte[0][7]&0xF0)>>4) + "."
                    + Integer.toHexString(tbyte[0][7]&0xF) +
                    Integer.toHexString(0x100|(tbyte[0][6]&0xFF)).substring(1) + "." +
                    Integer.toHexString(0x100|(tbyte[0][5]&0xFF)).substring(1) +
                    Integer.toHexString(0x100|(tbyte[0][4]&0xFF)).substring(1) + "-" +
                    Integer.toHexString(0x100|(tbyte[1][3]&0xFF)).substring(1) +
                    Integer.toHexString(0x100|(tbyte[1][2]&0xFF)).substring(1) + "." +
                    Integer.toHexString(0x100|(tbyte[1][1]&0xFF)).substring(1) +
                    Integer.toHexString(0x100|(tbyte[1][0]&0xFF)).substring(1);
        }

        // Example for the first branch: byte4=0x12, byte5=0x03, byte6=0x45, byte7=0x06 and block
        // two {0,1,2,3} give "1.203.4506-0001.0203"; OR-ing with 0x100 and dropping the first
        // digit pads each byte to two hex digits, so 0x05 becomes "05".
        return ver;
    }

    /**
     * Sends the whole buffer as the status-register payload; the result is the controlTransfer
     * byte count or a negative error.
     */
    public static  int RsAudio_WriteSr(UsbDeviceConnection conn, byte[] data){
        if(conn==null)
            return -1;
        Log.d(TAG, "");
        return conn.controlTransfer(vdSpiSfWriteSr.byRequestType,vdSpiSfWriteSr.byRequest, 0, 0,
                data,data.length, 0);
    }

    /**
     * Fills data with the status register contents; the protect routines poll bit 0 of the first
     * byte through this call.
     */
    public static int RsAudio_ReadSr(UsbDeviceConnection conn, byte[] data){
        if(conn==null)
            return -1;

        Log.d(TAG, "");
        return conn.controlTransfer(vdSpiSfReadSr.byRequestType,vdSpiSfReadSr.byRequest, 0, 0,
                data,data.length, 0);
    }

    /**
     * wValue packs length bits 16–19 into its high nibble and address bits 16–19 into its low
     * nibble, with wIndex taking the low 16 address bits; e.g. address 0x1F000 with 0x10000 bytes
     * gives wValue 0x11, wIndex 0xF000 and a transfer length of 0, while 4096 bytes at 0xE000
     * gives wValue 0 and wIndex 0xE000.
     */
    public static int RsAudio_WriteMem(UsbDeviceConnection conn, int address, byte[] data){
        if(conn==null)
            return -1;

        Log.d(TAG, "");
        return conn.controlTransfer(vdXMemWrite.byRequestType,vdXMemWrite.byRequest,
                ((data.length>>12)&0xF0) | ((address>>16)&0xF), address&0xFFFF,
                data, data.length&0xFFFF, 0);
    }

    /**
     * Uses the same address and length packing as RsAudio_WriteMem; the number of bytes read is
     * set by data.length.
     */
    public static int RsAudio_ReadMem(UsbDeviceConnection conn, int address, byte[] data){
        if(conn==null)
            return -1;

        Log.d(TAG, "");
        return conn.controlTransfer(vdXMemRead.byRequestType,vdXMemRead.byRequest,
                ((data.length>>12)&0xF0) | ((address>>16)&0xF), address&0xFFFF,
                data, data.length&0xFFFF, 0);
    }

    /**
     * Unlike the packed calls, the address goes whole as wValue and len as wIndex.
     */
    public static int RsAudio_EraseBlockFlash(UsbDeviceConnection conn, int address, int len,byte[] data){
        if(conn==null)
            return -1;

        Log.d(TAG, "RsAudio_EraseBlockFlash");
        return conn.controlTransfer(vdSpiSfEraseBlock.byRequestType,vdSpiSfEraseBlock.byRequest,
                address,   len,
                data, data.length&0xFFFF, 0);
    }
    /**
     * Carries no data, so a successful transfer returns 0; RsAudio_SPIDl treats any nonzero result
     * as failure.
     */
    public static int RsAudio_EraseFlash(UsbDeviceConnection conn){
        if(conn==null)
            return -1;
        Log.d(TAG, "");
        return conn.controlTransfer(vdSpiSfEraseChip.byRequestType,vdSpiSfEraseChip.byRequest, 0, 0,
                null,0, 0);
    }

    /**
     * Takes the address as wValue and len as wIndex, while the byte count sent comes from
     * data.length.
     */
    public static int RsAudio_WriteSecFlash(UsbDeviceConnection conn, int address, int len,byte[] data){
        if(conn==null)
            return -1;

        Log.d(TAG, "RsAudio_WriteSecFlash");
        return conn.controlTransfer(vdSpiSfWrite.byRequestType,vdSpiSfWrite.byRequest, address,
                len&0xFFFF, data, data.length&0xFFFF, 0);
    }
    /**
     * Uses the packed layout of RsAudio_WriteMem; the chunked overload below calls this once per
     * 4096-byte slice, so the length nibble stays 0.
     */
    public static int RsAudio_WriteFlash(UsbDeviceConnection conn, int address, byte[] data){
        if(conn==null)
            return -1;

        Log.d(TAG, "");
        return conn.controlTransfer(vdSpiSfWrite.byRequestType,vdSpiSfWrite.byRequest,
                ((data.length>>12)&0xF0) | ((address>>16)&0xF), address&0xFFFF,
                data, data.length&0xFFFF, 0);
    }

    /**
     * Mirrors RsAudio_WriteSecFlash for reads.
     */
    public static int RsAudio_ReadSecFlash(UsbDeviceConnection conn, int address, int len,byte[] data){
        if(conn==null)
            return -1;

        Log.d(TAG, "RsAudio_ReadSecFlash");
        return conn.controlTransfer(vdSpiSfRead.byRequestType,vdSpiSfRead.byRequest, address,
                len&0xFFFF, data, data.length&0xFFFF, 0);
    }
    /**
     * Uses the packed layout; the chunked overload always passes a 4096-byte buffer.
     */
    public static int RsAudio_ReadFlash(UsbDeviceConnection conn, int address, byte[] data){
        if(conn==null)
            return -1;

        Log.d(TAG, "");
        return conn.controlTransfer(vdSpiSfRead.byRequestType,vdSpiSfRead.byRequest,
                ((data.length>>12)&0xF0) | ((address>>16)&0xF), address&0xFFFF,
                data, data.length&0xFFFF, 0);
    }

    /**
     * wValue 5 is passed with no data, so success returns 0; RsAudio_SPIDl ignores this result.
     */
    public static int RsAudio_ResetToUpdateFw(UsbDeviceConnection conn){
        if(conn==null)
            return -1;
        Log.d(TAG, "vdResetToUpdateFW");
        return conn.controlTransfer(vdResetToUpdateFW.byRequestType,
                vdResetToUpdateFW.byRequest, 5, 0, null, 0, 0);
    }

    /**
     * Carries no data, so a successful transfer returns 0, which is what RsAudio_SPIDl checks for.
     */
    public static int RsAudio_ResetToRom(UsbDeviceConnection conn){
        if(conn==null)
            return -1;

        Log.d(TAG, "");
        return conn.controlTransfer(vdResetToRom.byRequestType,
                vdResetToRom.byRequest, 0, 0, null, 0, 0);
    }

    /**
     * Returns 0 when the image fits the detected chip, ERR_HW for an unrecognised chip, ERR_FW for
     * a mismatched image, or ERR_INV_FW for an unknown fw_type; chips 5683 and 4032 pass with no
     * image check.
     */
    public static int RsAudio_Check_HW_FW(UsbDeviceConnection conn, UsbInterface intf, byte[] fw_data,int fw_type) {

        byte[] tbyte = new byte[2];

        if(conn==null)
            return -1;

        // Two ID bytes are read from memory at 0xFE21; the result of the read is not used.
        RsAudio_ReadMem( conn, 0xFE21, tbyte);
        // The first byte forms the high half; the &0xFFFF removes the sign extension of the byte
        // cast.
        int hw_ver = (((int)tbyte[0]<<8)|(tbyte[1]&0xFF))&0xFFFF;

        tbyte[0] = (byte) (tbyte[0] & 0xF0);
        tbyte[1] = (byte) (tbyte[1] & 0xF0);

        // Only the high nibbles are kept and the byte order is swapped, e.g. bytes {0x1A, 0xB3}
        // give hw_ver 0x1AB3 and hw_ver_hw56 0xB010, which selects ALC4040.
        int hw_ver_hw56 = (((int)tbyte[1]<<8)|(tbyte[0]&0xFF))&0xFFFF;
        int hw_chip;
        int ret = 0;

        Log.d(TAG, "hwver_hw56 (" + Integer.toHexString(hw_ver) + ")");
        // The nibble-masked value is tested first, and the full 16-bit value only for the 5683 and
        // 4032 IDs.
        if((hw_ver_hw56 >= 0xB010) && (hw_ver_hw56 <= 0xb014 )) {
            Log.d(TAG, "");
            hw_chip = ALC4040;
        } else if(hw_ver_hw56 == 0xF010 || hw_ver_hw56 == 0xC010) {
            Log.d(TAG, "");
            hw_chip = ALC4042;
        } else if(hw_ver == 0x56FF) {
            Log.d(TAG, "");
            hw_chip = ALC5683;
        } else if(hw_ver == 0x10E0) {
            Log.d(TAG, "");
            hw_chip = ALC4032;
        } else {
            Log.d(TAG, "Invalid HW (" + Integer.toHexString(hw_ver_hw56) + ")");
            Log.d(TAG, "Invalid HW (" + Integer.toHexString(hw_ver) + ")");
            return ERR_HW;
        }

        // The chip tag is held in bits 7–3 of one image byte, e.g. 0xA8 gives (0xA8&0xF8)>>3 =
        // 0x15 and 0xC0 gives 0x18.
        switch(fw_type) {
            case FW_TYPE_OTP:
                // OTP images keep the tag at offset 2; the 4040 chip needs 0x15 and the 4042 chip
                // needs 0x18.
                if( hw_chip == ALC4040 && ( ( fw_data[2] & 0xF8) >> 3) != 0x15) {
                    ret = ERR_FW;
                }
                if(hw_chip == ALC4042 && ( ( fw_data[2] & 0xF8) >> 3) != 0x18) {
                    ret = ERR_FW;
                }
            break;
            case FW_TYPE_FLASH:
                // Flash images keep the tag at 0xF002, so this assumes the 0x10000-byte image that
                // RsAudio_FwDl checks for.
                if( hw_chip == ALC4040 && ( ( fw_data[0xF002] & 0xF8) >> 3) != 0x15) {
                    ret = ERR_FW;
                }
                // Flash images accept either tag, 0x15 or 0x18, on the 4042 chip.
                if(hw_chip == ALC4042 && ( ( fw_data[0xF002] & 0xF8) >> 3 != 0x15 && ( fw_data[0xF002] & 0xF8) >> 3 != 0x18)) {
                    ret = ERR_FW;
                }
            break;
            default:
                // Reached when RsAudio_FwDl recognises neither image format and passes 0.
                ret = ERR_INV_FW;
                Log.d(TAG, "Invalid FW");
                break;
        }

        Log.d(TAG, "RsAudio_Check_HW_FW");
        return ret;
    }


    /**
     * Returns the mode byte at 0xC2A8, or -1 on a null connection or a failed read.
     */
    public static int RsAudio_GetDevMode(UsbDeviceConnection conn) {
        if(conn==null)
            return -1;
        byte[] tbyte  = new byte[1];

        // Only a negative transfer result counts as failure, so a zero-byte read returns the
        // initial 0.
        if(RsAudio_ReadMem(conn, 0xC2A8, tbyte) < 0)
            return -1;
        // The byte is returned sign-extended, so values from 0x80 up come back negative, which
        // RsAudio_SPIDl treats as failure.
        return tbyte[0];
    }


    /**
     * Sets bit 0 of the bytes at 0xFEC0 and 0xFEC6 by read-modify-write, writes a zero status
     * byte, and then polls until the flash reports idle; returns 0 or an error code.
     */
    public static int RsAudio_DisableWriteProtect(UsbDeviceConnection conn) {
        byte[] tbyte  = new byte[1];
        byte[] tbyte1  = new byte[1];
        byte[] tbyte2  = new byte[1];
        byte[] tbyte3  = new byte[1];
        byte[] tbyte_sr = new byte[1];
        int ret;
        if(conn==null)
            return -1;


        // Both bytes are read before anything is written so that their other bits are kept.
        ret = RsAudio_ReadMem( conn, 0xFEC0, tbyte2);
        if(ret<=0)
            return ERR_READ_MEM;

        ret = RsAudio_ReadMem( conn, 0xFEC6, tbyte3);
        if(ret<=0)
            return ERR_READ_MEM;

        //write
        tbyte[0] = (byte) ((tbyte2[0]&0xff)|0x01);
        // OR-ing with 0x01 sets bit 0 and leaves the other bits as read.
        tbyte1[0] = (byte) ((tbyte3[0]&0xff)|0x01);

        // Each write must move at least one byte; zero or less maps to ERR_WRITE_MEM.
        ret = RsAudio_WriteMem(conn, 0xFEC0, tbyte);
        if(ret<=0)
            return ERR_WRITE_MEM;

        ret = RsAudio_WriteMem(conn, 0xFEC6, tbyte1);
        if(ret<=0)
            return ERR_WRITE_MEM;

        // tbyte_sr is still zero here, so this writes a zero status register.
        ret = RsAudio_WriteSr(conn, tbyte_sr);
        if(ret<=0)
            return ERR_WRITE_SR;

        //wait
        while (true){
            RsAudio_ReadSr(conn,tbyte_sr);
            // Loops as long as bit 0 of the read status is 1, logging on each pass, and returns
            // once it clears.
            if((tbyte_sr[0]&0x01)!=1)
                break;
            else
                Log.d(TAG, "Waiting for SPI_SF_WriteSr");
        }

        return 0;
    }


    /**
     * Counterpart of RsAudio_DisableWriteProtect: sets bit 0 at 0xFEC0, clears bit 0 at 0xFEC6,
     * writes status 0x8C, and then polls for idle.
     */
    public static int RsAudio_EnableWriteProtect(UsbDeviceConnection conn) {
        byte[] tbyte  = new byte[1];
        byte[] tbyte1  = new byte[1];
        byte[] tbyte2  = new byte[1];
        byte[] tbyte3  = new byte[1];
        // Holds the value written to the status register, and is then reused as the read buffer
        // while polling.
        byte[] tbyte_sr = {(byte) 0x8C};
        int ret;

        ret = RsAudio_ReadMem( conn, 0xFEC0, tbyte2);
        if(ret<=0)
            return ERR_READ_MEM;

        ret = RsAudio_ReadMem( conn, 0xFEC6, tbyte3);
        if(ret<=0)
            return ERR_READ_MEM;


        tbyte[0] = (byte) ((tbyte2[0]&0xff)|0x01);
        // Masking with 0xFE clears bit 0, where the disable routine sets it.
        tbyte1[0] = (byte) ((tbyte3[0]&0xfe));

        ret = RsAudio_WriteMem(conn, 0xFEC0, tbyte);
        if(ret<=0)
            return ERR_WRITE_MEM;

        ret = RsAudio_WriteMem(conn, 0xFEC6, tbyte1);
        if(ret<=0)
            return ERR_WRITE_MEM;

        // A write that moves zero bytes or fails returns ERR_WRITE_SR before any polling happens.
        ret = RsAudio_WriteSr(conn, tbyte_sr);
        if(ret<=0)
            return ERR_WRITE_SR;

        while (true){
            // Polls the same way as the disable routine, until bit 0 reads 0.
            RsAudio_ReadSr(conn,tbyte_sr);
            if((tbyte_sr[0]&0x01)!=1)
                break;
            else
                Log.d(TAG, "Waiting for SPI_SF_WriteSr");
        }

        return 0;
    }

    // pr : ProgressBar usage
    public static int RsAudio_WriteFlash(UsbDeviceConnection conn,byte[] data,ProgressBar pr) {
        // Writes data from flash address 0 in slices of up to 4096 bytes and returns -1 at the
        // first transfer that moves nothing; index and addr_index advance together, so the image
        // offset is also the flash address.
        int index=0;
        int len =data.length;
        int current_len = 0;
        int addr_index = 0;
        int tmp = 0;
        while(index<len){
            tmp=len-index;
            // Example: 10000 bytes are written as 4096, 4096 and 1808.
            current_len =  4096<(tmp) ? 4096:tmp;

            // Each slice is copied into its own array because the transfer sends the whole array
            // passed in.
            int ret = RsAudio_WriteFlash(conn,addr_index,Arrays.copyOfRange(data,addr_index,(addr_index+current_len)) );

            if(ret>0){
                index=index+current_len;
                addr_index=addr_index+current_len;
            }else{
                return -1;
            }

            if(pr!=null){
                // Integer percentage of bytes written so far; a 0x10000-byte image reports 6, 12,
                // 18 up to 100.
                int progress = index * 100 / len;
                Log.d(TAG, "RsAudio_WriteFlash = " + Integer.toString(progress));
                pr.setProgress(progress);
            }
        }

        return 0;
    }


    /**
     * Same chunked write with no progress reporting.
     */
    public static int RsAudio_WriteFlash(UsbDeviceConnection conn,byte[] data) {
       return RsAudio_WriteFlash(conn,data,null);
    }


    public static int RsAudio_ReadFlash(UsbDeviceConnection conn,byte[] data){
        // Each read asks for the full 4096-byte slot, and only current_len bytes of it are copied
        // out, so the final read of a shorter tail still requests 4096 bytes.
        byte[] cur_slot=new byte[4096];
        int index=0;
        int len =data.length;
        int current_len = 0;
        int addr_index = 0;
        int tmp = 0;

        while(index<len){
            tmp=len-index;
            current_len =  4096<(tmp) ? 4096:tmp;

            // Reads into the reused cur_slot buffer; zero or a negative result stops the loop with
            // -1.
            int ret = RsAudio_ReadFlash(conn,addr_index,cur_slot);
            if(ret>0){
                // Copies into data at the same offset as the flash address.
                System.arraycopy(cur_slot, 0, data,addr_index,current_len);
                index=index+current_len;
                addr_index=addr_index+current_len;
            }else{
                return -1;
            }

        }

        return 0;
    }

    /**
     * Runs the full flash update on the device and reports each step to the handler as a message
     * with what=0x10EC and a text obj; returns 0 or the ERR_ code of the step that failed.
     */
    public static int RsAudio_SPIDl(UsbDeviceConnection conn,byte[] fw_data, Handler handler,ProgressBar pr) {
        int fw_sum = 0;
        int dev_sum = 0;
        byte[] tbyte_r =new byte[65536];
        byte[] tbyte =new byte[2];
        // Only the first 0xE000 bytes are summed and compared, so fw_data must hold at least that
        // many; RsAudio_FwDl only sends 0x10000-byte images.
        int fw_size_static = 0xE000;

        if(conn==null)
            return -1;

        if(fw_data.length==0) {
            return ERR_NO_FW;
        }
        //Get sum
        for(int i=0; i<fw_size_static; i++) {
            // Unsigned byte sum; at most 0xE000*255 (about 14.6 million), so it cannot overflow an
            // int.
            fw_sum += fw_data[i]&0xFF;
        }
        Log.d(TAG, "fw sum = " + Integer.toString(fw_sum));

        // Mode 0 goes straight on, a positive mode is first reset with RsAudio_ResetToUpdateFw,
        // and a negative result aborts the update.
        int mode = RsAudio_GetDevMode(conn);
        if(mode > 0) {
            if(handler!=null) {
            Message msg=new Message();
            msg.what=0x10EC;
            msg.obj="Switching to ROM Mode...";
            handler.sendMessage(msg);
            }
            RsAudio_ResetToUpdateFw(conn);
        } else if(mode < 0) {
            if(handler!=null) {
                Message msg=new Message();
                msg.what=0x10EC;
                msg.obj="Fail to Switch to ROM Mode";
                handler.sendMessage(msg);
            }
            return ERR_SWITCH_TO_ROM;
        }


        // Write protection is removed before the erase, and is restored only after the data and
        // checksum are written.
        if(handler!=null) {
            Message msg=new Message();
            msg.what=0x10EC;
            msg.obj="Disabling WriteProtect...";
            handler.sendMessage(msg);
        }
        if(RsAudio_DisableWriteProtect(conn) != 0) {
            if(handler!=null) {
               Message msg=new Message();
               msg.what=0x10EC;
               msg.obj="Fail to Disable WriteProtect";
               handler.sendMessage(msg);
            }
            return ERR_DISABLE_PROTECT;
        }

        if(handler!=null) {
            Message msg=new Message();
            msg.what=0x10EC;
            msg.obj="Erasing Flash...";
            handler.sendMessage(msg);
        }
        // EraseFlash carries no data, so success is a result of exactly 0.
        if(RsAudio_EraseFlash(conn) != 0) {
            if(handler!=null) {
                Message msg=new Message();
                msg.what=0x10EC;
                msg.obj="Fail to Erase Flash";
                handler.sendMessage(msg);
            }
            return ERR_ERASE_FLASH;
        }

        if(handler!=null) {
            Message msg=new Message();
            msg.what=0x10EC;
            msg.obj="Writing Flash...";
            handler.sendMessage(msg);
        }
        // At most two write-and-verify passes are made, and the loop stops as soon as the
        // read-back sum matches.
        for(int j=0; j<2; j++) {
            if(RsAudio_WriteFlash(conn, fw_data,pr) != 0) {
                if(handler!=null) {
                    Message msg=new Message();
                    msg.what=0x10EC;
                    msg.obj="Fail to Write Flash";
                    handler.sendMessage(msg);
                }
                return ERR_WRITE_FLASH;
            }

            // The whole 64 KiB buffer is read back even though only the first 0xE000 bytes are
            // compared.
            if(RsAudio_ReadFlash(conn, tbyte_r) != 0) {
                if(handler!=null) {
                    Message msg=new Message();
                    msg.what=0x10EC;
                    msg.obj="Fail to Read Flash";
                    handler.sendMessage(msg);
                }
                return ERR_READ_FLASH;
            }

            //Get sum
            dev_sum = 0;
            for(int k=0; k<fw_size_static; k++) {
                dev_sum += tbyte_r[k]&0xFF;
            }
            Log.d(TAG, "dev sum = " + Integer.toString(dev_sum));
            if(fw_sum == dev_sum) {
                Log.d(TAG, "Checksum check success!");
                break;
            } else {
                Log.d(TAG, "Checksum check fail!");
            }
        }

        // If the sums still differ after both passes, the update ends here with ERR_FLASH_TIMEOUT,
        // leaving protection off.
        if(dev_sum != fw_sum) {
            return ERR_FLASH_TIMEOUT;
        }
        // The low 16 bits of the sum are stored little-endian, e.g. a sum of 0x1A2B3C is written
        // as {0x3C, 0x2B}.
        tbyte[0] = (byte)(fw_sum & 0xFF);
        tbyte[1] = (byte)((fw_sum & 0xFF00) >> 8);
        // Stored at 0xEFFE-0xEFFF, the last two bytes just below the 0xF000 region that holds the
        // image marker.
        if(RsAudio_WriteFlash(conn, 0xEFFE, tbyte) <=0) {
            if(handler!=null) {
                Message msg=new Message();
                msg.what=0x10EC;
                msg.obj="Fail to Write Flash Checksum";
                handler.sendMessage(msg);
            }
            return ERR_WRITE_FLASH_CHECKSUM;
        }

        if(handler!=null) {
            Message msg=new Message();
            msg.what=0x10EC;
            msg.obj="Enabling WriteProtect...";
            handler.sendMessage(msg);
        }
        // Any nonzero result from the enable routine, whether an error code or -1, maps to
        // ERR_ENABLE_PROTECT.
        if(RsAudio_EnableWriteProtect(conn) != 0) {
            if(handler!=null) {
            Message msg=new Message();
            msg.what=0x10EC;
            msg.obj="Fail to Enable WriteProtect";
            handler.sendMessage(msg);
            }
            return ERR_ENABLE_PROTECT;
        }

        if(handler!=null) {
            Message msg=new Message();
            msg.what=0x10EC;
            msg.obj="Reseting USB Device...";
            handler.sendMessage(msg);
        }
        // Last step: reset the device, where only a result of 0 counts as success.
        if(RsAudio_ResetToRom(conn) != 0) {
            if(handler!=null) {
            Message msg=new Message();
            msg.what=0x10EC;
            msg.obj="Fail to Reset USB Device";
            handler.sendMessage(msg);
            }
            return ERR_RESET_DEVICE;
        }

        return 0;
    }

    /**
     * Claims the interface with force before any transfer, and releases it on every return after
     * that; returns ERR_WRITE_FLASH when the OTP write sequence fails, otherwise the result of the
     * reset.
     */
    public static int RsAudio_OTPDl(UsbDeviceConnection conn,UsbInterface intf,byte[] fw_data,Handler handler,ProgressBar pr) {

        byte[] tbyte  = new byte[1];
        int ret;
        //Get Interface
        conn.claimInterface(intf,true);
        // Progress steps are 10 here, 20–90 inside eepromWriteAssign, and 100 after it.
        if(pr!=null){pr.setProgress(10);}

        //Reset to download mode unless the device is in mode 0
        RsAudio_uacReadMem(conn, 0xC2A8, 1, tbyte);
        // tbyte starts as 0, so a failed read also counts as mode 0 and skips the reset.
        if(tbyte[0] != 0) {
        RsAudio_uacResetToDLFW(conn, 5);
        }

        // fw_data.length is passed as len, and eepromWriteAssign uses it to decide whether the
        // code part is skipped.
        boolean result=eepromWriteAssign(conn,fw_data.length,fw_data,pr);
        if(result==false){
            conn.releaseInterface(intf);
            return ERR_WRITE_FLASH;
        }
        if(pr!=null){pr.setProgress(100);}

        // A negative reset result is returned after the interface is released; 0 falls through to
        // the normal release.
        ret = RsAudio_uacResetToRom(conn);
        if(ret < 0) {
            conn.releaseInterface(intf);
            return ret;
        }

        //Release Interface
        conn.releaseInterface(intf);

        return ret;

    }

    /**
     * Validates the image and device, then dispatches on image type; only flash images lead to a
     * download, while OTP and unknown images end with ERR_INV_FW.
     */
    public static int RsAudio_FwDl(UsbDeviceConnection conn,UsbInterface intf,UsbDevice dev ,byte[] fw_data,Handler handler,ProgressBar pr) {
        int rst;

        if(conn==null)
            return -1;


        if(fw_data.length==0) {
            return ERR_NO_FW;
        }

        //Check vendor id & product id, when the list names any
        int i = 0;
        // valid_device rows are {vendorId, productId}; the loop stops at the first matching row.
        while ( i < valid_device.length ) {
            if( (dev.getVendorId() == valid_device[i][0]) && (dev.getProductId() == valid_device[i][1]) ) {
                break;
            }
            i++;
        }
        // An empty list accepts every device; otherwise running past the end without a match gives
        // ERR_VIDPID.
        if(valid_device.length > 0 && i == valid_device.length) {
            return ERR_VIDPID;
        }


        //Check HW and FW is allow
        int fw_type = 0;
        // Flash images are exactly 0x10000 bytes with 0x55 at 0xF000; OTP images are shorter than
        // 0x4000 bytes and start with 0x60; anything else leaves fw_type at 0.
        if((fw_data.length == 0x10000)&&(fw_data[0xF000] == (byte)0x55)) {
            fw_type = FW_TYPE_FLASH;
        } else if(( fw_data.length < (0x4000) ) && (fw_data[0] == (byte)0x60))  {
            fw_type = FW_TYPE_OTP;
        }
        // The hardware check runs before the type switch, so an unknown chip returns ERR_HW even
        // for an image of unknown type.
        rst = RsAudio_Check_HW_FW(conn, intf, fw_data, fw_type);
        if(rst!=0)
            return rst;


        switch(fw_type) {
            // OTP images pass the hardware check but are refused here.
            case FW_TYPE_OTP:
                Log.d(TAG, "Invalid FW");
                rst = ERR_INV_FW;
                break;
            case FW_TYPE_FLASH:
                Log.d(TAG, "");
                rst = RsAudio_SPIDl(conn, fw_data,handler,pr);
                break;
            default:
                Log.d(TAG, "Invalid FW");
                rst = ERR_INV_FW;
        }

        return rst;
    }

    /**
     * Sends an all-zero 8-byte command packet with SET_CUR, then collects len bytes from GET_CUR
     * data packets; returns 0 or the negative transfer result.
     */
    public static int RsAudio_uacReadMem(UsbDeviceConnection conn, int address, int len, byte[] pabyData) {

        int  iLen =len; //Length of register value which user want to read.

        int ret = 0;

        //Send 1st control request(0xA00)
        ret = conn.controlTransfer(0x21, USB_SET_CUR, USB_COMMAND, 0x400, new byte[8], 8, 10000);
        // A failed command transfer triggers ErrorProcess, which queries the error and sends a
        // reset command, and then the original error is returned.
        if( ret < 0 ) {
            ErrorProcess(conn);
            return ret;
        }

        //Receive the data
        ret = read_uac_class_data(conn, pabyData, iLen);
        // ErrorProcess has already run inside read_uac_class_data by the time an error comes back
        // here.
        if(ret < 0) {
            return ret;
        }
        return 0;
    }

    /**
     * Receives iLen bytes as ceil(iLen/8) GET_CUR packets of 8 bytes, with a 10-second timeout on
     * each transfer.
     */
    private static int read_uac_class_data(UsbDeviceConnection conn, byte[] pabyData, int iLen) {
        int ret = 0;
        int rw_len = 0;
        int i=0;
        int iIdx = 0;

        byte[] pack_packet = new byte[8];
        // ((iLen-1)/8)+1 is the packet count, e.g. 13 bytes need 2 packets (8 then 5 bytes
        // copied); iLen 0 still gives one packet, because -1/8 truncates to 0.
        for (rw_len = 0; rw_len < (((iLen - 1) / 8) + 1); rw_len++)
        {
            ret = conn.controlTransfer(0xA1, USB_GET_CUR, USB_DATA, 0x400, pack_packet, 8, 10000);
            if(ret < 0) {
                ErrorProcess(conn);
                return ret;
            }

            //Here is unpack the 8 bytes pack_packet to pabyData.
            for (i = 0; ((i < 8) && (iIdx < iLen)); i++)
            {
                // Bytes of the last packet beyond iLen are dropped.
                pabyData[iIdx] = pack_packet[i];
                iIdx++;
            }
        }
        return 0;
    }

    /**
     * Sends iLen bytes as ceil(iLen/8) SET_CUR packets, zero-padding the last one; e.g. 13 bytes
     * go out as 8 bytes, then 5 bytes plus 3 zeros.
     */
    private static int write_uac_class_data(UsbDeviceConnection conn, byte[] pabyData, int iLen) {
        int ret = 0;
        int rw_len = 0;
        int i=0;
        int iIdx = 0;

        byte[] pack_packet = new byte[8];
        //The length of pabyData is according 8 bytes to be seperate,
        //and pack these separate groups to pack_packet.

        for (rw_len = 0; rw_len < (((iLen - 1) / 8) + 1); rw_len++)
        {
            // Every byte of pack_packet is rewritten on each pass, so no data from the previous
            // packet carries over into the padding.
            for (i = 0; i < 8; i++)
            {
                //Check if the pabyData is end.
                //Also if it didn't got the end,
                //pack the pabyData to the pack_packet.
                if (iIdx < iLen)
                {
                    pack_packet[i] = pabyData[iIdx];
                    iIdx++;
                }
                else
                {
                    pack_packet[i] = 0;
                }
            }

            //Transfer the packet to control data.
            ret = conn.controlTransfer(0x21, USB_SET_CUR, USB_DATA, 0x400, pack_packet, 8, 10000);
            // A failed packet runs ErrorProcess, and the remaining packets are not sent.
            if(ret < 0) {
                ErrorProcess(conn);
                return ret;
            }
        }
        return 0;
    }

    /**
     * Sends a single all-zero command packet; port is not part of the transfer.
     */
    private static int RsAudio_uacResetToDLFW(UsbDeviceConnection conn, int port) {
        int ret;

        ret = conn.controlTransfer(0x21, USB_SET_CUR, USB_COMMAND, 0x400, new byte[8], 8, 10000);
        if(ret < 0) {
            ErrorProcess(conn);
            return ret;
        }
        return 0;
    }

    /**
     * Same exchange as RsAudio_uacReadMem: a zero command packet followed by len bytes of GET_CUR
     * data.
     */
    public static int RsAudio_uacOTPRead(UsbDeviceConnection conn, int address, int len, byte[] pabyData) {

        int  iLen =len; //Length of data which user want to read.

        int ret = 0;

        //Send 1st control request(0xA00)
        ret = conn.controlTransfer(0x21, USB_SET_CUR, USB_COMMAND, 0x400, new byte[8], 8, 10000);
        if( ret < 0 ) {
            ErrorProcess(conn);
            return ret;
        }

        //Receive the data
        ret = read_uac_class_data(conn, pabyData, iLen);
        if(ret < 0) {
            return ret;
        }
        return 0;
    }

    /**
     * A zero command packet followed by len bytes sent as 8-byte data packets; address and
     * target_time are not part of any transfer.
     */
    public static int RsAudio_uacOTPWrite1( UsbDeviceConnection conn, int address, int len, int target_time, byte[] pabyData) {
        int iLen= len,  ret = 0;
        ret = conn.controlTransfer(0x21, USB_SET_CUR, USB_COMMAND, 0x400, new byte[8], 8, 10000);
        if(ret < 0) {
            ErrorProcess(conn);
            return ret;
        }

        //Send the data needed ot write
        ret = write_uac_class_data(conn, pabyData, iLen);
        if(ret < 0) {
            return ret;
        }
        return 0;
    }

    /**
     * Writes only when bit 3 of the byte read at 0xFD0C is clear, otherwise it returns -1; retry
     * is passed on as target_time.
     */
    public static int RsAudio_uacOTPWrite( UsbDeviceConnection conn, int address, int retry, int len, byte[] pabyData) {
        int ret = -1;
        byte[] data= {(byte) 0xFF};
        // data starts at 0xFF, so if the read fails bit 3 stays set and the write is refused.
        RsAudio_uacReadMem( conn, 0xFD0C, 1, data);
        if(((data[0]&0x8)>>3)==0) {
            ret = RsAudio_uacOTPWrite1( conn, address, len, retry, pabyData);
        }
        else
            ret=-1;
        return ret;
    }

    /**
     * A zero command packet followed by len bytes of data read back into pabyData.
     */
    public static int RsAudio_uacOTPReadProgramFailAddr(UsbDeviceConnection conn, int len, byte[] pabyData) {

        int iLen = len;
        int ret = 0;
        ret = conn.controlTransfer(0x21, USB_SET_CUR, USB_COMMAND, 0x400, new byte[8], 8, 10000);
        if( ret < 0 ) {
            ErrorProcess(conn);
            return ret;
        }
        ret = read_uac_class_data(conn, pabyData, iLen);
        if(ret < 0) {
            return ret;
        }
        return 0;
    }

    /**
     * Runs up to two passes through OTPCommand, pass 0 for the code part and pass 1 for the config
     * part: write, read back, compare, commit the block, then clear the older block information;
     * returns false at the first failed step.
     */
    private static boolean eepromWriteAssign(UsbDeviceConnection conn,int len,byte[] pabyData,ProgressBar pr) {

        int nVDCodeType, i;
        byte[] pData = null;
        int dwDataOTPCodeSize = 0;
        boolean bWritten = false;

        OTPCommand ob = new OTPCommand();
        // get VD Code Type
        for (i = 0; i < 2; i++) {
            // A type of 2 skips this pass, 0 aborts the whole write, and any other value goes on.
            nVDCodeType = ob.getVDCodeTypeForDown(i, pabyData, len);

            if( 2 == nVDCodeType) {
                continue;
            }

            if( 0 == nVDCodeType) {
                return false;
            }

            if(pr!=null){pr.setProgress(20);}

            // The source buffer and size come from fields that getVDCodeTypeForDown just filled on
            // ob.
            pData = (0 == i) ? ob.mpDataOTPCode : ob.mpDataOTPConfig;
            dwDataOTPCodeSize = (0 == i) ? ob.mdwDataOTPCodeSize : ob.mdwDataOTPCofigSize;

            // VID/PID Right
            if( (0 == i) && (0x4000 == len)) {
                // A 0x4000-byte image skips writing the code part and goes on to the config pass.
                continue;
            }

            // A failed write runs OTPFailAction for this size before returning false.
            bWritten = ob.OTPWrite(conn, 0, dwDataOTPCodeSize, pData);
            if( !bWritten ) {
                ob.OTPFailAction(conn, dwDataOTPCodeSize );
                return false;
            }

            if(pr!=null){pr.setProgress(30);}

            int j,z = 0;
            byte[] pDataRead;
            // The read-back buffer is pre-filled with 0xFF, so bytes the read does not fill still
            // differ from most data.
            pDataRead = new byte[dwDataOTPCodeSize];
            for( j = 0; j < dwDataOTPCodeSize; j++) {
                pDataRead[j] = (byte) 0xFF;
            }

            // The initial read is retried up to five more times, stopping at the first success.
            bWritten = ob.OTPReadCmd(conn, ob.mwStartAddr, dwDataOTPCodeSize,pDataRead);
            if( !bWritten ) {
                for( z = 0; z < 5; z++) {
                    bWritten = ob.OTPReadCmd(conn, ob.mwStartAddr, dwDataOTPCodeSize,pDataRead);
                    if(bWritten) {
                        break;
                    }
                }
            }

            // The read-back buffer goes through OTPGetCorrectCodeData before the comparison.
            ob.OTPGetCorrectCodeData(conn, ob.mwStartAddr ,dwDataOTPCodeSize, pDataRead);

            if(pr!=null){pr.setProgress(40);}

            // j stops at the first mismatching byte, so it equals the size only when every byte
            // matches.
            for( j = 0; j < dwDataOTPCodeSize; j++) {
                if ( pData[j] != pDataRead[j] ) {
                    break;
                }
            }
            bWritten = j == dwDataOTPCodeSize;
            if( !bWritten ) {
                if(pr!=null){pr.setProgress(70);}
                ob.OTPFailAction(conn, dwDataOTPCodeSize);
                return false;
            }

            // The flag tells OTPWriteBlock whether this is the code pass; on failure the ECC of
            // the current block at mwCurAddr is cleared.
            bWritten = ob.OTPWriteBlock(conn, 0 == i, dwDataOTPCodeSize);
            if( !bWritten ) {
                if(pr!=null){pr.setProgress(60);}
                // Clear Current Block ECC block
                ob.OTPClearCurECC(conn, ob.mwCurAddr, dwDataOTPCodeSize);
                return false;
            }

            // Older block information is cleared only when the selected block has changed.
            if( ob.miSelBlock != ob.miPreSelBlock) {
                ob.OTPClearECC(conn,(0 == i));

                // Read Previous Selected VD Block information
                if(pr!=null){pr.setProgress(50);}
                byte[] data = new byte[5];
                // Example: previous block 2 requests the record at 0x3F70+10 = 0x3F7A; byte 4 of
                // that record chooses the branch.
                RsAudio_uacOTPRead(conn, VDFLAGSTARTDLL+(ob.miPreSelBlock*5), 5, data);
                // A marker of 0x55 or 0xAA in byte 4 clears the previous block, and any other
                // value clears the block before that one.
                if( (0x55 == data[4]) || ((byte) 0xAA == data[4]) ) {
                    // Clear Previous Selected VD Block information
                    ob.OTPClearPreVDBlock(conn, (0 == i));
                } else {
                    // Clear Previous Previous Selected VD block information
                    ob.OTPClearPrePreVDBlock(conn, (0 == i));
                }

            }
            // When mbOtherVendorInfo is set after the first pass, the config pass is skipped.
            if( ob.mbOtherVendorInfo ) {
                if(pr!=null){pr.setProgress(80);}
                break;

            }
        }

        if(pr!=null){pr.setProgress(90);}
        return true;
    }

    /**
     * Sends a single all-zero command packet; a failure runs ErrorProcess and returns the negative
     * result.
     */
    private static int RsAudio_uacResetToRom(UsbDeviceConnection conn) {
        int ret;

        ret = conn.controlTransfer(0x21, USB_SET_CUR, USB_COMMAND, 0x400, new byte[8], 8, 10000);
        if(ret < 0) {
            ErrorProcess(conn);
            return ret;
        }
        return 0;
    }

    /**
     * Maps the first status byte to text; only code 7 and unknown codes give non-empty text, and
     * the other listed codes map to "".
     */
    private static String TranslateErrorCode(byte[] err_code_array)
    {
        String msg="";
        switch(err_code_array[0])
        {
            case 0:
                msg="";
                break;
            case 1:
                msg="";
                break;
            case 2:
                msg="";
                break;
            case 3:
                msg="";
                break;
            case 4:
                msg="";
                break;
            case 5:
                msg="";
                break;
            case 6:
                msg="";
                break;
            case 7:
                msg="VCMD_STS_ERR_OUTRANGE";
                break;
            case 8:
                msg="";
                break;
            case 9:
                msg="";
                break;
            case -2:
                msg="";
                break;
            default:
                msg="Undefined ExtUnit error code";
                break;
        }
        return msg;
    }

    /**
     * Sends the all-zero command packet without calling ErrorProcess, so a failure here does not
     * loop back into error handling; returns 0 or the negative transfer result.
     */
    private static int cmdResetCmd(UsbDeviceConnection conn) {
        //Send Resetcommand.
        //Return:
        //  Error code
        int ret;

        ret = conn.controlTransfer(0x21, USB_SET_CUR, USB_COMMAND, 0x400, new byte[8], 8, 10000);
        if( ret < 0 ) {
            return ret;
        }
        return 0;
    }

    /**
     * Called after a failed audio-class transfer: reads the 8-byte status on the command selector,
     * logs its first byte translated, then sends a reset command whether or not the read worked.
     */
    private static void ErrorProcess(UsbDeviceConnection conn)
    {
        byte[] err_code_array = new byte[8];
        // GET_CUR on USB_COMMAND returns the status packet that TranslateErrorCode decodes.
        int ret=conn.controlTransfer(0xA1,USB_GET_CUR,USB_COMMAND,0x400,err_code_array,8,10000);
        if(ret<0)
        {
            // When the status read fails, nothing is logged and only the reset command is sent.
            cmdResetCmd(conn);
        }
        else
        {
            Log.d(TAG, "ErrorProcess: "+TranslateErrorCode(err_code_array));
            cmdResetCmd(conn);
        }
    }

}
