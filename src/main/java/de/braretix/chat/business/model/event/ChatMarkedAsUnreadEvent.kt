/*
 * Spring application event saying a profile marked a chat as unread; the chat id is the source.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import org.springframework.context.ApplicationEvent

class ChatMarkedAsUnreadEvent(
    val chatId: ChatId,
    val profileId: ProfileId,
) : ApplicationEvent(chatId)
