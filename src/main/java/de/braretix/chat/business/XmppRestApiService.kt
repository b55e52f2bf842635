/*
 * Sends chat messages, control messages and pub/sub stanzas to an ejabberd server through its HTTP
 * REST API. Direct messages are turned into JSON and sent one at a time, but only to recipients
 * whose profile ids appear among the users ejabberd reports as connected on the configured domain.
 * Pub/sub operations wrap XML stanzas in a send_stanza payload that goes from a fixed system user
 * to the domain's pubsub service. Every call goes through one generic helper, which turns
 * transport errors, non-200 statuses and empty bodies into XmppException; callers then also reject
 * nonzero result codes.
 */
package de.braretix.chat.business

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.application.model.ChatMessageDto
import de.braretix.chat.application.model.ControlMessageDto
import de.braretix.chat.business.model.xmpp.CreateNodeStanza
import de.braretix.chat.business.model.xmpp.JabberId
import de.braretix.chat.business.model.xmpp.JabberId.Companion.toJabberId
import de.braretix.chat.business.model.xmpp.PublishItemStanza
import de.braretix.chat.business.model.xmpp.Subscription
import de.braretix.chat.business.model.xmpp.SubscriptionState
import de.braretix.chat.business.model.xmpp.SubscriptionsStanza
import de.braretix.chat.business.model.xmpp.XmppConnectedUsersPayload
import de.braretix.chat.business.model.xmpp.XmppPayload
import de.braretix.chat.business.model.xmpp.XmppSendMessagePayload
import de.braretix.chat.business.model.xmpp.XmppSendStanzaPayload
import de.braretix.chat.business.model.xmpp.XmppStanza
import de.braretix.chat.exception.XmppException
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.util.mapToSet
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.client.BufferingClientHttpRequestFactory
import org.springframework.http.client.SimpleClientHttpRequestFactory
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClientException
import org.springframework.web.client.RestTemplate

@Service
class XmppRestApiService(
    @Value("\${just.chat.domain}") private val domain: String,
    @Value("\${server.xmpp.host}") private val xmppHost: String,
    @Value("\${server.xmpp.rest-api-port}") private val xmppPort: String,
    private val objectMapper: ObjectMapper
) {

    private val httpHeaders = HttpHeaders().apply {
        add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
    }

    /**
     * The buffering wrapper keeps request and response bodies in memory, so they can be read more
     * than once.
     */
    private val restTemplate = RestTemplate(BufferingClientHttpRequestFactory(SimpleClientHttpRequestFactory()))
    private val xmppRestApiUrl = "http://$xmppHost:$xmppPort/api/"
    /**
     * For domain d, stanzas are addressed to pubsub.d.
     */
    private val pubSubRecipient = "pubsub.$domain"
    /**
     * The sender address of every message and stanza sent by this class.
     */
    private val systemUserId = JabberId("xmpp-system-user", domain).toString()

    fun sendControlMessage(recipients: Set<ProfileId>, controlMessageDto: ControlMessageDto) {
        objectMapper.writeValueAsString(controlMessageDto).also {
            sendMessage(recipients, "Notification", it)
        }
    }

    fun sendChatMessage(recipients: Set<ProfileId>, chatMessageDto: ChatMessageDto) {
        objectMapper.writeValueAsString(chatMessageDto).also {
            sendMessage(recipients, "Message", it)
        }
    }

    /**
     * The node is created before the subscriptions are sent, and a nonzero result stops the call
     * there. All subscribers then go in one stanza with state SUBSCRIBE.
     */
    fun sendSubscribeStanza(nodeName: String, subscribers: List<ProfileId>) {
        sendStanza(CreateNodeStanza(nodeName))
        val subscriptions = subscribers.map { profileId ->
            Subscription(
                owner = profileId.toJabberId(domain),
                nodeName = nodeName,
                subscriptionState = SubscriptionState.SUBSCRIBE
            )
        }
        sendStanza(SubscriptionsStanza(nodeName, subscriptions))
    }

    /**
     * No node is created here. An empty subscriber list still sends a stanza, with no
     * subscriptions in it.
     */
    fun sendUnsubscribeStanza(nodeName: String, subscribers: List<ProfileId>) {
        val subscriptions = subscribers.map { profileId ->
            Subscription(
                owner = profileId.toJabberId(domain),
                nodeName = nodeName,
                subscriptionState = SubscriptionState.UNSUBSCRIBE
            )
        }
        sendStanza(SubscriptionsStanza(nodeName, subscriptions))
    }

    fun publishChatMessage(nodeName: String, chatMessageDto: ChatMessageDto, userGroupIds: Set<UserGroupId>) {
        objectMapper.writeValueAsString(chatMessageDto).also {
            sendPublishStanza(it, nodeName, userGroupIds)
        }
    }

    fun publishControlMessage(nodeName: String, controlMessageDto: ControlMessageDto, userGroupIds: Set<UserGroupId>) {
        objectMapper.writeValueAsString(controlMessageDto).also {
            sendPublishStanza(it, nodeName, userGroupIds)
        }
    }

    /**
     * Only result code 0 counts as success. Any other code is thrown together with the payload,
     * for diagnosis.
     */
    fun sendStanza(stanza: XmppStanza) {
        val payload = XmppSendStanzaPayload(
            fromJid = systemUserId,
            toJid = pubSubRecipient,
            packetXml = stanza.toXMLString()
        )
        sendToXmppRestApi<Int>(payload).also { resultCode ->
            if (resultCode != 0) {
                throw XmppException("Sending stanza payload $payload resulted in error ($resultCode)")
            }
        }
    }

    private fun sendMessage(recipients: Set<ProfileId>, subject: String, body: String) {
        // Returning early skips the connected_users request when nobody would be messaged.
        if (recipients.isEmpty()) {
            return
        }
        // only users currently connected to ejabberd receive the message
        val connectedUsers = getConnectedUsers()
        // Only recipients that are both requested and connected remain: recipients {1,2,3} and
        // connected {2,3,4} give messages to 2 and 3.
        val recipientJabberIds = recipients
            .intersect(connectedUsers)
            .mapToSet { it.toJabberId(domain) }
        // A nonzero result for one recipient throws, and the remaining recipients are not sent the
        // message.
        recipientJabberIds.forEach { recipientJabberId ->
            XmppSendMessagePayload(
                fromJid = systemUserId,
                toJid = recipientJabberId.toString(),
                subject = subject,
                body = body
            ).also { payload ->
                sendToXmppRestApi<Int>(payload).also { resultCode ->
                    if (resultCode != 0) {
                        throw XmppException("Sending message payload $payload resulted in error ($resultCode)")
                    }
                }
            }
        }
    }

    /**
     * The same JSON item goes to the named node first, then to one node per user group, named by
     * its canonical id. A failure stops all later publishes.
     */
    private fun sendPublishStanza(payload: String, nodeName: String, userGroupIds: Set<UserGroupId>) {
        sendStanza(PublishItemStanza(nodeName, payload))
        userGroupIds.forEach {
            sendStanza(PublishItemStanza(it.toCanonicalId(), payload))
        }
    }


    /**
     * Entries from other domains and entries with non-numeric nodes are dropped: on domain d, 42@d
     * becomes ProfileId(42), while admin@d is skipped.
     */
    private fun getConnectedUsers(): Set<ProfileId> {
        return sendToXmppRestApi<List<String>>(XmppConnectedUsersPayload)
            .asSequence()
            .map(JabberId.Companion::toJabberId)
            .filter { it.domain == domain }
            .mapNotNull { it.node.toLongOrNull() }
            .map(::ProfileId)
            .toSet()
    }

    /**
     * Because T is reified, T::class.java gives the response class. For List<String> only the raw
     * List class reaches RestTemplate.
     */
    private inline fun <reified T> sendToXmppRestApi(payload: XmppPayload): T {
        // The payload type picks the REST command name and the HTTP method.
        val (commandName, httpMethod) = when (payload) {
            is XmppSendMessagePayload -> "send_message" to HttpMethod.POST
            is XmppSendStanzaPayload -> "send_stanza" to HttpMethod.POST
            is XmppConnectedUsersPayload -> "connected_users" to HttpMethod.GET
        }
        return try {
            val httpEntity = HttpEntity(payload, httpHeaders)
            restTemplate.exchange("$xmppRestApiUrl$commandName", httpMethod, httpEntity, T::class.java).run {
                // Any status other than 200 is rejected here, including other 2xx codes.
                if (statusCode != HttpStatus.OK) {
                    throw XmppException("Sending command $commandName failed with http status: ${statusCode.value()}")
                }
                body ?: throw XmppException("ejabberd returned nothing for command $commandName")
            }
        } catch (e: RestClientException) {
            // RestTemplate's own failures, such as connection errors or 4xx/5xx statuses under its
            // default error handler, are rethrown with the target URL.
            throw XmppException("Could not access ejabberd at: $xmppRestApiUrl$commandName", e)
        }
    }
}
