/*
 * Size requested for a chat icon, given either as the preview size or as a thumbnail size.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.exception.ValidationException

sealed interface MobileIconSize {
  val imageSize: Int

  companion object {
    /**
     * Matching ignores case: 'preview' gives the preview size, 'small' or 'Large' gives a
     * thumbnail size, and anything else raises a 400 ValidationException.
     */
    fun toMobileIconSize(size: String): MobileIconSize =
        if (size.equals("PREVIEW", ignoreCase = true)) {
          MobileIconPreviewSize
        } else {
          MobileIconThumbnailSize.entries.firstOrNull { it.name.equals(size, ignoreCase = true) }
              ?: throw ValidationException("Unknown icon size $size")
        }
  }
}
