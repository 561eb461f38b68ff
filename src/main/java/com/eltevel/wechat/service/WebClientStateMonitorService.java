/*
 * Polls the server once per start command to ask whether a web client is online. When the answer
 * is "true" it makes the cached onlineWebClientId match the current userId and broadcasts state 0.
 * Any other answer removes that entry and broadcasts state 1. The service cannot be bound.
 */
package com.eltevel.wechat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.OneValueResult;
import com.eltevel.wechat.utils.Cache;

public class WebClientStateMonitorService extends Service {

	public static final String ACTION = "com.eltevel.wechat.service.WebClientStateMonitorService";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command triggers one asynchronous poll, so this returns before the result
		// arrives through the observer.
		checkWebClientState();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void checkWebClientState(){

		// Completion and errors are ignored, so a failed poll sends no broadcast and leaves the
		// cache unchanged.
		Api.webOnlinePolling(this).subscribe(new ResultObserver<OneValueResult>() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onNext(OneValueResult value) {
				// A null or any non-"true" value takes the else branch and counts as offline.
				if(TextUtils.equals("true",value.value)){
					String onlineWebClientId = Cache.getConstant(WebClientStateMonitorService.this,"onlineWebClientId","");
					String userId = Cache.getConstant(WebClientStateMonitorService.this,"userId","");
					// The entry is rewritten only when it is empty or differs from userId; for
					// example, a cached "" becomes the current userId.
					if(TextUtils.isEmpty(onlineWebClientId) || !TextUtils.equals(onlineWebClientId,userId)){
						Cache.addConstant(WebClientStateMonitorService.this,"onlineWebClientId",userId);
					}
					sendBroadcast(0);
				}else {
					Cache.removeConstant(WebClientStateMonitorService.this,"onlineWebClientId");
					sendBroadcast(1);
				}
			}

			@Override
			protected void onError(ApiException ex) {

			}
		});
	}

	/**
	 * Sent with Context.sendBroadcast, so it is a global broadcast rather than a
	 * LocalBroadcastManager one; receivers read the int extra "WebClientState".
	 */
	private void sendBroadcast(int state){
		Intent intent = new Intent("com.eltevel.wechat.action.WEB_CLIENT_STATE_CHANGED");
		intent.putExtra("WebClientState",state);
		sendBroadcast(intent);
	}
}
