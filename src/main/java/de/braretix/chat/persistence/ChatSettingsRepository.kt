/*
 * Per-profile chat settings keyed by chat and profile, loaded in batches for one profile and
 * deleted in bulk per chat.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbChatProfileKey
import de.braretix.chat.persistence.model.DbChatSettings
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.transaction.annotation.Transactional

interface ChatSettingsRepository : JpaRepository<DbChatSettings, DbChatProfileKey> {

    /**
     * Chats without stored settings yield no entry.
     */
    fun findByProfileIdAndChatIdIn(profileId: String, chatIds: Collection<UUID>): List<DbChatSettings>

    @Transactional
    @Modifying
    @Query("delete from DbChatSettings s where s.chatId in :chatIds")
    fun deleteByChatIds(chatIds: Set<UUID>)
}
