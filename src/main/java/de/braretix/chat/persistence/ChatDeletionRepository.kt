/*
 * Stores one deletion record per chat, keyed by chat id, and queries these records by age or by
 * the deleted participants of the chat.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatDeletion
import java.time.Instant
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional

interface ChatDeletionRepository : JpaRepository<DbChatDeletion, UUID> {

    fun findByCreatedAtBefore(createdAt: Instant): List<DbChatDeletion>

    /**
     * chatId is the entity key, so this is a plain id lookup; ids without a record are skipped.
     */
    fun findByChatIds(chatIds: Set<UUID>): List<DbChatDeletion> = findAllById(chatIds)

    @Query(
        """
        select d.chatId from DbChatDeletion d
        where d.createdAt > :since
          and d.chatId in (select p.chatId from DbDeletedChatParticipant p where p.participantId in :participantIds)
        """,
    )
    /**
     * participantIds are canonical strings such as "profile:42", and since is exclusive.
     */
    fun findChatIdsCreatedAfterWithDeletedParticipantIds(participantIds: Collection<String>, since: Instant): List<UUID>

    @Transactional
    @Modifying
    @Query("delete from DbChatDeletion d where d.chatId in :chatIds")
    fun deleteByChatIds(chatIds: Set<UUID>)
}
