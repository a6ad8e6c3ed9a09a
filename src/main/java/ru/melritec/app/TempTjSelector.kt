/*
 * A function object that returns a Sample's tj value, which may be null.
 */
package ru.melritec.app

object TempTjSelector : (Sample) -> Int? {
    override fun invoke(it: Sample): Int? = it.tj
}
