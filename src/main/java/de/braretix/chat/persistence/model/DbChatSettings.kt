package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Embeddable
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Index
import jakarta.persistence.Table
import java.io.Serializable
import java.time.Instant
import java.util.UUID

@Entity
@Table(
    name = "chat_settings",
    indexes = [
        Index(name = "chat_settings_profile_id_updated_at_idx", columnList = "profile_id, updated_at"),
    ],
)
@IdClass(DbChatSettings.Key::class)
class DbChatSettings(
    @Id
    val chatId: UUID,
    @Id
    val profileId: String,
    val muted: Boolean,
    val updatedAt: Instant,
) {

    @Embeddable
    data class Key(
        val chatId: UUID,
        val profileId: String,
    ) : Serializable

    companion object {

        fun DbChatSettings.toChatSettings(): ChatSettings =
            ChatSettings(
                chatId = ChatId(chatId),
                profileId = ProfileId.fromCanonicalId(profileId),
                muted = muted,
                updatedAt = updatedAt,
            )
    }
}
