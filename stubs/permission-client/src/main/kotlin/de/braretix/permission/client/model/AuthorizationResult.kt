// Stand-in for the permission client library: the same API, backed by the permission stand-in server.
package de.braretix.permission.client.model

enum class AuthorizationResult {
    OK,
    NOT_FOUND,
}
