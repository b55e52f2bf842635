/*
 * Wraps one sync change for mobile clients as an entity type, an update or delete operation, and
 * the data itself. Extension builders turn each mobile model into an update with its default type.
 * Delete changes exist only for chats, where the data is the bare chat id, and for reactions,
 * where the data is the converted reaction.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.ChatMessageReaction
import de.braretix.chat.model.ChatId

data class MobileChange(
  val type: Type,
  val operation: Operation,
  val data: Any,
) {
  enum class Type {
    CHAT,
    MESSAGE,
    CITED_MESSAGE,
    REACTION,
    USER,
    USER_GROUP,
    CHAT_SETTINGS,
    SETTING,
  }

  enum class Operation {
    UPDATE,
    DELETE,
  }

  companion object {
    /**
     * The type can be overridden, e.g. passing CITED_MESSAGE for a message.
     */
    fun MobileChat.toUpdateChange(type: Type = Type.CHAT): MobileChange = update(type, this)

    fun MobileChatMessage.toUpdateChange(type: Type = Type.MESSAGE): MobileChange = update(type, this)

    fun MobileMessageReaction.toUpdateChange(type: Type = Type.REACTION): MobileChange = update(type, this)

    fun MobileUser.toUpdateChange(type: Type = Type.USER): MobileChange = update(type, this)

    fun MobileUserGroup.toUpdateChange(type: Type = Type.USER_GROUP): MobileChange = update(type, this)

    fun MobileChatSettings.toUpdateChange(type: Type = Type.CHAT_SETTINGS): MobileChange = update(type, this)

    fun MobileSetting.toUpdateChange(type: Type = Type.SETTING): MobileChange = update(type, this)

    fun ChatId.toDeleteChange(): MobileChange = MobileChange(Type.CHAT, Operation.DELETE, this)

    /**
     * The deleted reaction is converted to its mobile form, so clients can match it against the
     * reactions they hold.
     */
    fun ChatMessageReaction.toDeleteChange(): MobileChange =
        MobileChange(Type.REACTION, Operation.DELETE, MobileMessageReaction.toMobileMessageReaction(this))

    private fun update(type: Type, data: Any): MobileChange = MobileChange(type, Operation.UPDATE, data)
  }
}
