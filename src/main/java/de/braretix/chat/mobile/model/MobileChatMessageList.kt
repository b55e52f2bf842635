package de.braretix.chat.mobile.model

data class MobileChatMessageList(
  val messages: List<MobileChatMessage>,
  val citedMessages: List<MobileChatMessage>,
  val reactions: List<MobileMessageReaction>,
  val chat: MobileChat,
  val authors: Set<MobileUser>,
)
