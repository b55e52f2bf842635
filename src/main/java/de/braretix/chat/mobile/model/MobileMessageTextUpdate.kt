package de.braretix.chat.mobile.model

import de.braretix.chat.model.ChatMessageId

data class MobileMessageTextUpdate(
  override val id: ChatMessageId,
  val text: String,
  val userMentions: List<MobileUserMention> = emptyList(),
) : MobileMessageUpdate
