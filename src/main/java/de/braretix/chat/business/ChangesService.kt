/*
 * Assembles a sync delta for one profile: chats, messages, cited messages, reactions, profiles,
 * user groups, chat settings and deleted chat ids. A query without a since time turns every time
 * filter off and yields a full snapshot without messages, reactions or deletions. With a since
 * time, only records updated after it are returned, except that updated chats also pull in all
 * their participants in full. All lookups run in one read-only transaction.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChangeQuery
import de.braretix.chat.business.model.ChangeQuery.Companion.includeUncertain
import de.braretix.chat.business.model.Changes
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.persistence.ChatDeletionRepository
import de.braretix.chat.persistence.ChatMessageReactionRepository
import de.braretix.chat.persistence.ChatReadDateRepository
import de.braretix.chat.persistence.RemovedParticipantProfileForSyncRepository
import de.braretix.chat.persistence.model.DbChatMessageReaction.Companion.toChatMessageReaction
import de.braretix.chat.util.flattenValues
import de.braretix.chat.util.mapToSet
import java.time.Instant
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
    private val chatReadDateRepository: ChatReadDateRepository,
    private val chatDeletionRepository: ChatDeletionRepository,
    private val removedParticipantProfileForSyncRepository: RemovedParticipantProfileForSyncRepository,
) {

    @Transactional(readOnly = true)
    fun getChanges(query: ChangeQuery, profileId: ProfileId, tenantId: TenantId): Changes {
        // Only the Changed variant carries a since time; any other query is treated as a full
        // load.
        val since = (query as? ChangeQuery.Changed)?.since
        // With no since time everything counts as updated; during a delta a null updatedAt counts
        // as not updated.
        fun isUpdated(updatedAt: Instant?) = since == null || updatedAt != null && updatedAt > since
        val chatIds = chatService.findIdsOfProfile(profileId, tenantId)
        val participantsByChatId = chatParticipantService.findByChatIds(chatIds.toList())
        // The caller takes part either directly or through any of its user groups, so both kinds
        // of id are used to find chats whose sync date is newer.
        val ownParticipantIds = userGroupService.getUserGroupIdsByProfileId(profileId) + profileId
        // Uncertain changes (e.g. group memberships) leave no timestamp, so all chats of the caller are sent again.
        val updatedChatIds = if (since == null || query.includeUncertain) chatIds else chatIds intersect (
            chatService.findIdsByUpdatedSyncDate(ownParticipantIds, since) +
                chatService.findOneOnOneIdsWithUpdatedPartnerProfile(profileId, since) +
                chatReadDateRepository.findByProfileIdAndUpdatedAtGreaterThan(profileId.toCanonicalId(), since)
                    .map { ChatId(it.chatId) }
            )
        // Messages appear only in deltas, so a full load returns none. Sorting by creation time
        // and then by id keeps the order stable when timestamps are equal.
        val messages = since?.let { chatMessageService.findUpdatedByChatIds(chatIds, it) }.orEmpty()
            .sortedWith(MESSAGE_ORDER)
        // Cited messages that are already in the delta are subtracted so they are not sent twice.
        // Example: B cites A and both changed, so A is already in messages and is not loaded
        // again.
        val citedMessageIds = messages.filterIsInstance<UserMessage>().mapNotNull { it.citedMessageId } -
            messages.mapToSet { it.id }
        // Cited messages from chats the caller does not belong to are dropped.
        val citedMessages = chatMessageService.findByIds(citedMessageIds.toSet()).values
            .filter { it.chatId in chatIds }
            .sortedWith(MESSAGE_ORDER)
        // Reactions are sorted by update time and then split into soft-deleted and live ones;
        // partition keeps that order in both lists.
        val (deletedReactions, updatedReactions) = since
            ?.let {
                chatMessageReactionRepository.findByChatIdInAndUpdatedAtGreaterThan(chatIds.map(ChatId::value), it)
            }
            .orEmpty()
            .sortedBy { it.updatedAt }
            .partition { it.deleted }

        // The caller is always included, even without a participant row of its own.
        val participantIds = participantsByChatId.flattenValues().mapToSet { it.participantId } + profileId
        // Authors of messages, cited messages and live reactions are collected so their profiles
        // can be loaded even when they are not participants.
        val authorIds = (messages + citedMessages).map { it.author } +
            updatedReactions.map { ProfileId.fromCanonicalId(it.authorId) }
        // Ids sent in full whatever their updatedAt: every participant of an updated chat, plus
        // authors who take part in none of the caller's chats. Other participants are sent only if
        // they changed after since.
        val fullyLoadedIds = participantsByChatId.filterKeys { it in updatedChatIds }
            .flattenValues()
            .mapToSet { it.participantId } + (authorIds - participantIds)
        // Every id the delta can refer to; the filterIsInstance calls below split it into profiles
        // and user groups.
        val loadedIds = participantIds + fullyLoadedIds

        return Changes(
            updatedChats = chatService.findByIds(updatedChatIds).values.sortedByDescending { it.sortDate },
            updatedMessages = messages,
            updatedCitedMessages = citedMessages,
            updatedReactions = updatedReactions.map { it.toChatMessageReaction() },
            deletedReactions = deletedReactions.map { it.toChatMessageReaction() },
            updatedProfiles = profileService.findByIds(loadedIds.filterIsInstance<ProfileId>().toSet()).values
                .filter { it.id in fullyLoadedIds || isUpdated(it.updatedAt) },
            updatedUserGroups = userGroupService.findByIds(loadedIds.filterIsInstance<UserGroupId>().toSet()).values
                .filter { it.id in fullyLoadedIds || isUpdated(it.updatedAt) },
            updatedChatSettings = chatSettingsService.getSettings(profileId, chatIds).values
                .filter { it.chatId in updatedChatIds || isUpdated(it.updatedAt) },
            deletedChatIds = since
                ?.let { findDeletedChatIds(ownParticipantIds, profileId, it) - chatIds }
                .orEmpty()
                .toList(),
        )
    }

    /**
     * Collects chats the profile was removed from after since, plus deletion records created after
     * since that involve any of the caller's participant ids; the set removes duplicates.
     */
    private fun findDeletedChatIds(
        ownParticipantIds: Set<ParticipantId>,
        profileId: ProfileId,
        since: Instant,
    ): Set<ChatId> {
        val removedFromChatIds = removedParticipantProfileForSyncRepository
            .findByProfileIdAndRemovedAtAfter(profileId.toCanonicalId(), since)
            .map { it.chatId }
        val markedForDeletionChatIds = chatDeletionRepository
            .findChatIdsCreatedAfterWithDeletedParticipantIds(ownParticipantIds.map { it.toCanonicalId() }, since)
        return (removedFromChatIds + markedForDeletionChatIds).mapToSet { ChatId(it) }
    }

    companion object {
        /**
         * Orders messages by createdAt, with the id value breaking ties.
         */
        private val MESSAGE_ORDER = compareBy<ChatMessage>({ it.createdAt }, { it.id.value })
    }
}
