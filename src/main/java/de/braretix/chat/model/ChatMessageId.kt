/*
 * Message identifier wrapping a UUID that Jackson reads and writes as the bare UUID string;
 * malformed input throws IllegalArgumentException.
 */
package de.braretix.chat.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import java.util.UUID

data class ChatMessageId(@get:JsonValue val value: UUID) {

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromString(value: String): ChatMessageId = ChatMessageId(UUID.fromString(value))
    }
}
