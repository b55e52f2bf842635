package de.braretix.chat.business.model.xmpp

enum class SubscriptionState(val value: String) {
    SUBSCRIBE("subscribed"),
    UNSUBSCRIBE("none"),
}
