/*
 * Caches a user profile under its numeric id and converts it to and from the business Profile.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.Profile
import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.TenantId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant

@Entity
@Table(name = "profile")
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
        /**
         * Both converters pass fields by position, so the parameter order of Profile and DbProfile
         * must stay aligned. The id here is a raw Long, not a canonical string.
         */
        fun DbProfile.toProfile() =
            Profile(ProfileId(id), TenantId(tenantId), firstName, lastName, status, imageUrl, updatedAt)

        fun Profile.toDbProfile() = DbProfile(id.value, tenantId.value, firstName, lastName, status, imageUrl, updatedAt)
    }
}
