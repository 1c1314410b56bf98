/*
 * Wraps one UsbDevice for bulk data exchange: the constructor picks an interface that has both an
 * IN and an OUT endpoint and sets boot mode from the product ID. Callers check readiness with
 * checkUsbDevice, which can also start a permission request. They then call open() to get a
 * connection and claim the interface, and exchange data through sendData and reciveData, each a
 * blocking bulk transfer with a 500 ms timeout. close() releases the connection and clears the
 * interface, endpoints, OTA progress and boot flag, so a later open() has to search for endpoints
 * again.
 */
package com.android.NanoAppSet.Service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.android.NanoAppSet.Bean.Nano803OtaBin;
import com.android.NanoAppSet.util.Logger;

import java.io.Serializable;

/**
 * Description: UsbDeviceHandler
 */

class UsbDeviceHandler implements Serializable {

    /**
     * Device Info
     */
    private UsbDevice mUsbDevice = null;

    /**
     * Set by open() and cleared by close(); sendData and reciveData do nothing while it is null.
     */
    private UsbDeviceConnection mUsbConnection = null;
    /**
     * Chosen by findUsbEndpoints; close() only tears down when both this and the connection are
     * non-null.
     */
    private UsbInterface mUsbInterface = null;
    private UsbManager usbManager;
    private Context mContext = null;

    private UsbEndpoint mInUsbEndpoint = null;
    private UsbEndpoint mOutUsbEndpoint = null;

    /**
     * Set only when openDevice returns a connection; cleared by close().
     */
    private boolean flag_open = false;

    private boolean flag_boot = false;
    private int otaProgress = 0;
    private Nano803OtaBin mOtaBin;

    /**
     * Endpoints are looked up here; close() clears the interface and endpoints, and open() looks
     * them up again.
     */
    public UsbDeviceHandler(Context context, UsbDevice device) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        mContext = context;
        mUsbDevice = device;

        findUsbEndpoints();
        if(mUsbDevice!=null){
            // product id DEFAULT_NORDIC_PID marks a device in boot (OTA) mode
            flag_boot = mUsbDevice.getProductId() == NanoUsbService.DEFAULT_NORDIC_PID;
        }

    }

    /**
     * Goes through the interfaces in order and skips any with fewer than two endpoints. For each
     * remaining interface it keeps the last IN and the last OUT endpoint seen, and it stops at the
     * first interface that has both. For example, if interface 0 has one endpoint and interface 1
     * has one IN and one OUT endpoint, interface 1 is chosen. It returns false and leaves
     * mUsbInterface unchanged when no interface qualifies.
     */
    private boolean findUsbEndpoints() {
        boolean found = false;
        if (mUsbDevice != null) {
            Logger.info("UsbDevice:"+mUsbDevice.toString());
            for (int intf = 0; intf < mUsbDevice.getInterfaceCount(); intf++) {
                UsbInterface usbInterface = mUsbDevice.getInterface(intf);
                if (usbInterface != null && usbInterface.getEndpointCount() > 1) {
                        // Cleared for each candidate so that endpoints from an interface already
                        // rejected are not counted toward this one.
                        mInUsbEndpoint = mOutUsbEndpoint = null;
                        for (int ep = 0; ep < usbInterface.getEndpointCount(); ep++) {
                            UsbEndpoint endpoint = usbInterface.getEndpoint(ep);
                            if (endpoint != null) {
                                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                    mInUsbEndpoint = endpoint;
                                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    mOutUsbEndpoint = endpoint;
                                }
                            }
                        }
                        if (mInUsbEndpoint != null && mOutUsbEndpoint != null) {
                            mUsbInterface = usbInterface;
                            found = true;
                            break;
                        }
                }
            }
        }
        return found;
    }

    public boolean isOpend(){
        return flag_open;
    }

    public boolean isBoot() {
        return flag_boot;
    }

    public void setBoot(boolean boot){
        this.flag_boot = boot;
    }

    public int getOtaProgress(){return this.otaProgress;}
    public void setOtaProgress(int progress){ this.otaProgress = progress;}
    public Nano803OtaBin getOtaBin(){return this.mOtaBin;}
    public void setOtaBin(Nano803OtaBin binData){mOtaBin = binData;}

    /**
     * Returns 0 when ready, otherwise the code of the first check that fails: 1 no device, 2 no
     * permission, 3 no interface, 4 no OUT endpoint, 5 no IN endpoint. Permission is checked
     * before endpoints, so a device without permission reports 2 even if it also lacks endpoints.
     */
    public int checkUsbDevice(boolean ask) {
        if (mUsbDevice == null) {
            return 1;
        }
        if (!checkUsbPermission(ask)) {
            return 2;
        }
        if (mUsbInterface == null) {
            return 3;
        }
        if (mOutUsbEndpoint == null) {
            return 4;
        }
        if (mInUsbEndpoint == null) {
            return 5;
        }
        return 0;
    }

    /**
     * Returns true only when permission is already granted. When ask is true, it sends a request
     * whose answer arrives later as a broadcast with the action below, and it still returns false
     * for now.
     */
    public boolean checkUsbPermission(boolean ask) {
        if(usbManager==null){
            usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        }
        boolean isOK = usbManager.hasPermission(mUsbDevice);
        if (isOK) {
            return true;
        } else if (ask) {
            Logger.info("requestPermission");
            PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 1, new Intent("com.nanosic.USB_PERMISSION"), 0);
            usbManager.requestPermission(mUsbDevice, permissionIntent);
        }
        return false;
    }


    public boolean open() {
        Logger.info("---- Open UsbDevice -----");
        if(usbManager==null){
            usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        }
        // Needed after close(), which clears the interface and endpoints.
        if (mUsbInterface == null)
            findUsbEndpoints();
        // flag_open becomes true once a connection is returned; the result of claimInterface is
        // not checked.
        mUsbConnection = usbManager.openDevice(mUsbDevice);
        if (mUsbConnection != null) {
            mUsbConnection.claimInterface(mUsbInterface, true);
            flag_open = true;
            return true;
        } else {
            Logger.info("mUsbConnection is null ");
            return false;
        }
    }


    /**
     * Writes the whole buffer; any result other than -1 counts as success, even if fewer bytes
     * than txbuf.length were sent.
     */
    public boolean sendData(byte[] txbuf) {
        if (mUsbConnection != null && mOutUsbEndpoint != null) {
            int outcount = mUsbConnection.bulkTransfer(mOutUsbEndpoint, txbuf, txbuf.length, 500);
            if (outcount != -1) {
                return true;
            }
        }else {
            Logger.info("-- sendUsbData: connection and outpoint is null");
        }

        return false;
    }


    /**
     * Reads up to rxbuf.length bytes into rxbuf; only success is returned, not how many bytes
     * arrived.
     */
    public boolean reciveData(byte[] rxbuf) {
        if (mUsbConnection != null && mInUsbEndpoint != null) {
            int incount = mUsbConnection.bulkTransfer(mInUsbEndpoint, rxbuf, rxbuf.length, 500);
            if (incount != -1) {
                return true;
            }
        }else {
            Logger.info("-- reciveUsbData: connection and outpoint is null");
        }
        return false;
    }


    public void close(){
        Logger.info("---- Close UsbDevice -----");
        if(mUsbConnection!=null && mUsbInterface!=null) {
            // The interface is released before the connection is closed.
            mUsbConnection.releaseInterface(mUsbInterface);  //判斷mUsbConnection非空
            if (mUsbConnection != null) {
                mUsbConnection.close();
            }
            mUsbConnection = null;
            mUsbInterface = null;
            mInUsbEndpoint = null;
            mOutUsbEndpoint = null;
            flag_open = false;
            otaProgress = 0;
            // isBoot() reads false after close even for a boot-mode device, until setBoot is
            // called or a new handler is built.
            flag_boot = false;
        }
    }

}
