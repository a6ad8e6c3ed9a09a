/*
 * Writes each received string into the shared pdOff state, replacing its previous value.
 */
package ru.melritec.app

import androidx.compose.runtime.MutableState

class PointDialogOffSetter(private val pdOff: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(it: String) {
        pdOff.value = it
    }
}
