package com.eltevel.wechat.audio;

import io.kvh.media.amr.AmrEncoder;

/**
 * AMR-NB encoder between AudioRecorder and FileWriter: takes 8000 Hz mono 16-bit PCM, cuts it into
 * frames of 160 samples (20 ms) and passes each encoded frame on to the writer.
 */
public class AmrCodec implements Supporter.PcmConsumer, Supporter.OnOffSwitcher {
    private static final int MODE_MR122 = 7; // 12.2 kbit/s, 32 bytes per frame
    private final short[] frame = new short[AudioRecorder.FRAME_SIZE];
    private final byte[] encoded = new byte[64];
    private int frameLength;
    private boolean isRunning;
    private FileWriter fileWriter;

    public void setFileWriter(FileWriter fileWriter) {
        this.fileWriter = fileWriter;
    }

    @Override
    public synchronized void start() {
        if (isRunning) {
            return;
        }
        AmrEncoder.init(0);
        frameLength = 0;
        isRunning = true;
    }

    /**
     * Called on the recording thread with its reused buffer, so the samples are copied here. Samples
     * that do not fill a frame wait for the next feed; those left at stop() are dropped.
     */
    @Override
    public synchronized void onPcmFeed(short[] data, int len) {
        if (!isRunning) {
            return;
        }
        int offset = 0;
        while (offset < len) {
            int count = Math.min(len - offset, frame.length - frameLength);
            System.arraycopy(data, offset, frame, frameLength, count);
            frameLength += count;
            offset += count;
            if (frameLength == frame.length) {
                int size = AmrEncoder.encode(MODE_MR122, frame, encoded);
                if (size > 0 && fileWriter != null) {
                    fileWriter.onAmrFeed(encoded, size);
                }
                frameLength = 0;
            }
        }
    }

    @Override
    public synchronized void stop() {
        if (!isRunning) {
            return;
        }
        isRunning = false;
        AmrEncoder.exit();
    }
}
