package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.Chat
import de.braretix.chat.model.ChatMessageId
import org.springframework.context.ApplicationEvent

class ChatMessageDeletedEvent(
    val chat: Chat,
    val chatMessageId: ChatMessageId,
) : ApplicationEvent(chat)
