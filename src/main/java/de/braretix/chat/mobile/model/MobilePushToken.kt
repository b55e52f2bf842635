/*
 * Push registration for a device token, with its owner, tenant, locale and an iOS alert flag; Id
 * holds the token and platform alone.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.ProfileId
import de.braretix.chat.model.TenantId

import java.util.Locale

data class MobilePushToken(
  val token: String,
  val mobilePlatform: MobilePlatform,
  val publicKey: String?,
  val profileId: ProfileId,
  val tenantId: TenantId,
  val locale: Locale,
  val iosSilenceAlerts: Boolean,
) {
  data class Id(
    val token: String,
    val mobilePlatform: MobilePlatform,
  )
}
