/*
 * Spring application event carrying a chat before and after an update and the profile that made
 * it; unlike its sibling events, the caller picks the source.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.business.model.Chat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

class ChatUpdatedEvent(
    source: Any,
    val chatId: ChatId,
    val oldChat: Chat,
    val newChat: Chat,
    val updater: ProfileId,
) : ApplicationEvent(source)
