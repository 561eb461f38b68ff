// Stand-in for the iFlytek MSC speech SDK (vendor jar + native libs, not served): a recognition error with its code.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    /** The code the stand-in recognizer reports: the speech service cannot be reached. */
    public static final int ERROR_NO_SERVICE = 20001;

    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
