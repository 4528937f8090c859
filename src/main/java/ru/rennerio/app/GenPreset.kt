/*
 * Holds named generation presets with temperature, top-p and token limit; the companion list
 * offers three, from lowest to highest temperature.
 */
package ru.rennerio.app

/** Пресеты параметров генерации ответов. */
data class GenPreset(val name: String, val temperature: Double, val topP: Double, val maxTokens: Int) {
    companion object {
        val all = listOf(
            GenPreset("Точная", 0.2, 0.8, 2048),
            GenPreset("Сбалансированная", 0.7, 0.95, 4096),
            GenPreset("Креативная", 1.2, 0.95, 8192),
        )
    }
}
