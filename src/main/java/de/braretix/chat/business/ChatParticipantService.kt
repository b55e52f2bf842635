/*
 * Maintains chat participants, which are profiles or user groups, each holding a permission type.
 * setParticipants replaces the whole participant set: it diffs stored against requested entries,
 * writes deletes, updates and inserts, records profiles that lose access, moves the chat's sync
 * date and publishes a change event after commit. Effective permissions expand user groups into
 * their member profiles and keep the maximum permission for each profile. Deleting and restoring a
 * chat moves participant rows between the live table and the deleted table.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.event.ChatParticipantsChangedEvent
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.Diff
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.persistence.ChatParticipantRepository
import de.braretix.chat.persistence.ChatRepository
import de.braretix.chat.persistence.DeletedChatParticipantRepository
import de.braretix.chat.persistence.RemovedParticipantProfileForSyncRepository
import de.braretix.chat.persistence.model.DbChatParticipant
import de.braretix.chat.persistence.model.DbDeletedChatParticipant
import de.braretix.chat.persistence.model.DbRemovedParticipantProfileForSync
import de.braretix.chat.util.TransactionUtils
import de.braretix.chat.util.mapToSet
import java.time.Clock
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChatParticipantService(
    private val chatParticipantRepository: ChatParticipantRepository,
    private val deletedChatParticipantRepository: DeletedChatParticipantRepository,
    private val removedParticipantProfileForSyncRepository: RemovedParticipantProfileForSyncRepository,
    private val chatRepository: ChatRepository,
    private val userGroupService: UserGroupService,
    private val profileService: ProfileService,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
    private val clock: Clock,
) {

    @Transactional
    fun setParticipants(
        chatId: ChatId,
        participants: Map<ParticipantId, PermissionType>,
        changedBy: ProfileId,
        isNewChat: Boolean = false,
    ) {
        // Stored rows are loaded once; they serve as the base of the diff and as the entities
        // changed below.
        val stored = chatParticipantRepository.findByChatId(chatId.value)
        val oldPermissions = stored.map { DbChatParticipant.toChatParticipant(it) }.toPermissions()
        val diff = diff(chatId, oldPermissions, participants)
        // An unchanged participant map returns early: nothing is written and no event is sent.
        if (!diff.hasChanges) {
            return
        }
        val permissionsByCanonicalId = participants.mapKeys { it.key.toCanonicalId() }
        // Rows are matched by canonical id string, the form in which stored rows keep participant
        // ids.
        chatParticipantRepository.deleteAll(stored.filter { it.participantId !in permissionsByCanonicalId })
        // Changed permissions are written onto the loaded rows without an explicit save, relying
        // on JPA change tracking; rows missing from the new map keep their old type through the
        // fallback.
        stored.forEach { it.permissionType = permissionsByCanonicalId[it.participantId] ?: it.permissionType }
        chatParticipantRepository.saveAll(
            diff.added.map { DbChatParticipant(chatId.value, it.participantId.toCanonicalId(), it.permissionType) },
        )

        // Effective maps flatten groups into profiles, so removal is judged per person. Example:
        // old {P1 direct, group G containing P1} and new {G} leaves P1 effective, so no removal
        // row is written for P1.
        val oldEffective = effectivePermissions(oldPermissions)
        val newEffective = effectivePermissions(participants)
        val effectiveRemoved = oldEffective.keys - newEffective.keys
        val now = clock.instant()
        // These rows are what ChangesService reads to report the chat as deleted to the removed
        // profiles.
        removedParticipantProfileForSyncRepository.saveAll(
            effectiveRemoved.map { DbRemovedParticipantProfileForSync(chatId.value, it.toCanonicalId(), now) },
        )
        // New chats skip the sync date update.
        if (!isNewChat) {
            chatRepository.updateSyncDate(chatId.value, now)
        }
        val event = ChatParticipantsChangedEvent(
            chatId = chatId,
            participantsAdded = diff.added.mapToSet { it.participantId },
            participantsRemoved = diff.removed.mapToSet { it.participantId },
            participantsUpdated = diff.updated.mapToSet { it.participantId },
            effectiveProfileIdsAdded = newEffective.keys - oldEffective.keys,
            effectiveProfileIdsRemoved = effectiveRemoved,
            effectiveProfileIdsUpdated = newEffective.keys.filterTo(mutableSetOf()) {
                it in oldEffective && newEffective[it] != oldEffective[it]
            },
        )
        transactionUtils.afterCommit { applicationEventPublisher.publishEvent(event) }
    }

    /**
     * Computes the same diff as setParticipants without writing anything.
     */
    fun getParticipantChanges(
        chatId: ChatId,
        participants: Map<ParticipantId, PermissionType>,
    ): Diff<ChatParticipant> = diff(chatId, findByChatId(chatId).toPermissions(), participants)

    @Transactional
    fun moveParticipantsToDeleted(chatId: ChatId, deletedBy: ProfileId): List<ChatParticipant> {
        val stored = chatParticipantRepository.findByChatId(chatId.value)
        deletedChatParticipantRepository.saveAll(
            stored.map { DbDeletedChatParticipant(it.chatId, it.participantId, it.permissionType) },
        )
        chatParticipantRepository.deleteAll(stored)
        return stored.map { DbChatParticipant.toChatParticipant(it) }
    }

    @Transactional
    fun moveParticipantsFromDeleted(chatId: ChatId, restoredBy: ProfileId) {
        val deleted = deletedChatParticipantRepository.findByChatId(chatId.value)
        chatParticipantRepository.saveAll(deleted.map { DbChatParticipant(it.chatId, it.participantId, it.permissionType) })
        deletedChatParticipantRepository.deleteAll(deleted)
        chatRepository.updateSyncDate(chatId.value, clock.instant())
    }

    /**
     * Returns the first matching one-on-one chat, or null if the two profiles share none.
     */
    fun getOneOnOneChatIdByChatPartnerId(chatPartnerId: ProfileId, creator: ProfileId): ChatId? =
        chatRepository
            .findOneOnOneChatIdsByParticipantIds(chatPartnerId.toCanonicalId(), creator.toCanonicalId())
            .firstOrNull()
            ?.let { ChatId(it) }

    fun getParticipantPermissionsByChatIds(chatIds: Set<ChatId>): Map<ChatId, Map<ParticipantId, PermissionType>> =
        findByChatIds(chatIds.toList()).mapValues { it.value.toPermissions() }

    fun getDirectChatPartnersForProfile(chatIds: Set<ChatId>, profileId: ProfileId): Map<ChatId, Profile> {
        // Takes the first participant that is a profile other than the caller, skipping user
        // groups; chats with no such participant, or whose profile is not found, are left out.
        val partnerIds = findByChatIds(chatIds.toList()).mapValues { (_, participants) ->
            participants.map { it.participantId }.firstOrNull { it is ProfileId && it != profileId }
        }
        val profiles = profileService.findByIds(partnerIds.values.filterIsInstanceTo(mutableSetOf()))
        return partnerIds.mapNotNull { (chatId, partnerId) -> profiles[partnerId]?.let { chatId to it } }.toMap()
    }

    fun findByChatId(chatId: ChatId): List<ChatParticipant> =
        chatParticipantRepository.findByChatId(chatId.value).map { DbChatParticipant.toChatParticipant(it) }

    fun findByChatIds(chatIds: List<ChatId>): Map<ChatId, List<ChatParticipant>> =
        chatParticipantRepository
            .findByChatIds(chatIds.map { it.value })
            .entries
            .associate { (chatId, participants) ->
                ChatId(chatId) to participants.map { DbChatParticipant.toChatParticipant(it) }
            }

    /**
     * Group members come from one batch lookup, and a group with no known members adds no
     * profiles. A profile reached through several entries keeps the maximum PermissionType in the
     * enum's order, for example the greater of its direct and its group permission.
     */
    private fun effectivePermissions(participants: Map<ParticipantId, PermissionType>): Map<ProfileId, PermissionType> {
        val members = userGroupService.getProfileIdsByUserGroupIds(participants.keys.filterIsInstance<UserGroupId>().toSet())
        return participants.entries
            .flatMap { (participantId, permissionType) ->
                when (participantId) {
                    is ProfileId -> setOf(participantId)
                    is UserGroupId -> members[participantId].orEmpty()
                }.map { it to permissionType }
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.max() }
    }

    companion object {
        private fun List<ChatParticipant>.toPermissions(): Map<ParticipantId, PermissionType> =
            associate { it.participantId to it.permissionType }

        /**
         * added and removed compare keys only; updated holds entries present in both maps with a
         * different permission. Example: old {A: READER, B: WRITER} and new {B: MANAGER, C:
         * READER} give added C, removed A and updated B.
         */
        private fun diff(
            chatId: ChatId,
            oldParticipants: Map<ParticipantId, PermissionType>,
            newParticipants: Map<ParticipantId, PermissionType>,
        ): Diff<ChatParticipant> = Diff(
            added = (newParticipants - oldParticipants.keys).toParticipants(chatId),
            removed = (oldParticipants - newParticipants.keys).toParticipants(chatId),
            updated = newParticipants
                .filter { (participantId, permissionType) ->
                    participantId in oldParticipants && oldParticipants[participantId] != permissionType
                }
                .toParticipants(chatId),
        )

        private fun Map<ParticipantId, PermissionType>.toParticipants(chatId: ChatId): List<ChatParticipant> =
            map { (participantId, permissionType) -> ChatParticipant(chatId, participantId, permissionType) }
    }
}
