package de.braretix.chat.kafka

import de.braretix.chat.model.ChatId
import org.slf4j.LoggerFactory
import org.springframework.kafka.core.KafkaTemplate
import org.springframework.stereotype.Component

@Component
class DriveItemIdProducer(private val kafkaTemplate: KafkaTemplate<String, String>) {

    fun deleteChatFiles(chatId: ChatId) {
        val assetPermissionId = chatId.toAssetPermissionId()
        kafkaTemplate.send(KafkaConfiguration.DRIVE_ITEMS_DELETE_TOPIC, assetPermissionId, assetPermissionId)
            .whenComplete { _, exception ->
                if (exception != null) {
                    LOG.error("Could not request deletion of the files of {}", assetPermissionId, exception)
                }
            }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(DriveItemIdProducer::class.java)
    }
}
