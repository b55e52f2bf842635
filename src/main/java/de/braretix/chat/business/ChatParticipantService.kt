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
import org.slf4j.LoggerFactory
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
        val storedParticipants = chatParticipantRepository.findByChatId(chatId.value)
        val oldParticipants = storedParticipants.map { DbChatParticipant.toChatParticipant(it) }
        val diff = diff(chatId, oldParticipants, participants)
        if (!diff.hasChanges) {
            return
        }
        LOG.debug("Participants of chat {} changed by {}", chatId, changedBy)

        val removedIds = diff.removed.mapToSet { it.participantId.toCanonicalId() }
        val updatedPermissions = diff.updated.associate { it.participantId.toCanonicalId() to it.permissionType }
        chatParticipantRepository.deleteAll(storedParticipants.filter { it.participantId in removedIds })
        storedParticipants.forEach { stored ->
            updatedPermissions[stored.participantId]?.let { stored.permissionType = it }
        }
        chatParticipantRepository.saveAll(
            diff.added.map {
                DbChatParticipant(
                    chatId = chatId.value,
                    participantId = it.participantId.toCanonicalId(),
                    permissionType = it.permissionType,
                )
            },
        )

        val now = clock.instant()
        val oldEffective = effectivePermissions(oldParticipants.associate { it.participantId to it.permissionType })
        val newEffective = effectivePermissions(participants)
        val effectiveAdded = newEffective.keys - oldEffective.keys
        val effectiveRemoved = oldEffective.keys - newEffective.keys
        val effectiveUpdated = newEffective.keys
            .intersect(oldEffective.keys)
            .filterTo(mutableSetOf()) { newEffective[it] != oldEffective[it] }

        if (effectiveAdded.isNotEmpty()) {
            removedParticipantProfileForSyncRepository.deleteByChatIdAndProfileIds(
                chatId.value,
                effectiveAdded.map { it.toCanonicalId() },
            )
        }
        removedParticipantProfileForSyncRepository.saveAll(
            effectiveRemoved.map {
                DbRemovedParticipantProfileForSync(
                    chatId = chatId.value,
                    profileId = it.toCanonicalId(),
                    removedAt = now,
                )
            },
        )
        if (!isNewChat) {
            chatRepository.updateSyncDate(chatId.value, now)
        }

        val event = ChatParticipantsChangedEvent(
            chatId = chatId,
            participantsAdded = diff.added.mapToSet { it.participantId },
            participantsRemoved = diff.removed.mapToSet { it.participantId },
            participantsUpdated = diff.updated.mapToSet { it.participantId },
            effectiveProfileIdsAdded = effectiveAdded,
            effectiveProfileIdsRemoved = effectiveRemoved,
            effectiveProfileIdsUpdated = effectiveUpdated,
        )
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(event)
        }
    }

    fun getParticipantChanges(
        chatId: ChatId,
        participants: Map<ParticipantId, PermissionType>,
    ): Diff<ChatParticipant> = diff(chatId, findByChatId(chatId), participants)

    @Transactional
    fun moveParticipantsToDeleted(chatId: ChatId, deletedBy: ProfileId): List<ChatParticipant> {
        val storedParticipants = chatParticipantRepository.findByChatId(chatId.value)
        deletedChatParticipantRepository.saveAll(
            storedParticipants.map {
                DbDeletedChatParticipant(
                    chatId = it.chatId,
                    participantId = it.participantId,
                    permissionType = it.permissionType,
                )
            },
        )
        chatParticipantRepository.deleteAll(storedParticipants)
        val movedParticipants = storedParticipants.map { DbChatParticipant.toChatParticipant(it) }
        val now = clock.instant()
        removedParticipantProfileForSyncRepository.saveAll(
            effectivePermissions(movedParticipants.associate { it.participantId to it.permissionType }).keys.map {
                DbRemovedParticipantProfileForSync(
                    chatId = chatId.value,
                    profileId = it.toCanonicalId(),
                    removedAt = now,
                )
            },
        )
        chatRepository.updateSyncDate(chatId.value, now)
        LOG.info("Chat {} marked as deleted by {}, moved {} participants", chatId, deletedBy, movedParticipants.size)
        return movedParticipants
    }

    @Transactional
    fun moveParticipantsFromDeleted(chatId: ChatId, restoredBy: ProfileId) {
        val deletedParticipants = deletedChatParticipantRepository.findByChatId(chatId.value)
        chatParticipantRepository.saveAll(
            deletedParticipants.map {
                DbChatParticipant(
                    chatId = it.chatId,
                    participantId = it.participantId,
                    permissionType = it.permissionType,
                )
            },
        )
        deletedChatParticipantRepository.deleteAll(deletedParticipants)
        val restoredParticipants = deletedParticipants.map { DbDeletedChatParticipant.toChatParticipant(it) }
        val restoredProfileIds =
            effectivePermissions(restoredParticipants.associate { it.participantId to it.permissionType }).keys
        if (restoredProfileIds.isNotEmpty()) {
            removedParticipantProfileForSyncRepository.deleteByChatIdAndProfileIds(
                chatId.value,
                restoredProfileIds.map { it.toCanonicalId() },
            )
        }
        chatRepository.updateSyncDate(chatId.value, clock.instant())
        LOG.info("Chat {} restored by {}, restored {} participants", chatId, restoredBy, restoredParticipants.size)
    }

    fun getOneOnOneChatIdByChatPartnerId(chatPartnerId: ProfileId, creator: ProfileId): ChatId? =
        chatRepository
            .findOneOnOneChatIdsByParticipantIds(chatPartnerId.toCanonicalId(), creator.toCanonicalId())
            .firstOrNull()
            ?.let { ChatId(it) }

    fun getParticipantPermissionsByChatIds(chatIds: Set<ChatId>): Map<ChatId, Map<ParticipantId, PermissionType>> =
        findByChatIds(chatIds.toList())
            .mapValues { (_, participants) -> participants.associate { it.participantId to it.permissionType } }

    fun getDirectChatPartnersForProfile(chatIds: Set<ChatId>, profileId: ProfileId): Map<ChatId, Profile> {
        val partnerIdsByChatId = findByChatIds(chatIds.toList())
            .mapValues { (_, participants) ->
                participants
                    .map { it.participantId }
                    .filterIsInstance<ProfileId>()
                    .firstOrNull { it != profileId }
            }
        val profiles = profileService.findByIds(partnerIdsByChatId.values.filterNotNullTo(mutableSetOf()))
        return partnerIdsByChatId
            .mapNotNull { (chatId, partnerId) -> profiles[partnerId]?.let { chatId to it } }
            .toMap()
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

    private fun effectivePermissions(
        participants: Map<ParticipantId, PermissionType>,
    ): Map<ProfileId, PermissionType> {
        val membersByUserGroupId =
            userGroupService.getProfileIdsByUserGroupIds(participants.keys.filterIsInstance<UserGroupId>().toSet())
        val permissions = mutableMapOf<ProfileId, PermissionType>()
        participants.forEach { (participantId, permissionType) ->
            val profileIds = when (participantId) {
                is ProfileId -> setOf(participantId)
                is UserGroupId -> membersByUserGroupId[participantId].orEmpty()
            }
            profileIds.forEach { permissions.merge(it, permissionType) { old, new -> maxOf(old, new) } }
        }
        return permissions
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ChatParticipantService::class.java)

        private fun diff(
            chatId: ChatId,
            oldParticipants: List<ChatParticipant>,
            newParticipants: Map<ParticipantId, PermissionType>,
        ): Diff<ChatParticipant> {
            val oldPermissions = oldParticipants.associate { it.participantId to it.permissionType }
            return Diff(
                added = newParticipants
                    .filterKeys { it !in oldPermissions }
                    .map { (participantId, permissionType) -> ChatParticipant(chatId, participantId, permissionType) },
                removed = oldParticipants.filter { it.participantId !in newParticipants },
                updated = newParticipants
                    .filter { (participantId, permissionType) ->
                        oldPermissions[participantId]?.let { it != permissionType } ?: false
                    }
                    .map { (participantId, permissionType) -> ChatParticipant(chatId, participantId, permissionType) },
            )
        }
    }
}
