/*
 * Small helpers for flattening map values, looking up present values and mapping into sets.
 */
package de.braretix.chat.util

import java.util.Optional
import java.util.stream.Stream

fun <K, V> Map<K, Collection<V>>.flattenValues(): List<V> = values.flatten()

fun <K, V> Map<K, Collection<V>>.flattenValuesToSet(): Set<V> = values.flatten().toSet()

/**
 * Keeps key order and drops keys that are missing or map to null. For example, keys [a, b, c] with
 * {a=1, b=null} give [1].
 */
fun <K, V : Any> Map<K, V?>.getNotNullValues(keys: Iterable<K>): List<V> = keys.mapNotNull { this[it] }

fun <T> concat(vararg lists: List<T>): List<T> = lists.flatMap { it }

inline fun <T, R> Iterable<T>.mapToSet(transform: (T) -> R): Set<R> = mapTo(mutableSetOf(), transform)

fun <T> Stream<T>.chunked(size: Int): Sequence<List<T>> = iterator().asSequence().chunked(size)

/**
 * A value that is not an R becomes empty, because Optional.map turns a null result into empty.
 */
inline fun <reified R : Any> Optional<*>.filterIsInstance(): Optional<R> = map { it as? R }
