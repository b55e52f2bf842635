/*
 * Defines the Kafka listener container factory for pubsub operation records and holds the topic
 * names that producers and listeners share. Records read through this factory have String keys and
 * JSON values mapped to KafkaPubSubOperation. PubSubOperationKafkaProducer writes those values to
 * the operations topic.
 */
package de.braretix.chat.kafka

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.kafka.model.KafkaPubSubOperation
import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.boot.autoconfigure.kafka.KafkaProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.kafka.support.serializer.JsonDeserializer

@Configuration
class KafkaConfiguration {

    @Bean
    fun pubSubOperationConsumerFactory(
        kafkaProperties: KafkaProperties,
        objectMapper: ObjectMapper,
    ) = ConcurrentKafkaListenerContainerFactory<String, KafkaPubSubOperation>().apply {
        // Values are read with the application's ObjectMapper and ignore type headers, as the
        // false flag sets. ErrorHandlingDeserializer wraps the JSON reader, so an unreadable
        // record reaches the error handler instead of breaking the poll.
        setConsumerFactory(
            DefaultKafkaConsumerFactory(
                kafkaProperties.buildConsumerProperties(null),
                StringDeserializer(),
                ErrorHandlingDeserializer(JsonDeserializer(KafkaPubSubOperation::class.java, objectMapper, false)),
            ),
        )
        // Listeners built from this factory receive records as lists, one batch per poll.
        setBatchListener(true)
    }

    companion object {
        const val PUB_SUB_OPERATIONS_TOPIC = "just.chat.pubSub.operations"
        const val DRIVE_ITEMS_DELETE_TOPIC = "just.drive.items.delete"
    }
}
