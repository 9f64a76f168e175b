package com.wellenor.android.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Encodes the microphone to AAC LC, 44.1 kHz mono. While recording, a capture thread reads 16-bit
 * PCM from an AudioRecord and queues each chunk to the codec; the AudioRecord is released when the
 * recording stops.
 */
public class MediaAudioEncoder extends MediaEncoder {

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 1;
    private static final int BIT_RATE = 64000;
    // samples read and queued at a time: one AAC frame, about 23 ms
    private static final int SAMPLES_PER_CHUNK = 1024;
    private static final int BYTES_PER_SAMPLE = 2;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    protected MediaFormat createFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        return format;
    }

    @Override
    protected void onStartRecording() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        }, "AudioCapture").start();
    }

    /**
     * Runs while the encoder records; if the microphone fails, the encoder is stopped so that the
     * muxer does not wait for it. Times count the samples read since the first chunk, so chunks
     * follow each other exactly even when reads come in bursts.
     */
    private void capture() {
        AudioRecord audioRecord = null;
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            int chunkSize = SAMPLES_PER_CHUNK * BYTES_PER_SAMPLE;
            // room for several chunks, so a late read does not lose sound
            int bufferSize = Math.max(minBufferSize, chunkSize * 8);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            audioRecord.startRecording();

            byte[] chunk = new byte[chunkSize];
            long startUs = -1;
            long samples = 0;
            while (isRecording()) {
                int read = audioRecord.read(chunk, 0, chunk.length);
                if (read < 0) {
                    throw new IllegalStateException("AudioRecord read error " + read);
                }
                if (read == 0) {
                    continue;
                }
                int readSamples = read / BYTES_PER_SAMPLE;
                if (startUs < 0) {
                    // the first chunk ended being recorded just now
                    startUs = System.nanoTime() / 1000L - samplesToUs(readSamples);
                }
                encode(chunk, 0, read, startUs + samplesToUs(samples));
                samples += readSamples;
            }
        } catch (RuntimeException e) {
            Log.e("", "capture:", e);
        } finally {
            if (audioRecord != null) {
                try {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                } catch (IllegalStateException e) {
                    Log.w("", "stop:", e);
                }
                audioRecord.release();
            }
        }
        // ends the encoder if the capture ended on an error; does nothing after a stop request
        stopRecording();
    }

    private static long samplesToUs(long samples) {
        return samples * 1000000L / SAMPLE_RATE;
    }
}
