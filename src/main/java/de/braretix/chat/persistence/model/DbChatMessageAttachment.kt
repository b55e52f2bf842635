/*
 * Maps message attachments to rows of chat_message_attachment and back. Each row repeats the
 * owning message's id and chat id and takes that message's creation time, so writing needs the
 * owning message.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageAttachment
import de.braretix.chat.model.DriveDocumentId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "chat_message_attachment")
class DbChatMessageAttachment(
    @Id
    val id: UUID,
    val messageId: UUID,
    val chatId: UUID,
    val documentId: String,
    val contentType: String,
    val name: String,
    val size: Long,
    val createdAt: Instant,
) {

    companion object {
        fun DbChatMessageAttachment.toChatMessageAttachment(): ChatMessageAttachment =
            ChatMessageAttachment(id, DriveDocumentId(documentId), contentType, name, size)

        /**
         * The attachment's own id becomes the row id, so writing the same attachment again targets
         * the same row. Person mentions differ: they get a fresh random id on each write.
         */
        fun ChatMessageAttachment.toDbChatMessageAttachment(message: ChatMessage): DbChatMessageAttachment =
            DbChatMessageAttachment(
                id = id,
                messageId = message.id.value,
                chatId = message.chatId.value,
                documentId = documentId.value,
                contentType = contentType,
                name = name,
                size = size,
                createdAt = message.createdAt,
            )
    }
}
