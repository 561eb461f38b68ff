/*
 * Holds the recording limits in milliseconds and the start/stop and PCM/AMR feed interfaces
 * linking the capture, encode and write stages.
 */
package com.eltevel.wechat.audio;

public class Supporter {

    final static int MAX_RECORD_TIME = 20000;// 录制最大时长
    final static int LAST_RECORD_TIME = 10000;// 剩余多少秒的时候提示用户

    public interface PcmConsumer {
        void onPcmFeed(short[] data, int len);
    }

    public interface AmrConsumer {
        void onAmrFeed(byte[] data, int len);
    }

    public interface OnOffSwitcher {
        void start();

        void stop();
    }
}
