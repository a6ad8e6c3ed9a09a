/*
 * Key function that ignores its item and always returns null.
 */
package ru.melritec.app

internal object JournalItemNoKey : (Any?) -> Nothing? { override fun invoke(it: Any?) = null }
