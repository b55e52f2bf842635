/*
 * Builds the mobile view of a user from a Profile, with the display name and the chattable flag
 * supplied by the caller.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.Profile
import de.braretix.chat.business.model.Profile.Companion.statusDependentImageUrl
import de.braretix.chat.model.ProfileId

data class MobileUser(
  val id: ProfileId,
  val name: String,
  val imageId: MobileImageId?,
  val chattable: Boolean,
) {
  companion object {
    fun toMobileUser(profile: Profile, name: String, chattable: Boolean): MobileUser =
        MobileUser(
            id = profile.id,
            name = name,
            imageId = profile.statusDependentImageUrl?.let(MobileImageId::toMobileImageId),
            chattable = chattable,
        )
  }
}
