/*
 * Client request for a new chat, carrying a client-chosen id, its type, an optional title and
 * participant roles.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId

import java.time.Clock

data class MobileNewChat(
  val id: ChatId,
  val type: MobileChatType,
  val title: String? = null,
  val userParticipants: Map<ProfileId, MobileRole>,
  val userGroupParticipants: Map<UserGroupId, MobileRole> = emptyMap(),
) {
  companion object {
    /**
     * Both chat kinds take sortDate and syncDate from a single clock reading. Participants are not
     * copied into the chat here. A one-on-one chat ignores the title, while a multi-user chat
     * turns a null title into an empty one.
     */
    fun toChat(newChat: MobileNewChat, tenantId: TenantId, clock: Clock): Chat {
      val now = clock.instant()
      return when (newChat.type) {
        MobileChatType.ONE_ON_ONE -> OneOnOneChat(
            id = newChat.id,
            tenantId = tenantId,
            sortDate = now,
            syncDate = now,
        )
        MobileChatType.MULTI_USER_CHAT -> MultiUserChat(
            id = newChat.id,
            tenantId = tenantId,
            sortDate = now,
            syncDate = now,
            title = newChat.title.orEmpty(),
        )
      }
    }
  }
}
