/*
 * Builds a pubsub owner set request listing subscriptions for one node, one subscription element
 * per entry, with the node name and each jid XML-escaped.
 */
package de.braretix.chat.business.model.xmpp

import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.escapeXml
import de.braretix.chat.business.model.xmpp.XmppStanza.Companion.pubSubIq

data class SubscriptionsStanza(
    val node: String,
    val subscriptions: List<Subscription>,
) : XmppStanza {
    override fun toXMLString(): String =
        pubSubIq(
            XmppStanza.PUBSUB_OWNER_NAMESPACE,
            subscriptions.joinToString(
                separator = "",
                prefix = "<subscriptions node='${node.escapeXml()}'>",
                postfix = "</subscriptions>",
            ) { subscription ->
                "<subscription jid='${subscription.owner.toString().escapeXml()}' " +
                    "subscription='${subscription.subscriptionState.value}'/>"
            },
        )
}
