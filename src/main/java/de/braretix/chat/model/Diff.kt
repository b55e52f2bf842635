/*
 * Added, removed and updated items of a comparison; hasChanges is true if any of the three lists
 * is non-empty.
 */
package de.braretix.chat.model

data class Diff<T>(
    val added: List<T>,
    val removed: List<T>,
    val updated: List<T>,
) {
    val hasChanges: Boolean
        get() = added.isNotEmpty() || removed.isNotEmpty() || updated.isNotEmpty()
}
