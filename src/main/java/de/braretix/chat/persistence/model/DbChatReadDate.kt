/*
 * Records, for each chat and profile, the last read time and whether the profile marked the chat
 * unread. The key is DbChatProfileKey.
 */
package de.braretix.chat.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "chat_read_date")
@IdClass(DbChatProfileKey::class)
class DbChatReadDate(
    @Id
    val chatId: UUID,
    @Id
    val profileId: String,
    val readDate: Instant?,
    val markedAsUnread: Boolean,
    val updatedAt: Instant,
)
