/*
 * Records microphone audio to an AMR file in the current user's voice cache directory, named from
 * the start time. startRecord sets up and starts a MediaRecorder, and stopRecord stops and
 * releases it. getFilePath returns that file's path, and isRecording gates whether stopRecord
 * acts.
 */
package com.eltevel.wechat.utils;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录音工具类
 */

public class AudioRecordUtil {

    private MediaRecorder mRecorder;
    private File voiceDirectory = null; //录音文件保存的路径
    private String fileName; //录音文件名字
    private Context context;
    /**
     * True only between a successful start() and the next stopRecord. stopRecord does nothing
     * while it is false.
     */
    private boolean isRecording = false;//是否准备就绪,录音录制启动

    public AudioRecordUtil(Context context) {
        this.context = context;
    }

    /**
     * 开始录音 使用amr格式
     * 录音文件保存在当前用户的语音缓存目录下面
     */
    public boolean startRecord() {

        //初始化录音
        initRecorder();
        try {
            //准备录制
            mRecorder.prepare();
            //开始录制
            mRecorder.start();
            //标注准备就绪,录音开启
            isRecording = true;
            return true;
        } catch (RuntimeException e) {
            // Any failure to prepare or start is treated as missing microphone permission: the
            // recorder is released and a toast tells the user.
            showRequest();
        } catch (IOException e) {
            e.printStackTrace();
            showRequest();
        }
        return false;
    }

    private void showRequest() {
        stopRecord();
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        ActivityUtil.showToast("语音权限未开启");
    }

    /**
     * 初始化录音
     */
    private void initRecorder() {
        //创建录音文件存放路径
        String currentUserId = Cache.getConstant(context, "userId");
        voiceDirectory = ImageLoaderUtil.getInstance().getVoiceCacheDir(currentUserId);//目录在缓存目录下
        if (!voiceDirectory.exists()) {
            voiceDirectory.mkdir();//创建文件夹
        }

        //创建文件名字,按照时间创建
        fileName = getCurrentDate();

        //用MediaRecorder 进行录制
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setOutputFile(voiceDirectory.getAbsolutePath() + "/" + fileName + ".amr");//amr格式"
            //设置MediaRecorder的音频源为麦克风
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //设置输出格式为amr
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            //设置文件编码
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        } catch (RuntimeException e) {
            showRequest();
        }
    }

    /**
     * 创建文件名字
     */
    private String getCurrentDate() {
        // The file name is the current time to the second, in the form yyyy_MM_dd_HHmmss.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        return format.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 录制完毕停止录音
     */
    public void stopRecord() {
        if (mRecorder != null && isRecording) {
            try {
                // stop() throws when no valid audio was captured, for example right after start.
                // The partial file is then deleted, and the recorder is still released and the
                // flag cleared.
                mRecorder.stop();
            } catch (Exception e) {
                deleteOldFile();
            }
            mRecorder.release();//结束录制
            mRecorder = null;
            isRecording = false;
        }
    }

    /**
     * 删除老文件
     *
     */
    public void deleteOldFile() {
        File file = new File(voiceDirectory.getAbsolutePath() + "/" + fileName + ".amr");
        file.delete();
    }

    /**
     * 获取录音文件的存放路径
     *
     * @return
     */
    public String getFilePath() {
        // Valid only after startRecord has set the directory and file name. It points at the most
        // recent recording.
        return voiceDirectory.getAbsolutePath() + "/" + fileName + ".amr";
    }

    /**
     * 是否准备就绪
     */
    public boolean isRecording() {
        return isRecording;
    }

}
