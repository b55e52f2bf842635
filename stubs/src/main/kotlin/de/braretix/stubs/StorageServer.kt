// Stand-in for the storage server's profile images: a blank placeholder PNG for every image.
package de.braretix.stubs

import de.braretix.stubs.Drive.Companion.toPng
import java.awt.Color
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/storageserver")
class StorageServer {
    private val placeholders = ConcurrentHashMap<Int, ByteArray>()

    @GetMapping("/images/{size}/user/{imageId}", produces = [MediaType.IMAGE_PNG_VALUE])
    fun profileImage(@PathVariable size: String, @PathVariable imageId: String): ByteArray =
        placeholders.computeIfAbsent(if (size == "small") 64 else 256) { pixels ->
            val image = BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_RGB)
            val graphics = image.createGraphics()
            graphics.color = Color.LIGHT_GRAY
            graphics.fillRect(0, 0, pixels, pixels)
            graphics.dispose()
            image.toPng()
        }
}
