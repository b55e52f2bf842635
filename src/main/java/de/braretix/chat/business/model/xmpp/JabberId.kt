/*
 * Holds a bare Jabber id; parsing drops any resource after '/', e.g. a@b/r gives node a and domain
 * b, while text without '@' gets an empty node and prints as the domain alone.
 */
package de.braretix.chat.business.model.xmpp

import de.braretix.chat.model.ProfileId

data class JabberId(
    val node: String,
    val domain: String,
) {
    override fun toString(): String = if (node.isEmpty()) domain else "$node@$domain"

    companion object {
        fun toJabberId(jid: String): JabberId {
            val bareJid = jid.substringBefore('/')
            return JabberId(bareJid.substringBefore('@', ""), bareJid.substringAfter('@'))
        }

        fun ProfileId.toJabberId(domain: String): JabberId = JabberId(value.toString(), domain)
    }
}
