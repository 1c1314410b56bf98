/*
 * Reads a USB device's raw descriptors and turns them into name/value rows describing its audio
 * support: device class, UAC version, channel counts per bit depth, and sample rates.
 * parseUsbAudioDevice opens the device and passes the bytes to parseDescriptors, which walks the
 * descriptors in order and remembers the latest interface's protocol and subclass for the
 * descriptors after it. UAC1 rates go from format descriptors into per-direction, per-depth
 * arrays, while UAC2 rates collect in the shared uac2SampleRates list from clock source, rate
 * control and endpoint descriptors. buildDisplayInfo then fills mBaseInfoData, which each parse
 * clears and returns.
 */
package com.garnerel.audio.util;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.garnerel.audio.bean.NameValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class UsbAudioDescriptorParser {

  private static final int EP_GENERAL = 0x01;
  private static final int SAMPLING_FREQ_CONTROL = 0x02;
  private static final int CLOCK_SOURCE = 0x0A;

  private static final int CS_ENDPOINT = 0x25;

  private static final int UAC2_CLOCK_SOURCE_MIN_LENGTH = 8;
  private static final int UAC2_SAMPLE_RATE_CONTROL_MIN_LENGTH = 10;

  private int clockSourceId = -1;
  /**
   * Rates from every UAC2 descriptor of the device, for both directions together; it may hold
   * duplicates, which displaySampleRates removes.
   */
  private List<Integer> uac2SampleRates = new ArrayList<>();
  
  /**
   * parseUsbAudioDevice clears and refills this same list instance on each call, so a caller
   * holding an earlier result sees it change.
   */
  private List<NameValue> mBaseInfoData = new ArrayList<>();
  
  public List<NameValue> parseUsbAudioDevice(UsbDevice device, Context context) {
    // 清空上次解析的数据
    mBaseInfoData.clear();
    uac2SampleRates.clear();

    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    UsbDeviceConnection connection = usbManager.openDevice(device);
    
    // When openDevice gives null, nothing is parsed and the cleared, empty list is returned.
    if (connection != null) {
      byte[] rawDescriptors = connection.getRawDescriptors();
      if (rawDescriptors != null) {
        parseDescriptors(rawDescriptors);
      }
      connection.close();
    }
    
    return mBaseInfoData;
  }

  private void parseDescriptors(byte[] rawDescriptors) {
    int usbAudioProtocolVersion = 1;
    int interfaceProtocol = 0x00;
    int interfaceSubclass = 0;
    int terminalType = 0;
    int streamIndex = 0;
    int index = 0;

    boolean hasHIDInterface = false;
    boolean hasAudioInterface = false;

    // For each direction and depth, slot 0 holds the channel count, slot 1 (UAC1 only) the rate
    // count and slots from 2 the rates; 100 slots fit the at most 82 rates that a 255-byte
    // descriptor can hold.
    int[] sampleRates16PCMPlayBack = new int[100];
    int[] sampleRates24PCMPlayBack = new int[100];
    int[] sampleRates32PCMPlayBack = new int[100];
    int[] sampleRates16PCMRecord = new int[100];
    int[] sampleRates24PCMRecord = new int[100];
    int[] sampleRates32PCMRecord = new int[100];
    // Indexed by terminal ID: 2 for an input terminal (a playback stream links to it), 3 for an
    // output terminal (record).
    short[] terminalTypes = new short[256];

    Arrays.fill(sampleRates16PCMPlayBack, 0x0);
    Arrays.fill(sampleRates24PCMPlayBack, 0x0);
    Arrays.fill(sampleRates32PCMPlayBack, 0x0);
    Arrays.fill(sampleRates16PCMRecord, 0x0);
    Arrays.fill(sampleRates24PCMRecord, 0x0);
    Arrays.fill(sampleRates32PCMRecord, 0x0);
    Arrays.fill(terminalTypes, (short)0);

    while (index < rawDescriptors.length) {
      int descriptorLength = rawDescriptors[index] & 0xFF;
      // A zero length would never move index forward, so the walk stops there.
      if (descriptorLength == 0) break;

      int descriptorType = rawDescriptors[index + 1] & 0xFF;

      // 0x04 is a standard interface descriptor; its class, subclass and protocol sit at bytes 5,
      // 6 and 7.
      if (descriptorType == 0x04) {
        // 接口协议，持续作用于后续描述符
        interfaceProtocol = rawDescriptors[index + 7] & 0xFF;
        // 1 for audio control, 2 for audio streaming, 0 for a non-audio interface.
        interfaceSubclass = rawDescriptors[index + 5] == 0x01 ? rawDescriptors[index + 6] : 0;
        // Once any interface reports protocol 0x20 the device is shown as UAC2, even if other
        // interfaces are UAC1.
        if (interfaceProtocol == 0x20) {
          usbAudioProtocolVersion = 2;
        }
      }

      // Runs for every descriptor while the latest interface is 0x20, including that interface
      // descriptor itself, which parseUac2Descriptors ignores.
      if (interfaceProtocol == 0x20) {
        parseUac2Descriptors(rawDescriptors, index, descriptorLength, interfaceProtocol, interfaceSubclass);
      }

      // 0x24 is a class-specific interface descriptor; any one of them marks the device as having
      // audio.
      if (descriptorType == 0x24) {
        byte audioType = rawDescriptors[index + 2];
        hasAudioInterface = true;
        if (interfaceSubclass == 1 && (audioType == 0x02 || audioType == 0x03)) {
          // Stores each terminal's subtype under its ID from byte 3, for the streaming interfaces
          // to look up later.
          terminalTypes[rawDescriptors[index + 3] & 0xFF] = audioType;
        } else if (interfaceSubclass == 2 && audioType == 0x01) {
          // Byte 3 is the linked terminal ID, and an unknown ID gives 0, so its format descriptors
          // are skipped; streamIndex lets the format descriptor that follows read this
          // descriptor's channel count.
          terminalType = terminalTypes[rawDescriptors[index + 3] & 0xFF];
          streamIndex = index;
        } else if (interfaceSubclass == 2 && audioType == 0x02 && (terminalType == 2 || terminalType == 3)) {
          // UAC1 gives channels at 4, the depth at 6, the rate count at 7 and 3-byte rates from 8;
          // UAC2 gives the depth at 5, and its stream's general descriptor the channels at 10.
          int[][] depths = terminalType == 2
                  ? new int[][] {sampleRates16PCMPlayBack, sampleRates24PCMPlayBack, sampleRates32PCMPlayBack}
                  : new int[][] {sampleRates16PCMRecord, sampleRates24PCMRecord, sampleRates32PCMRecord};
          int bits = rawDescriptors[index + (interfaceProtocol == 0x20 ? 5 : 6)] & 0xFF;
          if (bits == 16 || bits == 24 || bits == 32) {
            // 16, 24 and 32 bits map to slots 0, 1 and 2.
            int[] rates = depths[bits / 8 - 2];
            if (interfaceProtocol == 0x20) {
              rates[0] = rawDescriptors[streamIndex + 10] & 0xFF;
            } else {
              rates[0] = rawDescriptors[index + 4] & 0xFF;
              // The count is clamped to the rates the length really holds: a 14-byte descriptor
              // allows (14 - 8) / 3 = 2.
              rates[1] = Math.min(rawDescriptors[index + 7] & 0xFF, (descriptorLength - 8) / 3);
              for (int i = 0; i < rates[1]; i++) {
                int at = index + 8 + i * 3;
                // Rates are 3-byte little-endian: bytes 0x44, 0xAC, 0x00 give 44100.
                rates[i + 2] = (rawDescriptors[at + 2] & 0xFF) << 16 | (rawDescriptors[at + 1] & 0xFF) << 8
                        | rawDescriptors[at] & 0xFF;
              }
            }
          }
        }
      }

      if (descriptorType == 0x21) {
        hasHIDInterface = true;
      }

      index += descriptorLength;
    }

    buildDisplayInfo((byte) usbAudioProtocolVersion, hasHIDInterface, hasAudioInterface,
            sampleRates16PCMPlayBack, sampleRates24PCMPlayBack, sampleRates32PCMPlayBack,
            sampleRates16PCMRecord, sampleRates24PCMRecord, sampleRates32PCMRecord);
  }

  private void parseUac2Descriptors(byte[] rawDescriptors, int index, int descriptorLength, int interfaceProtocol,
                                    int interfaceSubclass) {
    if (interfaceProtocol != 0x20) return;

    int descriptorType = rawDescriptors[index + 1] & 0xFF;
    int descriptorSubtype = rawDescriptors[index + 2] & 0xFF;

    // Clock sources are read in any interface; rate control descriptors only outside audio
    // control, subclass 1.
    if (descriptorType == 0x24) {
      if (descriptorSubtype == CLOCK_SOURCE) {
        parseClockSourceDescriptor(rawDescriptors, index, descriptorLength);
      }
      else if (descriptorSubtype == SAMPLING_FREQ_CONTROL && interfaceSubclass != 1) {
        parseSampleRateControlDescriptor(rawDescriptors, index, descriptorLength);
      }
    }
    else if (descriptorType == CS_ENDPOINT) {
      if (descriptorSubtype == EP_GENERAL) {
        parseEndpointDescriptor(rawDescriptors, index, descriptorLength);
      }
    }
  }

  /**
   * Byte 8 picks the layout. With 0, a min, max and step follow at offsets 9, 13 and 17, so 21
   * bytes are needed. Any other value is the count of 4-byte rates starting at offset 9. The
   * standard 8-byte descriptor has no byte 8 and gives its rates through the attributes alone.
   */
  private void parseClockSourceDescriptor(byte[] rawDescriptors, int index, int descriptorLength) {
    if (descriptorLength < UAC2_CLOCK_SOURCE_MIN_LENGTH) return;

    clockSourceId = rawDescriptors[index + 3] & 0xFF;
    int attributes = rawDescriptors[index + 4] & 0xFF;
    // An 8-byte descriptor has no byte 8, so it counts as 0 and then fails the 21-byte check
    // below.
    int freqControlBm = descriptorLength > 8 ? rawDescriptors[index + 8] & 0xFF : 0;

    if (freqControlBm == 0x00 && descriptorLength >= 21) {
      // 连续范围
      int minFreq = readInt32(rawDescriptors, index + 9);
      int maxFreq = readInt32(rawDescriptors, index + 13);
      int step = readInt32(rawDescriptors, index + 17);

      // 生成采样率列表
      if (minFreq > 0 && maxFreq >= minFreq && step > 0) {
        // For example, min 44100, max 192000 and step 44100 keep 44100, 88200 and 176400.
        addStandardRatesInRange(minFreq, maxFreq, step);
      }
    }
    else if (freqControlBm > 0 && descriptorLength >= 9 + freqControlBm * 4) {
      // 离散采样率
      for (int i = 0; i < freqControlBm; i++) {
        // Rate i sits at offset 9 + 4i, and the length check above ensures all of them fit: 3
        // rates need 21 bytes.
        int freq = readInt32(rawDescriptors, index + 9 + i * 4);
        if (isValidSampleRate(freq)) {
          uac2SampleRates.add(freq);
        }
      }
    }

    // The attribute bits are a fallback only while the shared list is still empty, so rates from
    // any earlier descriptor of the device suppress it.
    if (uac2SampleRates.isEmpty()) {
      if ((attributes & 0x01) != 0)
        addRates(44100, 88200, 176400, 352800);
      if ((attributes & 0x02) != 0)
        addRates(48000, 96000, 192000, 384000);
    }
  }

  private void parseSampleRateControlDescriptor(byte[] rawDescriptors, int index, int descriptorLength) {
    if (descriptorLength < UAC2_SAMPLE_RATE_CONTROL_MIN_LENGTH) return;

    int bNrFreqs = rawDescriptors[index + 5] & 0xFF;

    // The 4-byte rates follow from byte 6, so 3 rates need 6 + 12 = 18 bytes.
    if (bNrFreqs == 0 || descriptorLength < 6 + bNrFreqs * 4) return;

    for (int i = 0; i < bNrFreqs; i++) {
      int freq = readInt32(rawDescriptors, index + 6 + i * 4);
      if (isValidSampleRate(freq)) {
        uac2SampleRates.add(freq);
      }
    }
  }

  private void parseEndpointDescriptor(byte[] rawDescriptors, int index, int descriptorLength) {
    if (descriptorLength < 7) return;

    // A 4-byte rate at offset 3 spans bytes 3 to 6, hence the 7-byte minimum.
    int sampleFreq = readInt32(rawDescriptors, index + 3);
    if (isValidSampleRate(sampleFreq)) {
      uac2SampleRates.add(sampleFreq);
    }
  }

  private void buildDisplayInfo(byte usbAudioProtocol, boolean hasHID, boolean hasAudio,
                                int[] playback16, int[] playback24, int[] playback32,
                                int[] record16, int[] record24, int[] record32) {
    StringBuilder classDesc = new StringBuilder();
    if (hasAudio) classDesc.append("音频");
    if (hasHID) classDesc.append(classDesc.length() > 0 ? "+HID" : "HID");

    if (classDesc.length() > 0) {
      mBaseInfoData.add(new NameValue("Device Class", classDesc.toString()));
    }
    
    mBaseInfoData.add(new NameValue("USB Protocol", usbAudioProtocol == 1 ? "UAC1.0" : "UAC2.0"));

    // Rows come out as Record then Playback depths, then their rates; a direction with no depths
    // gets no depth row.
    displayBitDepthInfo("Record", record16, record24, record32);
    displayBitDepthInfo("Playback", playback16, playback24, playback32);

    displaySampleRates("Record SR", usbAudioProtocol, record16, record24, record32);
    displaySampleRates("Playback SR", usbAudioProtocol, playback16, playback24, playback32);
  }

  private void displayBitDepthInfo(String type, int[] bits16, int[] bits24, int[] bits32) {
    StringBuilder sb = new StringBuilder();
    // With two channels at 16 and 24 bits this builds "2×16bit 2×24bit".
    if (bits16[0] != 0x00)
      sb.append(String.format("%d×16bit ", bits16[0]));
    if (bits24[0] != 0x00)
      sb.append(String.format("%d×24bit ", bits24[0]));
    if (bits32[0] != 0x00)
      sb.append(String.format("%d×32bit", bits32[0]));

    if (sb.length() > 0) {
      mBaseInfoData.add(new NameValue(type, sb.toString().trim()));
    }
  }

  private void displaySampleRates(String type, byte usbAudioProtocol,
                                  int[] rates16, int[] rates24, int[] rates32) {
    StringBuilder sb = new StringBuilder();

    if (usbAudioProtocol == 1) {
      // For UAC1 only the rates of the first depth found, in 16, 24, 32 order, are shown.
      int[] bitRates = (rates16[0] != 0x00) ? rates16 :
              (rates24[0] != 0x00) ? rates24 :
                      (rates32[0] != 0x00) ? rates32 : null;

      if (bitRates != null && bitRates[1] > 0) {
        for (int i = 0; i < bitRates[1]; i++) {
          if (bitRates[i + 2] > 0) {
            sb.append(formatSampleRate(bitRates[i + 2])).append(" ");
          }
        }
      }
    } else {
      // TreeSet sorts ascending and drops duplicates; both directions read the same shared list,
      // so Record SR and Playback SR match.
      Set<Integer> uniqueRates = new TreeSet<>(uac2SampleRates);
      for (int rate : uniqueRates) {
        if (isValidSampleRate(rate)) {
          sb.append(formatSampleRate(rate)).append(" ");
        }
      }

      // With no rate collected, a fixed list of common rates is shown instead.
      if (sb.length() == 0) {
        sb.append("44.1k 48k 88.2k 96k 176.4k 192k 352.8k 384k");
      }
    }

    if (sb.length() > 0) {
      mBaseInfoData.add(new NameValue(type, sb.toString().trim()));
    }
  }

  private int readInt32(byte[] data, int offset) {
    // Little-endian: bytes 0x80, 0xBB, 0x00, 0x00 give 48000.
    return ((data[offset + 3] & 0xFF) << 24) |
            ((data[offset + 2] & 0xFF) << 16) |
            ((data[offset + 1] & 0xFF) << 8) |
            (data[offset] & 0xFF);
  }

  private String formatSampleRate(int rate) {
    // 48000 gives "48k" and 44100 gives "44.1k"; the decimal mark follows the default locale.
    if (rate % 1000 == 0) {
      return String.format("%dk", rate / 1000);
    } else {
      return String.format("%.1fk", rate / 1000.0);
    }
  }

  private void addStandardRatesInRange(int min, int max, int step) {
    int[] standardRates = {44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000};
    for (int rate : standardRates) {
      // A rate is kept only if it lies in range and is reachable from min in whole steps.
      if (rate >= min && rate <= max && (rate - min) % step == 0) {
        uac2SampleRates.add(rate);
      }
    }
  }

  private void addRates(int... rates) {
    for (int rate : rates) {
      if (isValidSampleRate(rate)) {
        uac2SampleRates.add(rate);
      }
    }
  }

  private boolean isValidSampleRate(int rate) {
    // 8 kHz to 1 MHz inclusive; anything outside is dropped wherever rates are collected or shown.
    return rate >= 8000 && rate <= 1000000;
  }
}
