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

    @Query("select d from DbChatDeletion d where d.chatId in :chatIds")
    fun findByChatIds(chatIds: Set<UUID>): List<DbChatDeletion>

    @Query(
        """
        select d.chatId from DbChatDeletion d
        where d.createdAt > :since
          and exists (
              select p.id from DbDeletedChatParticipant p
              where p.chatId = d.chatId and p.participantId in :participantIds
          )
        """,
    )
    fun findChatIdsCreatedAfterWithDeletedParticipantIds(participantIds: Collection<String>, since: Instant): List<UUID>

    @Transactional
    @Modifying
    @Query("delete from DbChatDeletion d where d.chatId in :chatIds")
    fun deleteByChatIds(chatIds: Set<UUID>)
}
