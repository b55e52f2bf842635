/*
 * Spring application event saying a profile read a chat at a given instant; the chat id is the
 * event source.
 */
package de.braretix.chat.business.model.event

import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import java.time.Instant
import org.springframework.context.ApplicationEvent

class ChatMarkedAsReadEvent(
    val chatId: ChatId,
    val profileId: ProfileId,
    val readDate: Instant,
) : ApplicationEvent(chatId)
