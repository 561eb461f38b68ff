package com.eltevel.common.jsbridge;

/**
 * Sends a handler's string result back to the page (or a page's response back to Java).
 */
public interface BridgeCallBack {

    void onCallback(String data);
}
