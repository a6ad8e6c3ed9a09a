/*
 * Sends one edited recipe point to the device, reloads the device and shows the reply or the error
 * as a toast.
 */
package ru.melritec.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun saveRecipePoint(np: Point, id: String, edit: MutableState<Point?>) {
    try {
        val body = JSONObject()
        val po = JSONObject()
        // Fields are copied before "n" is set, so np.n overrides any "n" entry in f.
        for ((k, v) in np.f) po.put(k, v)
        po.put("n", np.n)
        body.put("point", po)
        val r = Api.cmd(id, 20, np.n, body)
        Store.toast = r.second
        Api.loadDevice(id)
    } catch (e: Exception) {
        Store.toast = e.message ?: "Ошибка"
    } finally {
        // Runs even when the send or reload throws.
        Store.busy = false
        edit.value = null
    }
}
