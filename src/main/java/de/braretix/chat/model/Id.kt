/*
 * Contract for ids that render themselves as prefixed canonical strings.
 */
package de.braretix.chat.model

interface Id {
    fun toCanonicalId(): String
}
