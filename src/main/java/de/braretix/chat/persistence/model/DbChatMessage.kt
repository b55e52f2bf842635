/*
 * Maps chat messages between the business model and single rows of the chat_message table, storing
 * the message kind as a string enum. A row holds neither attachments nor mentions, so reading one
 * needs them passed in, and only user messages receive them. Writing folds the three message kinds
 * back into one row shape and fills message text, cited id and edit time only for the kinds that
 * carry them.
 */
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
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "chat_message")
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
        /**
         * Picks the business class from type. A null message column becomes an empty string for
         * user and system messages, and the attachments and mentions arguments are unused for
         * system and deleted messages.
         */
        fun DbChatMessage.toChatMessage(
            attachments: List<ChatMessageAttachment>,
            mentions: List<PersonMention>,
        ): ChatMessage {
            // These locals shadow the row fields of the same names, so id and chatId below refer
            // to the wrapped values.
            val id = ChatMessageId(id)
            val chatId = ChatId(chatId)
            val author = ProfileId.fromCanonicalId(authorId)
            return when (type) {
                DbChatMessageType.USER -> UserMessage(
                    id,
                    chatId,
                    author,
                    createdAt,
                    updatedAt,
                    message = message.orEmpty(),
                    citedMessageId = citedMessageId?.let { ChatMessageId(it) },
                    attachments = attachments,
                    mentions = mentions,
                    editedAt = editedAt,
                )
                DbChatMessageType.SYSTEM -> SystemMessage(id, chatId, author, createdAt, updatedAt, message.orEmpty())
                DbChatMessageType.DELETED -> DeletedMessage(id, chatId, author, createdAt, updatedAt)
            }
        }

        /**
         * A deleted message is stored with null message text, cited id and edit time. Text comes
         * from a user or system message, while cited id and edit time come only from a user
         * message.
         */
        fun ChatMessage.toDbChatMessage(): DbChatMessage = DbChatMessage(
            id = id.value,
            chatId = chatId.value,
            authorId = author.toCanonicalId(),
            type = when (this) {
                is UserMessage -> DbChatMessageType.USER
                is SystemMessage -> DbChatMessageType.SYSTEM
                is DeletedMessage -> DbChatMessageType.DELETED
            },
            message = (this as? UserMessage)?.message ?: (this as? SystemMessage)?.message,
            citedMessageId = (this as? UserMessage)?.citedMessageId?.value,
            createdAt = createdAt,
            updatedAt = updatedAt,
            editedAt = (this as? UserMessage)?.editedAt,
        )
    }
}

enum class DbChatMessageType {
    USER,
    SYSTEM,
    DELETED,
}
