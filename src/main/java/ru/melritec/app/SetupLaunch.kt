package ru.melritec.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SetupLaunch(
    private val scope: CoroutineScope,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        Store.setBusy(true)
        scope.launch {
            try {
                val r = Api.cmd(id, 0x08)
                Store.setToast(r.second)
            } catch (e: Exception) {
                Store.setToast(e.message ?: "Ошибка")
            } finally {
                // Runs whether the command succeeds or throws, so the busy flag never stays set.
                Store.setBusy(false)
            }
        }
    }
}
