/*
 * Maps a thumbnail size name to a fixed pixel size, matching case-insensitively: "medium" yields
 * MEDIUM (480), and an unknown name raises ValidationException.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.exception.ValidationException

enum class MobileThumbnailSize(val imageSize: Int) {
  SMALL(160),
  MEDIUM(480),
  LARGE(960),
  ;

  companion object {
    fun toMobileThumbnailSize(size: String): MobileThumbnailSize =
        entries.firstOrNull { it.name.equals(size, ignoreCase = true) }
            ?: throw ValidationException("Unknown thumbnail size $size")
  }
}
