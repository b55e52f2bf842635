package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.Profile
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.TenantId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Index
import jakarta.persistence.Table
import java.time.Instant

@Entity
@Table(name = "profile", indexes = [Index(columnList = "tenant_id")])
class DbProfile(
    @Id
    val id: Long,
    val tenantId: String,
    val firstName: String,
    val lastName: String,
    @Enumerated(EnumType.STRING)
    val status: ProfileStatus,
    val imageUrl: String?,
    val updatedAt: Instant,
) {
    companion object {
        fun DbProfile.toProfile(): Profile = Profile(
            id = ProfileId(id),
            tenantId = TenantId(tenantId),
            firstName = firstName,
            lastName = lastName,
            status = status,
            imageUrl = imageUrl,
            updatedAt = updatedAt,
        )

        fun Profile.toDbProfile(): DbProfile = DbProfile(
            id = id.value,
            tenantId = tenantId.value,
            firstName = firstName,
            lastName = lastName,
            status = status,
            imageUrl = imageUrl,
            updatedAt = updatedAt,
        )
    }
}
