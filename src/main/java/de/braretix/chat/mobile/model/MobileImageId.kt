/*
 * Image id that Jackson reads and writes as a bare string.
 */
package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

data class MobileImageId @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
  @get:JsonValue
  val id: String,
) {
  companion object {
    /**
     * Drops any query and keeps the last path segment, e.g. a/b/c.png?x=1 gives c.png.
     */
    fun toMobileImageId(url: String): MobileImageId =
        MobileImageId(url.substringBefore('?').substringAfterLast('/'))
  }
}
