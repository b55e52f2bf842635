package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import java.time.Instant

data class ChatSettings(
    val chatId: ChatId,
    val profileId: ProfileId,
    val muted: Boolean = false,
    val updatedAt: Instant? = null,
)
