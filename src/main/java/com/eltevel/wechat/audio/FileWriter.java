package com.eltevel.wechat.audio;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AMR frames of one recording to a .amr file: the "#!AMR\n" header, then each frame as
 * it arrives. stop() flushes and closes the file, so the caller may read or delete it right after.
 */
public class FileWriter implements Supporter.AmrConsumer {
    private static final byte[] AMR_HEADER = {'#', '!', 'A', 'M', 'R', '\n'};
    private OutputStream out;

    public synchronized void start(String filePath) {
        stop();
        try {
            out = new BufferedOutputStream(new FileOutputStream(filePath));
            out.write(AMR_HEADER);
        } catch (IOException e) {
            e.printStackTrace();
            out = null;
        }
    }

    @Override
    public synchronized void onAmrFeed(byte[] data, int len) {
        if (out == null) {
            return;
        }
        try {
            out.write(data, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void stop() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        out = null;
    }
}
