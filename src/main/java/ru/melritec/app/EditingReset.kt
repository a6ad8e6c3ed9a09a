/*
 * A callable that, when invoked, sets the shared editing flag to false.
 */
package ru.melritec.app

import androidx.compose.runtime.MutableState

class EditingReset(private val editing: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        editing.value = false
    }
}
