/*
 * Reaction storage with lookups by message, by author or by recent change, and bulk deletion per
 * chat.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatMessageReaction
import java.time.Instant
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional

interface ChatMessageReactionRepository : JpaRepository<DbChatMessageReaction, UUID> {

    /**
     * Skips reactions flagged as deleted and sorts the rest ascending by updatedAt.
     */
    fun findByMessageIdInAndDeletedFalseOrderByUpdatedAt(messageIds: Collection<UUID>): List<DbChatMessageReaction>

    /**
     * Returns null when the author has no reaction on the message.
     */
    fun findByMessageIdAndAuthorId(messageId: UUID, authorId: String): DbChatMessageReaction?

    fun findByChatIdInAndUpdatedAtGreaterThan(chatIds: Collection<UUID>, updatedAt: Instant): List<DbChatMessageReaction>

    /**
     * This bulk delete bypasses the persistence context.
     */
    @Transactional
    @Modifying
    @Query("delete from DbChatMessageReaction r where r.chatId in :chatIds")
    fun deleteByChatIds(chatIds: Set<UUID>)
}
