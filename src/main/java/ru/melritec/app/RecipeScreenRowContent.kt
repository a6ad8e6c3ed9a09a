/*
 * Draws one point's row through a composable invoke that reads a single Point given at
 * construction, so every value shown comes straight from that point's fields. A nonzero enabled
 * selects the full layout with the temperature and speeds; zero selects a grey badge and a short
 * notice.
 */
package ru.melritec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Один ряд списка точек: бейдж с номером, температура/выдержка/скорости, подпись «изменить». */
class RecipeScreenRowContent(private val p: Point) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The badge is a 34 dp square clipped with 17 dp corners, which makes a full circle.
            // Any nonzero enabled colours it Brand, and zero colours it grey.
            Box(
                Modifier.size(34.dp).clip(RoundedCornerShape(17.dp))
                    .background(if (p.enabled != 0) Brand else Color(0xFFD8DCE1)),
                contentAlignment = Alignment.Center
            ) { Text("${p.n}", color = Color.White, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(14.dp))
            // weight(1f) takes the width left over after the badge and the label, which pushes
            // «изменить» to the end of the row.
            Column(Modifier.weight(1f)) {
                if (p.enabled != 0) {
                    // target and jacketOffset are stored in tenths of a degree, so a target of 655
                    // reaches fmtT as 65.5.
                    Text(
                        "${fmtT(p.target / 10.0)} °C · выдержка ${p.holdMin} мин",
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        "мешалка ${p.speedHeat}/${p.speedHold} об/мин · рубашка +${fmtT(p.jacketOffset / 10.0)} °C",
                        color = Muted, fontSize = 12.sp
                    )
                } else Text("Точка выключена", color = Muted)
            }
            Text("изменить", color = Brand, fontSize = 12.sp)
        }
    }
}
