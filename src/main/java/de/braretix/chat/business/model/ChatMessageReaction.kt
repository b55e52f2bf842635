/*
 * One profile's reaction to a message, carrying the chat id and the instant the reaction was last
 * set.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Instant

data class ChatMessageReaction(
    val messageId: ChatMessageId,
    val chatId: ChatId,
    val authorId: ProfileId,
    val reaction: String,
    val updatedAt: Instant,
)
