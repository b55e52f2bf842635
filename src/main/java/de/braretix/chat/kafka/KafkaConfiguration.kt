package de.braretix.chat.kafka

import com.fasterxml.jackson.databind.ObjectMapper
import de.braretix.chat.kafka.model.KafkaPubSubOperation
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.boot.autoconfigure.kafka.KafkaProperties
import org.springframework.boot.ssl.SslBundles
import org.springframework.beans.factory.ObjectProvider
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.config.TopicBuilder
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.kafka.support.serializer.JsonDeserializer

@Configuration
class KafkaConfiguration {

    @Bean
    fun pubSubOperationConsumerFactory(
        kafkaProperties: KafkaProperties,
        sslBundles: ObjectProvider<SslBundles>,
        objectMapper: ObjectMapper,
    ): ConcurrentKafkaListenerContainerFactory<String, KafkaPubSubOperation> {
        val valueDeserializer =
            ErrorHandlingDeserializer(JsonDeserializer(KafkaPubSubOperation::class.java, objectMapper, false))
        val consumerFactory = DefaultKafkaConsumerFactory(
            kafkaProperties.buildConsumerProperties(sslBundles.getIfAvailable()),
            StringDeserializer(),
            valueDeserializer,
        )
        return ConcurrentKafkaListenerContainerFactory<String, KafkaPubSubOperation>().apply {
            setConsumerFactory(consumerFactory)
            setBatchListener(true)
        }
    }

    @Bean
    fun pubSubOperationsTopic(): NewTopic = TopicBuilder.name(PUB_SUB_OPERATIONS_TOPIC).build()

    @Bean
    fun driveItemsDeleteTopic(): NewTopic = TopicBuilder.name(DRIVE_ITEMS_DELETE_TOPIC).build()

    companion object {
        const val PUB_SUB_OPERATIONS_TOPIC = "just.chat.pubSub.operations"
        const val DRIVE_ITEMS_DELETE_TOPIC = "just.drive.items.delete"
    }
}
