/*
 * Profile id wrapping a Long, which Jackson reads and writes as a bare number, with the canonical
 * form "profile:<n>" used in permission roles.
 */
package de.braretix.chat.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import de.braretix.permission.client.model.Role

data class ProfileId @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
    @get:JsonValue val value: Long,
) : ParticipantId {

    override fun toCanonicalId(): String = "$PREFIX$value"

    fun toRole(): Role = Role(toCanonicalId())

    companion object {
        const val PREFIX = "profile:"

        // The prefix is optional; non-numeric input throws NumberFormatException.
        fun fromCanonicalId(id: String) = fromString(id.removePrefix(PREFIX))

        @JvmStatic
        fun fromString(value: String): ProfileId = ProfileId(value.toLong())
    }
}
