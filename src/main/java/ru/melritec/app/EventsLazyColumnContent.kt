/*
 * Fills a lazy column with event cards and is used as list content, since the object is a function
 * of LazyListScope. Each entry of Store.events becomes a white rounded card with a colored dot,
 * the event text and its time from shortTime. One trailing item shows a load-more button only
 * while Store.eventsCursor is not null.
 */
package ru.melritec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object EventsLazyColumnContent : (LazyListScope) -> Unit {
  override fun invoke(lazyColumn: LazyListScope) {
    // The dot color is chosen from e.kind: "alarm" or "offline" give Danger, "online" or
    // "alarm_off" give Ok, and any other kind falls back to Muted.
    lazyColumn.items(
        Store.events,
    ) { e ->
      val c =
          when (e.kind) {
            "alarm" -> Danger
            "offline" -> Danger
            "online", "alarm_off" -> Ok
            else -> Muted
          }
      Surface(
          Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 3.dp),
          shape = RoundedCornerShape(12.dp),
          color = Color.White,
      ) {
        Row(
            Modifier.padding(
                14.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
          // An 8 dp box with a 4 dp corner radius is clipped to a full circle.
          Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(c))
          Spacer(
              Modifier.width(
                  12.dp,
              ),
          )
          Column(
              Modifier.weight(
                  1f,
              ),
          ) {
            Text(
                e.text,
                fontSize = 14.sp,
            )
            Text(
                shortTime(e.ts),
                fontSize = 12.sp,
                color = Muted,
            )
          }
        }
      }
    }
    // This item is added even when no button shows, so the list ends with one extra entry that may
    // be empty.
    lazyColumn.item(
    ) {
      if (Store.eventsCursor != null) {
        TextButton(
            onClick = { Store.loadMoreEvents() },
        ) {
          Text(
              "Загрузить ещё",
              color = Brand,
          )
        }
      }
    }
  }
}
