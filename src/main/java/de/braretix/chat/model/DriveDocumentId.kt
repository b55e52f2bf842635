/*
 * Drive document id wrapping a string, which Jackson reads and writes as the bare string.
 */
package de.braretix.chat.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

data class DriveDocumentId @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(@get:JsonValue val value: String)
