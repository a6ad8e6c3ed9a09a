/*
 * Renders the list row at the given index as a full-width white card with rounded corners. Tapping
 * the card runs RecipeScreenEditCopy with that row's point and the shared edit state.
 * RecipeScreenRowContent draws what is inside the card.
 */
package ru.melritec.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Тело одной строки списка рецепта: кликабельная карточка точки,
 * по нажатию точка открывается для редактирования.
 */
class RecipeItemContent(
    private val items: List<Point>,
    private val edit: MutableState<Point?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items. The click lambda captures this point, so a tap acts on
        // the row it was drawn for.
        val p = items[index]
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 5.dp)
                .clickable { RecipeScreenEditCopy(p, edit)() },
            shape = RoundedCornerShape(14.dp),
            color = Color.White) {
            // A new RecipeScreenRowContent is built on each composition and invoked at once to
            // draw the row.
            RecipeScreenRowContent(p)()
        }
    }
}
