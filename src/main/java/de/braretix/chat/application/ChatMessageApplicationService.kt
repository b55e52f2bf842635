/*
 * Declares a fixed set of six emoji for message reactions.
 */
package de.braretix.chat.application

import org.springframework.stereotype.Service

@Service
class ChatMessageApplicationService {

    companion object {
        val ALLOWED_REACTIONS: Set<String> = setOf("👍", "❤️", "😂", "😮", "😢", "🙏")
    }
}
