/*
 * Shared type of profile and user-group ids; it builds a permission item role from the action name
 * and the canonical id.
 */
package de.braretix.chat.model

import de.braretix.permission.client.model.Role

sealed interface ParticipantId : Id, PermissionRole {

    override fun toActionRole(action: PermissionAction): Role = Role.itemRole(action.name, toCanonicalId())

    companion object {
        // For example, "usergroup:7" yields UserGroupId(7); a string with neither prefix throws
        // IllegalArgumentException.
        fun fromCanonicalId(id: String): ParticipantId =
            when {
                id.startsWith(ProfileId.PREFIX) -> ProfileId.fromCanonicalId(id)
                id.startsWith(UserGroupId.PREFIX) -> UserGroupId.fromCanonicalId(id)
                else -> throw IllegalArgumentException("Unknown participant id: $id")
            }
    }
}
