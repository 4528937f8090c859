/*
 * Checks MarkdownParser.parse block by block, then the rendered chat. One sample answer covers
 * headings, inline marks, nested and ordered lists, quotes, aligned tables, rules and fenced code;
 * further cases probe edge rules for fences, headings, lists, quotes and tables. The rendering
 * tests seed a chat through TestApp.reset, launch the app and read semantics nodes for text, code
 * highlight spans, column positions, the copy button, the link and live font size. The last test
 * uses native graphics to check that table cells lay out on one line.
 */
package ru.rennerio.app

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.sp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.rennerio.app.MdBlock.*

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
class MarkdownTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun closeApp() = TestApp.endProcess()

    // trimIndent strips the common indent, so the parser sees lines flush left with the nested
    // item indented two spaces.
    private val answer = """
        # Ответ

        [Документация](https://example.com/doc): текст с **жирным**, *курсивом*, `кодом` и ~~зачёркнутым~~.

        - один
          - вложенный
        - два

        1. первый
        2. второй

        > цитата

        | Слева | Центр | Справа |
        |:------|:-----:|-------:|
        | a | b | c |

        ---

        ```kotlin
        fun main() = println("hi")
        ```
    """.trimIndent()

    // A list item with its text and any nested blocks.
    private fun item(text: String, vararg children: MdBlock) = MdListItem(text, children.toList())

    // Inline marks stay raw in Paragraph text because the parser splits blocks only; rendering
    // strips them, as the chat test shows.
    @Test fun answerParsesIntoItsBlocks() = assertEquals(listOf(
        Heading(1, "Ответ"),
        Paragraph("[Документация](https://example.com/doc): текст с **жирным**, *курсивом*, `кодом` и ~~зачёркнутым~~."),
        ListBlock(false, listOf(item("один", ListBlock(false, listOf(item("вложенный")))), item("два"))),
        ListBlock(true, listOf(item("первый"), item("второй"))),
        Quote(listOf(Paragraph("цитата"))),
        Table(listOf("Слева", "Центр", "Справа"), listOf(listOf("a", "b", "c")),
            listOf(TableAlign.LEFT, TableAlign.CENTER, TableAlign.RIGHT)),
        ThematicBreak,
        Code("kotlin", "fun main() = println(\"hi\")"),
    ), MarkdownParser.parse(answer))

    @Test fun fences() {
        // ~~~ with info string, ``` inside does not close it, trailing blank lines dropped
        assertEquals(listOf(Code("python", "a\n```\n\nb")), MarkdownParser.parse("~~~ python x=1\na\n```\n\nb\n\n~~~~"))
        // a shorter closer does not close, a longer one does; indent of the fence is removed
        assertEquals(listOf(Code(null, "x\n```\n  y"), Paragraph("after")),
            MarkdownParser.parse("  ````\n  x\n  ```\n    y\n  `````\nafter"))
        // unclosed fence runs to the end
        assertEquals(listOf(Code("sh", "ls\n# no")), MarkdownParser.parse("```sh\nls\n# no"))
    }

    // A heading needs one to six hashes and a space, so "#tag" and seven hashes stay paragraph
    // text. \r\n is accepted, spaced - or * and ___ make rules, and "--" is too short for one.
    @Test fun headingsRulesAndParagraphs() = assertEquals(listOf(
        Paragraph("#tag\n####### seven"), Heading(6, "six"),
        ThematicBreak, ThematicBreak, ThematicBreak, Paragraph("--"),
    ), MarkdownParser.parse("#tag\n####### seven\n###### six\r\n- - -\n* * *\n___\n--"))

    @Test fun listsNestByIndentAndBlankLines() {
        // Bullets "-" and "*" continue one list, a two-space indent nests the ordered list under
        // "a", and the blank line before the indented "* e" keeps the list open.
        assertEquals(listOf(
            ListBlock(false, listOf(item("a", ListBlock(true, listOf(item("b"), item("c")))), item("d"), item("e"))),
            Paragraph("text"),
        ), MarkdownParser.parse("- a\n  1) b\n  2) c\n* d\n\n  * e\n\ntext"))
        // a blank line before an unindented line ends the list; another marker starts a new list
        assertEquals(listOf(ListBlock(true, listOf(item("x", Paragraph("more")))), ListBlock(false, listOf(item("y"))),
            ListBlock(false, listOf(item("z")))),
            MarkdownParser.parse("1. x\n   more\n+ y\n\n+ z"))
    }

    @Test fun quotesAndTables() {
        // Inside a quote, "> >" opens a nested quote and ">-" without a space still opens a list.
        assertEquals(listOf(Quote(listOf(Heading(1, "T"), Quote(listOf(Paragraph("inner"))), ListBlock(false, listOf(item("q")))))),
            MarkdownParser.parse("> # T\n> > inner\n>- q"))
        // The first table shows that the delimiter row needs no pipes and the table ends at the
        // first line that is no row. A body row with more cells than the header keeps its extra
        // cell. A delimiter row with fewer cells than the header, or with a cell that is not
        // dashes, leaves the lines as a paragraph.
        assertEquals(listOf(
            Table(listOf("a", "b"), listOf(listOf("1", "2", "3")), listOf(TableAlign.LEFT, TableAlign.RIGHT)),
            Paragraph("end"), Paragraph("x | y\n|---|\nz | w\n| - | -x |"),
        ), MarkdownParser.parse("a | b\n--- | ---:\n1 | 2 | 3\nend\n\nx | y\n|---|\nz | w\n| - | -x |"))
    }

    @Test fun answerRendersInChatWithCopyAndLink() {
        val chat = Conversation(messages = listOf(ChatMessage(role = Role.USER, content = "Покажи"),
            ChatMessage(role = Role.ASSISTANT, content = answer)))
        // The provider points at port 1, and the test needs no replies, only the seeded chat
        // rendered with the light palette.
        TestApp.reset(listOf(Provider(name = "Local", kind = ProviderKind.OPENAI, baseURL = "http://127.0.0.1:1/v1")),
            AppSettings(theme = ThemeOption.LIGHT), listOf(chat))
        TestApp.launch()
        val code = "fun main() = println(\"hi\")"
        // Each block's text shows as its own node; "2." is the rendered number of the ordered
        // list's second item.
        for (t in listOf("Ответ", "вложенный", "2.", "цитата", "Центр", "c", "kotlin", code))
            compose.onNodeWithText(t).assertIsDisplayed()
        // Rendering strips the markup: the link shows its text without the URL, and the marks lose
        // their symbols.
        val para = compose.onNodeWithText("Документация: текст с жирным, курсивом, кодом и зачёркнутым.").assertIsDisplayed()
        // the code is highlighted: "fun" has the keyword colour
        val hl = compose.onNodeWithText(code).fetchSemanticsNode().config[SemanticsProperties.Text][0]
        // Span [0, 3) is "fun", the first word of the code.
        assertTrue(hl.spanStyles.any { it.start == 0 && it.end == 3 && it.item.color == LightPalette.codeKeyword })
        // the table's columns line up across its rows
        fun left(t: String) = compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.left
        // Cells share their column's left edge across header and body rows.
        assertEquals(left("Центр"), left("b"))
        assertEquals(left("Справа"), left("c"))

        compose.onNodeWithText("Копировать").performClick()
        val cm = TestApp.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy button takes only the code, without fence or language.
        assertEquals(code, cm.primaryClip!!.getItemAt(0).text.toString())

        // the link opens the paragraph; Robolectric's text layout maps x=1 to offset 0
        para.performTouchInput { click(Offset(1f, centerY)) }
        compose.waitForIdle()
        val started = shadowOf(TestApp.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/doc", started.dataString)

        // a new font size restyles the text already shown
        AppStore.updateSettings { it.copy(fontSize = 20.0) }
        compose.waitForIdle()
        // The setting 20.0 arrives as 20.sp on the paragraph's first span without relaunching.
        assertEquals(20.sp, para.fetchSemanticsNode().config[SemanticsProperties.Text][0].spanStyles[0].item.fontSize)
    }

    // Robolectric's default graphics don't show a too-narrow column; native graphics on the start
    // screen's xhdpi qualifiers do.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w400dp-h800dp-xhdpi")
    fun tableCellsStayOnOneLine() {
        // The long cell "Кофе эспрессо" makes the first column the widest.
        val table = "| Товар | Кол-во | Цена |\n|:------|:------:|-----:|\n| Чай | 2 | 150 |\n| Кофе эспрессо | 10 | 1200 |"
        TestApp.reset(listOf(Provider(name = "Local", kind = ProviderKind.OPENAI, baseURL = "http://127.0.0.1:1/v1")),
            AppSettings(), listOf(Conversation(messages = listOf(ChatMessage(role = Role.ASSISTANT, content = table)))))
        TestApp.launch()
        for (cell in listOf("Товар", "Кол-во", "Цена", "Чай", "2", "150", "Кофе эспрессо", "10", "1200")) {
            // GetTextLayoutResult fills the list with the cell's layout, and single fails unless
            // exactly one came back.
            val layout = mutableListOf<TextLayoutResult>().also { r ->
                compose.onNodeWithText(cell).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(r)
            }.single()
            // One line means the cell did not wrap.
            assertEquals(cell, 1, layout.lineCount)
        }
    }
}
