/*
 * HTTP 410 error telling a client that its sync token is outdated and that it must reload all
 * changes.
 */
package de.braretix.chat.exception

import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ResponseStatus

@ResponseStatus(HttpStatus.GONE)
class DeprecatedChangesException : RuntimeException("The sync token is outdated, all changes must be loaded again")
