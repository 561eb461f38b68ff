// Stand-in for io.kvh.media.amr (an opencore-amr JNI wrapper; its native library is not served): without the native
// AMR-NB encoder each 160-sample PCM frame becomes one AMR "no data" frame (1 byte, frame type 15), so files keep
// the AMR frame layout and their 20 ms per frame duration but carry no sound.
package io.kvh.media.amr;

public class AmrEncoder {

    private static final byte NO_DATA_FRAME = (byte) ((15 << 3) | 0x04);

    public static void init(int dtx) {
    }

    /** Writes one frame for the PCM frame in {@code in} to {@code out}; returns the bytes written. */
    public static int encode(int mode, short[] in, byte[] out) {
        out[0] = NO_DATA_FRAME;
        return 1;
    }

    public static void exit() {
    }
}
