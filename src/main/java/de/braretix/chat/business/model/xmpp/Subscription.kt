package de.braretix.chat.business.model.xmpp

/**
 * Pairs a subscriber's Jabber id with a pubsub node name and a subscription state.
 */
data class Subscription(
    val owner: JabberId,
    val nodeName: String,
    val subscriptionState: SubscriptionState,
)
