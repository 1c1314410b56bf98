/*
 * Checks that testSupportedCaptureRates keeps only the rates at which Robolectric's shadow
 * AudioRecord both opens and reads data. A source provider, chosen per recording by its sample
 * rate, makes reads at 44100 Hz fail, while the other rates get a plain source.
 */
package com.garnerel.audio.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.AudioRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioCaptureSamplerateTesterTest {

    @After
    public void tearDown() {
        // The provider is static on ShadowAudioRecord, so clearing it keeps it from shaping
        // recordings in later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void keepsTheRatesTheMicrophoneRecordsAt() {
        // At 44.1 kHz the microphone opens but gives no data; 1 MHz is beyond what AudioRecord takes.
        ShadowAudioRecord.setSourceProvider(record -> record.getSampleRate() != 44100 ? new AudioRecordSource() {}
                : new AudioRecordSource() {
                    @Override
                    public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                        // Every read at 44100 Hz reports this error code, so that rate counts as
                        // unsupported.
                        return AudioRecord.ERROR_INVALID_OPERATION;
                    }
                });
        // A List equality check is order-sensitive, so the kept rates must stay in input order:
        // 8000, then 48000.
        assertEquals(Arrays.asList(8000, 48000),
                AudioCaptureSamplerateTester.testSupportedCaptureRates(new int[] {8000, 44100, 48000, 1000000}));
    }
}
