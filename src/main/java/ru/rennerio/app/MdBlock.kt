package ru.rennerio.app

/** Блочное представление Markdown для рендера. Узнаёт только структуру, не тему. */
sealed interface MdBlock {
    data class Heading(val level: Int, val text: String) : MdBlock
    data class Paragraph(val text: String) : MdBlock
    data class Quote(val blocks: List<MdBlock>) : MdBlock
    data class ListBlock(val ordered: Boolean, val items: List<MdListItem>) : MdBlock
    data class Code(val lang: String?, val text: String) : MdBlock
    data class Table(val header: List<String>, val rows: List<List<String>>, val aligns: List<TableAlign>) : MdBlock
    data object ThematicBreak : MdBlock
}
