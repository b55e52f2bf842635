/*
 * Records that a chat was deleted, by whom and when, keyed by chat id.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "chat_deletion")
class DbChatDeletion(
    @Id
    val chatId: UUID,
    val deletedBy: String,
    val createdAt: Instant,
) {
    /**
     * Stamps createdAt with the system clock and stores deletedBy in canonical form such as
     * "profile:42".
     */
    constructor(chatId: ChatId, deletedBy: ProfileId) : this(
        chatId = chatId.value,
        deletedBy = deletedBy.toCanonicalId(),
        createdAt = Instant.now(),
    )
}
