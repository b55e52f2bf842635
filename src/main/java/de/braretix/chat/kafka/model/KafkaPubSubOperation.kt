/*
 * Serializable form of a pubsub operation as it travels through Kafka: a type tag, plus
 * subscribers for subscribe and unsubscribe, plus a message id for publish. The two companion
 * functions convert in each direction and must stay in step with PubSubOperation.
 */
package de.braretix.chat.kafka.model

import de.braretix.chat.business.model.xmpp.PubSubOperation
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ProfileId

data class KafkaPubSubOperation(
    val type: Type,
    val subscribers: List<ProfileId> = emptyList(),
    val chatMessageId: ChatMessageId? = null,
) {
    enum class Type {
        CREATE_NODE,
        DELETE_NODE,
        SUBSCRIBE,
        UNSUBSCRIBE,
        PUBLISH_MESSAGE,
    }

    companion object {
        /**
         * The when covers every Type, so adding a constant forces a new branch here. A publish
         * record that lacks a message id yields PublishMessage with null.
         */
        fun toPubSubOperation(operation: KafkaPubSubOperation): PubSubOperation =
            when (operation.type) {
                Type.CREATE_NODE -> PubSubOperation.CreateNode
                Type.DELETE_NODE -> PubSubOperation.DeleteNode
                Type.SUBSCRIBE -> PubSubOperation.Subscribe(operation.subscribers)
                Type.UNSUBSCRIBE -> PubSubOperation.Unsubscribe(operation.subscribers)
                Type.PUBLISH_MESSAGE -> PubSubOperation.PublishMessage(operation.chatMessageId)
            }

        /**
         * Exhaustive over PubSubOperation's subtypes; the fields that a type does not use keep
         * their defaults.
         */
        fun toKafkaPubSubOperation(operation: PubSubOperation): KafkaPubSubOperation =
            when (operation) {
                is PubSubOperation.CreateNode -> KafkaPubSubOperation(Type.CREATE_NODE)
                is PubSubOperation.DeleteNode -> KafkaPubSubOperation(Type.DELETE_NODE)
                is PubSubOperation.Subscribe -> KafkaPubSubOperation(Type.SUBSCRIBE, operation.subscribers)
                is PubSubOperation.Unsubscribe -> KafkaPubSubOperation(Type.UNSUBSCRIBE, operation.subscribers)
                is PubSubOperation.PublishMessage ->
                    KafkaPubSubOperation(Type.PUBLISH_MESSAGE, chatMessageId = operation.chatMessageId)
            }
    }
}
