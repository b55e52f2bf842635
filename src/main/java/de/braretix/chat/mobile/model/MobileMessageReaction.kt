package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId

data class MobileMessageReaction(
  val messageId: ChatMessageId,
  val authorId: ProfileId,
  val reaction: String,
) {
  companion object {
    fun toMobileMessageReaction(reaction: ChatMessageReaction): MobileMessageReaction =
        MobileMessageReaction(reaction.messageId, reaction.authorId, reaction.reaction)
  }
}
