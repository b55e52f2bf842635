/*
 * Message storage with Specification queries, change lookups per chat and bulk deletion per chat.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatMessage
import java.time.Instant
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional

interface ChatMessageRepository : JpaRepository<DbChatMessage, UUID>, JpaSpecificationExecutor<DbChatMessage> {

    /**
     * The comparison is strictly greater than, so a message updated exactly at the given instant
     * is not returned.
     */
    fun findByChatIdInAndUpdatedAtGreaterThan(chatIds: Collection<UUID>, updatedAt: Instant): List<DbChatMessage>

    /**
     * This bulk delete runs in the database without touching entities already loaded.
     */
    @Transactional
    @Modifying
    @Query("delete from DbChatMessage m where m.chatId in :chatIds")
    fun deleteByChatIds(chatIds: Set<UUID>)
}
