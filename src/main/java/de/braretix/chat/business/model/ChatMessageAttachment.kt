/*
 * Describes a file attached to a message and points at its drive document.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.DriveDocumentId
import java.util.UUID

data class ChatMessageAttachment(
    val id: UUID,
    val documentId: DriveDocumentId,
    val contentType: String,
    val name: String,
    val size: Long,
) {
    companion object {
        /**
         * True when the MIME type starts with "video/", e.g. "video/mp4". "Video/mp4" does not
         * match because the check is case-sensitive.
         */
        val ChatMessageAttachment.isVideo: Boolean
            get() = contentType.startsWith("video/")
    }
}
