package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.UserMessage
import de.braretix.chat.model.ChatId
import org.springframework.context.ApplicationEvent

class UserMessageUpdatedEvent(
    val chatId: ChatId,
    val chatMessage: UserMessage,
) : ApplicationEvent(chatMessage)
