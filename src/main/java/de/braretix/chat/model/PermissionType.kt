package de.braretix.chat.model

enum class PermissionType {
    READER,
    WRITER,
    MANAGER,
}
