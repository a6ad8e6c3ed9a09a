/*
 * Immutable batch record whose finishedAt and ok fields may be null.
 */
package ru.melritec.app

data class Batch(
    val id: Long, val startedAt: String, val finishedAt: String?,
    val ok: Boolean?, val maxTp: Int, val alarms: Int
)
