/*
 * Turns domain control messages into a flat, serializable form: a type tag and the chat id, plus
 * at most one payload field chosen by the type. The conversion maps each ControlMessage subtype to
 * one Type value, ten in all. Only the read date, the message id or the updated message can be set
 * beside the chat id, and never more than one of them.
 */
package de.braretix.chat.application.model

import com.fasterxml.jackson.annotation.JsonInclude
import de.braretix.chat.business.model.ControlMessage
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import java.time.Instant

/**
 * Null fields are left out of the JSON, so a client receives only the payload that belongs to the
 * type.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ControlMessageDto(
    val type: Type,
    val chatId: ChatId,
    val messageId: ChatMessageId? = null,
    val readDate: Instant? = null,
    val message: UserMessageDto? = null,
) {
    enum class Type {
        ADDED_TO_CHAT,
        REMOVED_FROM_CHAT,
        PARTICIPANTS_UPDATED,
        CHAT_TITLE_CHANGED,
        CHAT_ICON_CHANGED,
        CHAT_SETTINGS_CHANGED,
        CHAT_MARKED_AS_UNREAD,
        CHAT_MARKED_AS_READ,
        LOAD_MESSAGE,
        UPDATED_MESSAGE,
    }

    companion object {
        /**
         * Only CHAT_MARKED_AS_READ, LOAD_MESSAGE and UPDATED_MESSAGE carry a payload; every other
         * type sends just type and chat id. The when has no else branch, so a new ControlMessage
         * subtype needs a branch here before it compiles.
         */
        fun toControlMessageDto(message: ControlMessage): ControlMessageDto = when (message) {
            is ControlMessage.AddedToChat -> ControlMessageDto(Type.ADDED_TO_CHAT, message.chatId)
            is ControlMessage.RemovedFromChat -> ControlMessageDto(Type.REMOVED_FROM_CHAT, message.chatId)
            is ControlMessage.ParticipantsUpdated -> ControlMessageDto(Type.PARTICIPANTS_UPDATED, message.chatId)
            is ControlMessage.ChatTitleChanged -> ControlMessageDto(Type.CHAT_TITLE_CHANGED, message.chatId)
            is ControlMessage.ChatIconChanged -> ControlMessageDto(Type.CHAT_ICON_CHANGED, message.chatId)
            is ControlMessage.ChatSettingsChanged -> ControlMessageDto(Type.CHAT_SETTINGS_CHANGED, message.chatId)
            is ControlMessage.ChatMarkedAsUnread -> ControlMessageDto(Type.CHAT_MARKED_AS_UNREAD, message.chatId)
            is ControlMessage.ChatMarkedAsRead ->
                ControlMessageDto(Type.CHAT_MARKED_AS_READ, message.chatId, readDate = message.readDate)
            is ControlMessage.LoadMessage ->
                ControlMessageDto(Type.LOAD_MESSAGE, message.chatId, messageId = message.messageId)
            is ControlMessage.UpdatedMessage ->
                ControlMessageDto(Type.UPDATED_MESSAGE, message.chatId, message = message.message)
        }
    }
}
