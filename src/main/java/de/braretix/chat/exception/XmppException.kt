/*
 * Error for XMPP failures, answered as HTTP 502, that can wrap the underlying cause.
 */
package de.braretix.chat.exception

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.BAD_GATEWAY)
class XmppException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
