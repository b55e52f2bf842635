/*
 * Models a chat as either a one-on-one chat or a titled multi-user chat, which share an id,
 * tenant, last message and two instants. The sealed base lets callers handle both variants
 * exhaustively in a when expression.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.TenantId
import java.time.Instant

sealed class Chat {
    abstract val id: ChatId
    abstract val tenantId: TenantId
    /**
     * Defaults to null in both variants when no last message is given.
     */
    abstract val lastMessageId: ChatMessageId?
    abstract val sortDate: Instant
    abstract val syncDate: Instant
}

data class OneOnOneChat(
    override val id: ChatId,
    override val tenantId: TenantId,
    override val lastMessageId: ChatMessageId? = null,
    override val sortDate: Instant,
    override val syncDate: Instant,
) : Chat()

/**
 * Only this variant has a title and an optional icon stored as a drive document.
 */
data class MultiUserChat(
    override val id: ChatId,
    override val tenantId: TenantId,
    override val lastMessageId: ChatMessageId? = null,
    override val sortDate: Instant,
    override val syncDate: Instant,
    val title: String,
    val iconId: DriveDocumentId? = null,
) : Chat()
