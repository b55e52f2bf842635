/*
 * Describes a window of rows by a raw offset and limit and adapts it to Spring Data's Pageable, so
 * a query can start at any row and not only at page boundaries.
 */
package de.braretix.chat.model

import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort

interface Offset {
    val offset: Int
    val limit: Int

    companion object {
        fun Offset.toPageable(sort: Sort = Sort.unsorted()): Pageable = OffsetPageable(offset.toLong(), limit, sort)
    }
}

private data class OffsetPageable(
    private val start: Long,
    private val size: Int,
    private val order: Sort,
) : Pageable {
    /**
     * The derived page number rounds down: start 25 with size 10 gives page 2. Size must be
     * non-zero.
     */
    override fun getPageNumber(): Int = (start / size).toInt()

    override fun getPageSize(): Int = size

    override fun getOffset(): Long = start

    override fun getSort(): Sort = order

    override fun next(): Pageable = copy(start = start + size)

    override fun previousOrFirst(): Pageable = copy(start = maxOf(0, start - size))

    override fun first(): Pageable = copy(start = 0)

    override fun withPage(pageNumber: Int): Pageable = copy(start = pageNumber.toLong() * size)

    override fun hasPrevious(): Boolean = start > 0
}
