package de.braretix.chat.business.model

import java.time.Instant

data class ChatReadDateAndCount(
    val readDate: Instant?,
    val unreadCount: Long,
    val markedAsUnread: Boolean,
)
