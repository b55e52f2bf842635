/*
 * Icon size singleton for previews, with an image size of 1024.
 */
package de.braretix.chat.mobile.model

data object MobileIconPreviewSize : MobileIconSize {
  override val imageSize: Int = 1024
}
