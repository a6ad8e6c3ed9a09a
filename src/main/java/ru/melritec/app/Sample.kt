package ru.melritec.app

/**
 * This is a data class, so samples with equal fields compare equal and hash alike.
 */
data class Sample(val t: Long, val tp: Int, val tj: Int, val tgt: Int, val ph: Int)
