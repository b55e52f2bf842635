/*
 * Records a removed chat participant and the permission it held. There is no unique constraint, so
 * one participant may be stored several times per chat. The UUID id is generated on save.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.model.PermissionType
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "chat_deleted_participant")
class DbDeletedChatParticipant(
    val chatId: UUID,
    val participantId: String,
    @Enumerated(EnumType.STRING)
    val permissionType: PermissionType,
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    val id: UUID? = null,
)
