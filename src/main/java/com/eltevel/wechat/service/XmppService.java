/*
 * Keeps the XMPP connection for the app. Login runs on a background thread, and state changes
 * (CONNECTING, CONNECTED, DISCONNECTED with a reason) go to one registered listener on the main
 * thread. Incoming bodies are decrypted with an AES secret from global settings and parsed into
 * MessageVO. Some types become local account-state broadcasts and are acknowledged at once. New
 * chat messages go to MessageProcessService, and their delivery receipt waits for its
 * MESSAGE_PROCESS_FINISHED local broadcast. connectingThread is read and written under the
 * service's monitor, and logout cancels a pending login by clearing that field.
 */
package com.eltevel.wechat.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eltevel.common.utils.CipherUtils;
import com.eltevel.common.utils.SystemTool;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.StringUtil;
import com.eltevel.wechat.xmpp.XmppConnectionListener;
import com.eltevel.wechat.xmpp.XmppException;
import com.eltevel.wechat.xmpp.XmppManager;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

public class XmppService extends Service implements Serializable {
	public static final int CONNECTING = 0;
	public static final int CONNECTED = 1;
	public static final int DISCONNECTED = -1;

	public static final String LOGOUT = "logout";
	public static final String NETWORK_ERROR = "network error";
	public static final String LOGIN_FAILED = "login failed";

	/**
	 * Starts as DISCONNECTED. It changes only in connecting, connectionSucceed and
	 * connectionFailed.
	 */
	private int xmppConnectionState = DISCONNECTED;

	private XmppManager xmppManager;
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * service.
	 */
	private Handler mainHandler = new Handler();
	/**
	 * Non-null while a login attempt runs. The worker compares it with itself to detect that
	 * logout cancelled it.
	 */
	private Thread connectingThread;
	private IBinder xmppBinder = new XmppBinder();
	/**
	 * Holds a single listener, and each registration replaces the previous one.
	 */
	private XmppConnectionListener xmppConnectionListener;
	private ObjectMapper adapter;
	private String aesSecret;

	public void registerXmppConnectionListener(XmppConnectionListener xmppListener) {
		this.xmppConnectionListener = xmppListener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return xmppBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		adapter = new ObjectMapper();
		// Read once at creation and used to decrypt every incoming message body.
		aesSecret = SQLs.getGlobalSettingValueByName("aesSecret");
		registerReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is removed first, so no receipt is sent while logout tears the manager
		// down.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageArchivedReceiver);
		logout();
	}

	private void registerReceiver(){
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.eltevel.wechat.action.MESSAGE_PROCESS_FINISHED");
		localBroadcastManager.registerReceiver(messageArchivedReceiver,intentFilter);
	}

	private BroadcastReceiver messageArchivedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(TextUtils.equals(intent.getAction(),"com.eltevel.wechat.action.MESSAGE_PROCESS_FINISHED")){
				// Reads the same extra keys that postMessageArrived puts on the
				// MessageProcessService intent, plus the processed Message.
				Message message = (Message) intent.getExtras().getSerializable("message");
				String packetId = intent.getExtras().getString("packetId");
				String fromId = intent.getExtras().getString("fromId");
				String toId = intent.getExtras().getString("toId");

				// When the connection is gone, the broadcast is dropped: no receipt is sent and
				// the listener is not told.
				if(xmppManager != null && xmppManager.isAuthenticated()) {

					// The receipt is sent even when message is null; only the listener call needs
					// a non-null message.
					sendReceiptMessage(xmppManager.getXMPPConnection(),fromId,toId,packetId);

					if(xmppConnectionListener != null && message != null)
						xmppConnectionListener.onMessageReceived(message);
				}
			}
		}
	};

	public boolean isAuthenticated() {
		if (xmppManager != null) {
			return xmppManager.isAuthenticated();
		}

		return false;
	}

	/**
	 * A pending login is cancelled under the lock: its thread is interrupted, waited on for at
	 * most 50 ms, and the field is cleared so the worker sees it was superseded. LOGOUT is then
	 * reported directly on the caller's thread, not through mainHandler.
	 */
	public void logout() {
		synchronized (this) {
			if (connectingThread != null) {

				try {

					connectingThread.interrupt();
					connectingThread.join(50);

				} catch (InterruptedException e) {
					Log.d("XmppService",
							"doDisconnect: failed catching connecting thread");
				} finally {
					connectingThread = null;
				}

			}
		}

		if(xmppManager != null){
			xmppManager.logout();
			xmppManager = null;
		}

		connectionFailed(LOGOUT);

	}

	/**
	 * Checks run in order: network, then an existing authenticated session (reported as success),
	 * then an attempt already in progress (ignored).
	 */
	public void login(final String userId) {

		if (!SystemTool.isCheckNet(this)) {
			connectionFailed(NETWORK_ERROR);
			return;
		}

		if ((xmppManager != null) && xmppManager.isAuthenticated()) {
			postConnectionSucceed();
			return;
		}

		if (connectingThread != null) {
			Log.d("XmppService", "a connection is still goign on!");
			return;
		}

		connectingThread = new Thread() {
			@Override
			public void run() {

				try {
					postConnecting();
					XmppManager manager = new XmppManager(XmppService.this);
					// If logout ran between start and here, the worker exits without publishing
					// its manager.
					synchronized (XmppService.this) {
						if (connectingThread != this) {
							return;
						}
						xmppManager = manager;
					}

					// Blocks outside the lock, so logout can run meanwhile.
					boolean loginSuccessful = manager.login(userId);

					boolean cancelled;
					synchronized (XmppService.this) {
						cancelled = connectingThread != this;
					}
					// A cancelled attempt logs out its own manager and reports nothing, because
					// logout has already reported LOGOUT.
					if (cancelled) {
						manager.logout();
						return;
					}

					if (loginSuccessful) {
						postConnectionSucceed();
					} else {
						postConnectionFailed(LOGIN_FAILED);
					}

				} catch (XmppException e) {
					// The cause is appended on a new line, for example "connect failed\nTimeout".
					String errorMessage = e.getLocalizedMessage();
					if (e.getCause() != null) {
						errorMessage += "\n"
								+ e.getCause().getLocalizedMessage();
					}

					postConnectionFailed(errorMessage);
					e.printStackTrace();
				} finally {
					synchronized (XmppService.this) {
						// The field is cleared only if it still refers to this thread, so a newer
						// attempt started after logout is kept.
						if (connectingThread == this) {
							connectingThread = null;
						}
					}
				}
			}
		};

		connectingThread.start();

	}

	/**
	 * The post* methods hand state changes to the main thread. The plain methods apply them on the
	 * caller's thread.
	 */
	public void postConnecting() {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				connecting();
			}
		});
	}

	public void connecting() {
		xmppConnectionState = CONNECTING;

		if (xmppConnectionListener != null) {
			xmppConnectionListener.connectionStatusChanged(
					xmppConnectionState, "");
		}
	}

	public void postConnectionSucceed() {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				connectionSucceed();
			}
		});
	}

	public void connectionSucceed() {
		xmppConnectionState = CONNECTED;

		if (xmppConnectionListener != null) {
			xmppConnectionListener.connectionStatusChanged(
					xmppConnectionState, "");
		}
	}

	public void postConnectionFailed(final String reason) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				connectionFailed(reason);
			}
		});

	}

	public void connectionFailed(String reason) {
		xmppConnectionState = DISCONNECTED;

		if (xmppConnectionListener != null) {
			xmppConnectionListener.connectionStatusChanged(
					xmppConnectionState, reason);
		}
	}

	/**
	 * Messages whose recipient contains "wechatWeb" are ignored and get no receipt. Type "601"
	 * acts only when its content equals the cached access token. Types "399" and "605" are
	 * acknowledged at once. A message not yet stored is handed to MessageProcessService without a
	 * receipt. A message already stored is only acknowledged, so a redelivery is not processed
	 * twice.
	 */
	public void postMessageArrived(org.jivesoftware.smack.packet.Message jivesoftwareMessage) {
		try {
			String messageJson = CipherUtils.AESDecrypt(aesSecret, jivesoftwareMessage.getBody());
			if(!jivesoftwareMessage.getTo().contains("wechatWeb")){
				MessageVO vo = adapter.readValue(StringUtil.normalizeJsonData(messageJson), MessageVO.class);
				if(TextUtils.equals("601",vo.type)){
					String accessToken = Cache.getConstant(this,"accesstoken");
					if(TextUtils.equals(vo.content,accessToken)){
						Cache.removeConstant(this,"accesstoken");
						sendReceiptMessage(xmppManager.getXMPPConnection(),jivesoftwareMessage.getFrom(),jivesoftwareMessage.getTo(),jivesoftwareMessage.getPacketID());
						sendAccountStateBroadcast(vo.type,getString(R.string.offline_hint));
					}
				}else if(TextUtils.equals("399",vo.type)){
					sendReceiptMessage(xmppManager.getXMPPConnection(),jivesoftwareMessage.getFrom(),jivesoftwareMessage.getTo(),jivesoftwareMessage.getPacketID());
					sendAccountStateBroadcast(vo.type,vo.increments);
				}else if(TextUtils.equals("605",vo.type)){
					sendReceiptMessage(xmppManager.getXMPPConnection(),jivesoftwareMessage.getFrom(),jivesoftwareMessage.getTo(),jivesoftwareMessage.getPacketID());
					Cache.removeConstant(this,"accesstoken");
					sendAccountStateBroadcast(vo.type,vo.content);
				}else if(!SQLs.isMessageExist(new Message(vo))){
					Intent intent = new Intent(this,MessageProcessService.class);
					intent.putExtra("packetId",jivesoftwareMessage.getPacketID());
					intent.putExtra("fromId",jivesoftwareMessage.getFrom());
					intent.putExtra("toId",jivesoftwareMessage.getTo());
					intent.putExtra("messageVo",vo);
					startService(intent);
				}else {
					sendReceiptMessage(xmppManager.getXMPPConnection(),jivesoftwareMessage.getFrom(),jivesoftwareMessage.getTo(),jivesoftwareMessage.getPacketID());
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The addresses are swapped, so the receipt goes back to the original sender. It carries the
	 * original packet id in a DeliveryReceipt extension.
	 */
	private void sendReceiptMessage(XMPPConnection xmppConnection,String fromId,String toId,String packetId){
		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setTo(fromId);
		msg.setFrom(toId);
		msg.setPacketID("");
		msg.addExtension(new DeliveryReceipt(packetId));
		xmppConnection.sendPacket(msg);
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app process see it.
	 */
	private void sendAccountStateBroadcast(String type,String content){
		Intent intent = new Intent("com.eltevel.wechat.action.ACCOUNT_STATE_CHANGED");
		intent.putExtra("type",type);
		intent.putExtra("content",content);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Gives in-process clients a direct reference to the service.
	 */
	public class XmppBinder extends Binder {
		public XmppService getService() {
			return XmppService.this;
		}
	}
}
