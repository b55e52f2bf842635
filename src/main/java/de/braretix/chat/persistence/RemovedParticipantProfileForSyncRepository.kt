/*
 * Records of profiles removed from chats, queried per profile since an instant and deleted in bulk
 * per chat.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbRemovedParticipantProfileForSync
import java.time.Instant
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional

interface RemovedParticipantProfileForSyncRepository : JpaRepository<DbRemovedParticipantProfileForSync, UUID> {

    /**
     * removedAt is compared strictly, so a removal at exactly the given instant is excluded.
     */
    fun findByProfileIdAndRemovedAtAfter(profileId: String, removedAt: Instant): List<DbRemovedParticipantProfileForSync>

    @Transactional
    @Modifying
    @Query("delete from DbRemovedParticipantProfileForSync r where r.chatId in :chatIds")
    fun deleteByChatIds(chatIds: Set<UUID>)
}
