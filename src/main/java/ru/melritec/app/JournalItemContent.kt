/*
 * Renders one batch from items as a white rounded card in a lazy journal list, showing its start
 * time, a coloured status label and its maximum temperature, plus an alarm count when there are
 * alarms. Tapping the card loads the batch with its samples through Api.batch on the given scope.
 * A successful load is written into the shared open state, which other code reads to show the
 * details. A failed load sets Store.toast instead.
 */
package ru.melritec.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JournalItemContent(
    private val items: List<Batch>,
    private val scope: CoroutineScope,
    private val open: MutableState<Pair<Batch, List<Sample>>?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // Indexes directly, so i must be within 0 until items.size or this throws.
        val b = items[i]
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 5.dp)
                .clickable {
                    // A failed load leaves the dialog closed and shows its error
                    scope.launch { try { open.value = Api.batch(b.id) } catch (e: Exception) { Store.toast = e.message ?: "Ошибка" } }
                },
            shape = RoundedCornerShape(14.dp),
            color = Color.White
        ) {
            Column(Modifier.padding(16.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(shortTime(b.startedAt), fontWeight = FontWeight.Medium)
                    Text(
                        when {
                            // finishedAt is checked first, so an unfinished batch shows as running
                            // even when ok is set; a finished batch with ok false or null counts
                            // as interrupted.
                            b.finishedAt == null -> "идёт"; b.ok == true -> "завершена"; else -> "прервана"
                        },
                        color = when {
                            // Colours follow the same three-way order as the label.
                            b.finishedAt == null -> Brand; b.ok == true -> Ok; else -> Danger
                        },
                        fontSize = 13.sp
                    )
                }
                // maxTp is divided by 10.0 before formatting, so 253 gives fmtT(25.3); the alarm
                // suffix appears only when alarms is above zero.
                val tags = "максимум ${fmtT(b.maxTp / 10.0)} °C" + if (b.alarms > 0) " · аварий: ${b.alarms}" else ""
                Text(tags, color = Muted, fontSize = 13.sp)
            }
        }
    }
}
