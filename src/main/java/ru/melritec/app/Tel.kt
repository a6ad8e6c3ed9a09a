/*
 * Holds one immutable snapshot of numeric readings, phase data, on/off flags and an alarm list as
 * a data class; the only derived value is hasAlarm, computed from alarms.
 */
package ru.melritec.app

/**
 * hasAlarm is recomputed on each read and is true only if some alarm's sev equals "critical"
 * exactly; an empty list gives false.
 */
data class Tel(
    val ts: Long, val tProduct: Double, val tJacket: Double, val target: Double, val dt: Double,
    val point: Int, val phase: Int, val phaseName: String, val holdLeft: Int,
    val stirrer: Int, val vfdError: Int, val plcLink: Boolean, val rssi: Int, val lastResult: Int,
    val keyOn: Boolean, val recipeRunning: Boolean, val holdRunning: Boolean, val waitWater: Boolean,
    val recipeDone: Boolean, val stirrerOn: Boolean, val holdCounting: Boolean,
    val heater: Boolean, val pump: Boolean, val water: Boolean, val chiller: Boolean, val siren: Boolean,
    val alarms: List<AlarmItem>
) { val hasAlarm: Boolean get() = alarms.any { it.sev == "critical" } }
