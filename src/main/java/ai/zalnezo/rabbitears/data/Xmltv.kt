/*
 * Walks an XMLTV stream once with a pull parser, keeping only the fields of the current element.
 * Each channel element can add an entry to a side map from its XMLTV id to a stream id, found by
 * its normalized display name. Each programme resolves its channel through the EPG map first and
 * that side map second, and becomes a row when it overlaps the fromMs to toMs window. The side map
 * fills as channels close, so it only helps programmes that come after their channel.
 */
package ai.zalnezo.rabbitears.data

import ai.zalnezo.rabbitears.match.normalizeName

import java.io.InputStream

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Parses XMLTV into flat program rows. Channels are mapped by the EPG id their <channel> element
 * declares, with a name fallback for providers whose ids don't line up.
 */
fun parseXmltv(
    input: InputStream,
    fromMs: Long,
    toMs: Long,
    streamByEpg: Map<String, String>,
    streamByName: Map<String, String> = emptyMap(),
): List<ProgramEntity> {
    val parser = XmlPullParserFactory.newInstance().newPullParser().apply { setInput(input, null) }
    val out = ArrayList<ProgramEntity>(1024)
    val idMap = HashMap<String, String>()
    var event = parser.eventType
    var currentChannel: String? = null
    var channelName: String? = null
    var programChannelId: String? = null
    var programStart = 0L
    var programStop = 0L
    var programTitle: String? = null
    var programDesc: String? = null
    val text = StringBuilder()
    var tag: String? = null
    while (event != XmlPullParser.END_DOCUMENT) {
        when (event) {
            XmlPullParser.START_TAG -> {
                tag = parser.name
                text.setLength(0)
                when (parser.name) {
                    "channel" -> { currentChannel = parser.getAttributeValue(null, "id"); channelName = null }
                    "programme" -> {
                        programChannelId = parser.getAttributeValue(null, "channel")
                            ?.let { streamByEpg[it] ?: idMap[it] }
                        // Missing or unparsable times become 0, and a start of 0 later rejects the
                        // programme.
                        programStart = parseXmltvTime(parser.getAttributeValue(null, "start") ?: "") ?: 0L
                        programStop = parseXmltvTime(parser.getAttributeValue(null, "stop") ?: "") ?: 0L
                        programTitle = null
                        programDesc = null
                    }
                }
            }
            XmlPullParser.TEXT -> if (tag != null) text.append(parser.text)
            XmlPullParser.END_TAG -> {
                when (parser.name) {
                    "display-name" -> if (channelName == null) channelName = text.toString().trim()
                    "channel" -> if (currentChannel != null && channelName != null &&
                        currentChannel !in streamByEpg) {
                        // Only channels with no direct EPG match are tried against the name map,
                        // and only with their first display-name.
                        streamByName[normalizeName(channelName)]?.let { idMap[currentChannel] = it }
                    }
                    "title" -> if (programTitle == null) programTitle = text.toString().trim()
                    "desc" -> programDesc = text.toString().trim()
                    "programme" -> {
                        val id = programChannelId
                        val title = programTitle
                        // This is an overlap test: with a window of 1000 to 2000, a programme from
                        // 500 to 1500 is kept, while one starting at 2000 is not.
                        if (id != null && title != null && programStop > fromMs &&
                            programStart < toMs && programStart > 0) {
                            out.add(ProgramEntity(id, programStart, programStop, title, programDesc))
                        }
                    }
                }
                tag = null
            }
        }
        event = parser.next()
    }
    return out
}
