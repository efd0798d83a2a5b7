/*
 * Judges whether a channel's guide titles carry real programme names, and tidies titles into
 * search terms. isWeakGuide counts the titles that isGenericTitle flags, while searchableTitle
 * strips bracketed and quality tags with regexes.
 */
package ai.zalnezo.rabbitears.data

import ai.zalnezo.rabbitears.match.normalizeName
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Titles are compared after normalizeName, so entries must be written in that normalized form to
 * ever match.
 */
private val genericTitles = setOf(
    "program", "programme", "programs",
    "no information", "no info", "information", "tba", "tbd", "to be announced", "n a", "na", "null", "test", "placeholder",
    "movie", "movies", "entertainment", "general", "broadcast", "live", "show", "tv",
    "various", "misc", "miscellaneous", "no data", "not available", "unavailable", "epg", "no epg",
    "24 7", "paid programming",
)

fun isGenericTitle(title: String, channelName: String): Boolean {
    val t = normalizeName(title)
    if (t.length < 2) return true        // 1-char or empty
    if (t == normalizeName(channelName)) return true
    return t in genericTitles
}

fun isWeakGuide(titles: List<String>, channelName: String): Boolean {
    if (titles.isEmpty()) return true
    val weak = titles.count { isGenericTitle(it, channelName) }
    // A guide is weak when generic titles make up at least half: 2 of 4 gives 4 >= 4, so weak,
    // while 1 of 3 gives 2 < 3, so not weak.
    return weak * 2 >= titles.size
}

/** Strips bracketed tags and release/quality tokens from a title and collapses
 *  the remaining whitespace, leaving a cleaner search term. */
fun searchableTitle(name: String): String = name
    .replace(Regex("\\[[^\\]]*\\]|\\([^\\)]*\\)"), " ")
    // quality tags
    .replace(
        Regex("\\b(1080p|720p|2160p|4k|uhd|hdts|webrip|web-dl|bluray|blu-ray|dvdrip|hdtv|x264|x265|hevc)\\b", RegexOption.IGNORE_CASE),
        " "
    )
    .replace(Regex("\\s+"), " ")
    .trim()
