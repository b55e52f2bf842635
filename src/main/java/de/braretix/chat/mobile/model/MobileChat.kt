/*
 * Chat as sent to mobile clients: id, type, title, participants with roles, per-user read state,
 * teaser, sort date, icon and allowed actions. toMobileChat builds one from a business chat and
 * the data looked up around it. toInvisibleChat strips the per-user parts and keeps the
 * identifying ones.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.application.model.AllowedActions
import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatReadDateAndCount
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.Profile.Companion.statusDependentImageUrl
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.PermissionType
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.UserGroupId

import java.time.Instant

data class MobileChat(
  val id: ChatId,
  val type: MobileChatType,
  val title: String,
  val userParticipants: Map<ProfileId, MobileRole>,
  val userGroupParticipants: Map<UserGroupId, MobileRole> = emptyMap(),
  val markedAsUnread: Boolean = false,
  val unreadCount: Long = 0,
  val readDate: Instant? = null,
  val teaser: String? = null,
  val sortDate: Instant? = null,
  val iconId: String? = null,
  val allowedActions: AllowedActions = NO_ALLOWED_ACTIONS,
) {
  companion object {
    /**
     * Shared value that denies both writing and managing.
     */
    private val NO_ALLOWED_ACTIONS = AllowedActions(mayWrite = false, mayManage = false)

    /**
     * Permissions are mapped to roles by name, and a null title becomes an empty string. When
     * readData is null the chat reads as not marked unread, with zero unread messages and no read
     * date. A multi-user chat uses its own icon id. A one-on-one chat uses the last path segment
     * of the partner's status-dependent image URL, or null when there is no partner or no URL.
     */
    fun toMobileChat(
      chat: Chat,
      title: String?,
      userPermissions: Map<ProfileId, PermissionType>,
      userGroupPermissions: Map<UserGroupId, PermissionType>,
      oneOnOneChatPartner: Profile?,
      readData: ChatReadDateAndCount?,
      teaser: String?,
      allowedActions: AllowedActions,
    ): MobileChat =
        MobileChat(
            id = chat.id,
            type = MobileChatType.toMobileChatType(chat),
            title = title.orEmpty(),
            userParticipants = userPermissions.mapValues { MobileRole.toMobileRole(it.value) },
            userGroupParticipants = userGroupPermissions.mapValues { MobileRole.toMobileRole(it.value) },
            markedAsUnread = readData?.markedAsUnread ?: false,
            unreadCount = readData?.unreadCount ?: 0,
            readDate = readData?.readDate,
            teaser = teaser,
            sortDate = chat.sortDate,
            iconId = when (chat) {
              is MultiUserChat -> chat.iconId?.value
              is OneOnOneChat -> oneOnOneChatPartner?.statusDependentImageUrl?.let { MobileImageId.toMobileImageId(it).id }
            },
            allowedActions = allowedActions,
        )

    /**
     * Keeps id, type, title, sortDate and iconId, and clears participants, read state, teaser and
     * allowed actions to their empty defaults.
     */
    fun MobileChat.toInvisibleChat(): MobileChat =
        copy(
            userParticipants = emptyMap(),
            userGroupParticipants = emptyMap(),
            markedAsUnread = false,
            unreadCount = 0,
            readDate = null,
            teaser = null,
            allowedActions = NO_ALLOWED_ACTIONS,
        )
  }
}
