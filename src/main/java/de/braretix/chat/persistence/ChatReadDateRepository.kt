/*
 * Keeps, per profile and chat, the instant up to which messages were read, and counts unread
 * messages against it.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatProfileKey
import de.braretix.chat.persistence.model.DbChatReadDate
import java.time.Instant
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional

interface ChatReadDateRepository : JpaRepository<DbChatReadDate, DbChatProfileKey> {

    fun findByProfileIdAndChatIdIn(profileId: String, chatIds: Collection<UUID>): List<DbChatReadDate>

    fun findByProfileIdAndUpdatedAtGreaterThan(profileId: String, updatedAt: Instant): List<DbChatReadDate>

    /**
     * Counts messages by other authors that are not of type DELETED and were created after the
     * read date, or all such messages if no read date exists. A chat with zero unread messages has
     * no row. Example: with a read date of 10:00 and messages by others at 09:00 and 10:05, the
     * count is 1.
     */
    @Query(
        """
        select m.chatId as chatId, count(m.id) as unreadCount
        from DbChatMessage m
        left join DbChatReadDate r on r.chatId = m.chatId and r.profileId = :profileId
        where m.chatId in :chatIds
          and m.authorId <> :profileId
          and m.type <> de.braretix.chat.persistence.model.DbChatMessageType.DELETED
          and (r.readDate is null or m.createdAt > r.readDate)
        group by m.chatId
        """,
    )
    fun countUnreadMessages(profileId: String, chatIds: Collection<UUID>): List<ChatUnreadCount>

    @Transactional
    @Modifying
    @Query("delete from DbChatReadDate r where r.chatId in :chatIds")
    fun deleteByChatIds(chatIds: Set<UUID>)
}

/**
 * Projection whose property names must match the query aliases chatId and unreadCount.
 */
interface ChatUnreadCount {
    val chatId: UUID
    val unreadCount: Long
}
