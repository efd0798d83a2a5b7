// Stand-in for the house API, for tests: a loopback HTTP server that serves stubs/house.json and
// keeps what the app sends. Only the calls the app makes are here.
package ai.zalnezo.rabbitears.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val MINUTE = 60_000L
private const val HOUR = 60 * MINUTE
private const val DAY = 24 * HOUR
private const val JSON_TYPE = "application/json; charset=utf-8"
private const val SERIES_PATH = "/api/catalog/series/"
/** JVM-wide: set once the https handler is installed; holds the base of the HouseApi it targets. */
private const val ROUTE_PROPERTY = "ai.zalnezo.rabbitears.stubs.downloadsBase"
private val STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC)

class HouseApi(dataFile: File = File("stubs/house.json")) {
    private val data = JSONObject(dataFile.readText())
    private val posterFile = dataFile.absoluteFile.resolveSibling("poster.png")
    private val lock = Any()
    private val tokens = HashSet<String>()
    private val favs = LinkedHashMap<String, JSONObject>()
    private val prog = LinkedHashMap<String, JSONObject>()
    private val follows = LinkedHashMap<String, JSONObject>()
    private val netPrefs = LinkedHashMap<String, String>()
    private var libPrefs = JSONObject().put("pinned", JSONArray()).put("hidden", JSONArray())
    private val log = ArrayList<String>()
    @Volatile private var server: HttpServer? = null
    /** Paths starting with this answer 503, as a server that fails part way; null serves all. */
    @Volatile var outage: String? = null
    private var pool: ExecutorService? = null

    val pairingCode: String = data.getString("pairingCode")
    val base: String get() = "http://127.0.0.1:" + (server ?: error("HouseApi is not started.")).address.port

    // State for tests: copies, taken under the lock.
    val favorites: List<JSONObject> get() = synchronized(lock) { favs.values.map { it.copied() } }
    val progress: Map<String, JSONObject> get() = synchronized(lock) { prog.mapValues { it.value.copied() } }
    val following: List<JSONObject> get() = synchronized(lock) { follows.values.map { it.copied() } }
    val networkPrefs: Map<String, String> get() = synchronized(lock) { LinkedHashMap(netPrefs) }
    val libraryPrefs: JSONObject get() = synchronized(lock) { libPrefs.copied() }
    val requests: List<String> get() = synchronized(lock) { log.toList() }

    fun start(): HouseApi {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val p = Executors.newCachedThreadPool { r -> Thread(r, "house-api").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        s.executor = p
        s.start()
        pool = p
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdown()
    }

    private fun handle(ex: HttpExchange) {
        synchronized(lock) { log += "${ex.requestMethod} ${ex.requestURI}" }
        val reply = try {
            route(ex)
        } catch (e: Fail) {
            failure(e.status, e.message.orEmpty())
        } catch (e: Exception) {
            // Only a bug in this stand-in lands here.
            failure(500, "The stand-in failed: $e")
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
    }

    private fun route(ex: HttpExchange): Reply {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        val q = query(ex.requestURI.rawQuery)
        outage?.let { if (path.startsWith(it)) throw Fail(503, "The house API is down.") }
        // Paths that need no token.
        when {
            // Movies and episodes are real MP4 files with one AAC track and silent samples, so the
            // player learns their length and plays them out; live streams are not on this machine.
            method == "GET" && path.startsWith("/stream/movie/") -> return Reply(200, "video/mp4", mp4(100 * MINUTE))
            method == "GET" && path.startsWith("/stream/episode/") -> return Reply(200, "video/mp4", mp4(5_000))
            method == "GET" && path.startsWith("/stream/") -> throw Fail(404, "No stream on this machine.")
            method == "GET" && path.startsWith("/posters/") && path.endsWith(".png") ->
                return Reply(200, "image/png", posterFile.readBytes())
            method == "GET" && path.startsWith("/downloads/") -> return download(path.removePrefix("/downloads/"))
            method == "POST" && path == "/api/pair" -> return json(pair(body(ex)))
            !path.startsWith("/api/") && !path.startsWith("/app/") -> throw Fail(404, "No such path.")
        }
        authorize(ex)
        val now = System.currentTimeMillis()
        val out: Any = when ("$method $path") {
            "POST /api/play" -> play(body(ex))
            "GET /api/catalog/live/categories" -> categories("live")
            "GET /api/catalog/vod/categories" -> categories("vod")
            "GET /api/catalog/series/categories" -> categories("series")
            "GET /api/catalog/live/streams" -> liveStreams(q.need("category_id"))
            "GET /api/catalog/vod/streams" -> movieStreams(q.need("category_id"), now)
            "GET /api/catalog/series/streams" -> seriesStreams(q.need("category_id"), now)
            "GET /api/epg/xmltv" -> xmltv(now)
            "POST /api/epg/fill" -> fill(body(ex), now)
            "GET /api/favorites" -> JSONObject().put("items", jsonArray(favorites))
            "POST /api/favorites" -> addFavorite(body(ex))
            "DELETE /api/favorites" -> ok { favs.remove("${q.need("contentType")}:${q.need("contentId")}") }
            "PUT /api/progress" -> body(ex).let { b -> ok { prog["${b.need("contentType")}:${b.need("contentId")}"] = b } }
            "GET /api/enrich" -> enrich(q)
            "GET /app/version" -> version()
            "GET /api/sports/leagues" -> leagues()
            "GET /api/sports/teams" -> q.need("league").let { l -> teamsReply(allTeams().filter { it.getString("league") == l }) }
            "GET /api/sports/search" -> search(q["q"].orEmpty().trim())
            "GET /api/sports/following" -> teamsReply(following)
            "POST /api/sports/following" -> follow(body(ex))
            "DELETE /api/sports/following" -> ok { follows.remove("${q.need("league")}:${q.need("teamId")}") }
            "GET /api/sports/upcoming" -> upcoming(now)
            "GET /api/sports/network-prefs" -> JSONObject().put("prefs", JSONObject().apply { networkPrefs.forEach { (k, v) -> put(k, v) } })
            "PUT /api/sports/network-prefs" -> body(ex).let { b -> ok { netPrefs[b.need("networkKey")] = b.need("streamId") } }
            "GET /api/library-prefs" -> libraryPrefs
            "PUT /api/library-prefs" -> saveLibraryPrefs(body(ex))
            else -> if (method == "GET" && path.startsWith(SERIES_PATH)) seriesInfo(path.removePrefix(SERIES_PATH))
                else throw Fail(404, "No such path.")
        }
        return out as? Reply ?: json(out)
    }

    // Auth

    private fun pair(b: JSONObject): JSONObject {
        val code = b.text("code") ?: throw Fail(400, "Type the code shown on the house server.")
        if (!code.equals(pairingCode.trim(), ignoreCase = true)) throw Fail(403, "That code is not valid.")
        val token = UUID.randomUUID().toString().replace("-", "")
        synchronized(lock) { tokens += token }
        return JSONObject().put("token", token)
    }

    private fun authorize(ex: HttpExchange) {
        val header = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val known = header.startsWith("Bearer ") && synchronized(lock) { header.removePrefix("Bearer ").trim() in tokens }
        if (!known) throw Fail(401, "This TV is not paired.")
    }

    // Catalog and play

    private fun channels() = data.getJSONObject("live").getJSONArray("channels").objects()
    private fun movies() = data.getJSONObject("vod").getJSONArray("movies").objects()
    private fun shows() = data.getJSONObject("series").getJSONArray("shows").objects()

    private fun play(b: JSONObject): JSONObject {
        val type = b.need("type")
        val id = b.need("id")
        val url = when (type) {
            "live" -> {
                if (channels().none { it.getInt("id").toString() == id }) throw Fail(404, "No such channel.")
                val format = b.text("format") ?: "ts"
                if (format != "ts" && format != "m3u8") throw Fail(400, "format must be ts or m3u8.")
                "$base/stream/live/$id.$format"
            }
            "movie" -> {
                if (movies().none { it.getInt("id").toString() == id }) throw Fail(404, "No such movie.")
                "$base/stream/movie/$id.${b.text("ext") ?: "mp4"}"
            }
            "episode" -> {
                if (shows().none { episodeIds(it).contains(id) }) throw Fail(404, "No such episode.")
                "$base/stream/episode/$id.${b.text("ext") ?: "mp4"}"
            }
            else -> throw Fail(400, "type must be live, movie or episode.")
        }
        return JSONObject().put("url", url).put("userAgent", "RabbitEars/1")
    }

    private fun categories(kind: String) = jsonArray(data.getJSONObject(kind).getJSONArray("categories").objects().map {
        JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("name"))
    })

    private fun liveStreams(category: String) = jsonArray(channels().filter { it.getString("category") == category }.map {
        JSONObject().put("stream_id", it.getInt("id")).put("name", it.getString("name"))
            .put("stream_icon", poster(it, "logo")).put("epg_channel_id", it.optString("epg"))
    })

    private fun movieStreams(category: String, now: Long) = jsonArray(movies().filter { it.getString("category") == category }.map {
        // plot and year are copied only when the data has them.
        JSONObject().put("stream_id", it.getInt("id")).put("name", it.getString("name"))
            .put("stream_icon", poster(it, "poster")).put("added", secondsAgo(now, it.getInt("addedDaysAgo")))
            .putOpt("plot", it.opt("plot")).putOpt("year", it.opt("year"))
            .put("rating", it.getString("rating")).put("container_extension", it.getString("ext"))
    })

    private fun seriesStreams(category: String, now: Long) = jsonArray(shows().filter { it.getString("category") == category }.map {
        JSONObject().put("series_id", it.getInt("id")).put("name", it.getString("name"))
            .put("cover", poster(it, "poster")).put("last_modified", secondsAgo(now, it.getInt("modifiedDaysAgo")))
            .put("plot", it.getString("plot")).put("releaseDate", it.getString("releaseDate")).put("rating", it.getString("rating"))
    })

    private fun seriesInfo(id: String): JSONObject {
        val show = shows().firstOrNull { it.getInt("id").toString() == id } ?: throw Fail(404, "No such series.")
        val seasons = show.getJSONObject("seasons")
        val episodes = JSONObject()
        for (season in seasons.keys()) {
            episodes.put(season, jsonArray(seasons.getJSONArray(season).objects().mapIndexed { i, e ->
                JSONObject().put("id", e.getString("id")).put("season", season.toInt()).put("episode_num", i + 1)
                    .put("title", e.getString("title")).put("container_extension", "mp4")
                    .put("info", JSONObject().put("plot", e.getString("plot")))
            }))
        }
        return JSONObject().put("episodes", episodes)
    }

    private fun episodeIds(show: JSONObject): List<String> {
        val seasons = show.getJSONObject("seasons")
        val ids = ArrayList<String>()
        for (season in seasons.keys()) seasons.getJSONArray(season).objects().mapTo(ids) { it.getString("id") }
        return ids
    }

    /** base + "/posters/<id>.png" when the row's [flag] is true, else "". */
    private fun poster(row: JSONObject, flag: String) =
        if (row.optBoolean(flag)) "$base/posters/${row.getInt("id")}.png" else ""

    private fun secondsAgo(now: Long, days: Int) = ((now - days * DAY) / 1000).toString()

    // Guide

    private fun xmltv(now: Long): Reply {
        val guided = channels().filter { it.optString("epg").isNotEmpty() }
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        for (c in guided) {
            xml.append("  <channel id=\"${esc(c.getString("epg"))}\"><display-name>${esc(c.getString("name"))}</display-name></channel>\n")
        }
        for (c in guided) lay(c.optJSONArray("schedule"), now) { start, stop, p ->
            xml.append("  <programme channel=\"${esc(c.getString("epg"))}\" start=\"${stamp(start)}\" stop=\"${stamp(stop)}\">")
                .append("<title>${esc(p.getString("title"))}</title><desc>${esc(p.optString("desc"))}</desc></programme>\n")
        }
        xml.append("</tv>\n")
        return Reply(200, "application/xml; charset=utf-8", xml.toString().toByteArray())
    }

    private fun fill(b: JSONObject, now: Long): JSONObject {
        val asked = b.optJSONArray("channels") ?: throw Fail(400, "channels is required.")
        val rows = JSONArray()
        for (i in 0 until asked.length()) {
            val id = asked.optJSONObject(i)?.text("id") ?: continue
            val channel = channels().firstOrNull { it.getInt("id").toString() == id } ?: continue
            lay(channel.optJSONArray("fill"), now) { start, stop, p ->
                rows.put(JSONObject().put("streamId", id).put("startMs", start).put("stopMs", stop)
                    .put("title", p.getString("title")).put("description", p.optString("desc")))
            }
        }
        return JSONObject().put("programs", rows)
    }

    /** Lays a schedule back to back from the UTC hour 6 h before now until 30 h after now. */
    private inline fun lay(schedule: JSONArray?, now: Long, row: (Long, Long, JSONObject) -> Unit) {
        val items = schedule?.objects().orEmpty()
        if (items.isEmpty()) return
        var start = now - now % HOUR - 6 * HOUR
        val end = now + 30 * HOUR
        var i = 0
        while (start < end) {
            val p = items[i++ % items.size]
            val stop = start + p.getInt("minutes").coerceAtLeast(1) * MINUTE
            row(start, stop, p)
            start = stop
        }
    }

    private fun stamp(ms: Long) = STAMP.format(Instant.ofEpochMilli(ms)) + " +0000"

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    // Favorites, enrich, app version, library

    private fun addFavorite(b: JSONObject): JSONObject {
        val type = b.need("contentType")
        val id = b.need("contentId")
        val item = JSONObject().put("content_type", type).put("content_id", id)
            .put("title", b.need("title")).put("poster", b.text("poster") ?: "")
        // Same key again: replaced in place, so one entry stays.
        return ok { favs["$type:$id"] = item }
    }

    private fun enrich(q: Map<String, String>): JSONObject {
        val type = q.need("type")
        if (type != "movie" && type != "tv") throw Fail(400, "type must be movie or tv.")
        val title = q.need("title")
        val table = data.getJSONArray("enrich").objects()
        val n = table.indexOfFirst { it.getString("type") == type && it.getString("title").equals(title, ignoreCase = true) }
        if (n < 0) return JSONObject().put("match", JSONObject.NULL)
        val e = table[n]
        return JSONObject().put("match", JSONObject().put("poster", "$base/posters/e${n + 1}.png")
            .put("overview", e.getString("overview")).put("date", e.getString("date")))
    }

    private fun version(): JSONObject {
        val build = data.getJSONObject("build")
        return JSONObject().put("versionCode", build.getInt("versionCode")).put("versionName", build.getString("versionName"))
            .put("apkUrl", "https://downloads.example/" + build.getString("file")).put("note", build.getString("note"))
    }

    private fun download(name: String): Reply {
        val build = data.getJSONObject("build")
        if (name != build.getString("file")) throw Fail(404, "No such download.")
        // Deterministic filler of the data's size.
        return Reply(200, "application/vnd.android.package-archive", ByteArray(build.getInt("size")) { (it % 251).toByte() })
    }

    private fun saveLibraryPrefs(b: JSONObject): JSONObject {
        if (b.optJSONArray("pinned") == null) throw Fail(400, "pinned is required.")
        if (b.optJSONArray("hidden") == null) throw Fail(400, "hidden is required.")
        return ok { libPrefs = b }
    }

    // Sports

    private fun leagues() = JSONObject().put("leagues", jsonArray(data.getJSONArray("leagues").objects().map {
        JSONObject().put("id", it.getString("id")).put("name", it.getString("name"))
    }))

    /** Every team as {league, teamId, name, abbreviation}. */
    private fun allTeams() = data.getJSONArray("leagues").objects().flatMap { league ->
        league.getJSONArray("teams").objects().map {
            JSONObject().put("league", league.getString("id")).put("teamId", it.getString("id"))
                .put("name", it.getString("name")).put("abbreviation", it.getString("abbreviation"))
        }
    }

    private fun team(league: String, teamId: String) =
        allTeams().firstOrNull { it.getString("league") == league && it.getString("teamId") == teamId }

    private fun teamsReply(teams: List<JSONObject>) = JSONObject().put("teams", jsonArray(teams))

    private fun search(text: String): JSONObject {
        if (text.length < 2) throw Fail(400, "q needs at least 2 characters.")
        return teamsReply(allTeams().filter { it.getString("name").contains(text, ignoreCase = true) })
    }

    private fun follow(b: JSONObject): JSONObject {
        val league = b.need("league")
        val teamId = b.need("teamId")
        // Name and abbreviation come from the data, not from the body.
        val team = team(league, teamId) ?: throw Fail(404, "No such team.")
        return ok { follows["$league:$teamId"] = team }
    }

    private fun upcoming(now: Long): JSONObject {
        val followed = synchronized(lock) { follows.keys.toSet() }
        if (followed.isEmpty()) return JSONObject().put("games", JSONArray()).put("note", "Follow a team to see its games.")
        val leagueNames = data.getJSONArray("leagues").objects().associate { it.getString("id") to it.getString("name") }
        val games = data.getJSONArray("games").objects()
            .filter { g -> listOf("homeId", "awayId").any { "${g.getString("league")}:${g.getString(it)}" in followed } }
            .sortedBy { it.getInt("startOffsetMinutes") }
            .map { g ->
                val league = g.getString("league")
                val home = team(league, g.getString("homeId")) ?: error("house.json: unknown home team in ${g.getString("id")}")
                val away = team(league, g.getString("awayId")) ?: error("house.json: unknown away team in ${g.getString("id")}")
                JSONObject().put("id", g.getString("id")).put("league", league).put("leagueName", leagueNames[league])
                    .put("home", home.getString("name")).put("away", away.getString("name"))
                    .put("homeId", home.getString("teamId")).put("awayId", away.getString("teamId"))
                    .put("startMs", now + g.getInt("startOffsetMinutes") * MINUTE)
                    .put("networks", JSONArray(g.getJSONArray("networks").toString()))
            }
        return JSONObject().put("games", jsonArray(games))
    }

    // Helpers

    /** Runs [change] under the lock and answers {"ok":true}. */
    private inline fun ok(change: () -> Unit): JSONObject {
        synchronized(lock) { change() }
        return JSONObject().put("ok", true)
    }

    private fun body(ex: HttpExchange): JSONObject {
        val text = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        if (text.isBlank()) throw Fail(400, "A JSON body is required.")
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            throw Fail(400, "The body is not JSON.")
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
    }

    private fun decode(s: String) = try {
        URLDecoder.decode(s, Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        throw Fail(400, "The query is not valid.")
    }

    private fun json(value: Any) = Reply(200, JSON_TYPE, value.toString().toByteArray())

    private fun failure(status: Int, message: String) =
        Reply(status, JSON_TYPE, JSONObject().put("error", message).toString().toByteArray())

    private class Reply(val status: Int, val type: String, val bytes: ByteArray)

    private class Fail(val status: Int, message: String) : Exception(message)

    private fun Map<String, String>.need(name: String): String =
        this[name]?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "$name is required.")

    private fun JSONObject.need(name: String): String = text(name) ?: throw Fail(400, "$name is required.")
}

/** A field as trimmed text; null when missing, JSON null or blank. */
private fun JSONObject.text(name: String): String? =
    opt(name)?.takeIf { it != JSONObject.NULL }?.toString()?.trim()?.takeIf { it.isNotEmpty() }

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

private fun jsonArray(items: List<Any>) = JSONArray().apply { items.forEach { put(it) } }

private fun JSONObject.copied() = JSONObject(toString())

/** A minimal MP4 of [durationMs]: one AAC-LC track of 100 four-byte samples, timescale 1000. */
private fun mp4(durationMs: Long): ByteArray {
    val samples = 100
    fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { acc, b -> acc + b }
        return java.nio.ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
    }
    fun ints(vararg v: Int): ByteArray = java.nio.ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()
    fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    val d = durationMs.toInt()
    val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    val mvhd = box("mvhd", ints(0, 0, 0, 1000, d, 0x10000), bytes(1, 0), ByteArray(10), matrix, ByteArray(24), ints(2))
    val tkhd = box("tkhd", ints(7, 0, 0, 1, 0, d), ByteArray(8), bytes(0, 0, 0, 0, 1, 0, 0, 0), matrix, ints(0, 0))
    val mdhd = box("mdhd", ints(0, 0, 0, 1000, d), bytes(0x55, 0xc4, 0, 0))
    val hdlr = box("hdlr", ints(0, 0), "soun".toByteArray(), ByteArray(13))
    // ES descriptor: AAC LC (0x40), audio stream, AudioSpecificConfig 44.1 kHz stereo.
    val esds = box("esds", ints(0), bytes(3, 25, 0, 1, 0, 4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 2, 0x12, 0x10, 6, 1, 2))
    val mp4a = box("mp4a", ByteArray(6), bytes(0, 1), ByteArray(8), bytes(0, 2, 0, 16, 0, 0, 0, 0), ints(44100 shl 16), esds)
    val dinf = box("dinf", box("dref", ints(0, 1), box("url ", ints(1))))
    fun stbl(offset: Int) = box("stbl", box("stsd", ints(0, 1), mp4a), box("stts", ints(0, 1, samples, d / samples)),
        box("stsc", ints(0, 1, 1, samples, 1)), box("stsz", ints(0, 4, samples)), box("stco", ints(0, 1, offset)))
    fun moov(offset: Int) = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", box("smhd", ints(0, 0)), dinf, stbl(offset)))))
    val ftyp = box("ftyp", "isom".toByteArray(), ints(0x200), "isommp41".toByteArray())
    val offset = ftyp.size + moov(0).size + 8
    return ftyp + moov(offset) + box("mdat", ByteArray(4 * samples))
}

/**
 * Sends https://downloads.example/<path> to <base>/downloads/<path> of [api]. The handler is
 * installed once per JVM; later calls only retarget it. Any other https host is refused.
 */
fun routeDownloadsHost(api: HouseApi) {
    // A system property, not a field: test class loaders may each load this file.
    synchronized(URL::class.java) {
        val installed = System.getProperty(ROUTE_PROPERTY) != null
        System.setProperty(ROUTE_PROPERTY, api.base)
        if (!installed) URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") DownloadsRoute() else null }
    }
}

private class DownloadsRoute : URLStreamHandler() {
    override fun openConnection(u: URL): URLConnection {
        if (!u.host.equals("downloads.example", ignoreCase = true)) throw IOException("no route to ${u.host} on this machine")
        val query = if (u.query != null) "?" + u.query else ""
        return URL(System.getProperty(ROUTE_PROPERTY) + "/downloads" + u.path + query).openConnection()
    }
}
