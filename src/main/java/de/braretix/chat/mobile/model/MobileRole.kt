package de.braretix.chat.mobile.model

import de.braretix.chat.model.PermissionType

enum class MobileRole {
  READER,
  WRITER,
  MANAGER,
  ;

  companion object {
    fun toPermissionType(role: MobileRole): PermissionType = when (role) {
      READER -> PermissionType.READER
      WRITER -> PermissionType.WRITER
      MANAGER -> PermissionType.MANAGER
    }

    fun toMobileRole(permissionType: PermissionType): MobileRole = when (permissionType) {
      PermissionType.READER -> READER
      PermissionType.WRITER -> WRITER
      PermissionType.MANAGER -> MANAGER
    }
  }
}
