/*
 * Converts between mobile mentions and PersonMention: toPersonMention stamps the clock's current
 * instant, and the reverse keeps only the profile id.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.PersonMention
import de.braretix.chat.model.ProfileId

import java.time.Clock

data class MobileUserMention(
  val userId: ProfileId,
) {
  companion object {
    fun toPersonMention(mention: MobileUserMention, clock: Clock): PersonMention =
        PersonMention(mention.userId, clock.instant())

    fun toMobileUserMention(mention: PersonMention): MobileUserMention = MobileUserMention(mention.profileId)
  }
}
