/*
 * Manages chats for a Spring application: it creates, updates, looks up, soft-deletes and restores
 * them, converting between the domain `Chat` and the persisted form with `toDbChat`/`toChat`. Each
 * write saves through `chatRepository` and then registers work with
 * `transactionUtils.afterCommit`, which publishes a chat event and, on creation, adds a permission
 * item. Participant membership is handed to `ChatParticipantService`. Icon changes first upload
 * through `DriveService`, whose callback validates the file and saves the updated chat. Reads
 * return domain chats, pages or id sets, and a profile-activation listener bumps sync dates.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.drive.DriveAttachment
import de.braretix.chat.business.model.event.ChatCreatedEvent
import de.braretix.chat.business.model.event.ChatMarkedForDeletionEvent
import de.braretix.chat.business.model.event.ChatUpdatedEvent
import de.braretix.chat.business.model.event.ProfileUpdatedEvent
import de.braretix.chat.exception.ChatAlreadyExistsException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.Offset
import de.braretix.chat.model.Offset.Companion.toPageable
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.persistence.ChatDeletionRepository
import de.braretix.chat.persistence.ChatMessageAttachmentRepository
import de.braretix.chat.persistence.ChatMessageAttachmentSpecifications
import de.braretix.chat.persistence.ChatRepository
import de.braretix.chat.persistence.model.DbChat.Companion.toChat
import de.braretix.chat.persistence.model.DbChat.Companion.toDbChat
import de.braretix.chat.persistence.model.DbChatDeletion
import de.braretix.chat.persistence.model.DbChatMessageAttachment.Companion.toChatMessageAttachment
import de.braretix.chat.util.isImageContentType
import de.braretix.chat.util.sortDesc
import de.braretix.chat.util.TransactionUtils
import java.time.Clock
import java.time.Instant
import java.util.Optional
import java.util.stream.Stream
import org.springframework.context.ApplicationEventPublisher
import org.springframework.context.event.EventListener
import org.springframework.data.domain.Page
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.multipart.MultipartFile

@Service
class ChatService(
    private val permissionService: PermissionService,
    private val chatParticipantService: ChatParticipantService,
    private val userGroupService: UserGroupService,
    private val driveService: DriveService,
    private val chatRepository: ChatRepository,
    private val chatDeletionRepository: ChatDeletionRepository,
    private val chatMessageAttachmentRepository: ChatMessageAttachmentRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
    private val clock: Clock,
) {

    /**
     * Validation runs before any write, so a rejected chat leaves nothing behind. Participants are
     * stored in the same call right after the chat row is saved. The event and permission item are
     * deferred until commit, so a rollback suppresses both.
     */
    @Throws(ValidationException::class)
    @Transactional
    fun createChat(chat: Chat, participants: Map<ParticipantId, PermissionType>, creator: ProfileId): Chat =
        chat
            .validatedForCreate(participants, creator)
            .toDbChat()
            .let { chatRepository.save(it) }
            .toChat()
            .also { chatParticipantService.setParticipants(it.id, participants, creator, true) }
            .also { savedChat ->
                transactionUtils.afterCommit {
                    // Inside the same commit callback, the creation event is published before the
                    // permission item for the chat is added.
                    applicationEventPublisher.publishEvent(
                        ChatCreatedEvent(this, savedChat.id, savedChat, creator)
                    )
                    permissionService.addPermissionItemForNewChat(savedChat.id, savedChat.tenantId)
                }
            }

    /**
     * The icon is uploaded under the new chat's asset permission id before the chat exists, and
     * the chat is only created inside the upload callback. If the upload yields no attachment, or
     * the first one is not an image, `validateImage` throws before `createChat` runs.
     */
    fun createChatWithIcon(
        chat: MultiUserChat,
        participants: Map<ParticipantId, PermissionType>,
        creator: ProfileId,
        icon: MultipartFile,
    ): Chat = driveService.uploadFiles(
        files = listOf(icon),
        assetPermissionId = chat.id.toAssetPermissionId(),
        uploader = creator
    ) { driveAttachments ->
        driveAttachments.firstOrNull()
            .apply { validateImage() }
            .let { attachment -> chat.copy(iconId = attachment?.driveDocumentId) }
            .let { newChat -> createChat(newChat, participants, creator) }
    }

    /**
     * Only multi-user chats have a title to change. An identical title returns the stored chat
     * without saving or emitting an event. A blank title is rejected by `validateTitle` after the
     * copy but before the save.
     */
    @Throws(ValidationException::class)
    fun updateUserGroupChatTitle(id: ChatId, title: String, updater: ProfileId): Chat {
        val oldChat = getById(id)
        if (oldChat !is MultiUserChat) {
            throw ValidationException("Update a chat title is only allowed for MULTI_USER_CHATs")
        }
        if (oldChat.title == title) {
            return oldChat
        }
        return oldChat
            .copy(
                title = title,
                syncDate = clock.instant()
            )
            .apply { validateTitle() }
            .let { newChat -> updateChat(oldChat, newChat, updater) }
    }

    /**
     * A `UserMessage` advances `lastMessageId`, `sortDate` and `syncDate`, and `sortDate` is the
     * key for descending ordering in `getRecentChats`. System and deleted messages only bump
     * `syncDate`, so they do not reorder the recent list. The `when` has no `else`, so a new
     * `ChatMessage` subtype needs a branch here.
     */
    fun updateOnNewMessage(message: ChatMessage): Chat = this
        .getById(message.chatId)
        .let { oldChat ->
            when (message) {
                is UserMessage -> oldChat.copy(
                    lastMessageId = message.id,
                    sortDate = message.createdAt,
                    syncDate = message.updatedAt
                )

                is SystemMessage,
                is DeletedMessage -> oldChat.copy(syncDate = message.updatedAt)
            }.let { newChat ->
                updateChat(oldChat, newChat, message.author)
            }
        }

    /**
     * Returns an empty `Optional` when no row has this id.
     */
    fun findById(id: ChatId): Optional<Chat> =
        chatRepository.findById(id.value).map { it.toChat() }

    /**
     * Throws `NotFoundException` for a missing id; the update, delete and icon methods rely on
     * this as their existence check.
     */
    fun getById(id: ChatId): Chat =
        findById(id).orElseThrow { NotFoundException("Chat with id $id does not exist.") }

    /**
     * Ids with no matching row are simply absent from the map. For example, 2500 ids produce three
     * queries of 1000, 1000 and 500 ids.
     */
    fun findByIds(ids: Set<ChatId>): Map<ChatId, Chat> =
        ids
            .map { it.value }
            // load in batches to keep the id list per query bounded
            .chunked(size = 1000)
            .flatMap { chatRepository.findAllById(it) }
            .map { it.toChat() }
            .associateBy { it.id }

    fun existsById(id: ChatId): Boolean = chatRepository.existsById(id.value)

    /**
     * The participant set is the profile itself plus every user group it belongs to, so chats
     * reached only through group membership are included. Results are paged newest `sortDate`
     * first.
     */
    fun getRecentChats(currentProfileId: ProfileId, tenantId: TenantId, offset: Offset): Page<Chat> =
        (userGroupService.getUserGroupIdsByProfileId(currentProfileId) + currentProfileId)
            .let { participantIds ->
                findByTenantIdAndParticipantIds(
                    tenantId = tenantId,
                    participantIds = participantIds,
                    offset = offset
                )
            }

    /**
     * The `map` is lazy, so ids are converted only as the caller consumes the returned stream.
     */
    @Transactional
    fun streamAllIds(): Stream<ChatId> = chatRepository.streamAllIds().map { ChatId(it) }

    @Transactional
    fun findIdsByType(type: ChatType): Stream<ChatId> =
        chatRepository.findAllChatIdsByType(type).map { ChatId(it) }

    /**
     * Participant ids are passed in canonical form, and collecting into a set removes any chat id
     * returned more than once.
     */
    fun findIdsByUpdatedSyncDate(
        participantIds: Iterable<ParticipantId>,
        syncDate: Instant,
    ): Set<ChatId> = chatRepository
        .findChatsBySyncDateGreaterThanAndParticipantIds(
            participantIds.map { it.toCanonicalId() },
            syncDate
        )
        .mapTo(mutableSetOf()) { ChatId(it) }

    fun findIdsOfProfile(profileId: ProfileId, tenantId: TenantId): Set<ChatId> =
        chatRepository
            .findChatIdsOfProfile(profileId.toCanonicalId(), tenantId.value)
            .mapTo(mutableSetOf()) { ChatId(it) }

    fun findOneOnOneIdsWithUpdatedPartnerProfile(profileId: ProfileId, updatedSince: Instant): Set<ChatId> =
        chatRepository
            .findOneOnOneChatsByOtherUserUpdatedAtGreaterThan(profileId.toCanonicalId(), updatedSince)
            .mapTo(mutableSetOf()) { ChatId(it) }

    /**
     * Deletion is soft: a deletion record is saved and participants are moved to the deleted
     * state, but the chat row stays, which lets `restoreChat` find it again. The event carries the
     * chat snapshot loaded before these writes and the moved participants, and is published only
     * after commit.
     */
    @Transactional
    fun delete(id: ChatId, deletedBy: ProfileId) {
        val deletedChat = getById(id)
        chatDeletionRepository.save(
            DbChatDeletion(
                id,
                deletedBy
            )
        )
        val movedParticipants = chatParticipantService.moveParticipantsToDeleted(id, deletedBy)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(
                ChatMarkedForDeletionEvent(
                    this,
                    deletedChat,
                    deletedBy,
                    movedParticipants
                )
            )
        }
    }

    /**
     * The chat-id criterion and the attachment-type criterion are combined with AND, and paging
     * comes from `offset`.
     */
    fun findAttachmentsForChat(
        chatId: ChatId,
        offset: Offset,
        attachmentFilter: AttachmentFilter? = null,
    ): Page<ChatMessageAttachment> = chatMessageAttachmentRepository
        .findAll(
            ChatMessageAttachmentSpecifications.withChatId(chatId.value)
                .and(ChatMessageAttachmentSpecifications.withAttachmentType(attachmentFilter)),
            offset.toPageable()
        )
        .map { it.toChatMessageAttachment() }

    /**
     * This reverses `delete`: it removes the deletion record and moves participants back. It emits
     * no event.
     */
    @Transactional
    fun restoreChat(id: ChatId, restoredBy: ProfileId) {
        if (!existsById(id)) {
            throw NotFoundException("Can't restore chat with id: $id. A Chat with this id does not exist.")
        }
        chatDeletionRepository.deleteById(id.value)
        chatParticipantService.moveParticipantsFromDeleted(id, restoredBy)
    }

    /**
     * Only activation changes matter here. Sync dates use `Instant.now()` rather than the injected
     * `clock`, so tests that fix the clock do not control this timestamp.
     */
    @Transactional
    @EventListener
    fun onProfileUpdated(profileUpdatedEvent: ProfileUpdatedEvent) {
        if (profileUpdatedEvent.isActivationUpdate()) {
            val userId = profileUpdatedEvent.profileId.toCanonicalId()
            val currentTime = Instant.now()
            chatRepository.updateSyncDateForMultiUserChatsWithManagerOrWriterParticipant(userId, currentTime)
        }
    }

    /**
     * Sorting descending on `sortDate` puts the chats with the most recent user message first.
     */
    private fun findByTenantIdAndParticipantIds(
        tenantId: TenantId,
        participantIds: Set<ParticipantId>,
        offset: Offset,
    ): Page<Chat> = chatRepository
        .findChatHavingMessagesByTenantIdAndParticipantIdIn(
            tenantId = tenantId.value,
            participantIds = participantIds.map { it.toCanonicalId() },
            pageable = offset.toPageable(sortDesc("sortDate"))
        ).map {
            it.toChat()
        }

    /**
     * The event carries both the pre-update chat and the saved result, so listeners can compare
     * them. It is published only after commit.
     */
    @Throws(ValidationException::class)
    private fun updateChat(oldChat: Chat, newChat: Chat, updater: ProfileId): Chat =
        chatRepository.save(newChat.toDbChat()).toChat().also { savedChat ->
            transactionUtils.afterCommit {
                applicationEventPublisher.publishEvent(ChatUpdatedEvent(this, savedChat.id, oldChat, savedChat, updater))
            }
        }

    /**
     * The checks run in this order: duplicate id, empty participants, one-on-one rules, then
     * title. The same chat instance is returned when all checks pass.
     */
    @Throws(ValidationException::class)
    private fun Chat.validatedForCreate(
        participants: Map<ParticipantId, PermissionType>,
        creator: ProfileId,
    ): Chat = this.apply {
        if (existsById(id)) {
            throw ChatAlreadyExistsException(id, "Can't create chat with id: $id. A Chat with this id already exists.")
        }
        if (participants.isEmpty()) {
            throw ValidationException("Create a new chat without participants is not allowed.")
        }
        if (this is OneOnOneChat) {
            if (participants.size != 2) {
                throw ValidationException("Creating ONE_ON_ONE chat without exactly 2 participants is not allowed.")
            }
            if (!participants.containsKey(creator)) {
                throw ValidationException("Creating ONE_ON_ONE chat for other participants is not allowed.")
            }
            // The partner must be a profile, not a group. For example, participants {creator,
            // groupG} leave only the creator after `filterIsInstance`, so no partner is found and
            // creation is rejected.
            val chatPartnerId = participants
                .keys
                .filterIsInstance<ProfileId>()
                .firstOrNull { it != creator } ?: throw ValidationException(
                "Creating ONE_ON_ONE chat without a single (profile) chat partner is not allowed."
            )
            // Any existing one-on-one chat between the two profiles blocks creation. The exception
            // carries that existing chat's id.
            chatParticipantService
                .getOneOnOneChatIdByChatPartnerId(chatPartnerId, creator)
                ?.let {
                    throw ChatAlreadyExistsException(
                        it,
                        "A ONE_ON_ONE chat with this chat partner already exists."
                    )
                }
        }
    }.apply {
        validateTitle()
    }

    /**
     * The new icon is uploaded and the chat saved inside the callback. The old icon file is
     * deleted only afterwards, so a failed upload or validation leaves the previous icon in place.
     */
    fun updateChatIcon(chatId: ChatId, icon: MultipartFile, updater: ProfileId): Chat {
        val oldChat = getById(chatId)
        if (oldChat !is MultiUserChat) {
            throw ValidationException("Tried to set chat icon for non-multi-user-chat with id $chatId")
        }
        return driveService.uploadFiles(
            files = listOf(icon),
            assetPermissionId = chatId.toAssetPermissionId(),
            uploader = updater
        ) { driveAttachments ->
            driveAttachments
                .firstOrNull()
                .apply { validateImage() }
                ?.driveDocumentId
                .let { newIconId ->
                    oldChat.copy(
                        iconId = newIconId,
                        syncDate = clock.instant()
                    )
                }
                .let { newChat ->
                    updateChat(oldChat, newChat, updater)
                }
        }.also {
            // This runs only after `uploadFiles` has returned the updated chat.
            if (oldChat.iconId != null) {
                driveService.deleteFiles(listOf(oldChat.iconId), deleter = updater)
            }
        }
    }

    /**
     * Unlike `updateChatIcon`, this deletes the drive file before saving the chat without the
     * icon. A chat that has no icon is returned unchanged, with no event.
     */
    fun deleteChatIcon(chatId: ChatId, deleter: ProfileId): Chat {
        val oldChat = getById(chatId)
        if (oldChat !is MultiUserChat) {
            throw ValidationException("Tried to delete chat icon for non-multi-user-chat with id $chatId")
        }
        if (oldChat.iconId == null) {
            return oldChat
        }
        driveService.deleteFiles(listOf(oldChat.iconId), deleter)
        return oldChat
            .copy(
                iconId = null,
                syncDate = clock.instant()
            )
            .let { newChat ->
                updateChat(oldChat, newChat, deleter)
            }
    }

    companion object {

        /**
         * Only multi-user chats need a title. A whitespace-only title such as "  " counts as blank
         * and is rejected.
         */
        @Throws(ValidationException::class)
        private fun Chat.validateTitle() {
            if (this is MultiUserChat && this.title.isBlank()) {
                throw ValidationException("A title is required for a MULTI_USER_CHAT")
            }
        }

        /**
         * A missing attachment is rejected the same way as a non-image content type.
         */
        @Throws(ValidationException::class)
        private fun DriveAttachment?.validateImage() {
            if (this == null || !this.contentType.isImageContentType()) {
                throw ValidationException("Tried to upload non-image document")
            }
        }

        /**
         * Lets callers copy the shared fields without knowing the concrete type. Inside each
         * branch, `this.copy` resolves to the data class's member `copy`, because members take
         * precedence over extensions, so there is no recursion. A new `Chat` subtype needs its own
         * branch.
         */
        private fun Chat.copy(
            lastMessageId: ChatMessageId? = this.lastMessageId,
            sortDate: Instant = this.sortDate,
            syncDate: Instant = this.syncDate,
        ): Chat = when (this) {
            is MultiUserChat -> this.copy(
                lastMessageId = lastMessageId,
                sortDate = sortDate,
                syncDate = syncDate
            )
            is OneOnOneChat -> this.copy(
                lastMessageId = lastMessageId,
                sortDate = sortDate,
                syncDate = syncDate
            )
        }
    }
}
