/*
 * Holds a profile's chat creation rights together with the time they last changed.
 */
package de.braretix.chat.mobile.model

import java.time.Instant

data class MobileAppPermissions(
  val mayCreateOneOnOneChat: Boolean,
  val mayCreateMultiUserChat: Boolean,
  val modifyDate: Instant,
) {
  companion object {
    /**
     * Yields exactly two settings stamped with the same modifyDate, with the booleans written as
     * 'true' or 'false'.
     */
    fun MobileAppPermissions.toMobileSettings(): List<MobileSetting> = listOf(
        MobileSetting(MobileSetting.SettingId.MAY_CREATE_ONE_ON_ONE_CHAT, mayCreateOneOnOneChat.toString(), modifyDate),
        MobileSetting(MobileSetting.SettingId.MAY_CREATE_MULTI_USER_CHAT, mayCreateMultiUserChat.toString(), modifyDate),
    )
  }
}
