package ru.melritec.app

import androidx.compose.runtime.MutableState
import java.util.HashMap

/**
 * The map copy is shallow: its values remain shared with the original.
 */
class RecipeScreenEditCopy(private val p: Point, private val editPoint: MutableState<Point?>) : Function0<Unit> {
    override fun invoke() {
        // Edit a copy so the original point's fields stay untouched until saved
        editPoint.value = Point(p.n, HashMap(p.f))
    }
}
