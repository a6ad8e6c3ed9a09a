/*
 * Turns a per-batch key function into an index-to-key function over items.
 */
package ru.melritec.app

internal class JournalItemKey(
    private val key: (Batch) -> Any,
    private val items: List<Batch>
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
