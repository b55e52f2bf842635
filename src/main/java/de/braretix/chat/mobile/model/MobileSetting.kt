/*
 * One named setting sent to mobile clients as a string value with its last modification time.
 */
package de.braretix.chat.mobile.model

import java.time.Instant

data class MobileSetting(
  val id: SettingId,
  val value: String,
  val modifyDate: Instant,
) {
  enum class SettingId {
    JUCO_VERSION,
    EDIT_CHAT_MESSAGE_MAX_SECONDS,
    REACT,
    MULTI_USER_CHAT_ICONS,
    MULTI_USER_CHAT_ICON_PREVIEW,
    MAY_CREATE_ONE_ON_ONE_CHAT,
    MAY_CREATE_MULTI_USER_CHAT,
  }
}
