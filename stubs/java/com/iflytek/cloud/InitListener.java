// Stand-in for the iFlytek MSC speech SDK (vendor jar + native libs, not served): told when the recognizer is set up (0 = ok).
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
