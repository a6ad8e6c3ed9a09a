/*
 * Callback that writes each new text value into the eMaxTj state it holds.
 */
package ru.melritec.app

import androidx.compose.runtime.MutableState

class MaxTJacketChange(private val eMaxTj: MutableState<String>) : Function1<String, Unit> {
    override operator fun invoke(it: String) {
        eMaxTj.value = it
    }
}
