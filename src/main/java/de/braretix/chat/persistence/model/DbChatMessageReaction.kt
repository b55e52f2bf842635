/*
 * Stores message reactions, at most one per author and message because of the unique constraint on
 * message_id and author_id. Only updatedAt and deleted are mutable, so an existing reaction is
 * changed or flagged deleted in place rather than stored as a second row.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import jakarta.persistence.UniqueConstraint
import java.time.Instant
import java.util.UUID

@Entity
@Table(
    name = "chat_message_reaction",
    uniqueConstraints = [UniqueConstraint(columnNames = ["message_id", "author_id"])],
)
class DbChatMessageReaction(
    @Id
    val id: UUID,
    val messageId: UUID,
    val chatId: UUID,
    val authorId: String,
    val reaction: String,
    var updatedAt: Instant,
    var deleted: Boolean,
) {

    companion object {
        /**
         * The row id and the deleted flag are not carried over, so a deleted row converts exactly
         * like a live one.
         */
        fun DbChatMessageReaction.toChatMessageReaction(): ChatMessageReaction =
            ChatMessageReaction(
                messageId = ChatMessageId(messageId),
                chatId = ChatId(chatId),
                authorId = ProfileId.fromCanonicalId(authorId),
                reaction = reaction,
                updatedAt = updatedAt,
            )
    }
}
