// Stand-in for the drive (files in memory, thumbnails, previews, video links, deletion over Kafka) and the storage server's profile images.
package de.braretix.stubs

import com.fasterxml.jackson.annotation.JsonIgnore
import jakarta.servlet.http.HttpServletRequest
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.springframework.http.ContentDisposition
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.web.bind.annotation.*
import org.springframework.web.multipart.MultipartFile
import org.springframework.web.server.ResponseStatusException
import org.springframework.web.servlet.support.ServletUriComponentsBuilder

class DriveFile(
    val id: String,
    val assetPermissionId: String,
    val contentType: String,
    val name: String,
    val size: Long,
    val uploadedBy: String?,
    @JsonIgnore val bytes: ByteArray,
)

@RestController
@RequestMapping("/drive")
class Drive {
    private val files = ConcurrentHashMap<String, DriveFile>()
    private val videoLinks = ConcurrentHashMap<String, String>()

    @ModelAttribute
    fun requireToken(request: HttpServletRequest) {
        if (request.getHeader("just-token").isNullOrBlank() && !request.requestURI.startsWith("/drive/public/")) {
            throw ResponseStatusException(HttpStatus.UNAUTHORIZED)
        }
    }

    @PostMapping("/assets/{assetPermissionId}/files")
    fun upload(@PathVariable assetPermissionId: String, @RequestParam file: MultipartFile, @RequestParam uploadedBy: String?): DriveFile {
        val contentType = file.contentType ?: MediaType.APPLICATION_OCTET_STREAM_VALUE
        val driveFile = DriveFile(UUID.randomUUID().toString(), assetPermissionId, contentType, file.originalFilename, file.size, uploadedBy, file.bytes)
        files[driveFile.id] = driveFile
        return driveFile
    }

    @DeleteMapping("/files/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    fun delete(@PathVariable id: String) {
        files.remove(id) ?: throw notFound()
    }

    @GetMapping("/files/{id}", "/files/{id}/stream")
    fun download(@PathVariable id: String) = content(find(id))

    @GetMapping("/files/{id}/thumbnail")
    fun thumbnail(@PathVariable id: String, @RequestParam size: Int) = png(readImage(find(id))?.scaledTo(size) ?: throw notFound())

    @GetMapping("/files/{id}/preview")
    fun preview(@PathVariable id: String): ResponseEntity<ByteArray> {
        val file = find(id)
        val image = readImage(file) ?: return content(file)
        return png(image.scaledTo(minOf(1024, maxOf(image.width, image.height))))
    }

    @PostMapping("/files/{id}/video-link")
    fun videoLink(@PathVariable id: String): Map<String, String> {
        val token = UUID.randomUUID().toString()
        videoLinks[token] = find(id).id
        return mapOf("url" to ServletUriComponentsBuilder.fromCurrentContextPath().path("/drive/public/$token").toUriString())
    }

    @GetMapping("/public/{token}")
    fun publicDownload(@PathVariable token: String) = content(find(videoLinks[token] ?: throw notFound()))

    @KafkaListener(topics = ["just.drive.items.delete"], groupId = "drive-stub")
    fun deleteAssetFiles(assetPermissionId: String) {
        files.values.removeIf { it.assetPermissionId == assetPermissionId }
    }

    private fun find(id: String) = files[id] ?: throw notFound()

    private fun notFound() = ResponseStatusException(HttpStatus.NOT_FOUND)

    private fun readImage(file: DriveFile): BufferedImage? = ImageIO.read(file.bytes.inputStream())

    private fun content(file: DriveFile) = ResponseEntity.ok()
        .contentType(MediaType.parseMediaType(file.contentType))
        .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(file.name).build().toString())
        .body(file.bytes)

    private fun png(image: BufferedImage) = ResponseEntity.ok().contentType(MediaType.IMAGE_PNG).body(image.toPng())

    private fun BufferedImage.scaledTo(longerSide: Int): BufferedImage {
        val longer = maxOf(width, height)
        val scaled = BufferedImage(maxOf(1, width * longerSide / longer), maxOf(1, height * longerSide / longer), BufferedImage.TYPE_INT_ARGB)
        scaled.createGraphics().drawImage(this, 0, 0, scaled.width, scaled.height, null)
        return scaled
    }
}

@RestController
class StorageServer {
    private val placeholder = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB).toPng()

    @GetMapping("/storageserver/images/{size}/user/{imageId}", produces = [MediaType.IMAGE_PNG_VALUE])
    fun profileImage() = placeholder
}

fun BufferedImage.toPng(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(this, "png", it) }.toByteArray()
