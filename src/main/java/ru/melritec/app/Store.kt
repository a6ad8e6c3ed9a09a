package ru.melritec.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

// ───────── observable store ─────────
object Store {
    private val scope = MainScope()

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
    /** Id of the oldest loaded event while the last page came back full; null when no older page is left. */
    var eventsCursor by mutableStateOf<Long?>(null)
    var recipe by mutableStateOf<List<Point>>(emptyList())
    var settings by mutableStateOf<Map<String, Int>>(emptyMap())
    var config by mutableStateOf<Map<String, Int>>(emptyMap())

    /**
     * Null when nothing is selected or no telemetry is held for that id.
     */
    fun cur(): Tel? = selected?.let { tel[it] }

    /** Appends a page of older events; a page shorter than Api.EVENTS_PAGE was the last one. */
    fun addEvents(page: List<Ev>) {
        events += page
        eventsCursor = if (page.size >= Api.EVENTS_PAGE) page.last().id else null
    }

    /** The page older than eventsCursor, for the selected boiler ("Загрузить ещё"). */
    fun loadMoreEvents() {
        val id = selected ?: return
        val before = eventsCursor ?: return
        scope.launch {
            try { addEvents(Api.events(id, before)) } catch (e: Exception) { toast = e.message ?: "Ошибка" }
        }
    }

    /**
     * base, userName, settings, config and the status flags are left as they are.
     */
    fun clear() {
        token = ""; devices.clear(); tel.clear(); events.clear()
        selected = null; recipe = emptyList(); eventsCursor = null
    }
}
