/*
 * Kinds of participants that a people search can be restricted to.
 */
package de.braretix.chat.business

enum class PeopleItemType {
    USER,
    USER_GROUP,
}
