/*
 * Kind of chat, stored by name in DbChat and used there to pick the business chat class.
 */
package de.braretix.chat.model

enum class ChatType {
    ONE_ON_ONE,
    MULTI_USER_CHAT,
}
