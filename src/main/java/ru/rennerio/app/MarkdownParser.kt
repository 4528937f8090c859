package ru.rennerio.app

/**
 * Небольшой самодостаточный парсер Markdown → блочная модель [MdBlock].
 *
 * Поддерживает: блоки кода, заголовки, маркированные и нумерованные
 * списки с вложенностью, цитаты, разделители, таблицы, абзацы.
 */
object MarkdownParser {

    private val fenceRe = Regex("^( {0,3})(`{3,}|~{3,})(.*)$")
    private val headingRe = Regex("^#{1,6}(\\s.*)?$")
    private val thematicRe = Regex("^ {0,3}([-*_])( *\\1){2,} *$")
    private val ulItemRe = Regex("^\\s*[-*+]\\s+(.*)$")
    private val olItemRe = Regex("^\\s*\\d{1,9}[.)]\\s+(.*)$")
    private val quoteRe = Regex("^ {0,3}> ?(.*)$")

    fun parse(source: String): List<MdBlock> = parseBlocks(source.replace("\r\n", "\n").split("\n"))

    private fun indentOf(line: String): Int {
        var n = 0
        for (ch in line) {
            when (ch) {
                ' ' -> n++
                '\t' -> n += 4
                else -> break
            }
        }
        return n
    }

    /** Снимает до [by] колонок отступа (с учётом табов), оставляя остальное. */
    private fun dedent(line: String, by: Int): String {
        var i = 0
        var cols = by
        while (i < line.length && cols > 0) {
            when (line[i]) {
                ' ' -> { cols -= 1; i++ }
                '\t' -> {
                    if (cols >= 4) { cols -= 4; i++ } else return " ".repeat(4 - cols) + line.substring(i + 1)
                }
                else -> return line.substring(i)
            }
        }
        return line.substring(kotlin.math.min(i, line.length))
    }

    private fun parseBlocks(lines: List<String>): List<MdBlock> {
        val out = mutableListOf<MdBlock>()
        val para = StringBuilder()

        fun flushPara() {
            if (para.isNotEmpty()) {
                out.add(MdBlock.Paragraph(para.toString().trim()))
                para.setLength(0)
            }
        }

        var i = 0
        while (i < lines.size) {
            val line = lines[i]

            // пустая строка — конец абзаца
            if (line.isBlank()) { flushPara(); i++; continue }

            // блок кода
            val fence = fenceRe.find(line)
            if (fence != null) {
                flushPara()
                val marker = fence.groupValues[2]
                val indent = fence.groupValues[1].length
                val lang = fence.groupValues[3].trim().split(" ").firstOrNull()?.ifEmpty { null }
                val closeRe = Regex("^ *" + marker[0] + "{" + marker.length + ",}\\s*$")
                val body = StringBuilder()
                i++
                while (i < lines.size && !closeRe.matches(lines[i])) {
                    body.append(dedent(lines[i], indent)).append('\n'); i++
                }
                if (i < lines.size) i++ // закрывающая строка
                out.add(MdBlock.Code(lang, body.toString().trimEnd('\n')))
                continue
            }

            // заголовок
            if (headingRe.matches(line.trimEnd())) {
                flushPara()
                val text = line.trimEnd()
                val level = text.takeWhile { it == '#' }.length
                out.add(MdBlock.Heading(level, text.drop(level).trim()))
                i++
                continue
            }

            // тематический разделитель (обрабатывается до списков — `- - -` иначе
            // принялось бы за пункт списка)
            if (thematicRe.matches(line)) {
                flushPara(); i++; out.add(MdBlock.ThematicBreak); continue
            }

            // цитата — вкладываем в неё собственные блочные правила
            if (quoteRe.matches(line)) {
                flushPara()
                val src = mutableListOf<String>()
                while (i < lines.size) {
                    val m = quoteRe.matchEntire(lines[i]) ?: break
                    src.add(m.groupValues[1]); i++
                }
                out.add(MdBlock.Quote(parseBlocks(src)))
                continue
            }

            // GFM-таблица: строка с `|` + следующая строка-разделитель
            if (line.contains('|') && i + 1 < lines.size && isTableDivider(lines[i + 1])) {
                flushPara()
                val header = splitRow(line)
                val aligns = splitRow(lines[i + 1]).map { cell ->
                    val c = cell.trim()
                    when {
                        c.startsWith(":") && c.endsWith(":") -> TableAlign.CENTER
                        c.endsWith(":") -> TableAlign.RIGHT
                        else -> TableAlign.LEFT
                    }
                }
                i += 2
                val rows = mutableListOf<List<String>>()
                while (i < lines.size && lines[i].contains('|') && lines[i].isNotBlank()) {
                    rows.add(splitRow(lines[i])); i++
                }
                out.add(MdBlock.Table(header, rows, aligns))
                continue
            }

            // список (маркированный / нумерованный) с вложенностью по отступу
            if (ulItemRe.matches(line) || olItemRe.matches(line)) {
                flushPara()
                val ordered = olItemRe.matches(line)
                val (items, end) = parseList(lines, i, ordered)
                out.add(MdBlock.ListBlock(ordered, items)); i = end
                continue
            }

            // обычная строка абзаца
            if (para.isNotEmpty()) para.append('\n')
            para.append(line.trim())
            i++
        }
        flushPara()
        return out
    }

    private fun isTableDivider(line: String): Boolean {
        val t = line.trim()
        if (!t.contains('-')) return false
        val cells = t.trim('|').split('|')
        if (cells.size < 2) return false
        return cells.all { it.trim().matches(Regex(":?-+:?")) }
    }

    private fun splitRow(line: String): List<String> {
        var t = line.trim()
        if (t.startsWith("|")) t = t.drop(1)
        if (t.endsWith("|")) t = t.dropLast(1)
        return t.split("|").map { it.trim() }
    }

    /**
     * Разбирает список начиная с [start]. Вложенность определяется по отступу
     * относительно базового. Пустая строка между пунктами допустима, если
     * следующая строка имеет отступ.
     */
    private fun parseList(lines: List<String>, start: Int, ordered: Boolean): Pair<List<MdListItem>, Int> {
        val items = mutableListOf<MdListItem>()
        val itemRe = if (ordered) olItemRe else ulItemRe
        val otherRe = if (ordered) ulItemRe else olItemRe
        var i = start
        while (i < lines.size) {
            val line = lines[i]
            if (line.isBlank()) {
                // пустая строка — сохраняем список, только если следующая строка с отступом
                if (i + 1 < lines.size && indentOf(lines[i + 1]) >= 2) { i++; continue } else break
            }
            val m = itemRe.matchEntire(line) ?: break
            val baseIndent = indentOf(line)
            val firstText = m.groupValues[1]
            // тело пункта: собираем строки с отступом не меньше baseIndent + 2
            // и вложенные пункты с отступом больше baseIndent
            val body = StringBuilder(firstText)
            val nested = mutableListOf<String>()
            i++
            while (i < lines.size) {
                val l = lines[i]
                if (l.isBlank()) break
                val ind = indentOf(l)
                if (ind <= baseIndent &&
                    (ind != baseIndent || itemRe.matches(l) || otherRe.matches(l) || fenceRe.matches(l) ||
                        headingRe.matches(l.trimEnd()) || quoteRe.matches(l))
                ) break
                if (ind > baseIndent && (itemRe.matches(l) || otherRe.matches(l))) {
                    nested.add(dedent(l, baseIndent + 2)); i++; continue
                }
                if (ind >= baseIndent + 2) {
                    nested.add(dedent(l, baseIndent + 2)); i++; continue
                }
                break
            }
            val nestedBlocks = parseBlocks(nested)
            items.add(MdListItem(body.toString(), nestedBlocks))
        }
        return items to i
    }
}
