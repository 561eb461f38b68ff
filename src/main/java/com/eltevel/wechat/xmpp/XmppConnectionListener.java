/*
 * Callback contract for reporting connection state changes, with a reason, and for delivering each
 * received message.
 */
package com.eltevel.wechat.xmpp;

import com.eltevel.wechat.db.models.Message;

public interface XmppConnectionListener {
	public void connectionStatusChanged(int connectedState, String reason);

	public void onMessageReceived(Message message);
}
