/*
 * Stores a participant's membership and permission in a chat, with one row per chat and
 * participant because of the unique constraint on chat_id and participant_id. The id starts as
 * null and is generated as a UUID on first save. Only permissionType can change afterwards.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import jakarta.persistence.UniqueConstraint
import java.util.UUID

@Entity
@Table(
    name = "chat_participant",
    uniqueConstraints = [UniqueConstraint(columnNames = ["chat_id", "participant_id"])],
)
class DbChatParticipant(
    val chatId: UUID,
    val participantId: String,
    @Enumerated(EnumType.STRING)
    var permissionType: PermissionType,
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    val id: UUID? = null,
) {
    companion object {
        /**
         * Unlike the other converters, this takes the row as a plain argument rather than as an
         * extension receiver. The generated id is dropped.
         */
        fun toChatParticipant(db: DbChatParticipant): ChatParticipant = ChatParticipant(
            chatId = ChatId(db.chatId),
            participantId = ParticipantId.fromCanonicalId(db.participantId),
            permissionType = db.permissionType,
        )
    }
}
