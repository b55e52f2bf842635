/*
 * Relays application events to an XMPP server, with two delivery paths. One-on-one chats are
 * served directly: messages and control messages go straight to the participating profiles through
 * xmppRestApiService. Node work for multi-user chats and user groups is written to Kafka through
 * pubSubOperationKafkaProducer, keyed by node id. Node creation, deletion, subscription and
 * message publishing are later read back by onPubSubOperation, which treats each record key as the
 * node name and calls publishStanza. Control messages for multi-user chats skip the queue and are
 * published at once to the chat's canonical node, together with the chat's user group ids.
 */
package de.braretix.chat.business

import de.braretix.chat.application.model.ChatMessageDto.Companion.toChatMessageDto
import de.braretix.chat.application.model.ChatMessageReactionDto.Companion.toChatMessageReactionDto
import de.braretix.chat.application.model.ControlMessageDto.Companion.toControlMessageDto
import de.braretix.chat.application.model.ProfileDto
import de.braretix.chat.application.model.ProfileDto.Companion.toProfileDto
import de.braretix.chat.application.model.UserMessageDto
import de.braretix.chat.application.model.UserMessageDto.Companion.toUserMessageDto
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ControlMessage
import de.braretix.chat.business.model.ControlMessage.AddedToChat
import de.braretix.chat.business.model.ControlMessage.ChatIconChanged
import de.braretix.chat.business.model.ControlMessage.ChatMarkedAsUnread
import de.braretix.chat.business.model.ControlMessage.ChatSettingsChanged
import de.braretix.chat.business.model.ControlMessage.ChatTitleChanged
import de.braretix.chat.business.model.ControlMessage.LoadMessage
import de.braretix.chat.business.model.ControlMessage.ParticipantsUpdated
import de.braretix.chat.business.model.ControlMessage.RemovedFromChat
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserGroupMember
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.event.ChatMarkedAsReadEvent
import de.braretix.chat.business.model.event.ChatMarkedAsUnreadEvent
import de.braretix.chat.business.model.event.ChatMessageCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageDeletedEvent
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.business.model.event.ChatSettingsChangedEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.UserGroupDeletedEvent
import de.braretix.chat.business.model.event.UserGroupMembersAddedEvent
import de.braretix.chat.business.model.event.UserGroupMembersRemovedEvent
import de.braretix.chat.business.model.event.UserMessageUpdatedEvent
import de.braretix.chat.business.model.xmpp.CreateNodeStanza
import de.braretix.chat.business.model.xmpp.DeleteNodeStanza
import de.braretix.chat.business.model.xmpp.PubSubOperation
import de.braretix.chat.business.model.xmpp.PubSubOperation.CreateNode
import de.braretix.chat.business.model.xmpp.PubSubOperation.DeleteNode
import de.braretix.chat.business.model.xmpp.PubSubOperation.PublishMessage
import de.braretix.chat.business.model.xmpp.PubSubOperation.Subscribe
import de.braretix.chat.business.model.xmpp.PubSubOperation.Unsubscribe
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.kafka.PubSubOperationKafkaProducer
import de.braretix.chat.kafka.model.KafkaPubSubOperation
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.Id
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.util.chunked
import de.braretix.chat.util.filterAndLogDeserializationErrors
import de.braretix.chat.util.filterIsInstance

import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Holds no mutable state of its own. Each listener reads chat, participant and message data from
 * the services at the moment it runs.
 */
@Service
class XmppService(
    private val pubSubOperationKafkaProducer: PubSubOperationKafkaProducer,
    private val xmppRestApiService: XmppRestApiService,
    private val chatService: ChatService,
    private val chatMessageService: ChatMessageService,
    private val chatParticipantService: ChatParticipantService,
    private val profileService: ProfileService,
) {

    /**
     * Rebuilds the node of every multi-user chat. The id result is wrapped in use, so it is closed
     * once every chunk has been enqueued, even if an exception interrupts the loop.
     */
    @Transactional
    fun clearAndSyncChatNodes() {
        chatService.findIdsByType(ChatType.MULTI_USER_CHAT)
            .use { chatIds ->
                var chatCount = 0
                // Chunking bounds the participant query to 1000 chats per call. For example, 2500
                // chats give three findByChatIds calls (1000, 1000, 500) and log lines reading
                // 1000, 2000 and 2500.
                chatIds.chunked(1000).forEach { chatIdChunk ->
                    val chatParticipantMap = chatParticipantService.findByChatIds(chatIdChunk)
                    // The order delete, create, subscribe is deliberate. If these operations were
                    // applied in a different order, a later delete would remove the freshly built
                    // node and its subscriptions.
                    chatIdChunk.forEach { chatId ->
                        enqueueDeleteNodeTask(chatId)
                        enqueueCreateNodeTask(chatId)
                        // A chat with no participant rows gets an empty list. The node is then
                        // recreated but gets no Subscribe record, because enqueueSubscribeTask
                        // returns early on an empty set.
                        val chatParticipants = chatParticipantMap[chatId] ?: emptyList()
                        // Only profile participants become node subscribers. User group
                        // participants are dropped here and are instead passed as group ids when
                        // control messages are published.
                        val subscribers = chatParticipants.map { it.participantId }.filterIsInstance<ProfileId>().toSet()
                        enqueueSubscribeTask(chatId, subscribers)
                    }
                    chatCount += chatIdChunk.size
                    LOG.info("{} Chats nodes synchronized in ejabberd...", chatCount)
                }
            }
    }

    /**
     * Nothing happens if the chat no longer exists. A one-on-one message is delivered right away,
     * while a multi-user message only queues its id. The content is loaded when the record is
     * consumed, so it reflects the message's state at that later time.
     */
    @EventListener
    fun onChatMessageCreated(event: ChatMessageCreatedEvent) {
        chatService.findById(event.chatMessage.chatId).ifPresent { chat: Chat ->
            when (chat) {
                is OneOnOneChat -> {
                    // Every profile participant of the chat receives the message, and any
                    // non-profile participant ids are ignored.
                    val profileIds =
                        chatParticipantService.findByChatId(chat.id).map { it.participantId }.filterIsInstance<ProfileId>().toSet()
                    sendChatMessage(profileIds, event.chatMessage)
                }

                is MultiUserChat -> {
                    enqueuePublishMessage(chat.id, event.chatMessage.id)
                }
            }
        }
    }

    /**
     * The DTO is built before the chat lookup. A missing cited message or profile therefore throws
     * NotFoundException even if the chat turns out not to exist.
     */
    @EventListener
    fun onChatMessageUpdated(event: UserMessageUpdatedEvent) {
        val chatId = event.chatId
        val participantIds = chatParticipantService.findByChatId(chatId).map { it.participantId }
        val userGroupIds = participantIds.filterIsInstance<UserGroupId>().toSet()
        val profileIds = participantIds.filterIsInstance<ProfileId>().toSet()
        val chatMessage = event.chatMessage
        // Wraps the freshly built user message DTO in an UpdatedMessage control message for
        // clients.
        val controlMessage = ControlMessage.UpdatedMessage(
            chatId, getUserMessageDto(chatMessage)
        )
        chatService.findById(chatId).ifPresent { chat: Chat ->
            when (chat) {
                is MultiUserChat -> publishControlMessageToUserGroupsAndChat(
                    userGroupIds, chatId, controlMessage
                )

                is OneOnOneChat -> sendControlMessageToDirectParticipants(profileIds, controlMessage)
            }
        }
    }

    /**
     * Uses the chat carried by the event rather than reloading it. Clients receive only a
     * LoadMessage with the message id and must fetch the current state themselves.
     */
    @EventListener
    fun onChatMessageDeleted(event: ChatMessageDeletedEvent) {
        val chatId = event.chat.id
        val participantIds = chatParticipantService.findByChatId(chatId).map { it.participantId }
        val userGroupIds = participantIds.filterIsInstance<UserGroupId>().toSet()
        val profileIds = participantIds.filterIsInstance<ProfileId>().toSet()
        val controlMessage = ControlMessage.LoadMessage(chatId, event.chatMessageId)

        when (event.chat) {
            is MultiUserChat -> publishControlMessageToUserGroupsAndChat(userGroupIds, chatId, controlMessage)
            is OneOnOneChat -> sendControlMessageToDirectParticipants(profileIds, controlMessage)
        }
    }

    /**
     * The user group's own id serves as the node id, so its pubsub node is queued for deletion.
     */
    @EventListener
    fun onUserGroupDeleted(event: UserGroupDeletedEvent) {
        enqueueDeleteNodeTask(event.userGroupId)
    }

    /**
     * Members are grouped per user group. Each group's node then gets its added profiles
     * subscribed, in chunks.
     */
    @EventListener
    fun onUserGroupMembersAdded(event: UserGroupMembersAddedEvent) {
        UserGroupMember.toProfileIdsByGroupId(event.userGroupMembers).forEach { (userGroupId, profileIds) ->
            enqueueSubscribeTask(userGroupId, profileIds)
        }
    }

    /**
     * Mirrors onUserGroupMembersAdded: each group's node gets its removed profiles unsubscribed.
     */
    @EventListener
    fun onUserGroupMembersRemoved(event: UserGroupMembersRemovedEvent) {
        UserGroupMember.toProfileIdsByGroupId(event.userGroupMembers).forEach { (userGroupId, profileIds) ->
            enqueueUnsubscribeTask(userGroupId, profileIds)
        }
    }

    /**
     * The four if-blocks are independent, so one event can add, remove and update participants in
     * a single call. The raw participant sets drive node subscriptions, while the effective
     * profile id sets decide who receives a direct control message.
     */
    @EventListener
    fun onChatParticipantsChangedEvent(chatParticipantsChangedEvent: ChatParticipantsChangedEvent) {
        if (chatParticipantsChangedEvent.participantsAdded.isNotEmpty()
            || chatParticipantsChangedEvent.effectiveProfileIdsAdded.isNotEmpty()
        ) {
            val chatId = chatParticipantsChangedEvent.chatId
            // If participantsAdded holds only user group ids, the filtered set is empty and no
            // Subscribe record is sent; only the AddedToChat notice below can still go out.
            enqueueSubscribeTask(
                chatId,
                chatParticipantsChangedEvent.participantsAdded.filterIsInstance<ProfileId>().toSet()
            )
            // AddedToChat is sent only when the chat still exists and is a multi-user chat.
            // One-on-one chats get no added notice.
            chatService.findById(chatParticipantsChangedEvent.chatId).filterIsInstance<MultiUserChat>()
                .ifPresent { chat: MultiUserChat ->
                    sendControlMessageToDirectParticipants(
                        chatParticipantsChangedEvent.effectiveProfileIdsAdded, AddedToChat(chat.id)
                    )
                }
        }

        if (chatParticipantsChangedEvent.participantsRemoved.isNotEmpty()
            || chatParticipantsChangedEvent.effectiveProfileIdsRemoved.isNotEmpty()
        ) {
            val chatId = chatParticipantsChangedEvent.chatId
            // Mirrors the subscribe step: only directly removed profiles are unsubscribed from the
            // chat node.
            enqueueUnsubscribeTask(
                chatId,
                chatParticipantsChangedEvent.participantsRemoved.filterIsInstance<ProfileId>().toSet()
            )
            // Unlike AddedToChat, RemovedFromChat is sent without looking up the chat, so it does
            // not depend on the chat type or on the chat still existing.
            sendControlMessageToDirectParticipants(
                chatParticipantsChangedEvent.effectiveProfileIdsRemoved,
                RemovedFromChat(chatParticipantsChangedEvent.chatId),
            )
        }

        // When any user group is among the updated participants, the notice is published to the
        // chat node and its groups, and directly updated profiles get no separate direct message.
        // For example, updated {profile A, group G} leads to one publish with {G}, while updated
        // {A} alone leads to a direct send to A.
        if (chatParticipantsChangedEvent.participantsUpdated.isNotEmpty()) {
            val userGroupIds =
                chatParticipantsChangedEvent.participantsUpdated.filterIsInstance<UserGroupId>().toSet()
            val profileIds =
                chatParticipantsChangedEvent.participantsUpdated.filterIsInstance<ProfileId>().toSet()

            val message = ParticipantsUpdated(chatParticipantsChangedEvent.chatId)
            if (userGroupIds.isEmpty()) {
                sendControlMessageToDirectParticipants(profileIds, message)
            } else {
                publishControlMessageToUserGroupsAndChat(
                    userGroupIds, chatParticipantsChangedEvent.chatId, message
                )
            }
        }
        // if no participants were updated directly but "effective" profile ids changed,
        // the affected profiles are notified about the chat.
        if (chatParticipantsChangedEvent.participantsUpdated.isEmpty() && chatParticipantsChangedEvent.effectiveProfileIdsUpdated.isNotEmpty()) {
            sendControlMessageToDirectParticipants(
                chatParticipantsChangedEvent.effectiveProfileIdsUpdated,
                ParticipantsUpdated(chatParticipantsChangedEvent.chatId)
            )
        }
    }

    /**
     * Only the profile that marked the chat receives the notice, which carries the read date from
     * the event.
     */
    @EventListener
    fun onChatMarkedAsRead(chatMarkedAsReadEvent: ChatMarkedAsReadEvent) {
        sendControlMessageToDirectParticipants(
            setOf(chatMarkedAsReadEvent.profileId),
            ControlMessage.ChatMarkedAsRead(chatMarkedAsReadEvent.chatId, chatMarkedAsReadEvent.readDate),
        )
    }

    /**
     * As with marking as read, only the acting profile is notified.
     */
    @EventListener
    fun onChatMarkedAsUnread(chatMarkedAsUnreadEvent: ChatMarkedAsUnreadEvent) {
        sendControlMessageToDirectParticipants(
            setOf(chatMarkedAsUnreadEvent.profileId),
            ChatMarkedAsUnread(chatMarkedAsUnreadEvent.chatId),
        )
    }

    /**
     * Reacts only when both the old and the new chat are multi-user chats. Changing the title and
     * the icon at once produces two separate publishes, and participants are loaded only if one of
     * the two actually changed.
     */
    @EventListener
    fun onChatUpdated(chatUpdatedEvent: ChatUpdatedEvent) {
        val newChat = chatUpdatedEvent.newChat
        val oldChat = chatUpdatedEvent.oldChat
        if (newChat is MultiUserChat && oldChat is MultiUserChat) {
            if (newChat.title != oldChat.title || newChat.iconId != oldChat.iconId) {
                val userGroupIds =
                    chatParticipantService.findByChatId(chatUpdatedEvent.chatId).map { it.participantId }
                        .filterIsInstance<UserGroupId>().toSet()
                if (newChat.title != oldChat.title) {
                    publishControlMessageToUserGroupsAndChat(
                        userGroupIds, chatUpdatedEvent.chatId, ChatTitleChanged(chatUpdatedEvent.chatId)
                    )
                }
                if (newChat.iconId != oldChat.iconId) {
                    publishControlMessageToUserGroupsAndChat(
                        userGroupIds, chatUpdatedEvent.chatId, ChatIconChanged(chatUpdatedEvent.chatId)
                    )
                }
            }
        }
    }

    /**
     * Chat settings are per profile, so only that profile is notified.
     */
    @EventListener
    fun onChatSettingsChanged(chatSettingsChangedEvent: ChatSettingsChangedEvent) {
        sendControlMessageToDirectParticipants(
            setOf(chatSettingsChangedEvent.profileId),
            ChatSettingsChanged(chatSettingsChangedEvent.chatId),
        )
    }

    /**
     * Receives whole batches as ConsumerRecords. With idIsGroup = false, the listener id is not
     * used as the consumer group id.
     */
    @KafkaListener(
        id = "pubSubOperationConsumer",
        containerFactory = "pubSubOperationConsumerFactory",
        topics = ["just.chat.pubSub.operations"],
        idIsGroup = false
    )
    internal fun onPubSubOperation(records: ConsumerRecords<String, KafkaPubSubOperation>) {
        // Records whose deserialization failed are filtered out before processing. Records with a
        // null value are skipped silently.
        records.filterAndLogDeserializationErrors().forEach { record ->
            val kafkaPubSubOperation = record.value()
            if (kafkaPubSubOperation != null) {
                /**
                 * The record key is passed unchanged as the node name, so it must match the node
                 * naming used elsewhere, such as the canonical chat id for chat nodes.
                 */
                val pubSubOperation = KafkaPubSubOperation.toPubSubOperation(kafkaPubSubOperation)
                publishStanza(pubSubOperation, record.key())
            }
        }
    }

    /**
     * Maps each operation type to exactly one XMPP REST call. Subscribe and Unsubscribe forward
     * the chunked subscriber list carried by the operation.
     */
    private fun publishStanza(pubSubOperation: PubSubOperation, nodeName: String) {
        when (pubSubOperation) {
            is PubSubOperation.CreateNode -> xmppRestApiService.sendStanza(CreateNodeStanza(nodeName))
            is PubSubOperation.DeleteNode -> xmppRestApiService.sendStanza(DeleteNodeStanza(nodeName))
            is PubSubOperation.Subscribe -> xmppRestApiService.sendSubscribeStanza(nodeName, pubSubOperation.subscribers)
            is PubSubOperation.Unsubscribe -> xmppRestApiService.sendUnsubscribeStanza(
                nodeName, pubSubOperation.subscribers
            )

            is PubSubOperation.PublishMessage -> publishGroupChatMessage(
                nodeName, pubSubOperation.chatMessageId
            )
        }
    }

    /**
     * A null message id is ignored. If the message has been removed from the database since it was
     * queued, the record is only logged and nothing is published.
     */
    private fun publishGroupChatMessage(nodeName: String, chatMessageId: ChatMessageId?) {
        if (chatMessageId == null) return
        chatMessageService.findById(chatMessageId).ifPresentOrElse({ chatMessage ->
            val chatId = ChatId.fromCanonicalId(nodeName)
            val userGroupIds =
                chatParticipantService.findByChatId(chatId).map { it.participantId }
                    .filterIsInstance<UserGroupId>().toSet()
            // User messages are published with their full content. System and deleted messages are
            // published as a LoadMessage so clients fetch them by id.
            when (chatMessage) {
                is UserMessage -> xmppRestApiService.publishChatMessage(
                    nodeName, getUserMessageDto(chatMessage), userGroupIds
                )

                is SystemMessage, is DeletedMessage -> publishControlMessageToUserGroupsAndChat(
                    userGroupIds, chatId, LoadMessage(chatId, chatMessage.id)
                )
            }
        }, {
            LOG.info(
                "Could not load message with id {} from db while trying to publish message.", chatMessageId
            )
        })
    }

    /**
     * The direct delivery path for one-on-one chats, choosing the same content versus reload split
     * by message type as publishGroupChatMessage.
     */
    private fun sendChatMessage(
        recipients: Set<ProfileId>, message: ChatMessage
    ) {
        when (message) {
            is UserMessage -> xmppRestApiService.sendChatMessage(recipients, getUserMessageDto(message))

            is SystemMessage -> sendControlMessageToDirectParticipants(recipients, message.toControlMessage())
            is DeletedMessage -> sendControlMessageToDirectParticipants(recipients, message.toControlMessage())
        }
    }

    /**
     * Gathers the cited message, the reactions and all needed profiles, fetching the profiles in a
     * single batch. It throws NotFoundException if a cited id is set but the message is gone, or
     * if any involved profile is missing. Example: a message by A that cites B and has reactions
     * by A and C leads to one lookup of {A, B, C}.
     */
    private fun getUserMessageDto(
        chatMessage: UserMessage
    ): UserMessageDto {
        val citedMessageId = chatMessage.citedMessageId
        val citedMessage = if (citedMessageId != null) {
            chatMessageService.findById(citedMessageId)
                .orElseThrow { NotFoundException("Cited Message could not be found") }
        } else {
            null
        }

        // getReactions is queried for one id and returns a map, so a message without reactions
        // yields an empty list.
        val reactions = chatMessageService.getReactions(setOf(chatMessage.id))[chatMessage.id] ?: emptyList()

        val reactionProfileIds = reactions.map { it.authorId }.toSet()

        val profileDtos = findProfileDtos(
            reactionProfileIds + setOf(chatMessage.author) + setOfNotNull(citedMessage?.author)
        )

        // A cited message that is not a UserMessage is converted with empty text.
        val citedMessageDto = citedMessage?.let {
            it.toChatMessageDto(
                getOrNotFound(profileDtos, it.author), if (it is UserMessage) it.message else ""
            )
        }
        val authorDto = getOrNotFound(profileDtos, chatMessage.author)
        val reactionDtos =
            reactions.map { toChatMessageReactionDto(it, getOrNotFound(profileDtos, it.authorId)) }
        return chatMessage.toUserMessageDto(
            authorDto, citedMessage = citedMessageDto, reactions = reactionDtos
        )
    }

    /**
     * Ids missing from the profile lookup are simply absent from the map, and getOrNotFound turns
     * each absence into an exception.
     */
    private fun findProfileDtos(profileIds: Set<ProfileId>) =
        profileService.findByIds(profileIds).mapValues { toProfileDto(it.value) }

    /**
     * Sends to individual profiles, bypassing pubsub nodes and the Kafka queue.
     */
    private fun sendControlMessageToDirectParticipants(
        recipients: Set<ProfileId>, message: ControlMessage
    ) {
        xmppRestApiService.sendControlMessage(
            recipients, toControlMessageDto(message)
        )
    }

    /**
     * The node name is the chat's canonical id, and the user group ids are passed along with the
     * control message.
     */
    private fun publishControlMessageToUserGroupsAndChat(
        userGroupIds: Set<UserGroupId>, chatId: ChatId, message: ControlMessage
    ) {
        xmppRestApiService.publishControlMessage(
            chatId.toCanonicalId(), toControlMessageDto(message), userGroupIds
        )
    }

    /**
     * Node operations are queued, not executed here; onPubSubOperation carries them out when the
     * record is consumed.
     */
    private fun enqueueCreateNodeTask(nodeId: Id) {
        pubSubOperationKafkaProducer.send(nodeId, CreateNode)
    }

    private fun enqueueDeleteNodeTask(nodeId: Id) {
        pubSubOperationKafkaProducer.send(nodeId, DeleteNode)
    }

    /**
     * An empty set sends nothing. Larger sets are split into lists of at most
     * SUBSCRIBER_PARTITION_SIZE, one Subscribe record each. For example, 450 subscribers give
     * records of 200, 200 and 50.
     */
    private fun enqueueSubscribeTask(nodeId: Id, subscribers: Set<ProfileId>) {
        if (subscribers.isEmpty()) {
            return
        }

        subscribers.chunked(SUBSCRIBER_PARTITION_SIZE) { chunkedSubscriberList ->
            pubSubOperationKafkaProducer.send(nodeId, Subscribe(chunkedSubscriberList))
        }
    }

    /**
     * Same empty check and chunking as enqueueSubscribeTask, producing Unsubscribe records.
     */
    private fun enqueueUnsubscribeTask(nodeId: Id, subscribers: Set<ProfileId>) {
        if (subscribers.isEmpty()) {
            return
        }

        subscribers.chunked(SUBSCRIBER_PARTITION_SIZE) { chunkedSubscriberList ->
            pubSubOperationKafkaProducer.send(nodeId, Unsubscribe(chunkedSubscriberList))
        }
    }

    /**
     * Queues only the message id. The message itself is loaded at consumption time in
     * publishGroupChatMessage.
     */
    private fun enqueuePublishMessage(nodeId: Id, chatMessageId: ChatMessageId) {
        pubSubOperationKafkaProducer.send(nodeId, PublishMessage(chatMessageId))
    }

    /**
     * Both message kinds are turned into a LoadMessage carrying their own chat id and message id.
     */
    private fun SystemMessage.toControlMessage(): LoadMessage = LoadMessage(chatId, id)
    private fun DeletedMessage.toControlMessage(): LoadMessage = LoadMessage(chatId, id)

    companion object {
        // Caps how many subscribers one Kafka record, and thus one subscribe or unsubscribe call,
        // carries.
        const val SUBSCRIBER_PARTITION_SIZE: Int = 200

        private val LOG: Logger = LoggerFactory.getLogger(XmppService::class.java)

        // Used while building DTOs, so one missing author or reactor fails the whole message
        // conversion.
        private fun getOrNotFound(profileDtos: Map<ProfileId, ProfileDto>, profileId: ProfileId) =
            profileDtos[profileId] ?: throw NotFoundException("User with id $profileId does not exist.")
    }
}
