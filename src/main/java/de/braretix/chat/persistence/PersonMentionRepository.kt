/*
 * Mention records per message, loaded in batches and deleted either for one message or for whole
 * chats.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbPersonMention
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional

interface PersonMentionRepository : JpaRepository<DbPersonMention, UUID> {

    /**
     * Messages without mentions add no rows.
     */
    fun findByMessageIdIn(messageIds: Collection<UUID>): List<DbPersonMention>

    /**
     * Removes every mention of the given message in one bulk statement.
     */
    @Transactional
    @Modifying
    @Query("delete from DbPersonMention m where m.messageId = :messageId")
    fun deleteByMessageId(messageId: UUID)

    @Transactional
    @Modifying
    @Query("delete from DbPersonMention m where m.chatId in :chatIds")
    fun deleteByChatIds(chatIds: Set<UUID>)
}
