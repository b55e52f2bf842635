/*
 * User-group id wrapping a Long, which Jackson reads and writes as a bare number, with the
 * canonical form "usergroup:<n>".
 */
package de.braretix.chat.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue

data class UserGroupId @JsonCreator(mode = JsonCreator.Mode.DELEGATING) constructor(
    @get:JsonValue val value: Long,
) : ParticipantId {

    override fun toCanonicalId(): String = "$PREFIX$value"

    companion object {
        const val PREFIX = "usergroup:"

        /**
         * The prefix is optional; non-numeric input throws NumberFormatException.
         */
        fun fromCanonicalId(id: String) = fromString(id.removePrefix(PREFIX))

        @JvmStatic
        fun fromString(value: String): UserGroupId = UserGroupId(value.toLong())
    }
}
