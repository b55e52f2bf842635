/*
 * Message update that changes only the type of the message with the given id.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.model.ChatMessageId

data class MobileMessageTypeUpdate(
  override val id: ChatMessageId,
  val type: MobileChatMessage.Type,
) : MobileMessageUpdate
