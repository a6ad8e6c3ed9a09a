/*
 * Provides one shared function object that ignores any argument, including null, and always
 * returns null.
 */
package ru.melritec.app

internal object JournalItemNullContentType : (Any?) -> Nothing? { override fun invoke(it: Any?) = null }
