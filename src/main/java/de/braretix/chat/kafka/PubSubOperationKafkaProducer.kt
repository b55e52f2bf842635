/*
 * Publishes pubsub operations to Kafka as JSON. Each operation is first converted to its
 * KafkaPubSubOperation form and then serialized with the shared ObjectMapper.
 */
package de.braretix.chat.kafka

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.business.model.xmpp.PubSubOperation
import de.braretix.chat.kafka.model.KafkaPubSubOperation
import de.braretix.chat.model.Id
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.stereotype.Component

@Component
class PubSubOperationKafkaProducer(
    private val kafkaTemplate: KafkaTemplate<String, String>,
    private val objectMapper: ObjectMapper,
) {

    fun send(nodeId: Id, operation: PubSubOperation) {
        val value = objectMapper.writeValueAsString(KafkaPubSubOperation.toKafkaPubSubOperation(operation))
        // Using the node's canonical id as the key sends every operation for one node to the same
        // partition, so their order is kept.
        kafkaTemplate.send(KafkaConfiguration.PUB_SUB_OPERATIONS_TOPIC, nodeId.toCanonicalId(), value)
    }
}
