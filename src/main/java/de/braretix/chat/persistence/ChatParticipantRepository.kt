/*
 * Participant storage per chat, with lookups by chat or participant id, discovery of chats left
 * without any participants, and bulk deletions.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatParticipant
import java.time.Instant
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional

interface ChatParticipantRepository : JpaRepository<DbChatParticipant, UUID> {

    fun findByChatId(chatId: UUID): List<DbChatParticipant>

    fun findByChatIdIn(chatIds: Collection<UUID>): List<DbChatParticipant>

    /**
     * Groups participants by chat id; chats without participants are absent from the map and are
     * not mapped to an empty list.
     */
    fun findByChatIds(chatIds: Collection<UUID>): Map<UUID, List<DbChatParticipant>> =
        findByChatIdIn(chatIds).groupBy { it.chatId }

    /**
     * distinct returns each chat only once, even if several of the given participants belong to
     * it.
     */
    @Query("select distinct p.chatId from DbChatParticipant p where p.participantId in :participantIds")
    fun findChatIdsByParticipantIds(participantIds: Collection<String>): List<UUID>

    /**
     * A chat is orphaned when its syncDate is older than the cutoff and it has neither current nor
     * deleted participant rows.
     */
    @Query(
        """
        select c.id from DbChat c
        where c.syncDate < :before
          and not exists (select p.id from DbChatParticipant p where p.chatId = c.id)
          and not exists (select d.id from DbDeletedChatParticipant d where d.chatId = c.id)
        """,
    )
    fun findOrphanedChatsWithSyncDateBefore(before: Instant): List<UUID>

    /**
     * Removes DbDeletedChatParticipant rows, not DbChatParticipant rows.
     */
    @Transactional
    @Modifying
    @Query("delete from DbDeletedChatParticipant d where d.chatId in :chatIds")
    fun deleteParticipantFromDeletedChatIds(chatIds: Set<UUID>)

    @Transactional
    @Modifying
    @Query("delete from DbChatParticipant p where p.chatId in :chatIds")
    fun deleteByChatIds(chatIds: Set<UUID>)
}
