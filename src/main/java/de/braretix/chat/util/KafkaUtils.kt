/*
 * Drops Kafka records whose value failed to deserialize and logs each one with its key and topic.
 */
package de.braretix.chat.util

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.springframework.core.log.LogAccessor
import org.springframework.kafka.support.serializer.SerializationUtils

private val LOG = LogAccessor("de.braretix.chat.util.KafkaUtils")

fun <K, V> ConsumerRecords<K, V>.filterAndLogDeserializationErrors(): List<ConsumerRecord<K, V>> =
    filter { record ->
        val exception =
            SerializationUtils.getExceptionFromHeader(record, SerializationUtils.VALUE_DESERIALIZER_EXCEPTION_HEADER, LOG)
        // A failed value deserialization appears as an exception in the record header. Such
        // records are logged and removed, and the rest keep their order.
        if (exception != null) {
            LOG.error(exception) { "Skipping undeserializable record with key ${record.key()} of ${record.topic()}" }
        }
        exception == null
    }
