/*
 * Records the time a profile was removed from a chat. Each row gets a generated UUID and there is
 * no unique constraint, so repeated removals each add a row.
 */
package de.braretix.chat.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "removed_participant_profile_for_sync")
class DbRemovedParticipantProfileForSync(
    val chatId: UUID,
    val profileId: String,
    val removedAt: Instant,
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    val id: UUID? = null,
)
