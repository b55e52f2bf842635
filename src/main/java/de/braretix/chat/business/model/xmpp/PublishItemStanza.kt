/*
 * Builds a pubsub set request that publishes one item to a node. The payload is XML-escaped and
 * sent as text inside a payload element in the urn:braretix:chat namespace, so the receiver must
 * unescape it.
 */
package de.braretix.chat.business.model.xmpp

import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.escapeXml
import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.pubSubIq

data class PublishItemStanza(
    val node: String,
    val payload: String,
) : XmppStanza {
    override fun toXMLString(): String =
        pubSubIq(
            XmppStanza.PUBSUB_NAMESPACE,
            "<publish node='${node.escapeXml()}'><item>" +
                "<payload xmlns='$PAYLOAD_NAMESPACE'>${payload.escapeXml()}</payload>" +
                "</item></publish>",
        )

    companion object {
        const val PAYLOAD_NAMESPACE = "urn:braretix:chat"
    }
}
