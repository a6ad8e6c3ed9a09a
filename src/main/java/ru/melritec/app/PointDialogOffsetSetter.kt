/*
 * Adapts a Compose string state into a callback that replaces its value.
 */
package ru.melritec.app

import androidx.compose.runtime.MutableState

class PointDialogOffsetSetter(private val pdOffset: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        pdOffset.value = it
    }
}
