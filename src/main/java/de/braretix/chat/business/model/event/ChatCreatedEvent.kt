/*
 * Spring application event announcing a new chat; it carries the chat, its id and the creating
 * profile.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.Chat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

class ChatCreatedEvent(
    source: Any,
    val chatId: ChatId,
    val chat: Chat,
    val creator: ProfileId,
) : ApplicationEvent(source)
