/*
 * Stores a user group's tenant and name under its numeric id. Conversion is positional in both
 * directions, so the parameter order of UserGroup and DbUserGroup must match.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant

@Entity
@Table(name = "user_group")
class DbUserGroup(
    @Id
    val id: Long,
    val tenantId: String,
    val name: String,
    val updatedAt: Instant,
) {
    companion object {
        fun DbUserGroup.toUserGroup() = UserGroup(UserGroupId(id), TenantId(tenantId), name, updatedAt)

        fun UserGroup.toDbUserGroup() = DbUserGroup(id.value, tenantId.value, name, updatedAt)
    }
}
