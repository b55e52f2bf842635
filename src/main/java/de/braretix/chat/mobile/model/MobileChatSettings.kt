package de.braretix.chat.mobile.model

import de.braretix.chat.business.model.ChatSettings
import de.braretix.chat.model.ChatId

data class MobileChatSettings(
  val chatId: ChatId,
  val muted: Boolean,
) {
  companion object {
    fun toMobileChatSettings(settings: ChatSettings): MobileChatSettings =
        MobileChatSettings(settings.chatId, settings.muted)
  }
}
