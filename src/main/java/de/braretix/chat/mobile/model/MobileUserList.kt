/*
 * Response wrapper holding a list of mobile users.
 */
package de.braretix.chat.mobile.model

data class MobileUserList(
  val users: List<MobileUser>,
)
