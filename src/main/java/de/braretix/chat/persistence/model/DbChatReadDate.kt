package de.braretix.chat.persistence.model

import jakarta.persistence.Embeddable
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.io.Serializable
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "chat_read_date")
@IdClass(DbChatReadDate.Key::class)
class DbChatReadDate(
    @Id
    val chatId: UUID,
    @Id
    val profileId: String,
    val readDate: Instant?,
    val markedAsUnread: Boolean,
    val updatedAt: Instant,
) {

    @Embeddable
    data class Key(
        val chatId: UUID,
        val profileId: String,
    ) : Serializable
}
