/*
 * Holds the mute flag a profile sets for a chat, keyed by chat id and profile id through
 * DbChatProfileKey, and converts it to ChatSettings.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "chat_settings")
@IdClass(DbChatProfileKey::class)
class DbChatSettings(
    @Id
    val chatId: UUID,
    @Id
    val profileId: String,
    val muted: Boolean,
    val updatedAt: Instant,
) {

    companion object {
        /**
         * profileId must be in the canonical form that ProfileId.fromCanonicalId parses.
         */
        fun DbChatSettings.toChatSettings(): ChatSettings =
            ChatSettings(ChatId(chatId), ProfileId.fromCanonicalId(profileId), muted, updatedAt)
    }
}
