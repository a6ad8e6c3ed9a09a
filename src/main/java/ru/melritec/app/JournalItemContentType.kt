/*
 * Turns a list index into the content type of the item there.
 */
package ru.melritec.app

internal class JournalItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
