package ru.melritec.app

/**
 * Тип содержимого строки рецепта по её индексу.
 */
class RecipeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        // index must be within items, otherwise items throws IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
