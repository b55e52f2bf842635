/*
 * A person's profile as mirrored locally, with name, status, image and the instant it was stored.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.ProfileStatus
import de.braretix.chat.model.TenantId
import java.time.Instant

data class Profile(
    val id: ProfileId,
    val tenantId: TenantId,
    val firstName: String,
    val lastName: String,
    val status: ProfileStatus,
    val imageUrl: String?,
    val updatedAt: Instant,
) {
    companion object {
        /**
         * Returns null instead of the image for any profile whose status is not ACTIVE.
         */
        val Profile.statusDependentImageUrl: String?
            get() = if (status == ProfileStatus.ACTIVE) imageUrl else null
    }
}
