/*
 * Outward view of a profile; the image URL comes from statusDependentImageUrl, so it can differ
 * with the profile's status and may be null.
 */
package de.braretix.chat.application.model

import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.Profile.Companion.statusDependentImageUrl
import de.braretix.chat.model.ProfileId

data class ProfileDto(
    val id: ProfileId,
    val firstName: String,
    val lastName: String,
    val imageUrl: String?,
) {
    companion object {
        fun toProfileDto(profile: Profile) =
            ProfileDto(profile.id, profile.firstName, profile.lastName, profile.statusDependentImageUrl)
    }
}
