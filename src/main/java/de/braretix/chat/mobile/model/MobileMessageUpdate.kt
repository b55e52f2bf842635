/*
 * Message updates whose JSON subtype Jackson deduces from the fields present, so the two subtypes
 * must keep distinct field sets.
 */
package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import de.braretix.chat.model.ChatMessageId

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes(
  JsonSubTypes.Type(MobileMessageTextUpdate::class),
  JsonSubTypes.Type(MobileMessageTypeUpdate::class),
)
sealed interface MobileMessageUpdate {
  val id: ChatMessageId
}
