package de.braretix.chat.business

import de.braretix.chat.business.model.ChatReadDateAndCount
import de.braretix.chat.business.model.event.ChatMarkedAsReadEvent
import de.braretix.chat.business.model.event.ChatMarkedAsUnreadEvent
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.ChatParticipantRepository
import de.braretix.chat.persistence.ChatReadDateRepository
import de.braretix.chat.persistence.ChatSettingsRepository
import de.braretix.chat.persistence.model.DbChatMessageType
import de.braretix.chat.persistence.model.DbChatReadDate
import de.braretix.chat.util.TransactionUtils
import java.time.Clock
import java.time.Instant
import kotlin.jvm.optionals.getOrNull
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChatReadDateService(
    private val chatReadDateRepository: ChatReadDateRepository,
    private val chatSettingsRepository: ChatSettingsRepository,
    private val chatParticipantRepository: ChatParticipantRepository,
    private val userGroupService: UserGroupService,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
    private val clock: Clock,
) {

    fun getReadData(profileId: ProfileId, chatIds: Set<ChatId>): Map<ChatId, ChatReadDateAndCount> {
        if (chatIds.isEmpty()) {
            return emptyMap()
        }
        val ids = chatIds.map { it.value }
        val readDates = chatReadDateRepository
            .findByProfileIdAndChatIdIn(profileId.toCanonicalId(), ids)
            .associateBy { it.chatId }
        val unreadCounts = chatReadDateRepository
            .countUnreadMessages(profileId.toCanonicalId(), ids, DbChatMessageType.DELETED)
            .associate { it.chatId to it.unreadCount }
        return chatIds.associateWith { chatId ->
            val readDate = readDates[chatId.value]
            ChatReadDateAndCount(
                readDate = readDate?.readDate,
                unreadCount = unreadCounts[chatId.value] ?: 0L,
                markedAsUnread = readDate?.markedAsUnread ?: false,
            )
        }
    }

    @Transactional
    fun markAsRead(chatId: ChatId, profileId: ProfileId, readDate: Instant) {
        val stored = findReadDate(chatId, profileId)
        val newReadDate = stored?.readDate?.let { maxOf(it, readDate) } ?: readDate
        chatReadDateRepository.save(
            DbChatReadDate(
                chatId = chatId.value,
                profileId = profileId.toCanonicalId(),
                readDate = newReadDate,
                markedAsUnread = false,
                updatedAt = clock.instant(),
            ),
        )
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMarkedAsReadEvent(chatId, profileId, newReadDate))
        }
    }

    @Transactional
    fun markAsUnread(chatId: ChatId, profileId: ProfileId) {
        chatReadDateRepository.save(
            DbChatReadDate(
                chatId = chatId.value,
                profileId = profileId.toCanonicalId(),
                readDate = findReadDate(chatId, profileId)?.readDate,
                markedAsUnread = true,
                updatedAt = clock.instant(),
            ),
        )
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatMarkedAsUnreadEvent(chatId, profileId))
        }
    }

    fun getUnreadCountsForUsers(profileIds: Set<ProfileId>): Map<ProfileId, List<UnreadCount>> =
        profileIds.associateWith { profileId ->
            val participantIds = userGroupService.getUserGroupIdsByProfileId(profileId) + profileId
            val chatIds = chatParticipantRepository
                .findChatIdsByParticipantIds(participantIds.map { it.toCanonicalId() })
                .mapTo(mutableSetOf()) { ChatId(it) }
            val mutedChatIds = if (chatIds.isEmpty()) {
                emptySet()
            } else {
                chatSettingsRepository
                    .findByProfileIdAndChatIdIn(profileId.toCanonicalId(), chatIds.map { it.value })
                    .filter { it.muted }
                    .mapTo(mutableSetOf()) { ChatId(it.chatId) }
            }
            getReadData(profileId, chatIds).map { (chatId, readData) ->
                UnreadCount(chatId, readData.unreadCount, chatId in mutedChatIds)
            }
        }

    private fun findReadDate(chatId: ChatId, profileId: ProfileId): DbChatReadDate? =
        chatReadDateRepository.findById(DbChatReadDate.Key(chatId.value, profileId.toCanonicalId())).getOrNull()

    data class UnreadCount(
        val chatId: ChatId,
        val unreadCount: Long,
        val muted: Boolean,
    )

    companion object {

        fun Map<ProfileId, List<UnreadCount>>.toUnreadMessageCounts(excludeMuted: Boolean): Map<ProfileId, Long> =
            mapValues { (_, unreadCounts) ->
                unreadCounts
                    .filter { !excludeMuted || !it.muted }
                    .sumOf { it.unreadCount }
            }
    }
}
