/*
 * Builds an XMPP pubsub owner set request that deletes the named node, with the node name
 * XML-escaped into the attribute.
 */
package de.braretix.chat.business.model.xmpp

import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.escapeXml
import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.pubSubIq

data class DeleteNodeStanza(
    val node: String,
) : XmppStanza {
    override fun toXMLString(): String =
        pubSubIq(XmppStanza.PUBSUB_OWNER_NAMESPACE, "<delete node='${node.escapeXml()}'/>")
}
