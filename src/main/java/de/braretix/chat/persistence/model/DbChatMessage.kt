package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Index
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(
    name = "chat_message",
    indexes = [
        Index(name = "chat_message_chat_id_created_at_idx", columnList = "chat_id, created_at"),
        Index(name = "chat_message_chat_id_updated_at_idx", columnList = "chat_id, updated_at"),
    ],
)
class DbChatMessage(
    @Id
    val id: UUID,
    val chatId: UUID,
    val authorId: String,
    @Enumerated(EnumType.STRING)
    val type: DbChatMessageType,
    @Column(columnDefinition = "text")
    val message: String?,
    val citedMessageId: UUID?,
    val createdAt: Instant,
    val updatedAt: Instant,
    val editedAt: Instant?,
) {

    companion object {

        fun DbChatMessage.toChatMessage(
            attachments: List<ChatMessageAttachment>,
            mentions: List<PersonMention>,
        ): ChatMessage = when (type) {
            DbChatMessageType.USER -> UserMessage(
                id = ChatMessageId(id),
                chatId = ChatId(chatId),
                author = ProfileId.fromCanonicalId(authorId),
                createdAt = createdAt,
                updatedAt = updatedAt,
                message = message.orEmpty(),
                citedMessageId = citedMessageId?.let { ChatMessageId(it) },
                attachments = attachments,
                mentions = mentions,
                editedAt = editedAt,
            )

            DbChatMessageType.SYSTEM -> SystemMessage(
                id = ChatMessageId(id),
                chatId = ChatId(chatId),
                author = ProfileId.fromCanonicalId(authorId),
                createdAt = createdAt,
                updatedAt = updatedAt,
                message = message.orEmpty(),
            )

            DbChatMessageType.DELETED -> DeletedMessage(
                id = ChatMessageId(id),
                chatId = ChatId(chatId),
                author = ProfileId.fromCanonicalId(authorId),
                createdAt = createdAt,
                updatedAt = updatedAt,
            )
        }

        fun ChatMessage.toDbChatMessage(): DbChatMessage = when (this) {
            is UserMessage -> DbChatMessage(
                id = id.value,
                chatId = chatId.value,
                authorId = author.toCanonicalId(),
                type = DbChatMessageType.USER,
                message = message,
                citedMessageId = citedMessageId?.value,
                createdAt = createdAt,
                updatedAt = updatedAt,
                editedAt = editedAt,
            )

            is SystemMessage -> DbChatMessage(
                id = id.value,
                chatId = chatId.value,
                authorId = author.toCanonicalId(),
                type = DbChatMessageType.SYSTEM,
                message = message,
                citedMessageId = null,
                createdAt = createdAt,
                updatedAt = updatedAt,
                editedAt = null,
            )

            is DeletedMessage -> DbChatMessage(
                id = id.value,
                chatId = chatId.value,
                authorId = author.toCanonicalId(),
                type = DbChatMessageType.DELETED,
                message = null,
                citedMessageId = null,
                createdAt = createdAt,
                updatedAt = updatedAt,
                editedAt = null,
            )
        }
    }
}

enum class DbChatMessageType {
    USER,
    SYSTEM,
    DELETED,
}
