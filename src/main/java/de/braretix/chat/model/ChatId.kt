/*
 * Chat identifier wrapping a UUID, which Jackson reads and writes as the bare UUID, with the
 * canonical form "chat:<uuid>".
 */
package de.braretix.chat.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import java.util.UUID

data class ChatId(@get:JsonValue val value: UUID) : Id {

    override fun toCanonicalId(): String = "$PREFIX$value"

    fun toAssetPermissionId(): String = toCanonicalId()

    companion object {
        const val PREFIX = "chat:"

        // Accepts the id with or without the prefix; a malformed UUID throws
        // IllegalArgumentException.
        fun fromCanonicalId(id: String) = fromString(id.removePrefix(PREFIX))

        @JvmStatic
        @JsonCreator
        fun fromString(value: String): ChatId = ChatId(UUID.fromString(value))
    }
}
