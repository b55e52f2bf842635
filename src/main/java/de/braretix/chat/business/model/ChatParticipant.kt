/*
 * Links a participant, either a profile or a user group, to a chat with a permission type.
 */
package de.braretix.chat.business.model

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ParticipantId
import de.braretix.chat.model.PermissionType

data class ChatParticipant(
    val chatId: ChatId,
    val participantId: ParticipantId,
    val permissionType: PermissionType,
)
