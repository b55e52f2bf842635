/*
 * Describes which changes a sync request asks for: everything, or only changes since an instant.
 */
package de.braretix.chat.business.model

import java.time.Instant

sealed class ChangeQuery {
    data object All : ChangeQuery()

    data class Changed(
        val since: Instant,
        val includeUncertain: Boolean,
    ) : ChangeQuery()

    companion object {
        /**
         * A full query always includes uncertain entries, while a Changed query uses its own flag.
         */
        val ChangeQuery.includeUncertain: Boolean
            get() = when (this) {
                All -> true
                is Changed -> includeUncertain
            }
    }
}
