// Stand-in for the iFlytek MSC speech SDK (vendor jar + native libs, not served): one recognition result as the service's JSON text.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
