/*
 * Reads the client's version code from the just-version-code header; an absent or non-numeric
 * value gives a null code.
 */
package de.braretix.chat.mobile.model

import jakarta.servlet.http.HttpServletRequest

data class MobileClientVersion(
  val versionCode: Int?,
) {
  companion object {
    const val VERSION_CODE_HEADER = "just-version-code"

    fun toClientVersion(request: HttpServletRequest): MobileClientVersion =
        MobileClientVersion(request.getHeader(VERSION_CODE_HEADER)?.toIntOrNull())
  }
}
