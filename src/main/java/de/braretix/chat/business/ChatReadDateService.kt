/*
 * Tracks, for each profile and chat, the last read instant, an unread-message count and a manual
 * "marked as unread" flag, and derives per-user unread totals from them. getReadData runs two
 * batched repository queries for a set of chats and joins their results in memory.
 * getUnreadCountsForUsers finds each profile's chats directly and through its user groups, looks
 * up mute settings, then reuses getReadData. The two mark methods write through the private save
 * helper inside a transaction and publish their event only after commit, so listeners never see a
 * change that was rolled back.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatReadDateAndCount
import de.braretix.chat.business.model.event.ChatMarkedAsReadEvent
import de.braretix.chat.business.model.event.ChatMarkedAsUnreadEvent
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.ChatParticipantRepository
import de.braretix.chat.persistence.ChatReadDateRepository
import de.braretix.chat.persistence.model.DbChatProfileKey
import de.braretix.chat.persistence.model.DbChatReadDate
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.mapToSet
import java.time.Clock
import java.time.Instant
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChatReadDateService(
    private val chatReadDateRepository: ChatReadDateRepository,
    private val chatParticipantRepository: ChatParticipantRepository,
    private val chatSettingsService: ChatSettingsService,
    private val userGroupService: UserGroupService,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
    private val clock: Clock,
) {

    fun getReadData(profileId: ProfileId, chatIds: Set<ChatId>): Map<ChatId, ChatReadDateAndCount> {
        val ids = chatIds.map { it.value }
        val readDates = chatReadDateRepository
            .findByProfileIdAndChatIdIn(profileId.toCanonicalId(), ids)
            .associateBy { it.chatId }
        val unreadCounts = chatReadDateRepository
            .countUnreadMessages(profileId.toCanonicalId(), ids)
            .associate { it.chatId to it.unreadCount }
        // Iterating the requested ids rather than the query results puts every requested chat in
        // the map. A chat with no stored row gets a null read date and is not marked unread, and a
        // chat missing from the unread query counts as 0.
        return chatIds.associateWith {
            val readDate = readDates[it.value]
            ChatReadDateAndCount(readDate?.readDate, unreadCounts[it.value] ?: 0L, readDate?.markedAsUnread == true)
        }
    }

    @Transactional
    fun markAsRead(chatId: ChatId, profileId: ProfileId, readDate: Instant) {
        // The stored date never moves backwards. With 10:05 stored and readDate 10:00, maxOf keeps
        // 10:05; with nothing stored, readDate itself is used.
        val newReadDate = maxOf(findReadDate(chatId, profileId) ?: readDate, readDate)
        // Saving again clears any earlier markedAsUnread flag.
        save(chatId, profileId, newReadDate, markedAsUnread = false)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMarkedAsReadEvent(chatId, profileId, newReadDate))
        }
    }

    @Transactional
    fun markAsUnread(chatId: ChatId, profileId: ProfileId) {
        // Keeps the existing read date, or null when none is stored, and only sets the flag.
        save(chatId, profileId, findReadDate(chatId, profileId), markedAsUnread = true)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMarkedAsUnreadEvent(chatId, profileId))
        }
    }

    /**
     * The profile's own id is added to its group ids, so chats joined directly and chats joined
     * through any of its groups are both found.
     */
    fun getUnreadCountsForUsers(profileIds: Set<ProfileId>): Map<ProfileId, List<UnreadCount>> =
        profileIds.associateWith { profileId ->
            val participantIds = userGroupService.getUserGroupIdsByProfileId(profileId) + profileId
            val chatIds = chatParticipantRepository
                .findChatIdsByParticipantIds(participantIds.map { it.toCanonicalId() })
                .mapToSet { ChatId(it) }
            // Chats without a settings row are absent from this map and therefore count as not
            // muted.
            val mutedChatIds = chatSettingsService.getSettings(profileId, chatIds).filterValues { it.muted }.keys
            getReadData(profileId, chatIds).map { (chatId, readData) ->
                UnreadCount(readData.unreadCount, chatId in mutedChatIds)
            }
        }

    private fun findReadDate(chatId: ChatId, profileId: ProfileId): Instant? =
        chatReadDateRepository.findByIdOrNull(DbChatProfileKey(chatId.value, profileId.toCanonicalId()))?.readDate

    private fun save(chatId: ChatId, profileId: ProfileId, readDate: Instant?, markedAsUnread: Boolean) {
        chatReadDateRepository.save(
            DbChatReadDate(chatId.value, profileId.toCanonicalId(), readDate, markedAsUnread, clock.instant()),
        )
    }

    data class UnreadCount(
        val unreadCount: Long,
        val muted: Boolean,
    )

    companion object {
        /**
         * Sums each profile's unread counts, skipping muted chats only when excludeMuted is true.
         * For example, counts of 3 (muted) and 2 give 5 without the exclusion and 2 with it.
         */
        fun Map<ProfileId, List<UnreadCount>>.toUnreadMessageCounts(excludeMuted: Boolean): Map<ProfileId, Long> =
            mapValues { (_, unreadCounts) -> unreadCounts.filter { !excludeMuted || !it.muted }.sumOf { it.unreadCount } }
    }
}
