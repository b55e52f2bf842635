/*
 * Contract for objects that render themselves as XMPP stanza text, with shared pubsub wrapping and
 * XML escaping helpers.
 */
package de.braretix.chat.business.model.xmpp

import java.util.UUID

interface XmppStanza {
    fun toXMLString(): String

    companion object {
        internal const val PUBSUB_NAMESPACE = "http://jabber.org/protocol/pubsub"
        internal const val PUBSUB_OWNER_NAMESPACE = "http://jabber.org/protocol/pubsub#owner"

        /**
         * Each call gets a fresh random UUID as the iq id.
         */
        internal fun pubSubIq(namespace: String, content: String): String =
            "<iq type='set' id='${UUID.randomUUID()}'><pubsub xmlns='$namespace'>$content</pubsub></iq>"

        /**
         * The ampersand must be replaced first, or the entities made by later replacements would
         * be escaped again.
         */
        internal fun String.escapeXml(): String =
            replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;")
    }
}
