/*
 * Turns a list index into a key by applying key to the point at that index.
 */
package ru.melritec.app

class RecipeScreenItemKey(private val key: Function1<Point, Int>, private val pts: List<Point>) : Function1<Int, Int> {
    override fun invoke(index: Int): Int {
        return key(pts[index])
    }
}
