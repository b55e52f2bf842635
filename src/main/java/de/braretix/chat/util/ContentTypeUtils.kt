/*
 * Detects image content types, ignoring case; null gives false.
 */
package de.braretix.chat.util

fun String?.isImageContentType(): Boolean = this?.startsWith("image/", ignoreCase = true) ?: false
