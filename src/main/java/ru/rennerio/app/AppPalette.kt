package ru.rennerio.app

import androidx.compose.ui.graphics.Color

/** A resolved color palette. */
data class AppPalette(
    val inlineCodeBg: Color,
    val inlineCodeText: Color,
    val codeBlockBg: Color,
    val codeHeaderText: Color,
    val codeText: Color,
    val codeKeyword: Color,
    val codeString: Color,
    val codeComment: Color,
    val codeNumber: Color,
    val userBubble: Color,
    val assistantCard: Color,
    val sidebarBg: Color,
    val accent: Color,
)
