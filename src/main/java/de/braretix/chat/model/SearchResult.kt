/*
 * Search hit carrying a profile id that may be null.
 */
package de.braretix.chat.model

data class SearchResult(val profileId: ProfileId?)
