package com.eltevel.common.jsbridge;

/**
 * Handles page messages sent without a handler name: answers with an empty result.
 */
public class DefaultHandler implements BridgeWebView.BridgeHandler {

    @Override
    public void handler(String data, BridgeCallBack function) {
        if (function != null) {
            function.onCallback("");
        }
    }
}
