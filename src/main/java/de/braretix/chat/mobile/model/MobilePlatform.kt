/*
 * Mobile operating system that a push token belongs to.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.exception.ValidationException

enum class MobilePlatform {
  ANDROID,
  IOS,
  ;

  companion object {
    /**
     * Case-insensitive lookup, e.g. 'ios' gives IOS; an unknown name raises a 400
     * ValidationException.
     */
    fun toMobilePlatform(platform: String): MobilePlatform =
        entries.firstOrNull { it.name.equals(platform, ignoreCase = true) }
            ?: throw ValidationException("Unknown mobile platform $platform")
  }
}
