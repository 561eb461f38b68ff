/*
 * Hosts web pages with a two-way message bridge between page script and Java. A script installs
 * window.WebViewJavascriptBridge once per page, both after each load and in front of every message
 * Java sends. Page messages arrive on a WebView thread through JsInterface and move to the UI
 * thread. There handlePageMessage routes each one to a waiting Java callback or to a registered or
 * default handler. Java messages are built in callHandler and evaluated on the UI thread by
 * dispatchToPage, and pending Java callbacks wait in responseCallbacks until the page answers.
 */
package com.eltevel.common.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView with a page <-> Java message bridge. The page gets window.WebViewJavascriptBridge
 * (registerHandler, callHandler, send, init) once each page has loaded; its messages reach Java
 * through the "AndroidBridge" JavaScript interface, and Java's messages reach the page through
 * evaluateJavascript. A message is a JSON object with handlerName, data and callbackId, or
 * with responseId and responseData when it answers an earlier callbackId.
 */
public class BridgeWebView extends WebView {

    /**
     * Lets the host take over navigation to a new page URL; returning true means it handled it.
     */
    public interface Listener {
        /**
         * Called from shouldOverrideUrlLoading when a listener is set; returning false lets the
         * WebView load the URL itself.
         */
        boolean onCustomProcessPageRequest(String pageUrl);
    }

    /**
     * Java side of a named (or the default) bridge handler.
     */
    public interface BridgeHandler {
        void handler(String data, BridgeCallBack function);
    }

    private static final String TAG = "BridgeWebView";
    private static final String JS_INTERFACE = "AndroidBridge";
    /**
     * The guard at its start makes repeated runs on one page do nothing, so the script can run
     * both after each load and in front of every Java message, and only its first run on a page
     * fires WebViewJavascriptBridgeReady. Page callbacks are kept under ids like cb_1_ plus the
     * time and are deleted when their answer arrives.
     */
    private static final String BRIDGE_JS = "(function(){"
            + "if(window.WebViewJavascriptBridge){return;}"
            + "var handlers={},callbacks={},uid=1,defaultHandler=null;"
            + "function post(m){" + JS_INTERFACE + ".postMessage(JSON.stringify(m));}"
            + "function send(n,d,cb){var m={data:d};if(n){m.handlerName=n;}"
            + "if(cb){var id='cb_'+(uid++)+'_'+new Date().getTime();callbacks[id]=cb;m.callbackId=id;}post(m);}"
            + "window.WebViewJavascriptBridge={"
            + "init:function(h){defaultHandler=h;},"
            + "registerHandler:function(n,h){handlers[n]=h;},"
            + "callHandler:function(n,d,cb){send(n,d,cb);},"
            + "send:function(d,cb){send(null,d,cb);},"
            + "_handleMessageFromNative:function(s){var m=JSON.parse(s);"
            + "if(m.responseId){var c=callbacks[m.responseId];if(c){delete callbacks[m.responseId];c(m.responseData);}return;}"
            + "var r=function(){};if(m.callbackId){var cid=m.callbackId;r=function(d){post({responseId:cid,responseData:d});};}"
            + "var h=m.handlerName?handlers[m.handlerName]:defaultHandler;if(h){h(m.data,r);}}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady',false,false);"
            + "document.dispatchEvent(e);})();";

    /**
     * Read only on the UI thread in handlePageMessage; registerHandler with a null handler removes
     * the name.
     */
    private final Map<String, BridgeHandler> handlers = new HashMap<String, BridgeHandler>();
    /**
     * Keyed by the callbackId sent to the page; guarded by its own lock because callHandler may
     * run on any thread, and each entry stays until the page answers that id.
     */
    private final Map<String, BridgeCallBack> responseCallbacks = new HashMap<String, BridgeCallBack>();
    private BridgeHandler defaultHandler;
    private Listener listener;
    private boolean logging;
    /**
     * Only changed inside the responseCallbacks lock, so ids stay distinct across threads.
     */
    private long uniqueId;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // The WebView calls this object's methods on a background thread, which is why postMessage
        // hops to the UI thread.
        addJavascriptInterface(new JsInterface(), JS_INTERFACE);
        setWebViewClient(new BridgeWebViewClient());
    }

    public void enableLogging() {
        logging = true;
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler == null) {
            handlers.remove(handlerName);
        } else {
            handlers.put(handlerName, handler);
        }
    }

    /**
     * Calls the page's handler registered under handlerName; the page's answer goes to callBack.
     */
    public void callHandler(String handlerName, String data, BridgeCallBack callBack) {
        JSONObject message = new JSONObject();
        try {
            if (handlerName != null) {
                message.put("handlerName", handlerName);
            }
            message.put("data", data);
            if (callBack != null) {
                String callbackId;
                // The id is stored before the message leaves, so an answer can never arrive ahead
                // of its callback; e.g. the first such call sends java_cb_1_ followed by the
                // current time in milliseconds.
                synchronized (responseCallbacks) {
                    callbackId = "java_cb_" + (++uniqueId) + "_" + System.currentTimeMillis();
                    responseCallbacks.put(callbackId, callBack);
                }
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        dispatchToPage(message);
    }

    /**
     * Sends data to the page's default handler (set there with WebViewJavascriptBridge.init).
     */
    public void send(String data) {
        send(data, null);
    }

    public void send(String data, BridgeCallBack callBack) {
        callHandler(null, data, callBack);
    }

    private void dispatchToPage(JSONObject message) {
        // Prepending the bridge script makes delivery work even before onPageFinished has run;
        // quote turns the JSON text into a JavaScript string literal that the page parses back.
        final String js = BRIDGE_JS
                + "window.WebViewJavascriptBridge._handleMessageFromNative("
                + JSONObject.quote(message.toString()) + ");";
        if (logging) {
            Log.d(TAG, "to page: " + message);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(js, null);
            }
        });
    }

    private void runOnUiThread(Runnable runnable) {
        // On the main thread the script is evaluated before the call returns; from other threads
        // it is queued with View.post, because WebView calls belong on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /**
     * Handles one message from the page on the UI thread.
     */
    void handlePageMessage(String json) {
        if (logging) {
            Log.d(TAG, "from page: " + json);
        }
        JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            Log.w(TAG, "bad bridge message: " + json);
            return;
        }
        // A responseId means the page answers one of our callHandler calls; an answer with an
        // unknown or already used id is dropped.
        String responseId = message.optString("responseId", null);
        if (responseId != null) {
            BridgeCallBack callBack;
            synchronized (responseCallbacks) {
                callBack = responseCallbacks.remove(responseId);
            }
            if (callBack != null) {
                // isNull turns a missing or JSON null responseData into Java null; other values
                // arrive as text.
                callBack.onCallback(message.isNull("responseData") ? null : message.optString("responseData"));
            }
            return;
        }
        final String callbackId = message.optString("callbackId", null);
        // Given to every handler, but it answers only when the page sent a callbackId. Putting
        // null data removes the responseData key, so the page callback then receives undefined.
        BridgeCallBack response = new BridgeCallBack() {
            @Override
            public void onCallback(String data) {
                if (callbackId == null) {
                    return;
                }
                JSONObject answer = new JSONObject();
                try {
                    answer.put("responseId", callbackId);
                    answer.put("responseData", data);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                dispatchToPage(answer);
            }
        };
        String handlerName = message.optString("handlerName", null);
        // No handlerName selects the default handler; a name without a registered handler gets no
        // answer, so a page callback waiting on it is never called.
        BridgeHandler handler = handlerName == null ? defaultHandler : handlers.get(handlerName);
        String data = message.isNull("data") ? null : message.optString("data");
        if (handler != null) {
            handler.handler(data, response);
        } else if (logging) {
            Log.w(TAG, "no handler for " + handlerName);
        }
    }

    private class JsInterface {
        @JavascriptInterface
        public void postMessage(final String json) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handlePageMessage(json);
                }
            });
        }
    }

    private class BridgeWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (listener != null) {
                return listener.onCustomProcessPageRequest(url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Each new page starts without the bridge, so it is injected again after every
            // finished load.
            view.evaluateJavascript(BRIDGE_JS, null);
        }
    }
}
