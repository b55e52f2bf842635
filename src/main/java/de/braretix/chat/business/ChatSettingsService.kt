/*
 * Reads and writes per-profile chat settings, here the mute flag. getSettings returns only chats
 * that have a stored row, keyed by chat id. muteChat writes the row for one chat and profile,
 * stamped with the clock, and publishes a settings-changed event only once the transaction
 * commits.
 */
package de.braretix.chat.business

import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.business.model.event.ChatSettingsChangedEvent
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ProfileId
import de.braretix.chat.persistence.ChatSettingsRepository
import de.braretix.chat.persistence.model.DbChatSettings
import de.braretix.chat.persistence.model.DbChatSettings.Companion.toChatSettings
import de.braretix.chat.util.TransactionUtils
import java.time.Clock
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class ChatSettingsService(
    private val chatSettingsRepository: ChatSettingsRepository,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val transactionUtils: TransactionUtils,
    private val clock: Clock,
) {

    /**
     * Chats without stored settings are simply missing from the result, and ChatReadDateService
     * treats them as not muted.
     */
    fun getSettings(profileId: ProfileId, chatIds: Set<ChatId>): Map<ChatId, ChatSettings> =
        chatSettingsRepository
            .findByProfileIdAndChatIdIn(profileId.toCanonicalId(), chatIds.map { it.value })
            .map { it.toChatSettings() }
            .associateBy { it.chatId }

    @Transactional
    fun muteChat(chatId: ChatId, profileId: ProfileId, muted: Boolean): ChatSettings {
        // A fresh entity is built from the arguments on every call, so the stored instant always
        // becomes the current clock time.
        val settings = chatSettingsRepository
            .save(DbChatSettings(chatId.value, profileId.toCanonicalId(), muted, clock.instant()))
            .toChatSettings()
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChatSettingsChangedEvent(chatId, profileId))
        }
        return settings
    }
}
