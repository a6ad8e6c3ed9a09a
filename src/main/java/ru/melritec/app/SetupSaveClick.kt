/*
 * Click handler that saves device settings. It sets the busy flag, then in a coroutine merges the
 * edited limits over the current settings map. It sends the merged settings, reloads the device
 * and shows the reply as a toast.
 */
package ru.melritec.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class SetupSaveClick(
    private val scope: CoroutineScope,
    private val s: Map<String, Int>,
    private val id: String,
    private val eMaxTp: MutableState<String>,
    private val eMaxTj: MutableState<String>,
    private val eMaxDt: MutableState<String>,
    private val eRpm: MutableState<String>,
    private val editing: MutableState<Boolean>,
) : Function0<Unit> {
    override operator fun invoke() {
        // The busy flag is set synchronously before the coroutine starts, and the finally block
        // clears it.
        Store.busy = true; scope.launch {
            try {
                val body = JSONObject()
                val so = JSONObject()
                // Current settings are copied first, so the four edited keys override same-named
                // entries and all other values pass through unchanged.
                for ((k, v) in s) so.put(k, v)
                so.put("maxTProduct", scaleBy10(eMaxTp.value))
                so.put("maxTJacket", scaleBy10(eMaxTj.value))
                so.put("maxDt", scaleBy10(eMaxDt.value))
                // A blank or non-numeric entry is sent as 0, so "12a" becomes 0.
                so.put("maxRpm", eRpm.value.toIntOrNull() ?: 0)
                body.put("settings", so)
                val r = Api.cmd(id, 21, 0, body)
                Store.toast = r.second
                Api.loadDevice(id)
            } catch (e: Exception) {
                Store.toast = e.message ?: "Ошибка"
            } finally {
                Store.busy = false
                // Editing closes on failure too, with the exception message shown instead of the
                // reply.
                editing.value = false
            }
        }
    }
}
