package ru.melritec.app

/** One point of the recipe; its fields live in a flat map, missing keys read as 0. */
data class Point(val n: Int, val f: MutableMap<String, Int>) {
    /**
     * Setters write straight into f, so every holder of the same map sees the change. Reading
     * never adds a key.
     */
    var enabled: Int
        get() = f["enabled"] ?: 0
        set(v) { f["enabled"] = v }
    var target: Int
        get() = f["target"] ?: 0
        set(v) { f["target"] = v }
    var holdMin: Int
        get() = f["holdMin"] ?: 0
        set(v) { f["holdMin"] = v }
    var speedHeat: Int
        get() = f["speedHeat"] ?: 0
        set(v) { f["speedHeat"] = v }
    var speedHold: Int
        get() = f["speedHold"] ?: 0
        set(v) { f["speedHold"] = v }
    var jacketOffset: Int
        get() = f["jacketOffset"] ?: 0
        set(v) { f["jacketOffset"] = v }
}
