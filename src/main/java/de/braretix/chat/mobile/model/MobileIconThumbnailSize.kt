/*
 * Thumbnail icon sizes, each with a fixed image size of 160 or 480.
 */
package de.braretix.chat.mobile.model

enum class MobileIconThumbnailSize(override val imageSize: Int) : MobileIconSize {
  SMALL(160),
  LARGE(480),
}
