/*
 * Chat storage with queries by tenant and by participant. Participant ids are canonical strings
 * such as "profile:42" and "usergroup:7", which the native queries rebuild by joining those
 * prefixes to numeric ids. It also offers id streams, sync date updates and bulk deletion.
 */
package de.braretix.chat.persistence

import de.braretix.chat.model.ChatType
import de.braretix.chat.persistence.model.DbChat
import java.time.Instant
import java.util.UUID
import java.util.stream.Stream
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional

interface ChatRepository : JpaRepository<DbChat, UUID> {

    /**
     * Returns only chats that have a last message and at least one of the given participants; the
     * Pageable adds paging and sorting.
     */
    @Query(
        """
        select c from DbChat c
        where c.tenantId = :tenantId
          and c.lastMessageId is not null
          and c.id in (select p.chatId from DbChatParticipant p where p.participantId in :participantIds)
        """,
    )
    fun findChatHavingMessagesByTenantIdAndParticipantIdIn(
        tenantId: String,
        participantIds: List<String>,
        pageable: Pageable,
    ): Page<DbChat>

    /**
     * The returned Stream holds a database cursor, so it must be consumed inside a transaction and
     * then closed.
     */
    @Query("select c.id from DbChat c")
    fun streamAllIds(): Stream<UUID>

    @Query("select c.id from DbChat c where c.type = :type")
    fun findAllChatIdsByType(type: ChatType): Stream<UUID>

    @Query(
        """
        select c.id from DbChat c
        where c.syncDate > :syncDate
          and c.id in (select p.chatId from DbChatParticipant p where p.participantId in :participantIds)
        """,
    )
    fun findChatsBySyncDateGreaterThanAndParticipantIds(participantIds: List<String>, syncDate: Instant): List<UUID>

    /**
     * profileId must be in canonical form. A chat matches when the profile is a direct participant
     * or one of its user groups is, so the prefixes here must stay equal to ProfileId.PREFIX and
     * UserGroupId.PREFIX.
     */
    @Query(
        nativeQuery = true,
        value = """
        select c.id from chat c
        where c.tenant_id = :tenantId
          and c.id in (
              select p.chat_id from chat_participant p
              where p.participant_id = :profileId
                 or p.participant_id in (
                     select 'usergroup:' || m.user_group_id from user_group_member m
                     where 'profile:' || m.profile_id = :profileId
                 )
          )
        """,
    )
    fun findChatIdsOfProfile(profileId: String, tenantId: String): List<UUID>

    /**
     * Finds the caller's one-on-one chats whose other participant's profile changed after since,
     * by joining that participant's id back to the profile row.
     */
    @Query(
        nativeQuery = true,
        value = """
        select c.id from chat c
        join chat_participant own on own.chat_id = c.id and own.participant_id = :profileId
        join chat_participant other on other.chat_id = c.id and other.participant_id <> :profileId
        join profile pr on 'profile:' || pr.id = other.participant_id
        where c.type = 'ONE_ON_ONE'
          and pr.updated_at > :since
        """,
    )
    fun findOneOnOneChatsByOtherUserUpdatedAtGreaterThan(profileId: String, since: Instant): List<UUID>

    /**
     * The order of the arguments does not matter, because each participant is matched on its own.
     */
    @Query(
        """
        select c.id from DbChat c, DbChatParticipant a, DbChatParticipant b
        where c.type = de.braretix.chat.model.ChatType.ONE_ON_ONE
          and a.chatId = c.id and a.participantId = :firstParticipantId
          and b.chatId = c.id and b.participantId = :secondParticipantId
        """,
    )
    fun findOneOnOneChatIdsByParticipantIds(firstParticipantId: String, secondParticipantId: String): List<UUID>

    @Modifying
    @Query("update DbChat c set c.syncDate = :syncDate where c.id = :id")
    fun updateSyncDate(id: UUID, syncDate: Instant)

    /**
     * Updates only multi-user chats in which the user participates with a permission type other
     * than READER.
     */
    @Modifying
    @Query(
        """
        update DbChat c set c.syncDate = :time
        where c.type = de.braretix.chat.model.ChatType.MULTI_USER_CHAT
          and c.id in (
              select p.chatId from DbChatParticipant p
              where p.participantId = :userId
                and p.permissionType <> de.braretix.chat.model.PermissionType.READER
          )
        """,
    )
    fun updateSyncDateForMultiUserChatsWithManagerOrWriterParticipant(userId: String, time: Instant)

    /**
     * Once lastMessageId is cleared, these chats no longer appear in
     * findChatHavingMessagesByTenantIdAndParticipantIdIn.
     */
    @Transactional
    @Modifying
    @Query("update DbChat c set c.lastMessageId = null where c.id in :ids")
    fun deleteLastMessageIdForChatIds(ids: Set<UUID>)

    @Transactional
    @Modifying
    @Query("delete from DbChat c where c.id in :ids")
    fun deleteChatsByIds(ids: Set<UUID>)
}
