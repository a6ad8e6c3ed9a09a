/*
 * Marks Store busy, sends a command for the id in a coroutine, and toasts the reply or the error
 * message.
 */
package ru.melritec.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SetupLaunch(
    private val scope: CoroutineScope,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        Store.busy = true
        scope.launch {
            try {
                val r = Api.cmd(id, 0x08)
                Store.toast = r.second
            } catch (e: Exception) {
                Store.toast = e.message ?: "Ошибка"
            } finally {
                // Placed in finally, so busy clears after both success and failure.
                Store.busy = false
            }
        }
    }
}
