package de.braretix.chat.business

import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.business.model.ChatMessageAttachment.Companion.isVideo
import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.business.model.drive.DriveAttachment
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
import de.braretix.chat.util.sortDesc
import java.time.Clock
import java.time.Instant
import java.util.Optional
import java.util.UUID
import org.slf4j.LoggerFactory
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

    fun findById(id: ChatMessageId): Optional<ChatMessage> =
        chatMessageRepository.findById(id.value).map { listOf(it).toChatMessages().single() }

    fun getById(id: ChatMessageId): ChatMessage =
        findById(id).orElseThrow { NotFoundException("Chat message with id $id does not exist.") }

    fun findByIds(ids: Set<ChatMessageId>): Map<ChatMessageId, ChatMessage> =
        ids
            .map { it.value }
            .chunked(size = 1000)
            .flatMap { chatMessageRepository.findAllById(it).toChatMessages() }
            .associateBy { it.id }

    fun findUpdatedByChatIds(chatIds: Set<ChatId>, since: Instant): List<ChatMessage> =
        chatIds
            .map { it.value }
            .chunked(size = 1000)
            .flatMap { chatMessageRepository.findByChatIdInAndUpdatedAtGreaterThan(it, since).toChatMessages() }

    fun getReactions(messageIds: Set<ChatMessageId>): Map<ChatMessageId, List<ChatMessageReaction>> =
        messageIds
            .map { it.value }
            .chunked(size = 1000)
            .flatMap { chatMessageReactionRepository.findByMessageIdInAndDeletedFalse(it) }
            .sortedBy { it.updatedAt }
            .map { it.toChatMessageReaction() }
            .groupBy { it.messageId }

    fun getMessages(
        chatId: ChatId,
        limit: Int,
        loadDirection: LoadDirection,
        attachmentFilter: AttachmentFilter?,
    ): Page<ChatMessage> =
        findMessages(ChatMessageSpecifications.withChatId(chatId.value), limit, loadDirection, attachmentFilter)

    fun getMessagesStartingAtTimestamp(
        chatId: ChatId,
        limit: Int,
        loadDirection: LoadDirection,
        timestamp: Instant,
        attachmentFilter: AttachmentFilter?,
        inclusive: Boolean,
    ): Page<ChatMessage> {
        val timestampSpecification = when (loadDirection) {
            LoadDirection.OLDER -> ChatMessageSpecifications.createdBefore(timestamp, inclusive)
            LoadDirection.NEWER -> ChatMessageSpecifications.createdAfter(timestamp, inclusive)
        }
        return findMessages(
            ChatMessageSpecifications.withChatId(chatId.value).and(timestampSpecification),
            limit,
            loadDirection,
            attachmentFilter,
        )
    }

    @Transactional(noRollbackFor = [ChatMessageAlreadyExistsException::class])
    fun create(userMessage: UserMessage, files: List<MultipartFile>, markAsRead: Boolean): ChatMessage {
        if (chatMessageRepository.existsById(userMessage.id.value)) {
            throw ChatMessageAlreadyExistsException(userMessage.id)
        }
        if (files.isEmpty()) {
            return insert(userMessage, emptyList(), markAsRead)
        }
        return driveService.uploadFiles(
            files = files,
            assetPermissionId = userMessage.chatId.toAssetPermissionId(),
            uploader = userMessage.author,
        ) { driveAttachments ->
            insert(userMessage, driveAttachments, markAsRead)
        }
    }

    @Transactional
    fun edit(message: ChatMessage, text: String, mentions: List<PersonMention>, editor: ProfileId): ChatMessage {
        val stored = getById(message.id)
        checkAuthor(stored, editor)
        if (stored !is UserMessage) {
            throw ValidationException("Only user messages can be edited.")
        }
        ValidationException.validate(text.isNotBlank() || stored.attachments.isNotEmpty()) {
            "A message without attachments needs a text."
        }
        val now = clock.instant()
        val edited = stored.copy(
            message = text,
            mentions = mentions.distinctBy { it.profileId },
            updatedAt = now,
            editedAt = now,
        )
        chatMessageRepository.save(edited.toDbChatMessage())
        personMentionRepository.deleteByMessageId(edited.id.value)
        personMentionRepository.saveAll(edited.mentions.map { it.toDbPersonMention(edited) })
        if (chatService.getById(edited.chatId).lastMessageId == edited.id) {
            chatService.updateOnNewMessage(edited)
        }
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(UserMessageUpdatedEvent(edited.chatId, edited))
        }
        return edited
    }

    @Transactional
    fun delete(messageId: ChatMessageId, deleter: ProfileId): ChatMessage {
        val stored = getById(messageId)
        checkAuthor(stored, deleter)
        return when (stored) {
            is DeletedMessage -> stored
            is SystemMessage -> throw ValidationException("System messages can't be deleted.")
            is UserMessage -> {
                val deleted = DeletedMessage(
                    id = stored.id,
                    chatId = stored.chatId,
                    author = stored.author,
                    createdAt = stored.createdAt,
                    updatedAt = clock.instant(),
                )
                chatMessageRepository.save(deleted.toDbChatMessage())
                chatMessageAttachmentRepository.deleteAll(
                    chatMessageAttachmentRepository.findByMessageIdIn(setOf(messageId.value)),
                )
                personMentionRepository.deleteByMessageId(messageId.value)
                val chat = chatService.updateOnNewMessage(deleted)
                transactionUtils.afterCommit {
                    applicationEventPublisher.publishEvent(ChatMessageDeletedEvent(chat, deleted.id))
                    deleteAttachmentFiles(stored.attachments, deleter)
                }
                deleted
            }
        }
    }

    @Transactional
    fun react(messageId: ChatMessageId, chatId: ChatId, profileId: ProfileId, reaction: String): ChatMessageReaction {
        val stored = chatMessageReactionRepository.findByChatIdAndMessageIdAndAuthorId(
            chatId.value,
            messageId.value,
            profileId.toCanonicalId(),
        )
        return chatMessageReactionRepository
            .save(
                DbChatMessageReaction(
                    id = stored?.id ?: UUID.randomUUID(),
                    messageId = messageId.value,
                    chatId = chatId.value,
                    authorId = profileId.toCanonicalId(),
                    reaction = reaction,
                    updatedAt = clock.instant(),
                    deleted = false,
                ),
            )
            .toChatMessageReaction()
    }

    @Transactional
    fun deleteReaction(messageId: ChatMessageId, chatId: ChatId, profileId: ProfileId) {
        val stored = chatMessageReactionRepository.findByChatIdAndMessageIdAndAuthorId(
            chatId.value,
            messageId.value,
            profileId.toCanonicalId(),
        )
        if (stored == null || stored.deleted) {
            return
        }
        chatMessageReactionRepository.save(
            DbChatMessageReaction(
                id = stored.id,
                messageId = stored.messageId,
                chatId = stored.chatId,
                authorId = stored.authorId,
                reaction = stored.reaction,
                updatedAt = clock.instant(),
                deleted = true,
            ),
        )
    }

    private fun insert(userMessage: UserMessage, driveAttachments: List<DriveAttachment>, markAsRead: Boolean): ChatMessage {
        val message = userMessage.copy(
            attachments = driveAttachments.map {
                ChatMessageAttachment(
                    id = UUID.randomUUID(),
                    documentId = it.driveDocumentId,
                    contentType = it.contentType,
                    name = it.name,
                    size = it.size,
                )
            },
            mentions = userMessage.mentions.distinctBy { it.profileId },
        )
        chatMessageRepository.save(message.toDbChatMessage())
        chatMessageAttachmentRepository.saveAll(message.attachments.map { it.toDbChatMessageAttachment(message) })
        personMentionRepository.saveAll(message.mentions.map { it.toDbPersonMention(message) })
        chatService.updateOnNewMessage(message)
        if (markAsRead) {
            chatReadDateService.markAsRead(message.chatId, message.author, message.createdAt)
        }
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMessageCreatedEvent(message))
        }
        return message
    }

    private fun findMessages(
        specification: Specification<DbChatMessage>,
        limit: Int,
        loadDirection: LoadDirection,
        attachmentFilter: AttachmentFilter?,
    ): Page<ChatMessage> {
        ValidationException.validate(limit > 0) { "The limit must be positive." }
        val sort = when (loadDirection) {
            LoadDirection.OLDER -> sortDesc("createdAt", "id")
            LoadDirection.NEWER -> Sort.by(Sort.Direction.ASC, "createdAt", "id")
        }
        val page = chatMessageRepository.findAll(
            specification.and(ChatMessageSpecifications.withAttachmentType(attachmentFilter)),
            PageRequest.of(0, limit, sort),
        )
        return PageImpl(page.content.toChatMessages(), page.pageable, page.totalElements)
    }

    private fun List<DbChatMessage>.toChatMessages(): List<ChatMessage> {
        if (isEmpty()) {
            return emptyList()
        }
        val messageIds = map { it.id }
        val attachments = chatMessageAttachmentRepository
            .findByMessageIdIn(messageIds)
            .groupBy({ it.messageId }, { it.toChatMessageAttachment() })
        val mentions = personMentionRepository
            .findByMessageIdIn(messageIds)
            .groupBy({ it.messageId }, { it.toPersonMention() })
        return map { it.toChatMessage(attachments[it.id].orEmpty(), mentions[it.id].orEmpty()) }
    }

    private fun deleteAttachmentFiles(attachments: List<ChatMessageAttachment>, deleter: ProfileId) {
        if (attachments.isEmpty()) {
            return
        }
        runCatching { driveService.deleteFiles(attachments.map { it.documentId }, deleter) }
            .onFailure { LOG.warn("Could not delete the drive files of attachments {}", attachments.map { it.id }, it) }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ChatMessageService::class.java)

        val ChatMessageAttachment.hasThumbnail: Boolean
            get() = contentType.isImageContentType() || isVideo

        private fun checkAuthor(message: ChatMessage, profileId: ProfileId) {
            if (message.author != profileId) {
                throw NotAllowedException("Only the author may change the chat message ${message.id}.")
            }
        }
    }
}
