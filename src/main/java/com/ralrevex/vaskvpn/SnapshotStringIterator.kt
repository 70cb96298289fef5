/*
 * Serves a fixed string list through libbox's StringIterator in order; len always reports the full
 * list size, not the remaining count.
 */
package com.ralrevex.vaskvpn

import io.nekohasekai.libbox.StringIterator

internal class SnapshotStringIterator(private val values: List<String>) : StringIterator {
    private var i = 0
    override fun hasNext(): Boolean = i < values.size
    override fun len(): Int = values.size
    override fun next(): String = values[i++]
}
