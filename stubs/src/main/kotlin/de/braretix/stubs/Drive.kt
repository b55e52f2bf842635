// Stand-in for the drive: files on disk per asset permission id, thumbnails, previews, video links, deletion over Kafka.
package de.braretix.stubs

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import jakarta.annotation.PreDestroy
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import org.slf4j.LoggerFactory
import org.springframework.core.io.ByteArrayResource
import org.springframework.core.io.FileSystemResource
import org.springframework.core.io.Resource
import org.springframework.http.ContentDisposition
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.MediaTypeFactory
import org.springframework.http.ResponseEntity
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RequestPart
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.multipart.MultipartFile
import org.springframework.web.server.ResponseStatusException
import org.springframework.web.servlet.HandlerInterceptor
import org.springframework.web.servlet.config.annotation.InterceptorRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer
import org.springframework.web.servlet.support.ServletUriComponentsBuilder

data class DriveFile(
    val id: String,
    val assetPermissionId: String,
    val contentType: String,
    val name: String,
    val size: Long,
    val uploadedBy: String?,
)

@RestController
@RequestMapping("/drive")
class Drive(private val objectMapper: ObjectMapper) : WebMvcConfigurer {
    private val root: Path = Files.createTempDirectory("drive-stub")
    private val videoLinks = ConcurrentHashMap<String, String>()

    @PreDestroy
    fun removeFiles() {
        root.toFile().deleteRecursively()
    }

    override fun addInterceptors(registry: InterceptorRegistry) {
        registry.addInterceptor(
            object : HandlerInterceptor {
                override fun preHandle(request: HttpServletRequest, response: HttpServletResponse, handler: Any): Boolean {
                    if (!request.getHeader("just-token").isNullOrBlank()) {
                        return true
                    }
                    response.sendError(HttpStatus.UNAUTHORIZED.value())
                    return false
                }
            },
        ).addPathPatterns("/drive/**").excludePathPatterns("/drive/public/**")
    }

    @PostMapping("/assets/{assetPermissionId}/files")
    fun upload(
        @PathVariable assetPermissionId: String,
        @RequestPart("file") file: MultipartFile,
        @RequestParam("uploadedBy", required = false) uploadedBy: String?,
    ): DriveFile {
        val name = file.originalFilename ?: "file"
        val contentType = file.contentType?.takeIf { it != MediaType.APPLICATION_OCTET_STREAM_VALUE }
            ?: MediaTypeFactory.getMediaType(name).orElse(MediaType.APPLICATION_OCTET_STREAM).toString()
        val driveFile = DriveFile(UUID.randomUUID().toString(), assetPermissionId, contentType, name, file.size, uploadedBy?.trim('"'))
        val dir = Files.createDirectories(assetDir(assetPermissionId))
        file.transferTo(dir.resolve(driveFile.id))
        objectMapper.writeValue(dir.resolve("${driveFile.id}.json").toFile(), driveFile)
        return driveFile
    }

    @DeleteMapping("/files/{id}")
    fun delete(@PathVariable id: String): ResponseEntity<Void> {
        val (_, path) = find(id)
        Files.delete(path)
        Files.delete(path.resolveSibling("$id.json"))
        return ResponseEntity.noContent().build()
    }

    @GetMapping("/files/{id}")
    fun download(@PathVariable id: String): ResponseEntity<Resource> = fileResponse(id, attachment = true)

    @GetMapping("/files/{id}/thumbnail")
    fun thumbnail(@PathVariable id: String, @RequestParam size: Int): ResponseEntity<Resource> {
        if (size <= 0) {
            throw ResponseStatusException(HttpStatus.BAD_REQUEST, "size must be positive")
        }
        val image = readImage(id) ?: throw ResponseStatusException(HttpStatus.NOT_FOUND, "No thumbnail for $id")
        return pngResponse(image.scaledTo(size))
    }

    @GetMapping("/files/{id}/preview")
    fun preview(@PathVariable id: String): ResponseEntity<Resource> {
        val image = readImage(id) ?: return fileResponse(id, attachment = false)
        return pngResponse(if (maxOf(image.width, image.height) > PREVIEW_SIZE) image.scaledTo(PREVIEW_SIZE) else image)
    }

    @GetMapping("/files/{id}/stream")
    fun stream(@PathVariable id: String): ResponseEntity<Resource> = fileResponse(id, attachment = false)

    @PostMapping("/files/{id}/video-link")
    fun videoLink(@PathVariable id: String): Map<String, String> {
        find(id)
        val token = UUID.randomUUID().toString()
        videoLinks[token] = id
        val url = ServletUriComponentsBuilder.fromCurrentContextPath().path("/drive/public/{token}").buildAndExpand(token)
        return mapOf("url" to url.toUriString())
    }

    @GetMapping("/public/{token}")
    fun publicDownload(@PathVariable token: String): ResponseEntity<Resource> {
        val id = videoLinks[token] ?: throw ResponseStatusException(HttpStatus.NOT_FOUND, "Unknown link $token")
        return fileResponse(id, attachment = false)
    }

    @KafkaListener(topics = [StubsApplication.DRIVE_ITEMS_DELETE], groupId = "drive-stub")
    fun deleteAssetFiles(assetPermissionId: String) {
        val dir = assetDir(assetPermissionId)
        val count = if (Files.isDirectory(dir)) Files.list(dir).use { files -> files.filter { !it.toString().endsWith(".json") }.count() } else 0
        dir.toFile().deleteRecursively()
        LOG.info("Deleted {} files of asset {}", count, assetPermissionId)
    }

    private fun assetDir(assetPermissionId: String): Path =
        root.resolve(URLEncoder.encode(assetPermissionId, StandardCharsets.UTF_8))

    private fun find(id: String): Pair<DriveFile, Path> {
        val metadata = Files.list(root).use { dirs ->
            dirs.map { it.resolve("$id.json") }.filter { Files.isRegularFile(it) }.findFirst().orElse(null)
        } ?: throw ResponseStatusException(HttpStatus.NOT_FOUND, "Unknown file $id")
        return objectMapper.readValue<DriveFile>(metadata.toFile()) to metadata.resolveSibling(id)
    }

    private fun fileResponse(id: String, attachment: Boolean): ResponseEntity<Resource> {
        val (driveFile, path) = find(id)
        val disposition = if (attachment) ContentDisposition.attachment() else ContentDisposition.inline()
        val charset = if (driveFile.name.all { it.code < 128 }) null else StandardCharsets.UTF_8
        return ResponseEntity.ok()
            .contentType(MediaType.parseMediaType(driveFile.contentType))
            .header(HttpHeaders.CONTENT_DISPOSITION, disposition.filename(driveFile.name, charset).build().toString())
            .body(FileSystemResource(path))
    }

    private fun readImage(id: String): BufferedImage? {
        val (driveFile, path) = find(id)
        if (!driveFile.contentType.startsWith("image/")) {
            return null
        }
        return runCatching { ImageIO.read(path.toFile()) }.getOrNull()
    }

    private fun pngResponse(image: BufferedImage): ResponseEntity<Resource> =
        ResponseEntity.ok().contentType(MediaType.IMAGE_PNG).body(ByteArrayResource(image.toPng()))

    companion object {
        private val LOG = LoggerFactory.getLogger(Drive::class.java)
        private const val PREVIEW_SIZE = 1024

        fun BufferedImage.toPng(): ByteArray =
            ByteArrayOutputStream().also { ImageIO.write(this, "png", it) }.toByteArray()

        private fun BufferedImage.scaledTo(longerSide: Int): BufferedImage {
            val factor = longerSide.toDouble() / maxOf(width, height)
            val scaled = BufferedImage(
                maxOf(1, (width * factor).roundToInt()),
                maxOf(1, (height * factor).roundToInt()),
                BufferedImage.TYPE_INT_ARGB,
            )
            val graphics = scaled.createGraphics()
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            graphics.drawImage(this, 0, 0, scaled.width, scaled.height, null)
            graphics.dispose()
            return scaled
        }
    }
}
