// Stand-in for smackx DeliveryReceipt (smack/smackx 3.2.1, the latest 3.x served, has no receipts package): the
// XEP-0184 receipt <received xmlns="urn:xmpp:receipts" id="..."/> acknowledging the message with that id.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class DeliveryReceipt implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ELEMENT = "received";

    private final String id;

    public DeliveryReceipt(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\" id=\"" + StringUtils.escapeForXML(id == null ? "" : id) + "\"/>";
    }
}
