// Stand-in for io.kvh.media.amr (an opencore-amr JNI wrapper; its native library is not served): the decoder state.
package io.kvh.media.amr;

public class AmrDecoder {

    /** Returns a handle for a decoder state; there is no native decoder behind it. */
    public static long init() {
        return 1L;
    }
}
