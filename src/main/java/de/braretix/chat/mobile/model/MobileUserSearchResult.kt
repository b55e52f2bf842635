/*
 * Search hit that wraps a single mobile user.
 */
package de.braretix.chat.mobile.model

data class MobileUserSearchResult(
  val user: MobileUser,
) : MobileSearchResult
