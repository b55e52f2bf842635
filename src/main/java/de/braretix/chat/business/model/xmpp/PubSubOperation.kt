package de.braretix.chat.business.model.xmpp

import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId

sealed class PubSubOperation {
    data object CreateNode : PubSubOperation()

    data object DeleteNode : PubSubOperation()

    data class Subscribe(val subscribers: List<ProfileId>) : PubSubOperation()

    data class Unsubscribe(val subscribers: List<ProfileId>) : PubSubOperation()

    data class PublishMessage(val chatMessageId: ChatMessageId?) : PubSubOperation()
}
