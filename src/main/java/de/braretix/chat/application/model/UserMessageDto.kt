/*
 * Extends ChatMessageDto with an optional cited message and the message's reactions. Constructor
 * parameters without val go straight to the base class, which holds the shared fields; the
 * converter copies id, chat, text and timestamp from the domain message.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

class UserMessageDto(
    id: ChatMessageId,
    chatId: ChatId,
    author: ProfileDto,
    message: String,
    createdAt: Instant,
    val citedMessage: ChatMessageDto?,
    val reactions: List<ChatMessageReactionDto>,
) : ChatMessageDto(id, chatId, author, message, createdAt) {
    companion object {
        fun UserMessage.toUserMessageDto(
            author: ProfileDto,
            citedMessage: ChatMessageDto?,
            reactions: List<ChatMessageReactionDto>,
        ): UserMessageDto = UserMessageDto(id, chatId, author, message, createdAt, citedMessage, reactions)
    }
}
