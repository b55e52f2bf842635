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
import jakarta.persistence.Index
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(
    name = "chat",
    indexes = [
        Index(columnList = "tenant_id, sort_date"),
        Index(columnList = "sync_date"),
    ],
)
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
        fun DbChat.toChat(): Chat = when (type) {
            ChatType.ONE_ON_ONE -> OneOnOneChat(
                id = ChatId(id),
                tenantId = TenantId(tenantId),
                lastMessageId = lastMessageId?.let { ChatMessageId(it) },
                sortDate = sortDate,
                syncDate = syncDate,
            )

            ChatType.MULTI_USER_CHAT -> MultiUserChat(
                id = ChatId(id),
                tenantId = TenantId(tenantId),
                lastMessageId = lastMessageId?.let { ChatMessageId(it) },
                sortDate = sortDate,
                syncDate = syncDate,
                title = title.orEmpty(),
                iconId = iconId?.let { DriveDocumentId(it) },
            )
        }

        fun Chat.toDbChat(): DbChat = DbChat(
            id = id.value,
            tenantId = tenantId.value,
            type = when (this) {
                is OneOnOneChat -> ChatType.ONE_ON_ONE
                is MultiUserChat -> ChatType.MULTI_USER_CHAT
            },
            title = (this as? MultiUserChat)?.title,
            iconId = (this as? MultiUserChat)?.iconId?.value,
            lastMessageId = lastMessageId?.value,
            sortDate = sortDate,
            syncDate = syncDate,
        )
    }
}
