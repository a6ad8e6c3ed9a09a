/*
 * Callback that writes each new text value into the eMaxDt state it holds.
 */
package ru.melritec.app

import androidx.compose.runtime.MutableState

class MaxDtChange(private val eMaxDt: MutableState<String>) : Function1<String, Unit> {
    override operator fun invoke(it: String) {
        eMaxDt.value = it
    }
}
