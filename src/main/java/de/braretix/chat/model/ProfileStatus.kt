/*
 * Lifecycle state of a profile; the name search in ProfileRepository filters on it.
 */
package de.braretix.chat.model

enum class ProfileStatus {
    ACTIVE,
    BLOCKED,
    INACTIVE,
}
