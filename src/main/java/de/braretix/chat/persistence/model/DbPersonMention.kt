package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatMessage
import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Index
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(
    name = "person_mention",
    indexes = [
        Index(name = "person_mention_message_id_idx", columnList = "message_id"),
    ],
)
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
            PersonMention(
                profileId = ProfileId.fromCanonicalId(profileId),
                createdAt = createdAt,
            )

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
