package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.ChatMessage
import org.springframework.context.ApplicationEvent

class ChatMessageCreatedEvent(
    val chatMessage: ChatMessage,
) : ApplicationEvent(chatMessage)
