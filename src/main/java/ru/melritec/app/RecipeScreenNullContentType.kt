/*
 * Gives null as the content type for any item it is passed.
 */
package ru.melritec.app

object RecipeScreenNullContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
