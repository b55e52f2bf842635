/*
 * Outward view of a chat message, left open so UserMessageDto can extend it; the converter copies
 * id, chat and timestamp but takes author profile and text from the caller.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

open class ChatMessageDto(
    val id: ChatMessageId,
    val chatId: ChatId,
    val author: ProfileDto,
    val message: String,
    val createdAt: Instant,
) {
    companion object {
        fun ChatMessage.toChatMessageDto(author: ProfileDto, message: String): ChatMessageDto =
            ChatMessageDto(id, chatId, author, message, createdAt)
    }
}
