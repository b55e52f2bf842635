/*
 * Stores who is mentioned in a chat message, one row per mentioned profile, and copies in the
 * owning message's id and chat id.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "person_mention")
class DbPersonMention(
    @Id
    val id: UUID,
    val messageId: UUID,
    val chatId: UUID,
    val profileId: String,
    val createdAt: Instant,
) {

    companion object {
        fun DbPersonMention.toPersonMention(): PersonMention =
            PersonMention(ProfileId.fromCanonicalId(profileId), createdAt)

        /**
         * Draws a new random row id on every call, so writing the same mention twice yields two
         * rows. The creation time comes from the mention, not from the message.
         */
        fun PersonMention.toDbPersonMention(message: ChatMessage): DbPersonMention =
            DbPersonMention(
                id = UUID.randomUUID(),
                messageId = message.id.value,
                chatId = message.chatId.value,
                profileId = profileId.toCanonicalId(),
                createdAt = createdAt,
            )
    }
}
