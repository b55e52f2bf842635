/*
 * Mobile view of a user group that takes only the id from the group, while name, chattable and
 * membership flags come from the caller.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.UserGroup
import de.braretix.chat.model.UserGroupId

data class MobileUserGroup(
  val id: UserGroupId,
  val name: String,
  val chattable: Boolean,
  val isMember: Boolean,
) {
  companion object {
    fun toMobileUserGroup(userGroup: UserGroup, name: String, chattable: Boolean, isMember: Boolean): MobileUserGroup =
        MobileUserGroup(userGroup.id, name, chattable, isMember)
  }
}
