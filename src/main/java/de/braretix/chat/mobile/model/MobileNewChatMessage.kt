/*
 * Client request for a new chat message, converted into a business UserMessage.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId

import java.time.Clock

data class MobileNewChatMessage(
  val id: ChatMessageId,
  val text: String,
  val citedMessageId: ChatMessageId? = null,
  val userMentions: List<MobileUserMention> = emptyList(),
) {
  companion object {
    /**
     * createdAt and updatedAt share one clock reading, so the new message starts with both times
     * equal; mentions are converted with the same clock, and the author and chat come from the
     * caller.
     */
    fun toUserMessage(message: MobileNewChatMessage, chatId: ChatId, author: ProfileId, clock: Clock): UserMessage {
      val now = clock.instant()
      return UserMessage(
          id = message.id,
          chatId = chatId,
          author = author,
          createdAt = now,
          updatedAt = now,
          message = message.text,
          citedMessageId = message.citedMessageId,
          mentions = message.userMentions.map { MobileUserMention.toPersonMention(it, clock) },
      )
    }
  }
}
