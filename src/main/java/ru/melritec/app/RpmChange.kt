/*
 * Callback that writes each new text value into the eRpm state it holds.
 */
package ru.melritec.app

import androidx.compose.runtime.MutableState

class RpmChange(private val eRpm: MutableState<String>) : Function1<String, Unit> {
    override operator fun invoke(it: String) {
        eRpm.value = it
    }
}
