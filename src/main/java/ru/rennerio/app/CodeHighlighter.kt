/*
 * Turns source text into a styled AnnotatedString using a hand-written single-pass scanner.
 * highlight calls tokenize, which picks a keyword set through keywordsFor and walks the text once.
 * Along the way it emits Tok values for comments, strings, numbers, keywords and merged runs of
 * plain text. Joined in order, the token texts rebuild the input exactly, so highlight can place
 * each span by a running character offset. The object keeps only fixed keyword tables and no state
 * between calls.
 */
package ru.rennerio.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/**
 * Локальная подсветка синтаксиса без зависимостей — лексер-токенизатор.
 * Возвращает [AnnotatedString] со спанами цвета: ключевые слова, строки,
 * комментарии, числа.
 */
object CodeHighlighter {

    // Общие ключевые слова, встречающиеся в большинстве языков.
    private val commonKeywords = setOf(
        "if","else","for","while","return","break","continue","switch","case","default","try","catch",
        "throw","throws","in","and","or","not","true","false","null","nil","new","class","struct",
        "enum","func","function","def","import","from","as","public","private","static","const","let",
        "var","void","int","float","double","bool","string","async","await","self","this","guard",
        "where","do","repeat","until","interface","type","extends","implements","package","module",
        "use","fn","match","impl","trait","is","some","any"
    )

    /**
     * Keyed by the normalized names that keywordsFor produces; a name with no entry here falls
     * back to the common set alone.
     */
    private val extra: Map<String, Set<String>> = mapOf(
        "python" to setOf("elif","except","finally","with","lambda","None","True","False","pass","raise","yield","global","nonlocal","assert","del","print"),
        "kotlin" to setOf("fun","val","when","object","companion","override","data","sealed","suspend","init","by","lateinit","internal","open","abstract","inner","operator","inline","reified"),
        "swift" to setOf("func","var","let","guard","defer","protocol","extension","weak","unowned","lazy","override","final","mutating"),
        "java" to setOf("implements","extends","abstract","final","synchronized","volatile","instanceof","super","byte","short","long","char"),
        "javascript" to setOf("function","const","typeof","instanceof","yield","delete","of","export","require"),
        "typescript" to setOf("function","interface","namespace","declare","readonly","implements","keyof","infer"),
        "rust" to setOf("mut","impl","pub","crate","unsafe","move","ref"),
        "go" to setOf("func","type","map","chan","go","defer","range","select","package"),
        "c" to setOf("sizeof","typedef","unsigned","signed","char","union","extern","register"),
        "cpp" to setOf("namespace","template","typename","constexpr","virtual","nullptr","auto","delete","using"),
        "bash" to setOf("echo","exit","then","fi","elif","esac","local","export","source","alias","readonly"),
        "sql" to setOf("select","from","where","insert","update","delete","join","left","right","inner","outer","group","order","having","limit","create","table","index","alter","drop","on","values","into","set")
    )

    /**
     * Lowercases and trims the tag, then returns the common set joined with any matching extra
     * set; a null tag returns the common set alone. Branch order matters: "js" and "javascript"
     * take the JavaScript set before the java test, other names containing "script" land in the
     * typescript branch, and "python3" matches the "py" prefix. Names no branch matches, such as
     * "swift" or "sql", are used unchanged as the lookup key.
     */
    private fun keywordsFor(lang: String?): Set<String> {
        val l = lang?.lowercase()?.trim() ?: return commonKeywords
        val key = when {
            l.startsWith("py") -> "python"
            l == "kt" || l.startsWith("kotlin") -> "kotlin"
            l == "js" || l == "javascript" -> "javascript"
            l.startsWith("java") && !l.contains("script") -> "java"
            l.contains("script") -> "typescript"
            l == "rs" || l.startsWith("rust") -> "rust"
            l == "golang" || l == "go" -> "go"
            l == "sh" || l.startsWith("bash") || l.startsWith("zsh") || l == "shell" -> "bash"
            l == "c++" || l == "cxx" || l == "cc" || l.startsWith("cpp") -> "cpp"
            l == "c" -> "c"
            else -> l
        }
        return commonKeywords + (extra[key] ?: emptySet())
    }

    /**
     * Token text plus one of the kind constants below; highlight maps the kind to a colour.
     */
    class Tok(val text: String, val kind: Int) {
        companion object { const val PLAIN = 0; const val KEYWORD = 1; const val STRING = 2; const val COMMENT = 3; const val NUMBER = 4 }
    }

    /** Токенизация исходника. Возвращает список токенов покрывающих весь вход. */
    fun tokenize(code: String, lang: String?): List<Tok> {
        val keywords = keywordsFor(lang)
        val hashComments = lang != null && setOf("python","py","yaml","yml","bash","sh","shell","zsh","ruby","toml","r","perl").contains(lang.lowercase())
        val out = mutableListOf<Tok>()
        val buf = StringBuilder()
        // Plain characters and non-keyword words collect in buf and go out as one PLAIN token only
        // when a highlighted token starts or input ends, which keeps the list short.
        fun flush() { if (buf.isNotEmpty()) { out += Tok(buf.toString(), Tok.PLAIN); buf.clear() } }
        var i = 0
        while (i < code.length) {
            val c = code[i]
            // Однострочный комментарий //
            if (!hashComments && c == '/' && i + 1 < code.length && code[i + 1] == '/') {
                flush()
                // The comment stops before the newline, which is then scanned as plain text; with
                // no newline it runs to the end of input.
                val end = code.indexOf('\n', i).let { if (it < 0) code.length else it }
                out += Tok(code.substring(i, end), Tok.COMMENT)
                i = end; continue
            }
            // Однострочный комментарий #
            if (hashComments && c == '#') {
                flush()
                val end = code.indexOf('\n', i).let { if (it < 0) code.length else it }
                out += Tok(code.substring(i, end), Tok.COMMENT)
                i = end; continue
            }
            // Многострочный комментарий /* */
            if (!hashComments && c == '/' && i + 1 < code.length && code[i + 1] == '*') {
                flush()
                // An unclosed block comment swallows the rest of the input; when the closer is
                // found, end moves past its two characters.
                val end = code.indexOf("*/", i + 2).let { if (it < 0) code.length else it + 2 }
                out += Tok(code.substring(i, end), Tok.COMMENT)
                i = end; continue
            }
            // Строки: " ' `
            if (c == '"' || c == '\'' || c == '`') {
                // Quotes are checked after comments, so a quote inside a comment never opens a
                // string, and because a string is consumed whole, comment markers inside it are
                // never seen.
                flush()
                val quote = c
                var j = i + 1
                while (j < code.length) {
                    // A backslash skips itself and the next character, so an escaped quote does
                    // not end the string; this can push j past the end, hence the minOf clamps
                    // below.
                    if (code[j] == '\\') { j += 2; continue }
                    if (code[j] == quote) { j++; break }
                    // Single- and double-quoted strings stop before an unclosed line break, while
                    // backtick strings may span lines; a missing closing quote takes the rest of
                    // the input.
                    if (code[j] == '\n' && quote != '`') break
                    j++
                }
                out += Tok(code.substring(i, minOf(j, code.length)), Tok.STRING)
                i = minOf(j, code.length); continue
            }
            // Числа
            if (c.isDigit() && (i == 0 || !isIdentChar(code[i - 1]))) {
                flush()
                var j = i
                // Accepts letters, digits and dots, plus a sign right after e or E, so "1e-5",
                // "0x1F" and "3.14f" each become one NUMBER token; a run like "3.14.foo" is also
                // taken whole.
                while (j < code.length && (code[j].isLetterOrDigit() || code[j] == '.' || (code[j]=='x'||code[j]=='X') && j==i+1 && code[i]=='0' || (code[j]=='+'||code[j]=='-') && j>i && code[j-1].let{p->p=='e'||p=='E'})) j++
                out += Tok(code.substring(i, j), Tok.NUMBER)
                i = j; continue
            }
            // Идентификаторы / слова
            if (isIdentChar(c)) {
                var j = i
                while (j < code.length && isIdentChar(code[j])) j++
                val word = code.substring(i, j)
                // Matching is case-sensitive, so uppercase SQL such as "SELECT" stays plain;
                // keywords flush buf first so the text before them stays a separate token.
                if (word in keywords) { flush(); out += Tok(word, Tok.KEYWORD) } else buf.append(word)
                i = j; continue
            }
            // Прочее (пробелы, операторы)
            buf.append(c); i++
        }
        // Emits any trailing plain text so the token texts add up to the whole input.
        flush()
        return out
    }

    /**
     * Letters, digits, underscore and dollar sign form words; the same test decides whether a
     * digit may start a number.
     */
    private fun isIdentChar(c: Char) = c.isLetterOrDigit() || c == '_' || c == '$'

    /**
     * Подсвеченный [AnnotatedString] моноширинным шрифтом размера [size];
     * цвета токенов задаются параметрами.
     */
    fun highlight(
        code: String,
        lang: String?,
        base: Color,
        keyword: Color,
        string: Color,
        comment: Color,
        number: Color,
        size: TextUnit,
    ): AnnotatedString {
        val toks = tokenize(code, lang)
        return buildAnnotatedString {
            var pos = 0
            for (t in toks) {
                // Spans are placed by a running offset, which lines up with the built string only
                // because the tokens cover the input with no gaps or overlaps.
                val end = pos + t.text.length
                append(t.text)
                val c = when (t.kind) {
                    Tok.KEYWORD -> keyword
                    Tok.STRING -> string
                    Tok.COMMENT -> comment
                    Tok.NUMBER -> number
                    else -> base
                }
                // Each span repeats size and the monospace family because no style is applied to
                // the string as a whole; keywords alone are SemiBold.
                val weight = if (t.kind == Tok.KEYWORD) FontWeight.SemiBold else FontWeight.Normal
                addStyle(SpanStyle(color = c, fontSize = size, fontWeight = weight, fontFamily = FontFamily.Monospace), pos, end)
                pos = end
            }
        }
    }
}
