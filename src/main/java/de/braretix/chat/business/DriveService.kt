package de.braretix.chat.business

import de.braretix.chat.business.model.drive.DriveAttachment
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.ProfileId
import java.net.URI
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.io.ByteArrayResource
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.stereotype.Service
import org.springframework.util.LinkedMultiValueMap
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.RestClient
import org.springframework.web.client.body
import org.springframework.web.multipart.MultipartFile
import org.springframework.web.util.UriComponentsBuilder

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
        val attachments = mutableListOf<DriveAttachment>()
        try {
            files.mapTo(attachments) { uploadFile(it, assetPermissionId, uploader) }
            return block(attachments)
        } catch (e: Exception) {
            attachments.forEach { attachment ->
                runCatching { deleteFile(attachment.driveDocumentId) }
                    .onFailure { LOG.warn("Could not delete uploaded drive file {}", attachment.driveDocumentId, it) }
            }
            throw e
        }
    }

    fun deleteFiles(ids: List<DriveDocumentId>, deleter: ProfileId) {
        LOG.info("Profile {} deletes drive files {}", deleter, ids)
        ids.forEach { deleteFile(it) }
    }

    fun downloadFileUrl(id: DriveDocumentId): String = fileUri(id).toString()

    fun downloadFileThumbnailUri(id: DriveDocumentId, size: Int): URI =
        fileUriBuilder(id, "thumbnail")
            .queryParam("size", size)
            .encode()
            .build()
            .toUri()

    fun downloadFilePreviewUrl(id: DriveDocumentId): String = fileUri(id, "preview").toString()

    fun getVideoStreamUrl(id: DriveDocumentId): String = fileUri(id, "stream").toString()

    fun getUnauthorizedVideoUrl(id: DriveDocumentId): String =
        apiGatewayRestClient.post()
            .uri(fileUri(id, "video-link"))
            .retrieve()
            .body<DriveVideoLink>()
            ?.url
            ?: throw IllegalStateException("The drive returned no video link for file $id")

    private fun uploadFile(file: MultipartFile, assetPermissionId: String, uploader: ProfileId): DriveAttachment {
        val fileResource = object : ByteArrayResource(file.bytes) {
            override fun getFilename(): String? = file.originalFilename
        }
        val fileHeaders = HttpHeaders().apply {
            file.contentType?.takeIf { it.isNotBlank() }?.let { contentType = MediaType.parseMediaType(it) }
        }
        val body = LinkedMultiValueMap<String, Any>().apply {
            add("file", HttpEntity(fileResource, fileHeaders))
            add("uploadedBy", uploader.value.toString())
        }
        val uri = UriComponentsBuilder.fromUriString(driveApiUrl)
            .pathSegment("assets", assetPermissionId, "files")
            .encode()
            .build()
            .toUri()
        return driveFileUploadRestClient.post()
            .uri(uri)
            .contentType(MediaType.MULTIPART_FORM_DATA)
            .body(body)
            .retrieve()
            .body<DriveFile>()
            ?.toDriveAttachment()
            ?: throw IllegalStateException("The drive returned no file for upload of ${file.originalFilename}")
    }

    private fun deleteFile(id: DriveDocumentId) {
        try {
            apiGatewayRestClient.delete()
                .uri(fileUri(id))
                .retrieve()
                .toBodilessEntity()
        } catch (e: HttpClientErrorException.NotFound) {
            LOG.info("Drive file {} was already deleted", id)
        }
    }

    private fun fileUri(id: DriveDocumentId, vararg subPath: String): URI =
        fileUriBuilder(id, *subPath)
            .encode()
            .build()
            .toUri()

    private fun fileUriBuilder(id: DriveDocumentId, vararg subPath: String): UriComponentsBuilder =
        UriComponentsBuilder.fromUriString(driveApiUrl)
            .pathSegment("files", id.value, *subPath)

    private data class DriveFile(
        val id: String,
        val contentType: String,
        val name: String,
        val size: Long,
    )

    private data class DriveVideoLink(
        val url: String,
    )

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(DriveService::class.java)

        private fun DriveFile.toDriveAttachment(): DriveAttachment = DriveAttachment(
            driveDocumentId = DriveDocumentId(id),
            contentType = contentType,
            name = name,
            size = size,
        )
    }
}
