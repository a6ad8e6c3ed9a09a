package ru.melritec.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

// ───────── observable store ─────────
object Store {
    /**
     * Snapshot state, so Compose redraws on every change. MainActivity fills these from prefs.
     */
    var base by mutableStateOf("")
    var token by mutableStateOf("")
    var userName by mutableStateOf("")

    val devices: SnapshotStateList<Device> = mutableStateListOf<Device>()
    val tel: SnapshotStateMap<String, Tel> = mutableStateMapOf<String, Tel>()
    var selected by mutableStateOf<String?>(null)
    var wsConnected by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var toast by mutableStateOf<String?>(null)

    val events: SnapshotStateList<Ev> = mutableStateListOf<Ev>()
    var recipe by mutableStateOf<List<Point>>(emptyList())
    var settings by mutableStateOf<Map<String, Int>>(emptyMap())
    var config by mutableStateOf<Map<String, Int>>(emptyMap())

    /**
     * Null when nothing is selected or no telemetry is held for that id.
     */
    fun cur(): Tel? = selected?.let { tel[it] }

    /**
     * base, userName, settings, config and the status flags are left as they are.
     */
    fun clear() {
        token = ""; devices.clear(); tel.clear(); events.clear()
        selected = null; recipe = emptyList()
    }
}
