/*
 * Reads and writes chat messages together with their attachments, person mentions and reactions,
 * which are kept in separate repositories. Every load goes through toChatMessages, which fetches
 * attachments and mentions for the whole list in two batch queries. Writes save the message row
 * first, then the rows that depend on it, then update the chat, and hand event publishing to
 * transactionUtils.afterCommit. Only the author may edit or delete, and only user messages.
 * Reactions are kept at one per author and message and are soft-deleted.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.business.model.ChatMessageAttachment.Companion.isVideo
import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.event.ChatMessageCreatedEvent
import de.braretix.chat.business.model.event.ChatMessageDeletedEvent
import de.braretix.chat.business.model.event.UserMessageUpdatedEvent
import de.braretix.chat.exception.ChatMessageAlreadyExistsException
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.exception.ValidationException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.ChatMessageAttachmentRepository
import de.braretix.chat.persistence.ChatMessageReactionRepository
import de.braretix.chat.persistence.ChatMessageRepository
import de.braretix.chat.persistence.ChatMessageSpecifications
import de.braretix.chat.persistence.PersonMentionRepository
import de.braretix.chat.persistence.model.DbChatMessage
import de.braretix.chat.persistence.model.DbChatMessage.Companion.toChatMessage
import de.braretix.chat.persistence.model.DbChatMessage.Companion.toDbChatMessage
import de.braretix.chat.persistence.model.DbChatMessageAttachment.Companion.toChatMessageAttachment
import de.braretix.chat.persistence.model.DbChatMessageAttachment.Companion.toDbChatMessageAttachment
import de.braretix.chat.persistence.model.DbChatMessageReaction
import de.braretix.chat.persistence.model.DbChatMessageReaction.Companion.toChatMessageReaction
import de.braretix.chat.persistence.model.DbPersonMention.Companion.toDbPersonMention
import de.braretix.chat.persistence.model.DbPersonMention.Companion.toPersonMention
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.isImageContentType
import java.time.Clock
import java.time.Instant
import java.util.Optional
import java.util.UUID
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.data.jpa.domain.Specification
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import org.springframework.web.multipart.MultipartFile

@Service
class ChatMessageService(
    private val chatService: ChatService,
    private val chatReadDateService: ChatReadDateService,
    private val driveService: DriveService,
    private val chatMessageRepository: ChatMessageRepository,
    private val chatMessageAttachmentRepository: ChatMessageAttachmentRepository,
    private val chatMessageReactionRepository: ChatMessageReactionRepository,
    private val personMentionRepository: PersonMentionRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
    private val clock: Clock,
) {

    /**
     * Wraps the single row in a list so it gets the same attachment and mention loading as batch
     * reads.
     */
    fun findById(id: ChatMessageId): Optional<ChatMessage> =
        chatMessageRepository.findById(id.value).map { listOf(it).toChatMessages().single() }

    /**
     * Throws NotFoundException for an unknown id.
     */
    fun getById(id: ChatMessageId): ChatMessage =
        findById(id).orElseThrow { NotFoundException("Chat message with id $id does not exist.") }

    /**
     * Ids with no stored message are simply absent from the result map.
     */
    fun findByIds(ids: Set<ChatMessageId>): Map<ChatMessageId, ChatMessage> =
        chatMessageRepository.findAllById(ids.map { it.value }).toChatMessages().associateBy { it.id }

    /**
     * Returns messages whose updatedAt is strictly after since, following the GreaterThan query
     * convention.
     */
    fun findUpdatedByChatIds(chatIds: Set<ChatId>, since: Instant): List<ChatMessage> =
        chatMessageRepository.findByChatIdInAndUpdatedAtGreaterThan(chatIds.map { it.value }, since).toChatMessages()

    /**
     * Soft-deleted reactions are skipped, each list keeps update-time order, and messages without
     * live reactions have no entry.
     */
    fun getReactions(messageIds: Set<ChatMessageId>): Map<ChatMessageId, List<ChatMessageReaction>> =
        chatMessageReactionRepository
            .findByMessageIdInAndDeletedFalseOrderByUpdatedAt(messageIds.map { it.value })
            .map { it.toChatMessageReaction() }
            .groupBy { it.messageId }

    /**
     * Without a time bound, OLDER returns the newest messages and any other direction the oldest,
     * up to limit.
     */
    fun getMessages(
        chatId: ChatId,
        limit: Int,
        loadDirection: LoadDirection,
        attachmentFilter: AttachmentFilter?,
    ): Page<ChatMessage> = findMessages(chatId, limit, loadDirection, attachmentFilter, null)

    /**
     * Adds a createdAt bound at timestamp so loading can continue from a known point; the bound's
     * direction follows loadDirection, and inclusive is passed to the specification.
     */
    fun getMessagesStartingAtTimestamp(
        chatId: ChatId,
        limit: Int,
        loadDirection: LoadDirection,
        timestamp: Instant,
        attachmentFilter: AttachmentFilter?,
        inclusive: Boolean,
    ): Page<ChatMessage> = findMessages(
        chatId,
        limit,
        loadDirection,
        attachmentFilter,
        ChatMessageSpecifications.createdFrom(timestamp, loadDirection, inclusive),
    )

    /**
     * Rejects a reused message id before uploading anything; noRollbackFor means this exception
     * does not mark the surrounding transaction for rollback.
     */
    @Transactional(noRollbackFor = [ChatMessageAlreadyExistsException::class])
    fun create(userMessage: UserMessage, files: List<MultipartFile>, markAsRead: Boolean): ChatMessage {
        if (chatMessageRepository.existsById(userMessage.id.value)) {
            throw ChatMessageAlreadyExistsException(userMessage.id)
        }
        // Files are uploaded first and the message is stored inside the callback; each upload
        // becomes an attachment with a fresh random id, replacing any attachments given on
        // userMessage.
        return driveService.uploadFiles(files, userMessage.chatId.toAssetPermissionId(), userMessage.author) { uploads ->
            val message = userMessage.copy(
                attachments = uploads.map {
                    ChatMessageAttachment(UUID.randomUUID(), it.driveDocumentId, it.contentType, it.name, it.size)
                },
            )
            // The message row is saved before its attachment and mention rows, which are built
            // from the message.
            chatMessageRepository.save(message.toDbChatMessage())
            chatMessageAttachmentRepository.saveAll(message.attachments.map { it.toDbChatMessageAttachment(message) })
            personMentionRepository.saveAll(message.mentions.map { it.toDbPersonMention(message) })
            // The chat is updated for the new message first; then, if requested, the message is
            // marked read for its author at its own creation time.
            chatService.updateOnNewMessage(message)
            if (markAsRead) {
                chatReadDateService.markAsRead(message.chatId, message.author, message.createdAt)
            }
            // The created event is registered with afterCommit rather than published at once, so
            // it follows the stored state.
            transactionUtils.afterCommit { applicationEventPublisher.publishEvent(ChatMessageCreatedEvent(message)) }
            message
        }
    }

    @Transactional
    fun edit(message: ChatMessage, text: String, mentions: List<PersonMention>, editor: ProfileId): ChatMessage {
        // Throws if the editor is not the author or the message is not a user message.
        val stored = checkAuthoredUserMessage(message, editor)
        val now = clock.instant()
        // updatedAt and editedAt share one instant; updatedAt is what findUpdatedByChatIds filters
        // on for deltas.
        val edited = stored.copy(message = text, mentions = mentions, updatedAt = now, editedAt = now)
        chatMessageRepository.save(edited.toDbChatMessage())
        // Mentions are replaced as a whole: all old rows are deleted, then the new list is saved.
        personMentionRepository.deleteByMessageId(edited.id.value)
        personMentionRepository.saveAll(mentions.map { it.toDbPersonMention(edited) })
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(UserMessageUpdatedEvent(edited.chatId, edited))
        }
        return edited
    }

    @Transactional
    fun delete(messageId: ChatMessageId, deleter: ProfileId): ChatMessage {
        // Only the author may delete, and only a user message; deleting an already deleted message
        // fails the cast with ValidationException.
        val stored = checkAuthoredUserMessage(getById(messageId), deleter)
        // The replacement keeps id, chat, author and createdAt, so it stays in place in the
        // history, and it takes the current time as its last argument.
        val deleted = DeletedMessage(stored.id, stored.chatId, stored.author, stored.createdAt, clock.instant())
        chatMessageRepository.save(deleted.toDbChatMessage())
        // Attachment rows are removed inside the transaction; the stored files are deleted only in
        // the afterCommit callback.
        chatMessageAttachmentRepository.deleteAll(
            chatMessageAttachmentRepository.findByMessageIdIn(setOf(messageId.value)),
        )
        personMentionRepository.deleteByMessageId(messageId.value)
        // The deletion is passed to updateOnNewMessage, and the chat that call returns is used in
        // the event.
        val chat = chatService.updateOnNewMessage(deleted)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMessageDeletedEvent(chat, deleted.id))
            // Uses the attachment list read before deletion, since those rows are already gone.
            driveService.deleteFiles(stored.attachments.map { it.documentId }, deleter)
        }
        return deleted
    }

    @Transactional
    fun react(messageId: ChatMessageId, chatId: ChatId, profileId: ProfileId, reaction: String): ChatMessageReaction =
        chatMessageReactionRepository
            .save(
                DbChatMessageReaction(
                    id = findReaction(messageId, profileId)?.id ?: UUID.randomUUID(),
                    messageId = messageId.value,
                    chatId = chatId.value,
                    authorId = profileId.toCanonicalId(),
                    reaction = reaction,
                    updatedAt = clock.instant(),
                    deleted = false,
                ),
            )
            .toChatMessageReaction()

    @Transactional
    fun deleteReaction(messageId: ChatMessageId, chatId: ChatId, profileId: ProfileId) {
        findReaction(messageId, profileId)?.apply {
            deleted = true
            updatedAt = clock.instant()
        }
    }

    /**
     * The nullable single result assumes at most one reaction per author and message, which react
     * keeps by reusing the id.
     */
    private fun findReaction(messageId: ChatMessageId, profileId: ProfileId): DbChatMessageReaction? =
        chatMessageReactionRepository.findByMessageIdAndAuthorId(messageId.value, profileId.toCanonicalId())

    private fun findMessages(
        chatId: ChatId,
        limit: Int,
        loadDirection: LoadDirection,
        attachmentFilter: AttachmentFilter?,
        createdFrom: Specification<DbChatMessage>?,
    ): Page<ChatMessage> {
        // OLDER sorts descending, so page 0 holds the newest messages of the range; any other
        // direction sorts ascending, so the oldest come first. Example: limit 20 and OLDER without
        // a timestamp returns the latest 20, newest first.
        val direction = if (loadDirection == LoadDirection.OLDER) Sort.Direction.DESC else Sort.Direction.ASC
        // The page index is always 0; the position comes only from the createdFrom bound. A null
        // createdFrom adds no condition to the combined specification, and id breaks ties between
        // equal createdAt values.
        val page = chatMessageRepository.findAll(
            ChatMessageSpecifications.withChatId(chatId.value)
                .and(createdFrom)
                .and(ChatMessageSpecifications.withAttachmentType(attachmentFilter)),
            PageRequest.of(0, limit, Sort.by(direction, "createdAt", "id")),
        )
        // Rebuilds the page with domain messages but keeps the original paging data and total
        // count.
        return PageImpl(page.content.toChatMessages(), page.pageable, page.totalElements)
    }

    private fun List<DbChatMessage>.toChatMessages(): List<ChatMessage> {
        // Two batch queries cover the whole list instead of one per message; messages without
        // attachments or mentions get empty lists, and the input order is kept.
        val messageIds = map { it.id }
        val attachments = chatMessageAttachmentRepository
            .findByMessageIdIn(messageIds)
            .groupBy({ it.messageId }, { it.toChatMessageAttachment() })
        val mentions = personMentionRepository
            .findByMessageIdIn(messageIds)
            .groupBy({ it.messageId }, { it.toPersonMention() })
        return map { it.toChatMessage(attachments[it.id].orEmpty(), mentions[it.id].orEmpty()) }
    }

    companion object {
        /**
         * Images and videos count as having a thumbnail.
         */
        val ChatMessageAttachment.hasThumbnail: Boolean
            get() = contentType.isImageContentType() || isVideo

        /**
         * Authorship is checked before the type, so a non-author always gets NotAllowedException.
         */
        private fun checkAuthoredUserMessage(message: ChatMessage, profileId: ProfileId): UserMessage {
            if (message.author != profileId) {
                throw NotAllowedException("Only the author may change the chat message ${message.id}.")
            }
            return message as? UserMessage ?: throw ValidationException("Only user messages can be changed.")
        }
    }
}
