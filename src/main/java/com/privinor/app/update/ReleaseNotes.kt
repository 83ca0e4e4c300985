package com.privinor.app.update

/** Turns release notes written in Markdown into plain text for the update dialog. */
object ReleaseNotes {
    fun plain(markdown: String): String = markdown.replace("\r\n", "\n").lines().joinToString("\n") { line ->
        line.trimEnd()
            .replace(Regex("""^\s{0,3}#{1,6}\s*"""), "")
            .replace(Regex("""^(\s*)[-*+]\s+"""), "$1• ")
            .replace(Regex("""!?\[([^\]]*)]\([^)]*\)"""), "$1")
            .replace(Regex("""(\*\*|__|`)"""), "")
    }.replace(Regex("\n{3,}"), "\n\n").trim()
}
