/*
 * Immutable record of an alarm: a key, its text and sev, compared by value.
 */
package ru.melritec.app

data class AlarmItem(val key: String, val text: String, val sev: String)
