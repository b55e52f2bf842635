/*
 * Builds criteria predicates for paging through a chat's messages: by chat, by creation time
 * relative to a cursor, and by the media type of attached files.
 */
package de.braretix.chat.persistence

import de.braretix.chat.business.LoadDirection
import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.persistence.model.DbChatMessage
import de.braretix.chat.persistence.model.DbChatMessageAttachment
import java.time.Instant
import java.util.UUID
import org.springframework.data.jpa.domain.Specification

object ChatMessageSpecifications {

    fun withChatId(chatId: UUID): Specification<DbChatMessage> =
        Specification { root, _, cb -> cb.equal(root.get<UUID>("chatId"), chatId) }

    fun createdFrom(timestamp: Instant, loadDirection: LoadDirection, inclusive: Boolean): Specification<DbChatMessage> =
        Specification { root, _, cb ->
            val createdAt = root.get<Instant>("createdAt")
            // OLDER selects messages before the timestamp and NEWER selects messages after it.
            // inclusive adds messages created at exactly that instant, so OLDER with inclusive
            // false gives createdAt < timestamp.
            when (loadDirection) {
                LoadDirection.OLDER ->
                    if (inclusive) cb.lessThanOrEqualTo(createdAt, timestamp) else cb.lessThan(createdAt, timestamp)
                LoadDirection.NEWER ->
                    if (inclusive) cb.greaterThanOrEqualTo(createdAt, timestamp) else cb.greaterThan(createdAt, timestamp)
            }
        }

    fun withAttachmentType(attachmentFilter: AttachmentFilter?): Specification<DbChatMessage> =
        Specification { root, query, cb ->
            attachmentFilter?.let {
                val subquery = query!!.subquery(UUID::class.java)
                val attachment = subquery.from(DbChatMessageAttachment::class.java)
                subquery.select(attachment.get("id")).where(
                    cb.equal(attachment.get<UUID>("messageId"), root.get<UUID>("id")),
                    ChatMessageAttachmentSpecifications.withAttachmentType(it).toPredicate(attachment, query, cb),
                )
                cb.exists(subquery)
            }
        }
}
