/*
 * Wraps a list of mixed search results in one object.
 */
package de.braretix.chat.mobile.model

data class MobileSearchResultList(
  val results: List<MobileSearchResult>,
)
