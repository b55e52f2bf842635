/*
 * Membership rows linking numeric profile ids and user group ids, which can be queried from either
 * side and for many groups at once.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbUserGroupMember
import org.springframework.data.jpa.repository.JpaRepository

interface UserGroupMemberRepository : JpaRepository<DbUserGroupMember, DbUserGroupMember.Id> {

    fun findByProfileId(profileId: Long): List<DbUserGroupMember>

    fun findByUserGroupId(userGroupId: Long): List<DbUserGroupMember>

    fun findByUserGroupIdIn(userGroupIds: Collection<Long>): List<DbUserGroupMember>
}
