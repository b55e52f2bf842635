/*
 * Conflict error, answered as HTTP 409, raised when a chat message id is already in use; the
 * message names that id.
 */
package de.braretix.chat.exception

import de.braretix.chat.model.ChatMessageId
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.CONFLICT)
class ChatMessageAlreadyExistsException(val messageId: ChatMessageId) :
    RuntimeException("Chat message with id ${messageId.value} already exists")
