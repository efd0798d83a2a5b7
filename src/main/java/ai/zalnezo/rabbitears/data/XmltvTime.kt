package ai.zalnezo.rabbitears.data

import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Parses an XMLTV timestamp (`YYYYMMDDHHMMSS [+HHMM|-HHMM]`) into epoch millis.
 * With no offset the time is treated as UTC. Returns null on anything malformed.
 */
fun parseXmltvTime(raw: String): Long? {
    val s = raw.trim()
    // Split the digit run from an optional +HHMM/-HHMM suffix without regex.
    val digitEnd = s.indexOfFirst { !it.isDigit() }.let { if (it == -1) s.length else it }
    val digits = s.substring(0, digitEnd)
    val tz = s.substring(digits.length)
    // Digits beyond the first fourteen are ignored.
    if (digits.length < 14) return null
    return try {
        val dt = LocalDateTime.of(
            digits.substring(0, 4).toInt(),
            digits.substring(4, 6).toInt(),
            digits.substring(6, 8).toInt(),
            digits.substring(8, 10).toInt(),
            digits.substring(10, 12).toInt(),
            digits.substring(12, 14).toInt(),
        )
        dt.toInstant(zoneOffset(tz)).toEpochMilli()
    } catch (_: RuntimeException) {
        null
    }
}

private fun zoneOffset(raw: String): ZoneOffset {
    // The colon is optional, so "+0530" and "+05:30" both give +05:30; no signed offset means UTC.
    val match = Regex("([+-])(\\d{2}):?(\\d{2})").find(raw) ?: return ZoneOffset.UTC
    val sign = match.groupValues[1]
    val hours = match.groupValues[2]
    val mins = match.groupValues[3]
    return ZoneOffset.of("$sign$hours:$mins")
}
