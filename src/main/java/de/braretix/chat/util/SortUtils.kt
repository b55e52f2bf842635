/*
 * Builds a Spring Data Sort with every given property descending.
 */
package de.braretix.chat.util

import org.springframework.data.domain.Sort

fun sortDesc(vararg properties: String): Sort = Sort.by(Sort.Direction.DESC, *properties)
