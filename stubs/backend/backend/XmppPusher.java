// Backend stand-in: the XMPP side of the backend. Logs in to prosody as the system account with smack 3.2.1 and
// sends each push as a message whose body is the AES text XmppService decrypts; logs the app's delivery receipts.
package backend;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class XmppPusher {
    private final XMPPConnection conn;
    private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "backend-xmpp");
        t.setDaemon(true);
        return t;
    });

    XmppPusher(String host, int port) throws Exception {
        ConnectionConfiguration c = new ConnectionConfiguration(host, port, Prosody.DOMAIN);
        c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        c.setCompressionEnabled(false);
        c.setSASLAuthenticationEnabled(false);
        conn = new XMPPConnection(c);
        conn.connect();
        conn.login(Prosody.SYSTEM, Prosody.SYSTEM + Prosody.SUFFIX, "backend");
        conn.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                PacketExtension receipt = packet.getExtension("received", "urn:xmpp:receipts");
                if (receipt != null) {
                    Backend.log("receipt from " + packet.getFrom() + " for " + receipt.toXML());
                }
            }
        }, new PacketTypeFilter(Message.class));
    }

    /** Sends in order, off the HTTP thread; to the bare JID, so prosody stores it while the user is offline. */
    void send(final long userId, final String body) {
        queue.execute(() -> {
            try {
                if (!conn.isAuthenticated()) {
                    conn.connect();
                    conn.login(Prosody.SYSTEM, Prosody.SYSTEM + Prosody.SUFFIX, "backend");
                }
                Message m = new Message(userId + "@" + Prosody.DOMAIN, Message.Type.chat);
                m.setBody(body);
                conn.sendPacket(m);
            } catch (Exception e) {
                Backend.log("xmpp send to " + userId + " failed: " + e);
            }
        });
    }

    void close() {
        queue.shutdown();
        try {
            queue.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // closing anyway
        }
        conn.disconnect();
    }
}
