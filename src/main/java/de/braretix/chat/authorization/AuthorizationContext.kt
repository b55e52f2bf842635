/*
 * Binds one caller's profile, tenant and locale to the authorization service, so each check needs
 * only the target id. The check methods either delegate to the service or throw
 * NotAllowedException when a boolean answer is false, while the may methods return per-id maps
 * instead. toMultiUserChatsAllowedActions asks for reader, writer and manager permission once each
 * for the whole set of chats and then derives the write and manage flags for each chat.
 */
package de.braretix.chat.authorization

import de.braretix.chat.application.model.AllowedActions
import de.braretix.chat.exception.NotAllowedException
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.PermissionAction
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import java.util.Locale

class AuthorizationContext(
    val profileId: ProfileId,
    val tenantId: TenantId,
    val locale: Locale,
    private val authorizationService: AuthorizationService,
) {

    fun checkReadChat(chatId: ChatId) {
        authorizationService.checkChatPermission(chatId, profileId, PermissionType.READER)
    }

    fun checkWriteChat(chatId: ChatId) {
        authorizationService.checkChatPermission(chatId, profileId, PermissionType.WRITER)
    }

    fun checkManageChat(chatId: ChatId) {
        authorizationService.checkChatPermission(chatId, profileId, PermissionType.MANAGER)
    }

    fun checkManageOrTempManageChat(chatId: ChatId) {
        authorizationService.checkManageOrTempManageChat(chatId, profileId)
    }

    fun mayReadChats(chatIds: Set<ChatId>): Map<ChatId, Boolean> =
        authorizationService.hasPermissionForChats(chatIds, profileId, PermissionType.READER)

    fun checkCreateOneOnOneChat() {
        if (!authorizationService.mayProfileCreateOneOnOneChat(tenantId, profileId)) {
            throw NotAllowedException("Profile $profileId may not create one on one chats")
        }
    }

    fun checkCreateGroupChat() {
        if (!authorizationService.mayProfileCreateMultiUserChat(tenantId, profileId)) {
            throw NotAllowedException("Profile $profileId may not create multi user chats")
        }
    }

    fun checkReadProfile(otherProfileId: ProfileId) {
        // A missing map entry counts as not allowed, because only an explicit true passes.
        if (mayReadProfiles(setOf(otherProfileId))[otherProfileId] != true) {
            throw NotAllowedException("Profile $profileId may not read profile $otherProfileId")
        }
    }

    fun mayReadProfiles(profileIds: Set<ProfileId>): Map<ProfileId, Boolean> =
        authorizationService.mayAll(profileIds, INTERACTION_ACTIONS, profileId)

    fun mayInteractWithUserGroups(userGroupIds: Set<UserGroupId>): Map<UserGroupId, Boolean> =
        authorizationService.mayAll(userGroupIds, INTERACTION_ACTIONS, profileId)

    /**
     * For chats in chatsWithoutManager the manage flag falls back to write permission, and for
     * chats also in chatsWithoutWriter it falls back to read permission. Example: a chat in both
     * sets with a caller who is only a reader gives mayWrite false and mayManage true. A chat
     * outside chatsWithoutManager always uses manager permission.
     */
    fun toMultiUserChatsAllowedActions(
        chatIds: Set<ChatId>,
        chatsWithoutWriter: Set<ChatId>,
        chatsWithoutManager: Set<ChatId>,
    ): Map<ChatId, AllowedActions> {
        // An empty set returns at once and skips the three permission lookups.
        if (chatIds.isEmpty()) {
            return emptyMap()
        }
        val mayRead = authorizationService.hasPermissionForChats(chatIds, profileId, PermissionType.READER)
        val mayWrite = authorizationService.hasPermissionForChats(chatIds, profileId, PermissionType.WRITER)
        val mayManage = authorizationService.hasPermissionForChats(chatIds, profileId, PermissionType.MANAGER)
        return chatIds.associateWith { chatId ->
            val managing = when (chatId) {
                !in chatsWithoutManager -> mayManage
                !in chatsWithoutWriter -> mayWrite
                else -> mayRead
            }
            AllowedActions(mayWrite = mayWrite[chatId] == true, mayManage = managing[chatId] == true)
        }
    }

    companion object {
        /**
         * The same action set is passed to mayAll for reading profiles and for interacting with
         * user groups.
         */
        private val INTERACTION_ACTIONS = setOf(PermissionAction.USE, PermissionAction.READ)

        /**
         * Builds the tenant-scoped item id by putting a fixed prefix before the tenant value.
         */
        fun chatAppItemId(tenantId: TenantId): String = "chatapp:${tenantId.value}"
    }
}
