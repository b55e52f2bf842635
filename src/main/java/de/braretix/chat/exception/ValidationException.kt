/*
 * Input error answered as HTTP 400.
 */
package de.braretix.chat.exception

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.BAD_REQUEST)
class ValidationException(message: String) : RuntimeException(message) {

    companion object {
        /**
         * The message lambda runs only when the condition fails, so building the text costs
         * nothing on success.
         */
        fun validate(condition: Boolean, message: () -> String) {
            if (!condition) {
                throw ValidationException(message())
            }
        }
    }
}
