package de.braretix.chat.business.model

import de.braretix.chat.model.ProfileId
import java.time.Instant

data class PersonMention(
    val profileId: ProfileId,
    val createdAt: Instant,
)
