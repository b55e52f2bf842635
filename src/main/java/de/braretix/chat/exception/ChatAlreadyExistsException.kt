/*
 * Conflict error, answered as HTTP 409, that carries the id of the chat that already exists.
 */
package de.braretix.chat.exception

import de.braretix.chat.model.ChatId
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.CONFLICT)
class ChatAlreadyExistsException(val chatId: ChatId, message: String) : RuntimeException(message)
