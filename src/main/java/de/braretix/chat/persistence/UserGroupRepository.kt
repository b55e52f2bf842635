/*
 * Plain JPA repository of user groups keyed by numeric id.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbUserGroup
import org.springframework.data.jpa.repository.JpaRepository

interface UserGroupRepository : JpaRepository<DbUserGroup, Long>
