/*
 * Chat message as sent to mobile clients. It flattens the sealed ChatMessage family into a type
 * tag plus the fields that only user messages carry. The text comes from the caller rather than
 * from the message, so the caller decides what a system or deleted message shows.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.ChatMessageService.Companion.hasThumbnail
import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.ChatMessageAttachment.Companion.isVideo
import de.braretix.chat.business.model.DeletedMessage
import de.braretix.chat.business.model.SystemMessage
import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId

import java.time.Instant

data class MobileChatMessage(
  val id: ChatMessageId,
  val chatId: ChatId,
  val authorId: ProfileId,
  val citedMessageId: ChatMessageId?,
  val type: Type,
  val text: String,
  val createdAt: Instant,
  val updatedAt: Instant,
  val editedAt: Instant?,
  val attachment: Attachment?,
  val userMentions: List<MobileUserMention>,
) {
  enum class Type {
    USER_MESSAGE,
    SYSTEM_MESSAGE,
    DELETED_MESSAGE,
  }

  data class Attachment(
    val name: String,
    val contentType: String,
    val size: Long,
    val hasThumbnail: Boolean,
    val isVideo: Boolean,
  )

  companion object {
    /**
     * Only a UserMessage supplies the cited id, edit date, attachment and mentions; system and
     * deleted messages get null or an empty list. The when over message is exhaustive, so a new
     * ChatMessage subtype needs a branch here.
     */
    fun toMobileChatMessage(message: ChatMessage, text: String): MobileChatMessage {
      val userMessage = message as? UserMessage
      return MobileChatMessage(
          id = message.id,
          chatId = message.chatId,
          authorId = message.author,
          citedMessageId = userMessage?.citedMessageId,
          type = when (message) {
            is UserMessage -> Type.USER_MESSAGE
            is SystemMessage -> Type.SYSTEM_MESSAGE
            is DeletedMessage -> Type.DELETED_MESSAGE
          },
          text = text,
          createdAt = message.createdAt,
          updatedAt = message.updatedAt,
          editedAt = userMessage?.editedAt,
          attachment = userMessage?.attachments?.firstOrNull()?.let {
            // Only the first attachment is exposed; any further ones are dropped.
            Attachment(it.name, it.contentType, it.size, it.hasThumbnail, it.isVideo)
          },
          userMentions = userMessage?.mentions.orEmpty().map(MobileUserMention::toMobileUserMention),
      )
    }
  }
}
