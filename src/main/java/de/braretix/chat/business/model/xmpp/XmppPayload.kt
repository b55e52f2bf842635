/*
 * Sealed family of payloads that Jackson serializes: a headline message, a raw stanza with sender
 * and recipient, and a marker object with no fields. The from, to and stanza keys rename the
 * Kotlin properties in JSON.
 */
package de.braretix.chat.business.model.xmpp

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize

sealed class XmppPayload

data class XmppSendMessagePayload(
    @get:JsonProperty("from")
    val fromJid: String,
    @get:JsonProperty("to")
    val toJid: String,
    val subject: String,
    val body: String,
) : XmppPayload() {
    /**
     * Fixed value that is written as a JSON property next to the constructor fields.
     */
    val type: String = "headline"
}

data class XmppSendStanzaPayload(
    @get:JsonProperty("from")
    val fromJid: String,
    @get:JsonProperty("to")
    val toJid: String,
    @get:JsonProperty("stanza")
    val packetXml: String,
) : XmppPayload()

@JsonSerialize
data object XmppConnectedUsersPayload : XmppPayload()
