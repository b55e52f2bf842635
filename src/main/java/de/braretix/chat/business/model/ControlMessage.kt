package de.braretix.chat.business.model

import de.braretix.chat.application.model.UserMessageDto
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

sealed class ControlMessage {
    abstract val chatId: ChatId

    data class AddedToChat(override val chatId: ChatId) : ControlMessage()

    data class RemovedFromChat(override val chatId: ChatId) : ControlMessage()

    data class ParticipantsUpdated(override val chatId: ChatId) : ControlMessage()

    data class ChatTitleChanged(override val chatId: ChatId) : ControlMessage()

    data class ChatIconChanged(override val chatId: ChatId) : ControlMessage()

    data class ChatSettingsChanged(override val chatId: ChatId) : ControlMessage()

    data class ChatMarkedAsUnread(override val chatId: ChatId) : ControlMessage()

    data class ChatMarkedAsRead(
        override val chatId: ChatId,
        val readDate: Instant,
    ) : ControlMessage()

    data class LoadMessage(
        override val chatId: ChatId,
        val messageId: ChatMessageId,
    ) : ControlMessage()

    data class UpdatedMessage(
        override val chatId: ChatId,
        val message: UserMessageDto,
    ) : ControlMessage()
}
