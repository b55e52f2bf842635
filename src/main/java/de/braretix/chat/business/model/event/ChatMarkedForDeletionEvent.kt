package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.ChatParticipant
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

class ChatMarkedForDeletionEvent(
    source: Any,
    val chat: Chat,
    val deletedBy: ProfileId,
    val movedParticipants: List<ChatParticipant>,
) : ApplicationEvent(source)
