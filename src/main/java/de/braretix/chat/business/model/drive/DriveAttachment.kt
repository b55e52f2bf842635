/*
 * Metadata of a file uploaded to the drive, as passed to the block given to
 * DriveService.uploadFiles.
 */
package de.braretix.chat.business.model.drive

import de.braretix.chat.model.DriveDocumentId

data class DriveAttachment(
    val driveDocumentId: DriveDocumentId,
    val contentType: String,
    val name: String,
    val size: Long,
)
