/*
 * Builds an XMPP pubsub set request that creates the named node, with the node name XML-escaped
 * into the attribute.
 */
package de.braretix.chat.business.model.xmpp

import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.escapeXml
import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.pubSubIq

data class CreateNodeStanza(
    val node: String,
) : XmppStanza {
    override fun toXMLString(): String =
        pubSubIq(XmppStanza.PUBSUB_NAMESPACE, "<create node='${node.escapeXml()}'/>")
}
