/*
 * Talks to the drive HTTP API: it uploads multipart files into an asset, deletes files, and builds
 * the URLs for a file, its thumbnail, preview, stream and video link. uploadFiles uploads all
 * files first, then hands the resulting attachments to a caller block. If any upload or the block
 * throws, the files uploaded so far are deleted and the exception is rethrown. Uploads use a
 * dedicated rest client, while deletes and video-link requests go through the API gateway client.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.drive.DriveAttachment
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.ProfileId
import java.net.URI
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.stereotype.Service
import org.springframework.util.LinkedMultiValueMap
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.RestClient
import org.springframework.web.client.body
import org.springframework.web.multipart.MultipartFile

@Service
class DriveService(
    @Qualifier("driveFileUploadRestClient")
    private val driveFileUploadRestClient: RestClient,
    @Qualifier("apiGatewayRestClient")
    private val apiGatewayRestClient: RestClient,
    @Value("\${just.drive.api.url}")
    private val driveApiUrl: String,
) {

    fun <T> uploadFiles(
        files: List<MultipartFile>,
        assetPermissionId: String,
        uploader: ProfileId,
        block: (List<DriveAttachment>) -> T,
    ): T {
        // Declared outside the try, so the catch block sees exactly the files uploaded before a
        // failure.
        val attachments = mutableListOf<DriveAttachment>()
        try {
            // mapTo appends each attachment as soon as its upload returns, so a failure on the
            // third file leaves the first two in the list for cleanup.
            files.mapTo(attachments) { uploadFile(it, assetPermissionId, uploader) }
            return block(attachments)
        } catch (e: Exception) {
            // Each delete is wrapped in runCatching, so one failed cleanup neither stops the rest
            // nor replaces the original exception.
            attachments.forEach { runCatching { deleteFile(it.driveDocumentId) } }
            throw e
        }
    }

    fun deleteFiles(ids: List<DriveDocumentId>, deleter: ProfileId) {
        LOG.info("Profile {} deletes drive files {}", deleter, ids)
        ids.forEach { deleteFile(it) }
    }

    /**
     * The other file URLs are built from this base. For example, id 42 gives
     * "<driveApiUrl>/files/42/preview".
     */
    fun downloadFileUrl(id: DriveDocumentId): String = "$driveApiUrl/files/${id.value}"

    fun downloadFileThumbnailUri(id: DriveDocumentId, size: Int): URI = URI("${downloadFileUrl(id)}/thumbnail?size=$size")

    fun downloadFilePreviewUrl(id: DriveDocumentId): String = "${downloadFileUrl(id)}/preview"

    fun getVideoStreamUrl(id: DriveDocumentId): String = "${downloadFileUrl(id)}/stream"

    /**
     * Throws a NullPointerException if the response has no body.
     */
    fun getUnauthorizedVideoUrl(id: DriveDocumentId): String =
        apiGatewayRestClient.post().uri("${downloadFileUrl(id)}/video-link").retrieve().body<DriveVideoLink>()!!.url

    private fun uploadFile(file: MultipartFile, assetPermissionId: String, uploader: ProfileId): DriveAttachment {
        // A part content type is set only when the upload carries one; an unparseable value makes
        // parseMediaType throw.
        val fileHeaders = HttpHeaders().apply { file.contentType?.let { contentType = MediaType.parseMediaType(it) } }
        val body = LinkedMultiValueMap<String, Any>().apply {
            add("file", HttpEntity(file.resource, fileHeaders))
            add("uploadedBy", uploader.value.toString())
        }
        val driveFile = driveFileUploadRestClient.post()
            .uri("$driveApiUrl/assets/$assetPermissionId/files")
            .contentType(MediaType.MULTIPART_FORM_DATA)
            .body(body)
            .retrieve()
            .body<DriveFile>()!!
        return DriveAttachment(driveFile.id, driveFile.contentType, driveFile.name, driveFile.size)
    }

    private fun deleteFile(id: DriveDocumentId) {
        try {
            // A 404 is treated as already done, so deleting a removed file is idempotent; other
            // errors propagate.
            apiGatewayRestClient.delete().uri(downloadFileUrl(id)).retrieve().toBodilessEntity()
        } catch (e: HttpClientErrorException.NotFound) {
            LOG.info("Drive file {} was already deleted", id)
        }
    }

    private data class DriveFile(val id: DriveDocumentId, val contentType: String, val name: String, val size: Long)

    private data class DriveVideoLink(val url: String)

    companion object {
        private val LOG = LoggerFactory.getLogger(DriveService::class.java)
    }
}
