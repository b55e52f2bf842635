/*
 * Builds JPA criteria predicates for attachments, by chat and by media type, where the type is
 * judged from the lower-cased MIME content type.
 */
package de.braretix.chat.persistence

import de.braretix.chat.business.model.AttachmentFilter
import de.braretix.chat.persistence.model.DbChatMessageAttachment
import java.util.UUID
import org.springframework.data.jpa.domain.Specification

object ChatMessageAttachmentSpecifications {

    private const val IMAGE_PATTERN = "image/%"
    private const val VIDEO_PATTERN = "video/%"

    fun withChatId(chatId: UUID): Specification<DbChatMessageAttachment> =
        Specification { root, _, cb -> cb.equal(root.get<UUID>("chatId"), chatId) }

    fun withAttachmentType(attachmentFilter: AttachmentFilter?): Specification<DbChatMessageAttachment> =
        Specification { root, _, cb ->
            val contentType = cb.lower(root.get("contentType"))
            // A null filter yields a null predicate, which Spring Data treats as no restriction.
            // FILE means neither image nor video. A row whose contentType is null matches none of
            // the three filters.
            when (attachmentFilter) {
                null -> null
                AttachmentFilter.IMAGE -> cb.like(contentType, IMAGE_PATTERN)
                AttachmentFilter.VIDEO -> cb.like(contentType, VIDEO_PATTERN)
                AttachmentFilter.FILE -> cb.and(
                    cb.notLike(contentType, IMAGE_PATTERN),
                    cb.notLike(contentType, VIDEO_PATTERN),
                )
            }
        }
}
