package de.braretix.chat.mobile.model

data class MobileChatList(
  val chats: List<MobileChat>,
  val users: Set<MobileUser>,
  val userGroups: Set<MobileUserGroup>,
)
