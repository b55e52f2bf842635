/*
 * Categories by which chat message attachments can be filtered.
 */
package de.braretix.chat.business.model

enum class AttachmentFilter {
    IMAGE,
    VIDEO,
    FILE,
}
