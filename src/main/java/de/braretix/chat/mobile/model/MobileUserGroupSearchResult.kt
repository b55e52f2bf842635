/*
 * Search hit that wraps a single mobile user group.
 */
package de.braretix.chat.mobile.model

data class MobileUserGroupSearchResult(
  val userGroup: MobileUserGroup,
) : MobileSearchResult
