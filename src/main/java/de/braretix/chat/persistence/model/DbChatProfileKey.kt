/*
 * Composite key of chat id and profile id, used as the IdClass of per-profile chat tables.
 */
package de.braretix.chat.persistence.model

import jakarta.persistence.Embeddable
import java.io.Serializable
import java.util.UUID

@Embeddable
data class DbChatProfileKey(
    val chatId: UUID,
    val profileId: String,
) : Serializable
