/*
 * A function object that returns a Sample's tgt value, which may be null.
 */
package ru.melritec.app

object TempTgtSelector : (Sample) -> Int? {
    override fun invoke(it: Sample): Int? = it.tgt
}
