/*
 * Repository sits between the app's screens, a local database reached through `dao`, a private
 * preferences file and an `ApiClient` for the house server. Browsing reads go to the database,
 * which `sync` fills from the server. `sync` runs the live, movie and series catalogs first and
 * the guide last, because the guide step reads the channel rows the live step has just written.
 * Favourites, progress, sports and library settings are sent to the server; channel favourites and
 * progress are also written locally first. The token saved by `pair` is read again on every API
 * call, so signing in or out takes effect without rebuilding the repository.
 */
package ai.zalnezo.rabbitears.data

import ai.zalnezo.rabbitears.match.normalizeName
import android.content.Context
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Opening the database from the given context means each Repository instance holds its own `dao`
 * handle.
 */
class Repository(context: Context) {
    /**
     * Only the application context is kept, so the repository does not hold on to the Activity or
     * Service that created it.
     */
    val appContext = context.applicationContext
    val dao = RabbitDatabase.open(context).dao()
    private val prefs = context.getSharedPreferences("rabbit-ears", Context.MODE_PRIVATE)
    /**
     * The token is passed as a lambda, so the value stored at call time is used, not the one at
     * construction. The rabbitears.api system property points it at another house API, such as
     * the stand-in on this machine.
     */
    private val api = ApiClient(System.getProperty("rabbitears.api") ?: "https://api.example") { prefs.getString("token", null) }
    /**
     * Milliseconds in one day, 86,400,000. The guide window runs from one DAY before now to three
     * DAYs after it.
     */
    private val DAY = 24 * 60 * 60 * 1000L
    fun token() = prefs.getString("token", null)
    fun lastChannelId() = prefs.getString("lastChannel", null)
    fun setLastChannel(id: String) { prefs.edit().putString("lastChannel", id).apply() }

    /**
     * The code is trimmed before it is sent. If the server call throws, nothing is stored and any
     * earlier token stays in place.
     */
    suspend fun pair(code: String) {
        prefs.edit().putString("token", io { api.pair(code.trim()) }).apply()
    }
    /**
     * Clearing the whole preferences file drops the token and the last channel id together; the
     * local database is left as it is.
     */
    fun signOut() = prefs.edit().clear().apply()

    /**
     * The order matters: `syncGuide` matches programmes against `dao.channels()`, so the live
     * catalog must be rewritten before it runs.
     */
    suspend fun sync(onProgress: (String) -> Unit) : Unit = io {
        syncCatalog("live", onProgress)
        syncCatalog("movie", onProgress)
        syncCatalog("series", onProgress)
        syncGuide(onProgress)
    }

    suspend fun categories(kind: String) = dao.categories(kind)
    suspend fun channels() = dao.channels()
    suspend fun channelsIn(categoryId: String) = dao.channelsIn(categoryId)
    suspend fun favoriteChannels() = dao.favoriteChannels()
    suspend fun titles(kind: String) = dao.titles(kind)
    suspend fun continueWatching() = dao.continueWatching()
    suspend fun episodeById(id: String, title: String) = dao.episodeById(id, title)
    suspend fun titleExt(kind: String, id: String) = dao.titleExt(kind, id)
    suspend fun channel(id: String) = dao.channel(id)
    suspend fun programs(start: Long, end: Long) = dao.programs(start, end)
    /**
     * Returns a pair of (channels linked to a guide, total channels) from two separate queries.
     */
    suspend fun linkCount() = dao.linkedChannels() to dao.channelCount()

    /**
     * The local flag is saved before the server call, so a server failure throws but leaves the
     * local change in place. If the channel row is missing, the server is not contacted at all.
     */
    suspend fun setFavorite(streamId: String, favorite: Boolean): Unit = io {
        dao.setFavorite(streamId, favorite)
        val c = dao.channel(streamId) ?: return@io
        if (favorite) api.postObject("/api/favorites", JSONObject().put("contentType", "live")
            .put("contentId", streamId).put("title", c.name).put("poster", c.logo))
        else api.delete("/api/favorites?contentType=live&contentId=$streamId")
    }
    suspend fun addFavorite(type: String, id: String, title: String, poster: String?) = io {
        api.postObject("/api/favorites", JSONObject()
            .put("contentType", type).put("contentId", id).put("title", title).put("poster", poster))
    }
    suspend fun clearFavorite(type: String, id: String): Unit = io {
        api.delete("/api/favorites?contentType=$type&contentId=$id")
    }
    /**
     * Each favourite becomes a key "type:id", for example "live:42", matching the contentType and
     * contentId sent when adding. Items with a blank type or id are skipped, and a reply with no
     * items array gives an empty set.
     */
    suspend fun favoriteKeys(): Set<String> = io {
        val items = api.getObject("/api/favorites").optJSONArray("items") ?: return@io emptySet()
        buildSet {
            for (i in 0 until items.length()) items.optJSONObject(i)?.let { item ->
                val ct = item.optString("content_type"); val ci = item.optString("content_id")
                if (ct.isNotBlank() && ci.isNotBlank()) add("$ct:$ci")
            }
        }
    }
    /**
     * The row is saved locally before the server is told, so progress survives even when the PUT
     * fails.
     */
    suspend fun saveProgress(row: ProgressEntity): Unit = io {
        dao.saveProgress(row)
        api.putObject("/api/progress", JSONObject().put("contentType", row.kind).put("contentId", row.id)
            .put("title", row.title).put("subtitle", row.subtitle).put("poster", row.poster)
            .put("positionMs", row.positionMs).put("durationMs", row.durationMs))
    }
    /**
     * Any cached episode means the server is not asked. The reply's `episodes` object is keyed by
     * season. An item with no `season` takes the key as a number, or 1 if the key is not numeric.
     * Example: key "2", first item with no episode_num or title gives season 2, episode 1,
     * "Episode 1". Items without an id are dropped.
     */
    suspend fun episodes(seriesId: String) = io {
        val cached = dao.episodes(seriesId); if (cached.isNotEmpty()) return@io cached
        val data = api.getObject("/api/catalog/series/$seriesId")
        val rows = ArrayList<EpisodeEntity>()
        val episodes = data.optJSONObject("episodes") ?: JSONObject()
        episodes.keys().forEach { season ->
            val arr = episodes.optJSONArray(season) ?: return@forEach
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { raw ->
                val id = raw.opt("id")?.toString().orEmpty(); if (id.isBlank()) return@let
                rows += EpisodeEntity(seriesId, id, raw.optInt("season", season.toIntOrNull() ?: 1),
                    raw.optInt("episode_num", i + 1), raw.optString("title").ifBlank { "Episode ${i + 1}" },
                    raw.optString("container_extension").takeIf { it.isNotBlank() },
                    raw.optJSONObject("info")?.optString("plot"))
            }
        }
        // The fetched rows are stored so the next call is served from the cache. An empty result
        // stores nothing, so the next call asks the server again.
        dao.insertEpisodes(rows); rows
    }
    suspend fun play(type: String, id: String, ext: String?, format: String?) = io { api.play(type, id, ext, format) }
    suspend fun appVersion() = io { api.getObject("/app/version") }
    /**
     * Calls the three-argument `downloadUpdate`, passing this repository along with the url and
     * progress callback.
     */
    suspend fun downloadUpdate(url: String, onProgress: (Long, Long) -> Unit): File = downloadUpdate(this, url, onProgress)

    suspend fun sportsLeagues() = io { api.getObject("/api/sports/leagues") }
    suspend fun sportsTeams(league: String) = io { api.getObject("/api/sports/teams?league=$league") }
    suspend fun sportsUpcoming() = io { api.getObject("/api/sports/upcoming") }
    suspend fun followingTeams() = io { api.getObject("/api/sports/following") }
    /**
     * The search text is URL-encoded here, so spaces and symbols in a team name reach the server
     * intact.
     */
    suspend fun searchTeams(query: String) = io { api.getObject("/api/sports/search?q=${URLEncoder.encode(query, "UTF-8")}") }
    suspend fun followTeam(body: JSONObject) = io { api.postObject("/api/sports/following", body) }
    suspend fun unfollowTeam(league: String, teamId: String): Unit = io { api.delete("/api/sports/following?league=$league&teamId=$teamId") }
    suspend fun networkPrefs() = io { api.getObject("/api/sports/network-prefs") }
    suspend fun saveNetworkPref(network: String, streamId: String): Unit = io {
        api.putObject("/api/sports/network-prefs", JSONObject().put("networkKey", network).put("streamId", streamId))
    }
    /**
     * The first list is the pinned ids and the second is the hidden ids, each with blank entries
     * removed.
     */
    suspend fun libraryPrefs(): Pair<List<String>, List<String>> = io {
        val data = api.getObject("/api/library-prefs")
        jsonStrings(data.optJSONArray("pinned")) to jsonStrings(data.optJSONArray("hidden"))
    }
    suspend fun saveLibraryPrefs(pinned: List<String>, hidden: List<String>): Unit = io {
        api.putObject("/api/library-prefs", JSONObject().put("pinned", org.json.JSONArray(pinned))
            .put("hidden", org.json.JSONArray(hidden)))
    }

    /**
     * The categories for one kind are replaced wholesale, and categories with blank ids are
     * dropped. Then each category's streams are fetched one request at a time, with progress text
     * such as "Movies 3 of 12".
     */
    private suspend fun syncCatalog(kind: String, onProgress: (String) -> Unit) {
        val label = if (kind == "live") "Live TV" else if (kind == "movie") "Movies" else "TV Shows"
        val cats = readArray("/api/catalog/${catalogKind(kind)}/categories").rows {
            CategoryEntity(it.opt("category_id")?.toString().orEmpty(), it.optString("category_name").ifBlank { "Untitled" }, kind)
        }.filter { it.id.isNotBlank() }
        dao.clearCategories(kind); dao.insertCategories(cats)
        if (kind == "live") {
            // Favourite ids are taken before `clearChannels`, so the rebuilt rows keep their flag:
            // a stream whose id is in the set is inserted as a favourite.
            val favs = dao.channels().filter { it.favorite }.map { it.streamId }.toSet()
            val rows = ArrayList<ChannelEntity>()
            cats.forEachIndexed { index, category ->
                onProgress("$label ${index + 1} of ${cats.size}")
                rows += readArray("/api/catalog/live/streams?category_id=${category.id}").rows {
                    ChannelEntity(it.opt("stream_id")?.toString().orEmpty(),
                        it.optString("name").ifBlank { "Channel ${it.opt("stream_id")}" },
                        it.optString("stream_icon").takeIf(String::isNotBlank),
                        category.id, category.name, it.optString("epg_channel_id").takeIf(String::isNotBlank),
                        it.opt("stream_id")?.toString() in favs)
                }.filter { it.streamId.isNotBlank() }
            }
            // Old channels are cleared before the new rows are inserted in groups of 300; 650 rows
            // give inserts of 300, 300 and 50.
            dao.clearChannels(); rows.chunked(300).forEach { dao.insertChannels(it) }
        } else {
            val rows = ArrayList<TitleEntity>()
            cats.forEachIndexed { index, category ->
                onProgress("$label ${index + 1} of ${cats.size}")
                rows += readArray("/api/catalog/${catalogKind(kind)}/streams?category_id=${category.id}").rows {
                    // Series are keyed by `series_id`, movies by `stream_id`. Entries left without
                    // an id are removed by the filter below.
                    val id = if (kind == "series") it.opt("series_id") else it.opt("stream_id")
                    TitleEntity(kind, id?.toString().orEmpty(), it.optString("name").ifBlank { "Untitled" },
                        it.optString("stream_icon").ifBlank { it.optString("cover") }.takeIf(String::isNotBlank),
                        category.id, category.name, it.optString("added").toLongOrNull() ?: it.optString("last_modified").toLongOrNull() ?: 0,
                        it.optString("plot").takeIf(String::isNotBlank), it.optString("year").ifBlank { it.optString("releaseDate").take(4) }.takeIf(String::isNotBlank),
                        it.optString("rating").takeIf(String::isNotBlank), it.optString("container_extension").takeIf(String::isNotBlank))
                }.filter { it.id.isNotBlank() }
            }
            dao.clearTitles(kind); rows.chunked(300).forEach { dao.insertTitles(it) }
        }
    }

    /**
     * Two lookups let the XMLTV parser find a stream by guide id or by normalized name. Because of
     * `putIfAbsent`, the first channel with a given key wins.
     */
    private suspend fun syncGuide(onProgress: (String) -> Unit) {
        onProgress("Guide")
        val channels = dao.channels()
        val byEpg = HashMap<String, String>(); val byName = HashMap<String, String>()
        channels.forEach { it.epgChannelId?.trim()?.takeIf(String::isNotEmpty)?.let { id -> byEpg.putIfAbsent(id, it.streamId) }; byName.putIfAbsent(normalizeName(it.name), it.streamId) }
        val now = System.currentTimeMillis()
        // Only programmes overlapping one day back to three days ahead are parsed.
        val guide = api.openXmltv().use { parseXmltv(it, now - DAY, now + 3 * DAY, byEpg, byName) }
        // Fill only channels with no real guide of their own in the origin
        // XMLTV — a channel with schedule rides provider data untouched.
        val outside = runCatching { outsideGuide(channels, guide, now) }.getOrDefault(emptyList())
        val coveredByOutside = outside.map { it.streamId }.toSet()
        // For a channel that got fill programmes, all of its XMLTV programmes are dropped rather
        // than merged.
        val programs = guide.filter { it.streamId !in coveredByOutside } + outside
        dao.clearPrograms(); programs.chunked(400).forEach { dao.insertPrograms(it) }
        val linked = dao.linkedChannels()
        val fixed = coveredByOutside.size
        // `fixed` counts the channels the fill actually returned programmes for, giving text such
        // as "Guide linked 120 of 150. Outside schedules filled 7."
        onProgress(if (fixed == 0) "Guide linked $linked of ${channels.size}" else "Guide linked $linked of ${channels.size}. Outside schedules filled $fixed.")
    }

    // Channels whose XMLTV programmes look weak get their schedule from the
    // server's fill endpoint, in batches of 40; other guides are left alone.
    private fun outsideGuide(channels: List<ChannelEntity>, off: List<ProgramEntity>, now: Long): List<ProgramEntity> {
        val byCh = off.groupBy { it.streamId }
        // A channel with no XMLTV programmes is judged on an empty title list together with its
        // name.
        val broken = channels.filter { isWeakGuide(byCh[it.streamId].orEmpty().map { p -> p.title }, it.name) }
        if (broken.isEmpty()) return emptyList()
        val out = ArrayList<ProgramEntity>()
        // With 95 weak channels the requests carry 40, 40 and 15 channels.
        for (batch in broken.chunked(40)) {
            val body = JSONObject().put("channels", org.json.JSONArray().apply {
                batch.forEach { put(JSONObject().put("id", it.streamId).put("name", it.name)) }
            })
            // A reply with no programs array skips just that batch.
            val programs = api.postObject("/api/epg/fill", body).optJSONArray("programs") ?: continue
            for (i in 0 until programs.length()) {
                val p = programs.optJSONObject(i) ?: continue
                val start = p.optLong("startMs"); val stop = p.optLong("stopMs"); val title = p.optString("title")
                // Entries with no start, an end not after the start, or a blank title are dropped.
                if (start <= 0 || stop <= start || title.isBlank()) continue
                // Only programmes overlapping the same window used for XMLTV are kept.
                if (stop <= now - DAY || start >= now + 3 * DAY) continue
                out += ProgramEntity(p.optString("streamId"), start, stop, title, p.optString("description").takeIf(String::isNotBlank))
            }
        }
        return out
    }

    /**
     * Returns the title unchanged when it already has both a poster and a plot, when the cleaned
     * name is shorter than two characters, or when the lookup fails or finds no match.
     */
    suspend fun enrichTitle(kind: String, title: TitleEntity): TitleEntity {
        if (title.poster?.isNotBlank() == true && title.plot?.isNotBlank() == true) return title
        val query = searchableTitle(title.name)
        if (query.length < 2) return title
        val type = if (kind == "series") "tv" else "movie"
        val data = runCatching { io { api.getObject("/api/enrich?type=$type&title=${URLEncoder.encode(query, "UTF-8")}&year=${URLEncoder.encode(title.year ?: "", "UTF-8")}") } }.getOrNull()
        val match = data?.optJSONObject("match") ?: return title
        // Existing non-blank values always win. A poster from the match is used only if it starts
        // with "http", and a year only if the date yields four characters.
        val poster = title.poster?.takeIf(String::isNotBlank) ?: match.optString("poster").takeIf { it.startsWith("http") }
        val plot = title.plot?.takeIf(String::isNotBlank) ?: match.optString("overview").takeIf(String::isNotBlank)
        val year = title.year?.takeIf(String::isNotBlank) ?: match.optString("date").take(4).takeIf { it.length == 4 }
        // The row is written back only when a field changed; the updated copy is returned either
        // way.
        if (poster != title.poster || plot != title.plot || year != title.year) io { dao.insertTitles(listOf(title.copy(poster = poster, plot = plot, year = year))) }
        return title.copy(poster = poster, plot = plot, year = year)
    }

    /**
     * Movies use the server's "vod" path; any kind other than live or movie is treated as series.
     */
    private fun catalogKind(kind: String) = if (kind == "live") "live" else if (kind == "movie") "vod" else "series"
    private fun readArray(path: String) = api.getArray(path)
    /**
     * Array elements that are not JSON objects are skipped rather than mapped.
     */
    private inline fun <T> JSONArray.rows(map: (JSONObject) -> T): List<T> = (0 until length()).mapNotNull { optJSONObject(it)?.let(map) }
    /**
     * Runs the block on the IO dispatcher and returns its result, so network and database work
     * stays off the caller's thread.
     */
    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }
    companion object {
        // Non-blank strings of the array; a missing array gives an empty list.
        private fun jsonStrings(array: JSONArray?): List<String> {
            if (array == null) return emptyList()
            return List(array.length()) { array.optString(it) }.filter { it.isNotBlank() }
        }
    }
}
