package com.eltevel.wechat.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import com.eltevel.wechat.audio.AmrAudioRecorder;
import com.eltevel.wechat.utils.FileUtil;

import java.io.File;

/**
 * Press-and-hold voice button. Pressing reports onStartRecord; the host checks the microphone
 * permission and calls enableRecord, which starts recording while the finger is still down.
 * Releasing ends the recording and reports the .amr file with its length in ms; sliding up past the
 * button and releasing cancels it, and so does stopRecording. The recorder itself stops at 20 s
 * and rejects recordings under 1 s.
 */
public class RecordButton extends AppCompatButton implements AmrAudioRecorder.RecordListener {
    private static final String TEXT_NORMAL = "按住 说话";
    private static final String TEXT_RECORDING = "松开 结束";
    private static final String TEXT_CANCEL = "松开手指，取消发送";
    private OnFinishedRecordListener finishedListener;
    private boolean isTouching;
    private boolean isRecording;
    private boolean isCanceled;

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText(TEXT_NORMAL);
        }
    }

    public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
        this.finishedListener = listener;
    }

    /**
     * Starts recording if the button is still held (the permission may have been granted through a
     * dialog after the finger left it).
     */
    public void enableRecord() {
        if (!isTouching || isRecording) {
            return;
        }
        File dir = getContext().getExternalFilesDir("voice");
        if (dir == null) {
            dir = new File(getContext().getFilesDir(), "voice");
        }
        dir.mkdirs();
        isRecording = true;
        isCanceled = false;
        AmrAudioRecorder recorder = AmrAudioRecorder.getInstance();
        recorder.setRecordListener(this);
        recorder.start(new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath());
    }

    /**
     * Ends a running recording without sending it (the screen is left).
     */
    public void stopRecording() {
        isTouching = false;
        setText(TEXT_NORMAL);
        setPressed(false);
        if (isRecording) {
            isCanceled = true;
            AmrAudioRecorder.getInstance().stop();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                isCanceled = false;
                setPressed(true);
                setText(TEXT_RECORDING);
                if (finishedListener != null) {
                    finishedListener.onStartRecord();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                isCanceled = event.getY() < -getHeight();
                setText(isCanceled ? TEXT_CANCEL : TEXT_RECORDING);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean cancel = isCanceled || event.getAction() == MotionEvent.ACTION_CANCEL;
                isTouching = false;
                setPressed(false);
                setText(TEXT_NORMAL);
                if (isRecording) {
                    isCanceled = cancel;
                    AmrAudioRecorder.getInstance().stop();
                }
                break;
        }
        return true;
    }

    @Override
    public void onRecordError(int code) {
        isRecording = false;
        if (isCanceled) {
            return;
        }
        Toast.makeText(getContext(), code == -1 ? "说话时间太短" : "录音失败，请检查录音权限", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordLastSeconds(int seconds) {
        if (isTouching && !isCanceled) {
            setText("还可以说" + seconds + "秒");
        }
    }

    @Override
    public void onRecordFinished(long duration, String filePath) {
        isRecording = false;
        if (isCanceled) {
            FileUtil.deleteFile(filePath);
        } else if (finishedListener != null) {
            finishedListener.onFinishedRecord(filePath, duration);
        }
        if (isTouching) {
            // Stopped at the longest length while still held.
            setText(TEXT_NORMAL);
        }
    }

    @Override
    public void onVolumeChanged(int v) {
    }

    public interface OnFinishedRecordListener {
        void onStartRecord();

        void onFinishedRecord(String audioPath, long audioTime);
    }
}
