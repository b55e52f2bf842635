/*
 * Requests deletion of a chat's files by sending the chat's asset permission id, as both key and
 * value, to the drive items delete Kafka topic.
 */
package de.braretix.chat.kafka

import de.braretix.chat.model.ChatId
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.stereotype.Component

@Component
class DriveItemIdProducer(private val kafkaTemplate: KafkaTemplate<String, String>) {

    fun deleteChatFiles(chatId: ChatId) {
        val assetPermissionId = chatId.toAssetPermissionId()
        kafkaTemplate.send(KafkaConfiguration.DRIVE_ITEMS_DELETE_TOPIC, assetPermissionId, assetPermissionId)
    }
}
