/*
 * Outward view of one reaction, pairing the reaction's message id and emoji text with an author
 * profile that the caller resolves and passes in.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.model.ChatMessageId

data class ChatMessageReactionDto(
    val messageId: ChatMessageId,
    val author: ProfileDto,
    val reaction: String,
) {
    companion object {
        fun toChatMessageReactionDto(reaction: ChatMessageReaction, author: ProfileDto): ChatMessageReactionDto =
            ChatMessageReactionDto(reaction.messageId, author, reaction.reaction)
    }
}
