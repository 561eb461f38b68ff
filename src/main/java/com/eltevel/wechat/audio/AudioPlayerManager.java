/*
 * Plays recorded voice clips through one shared MediaPlayer and routes the output to either
 * loudspeaker or earpiece. play() resets the player, loads a path and prepares it asynchronously.
 * Playback and the caller's AnimationDrawable start once preparation finishes. Both stop on
 * completion, which also calls the caller's listener. The last path, animation and listener are
 * kept, so a routing switch during playback can stop the clip and replay it from the start on the
 * new route.
 */
package com.eltevel.wechat.audio;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.eltevel.wechat.app.MyApp;

import java.io.IOException;

/**
 * Description:音频播放管理类。 1.扬声器和听筒模式切换 2.播放音频和停止
 */

public class AudioPlayerManager {
    private MediaPlayer mediaPlayer;
    private Context context = MyApp.getContext();
    private AudioManager audioManager; // 音频管理器
    private String filePath; // 当前播放的音频文件路径
    private static AudioPlayerManager audioPlayerManager;
    private OnCompletionListener mOnCompletionListener;
    private AnimationDrawable mAnimationDrawable;

    public static AudioPlayerManager getInstance() {
        if (audioPlayerManager == null) {
            synchronized (AudioPlayerManager.class) {
                audioPlayerManager = new AudioPlayerManager();
            }
        }
        return audioPlayerManager;
    }

    private AudioPlayerManager() {
        // Order matters: initAudioManager applies speaker routing, which sets the stream type on
        // mediaPlayer, so the player must already exist.
        initMediaPlayer();
        initAudioManager();
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
    }

    /**
     * 初始化AudioManager对象
     */
    private void initAudioManager() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        changeToSpeakerModeNoStop();
    }

    /**
     * 播放音频
     */
    public void play(String path, AnimationDrawable animationDrawable,
                     OnCompletionListener onCompletionListener) {
        // Stops the previous clip's animation before its reference is replaced, so an earlier
        // message icon is not left animating.
        stopVoiceAnimationDrawable(); // 停止之前的动画
        this.filePath = path;
        this.mOnCompletionListener = onCompletionListener;
        this.mAnimationDrawable = animationDrawable;
        try {
            // reset() returns the player to its idle state after any earlier play or stop, which
            // setDataSource requires.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync(); // 准备一下
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                /**
                 * 准备完成时回调
                 */
                @Override
                public void onPrepared(MediaPlayer mp) {
                    startVoiceAnimationDrawable();
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                /**
                 * 播放完成时回调
                 */
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopVoiceAnimationDrawable();
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // A file that cannot be opened is treated as finished, so callers still run their
            // completion handling.
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion();
            }
        }
    }

    public boolean isPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return true;
        }
        return false;
    }

    /**
     * 音频的输出设置为扬声器
     */
    public void changeToSpeakerMode() {
        // 如果正在播放状态
        if (isPlaying()) {
            // The stream type only takes effect when the player prepares, so a clip that is
            // playing is stopped and replayed from the start to move it to the new output.
            stop();
            // 具体操作
            changeToSpeakerModeNoStop();
            play(filePath, mAnimationDrawable, mOnCompletionListener);
        } else {
            // 具体操作
            changeToSpeakerModeNoStop();
        }
    }

    public void changeToSpeakerModeNoStop() {
        // Normal mode with the speakerphone on sends the voice-call stream to the loudspeaker.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * 音频的输出设置为听筒
     */
    public void changeToEarpieceMode() {
        if (isPlaying()) {
            stop();
            changeToEarpieceModeNoStop();
            play(filePath, mAnimationDrawable, mOnCompletionListener);
        } else {
            changeToEarpieceModeNoStop();
        }
    }

    public void changeToEarpieceModeNoStop() {
        // With the speakerphone off, the voice-call stream goes to the earpiece, and that stream's
        // volume is raised to its maximum.
        audioManager.setSpeakerphoneOn(false);
        // 设置音量
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
    }

    public void stop() {
        // Does nothing unless playing, so a clip that is still preparing keeps going and will
        // start once it is ready.
        if (isPlaying()) {
            try {
                mediaPlayer.stop();
                stopVoiceAnimationDrawable();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 停止播放动画
     */
    private void stopVoiceAnimationDrawable() {
        if (mAnimationDrawable != null) {
            mAnimationDrawable.stop();
            // Leaves the animation resting on frame index 3 instead of whatever frame it stopped
            // on.
            mAnimationDrawable.selectDrawable(3);
        }
    }

    /**
     * 开始播放动画
     */
    private void startVoiceAnimationDrawable() {
        if (mAnimationDrawable != null) {
            mAnimationDrawable.start();
        }
    }

    public interface OnCompletionListener {
        /**
         * 音频播放完的监听
         */
        void onCompletion();
    }
}
