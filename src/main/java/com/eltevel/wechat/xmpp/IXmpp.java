/*
 * Contract for an XMPP session: log in with a username, log out, and check whether the session is
 * authenticated.
 */
package com.eltevel.wechat.xmpp;

public interface IXmpp {

    public boolean login(String username) throws XmppException;

    public boolean logout();

    boolean isAuthenticated();
}
