/*
 * Role names mirror the PermissionType constants, so both conversions map by name and throw if a
 * name is missing on either side.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.PermissionType

enum class MobileRole {
  READER,
  WRITER,
  MANAGER,
  ;

  companion object {
    fun toPermissionType(role: MobileRole) = PermissionType.valueOf(role.name)

    fun toMobileRole(permissionType: PermissionType) = valueOf(permissionType.name)
  }
}
