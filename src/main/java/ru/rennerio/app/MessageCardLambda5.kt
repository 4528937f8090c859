/*
 * Keeps every argument of one MessageCard call and repeats that call with whatever Composer it
 * receives.
 */
package ru.rennerio.app

import androidx.compose.runtime.Composer

/** Перезапуск MessageCard с теми же аргументами при рекомпозиции. */
class MessageCardLambda5(
    val message: ChatMessage,
    val first: Boolean,
    val second: Boolean,
    val third: Boolean,
    val fraction: Float,
    val fourth: Boolean,
    val onFirst: Function1<*, *>,
    val content: Function3<*, *, *, *>,
    val onSecond: Function1<*, *>,
    val onAction: Function0<*>,
    val onThird: Function1<*, *>,
    val changed: Int,
    val default: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, unused: Int) {
        // The changed mask gets its lowest bit set, and the second invoke argument is ignored.
        MessageCard(message, first, second, third, fraction, fourth, onFirst, content, onSecond, onAction, onThird, composer, changed or 1, default)
    }
}
