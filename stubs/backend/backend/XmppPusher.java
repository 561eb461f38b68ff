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
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.xmlpull.v1.XmlPullParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class XmppPusher {
    private final XMPPConnection conn;
    private final Map<String, Object> sent = new ConcurrentHashMap<>(); // packet id -> messageId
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
        ProviderManager.getInstance().addExtensionProvider("received", "urn:xmpp:receipts", new PacketExtensionProvider() {
            @Override
            public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
                DeliveryReceipt r = new DeliveryReceipt(parser.getAttributeValue("", "id"));
                while (parser.next() != XmlPullParser.END_TAG || !"received".equals(parser.getName())) {
                    // skip to the end of the element
                }
                return r;
            }
        });
        conn.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                PacketExtension receipt = packet.getExtension("received", "urn:xmpp:receipts");
                if (receipt instanceof DeliveryReceipt) {
                    String id = ((DeliveryReceipt) receipt).getId();
                    Backend.log("receipt from " + packet.getFrom() + " for " + (sent.containsKey(id) ? "message " + sent.get(id) : id));
                }
            }
        }, new PacketTypeFilter(Message.class));
    }

    /** Sends in order, off the HTTP thread; to the bare JID, so prosody stores it while the user is offline. */
    void send(final long userId, final String body, final Object messageId) {
        queue.execute(() -> {
            try {
                if (!conn.isAuthenticated()) {
                    conn.connect();
                    conn.login(Prosody.SYSTEM, Prosody.SYSTEM + Prosody.SUFFIX, "backend");
                }
                Message m = new Message(userId + "@" + Prosody.DOMAIN, Message.Type.chat);
                m.setBody(body);
                sent.put(m.getPacketID(), messageId);
                conn.sendPacket(m);
            } catch (Exception e) {
                Backend.log("xmpp send to " + userId + " failed: " + e);
            }
        });
    }

    /** Runs a task in order with the sends. */
    void run(Runnable task) {
        queue.execute(task);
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
