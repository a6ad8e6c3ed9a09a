package ru.melritec.app

fun fmtT(v: Double) = "%.1f".format(v)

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
