/*
 * Click callback that sets the shared editing flag to true.
 */
package ru.melritec.app

import androidx.compose.runtime.MutableState

class SetupEditingOn(private val editing: MutableState<Boolean>) : Function0<Unit> {
    override operator fun invoke() {
        editing.value = true
    }
}
