package de.braretix.chat.mobile.model

data class MobileChangeList(
  val changes: List<MobileChange>,
  val token: MobileSyncToken,
)
