package ru.melritec.app

import kotlin.math.roundToInt

fun fmtT(v: Double) = "%.1f".format(v)

/**
 * Degrees as the user edits them, "85,0" or "85.0" (fmtT's decimal mark depends on the locale), to
 * tenths: 850. Text that is no number gives 0.
 */
fun scaleBy10(text: String) = ((text.trim().replace(',', '.').toDoubleOrNull() ?: 0.0) * 10).roundToInt()

/**
 * Zero or negative prints "-"; 125 gives "2:05", 3725 gives "1 ч 2 мин".
 */
fun fmtHold(sec: Int) = if (sec <= 0) "-" else {
    val m = sec / 60; val s = sec % 60
    if (m >= 60) "${m / 60} ч ${m % 60} мин" else "$m:${s.toString().padStart(2, '0')}"
}

fun shortTime(iso: String): String =
    if (iso.length >= 16) "${iso.substring(11, 16)}  ${iso.substring(8, 10)}."+
        iso.substring(5, 7) else iso
