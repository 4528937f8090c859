/*
 * Renders parsed Markdown pieces as Compose UI: tappable text with URL annotations,
 * syntax-highlighted code blocks with a copy action, and tables. Each composable takes its colors
 * from LocalPalette and MaterialTheme. Styling is handed to CodeHighlighter and MarkdownInline,
 * and their results are cached with remember. Code and table text use a font one sp smaller than
 * the given fontSize. Code blocks and tables scroll sideways instead of wrapping.
 */
package ru.rennerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Текст со ссылками: тап по URL-аннотации вызывает [onLink]. */
@Composable
fun LinkableText(
    text: AnnotatedString,
    onLink: (String) -> Unit,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurface
) {
    // Holds the latest layout reported by onTextLayout. A tap that arrives before the first layout
    // finds null and is ignored.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text = text,
        color = color,
        modifier = modifier.pointerInput(text) {
            // pointerInput is keyed on text, so the detector restarts when the text changes and
            // never looks up annotations in an old string.
            detectTapGestures { pos ->
                val lr = layout ?: return@detectTapGestures
                // Converts the tap position into a character offset within the laid-out text.
                val off = lr.getOffsetForPosition(pos)
                // Only annotations tagged TAG_URL that cover that offset count, and the first one's
                // item goes to onLink. A tap on plain text does nothing.
                text.getStringAnnotations(MarkdownInline.TAG_URL, off, off).firstOrNull()?.let { onLink(it.item) }
            }
        },
        onTextLayout = { layout = it }
    )
}

/** Блок с кодом: заголовок с языком + кнопка «Копировать», горизонтально прокручиваемое тело. */
@Composable
fun CodeBlockView(language: String?, code: String, fontSize: Float, onCopy: (String) -> Unit) {
    val cs = LocalPalette.current
    val shape = RoundedCornerShape(8.dp)
    // Code text is one sp below the body size; for example, a fontSize of 15 gives 14.sp.
    val cf = (fontSize - 1).sp
    // Подсветку считаем один раз на (язык, код, палитру, размер).
    val hl = remember(language, code, cs, cf) {
        // The palette's token colors and the reduced size go to the highlighter, which returns an
        // AnnotatedString.
        CodeHighlighter.highlight(code, language, cs.codeText, cs.codeKeyword, cs.codeString, cs.codeComment, cs.codeNumber, cf)
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).background(cs.codeBlockBg, shape)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top
        ) {
            // A null or empty language both fall back to the generic label.
            Text(language?.ifEmpty { null } ?: "код", color = cs.codeHeaderText, fontSize = 11.sp)
            Text("Копировать",
                Modifier.pointerInput(code) {
                    // Keyed on code, so the copy action always hands over the currently shown
                    // code.
                    detectTapGestures { onCopy(code) }
                }.padding(start = 8.dp),
                color = cs.accent, fontSize = 11.sp)
        }
        // horizontalScroll lets long code lines run past the block's width rather than wrap.
        Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 6.dp)) {
            Text(hl, color = cs.codeText, fontSize = cf, fontFamily = FontFamily.Monospace)
        }
    }
}

/** Markdown-таблица: заголовок жирным + строки, горизонтально прокручиваемая. */
@Composable
fun MarkdownTableView(header: List<String>, rows: List<List<String>>, aligns: List<TableAlign>, fontSize: Float) {
    val cs = LocalPalette.current
    val onSurface = MaterialTheme.colorScheme.onSurface
    val cf = (fontSize - 1).sp
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The cells' own Text style, so a measured width is what each cell needs on one line.
    val style = LocalTextStyle.current.copy(fontWeight = FontWeight.SemiBold)
    // Each column is as wide as its widest cell, so the columns line up across rows and each
    // cell's alignment shows.
    val widths = remember(header, rows, cf, density, style) {
        header.indices.map { i ->
            val cells = listOf(header[i]) + rows.map { it.getOrElse(i) { "" } }
            with(density) {
                cells.maxOf { c ->
                    val ann = MarkdownInline.annotated(c, onSurface, cs.inlineCodeBg, cs.inlineCodeText, cs.accent, cf, cf)
                    measurer.measure(ann, style).size.width
                }.toDp()
            }
        }
    }
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
            .horizontalScroll(rememberScrollState())
    ) {
        Column(Modifier.width(IntrinsicSize.Max)) {
            Row {
                // Header cells set the column count, and each takes its alignment by index.
                header.forEachIndexed { i, cell ->
                    Column(Modifier.padding(8.dp).width(widths[i])) {
                        // Инлайн-разбор ячейки считаем один раз на текст, цвета и размер.
                        val ann = remember(cell, onSurface, cs, cf) { MarkdownInline.annotated(cell, onSurface, cs.inlineCodeBg, cs.inlineCodeText, cs.accent, cf, cf) }
                        Text(ann, Modifier.fillMaxWidth(), color = onSurface, fontWeight = FontWeight.SemiBold, textAlign = alignOf(aligns, i))
                    }
                }
            }
            // A thin, semi-transparent divider between the header and the body rows, as wide as
            // the table.
            Box(Modifier.fillMaxWidth().height(1.dp).background(onSurface.copy(alpha = 0.2f)))
            rows.forEach { row ->
                Row {
                    // Body rows are iterated over header indices, not their own cells. Extra cells
                    // beyond the header are dropped, and missing ones render as empty strings.
                    header.indices.forEach { i ->
                        Column(Modifier.padding(8.dp).width(widths[i])) {
                            val cell = row.getOrElse(i) { "" }
                            val ann = remember(cell, onSurface, cs, cf) { MarkdownInline.annotated(cell, onSurface, cs.inlineCodeBg, cs.inlineCodeText, cs.accent, cf, cf) }
                            Text(ann, Modifier.fillMaxWidth(), color = onSurface, textAlign = alignOf(aligns, i))
                        }
                    }
                }
            }
        }
    }
}

/**
 * An alignment list shorter than the column count falls back to LEFT, which maps to
 * TextAlign.Start.
 */
private fun alignOf(aligns: List<TableAlign>, i: Int): TextAlign = when (aligns.getOrElse(i) { TableAlign.LEFT }) {
    TableAlign.LEFT -> TextAlign.Start
    TableAlign.CENTER -> TextAlign.Center
    TableAlign.RIGHT -> TextAlign.End
}
