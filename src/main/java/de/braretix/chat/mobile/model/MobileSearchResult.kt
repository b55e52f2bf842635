/*
 * Search results that Jackson writes with a type property, USER or USER_GROUP, naming the concrete
 * subtype.
 */
package de.braretix.chat.mobile.model

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
  JsonSubTypes.Type(value = MobileUserSearchResult::class, name = "USER"),
  JsonSubTypes.Type(value = MobileUserGroupSearchResult::class, name = "USER_GROUP"),
)
sealed interface MobileSearchResult
