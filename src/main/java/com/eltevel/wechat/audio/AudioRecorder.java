/*
 * Captures 16-bit mono microphone audio at 8000 Hz on its own thread and hands each 160-sample
 * frame to the AMR codec. After each frame it posts the volume level, 0 to 5, as message 2 to the
 * recording handler. A read error code is posted instead and ends the loop.
 */
package com.eltevel.wechat.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

/**
 * 音频录制类
 */
public class AudioRecorder implements Runnable, Supporter.OnOffSwitcher {
    private short[] audioBuffer;
    private AudioRecord audioRecord;

    private Handler handler;
    private Thread runningThread;
    volatile boolean isRecording;

    private static String TAG = "AudioRecorder";
    final static int SAMPLE_RATE = 8000; //声音采样频率
    final static int FRAME_SIZE = 160; // the length of a PCM frame

    AmrCodec mAmrCodec;


    public void setCodec(AmrCodec codec) {
        this.mAmrCodec = codec;
    }

    public void setRecordHandler(Handler mHandler) {
        this.handler = mHandler;
    }

    @Override
    public void start() {
        if (isRecording) {
            return;
        }
        // The buffer is sized from the platform minimum in bytes, halved for shorts. Reads take
        // 160 samples at a time, which is 20 ms at 8000 Hz.
        int mBufferSize = AudioRecord.getMinBufferSize(AudioRecorder.SAMPLE_RATE,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                AudioRecorder.SAMPLE_RATE,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                mBufferSize);

        audioBuffer = new short[mBufferSize / 2]; // short 占 2 个字节

        try {
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            // Releases the native recorder before rethrowing and leaves isRecording false, so the
            // caller can report the failure.
            audioRecord.release();
            throw e;
        }
        isRecording = true;
        runningThread = new Thread(this); // 当前对象 线程开启
        runningThread.start(); // run() 开始工作
    }

    @Override
    public void stop() {
        if (runningThread == null) {
            return;
        }
        isRecording = false;
        // Joining before release() ensures run() is no longer reading from a released recorder or
        // feeding the codec once stop() returns.
        runningThread.interrupt();
        try {
            runningThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        runningThread = null;
        audioRecord.release(); // 释放资源
    }

    @Override
    public void run() {
        int size;
        while (isRecording) {
            size = audioRecord.read(audioBuffer, 0, FRAME_SIZE);
            if (size == AudioRecord.ERROR_INVALID_OPERATION || size == AudioRecord.ERROR_BAD_VALUE) {
                isRecording = false;
                handler.sendEmptyMessage(size);
            } else {
                mAmrCodec.onPcmFeed(audioBuffer, size);

                //计算录音分贝大小并发送到VolumeView更新音量大小
                if (isRecording) {
                    int db = calculateRealVolume(audioBuffer);
                    Message msg = handler.obtainMessage(2);
                    // Maps decibels to a 0 to 5 level. A peak of 3000 gives about 73 dB and level
                    // 3. A full-scale peak of 32767 gives about 94 dB, which is above 90, so level
                    // 5.
                    msg.arg1 = db > 90 ? 5 : db / 20;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * 计算分贝值
     */
    private int calculateRealVolume(short[] buffer) {
        short max = 0;
        for (short s : buffer) {
            if (s >= max) { // 记录最大值 在数组中
                max = s;
            }
        }
        // Only positive peaks count, so a silent or all-negative buffer reads as 0.
        if (max > 0) { // 有值 max判断一下
            double x = max / 0.6; //相对编码值为0.6
            double dbValue = 20 * Math.log10(x);
            return (int) dbValue;
        }
        return 0;
    }
}
