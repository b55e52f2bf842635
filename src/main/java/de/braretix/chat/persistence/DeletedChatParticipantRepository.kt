/*
 * Read access to DbDeletedChatParticipant rows, looked up by chat id.
 */
package de.braretix.chat.persistence

import de.braretix.chat.persistence.model.DbDeletedChatParticipant
import java.util.UUID
import org.springframework.data.jpa.repository.JpaRepository

interface DeletedChatParticipantRepository : JpaRepository<DbDeletedChatParticipant, UUID> {

    fun findByChatId(chatId: UUID): List<DbDeletedChatParticipant>
}
