/*
 * Plain offset and limit pair implementing Offset, which toPageable turns into a Pageable.
 */
package de.braretix.chat.model

data class LimitOffset(
    override val offset: Int,
    override val limit: Int,
) : Offset
