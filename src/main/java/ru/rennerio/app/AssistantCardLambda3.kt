/*
 * Draws the reasoning toggle label for a row: a down triangle when expandedReasoning is true, a
 * right one when false, then the caption at 12sp in onSurface at 60% opacity.
 */
package ru.rennerio.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.sp

internal class AssistantCardLambda3(internal val expandedReasoning: MutableState<Boolean>) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // Skipping needs the masked bits to equal 16 and a skipping composer; e.g. changed = 16
        // gives 16 and may skip, while 17 gives 17 and draws.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-862396910, changed, -1,
                    "ru.rennerio.app.AssistantCard.<anonymous>.<anonymous>.<anonymous> (MessageCard.kt:209)")
            }
            Text(
                text = (if (expandedReasoning.value) "▾ "
                else "▸ ") + "\uD83D\uDCAD Размышления",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                fontSize = 12.sp,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
