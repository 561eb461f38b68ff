/*
 * Wraps one Smack XMPPConnection for an XmppService, built once in the constructor and reused by
 * every login call. login connects, or reconnects if already connected, then registers the packet
 * and connection listeners and authenticates. The listeners forward non-empty message bodies and
 * connection events to the service's post methods. logout removes the packet listener, disconnects
 * on a background thread and drops the service reference.
 */
package com.eltevel.wechat.xmpp;

import android.text.TextUtils;
import android.util.Log;

import com.eltevel.common.utils.SystemTool;
import com.eltevel.wechat.service.XmppService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class XmppManager implements IXmpp {
	private static final String TAG = "XmppManager";

	private XmppService mService;

	private ConnectionConfiguration mXMPPConfig;
	private XMPPConnection mXMPPConnection;
	private PacketListener mPacketListener;
	private ConnectionListener mConnectionListener;

	public XmppManager(XmppService svr) {
		// Host and port come from the system properties eltevel.xmppHost and eltevel.xmppPort,
		// falling back to the given defaults; the third argument is the service name.
		mXMPPConfig = new ConnectionConfiguration(System.getProperty("eltevel.xmppHost", "xmpp.example"),
				Integer.getInteger("eltevel.xmppPort", 5222), "im.example");
		mXMPPConfig.setCompressionEnabled(true);
		mXMPPConfig.setSASLAuthenticationEnabled(false);

		// SecurityMode.enabled makes Smack use TLS whenever the server offers it, and server
		// certificates are checked against the Android system CA store.
		mXMPPConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		mXMPPConfig.setTruststoreType("AndroidCAStore");
		mXMPPConfig.setTruststorePassword(null);
		mXMPPConfig.setTruststorePath(null);

		mXMPPConnection = new XMPPConnection(mXMPPConfig);
		mService = svr;
	}

	@Override
	public boolean login(String phone) throws XmppException {
		try {
			// An existing connection is closed first, so connect() always starts a fresh stream.
			if (mXMPPConnection.isConnected()) {
				try {
					mXMPPConnection.disconnect();
				} catch (Exception e) {
					throw new XmppException(
							"disconnect to xmpp server failed without exception!");
				}
			}
			mXMPPConnection.connect();

			// connect() can return without throwing and still leave the connection closed, so this
			// state is checked explicitly.
			if (!mXMPPConnection.isConnected()) {
				throw new XmppException(
						"connect to xmpp server failed without exception!");
			}

			// 注册监听connection
			registerMessageListener();
			registerXmppConnectionListener();

			if (!mXMPPConnection.isAuthenticated()) {
				// The username is the phone string, the password is the phone followed by a fixed
				// suffix, and the resource name is fixed.
				mXMPPConnection.login("" + phone, phone + "YOUR_PASSWORD_SUFFIX",
						"examplecorpserver");
			}
		} catch (XmppException e) {
			throw new XmppException(e.getLocalizedMessage(), e.getCause());
		} catch (Exception e) {
			Log.d(TAG, "login(): " + Log.getStackTraceString(e));
			// The rethrown exception carries e's message and e's cause, while the full stack trace
			// appears only in this log line.
			throw new XmppException(e.getLocalizedMessage(), e.getCause());
		}

		// Returns false if login completed without authenticating the session.
		return mXMPPConnection.isAuthenticated();
	}

	private void registerXmppConnectionListener() {
		if (mConnectionListener != null) {
			mXMPPConnection.removeConnectionListener(mConnectionListener);
		}

		mConnectionListener = new ConnectionListener() {

			@Override
			public void reconnectionSuccessful() {
				Log.d(TAG, "reconnectionSuccessful");
				mService.postConnectionSucceed();

			}

			@Override
			public void reconnectionFailed(Exception error) {
				mService.postConnectionFailed(error.getLocalizedMessage());
				Log.d(TAG, "reconnectionFailed");
			}

			@Override
			public void reconnectingIn(int seconds) {
				// A reconnect attempt is reported as connecting only when the network check
				// passes; otherwise the service is told it failed.
				if (SystemTool.isCheckNet(mService)) {
					mService.postConnecting();
				} else {
					mService.postConnectionFailed("network error");
				}
				Log.d(TAG, "reconnectingIn");
			}

			@Override
			public void connectionClosedOnError(Exception error) {
				// 用户在其他地方登录，关闭当前连接
				if (!"stream:error (conflict)".equals(error.getMessage())) {
					mService.postConnectionFailed("connectionClosedOnError");
					Log.d(TAG, "connectionClosedOnError");
				}
			}

			@Override
			public void connectionClosed() {
				Log.d(TAG, "connectionClosed");
			}
		};
		mXMPPConnection.addConnectionListener(mConnectionListener);
	}

	private void registerMessageListener() {
		if (mPacketListener != null) {
			mXMPPConnection.removePacketListener(mPacketListener);
		}

		// The filter accepts every packet, so the type check happens inside the listener.
		PacketFilter filter = new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return true;
			}
		};
		mPacketListener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				if (packet instanceof Message) {
					Message mess = (Message) packet;
					// TextUtils.isEmpty is true for both null and empty bodies, so neither is
					// forwarded.
					if (TextUtils.isEmpty(mess.getBody())) {
						// messages without a body are ignored
					} else {
						mService.postMessageArrived(mess);
					}
				}
			}
		};
		mXMPPConnection.addPacketListener(mPacketListener, filter);
	}

	@Override
	public boolean logout() {
		// remove packetListener
		try {
			// If removal throws, the method returns false, leaving the connection open and
			// mService still set.
			mXMPPConnection.removePacketListener(mPacketListener);
		} catch (Exception e) {
			return false;
		}

		if (mXMPPConnection.isConnected()) {
			// Disconnect on a background thread
			new Thread() {
				public void run() {
					Log.d(TAG, "shutDown thread started");
					mXMPPConnection.disconnect();
					Log.d(TAG, "shutDown thread finished");
				}
			}.start();
		}

		mService = null;
		return true;
	}

	@Override
	public boolean isAuthenticated() {
		// The null check comes first, so a missing connection yields false instead of throwing.
		return mXMPPConnection != null && mXMPPConnection.isConnected()
				&& mXMPPConnection.isAuthenticated();
	}

	/**
	 * Callers receive the same connection object this manager uses, so any change they make
	 * affects later login and logout calls.
	 */
	public XMPPConnection getXMPPConnection() {
		return this.mXMPPConnection;
	}

}
