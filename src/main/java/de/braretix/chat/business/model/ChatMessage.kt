/*
 * Models a chat message as one of three variants that share an id, chat, author and creation and
 * update instants. A user message carries text, an optional citation, attachments, mentions and an
 * edit instant. A system message carries text only, and a deleted message keeps no content.
 * Because the class is sealed, code matching on it must cover all three.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId
import java.time.Instant

sealed class ChatMessage {
    abstract val id: ChatMessageId
    abstract val chatId: ChatId
    abstract val author: ProfileId
    abstract val createdAt: Instant
    abstract val updatedAt: Instant
}

/**
 * editedAt stays null for messages that were never edited and is kept apart from updatedAt.
 */
data class UserMessage(
    override val id: ChatMessageId,
    override val chatId: ChatId,
    override val author: ProfileId,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val message: String,
    val citedMessageId: ChatMessageId? = null,
    val attachments: List<ChatMessageAttachment> = emptyList(),
    val mentions: List<PersonMention> = emptyList(),
    val editedAt: Instant? = null,
) : ChatMessage()

data class SystemMessage(
    override val id: ChatMessageId,
    override val chatId: ChatId,
    override val author: ProfileId,
    override val createdAt: Instant,
    override val updatedAt: Instant,
    val message: String,
) : ChatMessage()

/**
 * Keeps only identity and timestamps, so no text or attachments remain in this variant.
 */
data class DeletedMessage(
    override val id: ChatMessageId,
    override val chatId: ChatId,
    override val author: ProfileId,
    override val createdAt: Instant,
    override val updatedAt: Instant,
) : ChatMessage()
