/*
 * JPA entity for the chat table that stores both kinds of chat in one row shape with a type
 * column, plus extension functions that convert it to and from the business Chat classes.
 */
package de.braretix.chat.persistence.model

import de.braretix.chat.business.model.Chat
import de.braretix.chat.business.model.MultiUserChat
import de.braretix.chat.business.model.OneOnOneChat
import de.braretix.chat.model.ChatId
import de.braretix.chat.model.ChatMessageId
import de.braretix.chat.model.ChatType
import de.braretix.chat.model.DriveDocumentId
import de.braretix.chat.model.TenantId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

/**
 * title and iconId are set only for multi-user chats; type is stored by enum name.
 */
@Entity
@Table(name = "chat")
class DbChat(
    @Id
    val id: UUID,
    val tenantId: String,
    @Enumerated(EnumType.STRING)
    val type: ChatType,
    val title: String?,
    val iconId: String?,
    val lastMessageId: UUID?,
    val sortDate: Instant,
    val syncDate: Instant,
) {
    companion object {
        fun DbChat.toChat(): Chat {
            val lastMessageId = lastMessageId?.let { ChatMessageId(it) }
            // The type picks the class. A multi-user chat with a null title reads back with an
            // empty title, and an iconId string becomes a DriveDocumentId.
            return when (type) {
                ChatType.ONE_ON_ONE -> OneOnOneChat(ChatId(id), TenantId(tenantId), lastMessageId, sortDate, syncDate)
                ChatType.MULTI_USER_CHAT -> MultiUserChat(
                    ChatId(id),
                    TenantId(tenantId),
                    lastMessageId,
                    sortDate,
                    syncDate,
                    title = title.orEmpty(),
                    iconId = iconId?.let { DriveDocumentId(it) },
                )
            }
        }

        /**
         * Any chat that is not a MultiUserChat is stored as ONE_ON_ONE, with title and iconId left
         * null.
         */
        fun Chat.toDbChat(): DbChat = DbChat(
            id = id.value,
            tenantId = tenantId.value,
            type = if (this is MultiUserChat) ChatType.MULTI_USER_CHAT else ChatType.ONE_ON_ONE,
            title = (this as? MultiUserChat)?.title,
            iconId = (this as? MultiUserChat)?.iconId?.value,
            lastMessageId = lastMessageId?.value,
            sortDate = sortDate,
            syncDate = syncDate,
        )
    }
}
