/*
 * Actions for which item permission roles are built, using the enum name.
 */
package de.braretix.chat.model

enum class PermissionAction {
    USE,
    READ,
}
