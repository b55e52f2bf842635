/*
 * Attachment storage keyed by UUID, with lookups by message, Specification queries and bulk
 * deletion per chat.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatMessageAttachment
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.JpaSpecificationExecutor
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional

interface ChatMessageAttachmentRepository :
    JpaRepository<DbChatMessageAttachment, UUID>,
    JpaSpecificationExecutor<DbChatMessageAttachment> {

    /**
     * Loads the attachments of all given message ids in one query; messages without attachments
     * add no rows.
     */
    fun findByMessageIdIn(messageIds: Collection<UUID>): List<DbChatMessageAttachment>

    /**
     * This bulk JPQL delete runs in the database, so entities already loaded are not updated.
     */
    @Transactional
    @Modifying
    @Query("delete from DbChatMessageAttachment a where a.chatId in :chatIds")
    fun deleteByChatIds(chatIds: Set<UUID>)
}
