/*
 * Search item type converted to PeopleItemType by matching constant names.
 */
package de.braretix.chat.mobile.model

import de.braretix.chat.business.PeopleItemType

enum class MobileSearchItemType {
  USER,
  USER_GROUP,
  ;

  companion object {
    fun toPeopleItemType(type: MobileSearchItemType) = PeopleItemType.valueOf(type.name)
  }
}
