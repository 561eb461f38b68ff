/*
 * Relays a web client state broadcast to every non-null listener in a shared static list, which
 * callers must fill before broadcasts arrive. The state arrives as an int extra where 0 means
 * online and 1 means offline; an offline report also stops the polling monitor service.
 */
package com.eltevel.wechat.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.eltevel.common.utils.PollingUtil;
import com.eltevel.wechat.service.WebClientStateMonitorService;

import java.util.ArrayList;

/**
 * Web客户端状态变化广播
 */
public class WebClientStateReceiver extends BroadcastReceiver {

    /**
     * Shared by every receiver instance; callers add and remove listeners on this list directly.
     */
    public static ArrayList<WebClientStateChangeListener> mListeners = new ArrayList<WebClientStateChangeListener>();

    /**
     * Web版微信状态
     */
    public static final int online = 0;
    public static final int offline = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        // A broadcast without extras yields 0, so it is treated as online.
        int state = bundle == null ? 0 : bundle.getInt("WebClientState");
        // With an empty list nothing happens, so an offline report does not stop polling either.
        if (TextUtils.equals(action, "com.eltevel.wechat.action.WEB_CLIENT_STATE_CHANGED") && !mListeners.isEmpty()) {
            for (WebClientStateChangeListener listener : mListeners) {
                if (listener == null)
                    continue;
                if (state == WebClientStateReceiver.online) {
                    listener.onWebClientOnline();
                } else if (state == WebClientStateReceiver.offline) {
                    listener.onWebClientOffline();
                    // Runs once per non-null listener, so two listeners stop the service twice.
                    PollingUtil.stopPollingService(context, WebClientStateMonitorService.class,
                            "com.eltevel.wechat.service.WebClientStateMonitorService");
                }
            }
        }
    }

    public interface WebClientStateChangeListener {
        /**
         * Web客户端上线
         */
        void onWebClientOnline();

        /**
         * Web客户端下线
         */
        void onWebClientOffline();
    }

}
