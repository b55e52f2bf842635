/*
 * Access denial error, answered as HTTP 403 with the given message.
 */
package de.braretix.chat.exception

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.FORBIDDEN)
class NotAllowedException(message: String) : RuntimeException(message)
