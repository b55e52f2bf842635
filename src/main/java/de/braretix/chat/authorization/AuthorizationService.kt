/*
 * Answers authorization questions for the chat service from two sources. One is the external
 * permission service, reached through PermissionRequestConnector, for tenant and item roles. The
 * other is the chat's own participant records, weighed against profile status and user-group
 * membership. Role checks all pass through hasRoles, which makes one connector call per batch;
 * mayAll and the private may overloads turn those results into booleans. The chat checks either
 * return per-chat booleans or throw NotFoundException or NotAllowedException, and no state is kept
 * beyond the injected collaborators.
 */
package de.braretix.chat.authorization

import de.braretix.chat.business.ProfileService
import de.braretix.chat.business.UserGroupService
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.exception.NotFoundException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionAction
import de.braretix.chat.model.PermissionRole
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import de.braretix.chat.persistence.ChatParticipantRepository
import de.braretix.chat.persistence.model.DbChatParticipant
import de.braretix.chat.util.flattenValuesToSet
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.PermissionRequestConnector
import io.micrometer.observation.annotation.Observed
import org.springframework.stereotype.Service

@Observed
@Service
class AuthorizationService(
    private val permissionRequestConnector: PermissionRequestConnector,
    private val userGroupService: UserGroupService,
    private val profileService: ProfileService,
    private val chatParticipantRepository: ChatParticipantRepository,
) {

    fun isMemberOfTenant(
        tenantId: TenantId,
        profileId: ProfileId,
    ): Boolean {
        // Membership means holding the tenant role, so the result is true only when the connector
        // answers OK for it.
        val roleToCheck = Role.tenantRole(tenantId.value)
        return may(roleToCheck, profileId)
    }

    fun mayProfileCreateOneOnOneChat(
        tenantId: TenantId,
        profileId: ProfileId,
    ): Boolean {
        val roleToCheck =
            Role.itemRole("CHAT_CREATE_ONE_TO_ONE", AuthorizationContext.chatAppItemId(tenantId))
        return may(roleToCheck, profileId)
    }

    fun mayProfileCreateMultiUserChat(
        tenantId: TenantId,
        profileId: ProfileId,
    ): Boolean {
        val roleToCheck =
            Role.itemRole("CHAT_CREATE_MANY_TO_MANY", AuthorizationContext.chatAppItemId(tenantId))
        return may(roleToCheck, profileId)
    }

    fun mayInteractWithParticipants(
        participantIds: Set<ParticipantId>,
        profileId: ProfileId,
    ): Map<ParticipantId, Boolean> {
        val actions = setOf(PermissionAction.USE, PermissionAction.READ)
        return mayAll(participantIds, actions, profileId)
    }

    /**
     * An item is true only if every action role for it is OK. For example, items {A, B} with
     * actions {USE, READ} make four roles in one call, and if A's READ comes back NOT_FOUND, A
     * maps to false. With an empty action set every item maps to true, because all() over an empty
     * list is true.
     */
    fun <T : PermissionRole> mayAll(
        itemsToCheck: Set<T>,
        permissionActions: Set<PermissionAction>,
        userId: ProfileId,
    ): Map<T, Boolean> {
        // An empty input returns at once without a remote call.
        if (itemsToCheck.isEmpty()) {
            return emptyMap()
        }
        // Roles go into a set so each role is asked about once, even if items or actions repeat.
        val rolesToCheck = itemsToCheck
            .flatMap { item -> permissionActions.map { action -> item.toActionRole(action) } }
            .toSet()
        val authResults = hasRoles(rolesToCheck, userId)

        // Roles are built again for each item and looked up by equality, so the lookup works only
        // if toActionRole gives equal Role values for the same item and action.
        return itemsToCheck.associateWith { item ->
            permissionActions.map { action -> item.toActionRole(action) }.all { authResults[it] == AuthorizationResult.OK }
        }
    }

    fun hasRoles(
        rolesToCheck: Set<Role>,
        profileId: ProfileId,
    ): Map<Role, AuthorizationResult> {
        if (rolesToCheck.isEmpty()) {
            return emptyMap()
        }
        val actualSubjectIds = setOf(profileId.toRole())
        val authResults =
            permissionRequestConnector.hasRoles(rolesToCheck, actualSubjectIds)
        // Roles missing from the connector's answer become NOT_FOUND, so the result has an entry
        // for every requested role.
        return rolesToCheck.associateWith { authResults[it] ?: AuthorizationResult.NOT_FOUND }
    }

    fun searchRolesBy(searchBy: ProfileId): Set<Role> {
        return permissionRequestConnector.searchRoles(searchBy.toRole())
    }

    fun checkChatPermission(
        chatId: ChatId,
        profileId: ProfileId,
        permissionType: PermissionType,
    ) {
        // A chat missing from the result means the repository has no such chat. A chat that is
        // present but lacks the permission fails the check instead.
        val hasPermission =
            hasPermissionForChats(setOf(chatId), profileId, permissionType)
                .getOrElse(chatId) { throw NotFoundException("Chat with id $chatId does not exist") }
        if (!hasPermission) {
            throw NotAllowedException("Failed permission check on $chatId")
        }
    }

    /**
     * The required level depends on who the chat has. If it has an active or blocked MANAGER,
     * MANAGER is needed; failing that, WRITER if a writer exists; otherwise READER. A chat the
     * repository doesn't know gives an empty filter result, so it takes the MANAGER branch and
     * ends in NotFoundException.
     */
    fun checkManageOrTempManageChat(
        chatId: ChatId,
        profileId: ProfileId,
    ) {
        val hasManagers = filterChatIdsWithoutPermission(setOf(chatId), PermissionType.MANAGER).isEmpty()

        if (hasManagers) {
            checkChatPermission(chatId, profileId, PermissionType.MANAGER)
            return
        }

        val hasWriters = filterChatIdsWithoutPermission(setOf(chatId), PermissionType.WRITER).isEmpty()
        if (hasWriters) {
            checkChatPermission(chatId, profileId, PermissionType.WRITER)
            return
        }

        checkChatPermission(chatId, profileId, PermissionType.READER)
    }

    /* return those chats that don't have any participant with exactly permissionType (profiles only count if active or blocked) */
    fun filterChatIdsWithoutPermission(
        chatIds: Iterable<ChatId>,
        permissionType: PermissionType,
    ): Set<ChatId> {
        // Maps each chat UUID to its participant rows. Chats that are not returned never appear in
        // the result.
        val permissions =
            chatParticipantRepository.findByChatIds(chatIds.map { chatId -> chatId.value })

        val allProfileIdsInvolved =
            permissions.values.flatMap { it.map { chatParticipant -> ParticipantId.fromCanonicalId(chatParticipant.participantId) } }.filterIsInstance<ProfileId>().toSet()

        // Statuses are fetched in one batch. A profile missing from the lookup is treated like an
        // inactive one.
        val activeOrBlockedProfileIds =
            profileService.findByIds(allProfileIdsInvolved)
                .filterValues {
                    it.status == ProfileStatus.ACTIVE || it.status == ProfileStatus.BLOCKED
                }
                .keys

        val permissionTypesByChatId =
            permissions.mapValues { (_, chatParticipants) ->
                chatParticipants
                    .filter {
                        val participantId = ParticipantId.fromCanonicalId(it.participantId)
                        // User-group participants always count, while profile participants count
                        // only when active or blocked.
                        participantId !is ProfileId || activeOrBlockedProfileIds.contains(participantId)
                    }
                    .map { it.permissionType }
            }

        // A chat whose only counted participant is a MANAGER is returned when asked for WRITER,
        // since a higher level doesn't count here.
        return permissionTypesByChatId.filterValues { !it.contains(permissionType) }
            .keys.map { ChatId(it) }.toSet()
    }

    fun hasPermissionForChats(
        chatIds: Set<ChatId>,
        profileId: ProfileId,
        permissionType: PermissionType,
    ): Map<ChatId, Boolean> {
        // Any status other than ACTIVE, BLOCKED included, yields false for every requested chat,
        // even chats that don't exist.
        val profileIsInactive = profileService.getById(profileId).status != ProfileStatus.ACTIVE
        if (profileIsInactive) {
            return chatIds.associateWith { false }
        }

        val userGroupsOfProfileId = userGroupService.getUserGroupIdsByProfileId(profileId)

        val permissions = chatParticipantRepository.findByChatIds(chatIds.map { chatId -> chatId.value })

        // if a key is missing from result, then the chat does not exist at all, so signal that via NotFoundException
        return permissions.map { (uuid, participants) ->
            val chatId = ChatId(uuid)
            // Both direct profile entries and entries for the profile's user groups count, and the
            // highest permissionType among them wins by its ordering.
            val highestPermissionOfCurrentUser =
                participants.map { DbChatParticipant.toChatParticipant(it) }
                    .filter { chatParticipant ->
                        when (val participantId = chatParticipant.participantId) {
                            is ProfileId -> profileId == participantId
                            is UserGroupId -> userGroupsOfProfileId.contains(participantId)
                        }
                    }
                    .maxOfOrNull { it.permissionType }
            // For example, WRITER directly plus MANAGER through a group gives MANAGER, which
            // passes a WRITER check. No matching participant gives null and so false.
            chatId to
                    (highestPermissionOfCurrentUser != null && highestPermissionOfCurrentUser >= permissionType)
        }.toMap()
    }

    fun havePermission(
        profileIdsOfParticipants: Map<ChatParticipant, Set<ProfileId>>,
        permissionType: PermissionType,
    ): Map<ProfileId, Boolean> {
        // A profile reached through several participants is allowed if any one of them meets the
        // threshold. Every input profile appears once in the result.
        val allowedProfileIds =
            profileIdsOfParticipants.filter { (chatParticipant, _) ->
                chatParticipant.permissionType >= permissionType
            }.flattenValuesToSet()
        return profileIdsOfParticipants.flattenValuesToSet().associateWith { allowedProfileIds.contains(it) }
    }

    private fun may(
        roleToCheck: Role,
        profileId: ProfileId,
    ): Boolean {
        // checkNotNull cannot fail here, because hasRoles returns an entry for every role it is
        // given.
        return checkNotNull(may(setOf(roleToCheck), profileId)[roleToCheck])
    }

    private fun may(
        rolesToCheck: Set<Role>,
        profileId: ProfileId,
    ): Map<Role, Boolean> {
        return hasRoles(rolesToCheck, profileId).mapValues { it.value == AuthorizationResult.OK }
    }
}
