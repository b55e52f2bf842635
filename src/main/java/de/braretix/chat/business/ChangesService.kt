package de.braretix.chat.business

import de.braretix.chat.business.model.ChangeQuery
import de.braretix.chat.business.model.Changes
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.persistence.ChatDeletionRepository
import de.braretix.chat.persistence.ChatMessageReactionRepository
import de.braretix.chat.persistence.ChatReadDateRepository
import de.braretix.chat.persistence.ChatSettingsRepository
import de.braretix.chat.persistence.RemovedParticipantProfileForSyncRepository
import de.braretix.chat.persistence.model.DbChatMessageReaction
import de.braretix.chat.persistence.model.DbChatMessageReaction.Companion.toChatMessageReaction
import de.braretix.chat.persistence.model.DbChatSettings.Companion.toChatSettings
import de.braretix.chat.util.flattenValues
import de.braretix.chat.util.mapToSet
import java.time.Instant
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChangesService(
    private val chatService: ChatService,
    private val chatParticipantService: ChatParticipantService,
    private val chatMessageService: ChatMessageService,
    private val chatSettingsService: ChatSettingsService,
    private val profileService: ProfileService,
    private val userGroupService: UserGroupService,
    private val chatMessageReactionRepository: ChatMessageReactionRepository,
    private val chatSettingsRepository: ChatSettingsRepository,
    private val chatReadDateRepository: ChatReadDateRepository,
    private val chatDeletionRepository: ChatDeletionRepository,
    private val removedParticipantProfileForSyncRepository: RemovedParticipantProfileForSyncRepository,
) {

    @Transactional(readOnly = true)
    fun getChanges(query: ChangeQuery, profileId: ProfileId, tenantId: TenantId): Changes {
        val chatIds = chatService.findIdsOfProfile(profileId, tenantId)
        val participantsByChatId = chatParticipantService.findByChatIds(chatIds.toList())
        return when (query) {
            ChangeQuery.All -> getAllChanges(chatIds, participantsByChatId, profileId)
            is ChangeQuery.Changed -> getChangesSince(query, chatIds, participantsByChatId, profileId)
        }.also {
            LOG.debug(
                "Changes for {} ({}): {} chats, {} messages, {} deleted chats",
                profileId,
                query,
                it.updatedChats.size,
                it.updatedMessages.size,
                it.deletedChatIds.size,
            )
        }
    }

    private fun getAllChanges(
        chatIds: Set<ChatId>,
        participantsByChatId: Map<ChatId, List<ChatParticipant>>,
        profileId: ProfileId,
    ): Changes {
        val participantIds = participantsByChatId.flattenValues().mapToSet { it.participantId }
        return Changes(
            updatedChats = findChats(chatIds),
            updatedMessages = emptyList(),
            updatedCitedMessages = emptyList(),
            updatedReactions = emptyList(),
            deletedReactions = emptyList(),
            updatedProfiles = profileService.findByIds(participantIds.profileIds() + profileId).values.toList(),
            updatedUserGroups = userGroupService.findByIds(participantIds.userGroupIds()).values.toList(),
            updatedChatSettings = chatSettingsService.getSettings(profileId, chatIds).values.toList(),
            deletedChatIds = emptyList(),
        )
    }

    private fun getChangesSince(
        query: ChangeQuery.Changed,
        chatIds: Set<ChatId>,
        participantsByChatId: Map<ChatId, List<ChatParticipant>>,
        profileId: ProfileId,
    ): Changes {
        val since = query.since
        val ownParticipantIds = userGroupService.getUserGroupIdsByProfileId(profileId) + profileId
        // Uncertain changes (e.g. group memberships) leave no timestamp, so all chats of the caller are sent again.
        val updatedChatIds =
            if (query.includeUncertain) chatIds else findUpdatedChatIds(ownParticipantIds, profileId, since) intersect chatIds

        val messages = chatMessageService.findUpdatedByChatIds(chatIds, since).sortedWith(MESSAGE_ORDER)
        val citedMessages = findCitedMessages(messages, chatIds)
        val (deletedReactions, updatedReactions) = findUpdatedReactions(chatIds, since).partition { it.deleted }

        val knownParticipantIds = participantsByChatId.flattenValues().mapToSet { it.participantId } + profileId
        val participantIdsOfUpdatedChats = participantsByChatId
            .filterKeys { it in updatedChatIds }
            .flattenValues()
            .mapToSet { it.participantId }
        val formerParticipantIds = (messages + citedMessages).mapToSet { it.author } +
            updatedReactions.map { ProfileId.fromCanonicalId(it.authorId) } -
            knownParticipantIds
        val fullyLoadedIds = participantIdsOfUpdatedChats + formerParticipantIds
        val otherIds = knownParticipantIds - fullyLoadedIds

        return Changes(
            updatedChats = findChats(updatedChatIds),
            updatedMessages = messages,
            updatedCitedMessages = citedMessages,
            updatedReactions = updatedReactions.map { it.toChatMessageReaction() },
            deletedReactions = deletedReactions.map { it.toChatMessageReaction() },
            updatedProfiles = findProfiles(fullyLoadedIds.profileIds(), otherIds.profileIds(), since),
            updatedUserGroups = findUserGroups(fullyLoadedIds.userGroupIds(), otherIds.userGroupIds(), since),
            updatedChatSettings = findChatSettings(profileId, chatIds, updatedChatIds, since),
            deletedChatIds = findDeletedChatIds(ownParticipantIds, profileId, since, chatIds),
        )
    }

    private fun findUpdatedChatIds(
        ownParticipantIds: Set<ParticipantId>,
        profileId: ProfileId,
        since: Instant,
    ): Set<ChatId> =
        chatService.findIdsByUpdatedSyncDate(ownParticipantIds, since) +
            chatService.findOneOnOneIdsWithUpdatedPartnerProfile(profileId, since) +
            chatReadDateRepository
                .findByProfileIdAndUpdatedAtGreaterThan(profileId.toCanonicalId(), since)
                .mapToSet { ChatId(it.chatId) }

    private fun findChats(chatIds: Set<ChatId>): List<Chat> =
        chatService.findByIds(chatIds).values.sortedByDescending { it.sortDate }

    private fun findCitedMessages(messages: List<ChatMessage>, chatIds: Set<ChatId>): List<ChatMessage> {
        val messageIds = messages.mapToSet { it.id }
        val citedMessageIds = messages
            .filterIsInstance<UserMessage>()
            .mapNotNullTo(mutableSetOf()) { it.citedMessageId } - messageIds
        return chatMessageService.findByIds(citedMessageIds).values
            .filter { it.chatId in chatIds }
            .sortedWith(MESSAGE_ORDER)
    }

    private fun findUpdatedReactions(chatIds: Set<ChatId>, since: Instant): List<DbChatMessageReaction> =
        chatIds
            .map { it.value }
            .chunked(size = 1000)
            .flatMap { chatMessageReactionRepository.findByChatIdInAndUpdatedAtGreaterThan(it, since) }
            .sortedBy { it.updatedAt }

    private fun findProfiles(fullyLoadedIds: Set<ProfileId>, otherIds: Set<ProfileId>, since: Instant): List<Profile> =
        profileService.findByIds(fullyLoadedIds).values.toList() +
            otherIds.takeIf { it.isNotEmpty() }?.let { profileService.findByIdsUpdatedSince(it, since) }.orEmpty()

    private fun findUserGroups(
        fullyLoadedIds: Set<UserGroupId>,
        otherIds: Set<UserGroupId>,
        since: Instant,
    ): List<UserGroup> =
        userGroupService.findByIds(fullyLoadedIds).values.toList() +
            otherIds.takeIf { it.isNotEmpty() }?.let { userGroupService.findByIdsUpdatedSince(it, since) }.orEmpty()

    private fun findChatSettings(
        profileId: ProfileId,
        chatIds: Set<ChatId>,
        updatedChatIds: Set<ChatId>,
        since: Instant,
    ): List<ChatSettings> {
        val settingsOfUpdatedChats = chatSettingsService.getSettings(profileId, updatedChatIds)
        val updatedSettings = chatSettingsRepository
            .findByProfileIdAndUpdatedAtGreaterThan(profileId.toCanonicalId(), since)
            .map { it.toChatSettings() }
            .filter { it.chatId in chatIds && it.chatId !in settingsOfUpdatedChats }
        return settingsOfUpdatedChats.values.toList() + updatedSettings
    }

    private fun findDeletedChatIds(
        ownParticipantIds: Set<ParticipantId>,
        profileId: ProfileId,
        since: Instant,
        chatIds: Set<ChatId>,
    ): List<ChatId> {
        val removedFromChatIds = removedParticipantProfileForSyncRepository
            .findByProfileIdAndRemovedAtAfter(profileId.toCanonicalId(), since)
            .map { it.chatId }
        val markedForDeletionChatIds = chatDeletionRepository.findChatIdsCreatedAfterWithDeletedParticipantIds(
            ownParticipantIds.map { it.toCanonicalId() },
            since,
        )
        return (removedFromChatIds + markedForDeletionChatIds)
            .mapToSet { ChatId(it) }
            .minus(chatIds)
            .toList()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ChangesService::class.java)

        private val MESSAGE_ORDER = compareBy<ChatMessage>({ it.createdAt }, { it.id.value })

        private fun Set<ParticipantId>.profileIds(): Set<ProfileId> = filterIsInstance<ProfileId>().toSet()

        private fun Set<ParticipantId>.userGroupIds(): Set<UserGroupId> = filterIsInstance<UserGroupId>().toSet()
    }
}
