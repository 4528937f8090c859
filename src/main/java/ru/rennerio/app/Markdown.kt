/*
 * Renders Markdown source as Compose UI. MarkdownBlocks parses the text once per distinct source
 * and passes the block list to renderBlocks, which walks it and draws each kind of block. Inline
 * text in paragraphs, headings and list items is styled by MarkdownInline.annotated and drawn by
 * LinkableText, so link taps reach onLink, while code blocks forward onCopyCode to CodeBlockView.
 * Quotes and list items call renderBlocks again for their nested blocks with the same callbacks,
 * and colors come from LocalPalette and the Material color scheme.
 */
package ru.rennerio.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Рендер Markdown-блоков в Compose, поверх [MarkdownParser] и [MarkdownInline].
 *
 *  Цвета берём из текущей [AppPalette] ([LocalPalette]), а не прибиваем хардкодом.
 *
 *  Блок кода рисуется через [CodeBlockView] с подсветкой [CodeHighlighter]
 *  и кнопкой копирования. */
@Composable
fun MarkdownBlocks(
    source: String,
    fontSize: Float,
    onLink: (String) -> Unit,
    onCopyCode: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    // Кэшируется: парсинг выполняется заново только при изменении `source`,
    // а не на каждой рекомпозиции.
    val blocks = remember(source) { MarkdownParser.parse(source) }
    Column(modifier = modifier) {
        renderBlocks(
            blocks = blocks,
            fontSize = fontSize,
            onLink = onLink,
            onCopyCode = onCopyCode,
        )
    }
}

@Composable
private fun renderBlocks(
    blocks: List<MdBlock>,
    fontSize: Float,
    onLink: (String) -> Unit,
    onCopyCode: (String) -> Unit,
) {
    // The palette is read here again because renderBlocks is its own composable and calls itself
    // for nested blocks.
    val palette = LocalPalette.current
    val textColor = MaterialTheme.colorScheme.onSurface
    val linkColor = palette.accent
    for (block in blocks) {
        when (block) {
            is MdBlock.Paragraph -> {
                // The cache is keyed on the text, size and colors, so the styled string is rebuilt
                // when any of them changes. The last argument is one sp below the body size, for
                // example 15 sp for 16.
                val annotated = remember(block.text, fontSize, textColor, palette) {
                    MarkdownInline.annotated(block.text, textColor, palette.inlineCodeBg, palette.inlineCodeText, linkColor, fontSize.sp, (fontSize - 1f).sp)
                }
                LinkableText(annotated, onLink, modifier = Modifier.padding(vertical = 3.dp))
            }
            is MdBlock.Heading -> {
                // Heading size is the body size times this scale, so with 16 the level-2 size is
                // 20.8 sp. Levels 4 and deeper all use 1.05.
                val headingScale = when (block.level) {
                    1 -> 1.5f; 2 -> 1.3f; 3 -> 1.15f; else -> 1.05f
                }
                val annotated = remember(block.text, fontSize, textColor, palette) {
                    MarkdownInline.annotated(block.text, textColor, palette.inlineCodeBg, palette.inlineCodeText, linkColor, (fontSize * headingScale).sp, (fontSize - 1f).sp)
                }
                // Levels 1 and 2 get a 10 dp gap above them to set them apart from the text
                // before. Deeper levels get 6 dp.
                val topPadding = if (block.level <= 2) 10 else 6
                LinkableText(annotated, onLink, modifier = Modifier.padding(top = topPadding.dp, bottom = 3.dp))
            }
            is MdBlock.Code -> CodeBlockView(block.lang, block.text, fontSize, onCopyCode)
            is MdBlock.Quote -> Row(modifier = Modifier.padding(vertical = 4.dp).fillMaxWidth().height(IntrinsicSize.Min)) {
                // The Row's IntrinsicSize.Min height gives fillMaxHeight a bounded height, so this
                // 3 dp bar stretches to the height of the quoted content.
                Box(Modifier.padding(end = 8.dp).width(3.dp).fillMaxHeight().background(palette.accent.copy(alpha = 0.5f)))
                Column(Modifier.padding(end = 8.dp)) {
                    // Each quote level shrinks the font by 0.5, so 16 becomes 15.5 inside one
                    // quote and 15 inside a quote nested in it.
                    renderBlocks(block.blocks, fontSize - 0.5f, onLink, onCopyCode)
                }
            }
            is MdBlock.ListBlock -> Column(
                modifier = Modifier.padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The marker comes from the item's position, so the third item of an ordered list
                // reads "3." and unordered items get a bullet.
                block.items.forEachIndexed { i, item ->
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = if (block.ordered) "${i + 1}." else "•",
                            color = textColor.copy(alpha = 0.7f),
                            fontSize = fontSize.sp,
                            modifier = Modifier.padding(end = 6.dp),
                        )
                        // weight(1f) gives the item text the width left over beside the marker, so
                        // long lines wrap there instead of pushing past the row.
                        Column(Modifier.weight(1f)) {
                            val annotated = remember(item.text) {
                                MarkdownInline.annotated(item.text, textColor, palette.inlineCodeBg, palette.inlineCodeText, linkColor, fontSize.sp, (fontSize - 1f).sp)
                            }
                            LinkableText(annotated, onLink)
                            // Nested blocks are drawn under the item's own text at the same font
                            // size, which is how sublists get indented past the marker.
                            renderBlocks(item.children, fontSize, onLink, onCopyCode)
                        }
                    }
                }
            }
            is MdBlock.Table -> MarkdownTableView(block.header, block.rows, block.aligns, fontSize)
            is MdBlock.ThematicBreak -> Box(
                Modifier.fillMaxWidth().padding(vertical = 8.dp).height(1.dp).background(textColor.copy(alpha = 0.15f)),
            )
        }
    }
}
