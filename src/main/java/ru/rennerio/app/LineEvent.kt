/*
 * Models one stream line as either a carried delta or the end marker.
 */
package ru.rennerio.app

sealed interface LineEvent {
    data class Delta(val delta: StreamDelta) : LineEvent
    data object Done : LineEvent
}
