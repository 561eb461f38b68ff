/*
 * Checked exception for XMPP failures; only the message-only constructor also writes a debug log
 * entry under the XmppManager tag.
 */
package com.eltevel.wechat.xmpp;

import android.util.Log;

public class XmppException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmppException(String message) {
        super(message);
        Log.d("XmppManager", "conn.disconnect() failed: " + message);
    }

    public XmppException(String message, Throwable cause) {
        super(message, cause);
    }
}
