/*
 * Maps a permission action to a permission-client Role.
 */
package de.braretix.chat.model

import de.braretix.permission.client.model.Role

interface PermissionRole {
    fun toActionRole(action: PermissionAction): Role
}
