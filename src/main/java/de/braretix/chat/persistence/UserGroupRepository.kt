package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbUserGroup
import java.time.Instant
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface UserGroupRepository : JpaRepository<DbUserGroup, Long> {

    fun findByIdInAndUpdatedAtGreaterThan(ids: Collection<Long>, updatedAt: Instant): List<DbUserGroup>
}
