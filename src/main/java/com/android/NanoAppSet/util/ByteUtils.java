/*
 * Stateless byte helpers for hex formatting, UTF-8 decoding, splitting an int into bytes and
 * searching an array for a byte.
 */
package com.android.NanoAppSet.util;

import java.io.UnsupportedEncodingException;

public class ByteUtils {

    /**
     * The first size bytes become lowercase hex pairs, each followed by a comma, so {0x0A,
     * (byte)0xFF} gives "0a,ff,"; size is clamped to the array length, and zero or a negative size
     * gives "".
     */
    public static String toHexString(byte[] bytes, int size) {
        if (size > bytes.length) size = bytes.length;
        String ret = "";
        for (int i = 0; i < size; i++) {
            ret += String.format("%02x,", bytes[i]);
        }
        return ret;
    }

    public static String bytesToString(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return "123";
    }


    // Big-endian: most significant byte first
    public static byte[] intToBytes(int number) {
        int size = 4;
        byte[] arr = new byte[size];
        for (int i = 0; i < size; i++) {
            // The shift runs from 24 at i=0 down to 0 at i=3, so 0x01020304 gives {1,2,3,4}; the
            // cast keeps only the low eight bits.
            int offset = (arr.length - 1 - i) * 8;
            arr[i] = (byte) ((number >> offset));
        }
        return arr;
    }

    // Returns -1 when the byte is not found
    public static int indexOf(byte[] source, int start, byte ch) {
        for (int i = start; i < source.length; i++) {
            if (source[i] == ch) return i;
        }
        return -1;
    }
}
