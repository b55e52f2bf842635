package de.braretix.chat.business.model

import de.braretix.chat.model.TenantId
import de.braretix.chat.model.UserGroupId
import java.time.Instant

data class UserGroup(
    val id: UserGroupId,
    val tenantId: TenantId,
    val name: String,
    val updatedAt: Instant,
)
