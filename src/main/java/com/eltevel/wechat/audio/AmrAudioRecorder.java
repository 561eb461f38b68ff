/*
 * Runs one voice recording at a time as a process-wide singleton. start() opens microphone
 * capture, then starts a countdown timer, the AMR encoder and the file writer, so captured PCM
 * flows from recorder to codec to writer. Capture errors and volume levels come back as Handler
 * messages, and the handler turns them into RecordListener callbacks. The timer keeps elapsed time
 * in duration and forces stop() at the limit. stop() halts every stage, then reports either a
 * too-short error with the file deleted or the finished path and length.
 */
package com.eltevel.wechat.audio;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.eltevel.wechat.utils.FileUtil;

import io.kvh.media.amr.AmrDecoder;

/**
 * 录制的时候的调用
 */
public class AmrAudioRecorder {
    private final static AmrAudioRecorder ourInstance = new AmrAudioRecorder();
    private boolean isRunning; // 是否正在录制
    private String mFilePath; // 要保存的文件路径
    private boolean isMicEnabled = true; // 麦克风是否有声音传送进来
    private boolean initialized; // 方法是否已经初始化

    private AudioRecorder recorder; // 录制音频类
    private AmrCodec amrCodec; // amr编解码类
    private FileWriter fileWriter; // 写入文件的线程类
    private RecordListener listener; // 内部的监听器 对外的

    private RecordCountdownTimer countdownTimer; // 倒计时
    private long duration = 0; // 录制时长

    /**
     * Created together with the singleton when the class loads, so it binds to that thread's
     * Looper, and every listener callback runs there. Codes: -1 too short, -2/-3 the AudioRecord
     * read errors forwarded by AudioRecorder, 0 seconds left, 1 finished, 2 volume level.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == -1) { // 录制时长太短
                // The error paths clear isMicEnabled, so the -1 that their own stop() call posts
                // is not reported as a second error; a later volume message sets the flag again.
                if (isMicEnabled) {
                    listener.onRecordError(msg.what);
                }
            } else if (msg.what == -2 || msg.what == -3) { // 读取录音数据出错
                isMicEnabled = false;
                duration = 0;
                stop();
                FileUtil.deleteFile(mFilePath); // 必须先关掉生产者
                listener.onRecordError(msg.what);
            } else if (msg.what == 0) { // 剩余秒数
                listener.onRecordLastSeconds(msg.arg1);
            } else if (msg.what == 1) { // 录制完成
                long duration = msg.getData().getLong("duration");
                String path = msg.getData().getString("filePath");
                listener.onRecordFinished(duration, path); // duration 录制的时长，path生成文件的路径
            } else if (msg.what == 2) { // 音量变化
                isMicEnabled = true;
                listener.onVolumeChanged(msg.arg1);
            }
        }
    };

    public static AmrAudioRecorder getInstance() {
        return ourInstance;
    }

    private AmrAudioRecorder() {
        countdownTimer = new RecordCountdownTimer(Supporter.MAX_RECORD_TIME,
                1000L);
    }

    public void setRecordListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored while a recording runs; the pipeline is built lazily on the first call and then
     * reused. Capture starts first, so a microphone failure aborts before the timer, encoder or
     * writer start.
     */
    public void start(String filePath) {
        if (isRunning) {
            return;
        }
        this.mFilePath = filePath;
        if (!initialized) {
            init();
        }
        isRunning = true;
        try {
            recorder.start(); // 开始采集
        } catch (Exception e) {
            isMicEnabled = false;
            stop();
            FileUtil.deleteFile(mFilePath); // 必须先关掉生产者
            listener.onRecordError(-2);
            e.printStackTrace();
            return;
        }
        countdownTimer.start(); // 开始计时
        amrCodec.start(); // 开始编码
        fileWriter.start(filePath); // 开始写入
    }

    public void stop() {
        if (!isRunning) { // 没有正在录制
            return;
        }
        isRunning = false;

        recorder.stop(); // 停止录制
        countdownTimer.cancel(); // 停止倒计时
        amrCodec.stop(); // 编码停止
        fileWriter.stop(); // 写入停止

        // duration only advances on timer ticks, so a recording stopped before enough ticks have
        // passed counts as too short: the file is removed and only the -1 code goes out.
        if (duration < 1000) { // 时长太短
            FileUtil.deleteFile(mFilePath);
            handler.sendEmptyMessage(-1);
        } else {
            Message message = handler.obtainMessage(1);
            Bundle bundle = new Bundle();
            bundle.putString("filePath", mFilePath);
            bundle.putLong("duration", duration);
            message.setData(bundle);
            handler.sendMessage(message);
        }
        // Reset so the next recording starts from zero; this recording's values are already copied
        // into the message bundle.
        duration = 0;
    }

    private void init() {
        AmrDecoder.init();
        recorder = new AudioRecorder();
        amrCodec = new AmrCodec();
        fileWriter = new FileWriter();

        recorder.setRecordHandler(handler);
        amrCodec.setFileWriter(fileWriter);
        recorder.setCodec(amrCodec);

        initialized = true;
    }

    /**
     * 录制状态监听
     */
    public interface RecordListener {

        void onRecordError(int code);

        void onRecordLastSeconds(int seconds);

        void onRecordFinished(long duration, String filePath);

        void onVolumeChanged(int v);
    }

    /**
     * 专用录制倒计时
     */
    private class RecordCountdownTimer extends CountDownTimer {
        RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) { // 每秒走完一次会调用
            // 还剩Supporter.LAST_RECORD_TIME时间时，发送倒计时秒数
            if (millisUntilFinished <= Supporter.LAST_RECORD_TIME) {
                Message message = handler.obtainMessage(0); // 发送倒计时
                message.arg1 = (int) (millisUntilFinished / 1000);
                handler.sendMessage(message);
            }
            duration = Supporter.MAX_RECORD_TIME - millisUntilFinished; // 已经走了多少时间
        }

        @Override
        public void onFinish() {
            // Records the full limit as the length before the automatic stop that reports it.
            duration = Supporter.MAX_RECORD_TIME;
            stop();
        }
    }
}
