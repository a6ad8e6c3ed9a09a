/*
 * A function object that returns a Sample's tp value, which may be null.
 */
package ru.melritec.app

object TempTpSelector : (Sample) -> Int? {
    override fun invoke(it: Sample): Int? = it.tp
}
